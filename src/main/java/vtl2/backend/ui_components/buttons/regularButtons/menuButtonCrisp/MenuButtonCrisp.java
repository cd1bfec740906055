/*
 * A MenuButton counterpart to ButtonCrisp whose graphic is a path string scaled to 20 pixels.
 */
package vtl2.backend.ui_components.buttons.regularButtons.menuButtonCrisp;

import javafx.scene.control.MenuButton;
import javafx.scene.shape.SVGPath;

import vtl2.backend.utils.VTLUtilsResizeVectorGraphics;

public class MenuButtonCrisp extends MenuButton {

    private static final int SIZE = 27;
    private static final int SIZE_INTERNAL = 20;

    public MenuButtonCrisp(String path) {

        setStyle("-fx-border-radius: 0; -fx-background-radius: 0;");

        // The width is double the height (54 by 27), which leaves room beside the graphic.
        setMaxWidth(SIZE*2);
        setMinWidth(SIZE*2);
        setPrefWidth(SIZE*2);
        setMaxHeight(SIZE);
        setMinHeight(SIZE);
        setPrefHeight(SIZE);

        SVGPath svgPath = new SVGPath();
        svgPath.setContent(path);

        VTLUtilsResizeVectorGraphics.resize(svgPath, SIZE_INTERNAL);
        this.setGraphic(svgPath);
    }


}
