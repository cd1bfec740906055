/*
 * Lays out a fixed 500x310 box with a single large "+" button centered in it. The button's size is
 * read from config values once, at construction. getButton gives callers the button so they can
 * attach the action that adds a graph.
 */
package vtl2.backend.ui_components.buttons.specialButtons.specialButtons1;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

import vtl2.backend.config.uiConfigControls.UIConfigButtons;

/**
 * Box holding a centered "+" button for adding a new graph.
 */

public class NewGraphButton extends VBox {

    private Button button;

    public NewGraphButton() {
        initialize();
    }

    private void initialize(){

        // Centering plus the pinned 500x310 size keeps the "+" button in the middle of a
        // constant-size slot.
        setAlignment(Pos.CENTER);
        setMinSize(500,310);
        setMaxSize(500,310);
        setPrefSize(500,310);

        button = new Button();
        button.setText("+");
        button.setFont(new Font(50));
        button.setTextAlignment(TextAlignment.CENTER);
        // The config values are read once with get(), so later changes to them do not resize an
        // existing button.
        button.setMinSize(UIConfigButtons.NEW_GRAPH_BUTTON_HEIGHT.get(), UIConfigButtons.NEW_GRAPH_BUTTON_WIDTH.get());
        button.setMaxSize(UIConfigButtons.NEW_GRAPH_BUTTON_HEIGHT.get(), UIConfigButtons.NEW_GRAPH_BUTTON_WIDTH.get());
        button.setPrefSize(UIConfigButtons.NEW_GRAPH_BUTTON_HEIGHT.get(), UIConfigButtons.NEW_GRAPH_BUTTON_WIDTH.get());



        getChildren().add(button);
    }

    /**
     * Callers attach the add-graph action to this button; the box itself handles no events.
     */
    public Button getButton() {
        return button;
    }


}
