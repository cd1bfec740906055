/*
 * Builds a toolbar tile like ComponentButton but backed by a MenuButton, whose popup lists other
 * ComponentButton tiles. The constructor registers the MenuButton through CustomButton first, then
 * decorates it with an optional icon and a label. add can then be called any number of times to
 * append entries.
 */
package vtl2.backend.ui_components.buttons.specialButtons.specialButtons2;

import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import vtl2.backend.config.uiConfigControls.uiConfigToolBar.UIConfigComponentButton;

public class ComponentMenuButton extends CustomButton {
    ImageView imageView;
    Label label;

    public ComponentMenuButton(String labelString, String toolTip, String imagePath) {
        MenuButton menuButton = new MenuButton();

        menuButton.getStyleClass().add("component-button-menu");

        super.addButton(menuButton, 80.0, 100.0);

        super.addToolTip(toolTip);

        if(imagePath != null) {
            Image image = new Image(this.getClass().getResourceAsStream(imagePath));
            imageView = new ImageView(image);
            imageView.setPreserveRatio(true);
            // The icon is 45 percent of the 80 px width, so it is scaled to 36 px wide, slightly
            // narrower than ComponentButton's 40 px icon.
            imageView.setFitWidth(widthButton * 0.45);
            imageView.setStyle("-fx-background-color: transparent;");
        } else {
            imageView = null;
        }

        label = new Label(labelString);
        label.setFont(UIConfigComponentButton.font);
        label.setAlignment(Pos.CENTER);
        label.setTextAlignment(TextAlignment.CENTER);
        label.setStyle("-fx-background-color: transparent;");

        VBox vBox = new VBox();
        if(imageView != null)
            vBox.getChildren().add(imageView);
        vBox.getChildren().add(label);
        vBox.setAlignment(Pos.CENTER);

        button.setGraphic(vBox);
        button.setAlignment(Pos.CENTER);
        ((MenuButton)button).setPopupSide(Side.RIGHT);

        this.getStyleClass().add("component-button-menu");
    }

    /**
     * Wraps each tile in a CustomMenuItem so a whole ComponentButton node can sit in the popup
     * list. Items appear in the order they are added.
     */
    public void add(ComponentButton componentButton) {
        CustomMenuItem menuItem = new CustomMenuItem();
        menuItem.setContent(componentButton);
        ((MenuButton)button).getItems().add(menuItem);
    }
}
