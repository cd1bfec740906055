/*
 * Holds two shared paints: red marks a bad state and green a good one.
 */
package vtl2.backend.config;

import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

public class UIConfigColors {
    public static Paint COLOR_BAD = Color.RED;
    public static Paint COLOR_GOOD = Color.GREEN;
}
