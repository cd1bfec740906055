/*
 * Holds the settings of one stage (name, duration, heat and work recording, reactions) as
 * properties tied to an FXML form. The three-argument constructor sets the name and ID and then
 * loads and wires the form at once. The no-arg constructor leaves the form unloaded until
 * readTxtFile has filled the values, then performs the same load and wiring. error reflects only
 * whether the duration text is valid.
 */
package vtl2.backend.ui_controllers.panes.builder.propertyControllers.general;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

import vtl2.backend.config.uiConfigWindowsBuilder.uiConfigInputControls.UIConfigDataValidators;
import vtl2.backend.config.uiConfigWindowsBuilder.uiConfigInputControls.UIConfigToolTips;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.PropertyController;
import vtl2.backend.ui_controllers.windows.builder.ExperimentBuilder;
import vtl2.backend.utils.VTLUtilsDataValidators;

public class StageProperties extends PropertyController {
    private static final String path = "/vtl2/frontend/windows_and_panes/builderWindows/ui_panes/properties/stage_properties.fxml";
    DoubleProperty duration = new SimpleDoubleProperty(0.1);
    BooleanProperty recordHeatOn = new SimpleBooleanProperty(true);
    BooleanProperty recordWorkOn = new SimpleBooleanProperty(true);
    BooleanProperty reactionsOn = new SimpleBooleanProperty(true);
    @FXML
    TextField tfName;
    @FXML
    TextField tfDuration;
    @FXML
    CheckBox cbHeat;
    @FXML
    CheckBox cbWork;
    @FXML
    CheckBox cbReactions;
    ExperimentBuilder mainWindow;


    /**
     * The int argument selects the plain-value parent constructor, so stageID is set rather than
     * bound and readTxtFile can set it later.
     */
    public StageProperties(ExperimentBuilder mainWindow, String name, int stageID) {
        super(name, stageID);
        this.mainWindow = mainWindow;
        initializeUI();
        initialize();
    }

    public StageProperties() {

    }

    protected void initializeUI() {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource(path));
            loader.setController(this); //Set controller before loading!
            this.ui = loader.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void initialize() {
        registerInternalBindings();
        registerDataValidators();
    }

    protected void registerDataValidators() {
        // boolDuration is local, so only the validator and the error binding hold it; error is its
        // negation.
        BooleanProperty boolDuration = new SimpleBooleanProperty();

        VTLUtilsDataValidators.attachNumericalValidator(tfDuration, UIConfigDataValidators.STAGE_DURATION, boolDuration);

        this.error.bind(boolDuration.not());

    }

    protected void registerInternalBindings() {

        // The text is set first because bindBidirectional copies the text field's value into name;
        // otherwise whatever text the FXML gave the field would replace the stage name.
        tfName.textProperty().set(name.get());
        name.bindBidirectional(tfName.textProperty());

        // Binding the checkbox to the property copies the property's value into the checkbox, so
        // values loaded by readTxtFile before initialize appear in the form.
        cbWork.selectedProperty().bindBidirectional(recordWorkOn);
        cbWork.setTooltip(UIConfigToolTips.TOOLTIP_CHECK_BOX_RECORD_WORK);
        cbHeat.selectedProperty().bindBidirectional(recordHeatOn);
        cbHeat.setTooltip(UIConfigToolTips.TOOLTIP_CHECK_BOX_RECORD_HEAT);
        cbReactions.selectedProperty().bindBidirectional(reactionsOn);
        cbReactions.setTooltip(UIConfigToolTips.TOOLTIP_CHECK_BOX_REACTIONS_ON);

        VTLUtilsDataValidators.bindPropertyAndTextField(duration, tfDuration);

    }

    @Override
    public void bind() {
    }

    @Override
    public void unbind() {
    }

    @Override
    public Object getTargetObject() {
        return null;
    }

    @Override
    public void saveTxtFile(PrintWriter experimentWriter) {
        // The lines must stay in the order readTxtFile expects. The name is written as-is, and the
        // string parser keeps everything after the first ": ", so names containing ": " load back
        // intact.
        experimentWriter.println("<StageProperties>");
        experimentWriter.println("   stage id       : " + stageID.get());
        experimentWriter.println("   stage name     : " + name.get());
        experimentWriter.println("   duration [s]   : " + duration.get());
        experimentWriter.println("   record heat?   : " + recordHeatOn.getValue());
        experimentWriter.println("   record work?   : " + recordWorkOn.getValue());
        experimentWriter.println("   reactions on?  : " + reactionsOn.getValue());
    }

    @Override
    public void readTxtFile(BufferedReader bufferedReader, ExperimentBuilder experimentBuilder, double versionNumber) throws IOException {
        // Reading starts after the <StageProperties> header. The version gates mean a 0.4 file
        // keeps heat and work at their default true, and a 1.8 file keeps reactions at true,
        // because that gate needs a version above 1.8.
        this.stageID.set(PropertyController.parseTxtFileToInteger(bufferedReader));
        this.name.set(PropertyController.parseTxtFileToString(bufferedReader));
        this.duration.set(PropertyController.parseTxtFileToDouble(bufferedReader));
        if (versionNumber > 0.45) {
            this.recordHeatOn.set(PropertyController.parseTxtFileToBoolean(bufferedReader));
        }
        if (versionNumber > 0.45) {
            this.recordWorkOn.set(PropertyController.parseTxtFileToBoolean(bufferedReader));
        }
        if (versionNumber > 1.8) {
            this.reactionsOn.set(PropertyController.parseTxtFileToBoolean(bufferedReader));
        }
        // The form is loaded and wired only after the values are read, so the bindings start from
        // the loaded values. On an instance built with the three-argument constructor, this loads
        // the FXML a second time and replaces ui.
        this.mainWindow = experimentBuilder;
        initializeUI();
        initialize();
    }

    @Override
    public HashMap<String, Object> getState() {
        // The stage ID is not included. A new map is built on each call from the current values.
        HashMap<String, Object> stageDef = new HashMap<>();
        stageDef.put("name", name.get());
        stageDef.put("property_duration", duration.getValue());
        stageDef.put("record_heat", recordHeatOn.getValue());
        stageDef.put("record_work", recordWorkOn.getValue());
        stageDef.put("reactions_on", reactionsOn.getValue());
        return stageDef;
    }

    public DoubleProperty durationProperty() {
        return this.duration;
    }
}
