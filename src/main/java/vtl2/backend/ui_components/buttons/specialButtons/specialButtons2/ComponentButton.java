/*
 * Builds a fixed-size toolbar tile whose inner JavaFX Button shows an optional icon stacked above
 * a centered text label, and has no text of its own.
 */
package vtl2.backend.ui_components.buttons.specialButtons.specialButtons2;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import vtl2.backend.config.uiConfigControls.uiConfigToolBar.UIConfigComponentButton;

public class ComponentButton extends CustomButton {
    ImageView imageView;
    Label label;

    public ComponentButton(String labelString, String toolTip, String imagePath) {
        Button newButton = new Button();

        newButton.getStyleClass().add("component-button-menu");
        this.getStyleClass().add("component-button-menu");

        // Must run before the icon is built, because it stores the button in the inherited field
        // and sets widthButton, which the icon width reads.
        super.addButton(newButton, 80.0, 100.0);

        super.addToolTip(toolTip);

        if(imagePath != null) {
            Image image = new Image(this.getClass().getResourceAsStream(imagePath));
            imageView = new ImageView(image);
            imageView.setPreserveRatio(true);
            // The icon is half the button width. With the 80 px set above it is scaled to 40 px
            // wide, and its height follows the image's aspect ratio.
            imageView.setFitWidth(widthButton * 0.5);
            imageView.setStyle("-fx-background-color: transparent;");
        } else {
            // With a null path the tile shows only the label.
            imageView = null;
        }

        label = new Label(labelString);
        label.setFont(UIConfigComponentButton.font);
        label.setAlignment(Pos.CENTER);
        label.setTextAlignment(TextAlignment.CENTER);
        label.setStyle("-fx-background-color: transparent; -fx-text-fill: black;");

        VBox vBox = new VBox();
        if(imageView != null)
            vBox.getChildren().add(imageView);
        vBox.getChildren().add(label);
        vBox.setAlignment(Pos.CENTER);

        // button here is newButton, stored by addButton. The VBox becomes the button's graphic and
        // carries both icon and label.
        button.setGraphic(vBox);
        button.setAlignment(Pos.CENTER);
    }
}
