/*
 * A 12-pixel ButtonCrisp that uses the size-only constructor, builds its own SVGPath with a red
 * stroke, and installs it through setSVG so it is scaled to the internal size.
 */
package vtl2.backend.ui_components.buttons.regularButtons.buttonCrisp;

import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

public class ButtonCloseSmall extends ButtonCrisp {

    private final static int SIZE = 12;
    private final static int SIZE_INTERNAL = 12;
    private final static String PATH  = "M437.5,386.6L306.9,256l130.6-130.6c14.1-14.1,14.1-36.8,0-50.9c-14.1-14.1-36.8-14.1-50.9,0L256,205.1L125.4,74.5  " +
            "c-14.1-14.1-36.8-14.1-50.9,0c-14.1,14.1-14.1,36.8,0,50.9L205.1,256L74.5,386.6c-14.1,14.1-14.1,36.8,0,50.9  c14.1,14.1,36.8,14.1,50.9,0L256,306.9l130.6,130.6c14.1,14.1,36.8,14.1,50.9,0C451.5,423.4,451.5,400.6,437.5,386.6z";

    public ButtonCloseSmall() {
        super(SIZE, SIZE_INTERNAL);

        SVGPath svgPath = new SVGPath();
        svgPath.setStroke(Color.RED);
        svgPath.setContent(PATH);

        setSVG(svgPath);

        // setStyle replaces the whole inline style string, so the border-radius settings from the
        // base constructor no longer apply here.
        setStyle("-fx-background-color: transparent;");
    }

}
