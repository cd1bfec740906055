/*
 * Sets the contract for canvas components that can be selected and changed by mouse, plus the
 * integer codes naming each change a handle can trigger.
 */
package vtl2.backend.ui_components.modules;

import javafx.scene.input.MouseEvent;

public interface ComponentSelectable {
    /**
     * Returned by getMouseEventType when the event hit no handle.
     */
    public static final int FUNCTION_NULL = 0;

    public static final int FUNCTION_SCALE_TOP_LEFT = 1;
    public static final int FUNCTION_SCALE_BOTTOM_LEFT = 2;
    public static final int FUNCTION_SCALE_BOTTOM_RIGHT = 3;
    public static final int FUNCTION_SCALE_TOP_RIGHT = 4;

    public static final int FUNCTION_SCALE_TOP = 5;
    public static final int FUNCTION_SCALE_BOTTOM = 6;

    /**
     * Chamber attaches these codes to its ButtonMouseDrag handles and reads them back on a mouse
     * event.
     */
    public static final int FUNCTION_MOVE_CONNECTION = 7;

    public static final int FUNCTION_CUSTOM_TOP_PISTON = 8;
    public static final int FUNCTION_CUSTOM_BOTTOM_PISTON = 9;

    public static final int FUNCTION_MOVE = 10;
    public static final int FUNCTION_ZOOM = 11;

    public static final int FUNCTION_SCALE_LEFT = 12;
    public static final int FUNCTION_SCALE_RIGHT = 13;

    public static final int FUNCTION_MOVE_CHAMBER = 14;

    public static final int FUNCTION_WIDTH_TOP = 20;
    public static final int FUNCTION_HEIGHT_TOP = 21;
    public static final int FUNCTION_WIDTH_BOTTOM = 22;
    public static final int FUNCTION_HEIGHT_BOTTOM = 23;

    public static final int FUNCTION_CUSTOM_TOP_PISTON_TF = 30;

    /**
     * Chamber keeps the flag in a property and draws the selected component above its siblings.
     */
    abstract void markSelected(boolean selection);

    abstract boolean isSelected();

    /**
     * Returns one of the FUNCTION codes for the element under the mouse. Chamber does this by
     * reading the code stored in the ButtonMouseDrag that was hit.
     */
    abstract int getMouseEventType(MouseEvent e);

    /**
     * currentStage decides which handles may be used. Chamber enables its handles only when it
     * equals 1.
     */
    abstract void setSelectionProperties(int currentStage);
}
