package vtl2.backend.config.uiConfigControls.uiConfigToolBar;

import javafx.scene.text.Font;

import vtl2.backend.config.uiConfigFonts.UIConfigFonts;

/**
 * Square button that adds a new stage.
 */
public class UIConfigNewStageButton {
    /* The width of each button */
    public static final double widthButton = 50;
    /* The height of each button */
    public static final double heightButton = 50;
    /* The font that is used in each of these buttons */
    public static final Font font = UIConfigFonts.fontMedium;
}
