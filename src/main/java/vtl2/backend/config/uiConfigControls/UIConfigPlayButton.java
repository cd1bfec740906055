/*
 * Fixed width and height of the play button, both 30.0.
 */
package vtl2.backend.config.uiConfigControls;

public class UIConfigPlayButton {
    public static final double widthButton = 30.0;
    public static final double heightButton = 30.0;
}
