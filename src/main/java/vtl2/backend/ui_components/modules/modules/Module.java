/*
 * Base for selectable canvas modules that keeps the position and size inherited from Component in
 * pixels and converts them to and from meters for saving and loading. defineState lists the saved
 * keys and their type names in stateDefinition, and getState and setState fill or read a map with
 * those keys. Subclasses extend all three together. Wall thickness follows the zoom factor, and
 * drawing is left to subclasses.
 */
package vtl2.backend.ui_components.modules.modules;

import java.util.HashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;

import vtl2.backend.config.uiConfigModules.UIConfigModules;
import vtl2.backend.ui_components.buttons.regularButtons.buttonCrisp.ButtonClose;
import vtl2.backend.ui_components.modules.Component;
import vtl2.backend.ui_components.modules.ComponentSelectable;
import vtl2.backend.utils.VTLUtilsLengthConverter;

public abstract class Module extends Component implements ComponentSelectable {
    /**
     * Maps each state key to the name of its property type. It stays null for the two constructors
     * taking a state map, which never call defineState.
     */
    protected HashMap<String, String> stateDefinition;

    public DoubleProperty wallThickness = new SimpleDoubleProperty(1);

    public final BooleanProperty isSelected = new SimpleBooleanProperty();

    public final ButtonClose buttonClose = new ButtonClose();

    public Module(HashMap<String, Object> state) {
        super(0, 0, 0, 0);

        // zoomFactor is inherited from Component. The bind replaces the initial value 1, so the
        // thickness in pixels is the configured value times the zoom, e.g. a configured 2 at zoom
        // 1.5 gives 3.
        wallThickness.bind(UIConfigModules.CHAMBER_WALL_THICKNESS.multiply(zoomFactor));
    }

    public Module(HashMap<String, Object> state, DoubleProperty zoomFactor) {
        super(0, 0, 0, 0, zoomFactor);

        wallThickness.bind(UIConfigModules.CHAMBER_WALL_THICKNESS.multiply(zoomFactor));
    }

    public Module(double x, double y, double width, double height, DoubleProperty zoomFactor) {
        super(x, y, width, height,  zoomFactor);

        wallThickness.bind(UIConfigModules.CHAMBER_WALL_THICKNESS.multiply(zoomFactor));

        // Called from the constructor, so a subclass override runs before that subclass's own
        // field initializers.
        defineState();
    }

    public Module(DoubleProperty zoomFactor) {
        super(0, 0, 0, 0, zoomFactor);
        wallThickness.bind(UIConfigModules.CHAMBER_WALL_THICKNESS.multiply(zoomFactor));

        defineState();
    }

    public final HashMap<String, String> getStateDefinition() {
        return stateDefinition;
    }

    protected void defineState() {
        stateDefinition = new HashMap<>();

        stateDefinition.put("x", "SimpleDoubleProperty");
        stateDefinition.put("y", "SimpleDoubleProperty");
        stateDefinition.put("width", "SimpleDoubleProperty");
        stateDefinition.put("height", "SimpleDoubleProperty");
    }

    public HashMap<String, Object> getState() {
        HashMap<String, Object> state = new HashMap<>();

        // Conversion uses the current zoom factor, so saved values are in meters rather than
        // on-screen pixels.
        state.put("x", VTLUtilsLengthConverter.convertPixelsToMeters(x.doubleValue(), zoomFactor));
        state.put("y", VTLUtilsLengthConverter.convertPixelsToMeters(y.doubleValue(), zoomFactor));
        state.put("width", VTLUtilsLengthConverter.convertPixelsToMeters(width.doubleValue(), zoomFactor));
        state.put("height", VTLUtilsLengthConverter.convertPixelsToMeters(height.doubleValue(), zoomFactor));

        return state;
    }

    /**
     * Each of the four values must be a Double. The casts reject other Number types, such as
     * Integer, with ClassCastException.
     */
    public void setState(HashMap<String, Object> state) {
        x.set(VTLUtilsLengthConverter.convertMetersToPixels((Double) state.get("x"), zoomFactor).doubleValue());
        y.set(VTLUtilsLengthConverter.convertMetersToPixels((Double) state.get("y"), zoomFactor).doubleValue());
        width.set(VTLUtilsLengthConverter.convertMetersToPixels((Double) state.get("width"), zoomFactor).doubleValue());
        height.set(VTLUtilsLengthConverter.convertMetersToPixels((Double) state.get("height"), zoomFactor).doubleValue());
    }

    /**
     * Takes pixel values directly, with no meter conversion, unlike setState.
     */
    public final void updatePosition(double x, double y, double width, double height) {
        this.x.set(x);
        this.y.set(y);
        this.width.set(width);
        this.height.set(height);
    }

    protected abstract void draw();
}
