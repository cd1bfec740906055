/*
 * A connector that holds piston and wall-transport settings (piston mode and mass, conductivity
 * and permeability, each with an on/off flag) as JavaFX properties, draws itself as a
 * WallPistonComplete wall in front of a Background, and shows those settings in a tooltip.
 * getState writes the settings into the parent's state map and setState reads them back under the
 * same keys. Because the wall and the tooltip are bound to the same property objects, a change
 * made through the property getters shows up in both without redrawing.
 */
package vtl2.backend.ui_components.modules.modules.moduleConnectors;

import java.util.HashMap;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Tooltip;

import vtl2.backend.ui_components.modules.modules.subcomponents.Background;
import vtl2.backend.ui_components.modules.modules.subcomponents.WallPistonComplete;
import vtl2.backend.utils.VTLUtilsLengthConverter;

public class ConnectorComplete extends Connector{
    StringProperty pistonMode = new SimpleStringProperty();
    DoubleProperty pistonMass = new SimpleDoubleProperty(2.0);
    protected DoubleProperty conductivity = new SimpleDoubleProperty();
    protected BooleanProperty conductionOn = new SimpleBooleanProperty();
    protected DoubleProperty generalPermeability = new SimpleDoubleProperty();
    protected BooleanProperty permeabilityOn = new SimpleBooleanProperty();
    WallPistonComplete wall;

    /***
     * Construct a ConnectorComplete object
     * @param state input state, saves and loads component
     */
    public ConnectorComplete(HashMap<String, Object> state){
        super(state);
        // This class's field initializers run only after super(state) returns, so the properties
        // exist from this point on; setState is called here to fill them from the map.
        setState(state);
        draw();
    }

    /***
     * Constructs a ConnectorComplete object
     * @param x initial x-position
     * @param y initial y-position
     * @param width initial width
     * @param height initial height
     * @param zoomFactor global zoom factor
     */
    public ConnectorComplete(double x, double y, double width, double height, DoubleProperty zoomFactor) {
        super(x, y, width, height, zoomFactor);
        // The drag and close buttons must exist before selection handling, because
        // setSelectionProperties binds their visibility and enabled state.
        initializeDragButtons();
        draw();
        markSelected(false);

        defineToolTip();
        addToolTip();
    }

    @Override
    protected void defineState(){
        super.defineState();
        stateDefinition.put("pistonMode", "SimpleStringProperty");
        stateDefinition.put("pistonMass", "SimpleDoubleProperty");
        stateDefinition.put("conductivity", "SimpleDoubleProperty");
        stateDefinition.put("conductionOn", "SimpleBooleanProperty");
        stateDefinition.put("generalPermeability", "SimpleDoubleProperty");
        stateDefinition.put("permeabilityOn", "SimpleBooleanProperty");
    }

    @Override
    public HashMap<String, Object> getState() {
        // The parent's map is extended rather than replaced, so the base keys (position, size and
        // so on) travel with these settings.
        HashMap<String, Object> state = super.getState();
        state.put("pistonMode", pistonMode.getValue());
        state.put("mass", pistonMass.getValue());
        state.put("conductivity", conductivity.doubleValue());
        state.put("conductivity_on", conductionOn.getValue());
        state.put("generalPermeability", generalPermeability.doubleValue());
        state.put("permeability_on", permeabilityOn.getValue());
        return state;
    }

    @Override
    public void setState(HashMap<String, Object> state) {
        super.setState(state);
        // Every key must be present with exactly this boxed type: a wrong type throws
        // ClassCastException, and a missing numeric or boolean key unboxes null and throws
        // NullPointerException. Only a missing pistonMode is accepted, as a null string.
        pistonMode.set((String) state.get("pistonMode"));
        pistonMass.set((Double) state.get("mass"));
        conductivity.set((Double) state.get("conductivity"));
        conductionOn.set((Boolean) state.get("conductivity_on"));
        generalPermeability.set((Double) state.get("generalPermeability"));
        permeabilityOn.set((Boolean) state.get("permeability_on"));
    }


    @Override
    protected void draw(){
        // Adding 0 wraps each property in a new binding that follows the connector's position and
        // size but cannot write back to it. The wall's height is wallThickness, which the
        // Connector constructor binds to zoom.
        wall = new WallPistonComplete(x.add(0), y.add(0), width.add(0), wallThickness.add(0), 1, zoomFactor, pistonMass, conductivity, generalPermeability, conductionOn, permeabilityOn);
        getChildren().add(wall);
        // A view order of 10 places the background behind the wall and the buttons, since JavaFX
        // renders nodes with lower view order in front.
        Background background = new Background(this, wall);
        background.setViewOrder(10);
        getChildren().add(background);
    }

    @Override
    public void addToolTip(){
        Tooltip.install(this, tooltip);
    }

    @Override
    public void defineToolTip(){
        // The binding lists y and all six settings as dependencies, so the text is rebuilt
        // whenever any of them changes.
        tooltip.textProperty().bind(Bindings.createObjectBinding(() ->
        "Y-position (top border) [m]: " + VTLUtilsLengthConverter.convertPixelsToMeters(y.get(), zoomFactor) + System.lineSeparator() +
        "Piston mode: " + pistonMode.get() + System.lineSeparator() +
        "Piston mass [kg]: " + pistonMass.get() + System.lineSeparator() +
        "Conduction on? " + conductionOn.get() + System.lineSeparator() +
        "Conductivity [MISSING]: " +  conductivity.get() + System.lineSeparator() +
        "Permeability on? " + permeabilityOn.get() + System.lineSeparator() +
        "Permeability [MISSING]: " +  generalPermeability.get() , y, pistonMode, pistonMass, conductionOn, conductivity, permeabilityOn, generalPermeability));
    }

    /**
     * These getters return the live properties themselves, so callers can bind or set them and the
     * wall and the tooltip follow.
     */
    public StringProperty pistonModeProperty() {
        return pistonMode;
    }

    public DoubleProperty pistonMassProperty() {
        return pistonMass;
    }

    public DoubleProperty conductivityProperty() {
        return conductivity;
    }

    public BooleanProperty conductionOnProperty() {
        return conductionOn;
    }

    public DoubleProperty generalPermeabilityProperty() {
        return generalPermeability;
    }

    public BooleanProperty permeabilityOnProperty() {
        return permeabilityOn;
    }
}
