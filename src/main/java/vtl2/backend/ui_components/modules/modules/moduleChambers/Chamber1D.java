/*
 * Builds a fixed-height chamber node with four heater walls, three drag handles and a tooltip,
 * keeping its heat bath temperature, heating switch, heater rate and transition label in JavaFX
 * properties. It is built either from explicit geometry or from a state hashmap, which setState
 * reads after the base class has used it. getState and setState round-trip the four heating values
 * under snake_case keys, with the switch stored as 1.0 or 0.0. The heaters, background and drag
 * handles are bound to the inherited x, y, width, height and wallThickness, so moving or resizing
 * the chamber carries them along. setSelectionProperties ties handle visibility and enabling to
 * the selection flag.
 */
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

import vtl2.backend.ui_components.buttons.specialButtons.specialButtons1.ButtonMouseDrag;
import vtl2.backend.ui_components.modules.modules.subcomponents.Background;
import vtl2.backend.ui_components.modules.modules.subcomponents.Wall;
import vtl2.backend.ui_components.modules.modules.subcomponents.WallHeater;
import vtl2.backend.utils.VTLUtilsLengthConverter;

public class Chamber1D extends Chamber {

    /**
     * Kelvin per the tooltip, default 300; the heaters get a derived binding of this property, so
     * a later set reaches them without redrawing.
     */
    DoubleProperty temperature = new SimpleDoubleProperty(300);
    StringProperty temperatureTransition = new SimpleStringProperty("Sharp transition");
    /**
     * When false, the tooltip drops the temperature and rate lines.
     */
    BooleanProperty heatingOn = new SimpleBooleanProperty(false);
    DoubleProperty heaterRate = new SimpleDoubleProperty(100);
    /**
     * These three flags are not written by getState or read by setState, so they reach other code
     * only through their property accessors.
     */
    BooleanProperty randomPositions = new SimpleBooleanProperty(false);
    BooleanProperty randomVelocities = new SimpleBooleanProperty(false);
    BooleanProperty collisions = new SimpleBooleanProperty(false);

    // Drag buttons
    protected ButtonMouseDrag dragButtonLeft;
    protected ButtonMouseDrag dragButtonRight;
    protected ButtonMouseDrag dragButtonCenter;

    // Wall heaters
    protected WallHeater leftWallHeater;
    protected WallHeater rightWallHeater;
    protected WallHeater topWallHeater;
    protected WallHeater bottomWallHeater;

    /**
     * Constructor from state specifications
     * @param state module state hashmap
     */
    public Chamber1D(HashMap<String, Object> state) {
        super(state);
        // Runs after super(state), so the base class has already restored its part from the same
        // map.
        setState(state);
        draw();
        defineToolTip();
        addToolTip();
    }

    /**
     * Main constructor
     * @param x x position of chamber
     * @param y y position of chamber
     * @param width chamber width
     * @param side side the chamber is erected on
     * @param mode property with the global mode number
     */
    public Chamber1D(double x, double y, double width, int side, IntegerProperty mode, DoubleProperty zoomFactor) {
        // Height is fixed at 10; only the width comes from the caller.
        super(x, y, width, 10, side, mode, zoomFactor);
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

        // These entries use the field names, while getState and setState below use the snake_case
        // map keys.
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
        // The boolean switch is stored as a double: on gives 1.0, off gives 0.0.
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

        // Each value is cast and unboxed from the map, so a missing key throws
        // NullPointerException and a value that is not a Double or String throws
        // ClassCastException.
        temperature.set((double) state.get("external_temperature"));
        temperatureTransition.set((String) state.get("temperature_transition"));
        // Only exactly 1.0 turns heating on; 0.0 or any other number leaves it off.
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
        // With wall thickness t, the left heater spans x - t to x and y - t to y + height + t. For
        // example, x = 100, y = 50, t = 5 and height = 10 give a 5 by 20 strip at (95, 45).
        leftWallHeater.setViewOrder(1);
        // Starts at x + width, so x = 100 and width = 200 put it from 300 to 305. add(0) and
        // not().not() hand the heater read-only bindings that follow the chamber values but cannot
        // write back to them.
        rightWallHeater = new WallHeater(x.add(width), y.subtract(wallThickness), wallThickness.add(0), height.add(wallThickness.multiply(2)), temperature.add(0), heaterRate.add(0), heatingOn.not().not(), Wall.SIDE_RIGHT, zoomFactor);
        rightWallHeater.setViewOrder(1);
        // Top and bottom heaters span width + 2t, so they cover the corners that the side heaters
        // also cover.
        topWallHeater = new WallHeater(x.subtract(wallThickness), y.subtract(wallThickness), width.add(wallThickness.multiply(2)), wallThickness.add(0), temperature.add(0), heaterRate.add(0), heatingOn.not().not(), Wall.SIDE_TOP, zoomFactor);
        topWallHeater.setViewOrder(1);
        bottomWallHeater = new WallHeater(x.subtract(wallThickness), y.add(height), width.add(wallThickness.multiply(2)), wallThickness.add(0), temperature.add(0), heaterRate.add(0), heatingOn.not().not(), Wall.SIDE_BOTTOM, zoomFactor);
        bottomWallHeater.setViewOrder(1);

        getChildren().add(leftWallHeater);
        getChildren().add(rightWallHeater);
        getChildren().add(topWallHeater);
        getChildren().add(bottomWallHeater);

        // Background
        Background background = new Background(this, leftWallHeater, rightWallHeater, topWallHeater, bottomWallHeater);
        // In JavaFX, a lower viewOrder is drawn in front. With 10 against the heaters' 1, the
        // background sits behind all four heaters.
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

        // The text is rebuilt whenever one of the five listed properties changes. With heating off
        // it shows only the switch, width and height, and widths and heights are converted from
        // pixels using the current zoom factor.
        tooltip.textProperty().bind(Bindings.createObjectBinding(
                () -> "Heating: " + (heatingOn.get() ? "On" : "Off")
                        + (heatingOn.get() ? System.lineSeparator() + "Heat bath temperature [K]: " + temperature.get() : "")
                        + (heatingOn.get() ? System.lineSeparator() + "Heater rate [1/s]: " + heaterRate.get() : "")
                        + System.lineSeparator() + "Width [m]: " + VTLUtilsLengthConverter.convertPixelsToMeters(width.get(), zoomFactor)
                        + System.lineSeparator() + "Height [m]: " + VTLUtilsLengthConverter.convertPixelsToMeters(height.get(), zoomFactor),
                temperature, width, height, heatingOn, heaterRate));

    }

    /**
     * Initializes drag buttons' positions
     */
    @Override
    protected void initializeDragButtons() {
        // Handles sit on the vertical midline: left at x, right at x + width, and center at x +
        // width/2. They are bound, so they follow the chamber when it moves or resizes.
        dragButtonLeft = new ButtonMouseDrag(x, y.add(height.divide(2)), FUNCTION_SCALE_LEFT);
        getChildren().add(dragButtonLeft);
        dragButtonRight = new ButtonMouseDrag(x.add(width), y.add(height.divide(2)), FUNCTION_SCALE_RIGHT);
        getChildren().add(dragButtonRight);
        dragButtonCenter = new ButtonMouseDrag(x.add(width.divide(2)), y.add(height.divide(2)), FUNCTION_MOVE_CHAMBER);
        getChildren().add(dragButtonCenter);
    }

    /**
     * Manage objects properties depending on selection
     * @param currentStage current stage
     */
    @Override
    public void setSelectionProperties(int currentStage) {

        // Unbinding must come before setVisible, because JavaFX throws when setting a bound
        // property; each call starts from hidden and unbound.
        dragButtonLeft.visibleProperty().unbind();
        dragButtonRight.visibleProperty().unbind();
        dragButtonCenter.visibleProperty().unbind();
        dragButtonLeft.setVisible(false);
        dragButtonRight.setVisible(false);
        dragButtonCenter.setVisible(false);
        // Handles can appear only in the one-chamber mode, and then only while the chamber is
        // selected.
        if (mode.get() == modeOneChamber){
            dragButtonLeft.visibleProperty().bind(isSelected);
            dragButtonRight.visibleProperty().bind(isSelected);
            dragButtonCenter.visibleProperty().bind(isSelected);
        }

        dragButtonLeft.enabledProperty().unbind();
        dragButtonRight.enabledProperty().unbind();
        dragButtonCenter.enabledProperty().unbind();
        dragButtonLeft.enabledProperty().set(false);
        dragButtonRight.enabledProperty().set(false);
        dragButtonCenter.enabledProperty().set(false);
        // Enabling also needs stage 1, so in any other stage the handles stay visible when
        // selected but disabled.
        if (currentStage == 1 && mode.get() == modeOneChamber){
            dragButtonLeft.enabledProperty().bind(isSelected);
            dragButtonRight.enabledProperty().bind(isSelected);
            dragButtonCenter.enabledProperty().bind(isSelected);
        }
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

    public BooleanProperty randomPositionsProperty() {
        return randomPositions;
    }

    public BooleanProperty randomVelocitiesProperty() {
        return randomVelocities;
    }

    public BooleanProperty collisionsProperty() {
        return collisions;
    }

    public StringProperty temperatureTransitionProperty() {
        return temperatureTransition;
    }

    /**
     * Returns the current value of the same property that the heaters and tooltip are bound to.
     */
    public double getTemperature() {
        return temperature.getValue();
    }

    public void setTemperature(double t) {
        temperature.set(t);
    }

}
