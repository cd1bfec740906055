package vtl2.backend.config.uiConfigControls;

import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import vtl2.backend.config.uiConfigFonts.UIConfigFonts;

/**
 * Colors and fonts of the stage blocks in the stage bar.
 */
public class UIConfigStageButton {
    /* The color of a stage block that is not selected */
    public static final Color unselectedColor = Color.GRAY;
    /* In case a stage block is selected this is the color to use */
    public static final Color selectedColor = Color.GREEN;
    /* The font of the stage button */
    public static final Font font = UIConfigFonts.fontSmall;
    /* The font of the stage duration */
    public static final Font fontDuration = UIConfigFonts.fontMedium;
}
