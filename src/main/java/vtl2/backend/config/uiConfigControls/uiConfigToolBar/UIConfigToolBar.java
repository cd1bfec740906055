package vtl2.backend.config.uiConfigControls.uiConfigToolBar;

import javafx.scene.text.Font;

import vtl2.backend.config.uiConfigFonts.UIConfigFonts;

/**
 * Tool bar width; it matches the component button width.
 */
public class UIConfigToolBar {
    /* The width of the tool bar */
    public static final double width = 80.0;
    /* The font of the tool bar */
    public static final Font font = UIConfigFonts.fontMedium;
}
