/*
 * Fixed size, 15.0 by 15.0, and font of the remove-quantity button.
 */
package vtl2.backend.config.uiConfigControls;

import javafx.scene.text.Font;

import vtl2.backend.config.uiConfigFonts.UIConfigFonts;

public class UIConfigRemoveQuantityButton {
    public static final double widthButton = 15.0;
    public static final double heightButton = 15.0;
    /**
     * Refers to the same Font object as UIConfigFonts.fontSmall, which is size 10.0.
     */
    public static final Font font = UIConfigFonts.fontSmall;
}
