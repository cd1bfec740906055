package vtl2.backend.ui_components.modules.modules.moduleConnectors;

import java.util.HashMap;

import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.input.MouseEvent;

import vtl2.backend.config.uiConfigModules.UIConfigModules;
import vtl2.backend.ui_components.buttons.specialButtons.specialButtons1.ButtonMouseDrag;
import vtl2.backend.ui_components.modules.ComponentWithToolTip;

/***
 * Represents an abstract connector, acting as a parent class for specific connector types.
 */
public abstract class Connector extends vtl2.backend.ui_components.modules.modules.Module implements ComponentWithToolTip {

    // The draggable button used to move or reposition the connection.
    protected ButtonMouseDrag dragButtonConnection;

    /***
     * Constructs a Connector from a saved state represented by a HashMap.
     * It initializes the connector's properties based on the provided state.
     *
     * @param state The HashMap containing the saved state of the connector.
     */
    public Connector(HashMap<String, Object> state) {
        super(state);
        // The wall is drawn twice the configured chamber thickness and scales with zoom, so at
        // zoom 1.5 and a configured 4 it is 12 pixels thick.
        wallThickness.bind(UIConfigModules.CHAMBER_WALL_THICKNESS.multiply(zoomFactor.multiply(2))); // Bind wall thickness to zoom factor
        // A negative view order draws the connector in front of sibling nodes that keep the
        // default order of 0.
        viewOrderProperty().set(-1); // Set its view order to be rendered above other elements.
    }

    /***
     * Constructs a Connector with the specified parameters.
     *
     * @param x The initial x-coordinate of the connector.
     * @param y The initial y-coordinate of the connector.
     * @param width The initial width of the connector.
     * @param height The initial height of the connector.
     * @param zoomFactor A DoubleProperty representing the current zoom level for resizing.
     */
    public Connector(double x, double y, double width, double height, DoubleProperty zoomFactor) {
        super(x,y,width,height,zoomFactor);
        wallThickness.bind(UIConfigModules.CHAMBER_WALL_THICKNESS.multiply(zoomFactor.multiply(2))); // Bind wall thickness to zoom factor
        // Connectors built from coordinates start deselected, so their buttons stay hidden until
        // the user selects them.
        markSelected(false);
    }

    @Override
    protected void defineState() {
        super.defineState();
    }

    @Override
    public HashMap<String, Object> getState() {
        return super.getState();
    }

    @Override
    public void setState(HashMap<String, Object> state) {
        super.setState(state);
    }

    /***
     * Initializes and configures the drag and close buttons for the connector.
     * It sets their relative positions and adds them to the pane.
     */
    protected void initializeDragButtons() {
        // The drag handle stays centred on the connector's bounds and follows them as x, y, width
        // or height change.
        dragButtonConnection = new ButtonMouseDrag(x.add(width.divide(2)), y.add(height.divide(2)), FUNCTION_MOVE_CONNECTION);
        getChildren().add(dragButtonConnection);
        dragButtonConnection.setViewOrder(-1);

        buttonClose.layoutXProperty().bind(x.add(width));
        // The close button sits just above the top-right corner, offset upward by its own height.
        buttonClose.layoutYProperty().bind(y.subtract(buttonClose.heightProperty()));
        getChildren().add(buttonClose);
    }

    @Override
    public boolean isSelected() {
        return isSelected.getValue();
    }

    /***
     * Determines which button is clicked in the mouse event.
     * @param e input mouse event
     * @return an int representing the type of button
     */
    @Override
    public int getMouseEventType(MouseEvent e) {
        // The picked node is a child of the button, so the button is found through its parent; any
        // other node returns 0.
        if (e.getPickResult().getIntersectedNode().getParent() instanceof ButtonMouseDrag) { // Extract the function associated with the clicked button
            return ((ButtonMouseDrag) e.getPickResult().getIntersectedNode().getParent()).getFunction();
        }
        else return FUNCTION_NULL;
    }

    /***
     * Marks this connector as selected or deselected and brings it to the front when selected.
     * @param selection boolean value used to select
     */
    @Override
    public void markSelected(boolean selection) {
        // Deselecting does not restore the view order, so a connector once selected stays in
        // front.
        isSelected.set(selection);
        if(isSelected.getValue()){
            setViewOrder(-1);
        }
    }

    /***
     * Binds the visibility and enabled state of the drag and close buttons depending on the chosen stage.
     * @param currentStage the current stage; the buttons can only be used in stage 1
     */
    @Override
    public void setSelectionProperties(int currentStage) {
        // Existing bindings are released before setting or rebinding, because a bound property
        // rejects a direct set.
        dragButtonConnection.visibleProperty().unbind();
        buttonClose.visibleProperty().unbind();
        dragButtonConnection.setVisible(false);
        buttonClose.setVisible(false);
        dragButtonConnection.visibleProperty().bind(isSelected);
        buttonClose.visibleProperty().bind(isSelected);

        dragButtonConnection.enabledProperty().unbind();
        buttonClose.disableProperty().unbind();

        dragButtonConnection.enabledProperty().set(false);
        buttonClose.disableProperty().set(true);

        // Outside stage 1 the buttons still appear when selected but stay unusable; only stage 1
        // makes them follow the selection.
        if(currentStage == 1){
            dragButtonConnection.enabledProperty().bind(isSelected);
            buttonClose.disableProperty().bind(isSelected.not());
        }
    }
}
