/*
 * A 30 by 30 pixel image-only button whose icon can be swapped at run time with setImage.
 */
package vtl2.backend.ui_components.buttons.specialButtons.specialButtons2;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class PlayButton extends CustomButton  {
    ImageView imageView;

    public PlayButton(String imagePath) {
        super.addButton(new Button(), 30, 30);

        Image image = new Image(this.getClass().getResourceAsStream(imagePath));
        imageView = new ImageView(image);
        imageView.setPreserveRatio(true);
        // Leaves 3 px of margin: the icon is scaled to 27 px high, and its width follows the
        // aspect ratio.
        imageView.setFitHeight(heightButton - 3);

        button.setGraphic(imageView);
        button.setAlignment(Pos.CENTER);
        button.getStyleClass().add("play-button");
    }

    /**
     * Replaces the graphic with a fresh ImageView scaled to the full 30 px height, not the 27 px
     * used by the constructor. The style class added there stays on the button.
     */
    public void setImage(String imagePath) {
        Image image = new Image(this.getClass().getResourceAsStream(imagePath));
        imageView = new ImageView(image);
        imageView.setPreserveRatio(true);
        imageView.setFitHeight(heightButton);
        button.setGraphic(imageView);
    }
}
