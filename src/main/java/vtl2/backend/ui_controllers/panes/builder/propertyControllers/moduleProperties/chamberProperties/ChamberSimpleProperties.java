/*
 * Connects the builder's property pane for a simple chamber to its ChamberSimple model.
 * Temperature, heater rate, the heating switch and the temperature-transition mode are JavaFX
 * properties bound in both directions to FXML controls, and bind() pushes them one way into the
 * model. The main constructor loads the layout through the superclass and then registers bindings
 * and validators. Loading from a file instead starts from the no-argument constructor, uses
 * readTxtFile and setUpFromFile. The depth controls write to experimentBuilder.sceneProperties
 * rather than to this controller. getState and saveTxtFile export the same four chamber values.
 */
package vtl2.backend.ui_controllers.panes.builder.propertyControllers.moduleProperties.chamberProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;

import vtl2.backend.config.uiConfigWindowsBuilder.uiConfigInputControls.UIConfigDataValidators;
import vtl2.backend.config.uiConfigWindowsBuilder.uiConfigInputControls.UIConfigToolTips;
import vtl2.backend.ui_components.modules.modules.moduleChambers.ChamberSimple;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.PropertyController;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.moduleProperties.ModuleProperties;
import vtl2.backend.ui_controllers.windows.builder.ExperimentBuilder;
import vtl2.backend.utils.VTLUtilsDataValidators;

public class ChamberSimpleProperties extends ChamberProperties implements ModuleProperties {

    private static final String path = "/vtl2/frontend/windows_and_panes/builderWindows/ui_panes/properties/chamberSimple_properties.fxml";

    private ChamberSimple chamberSimple;

    /**
     * Defaults hold until the user, copyProperty or readTxtFile changes them; saveTxtFile labels
     * temperature with [K] and heaterRate with [1/s].
     */
    final DoubleProperty temperature = new SimpleDoubleProperty(300);
    /**
     * Holds the choice box's selected text; because the binding runs both ways, changing either
     * side changes the other.
     */
    final StringProperty temperatureTransition = new SimpleStringProperty("Sharp transition");
    final BooleanProperty heatingOn = new SimpleBooleanProperty(false);
    final DoubleProperty heaterRate = new SimpleDoubleProperty(100);

    @FXML
    TextField tfX;

    @FXML
    TextField tfY;

    @FXML
    TextField tfWidth;

    /**
     * Mirror of tfWidth that is shown while custom depth is off, so the displayed depth equals the
     * width.
     */
    @FXML
    TextField tfDepthEqualsWidth;

    @FXML
    TextField tfHeight;

    @FXML
    TextField tfDepth;

    @FXML
    TextField tfTemperature;

    @FXML
    TextField tfHeaterRate;

    @FXML
    ChoiceBox<String> cbTemperatureTransition;

    @FXML
    CheckBox cbHeatingOn;

    @FXML
    CheckBox cbCustomDepth;

    public ChamberSimpleProperties(ChamberSimple chamberSimple, IntegerProperty mode, int side, IntegerProperty stageID, ExperimentBuilder experimentBuilder) {
        super(chamberSimple, mode, side, stageID, path, experimentBuilder);
        this.chamberSimple = chamberSimple;
        initialize();
    }

    /**
     * Builds a fully initialised controller first; copyProperty then overwrites its four values
     * with those of the given controller.
     */
    public ChamberSimpleProperties(ChamberSimple chamberSimple, IntegerProperty mode, int side, IntegerProperty stageID, ExperimentBuilder experimentBuilder, ChamberSimpleProperties chamberSimpleProperties) {
        this(chamberSimple, mode, side, stageID, experimentBuilder);
        copyProperty(chamberSimpleProperties);
    }

    /**
     * Leaves every field unset; setUpFromFile has to be called before the controller is used.
     */
    public ChamberSimpleProperties() {}

    @Override
    protected void initialize() {
        registerInternalBindings();
        registerDataValidators();
    }

    @Override
    protected void registerDataValidators() {
        super.registerDataValidators();

        // Each flag is set by its validator, and error is true when either flag is false. For
        // example, a valid temperature with an invalid rate gives true and false, whose and is
        // false and whose negation is true.
        BooleanProperty boolTemp = new SimpleBooleanProperty();
        BooleanProperty boolRate = new SimpleBooleanProperty();

        // The depth result goes to the scene-wide flag and not into this controller's error.
        VTLUtilsDataValidators.attachNumericalValidator(tfDepth, UIConfigDataValidators.SCENE_CUSTOM_DEPTH, experimentBuilder.sceneProperties.boolDepth);
        VTLUtilsDataValidators.attachNumericalValidator(tfTemperature, UIConfigDataValidators.CHAMBER_HEAT_BATH_TEMPERATURE, boolTemp);
        VTLUtilsDataValidators.attachNumericalValidator(tfHeaterRate, UIConfigDataValidators.CHAMBER_HEAT_BATH_RATE, boolRate);

        error.bind(boolTemp.and(boolRate).not());
    }

    @Override
    protected void registerInternalBindings() {
        super.registerInternalBindings();

        // The numeric properties are tied to their text fields through the helper, while the
        // choice box and check box below use plain bidirectional bindings.
        VTLUtilsDataValidators.bindPropertyAndTextField(temperature, tfTemperature);
        VTLUtilsDataValidators.bindPropertyAndTextField(heaterRate, tfHeaterRate);
        VTLUtilsDataValidators.bindPropertyAndTextField(experimentBuilder.sceneProperties.depth, tfDepth);

        cbTemperatureTransition.valueProperty().bindBidirectional(temperatureTransition);
        cbHeatingOn.selectedProperty().bindBidirectional(heatingOn);

        // The transition mode can be chosen on any stage except stage 1.
        cbTemperatureTransition.disableProperty().bind(stageID.isEqualTo(1));
        cbHeatingOn.setTooltip(UIConfigToolTips.TOOLTIP_CHECK_BOX_HEATING_ON);
        cbTemperatureTransition.setTooltip(UIConfigToolTips.TOOLTIP_CHOICE_BOX_TEMPERATURE_TRANSITION);

        // The check box edits the shared customDepthOn flag, and that flag decides which depth
        // field is shown.
        cbCustomDepth.selectedProperty().bindBidirectional(experimentBuilder.sceneProperties.customDepthOn);
        tfDepth.disableProperty().bind(experimentBuilder.sceneProperties.customDepthOn.not());
        cbCustomDepth.setTooltip(UIConfigToolTips.TOOLTIP_CHECK_BOX_CUSTOM_DEPTH);

        // Its text is bound to the width, so it is disabled and cannot be typed into.
        tfDepthEqualsWidth.textProperty().bind(tfWidth.textProperty());
        tfDepthEqualsWidth.setDisable(true);

        // Only one depth field is visible at a time: tfDepthEqualsWidth while custom depth is off,
        // and tfDepth while it is on.
        tfDepthEqualsWidth.visibleProperty().bind(experimentBuilder.sceneProperties.customDepthOn.not());
        tfDepth.visibleProperty().bind(experimentBuilder.sceneProperties.customDepthOn);
        // Depth and its check box can be edited only on stage 1, the opposite of the transition
        // choice box above.
        tfDepth.disableProperty().bind(stageID.isNotEqualTo(1));
        cbCustomDepth.disableProperty().bind(stageID.isNotEqualTo(1));

    }

    /**
     * Ignores the shifts and the last action; nothing in this pane depends on them.
     */
    @Override
    public void updateThisStage(double shiftX, double shiftY, int lastAction) {}

    @Override
    public boolean checkLocalLegality() {
        return super.checkLocalLegality();
    }

    @Override
    public HashMap<String, Object> getState() {
        // Adds this chamber's four settings to the superclass state. Heating is stored as 1.0 or
        // 0.0 rather than as a boolean, and class_path names the model class.
        HashMap<String, Object> state = super.getState();
        state.put("external_temperature", temperature.doubleValue());
        state.put("temperature_transition", temperatureTransition.getValue());
        state.put("heat_exchange", (heatingOn.getValue()) ? 1.0 : 0.0);
        state.put("heater_rate", heaterRate.doubleValue());
        state.put("class_path", "vtl2.backend.ui_components.modules.modules.moduleChambers.ChamberSimple");
        return state;
    }

    @Override
    public void bind() {
        super.bind();

        // These bindings run one way, so the model follows these properties and its own properties
        // cannot be set while bound; unbind() releases them.
        chamberSimple.temperatureProperty().bind(temperature);
        chamberSimple.heatingOnProperty().bind(heatingOn);
        chamberSimple.temperatureTransitionProperty().bind(temperatureTransition);
        chamberSimple.heaterRateProperty().bind(heaterRate);
    }

    @Override
    public void unbind() {
        // Releases the four model bindings that bind() made.
        chamberSimple.temperatureProperty().unbind();
        chamberSimple.heatingOnProperty().unbind();
        chamberSimple.temperatureTransitionProperty().unbind();
        chamberSimple.heaterRateProperty().unbind();
    }

    @Override
    public void copyProperty(PropertyController propertyController) {
        // Any other controller type is ignored and leaves this one unchanged.
        if (propertyController instanceof ChamberSimpleProperties) {
            ChamberSimpleProperties chamberSimpleProperties = (ChamberSimpleProperties) propertyController;

            this.temperatureProperty().set(chamberSimpleProperties.temperatureProperty().get());
            this.heatingOnProperty().set(chamberSimpleProperties.heatingOnProperty().get());
            this.temperatureTransitionProperty().set(chamberSimpleProperties.temperatureTransitionProperty().get());
            this.heaterRateProperty().set(chamberSimpleProperties.heaterRateProperty().get());

            // Registers the internal bindings again once the four values are copied.
            registerInternalBindings();
        }
    }

    @Override
    public Object getTargetObject() {
        return chamberSimple;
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

    @Override
    public void saveTxtFile(PrintWriter experimentWriter) {
        // Two tag lines come before the superclass block, and the four value lines must stay in
        // the order in which readTxtFile parses them.
        experimentWriter.println("<ChamberProperties>");
        experimentWriter.println("<ChamberSimpleProperties>");
        super.saveTxtFile(experimentWriter);
        experimentWriter.println("   heating on?                    : " + heatingOn.get());
        experimentWriter.println("   temperature [K]                : " + temperature.get());
        experimentWriter.println("   temperature transition mode    : " + temperatureTransition.get());
        experimentWriter.println("   heater rate [1/s]              : " + heaterRate.get());
    }

    @Override
    public void readTxtFile(BufferedReader bufferedReader, ExperimentBuilder experimentBuilder, double fileVersion) throws IOException {
        // The values are read line by line in save order: heating, temperature, transition mode
        // and then heater rate, so changing the order in either method breaks reading.
        super.readTxtFile(bufferedReader, experimentBuilder, fileVersion);
        heatingOn.set(parseTxtFileToBoolean(bufferedReader));
        temperature.set(parseTxtFileToDouble(bufferedReader));
        temperatureTransition.set(parseTxtFileToString(bufferedReader));
        // files up to version 0.1 have no heater rate line
        if (fileVersion > 0.1) heaterRate.set(parseTxtFileToDouble(bufferedReader));
    }

    public void setUpFromFile(ChamberSimple chamberSimple, IntegerProperty mode, IntegerProperty stageId) {
        super.setUpFromFile(chamberSimple, mode, stageId);
        this.chamberSimple = chamberSimple;
        initializeUI(path);
        registerInternalBindings();
        registerDataValidators();
    }
}
