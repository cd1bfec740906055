package vtl2.backend.ui_components.modules.modules.moduleChambers;

import java.util.HashMap;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Tooltip;

import vtl2.backend.ui_components.modules.modules.subcomponents.Background;
import vtl2.backend.ui_components.modules.modules.subcomponents.Wall;
import vtl2.backend.ui_components.modules.modules.subcomponents.WallHeater;
import vtl2.backend.utils.VTLUtilsLengthConverter;

/**
 * Simple chamber constructed from a regular chamber by adding cosmetic features like wall heaters
 */
public class ChamberSimple extends Chamber {

    // Temperature
    DoubleProperty temperature = new SimpleDoubleProperty(300);
    StringProperty temperatureTransition = new SimpleStringProperty("Sharp transition");
    BooleanProperty heatingOn = new SimpleBooleanProperty(false);
    DoubleProperty heaterRate = new SimpleDoubleProperty(100);

    // Wall heaters
    protected WallHeater leftWallHeater;
    protected WallHeater rightWallHeater;
    protected WallHeater topWallHeater;
    protected WallHeater bottomWallHeater;

    /**
     * Constructor from state specifications
     * @param state module state hashmap
     */
    public ChamberSimple(HashMap<String, Object> state)
    {
        // setState must follow super(state) and precede draw, because draw binds the heaters to
        // these properties. This path installs no tooltip or drag buttons.
        super(state);
        setState(state);
        draw();
    }

    /**
     * Main Constructor
     * @param x x coordinate of chamber
     * @param y y coordinate of chamber
     * @param width chamber width
     * @param height chamber height
     * @param side side the chamber is erected on
     * @param mode property with the global mode number
     */
    public ChamberSimple(double x, double y, double width, double height, int side, IntegerProperty mode, DoubleProperty zoomFactor) {

        super(x, y, width, height, side, mode, zoomFactor);
        // Unlike Chamber1D, the height comes from the caller rather than being fixed at 10.
        initializeDragButtons();
        markSelected(false);
        draw();
        defineToolTip();
        addToolTip();
    }

    /**
     * Defines all properties included in the state in the state definition map
     */
    @Override
    protected void defineState(){
        super.defineState();

        stateDefinition.put("temperature", "SimpleDoubleProperty");
        stateDefinition.put("temperatureTransition", "SimpleStringProperty");
        stateDefinition.put("heatingOn", "SimpleBooleanProperty");
        stateDefinition.put("heaterRate", "SimpleDoubleProperty");

    }

    /**
     * Returns the state of the object as a hashmap
     * @return module state hashmap
     */
    public HashMap<String, Object> getState(){

        HashMap<String, Object> state = super.getState();

        state.put("external_temperature", temperature.doubleValue());
        state.put("temperature_transition", temperatureTransition.getValue());
        // Heating is stored as 1 or 0; setState treats only exactly 1.0 as on.
        state.put("heat_exchange", heatingOn.getValue() ? 1d : 0d);
        state.put("heater_rate", heaterRate.doubleValue());

        return state;
    }

    /**
     * Sets the state of the object from a hashmap, where keys are state properties names
     * @param state module state hashmap
     */
    public void setState(HashMap<String, Object> state) {
        super.setState(state);

        // A missing key or a value that is not a boxed Double or String throws while loading.
        temperature.set((double) state.get("external_temperature"));
        temperatureTransition.set((String) state.get("temperature_transition"));
        heatingOn.set((double) state.get("heat_exchange") == 1d);
        heaterRate.set((double) state.get("heater_rate"));
    }

    /**
     * Draws the chamber
     */
    @Override
    protected void draw() {

        // Wall heaters
        leftWallHeater = new WallHeater(x.subtract(wallThickness), y.subtract(wallThickness), wallThickness.add(0), height.add(wallThickness.multiply(2)), temperature.add(0), heaterRate.add(0), heatingOn.not().not(), Wall.SIDE_LEFT, zoomFactor);
        leftWallHeater.setViewOrder(1);
        rightWallHeater = new WallHeater(x.add(width), y.subtract(wallThickness), wallThickness.add(0), height.add(wallThickness.multiply(2)), temperature.add(0), heaterRate.add(0), heatingOn.not().not(), Wall.SIDE_RIGHT, zoomFactor);
        rightWallHeater.setViewOrder(1);
        topWallHeater = new WallHeater(x.subtract(wallThickness), y.subtract(wallThickness), width.add(wallThickness.multiply(2)), wallThickness.add(0), temperature.add(0), heaterRate.add(0), heatingOn.not().not(), Wall.SIDE_TOP, zoomFactor);
        topWallHeater.setViewOrder(1);
        bottomWallHeater = new WallHeater(x.subtract(wallThickness), y.add(height), width.add(wallThickness.multiply(2)), wallThickness.add(0), temperature.add(0), heaterRate.add(0), heatingOn.not().not(), Wall.SIDE_BOTTOM, zoomFactor);
        bottomWallHeater.setViewOrder(1);

        getChildren().add(leftWallHeater);
        getChildren().add(rightWallHeater);
        getChildren().add(topWallHeater);
        getChildren().add(bottomWallHeater);

        // Depending on the side, the bottom or top wall is hidden while mode is 2
        if(side == sideTopChamber){
            bottomWallHeater.visibleProperty().bind(mode.isNotEqualTo(modeTwoChambersWithConnector));
        }
        if(side == sideBottomChamber){
            topWallHeater.visibleProperty().bind(mode.isNotEqualTo(modeTwoChambersWithConnector));
        }

        // Background
        Background background = new Background(this, leftWallHeater, rightWallHeater, topWallHeater, bottomWallHeater);
        // View order 10 keeps the background behind the heaters, which use view order 1.
        background.setViewOrder(10);
        getChildren().add(background);
    }

    /**
     * Adds the tooltip to the object
     */
    @Override
    public void addToolTip() {
        Tooltip.install(this, tooltip);
    }

    /**
     * Defines the tooltip
     */
    @Override
    public void defineToolTip() {

        // The text is rebuilt whenever any of the listed properties changes; the temperature and
        // rate lines show only while heating is on.
        tooltip.textProperty().bind(Bindings.createObjectBinding(
                () -> "Heating: " + (heatingOn.get() ? "On" : "Off")
                        + (heatingOn.get() ? System.lineSeparator() + "Heat bath temperature [K]: " + temperature.get() : "")
                        + (heatingOn.get() ? System.lineSeparator() + "Heater rate [1/s]: " + heaterRate.get() : "")
                        + System.lineSeparator() + "Width [m]: " + VTLUtilsLengthConverter.convertPixelsToMeters(width.get(), zoomFactor)
                        + System.lineSeparator() + "Height [m]: " + VTLUtilsLengthConverter.convertPixelsToMeters(height.get(), zoomFactor),
                temperature, width, height, heatingOn, heaterRate));

    }

    /**
     * Getters/Setters
     */

    public DoubleProperty temperatureProperty() {
        return temperature;
    }

    public DoubleProperty heaterRateProperty() {
        return heaterRate;
    }

    public BooleanProperty heatingOnProperty() {
        return heatingOn;
    }

    public StringProperty temperatureTransitionProperty() {
        return temperatureTransition;
    }

    public double getTemperature() {
        return temperature.getValue();
    }

    public void setTemperature(double t) {
        temperature.set(t);
    }

}
