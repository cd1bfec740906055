/*
 * Base for a resizable chamber placed on one side of the activation device. It adds a mode shared
 * across chambers and a side to Module's geometry and saved state. initializeDragButtons creates
 * handles whose positions are bound to x, y, width, height and wallThickness. It must run before
 * setSelectionProperties, which uses every handle to decide which are visible and usable.
 * markSelected drives isSelected, which those bindings follow, and getMouseEventType reports which
 * handle a mouse event hit.
 */
package vtl2.backend.ui_components.modules.modules.moduleChambers;

import java.util.HashMap;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.input.MouseEvent;

import vtl2.backend.ui_components.buttons.specialButtons.specialButtons1.ButtonMouseDrag;
import vtl2.backend.ui_components.modules.ComponentWithToolTip;

public abstract class Chamber extends vtl2.backend.ui_components.modules.modules.Module implements ComponentWithToolTip {
    /**
     * Values of the mode property. setSelectionProperties compares against modeOneChamber and
     * modeTwoChambersWithConnector to pick handles.
     */
    public static final int modeNoChambers = -1;
    public static final int modeOneChamber = 0;
    public static final int modeTwoChambers = 1;
    public static final int modeTwoChambersWithConnector = 2;

    //Chamber oberhalb der Activation Device
    public static final int sideTopChamber = 1;
    //Chamber unterhalb der Activation Device
    public static final int sideBottomChamber = 2;

    /**
     * The handles are null until initializeDragButtons runs.
     */
    protected ButtonMouseDrag dragButtonTopLeft;
    protected ButtonMouseDrag dragButtonBottomLeft;
    protected ButtonMouseDrag dragButtonBottomRight;
    protected ButtonMouseDrag dragButtonTopRight;
    protected ButtonMouseDrag dragButtonTop;
    protected ButtonMouseDrag dragButtonBottom;
    protected ButtonMouseDrag dragButtonConnection;
    protected ButtonMouseDrag dragButtonCenter;

    /**
     * The second constructor binds this to the caller's property, so all chambers given that
     * property change mode together. While it is bound, mode.set in setState fails, because JavaFX
     * rejects setting a bound property.
     */
    protected IntegerProperty mode = new SimpleIntegerProperty();

    /**
     * Either sideTopChamber or sideBottomChamber. It decides where the connection handle sits and
     * which edge handles are offered.
     */
    protected int side;

    /**
     * Leaves position at 0, side at 0 and mode unbound at 0. Module's state constructor also skips
     * defineState.
     */
    public Chamber(HashMap<String, Object> state) {
        super(state);
    }

    public Chamber(double x, double y, double width, double height, int side, IntegerProperty mode, DoubleProperty zoomFactor) {
        // Module's constructor calls defineState, which resolves to this class's override and adds
        // mode and side. The pixel position is set afterwards.
        super(zoomFactor);
        super.updatePosition(x, y, width, height);
        this.side = side;
        this.mode.bind(mode);
    }

    protected void defineState() {
        super.defineState();

        stateDefinition.put("mode", "SimpleIntegerProperty");
        stateDefinition.put("side", "int");
    }

    public HashMap<String, Object> getState() {
        HashMap<String, Object> state = super.getState();

        state.put("mode", mode.get());
        state.put("side", side);

        return state;
    }

    public void setState(HashMap<String, Object> state) {
        super.setState(state);

        // Both entries must be Integer, since the (int) casts unbox them. A missing key gives null
        // and fails the unboxing.
        side = (int)state.get("side");
        mode.set((int)state.get("mode"));
    }

    /**
     * Every handle position is a binding on the geometry, so moving or resizing the chamber moves
     * its handles. For x 10, y 20, width 100 and height 50, top-left is at (10, 20), bottom-right
     * at (110, 70), the top handle at (60, 20) and the center at (60, 45).
     */
    protected void initializeDragButtons() {
        dragButtonTopLeft = new ButtonMouseDrag(x, y, FUNCTION_SCALE_TOP_LEFT);
        getChildren().add(dragButtonTopLeft);

        dragButtonBottomLeft = new ButtonMouseDrag(x, y.add(height), FUNCTION_SCALE_BOTTOM_LEFT);
        getChildren().add(dragButtonBottomLeft);

        dragButtonBottomRight = new ButtonMouseDrag(x.add(width), y.add(height), FUNCTION_SCALE_BOTTOM_RIGHT);
        getChildren().add(dragButtonBottomRight);

        dragButtonTopRight = new ButtonMouseDrag(x.add(width), y, FUNCTION_SCALE_TOP_RIGHT);
        getChildren().add(dragButtonTopRight);

        dragButtonTop = new ButtonMouseDrag(x.add(width.divide(2)), y, FUNCTION_SCALE_TOP);
        getChildren().add(dragButtonTop);

        dragButtonBottom = new ButtonMouseDrag(x.add(width.divide(2)), y.add(height), FUNCTION_SCALE_BOTTOM);
        getChildren().add(dragButtonBottom);

        dragButtonCenter = new ButtonMouseDrag(x.add(width.divide(2)), y.add(height.divide(2)), FUNCTION_MOVE_CHAMBER);
        getChildren().add(dragButtonCenter);

        // With wall thickness 2, a top chamber's connection handle sits at (60, 72), just past its
        // lower wall. A bottom chamber's sits at (60, 18), just past its upper wall.
        if(side == sideTopChamber)
            dragButtonConnection = new ButtonMouseDrag(x.add(width.divide(2)), y.add(height.add(wallThickness)), FUNCTION_MOVE_CONNECTION);

        if(side == sideBottomChamber)
            dragButtonConnection = new ButtonMouseDrag(x.add(width.divide(2)), y.subtract(wallThickness), FUNCTION_MOVE_CONNECTION);

        // If side is neither constant, dragButtonConnection is still null here.
        getChildren().add(dragButtonConnection);

        // The close button sits right of the chamber and above its top edge by its own height plus
        // the wall. For example, x 10 plus width 100 plus wall 2 puts it at 112.
        buttonClose.layoutXProperty().bind(x.add(width).add(wallThickness));
        buttonClose.layoutYProperty().bind(y.subtract(buttonClose.heightProperty()).subtract(wallThickness));
        getChildren().add(buttonClose);
    }

    /**
     * Unbinds before each set because JavaFX refuses to set a bound property. That lets the method
     * run again whenever the stage or mode changes: it resets everything to hidden and disabled,
     * then binds the new subset.
     */
    public void setSelectionProperties(int currentStage) {
        dragButtonTopLeft.visibleProperty().unbind();
        dragButtonBottomLeft.visibleProperty().unbind();
        dragButtonBottomRight.visibleProperty().unbind();
        dragButtonTopRight.visibleProperty().unbind();
        dragButtonTop.visibleProperty().unbind();
        dragButtonBottom.visibleProperty().unbind();
        dragButtonConnection.visibleProperty().unbind();
        dragButtonCenter.visibleProperty().unbind();
        buttonClose.visibleProperty().unbind();

        dragButtonTopLeft.setVisible(false);
        dragButtonBottomLeft.setVisible(false);
        dragButtonBottomRight.setVisible(false);
        dragButtonTopRight.setVisible(false);
        dragButtonTop.setVisible(false);
        dragButtonBottom.setVisible(false);
        dragButtonConnection.setVisible(false);
        dragButtonCenter.setVisible(false);
        buttonClose.setVisible(false);

        // A single chamber offers all four corners and the center. In other modes a top chamber
        // offers its upper corners and edge, and a bottom chamber its lower ones, each plus the
        // connection and center handles. With side 0 outside single mode, no handle is bound.
        if(mode.get() == modeOneChamber) {
            dragButtonTopLeft.visibleProperty().bind(isSelected);
            dragButtonBottomLeft.visibleProperty().bind(isSelected);
            dragButtonBottomRight.visibleProperty().bind(isSelected);
            dragButtonTopRight.visibleProperty().bind(isSelected);
            dragButtonCenter.visibleProperty().bind(isSelected);
        }
        else if(side == sideTopChamber) {
            dragButtonTopLeft.visibleProperty().bind(isSelected);
            dragButtonTopRight.visibleProperty().bind(isSelected);
            dragButtonConnection.visibleProperty().bind(isSelected);
            dragButtonTop.visibleProperty().bind(isSelected);
            dragButtonCenter.visibleProperty().bind(isSelected);
        }
        else if (side == sideBottomChamber){
            dragButtonBottomLeft.visibleProperty().bind(isSelected);
            dragButtonBottomRight.visibleProperty().bind(isSelected);
            dragButtonConnection.visibleProperty().bind(isSelected);
            dragButtonBottom.visibleProperty().bind(isSelected);
            dragButtonCenter.visibleProperty().bind(isSelected);
        }

        // With a connector, the connection handle stays hidden even when selected.
        if(mode.get() == modeTwoChambersWithConnector) {
            dragButtonConnection.visibleProperty().unbind();
            dragButtonConnection.visibleProperty().set(false);
        }

        buttonClose.visibleProperty().bind(isSelected);

        dragButtonTopLeft.enabledProperty().unbind();
        dragButtonBottomLeft.enabledProperty().unbind();
        dragButtonBottomRight.enabledProperty().unbind();
        dragButtonTopRight.enabledProperty().unbind();
        dragButtonTop.enabledProperty().unbind();
        dragButtonBottom.enabledProperty().unbind();
        dragButtonConnection.enabledProperty().unbind();
        dragButtonCenter.enabledProperty().unbind();
        // The close button uses the inverted disable property, so its reset value is true where
        // the handles get false.
        buttonClose.disableProperty().unbind();

        dragButtonTopLeft.enabledProperty().set(false);
        dragButtonBottomLeft.enabledProperty().set(false);
        dragButtonBottomRight.enabledProperty().set(false);
        dragButtonTopRight.enabledProperty().set(false);
        dragButtonTop.enabledProperty().set(false);
        dragButtonBottom.enabledProperty().set(false);
        dragButtonConnection.enabledProperty().set(false);
        dragButtonCenter.enabledProperty().set(false);
        buttonClose.disableProperty().set(true);

        // buttons are only usable in the chamber editing stage
        if(currentStage == 1) {
            // In other stages, selected handles stay visible but disabled. These enable bindings
            // mirror the visibility rules above, except that in connector mode the connection
            // handle is enabled while hidden.
            if(mode.get() == modeOneChamber) {
                dragButtonTopLeft.enabledProperty().bind(isSelected);
                dragButtonBottomLeft.enabledProperty().bind(isSelected);
                dragButtonBottomRight.enabledProperty().bind(isSelected);
                dragButtonTopRight.enabledProperty().bind(isSelected);
                dragButtonCenter.enabledProperty().bind(isSelected);
            }
            else if(side == sideTopChamber) {
                dragButtonTopLeft.enabledProperty().bind(isSelected);
                dragButtonTopRight.enabledProperty().bind(isSelected);
                dragButtonConnection.enabledProperty().bind(isSelected);
                dragButtonTop.enabledProperty().bind(isSelected);
                dragButtonCenter.enabledProperty().bind(isSelected);
            }
            else if (side == sideBottomChamber){
                dragButtonBottomLeft.enabledProperty().bind(isSelected);
                dragButtonBottomRight.enabledProperty().bind(isSelected);
                dragButtonConnection.enabledProperty().bind(isSelected);
                dragButtonBottom.enabledProperty().bind(isSelected);
                dragButtonCenter.enabledProperty().bind(isSelected);
            }

            buttonClose.disableProperty().bind(isSelected.not());
        }
    }

    public boolean isSelected() {
        return isSelected.getValue();
    }

    /**
     * Looks at the parent because the picked node is a child of the ButtonMouseDrag rather than
     * the handle itself. A click anywhere else returns FUNCTION_NULL.
     */
    public int getMouseEventType(MouseEvent e) {
        if(e.getPickResult().getIntersectedNode().getParent() instanceof ButtonMouseDrag) {
            return ((ButtonMouseDrag)e.getPickResult().getIntersectedNode().getParent()).getFunction();
        }

        return FUNCTION_NULL;
    }

    /**
     * A lower view order draws the node in front of its siblings, so a selected chamber (-1)
     * renders above unselected ones (1).
     */
    public void markSelected(boolean selection) {
        isSelected.set(selection);

        if(isSelected.getValue())
            setViewOrder(-1);

        if(!isSelected.getValue())
            setViewOrder(1);
    }
}
