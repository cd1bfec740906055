/*
 * Draws a small drag handle as a black outer rectangle with a coloured inner rectangle inset by 1
 * px, centered on the given x/y through the parent's centered mode. The size comes from config
 * bindings, and the fills are bound to the enabled flag through the disable colour binder. Moving
 * the pointer over the inner rectangle rebinds both rectangles to grow by 2 px on every side, and
 * leaving restores the original geometry. The enabled flag also gates the hover effect and the
 * value returned by getFunction. The four constructors differ only in whether x and y are
 * properties or bindings.
 */
package vtl2.backend.ui_components.buttons.specialButtons.specialButtons1;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import vtl2.backend.config.uiConfigControls.UIConfigButtons;
import vtl2.backend.utils.vtlUtilsColors.VTLUtilsDisableColorBinder;

public class ButtonMouseDrag extends CustomButton implements EventHandler<MouseEvent> {

    /**
     * Code handed back by getFunction; its meaning is decided by the callers that create the
     * handle.
     */
    private final int function;
    private Rectangle rectangle;
    private Rectangle rectangle2;

    private final BooleanProperty enabled = new SimpleBooleanProperty(true);

    /**
     * The parent binds x and y to the center point minus half of width and height while both are
     * still 0; the offsets become correct once initialize binds the size, because the bindings are
     * live.
     */
    public ButtonMouseDrag(DoubleProperty x, DoubleProperty y, int function) {
        super(x, y, BUTTON_MODE_CENTERED);
        this.function = function;
        initialize();
    }

    public ButtonMouseDrag(DoubleProperty x, DoubleBinding y, int function) {
        super(x, y, BUTTON_MODE_CENTERED);
        this.function = function;
        initialize();
    }

    public ButtonMouseDrag(DoubleBinding x, DoubleProperty y, int function) {
        super(x, y, BUTTON_MODE_CENTERED);
        this.function = function;
        initialize();
    }

    public ButtonMouseDrag(DoubleBinding x, DoubleBinding y, int function) {
        super(x, y, BUTTON_MODE_CENTERED);
        this.function = function;
        initialize();
    }


    private void initialize() {

        // Must run before the rectangles are built, because they read width and height for their
        // starting values.
        bindHeight(UIConfigButtons.BUTTON_MOUSE_DRAG_HEIGHT);
        bindWidth(UIConfigButtons.BUTTON_MOUSE_DRAG_WIDTH);

        rectangle = new Rectangle(x.getValue(), y.getValue(), width.getValue(), height.getValue());
        rectangle.xProperty().bind(x);
        rectangle.yProperty().bind(y);
        rectangle.widthProperty().bind(width);
        rectangle.heightProperty().bind(height);

        getChildren().add(rectangle);
        rectangle.fillProperty().set(Color.BLACK);

        // Inset by 1 px on each side, which leaves a 1 px black border; at x 5, y 5, size 20x10
        // the inner rectangle is 18x8 at (6, 6).
        rectangle2 = new Rectangle(x.getValue() + 1, y.getValue() + 1, width.getValue() - 2, height.getValue() - 2);
        rectangle2.xProperty().bind(x.add(1));
        rectangle2.yProperty().bind(y.add(1));
        rectangle2.widthProperty().bind(width.subtract(2));
        rectangle2.heightProperty().bind(height.subtract(2));

        getChildren().add(rectangle2);


        // The outer fill uses a fixed black source and the inner fill uses the config colour; the
        // helper switches each according to enabled.
        VTLUtilsDisableColorBinder.bindColorDisable(new SimpleObjectProperty<>(Color.BLACK), rectangle.fillProperty(), enabled);
        VTLUtilsDisableColorBinder.bindColorDisable(UIConfigButtons.DRAG_BUTTON_COLOR, rectangle2.fillProperty(), enabled);


        // Hover is tracked on the inner rectangle only. Because it grows on entry, the exit event
        // fires when the pointer leaves the enlarged area.
        rectangle2.addEventHandler(MouseEvent.MOUSE_ENTERED, this);
        rectangle2.addEventHandler(MouseEvent.MOUSE_EXITED, this);


    }

    @Override
    public void handle(MouseEvent mouseEvent) {

        // While disabled, neither enter nor exit changes geometry; if the handle is disabled while
        // hovered, the enlarged shape stays until an exit arrives while enabled.
        if (enabled.get()) {
            if (mouseEvent.getEventType() == MouseEvent.MOUSE_ENTERED) {

                rectangle.xProperty().unbind();
                rectangle.yProperty().unbind();
                rectangle.widthProperty().unbind();
                rectangle.heightProperty().unbind();

                // Outer rectangle grows 2 px on each side and the inner one moves from a 1 px
                // inset to a 1 px outset, keeping a 1 px border; for x 5 and width 20, the outer
                // spans 3 to 27 and the inner spans 4 to 26.
                rectangle.xProperty().bind(x.subtract(2));
                rectangle.yProperty().bind(y.subtract(2));
                rectangle.widthProperty().bind(width.add(4));
                rectangle.heightProperty().bind(height.add(4));

                rectangle2.xProperty().unbind();
                rectangle2.yProperty().unbind();
                rectangle2.widthProperty().unbind();
                rectangle2.heightProperty().unbind();

                rectangle2.xProperty().bind(x.subtract(1));
                rectangle2.yProperty().bind(y.subtract(1));
                rectangle2.widthProperty().bind(width.add(2));
                rectangle2.heightProperty().bind(height.add(2));

            }
            // Restores exactly the bindings set up in initialize.
            if (mouseEvent.getEventType() == MouseEvent.MOUSE_EXITED) {
                rectangle.xProperty().unbind();
                rectangle.yProperty().unbind();
                rectangle.widthProperty().unbind();
                rectangle.heightProperty().unbind();

                rectangle.xProperty().bind(x);
                rectangle.yProperty().bind(y);
                rectangle.widthProperty().bind(width);
                rectangle.heightProperty().bind(height);

                rectangle2.xProperty().unbind();
                rectangle2.yProperty().unbind();
                rectangle2.widthProperty().unbind();
                rectangle2.heightProperty().unbind();

                rectangle2.xProperty().bind(x.add(1));
                rectangle2.yProperty().bind(y.add(1));
                rectangle2.widthProperty().bind(width.subtract(2));
                rectangle2.heightProperty().bind(height.subtract(2));

            }
        }
    }


    /**
     * Returns -99 in place of the function code while the handle is disabled.
     */
    public int getFunction() {
        if (enabled.get()) {
            return function;
        } else {
            return -99;
        }
    }

    /**
     * Exposes the flag so callers can toggle or bind it; a change re-colours both rectangles
     * through the binder.
     */
    public BooleanProperty enabledProperty() {
        return enabled;
    }
}
