/*
 * A JavaFX Button locked to a square of sizeExt pixels whose graphic is an SVG path scaled to
 * sizeInt by VTLUtilsResizeVectorGraphics. There are two ways to build one. The path constructor
 * creates the SVGPath and installs it straight away. The size-only constructor leaves the graphic
 * empty until a subclass calls setSVG. The defaults are 27 outside and 20 inside.
 */
package vtl2.backend.ui_components.buttons.regularButtons.buttonCrisp;

import javafx.scene.control.Button;
import javafx.scene.shape.SVGPath;

import vtl2.backend.utils.VTLUtilsResizeVectorGraphics;

public class ButtonCrisp extends Button {

    private static final int SIZE = 27;
    private static final int SIZE_INTERNAL = 20;
    /**
     * Assigned only by the path-taking constructor; it stays null for buttons built with the
     * size-only constructor.
     */
    private SVGPath svgPath;
    private int sizeInt; // Needed for changing svg in setSVG

    public ButtonCrisp(String path) {
        this(path, SIZE, SIZE_INTERNAL);
    }

    // Used in derived buttons, only main (if source path is needed, other constructor is used)
    public ButtonCrisp(int sizeExt, int sizeInt) {

        setStyle("-fx-border-radius: 0; -fx-background-radius: 0");

        this.sizeInt = sizeInt;

        // Setting min, max and pref to the same value keeps layouts from stretching or shrinking
        // the button.
        setMaxWidth(sizeExt);
        setMinWidth(sizeExt);
        setPrefWidth(sizeExt);
        setMaxHeight(sizeExt);
        setMinHeight(sizeExt);
        setPrefHeight(sizeExt);

    }

    /**
     * Scales the given path to the stored sizeInt before showing it, so a subclass's graphic fits
     * like one built from a path string.
     */
    public void setSVG(SVGPath svgPath) {
        VTLUtilsResizeVectorGraphics.resize(svgPath, sizeInt);
        this.setGraphic(svgPath);
    }






    public ButtonCrisp(String path, int sizeExt, int sizeInt) {

        // Unlike the size-only constructor, this style also sets 2px of padding around the
        // graphic.
        setStyle("-fx-border-radius: 0; -fx-background-radius: 0; -fx-padding: 2px;");

        this.sizeInt = sizeInt;

        setMaxWidth(sizeExt);
        setMinWidth(sizeExt);
        setPrefWidth(sizeExt);
        setMaxHeight(sizeExt);
        setMinHeight(sizeExt);
        setPrefHeight(sizeExt);

        svgPath = new SVGPath();
        svgPath.setContent(path);

        VTLUtilsResizeVectorGraphics.resize(svgPath, sizeInt);
        this.setGraphic(svgPath);
    }


}
