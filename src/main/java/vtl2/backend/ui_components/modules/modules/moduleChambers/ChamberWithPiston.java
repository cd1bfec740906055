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
import vtl2.backend.ui_components.modules.modules.subcomponents.WallPistonHeater;
import vtl2.backend.utils.VTLUtilsLengthConverter;

/**
 * Chamber closed by a heated piston: on the top chamber (side 1) the piston closes the chamber from
 * above, on the bottom chamber (side 2) from below; the fixed wall lies opposite the piston.
 */
public class ChamberWithPiston extends Chamber {

    // Temperature
    DoubleProperty temperature = new SimpleDoubleProperty(300);
    StringProperty temperatureTransition = new SimpleStringProperty("Sharp transition");
    BooleanProperty heatingOn = new SimpleBooleanProperty(false);
    DoubleProperty heaterRate = new SimpleDoubleProperty(100);

    // Piston
    /**
     * Absolute canvas y of the piston face (the side facing the gas), in pixels.
     */
    DoubleProperty pistonY = new SimpleDoubleProperty();
    StringProperty pistonMode = new SimpleStringProperty("Free movement");
    DoubleProperty pistonPressure = new SimpleDoubleProperty(1000);
    DoubleProperty pistonMass = new SimpleDoubleProperty(2);
    StringProperty pressureTransition = new SimpleStringProperty("Smooth transition");

    // Walls
    protected WallHeater leftWallHeater;
    protected WallHeater rightWallHeater;
    protected WallHeater fixedWallHeater;
    protected WallPistonHeater piston;

    protected ButtonMouseDrag dragButtonPiston;

    /**
     * Constructor from state specifications
     * @param state module state hashmap
     */
    public ChamberWithPiston(HashMap<String, Object> state) {
        // As in ChamberSimple, the state is set before draw binds the walls to it.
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
    public ChamberWithPiston(double x, double y, double width, double height, int side, IntegerProperty mode, DoubleProperty zoomFactor) {
        super(x, y, width, height, side, mode, zoomFactor);
        // The piston starts at the edge it closes, until a property controller binds it.
        pistonY.set(side == sideTopChamber ? y : y + height);
        initializeDragButtons();
        markSelected(false);
        draw();
        defineToolTip();
        addToolTip();
    }

    /**
     * Sets the state of the object from a hashmap, where keys are state properties names
     * @param state module state hashmap
     */
    public void setState(HashMap<String, Object> state) {
        super.setState(state);

        // Every key must be present with the cast type: a missing key or a boxed value of another
        // type throws here.
        temperature.set((double) state.get("external_temperature"));
        temperatureTransition.set((String) state.get("temperature_transition"));
        // Heating is on only for exactly 1.0; 0.0, 0.5 or any other number turns it off.
        heatingOn.set((double) state.get("heat_exchange") == 1d);
        heaterRate.set((double) state.get("heater_rate"));
        // The stored position is in meters and is converted with the zoom of this moment; pistonY
        // is set once, not bound to zoomFactor.
        pistonY.set(VTLUtilsLengthConverter.convertMetersToPixels((double) state.get("pistonPosition"), zoomFactor));
        pistonMode.set((String) state.get("piston_mode"));
        pistonPressure.set((double) state.get("external_pressure"));
        pistonMass.set((double) state.get("mass"));
        pressureTransition.set((String) state.get("pressure_transition"));
    }

    /**
     * Draws the chamber
     */
    @Override
    protected void draw() {

        // Side walls span the whole chamber, as in ChamberSimple
        leftWallHeater = new WallHeater(x.subtract(wallThickness), y.subtract(wallThickness), wallThickness.add(0), height.add(wallThickness.multiply(2)), temperature.add(0), heaterRate.add(0), heatingOn.not().not(), Wall.SIDE_LEFT, zoomFactor);
        leftWallHeater.setViewOrder(1);
        rightWallHeater = new WallHeater(x.add(width), y.subtract(wallThickness), wallThickness.add(0), height.add(wallThickness.multiply(2)), temperature.add(0), heaterRate.add(0), heatingOn.not().not(), Wall.SIDE_RIGHT, zoomFactor);
        rightWallHeater.setViewOrder(1);

        // The fixed wall lies opposite the piston and, as in ChamberSimple, is hidden while a
        // connector (mode 2) closes the chamber on that side.
        if (side == sideBottomChamber) {
            // Bottom chamber: the fixed wall spans y - thickness to y, above the gas. The piston
            // spans pistonY to pistonY + thickness, below it. With y = 100 and thickness 10, the
            // fixed wall covers 90 to 100.
            fixedWallHeater = new WallHeater(x.subtract(wallThickness), y.subtract(wallThickness), width.add(wallThickness.multiply(2)), wallThickness.add(0), temperature.add(0), heaterRate.add(0), heatingOn.not().not(), Wall.SIDE_TOP, zoomFactor);
            piston = new WallPistonHeater(x.add(0), pistonY.add(0), width.add(0), wallThickness.add(0), temperature.add(0), heaterRate.add(0), heatingOn.not().not(), Wall.SIDE_BOTTOM, zoomFactor, pistonMass);
            // The handle sits mid-thickness on the piston, a quarter of the width in: for x = 0
            // and width 400, at x = 100.
            dragButtonPiston = new ButtonMouseDrag(x.add(width.divide(4)), pistonY.add(wallThickness.divide(2)), FUNCTION_CUSTOM_BOTTOM_PISTON);
        } else {
            // Top chamber: the fixed wall spans y + height down by one thickness, and the piston
            // spans pistonY - thickness to pistonY, so its face stays at pistonY.
            fixedWallHeater = new WallHeater(x.subtract(wallThickness), y.add(height), width.add(wallThickness.multiply(2)), wallThickness.add(0), temperature.add(0), heaterRate.add(0), heatingOn.not().not(), Wall.SIDE_BOTTOM, zoomFactor);
            piston = new WallPistonHeater(x.add(0), pistonY.subtract(wallThickness), width.add(0), wallThickness.add(0), temperature.add(0), heaterRate.add(0), heatingOn.not().not(), Wall.SIDE_TOP, zoomFactor, pistonMass);
            dragButtonPiston = new ButtonMouseDrag(x.add(width.divide(4)), pistonY.subtract(wallThickness.divide(2)), FUNCTION_CUSTOM_TOP_PISTON);
        }
        fixedWallHeater.setViewOrder(1);
        fixedWallHeater.visibleProperty().bind(mode.isNotEqualTo(modeTwoChambersWithConnector));
        // In JavaFX a lower view order is drawn on top. The handle at -1 lies over the piston at
        // 0, which lies over the walls at 1 and the background at 10.
        piston.setViewOrder(0);

        getChildren().add(leftWallHeater);
        getChildren().add(rightWallHeater);
        getChildren().add(fixedWallHeater);
        getChildren().add(piston);

        // Background
        Background background = new Background(this, leftWallHeater, rightWallHeater, fixedWallHeater, piston);
        background.setViewOrder(10);
        getChildren().add(background);

        // The piston handle sits on the piston a quarter of the width in, clear of the centre
        // handle, and is only usable while the piston is.
        dragButtonPiston.setViewOrder(-1);
        // This must come before setSelectionProperties binds visibility, since setting a bound
        // property throws.
        dragButtonPiston.setVisible(false);
        getChildren().add(dragButtonPiston);
    }

    /**
     * The base handles plus the piston handle, which follows the selection and the piston's own
     * enabled state.
     */
    @Override
    public void setSelectionProperties(int currentStage) {
        super.setSelectionProperties(currentStage);

        dragButtonPiston.visibleProperty().unbind();
        dragButtonPiston.visibleProperty().bind(isSelected);
        dragButtonPiston.enabledProperty().unbind();
        // The handle is enabled only while the chamber is selected and the piston itself is
        // enabled.
        dragButtonPiston.enabledProperty().bind(isSelected.and(piston.enabledProperty()));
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
        // With heating off the text has three lines: heating, width and height. The bath
        // temperature and heater rate lines appear only while heating is on.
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

    public DoubleProperty pistonYProperty() {
        // The piston face as an absolute canvas y in pixels, not in meters.
        return pistonY;
    }

    public WallPistonHeater getPiston() {
        return piston;
    }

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

    public StringProperty pistonModeProperty() {
        return pistonMode;
    }

    public DoubleProperty pistonPressureProperty() {
        return pistonPressure;
    }

    public DoubleProperty pistonMassProperty() {
        return pistonMass;
    }

    public StringProperty pressureTransitionProperty() {
        return pressureTransition;
    }
}
