package vtl2.backend.ui_components.special;

import javafx.scene.control.Tooltip;
import javafx.scene.text.Font;
import javafx.util.Duration;

/**
 * A custom implementation of {@link javafx.scene.control.Tooltip}.
 * A Tooltip is a popup control that can be used to display a short description for a control.
 * <p> Usage: {@code ToolTipVTL tooltip = new ToolTipVTL("text"); button.setTooltip(tooltip);}
 */
public class ToolTipVTL extends Tooltip {
    /**
     * Constructs a new Tooltip component with the specified text.
     *
     * @param string The text of the Tooltip
     */
    public ToolTipVTL(String string) {
        // Text wraps between 75 and 300 pixels wide.
        super(string);
        setMinWidth(75);
        setMaxWidth(300);
        setWrapText(true);
        setShowDelay(new Duration(300));
        // A show duration of 1000000 ms keeps the tooltip visible for about 16 minutes,
        // effectively until the pointer leaves.
        setShowDuration(new Duration(1000000));
        setShowDuration(new Duration(1000000));
        // Keeps the default font family and changes only the size to 11.
        setFont(Font.font(getFont().getFamily(), 11));
    }
    /**
     * Constructs a new Tooltip component with no text.
     */
    public ToolTipVTL() {
        setMinWidth(75);
        setMaxWidth(300);
        setWrapText(true);
        setShowDelay(new Duration(300));
        setShowDuration(new Duration(1000000));
        setShowDuration(new Duration(1000000));
        setFont(Font.font(getFont().getFamily(), 11));
    }
}
