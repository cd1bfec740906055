/*
 * Holds scene-wide simulation settings as JavaFX properties, ties them to text fields loaded from
 * FXML, and derives the inherited error flag from per-field validity flags. The constructor loads
 * the FXML, which injects the text fields, before initialize wires bindings and validators that
 * use those fields. saveTxtFile writes a SceneProperties block and readTxtFile reads the same
 * lines back in the same order, skipping fields that older file versions lack. getState exposes
 * the current values as a name-to-value map.
 */
package vtl2.backend.ui_controllers.panes.builder.propertyControllers.general;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.HashMap;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

import vtl2.backend.config.uiConfigWindowsBuilder.uiConfigInputControls.UIConfigDataValidators;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.PropertyController;
import vtl2.backend.ui_controllers.windows.builder.ExperimentBuilder;
import vtl2.backend.utils.VTLUtilsDataValidators;

public class SceneProperties extends PropertyController {
    private static final String path = "/vtl2/frontend/windows_and_panes/builderWindows/ui_panes/properties/scene_properties.fxml";
    /**
     * depth and customDepthOn have no text field here; within this class only readTxtFile changes
     * them, and both are still saved and returned by getState.
     */
    public DoubleProperty depth = new SimpleDoubleProperty(1.0);
    public DoubleProperty timeStep = new SimpleDoubleProperty(1.0 / 100000);
    public BooleanProperty customDepthOn = new SimpleBooleanProperty(false);
    public IntegerProperty particlesPerMole = new SimpleIntegerProperty(10000);
    public BooleanProperty visualizeAll = new SimpleBooleanProperty(false);
    public IntegerProperty visualizationNumber = new SimpleIntegerProperty(10);
    public IntegerProperty entropyCells = new SimpleIntegerProperty(1000);
    /**
     * The defaults satisfy the snapshot rule checked in registerDataValidators: 1/1000 s is at
     * least the 1/100000 s time step.
     */
    public DoubleProperty snapshotInterval = new SimpleDoubleProperty(1.0 / 1000);
    public IntegerProperty heatBathSize = new SimpleIntegerProperty(2000);

    /**
     * boolDepth starts true and nothing in this class changes it, so here it never makes error
     * true.
     */
    public BooleanProperty boolDepth = new SimpleBooleanProperty(true);
    /**
     * These flags start false and are handed to attachNumericalValidator; error combines them
     * together with boolDepth.
     */
    public BooleanProperty boolTimeStep = new SimpleBooleanProperty();
    public BooleanProperty boolSnapshotInterval = new SimpleBooleanProperty();
    public BooleanProperty boolSnapshotIntervalAndTimeStep = new SimpleBooleanProperty();
    public BooleanProperty boolParticlesPerMole = new SimpleBooleanProperty();
    public BooleanProperty boolParticlesVisualized = new SimpleBooleanProperty();
    public BooleanProperty boolHeatBathSize = new SimpleBooleanProperty();


    @FXML
    TextField tfTimeStep;
    @FXML
    TextField tfParticlesPerMole;
    @FXML
    TextField tfParticlesVisualized;
    @FXML
    TextField tfEntropyCellNumber;
    @FXML
    TextField tfSnapshotInterval;
    @FXML
    TextField tfHeatBathSize;

    @FXML
    public TextArea taComment;

    public SceneProperties() {
        super("Scene", -2);
        // Order matters: initialize dereferences the @FXML fields, so a failed FXML load leaves
        // them null and the disable binding in registerInternalBindings throws
        // NullPointerException.
        initializeUI();
        initialize();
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

        VTLUtilsDataValidators.attachNumericalValidator(tfTimeStep, UIConfigDataValidators.SCENE_SIMULATION_STEPS,
                boolTimeStep, boolSnapshotIntervalAndTimeStep);

        VTLUtilsDataValidators.attachNumericalValidator(tfParticlesPerMole, UIConfigDataValidators.SCENE_PARTICLES_PER_MOLE,
                boolParticlesPerMole);

        VTLUtilsDataValidators.attachNumericalValidator(tfParticlesVisualized, UIConfigDataValidators.SCENE_PERCENTAGE_VISUALIZED,
                boolParticlesVisualized);

        // The entropy cell field is checked against 0 to 10000, integers only, but no flag is
        // passed, so bad entropy input never reaches error.
        VTLUtilsDataValidators.attachNumericalValidator(tfEntropyCellNumber, 0.0, 10000.0,
                VTLUtilsDataValidators.VALID_ONLY_INTEGERS, true);

        VTLUtilsDataValidators.attachNumericalValidator(tfSnapshotInterval, UIConfigDataValidators.SCENE_SNAPSHOT_INTERVAL,
                boolSnapshotInterval, boolSnapshotIntervalAndTimeStep);

        VTLUtilsDataValidators.attachNumericalValidator(tfHeatBathSize, UIConfigDataValidators.SCENE_RESERVOIR_SIZE,
                boolHeatBathSize);

        //Data validators
        boolSnapshotIntervalAndTimeStep.bind(Bindings.createBooleanBinding(() ->
                snapshotInterval.get() >= timeStep.get(), snapshotInterval, timeStep));

        // error is true as soon as any of the seven flags is false, and false only when all of
        // them hold.
        error.bind(boolDepth.and(boolHeatBathSize).and(boolTimeStep).and(boolParticlesPerMole).and(boolParticlesVisualized)
                .and(boolSnapshotInterval).and(boolSnapshotIntervalAndTimeStep).not());


    }

    protected void registerInternalBindings() {
        NumberFormat converter = NumberFormat.getNumberInstance();
        converter.setGroupingUsed(false);

        VTLUtilsDataValidators.bindPropertyAndTextField(this.timeStep, tfTimeStep);


        VTLUtilsDataValidators.bindPropertyAndTextField(particlesPerMole, tfParticlesPerMole);

        VTLUtilsDataValidators.bindPropertyAndTextField(this.visualizationNumber, tfParticlesVisualized);

        VTLUtilsDataValidators.bindPropertyAndTextField(this.entropyCells, tfEntropyCellNumber);

        VTLUtilsDataValidators.bindPropertyAndTextField(this.snapshotInterval, tfSnapshotInterval);

        VTLUtilsDataValidators.bindPropertyAndTextField(this.heatBathSize, tfHeatBathSize);

        // While visualizeAll is true the per-100 count cannot be edited, but its value is still
        // saved and loaded.
        tfParticlesVisualized.disableProperty().bind(visualizeAll);
    }


    /**
     * The scene settings have no target object, so attaching and detaching the controller does
     * nothing, and getTargetObject returns null.
     */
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
        // Each line is a padded label, ": ", then the value, and the readers take the text after
        // ": ". The line order must match readTxtFile exactly, because lines are read by position,
        // not by label.
        experimentWriter.println("<SceneProperties>");
        experimentWriter.println("   custom depth on?               : " + customDepthOn.get());
        experimentWriter.println("   depth [m]                      : " + depth.get());
        experimentWriter.println("   time step [s]                  : " + timeStep.get());
        experimentWriter.println("   particles per mole             : " + particlesPerMole.get());
        experimentWriter.println("   visualize all?                 : " + visualizeAll.get());
        experimentWriter.println("   visualized particles [/100]    : " + visualizationNumber.get());
        experimentWriter.println("   number of cells for entropy    : " + entropyCells.get());
        experimentWriter.println("   snapshot interval [s]          : " + snapshotInterval.get());
        experimentWriter.println("   heat bath size                 : " + heatBathSize.get());

        // Each TextArea paragraph becomes its own commentLine; parseTxtFileToString splits only at
        // the first ": ", so comment text that itself contains ": " survives a save and load.
        experimentWriter.println("   openComment");
        for (CharSequence charSequence : taComment.getParagraphs()) {
            var string = charSequence.toString();
            experimentWriter.println("   commentLine                    : " + string);
        }
        experimentWriter.println("   closeComment");
    }

    @Override
    public void readTxtFile(BufferedReader bufferedReader, ExperimentBuilder experimentBuilder, double versionNumber) throws IOException {

        // Reading starts at the first value line, so the <SceneProperties> header must already
        // have been consumed.
        this.customDepthOn.set(PropertyController.parseTxtFileToBoolean(bufferedReader));
        this.depth.set(PropertyController.parseTxtFileToDouble(bufferedReader));
        this.timeStep.set(PropertyController.parseTxtFileToDouble(bufferedReader));

        // The gates mirror the order in which fields were added to the format. For example, a
        // version 0.5 file reads particlesPerMole (0.5 > 0.15) but not visualizeAll (it needs >
        // 0.55), which keeps its default false. The next line is then taken as the following field
        // the version includes.
        if (versionNumber > 0.15) {
            this.particlesPerMole.set(PropertyController.parseTxtFileToInteger(bufferedReader));
        }
        if (versionNumber > 0.55) {
            this.visualizeAll.set(PropertyController.parseTxtFileToBoolean(bufferedReader));
        }
        if (versionNumber > 0.55) {
            this.visualizationNumber.set(PropertyController.parseTxtFileToInteger(bufferedReader));
        }
        if (versionNumber >= 1.2) {
            this.entropyCells.set(PropertyController.parseTxtFileToInteger(bufferedReader));
        }
        if (versionNumber >= 1.6) {
            this.snapshotInterval.set(PropertyController.parseTxtFileToDouble(bufferedReader));
        }
        if (versionNumber >= 1.7) {
            this.heatBathSize.set(PropertyController.parseTxtFileToInteger(bufferedReader));
        }

        // The comment block comes after the heat bath line in the file but exists from version 1.3
        // on, so versions 1.3 to 1.6 read it straight after the fields their version includes.
        if (versionNumber >= 1.3) {
            StringBuilder text = new StringBuilder();
            String line = bufferedReader.readLine(); //skip open comment
            line = bufferedReader.readLine();
            // A separator is added only between lines, not after the last one: commentLines "a"
            // and "b" give "a", newline, "b". Reaching end of stream before closeComment makes
            // line null, and equals then throws NullPointerException.
            while (!line.equals("   closeComment")) {
                text.append(PropertyController.parseTxtFileToString(line));
                line = bufferedReader.readLine();
                if (!line.equals("   closeComment")) {
                    text.append(System.lineSeparator());
                }
            }
            taComment.setText(text.toString());
        }
    }

    public double getTimeStep() {
        return timeStep.get();
    }

    public IntegerProperty particlesPerMoleProperty() {
        return particlesPerMole;
    }

    public BooleanProperty visualizeAllProperty() {
        return visualizeAll;
    }

    public IntegerProperty visualizationNumberProperty() {
        return visualizationNumber;
    }

    public IntegerProperty entropyCellsProperty() {
        return entropyCells;
    }

    /**
     * Builds a fresh map on each call from the values read at that moment, so editing the map does
     * not change the properties. The keys are spelled exactly as written here, including
     * costum_depth_on.
     */
    @Override
    public HashMap<String, Object> getState() {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("property_time_step", timeStep.get());
        properties.put("costum_depth_on", customDepthOn.get());
        properties.put("depth", depth.get());
        properties.put("particles_per_mole", particlesPerMole.get());
        properties.put("visualize_all_particles", visualizeAll.get());
        properties.put("visualization_per_100", visualizationNumber.get());
        properties.put("num_particle_cells", entropyCells.get());
        properties.put("snapshot_interval_seconds", snapshotInterval.get());
        properties.put("heat_bath_size", heatBathSize.get());

        return properties;
    }
}
