package vtl2.backend.config.uiConfigControls.uiConfigToolBar;

import javafx.scene.text.Font;

import vtl2.backend.config.uiConfigFonts.UIConfigFonts;

/**
 * Tool bar component buttons; their width matches the tool bar width of 80.
 */
public class UIConfigComponentButton {
    /* The width of each button */
    public static final double widthButton = 80.0;
    /* The height of each button */
    public static final double heightButton = 100.0;
    /* The font that is used in each of these buttons */
    public static final Font font = UIConfigFonts.fontMedium;
}
