/*
 * Holds shared, changeable button settings as JavaFX properties: sizes for the drag handle,
 * new-module, stage and new-graph buttons, two inline styles for bad and good states, and the
 * drag-button color. Because each is a static property rather than a final constant, code that
 * binds to one follows any later change.
 */
package vtl2.backend.config.uiConfigControls;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;

public class UIConfigButtons {
    public static DoubleProperty BUTTON_MOUSE_DRAG_WIDTH = new SimpleDoubleProperty(20);
    public static DoubleProperty BUTTON_MOUSE_DRAG_HEIGHT = new SimpleDoubleProperty(20);

    public static DoubleProperty NEW_MODULE_BUTTON_HEIGHT = new SimpleDoubleProperty(64);
    public static DoubleProperty NEW_MODULE_BUTTON_WIDTH = new SimpleDoubleProperty(100);

    public static DoubleProperty STAGE_BUTTON_HEIGHT = new SimpleDoubleProperty(32);
    public static DoubleProperty STAGE_BUTTON_WIDTH = new SimpleDoubleProperty(100);

    public static DoubleProperty NEW_GRAPH_BUTTON_HEIGHT = new SimpleDoubleProperty(120);
    public static DoubleProperty NEW_GRAPH_BUTTON_WIDTH = new SimpleDoubleProperty(120);

    /**
     * Inline JavaFX CSS that tints both the button body and its inner border light coral; the good
     * style below does the same in light green.
     */
    public static StringProperty BUTTON_COLOR_BAD=new SimpleStringProperty("-fx-body-color: lightcoral; -fx-inner-border: lightcoral;");
    public static StringProperty BUTTON_COLOR_GOOD=new SimpleStringProperty("-fx-body-color: lightgreen; -fx-inner-border: lightgreen;");
    public static ObjectProperty<Color> DRAG_BUTTON_COLOR = new SimpleObjectProperty<>(Color.RED);
}
