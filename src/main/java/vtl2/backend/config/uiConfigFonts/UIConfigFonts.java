package vtl2.backend.config.uiConfigFonts;

import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * Shared fonts; sizes are in points.
 */
public class UIConfigFonts {
    /**
     * This class contains all the configuration values related to the fonts of this program
     * JAVAFX FONT properties
     * */
    public static final Font fontSmall = Font.font(10.0);
    public static final Font fontMedium = Font.font(12.0);
    public static final Font fontLarge = Font.font(14.0);

    /**
     * Same family as fontMedium, in bold.
     */
    public static final Font fontMediumBold =  Font.font(fontMedium.getFamily(), FontWeight.BOLD, 12.0);
}
