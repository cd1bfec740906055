/*
 * Base for the fixed-size tile buttons: a Region that hosts one ButtonBase, pins itself and that
 * button to the same width and height, and attaches a tooltip to the button. Subclasses must call
 * addButton before addToolTip or getButton, since both use the button field it sets.
 */
package vtl2.backend.ui_components.buttons.specialButtons.specialButtons2;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;

public abstract class CustomButton extends Region {
    protected final Rectangle background  = new Rectangle();
    protected final Tooltip tooltip = new Tooltip();
    protected ButtonBase button;

    double widthButton, heightButton;

    /**
     * Setting min, max and preferred sizes to one value stops layouts from stretching or shrinking
     * the tile.
     */
    private void registerButton() {
        button.setMinHeight(heightButton);
        button.setMaxHeight(heightButton);
        button.setPrefHeight(heightButton);
        button.setMinWidth(widthButton);
        button.setMaxWidth(widthButton);
        button.setPrefWidth(widthButton);

        this.setMinHeight(heightButton);
        this.setMaxHeight(heightButton);
        this.setPrefHeight(heightButton);
        this.setMinWidth(widthButton);
        this.setMaxWidth(widthButton);
        this.setPrefWidth(widthButton);

        // Calling addButton again adds a second child rather than replacing the first.
        this.getChildren().add(button);
    }

    protected void addButton(ButtonBase buttonBase, double widthButton, double heightButton) {
        button = buttonBase;
        this.widthButton = widthButton;
        this.heightButton = heightButton;
        registerButton();
    }

    protected void addToolTip(String text) {
        tooltip.setText(text);
        // The tooltip is installed on the inner button, so hovering over the button shows it.
        Tooltip.install(button, tooltip);
    }

    public ButtonBase getButton(){
        return button;
    }
}
