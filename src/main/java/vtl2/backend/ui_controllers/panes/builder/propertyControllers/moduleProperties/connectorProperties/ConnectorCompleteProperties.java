/*
 * Connects the builder's property pane for a complete connector to its ConnectorComplete model.
 * Piston mode, piston mass, conductivity, permeability and their two on/off switches are JavaFX
 * properties bound in both directions to FXML controls, and bind() pushes them one way to the
 * model. The main constructor registers bindings and validators and then sets the starting values,
 * which reach the controls through those bindings. Loading from a file instead uses the
 * no-argument constructor, readTxtFile and setUpFromFile. getState, saveTxtFile and readTxtFile
 * carry the same six values, and the text format keeps them in a fixed line order.
 */
package vtl2.backend.ui_controllers.panes.builder.propertyControllers.moduleProperties.connectorProperties;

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
import vtl2.backend.ui_components.modules.modules.moduleConnectors.ConnectorComplete;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.PropertyController;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.moduleProperties.ModuleProperties;
import vtl2.backend.ui_controllers.windows.builder.ExperimentBuilder;
import vtl2.backend.utils.VTLUtilsDataValidators;

public class ConnectorCompleteProperties extends ConnectorProperties implements ModuleProperties {

    /**
     * FXML layout resource given to the superclass constructor and to initializeUI in
     * setUpFromFile.
     */
    private static final String path = "/vtl2/frontend/windows_and_panes/builderWindows/ui_panes/properties/connectorComplete_properties.fxml";

    ConnectorComplete connectorComplete;

    /**
     * pistonMode stays empty until initializeParameters sets it; pistonMass keeps 2.0 because
     * initializeParameters does not touch it.
     */
    StringProperty pistonMode = new SimpleStringProperty();
    DoubleProperty pistonMass = new SimpleDoubleProperty(2.0);
    DoubleProperty conductivity = new SimpleDoubleProperty(100.0);
    BooleanProperty conductionOn = new SimpleBooleanProperty(false);
    DoubleProperty generalPermeability = new SimpleDoubleProperty(1.0);
    BooleanProperty permeabilityOn = new SimpleBooleanProperty(false);

    @FXML
    ChoiceBox<String> cbPistonMode;

    @FXML
    TextField tfPistonMass;

    @FXML
    TextField tfConductivity;

    @FXML
    CheckBox cbConductionOn;

    @FXML
    TextField tfPermeability;

    @FXML
    CheckBox cbPermeabilityOn;

    /**
     * Bindings and validators are registered before initializeParameters, so the starting values
     * flow into controls that are already bound.
     */
    public ConnectorCompleteProperties(ConnectorComplete connectorComplete,
                                       IntegerProperty stageID,
                                       ExperimentBuilder experimentBuilder) {
        super(connectorComplete, stageID, path, experimentBuilder);
        this.connectorComplete = connectorComplete;
        initialize();
    }

    /**
     * copyProperty runs after the full constructor, so the copied values replace the starting
     * values from initializeParameters.
     */
    public ConnectorCompleteProperties(ConnectorComplete connectorComplete,
                                       IntegerProperty stageID,
                                       ExperimentBuilder experimentBuilder,
                                       ConnectorCompleteProperties connectorCompleteProperties) {
        this(connectorComplete, stageID, experimentBuilder);
        copyProperty(connectorCompleteProperties);
    }

    /**
     * Leaves every field unset; setUpFromFile has to be called before the controller is used.
     */
    public ConnectorCompleteProperties() {}

    @Override
    protected void initialize() {
        registerInternalBindings();
        registerDataValidators();
        initializeParameters();
    }

    /**
     * Sets the mode, permeability and conductivity to their starting values; the permeability and
     * conductivity values equal the field defaults.
     */
    protected void initializeParameters() {
        pistonMode.set("Free movement");
        generalPermeability.set(1.0);
        conductivity.set(100.0);
    }

    @Override
    protected void registerDataValidators() {
        super.registerDataValidators();

        // error becomes true as soon as any of the three numeric fields fails. For example, valid
        // mass and conductivity with an invalid permeability give true, true and false, whose and
        // is false and whose negation is true.
        BooleanProperty boolMass = new SimpleBooleanProperty();
        BooleanProperty boolConductivity = new SimpleBooleanProperty();
        BooleanProperty boolPermeability = new SimpleBooleanProperty();

        VTLUtilsDataValidators.attachNumericalValidator(tfPistonMass, UIConfigDataValidators.CONNECTOR_PISTON_MASS, boolMass);
        VTLUtilsDataValidators.attachNumericalValidator(tfConductivity, UIConfigDataValidators.CONNECTOR_PISTON_CONDUCTIVITY, boolConductivity);
        VTLUtilsDataValidators.attachNumericalValidator(tfPermeability, UIConfigDataValidators.CONNECTOR_PISTON_PERMEABILITY, boolPermeability);

        error.bind(boolMass.and(boolConductivity).and(boolPermeability).not());
    }

    @Override
    protected void registerInternalBindings() {
        super.registerInternalBindings();

        // The choice box and the two check boxes use plain bidirectional bindings, while the
        // numeric fields go through the helper that ties a text field to a number property.
        cbPistonMode.valueProperty().bindBidirectional(pistonMode);
        cbConductionOn.selectedProperty().bindBidirectional(conductionOn);
        cbPermeabilityOn.selectedProperty().bindBidirectional(permeabilityOn);

        VTLUtilsDataValidators.bindPropertyAndTextField(pistonMass, tfPistonMass);
        VTLUtilsDataValidators.bindPropertyAndTextField(conductivity, tfConductivity);
        VTLUtilsDataValidators.bindPropertyAndTextField(generalPermeability, tfPermeability);
    }

    @Override
    public void bind() {
        super.bind();

        // These six bindings run one way, so the model follows these properties and its own
        // properties cannot be set directly while bound.
        connectorComplete.pistonModeProperty().bind(pistonMode);
        connectorComplete.pistonMassProperty().bind(pistonMass);
        connectorComplete.conductivityProperty().bind(conductivity);
        connectorComplete.conductionOnProperty().bind(conductionOn);
        connectorComplete.permeabilityOnProperty().bind(permeabilityOn);
        connectorComplete.generalPermeabilityProperty().bind(generalPermeability);

    }

    /**
     * Releases all six bindings made in bind(), conduction and permeability too.
     */
    @Override
    public void unbind() {
        // Releases the superclass bindings before this class's own.
        super.unbind();

        connectorComplete.pistonModeProperty().unbind();
        connectorComplete.pistonMassProperty().unbind();
        connectorComplete.conductivityProperty().unbind();
        connectorComplete.conductionOnProperty().unbind();
        connectorComplete.permeabilityOnProperty().unbind();
        connectorComplete.generalPermeabilityProperty().unbind();
    }

    /**
     * Ignores the shifts and the last action.
     */
    @Override
    public void updateThisStage(double shiftX, double shiftY, int lastAction) {}

    @Override
    public boolean checkLocalLegality() {
        return super.checkLocalLegality();
    }

    @Override
    public HashMap<String, Object> getState() {
        // mass holds the boxed value of pistonMass, while conductivity_on and permeability_on hold
        // booleans rather than 1.0 or 0.0.
        HashMap<String, Object> state = super.getState();
        state.put("piston_mode", pistonMode.getValue());
        state.put("mass", pistonMass.getValue());
        state.put("conductivity", conductivity.doubleValue());
        state.put("conductivity_on", conductionOn.getValue());
        state.put("generalPermeability", generalPermeability.doubleValue());
        state.put("permeability_on", permeabilityOn.getValue());
        state.put("class_path", "vtl2.backend.ui_components.modules.modules.moduleConnectors.ConnectorComplete");
        return state;
    }

    @Override
    public void copyProperty(PropertyController propertyController) {
        // Any other controller type is ignored; otherwise each value is copied, and the internal
        // bindings are registered again.
        if (propertyController instanceof ConnectorCompleteProperties) {
            ConnectorCompleteProperties connectorCompleteProperties = (ConnectorCompleteProperties) propertyController;
            pistonMode.set(connectorCompleteProperties.pistonMode.get());
            conductivity.set(connectorCompleteProperties.conductivity.get());
            conductionOn.set(connectorCompleteProperties.conductionOn.get());
            generalPermeability.set(connectorCompleteProperties.generalPermeability.get());
            permeabilityOn.set(connectorCompleteProperties.permeabilityOn.get());
            pistonMass.set(connectorCompleteProperties.pistonMass.get());
            registerInternalBindings();
        }
    }

    @Override
    public Object getTargetObject() {
        return connectorComplete;
    }

    @Override
    public void saveTxtFile(PrintWriter experimentWriter) {
        // Two tag lines come before the superclass block, and the six value lines after it must
        // match the order in which readTxtFile reads them.
        experimentWriter.println("<ConnectorProperties>");
        experimentWriter.println("<ConnectorCompleteProperties>");
        super.saveTxtFile(experimentWriter);
        experimentWriter.println("   piston mode                    : " + pistonMode.get());
        experimentWriter.println("   piston mass [kg]               : " + pistonMass.get());
        experimentWriter.println("   conductivity                   : " + conductivity.get());
        experimentWriter.println("   allow conduction?              : " + conductionOn.get());
        experimentWriter.println("   permeability                   : " + generalPermeability.get());
        experimentWriter.println("   allow permeability?            : " + permeabilityOn.get());
    }

    @Override
    public void readTxtFile(BufferedReader bufferedReader, ExperimentBuilder experimentBuilder, double fileVersion) throws IOException {
        // Lines are parsed in the order saveTxtFile writes them. When the piston mass line is
        // skipped, pistonMass keeps its current value, which is 2.0 for a newly built controller.
        super.readTxtFile(bufferedReader, experimentBuilder, fileVersion);
        pistonMode.set(parseTxtFileToString(bufferedReader));
        // files up to version 0.15 have no piston mass line
        if (fileVersion > 0.15) pistonMass.set(parseTxtFileToDouble(bufferedReader));
        conductivity.set(parseTxtFileToDouble(bufferedReader));
        conductionOn.set(parseTxtFileToBoolean(bufferedReader));
        generalPermeability.set(parseTxtFileToDouble(bufferedReader));
        permeabilityOn.set(parseTxtFileToBoolean(bufferedReader));
    }

    public void setUpFromFile(ConnectorComplete connectorComplete, IntegerProperty stageId) {
        this.connectorComplete = connectorComplete;
        connector = connectorComplete;
        this.stageID.bind(stageId);
        initializeUI(path);
        registerInternalBindings();
        registerDataValidators();
    }
}
