package vtl2.backend.ui_controllers.panes.builder.propertyControllers.moduleProperties;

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
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.util.Callback;

import vtl2.backend.config.uiConfigWindowsBuilder.uiConfigInputControls.UIConfigDataValidators;
import vtl2.backend.ui_components.modules.ComponentSelectable;
import vtl2.backend.ui_components.modules.modules.moduleParticleEmitter.ParticleEmitter;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.PropertyController;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.particleControllers.ParticleTabController;
import vtl2.backend.ui_controllers.windows.builder.ExperimentBuilder;
import vtl2.backend.utils.VTLUtilsDataValidators;
import vtl2.backend.utils.VTLUtilsLengthConverter;

/**
 * The class {@code ParticleEmitterProperties} extends {@code PropertyController} and
 * implements {@code ModuleProperties}. This is for the particle emitter, which is a node
 * emitting a user defined particle.
 */
public class ParticleEmitterProperties extends PropertyController implements ModuleProperties{
    private static final String path = "/vtl2/frontend/windows_and_panes/builderWindows/ui_panes/properties/particleEmitter_properties.fxml";
    /** Linked particle emitter. */
    private ParticleEmitter particleEmitter = null;
    /** The main experiment builder. */
    private ExperimentBuilder experimentBuilder = null;
    /** Unique ID of the particle emitter. */
    int uniqueID;
    /** x position */
    DoubleProperty x = new SimpleDoubleProperty();
    /** y position */
    DoubleProperty y = new SimpleDoubleProperty();
    /** Particle's temperature. */
    DoubleProperty temperature = new SimpleDoubleProperty(300.);
    /** Mole number */
    DoubleProperty moleNumber = new SimpleDoubleProperty(1.);
    /** Selected particle type. */
    public ParticleTabController.ParticleType particleType;
    // FXML objects
    @FXML
    TextField tfTemperature;
    @FXML
    TextField tfMoleNumber;
    @FXML
    Label labelParticleID;
    @FXML
    Label labelWarning;
    @FXML
    ComboBox<ParticleTabController.ParticleType> cbParticleType;
    TextField tfX;
    TextField tfY;
    /**
     * Constructor for the situation when we must manually set the particle emitter.
     * @param node Particle emitter node.
     * @param uniqueID Unique ID of the particle emitter.
     * @param experimentBuilder Main experiment builder.
     */
    public ParticleEmitterProperties(ParticleEmitter node,
                                     int uniqueID, ExperimentBuilder experimentBuilder){
        super("Particle emitter " + uniqueID, 1);
        this.uniqueID = uniqueID;
        tfX = new TextField();
        tfY = new TextField();
        this.particleEmitter = node;
        this.experimentBuilder = experimentBuilder;
        initializeUI();
        initialize();
    }
    /**
     * Creates a new ParticleEmitter properties.
     * @param experimentBuilder Main experiment builder.
     */
    public ParticleEmitterProperties(ExperimentBuilder experimentBuilder){
        this.experimentBuilder = experimentBuilder;
        tfX = new TextField();
        tfY = new TextField();
    }
    /**
     * Initializes the ParticleEmitterProperties user interface(label).
     */
    protected void initializeUI(){
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(path));
            loader.setController(this);
            ui = loader.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Initializes the bindings and data-validators.
     */
    protected void initialize(){
        registerInternalBindings();
        registerDataValidators();
    }
    /**
     * Register data validators, error propositions and bind the error to the main error property.
     */
    protected void registerDataValidators(){
        BooleanProperty boolX = new SimpleBooleanProperty(true);
        BooleanProperty boolY = new SimpleBooleanProperty(true);
        BooleanProperty boolTemp = new SimpleBooleanProperty(true);
        BooleanProperty boolMoleNumber = new SimpleBooleanProperty(true);
        BooleanProperty boolX2 = new SimpleBooleanProperty(true);
        BooleanProperty boolY2 = new SimpleBooleanProperty(true);
        // Both bounds checks run the same checkBounds over x and y, so either flag turns false
        // when either coordinate is out of range; the bindings re-evaluate when x, y or any of the
        // four bounds change.
        boolX2.bind(Bindings.createObjectBinding(this::checkBounds, x, experimentBuilder.bounds[0], experimentBuilder.bounds[1], experimentBuilder.bounds[2], experimentBuilder.bounds[3]));
        boolY2.bind(Bindings.createObjectBinding(this::checkBounds, y, experimentBuilder.bounds[0], experimentBuilder.bounds[1], experimentBuilder.bounds[2], experimentBuilder.bounds[3]));
        VTLUtilsDataValidators.attachNumericalValidator(tfX, UIConfigDataValidators.PARTICLE_EMITTER_POSITION_X, boolX);
        VTLUtilsDataValidators.attachNumericalValidator(tfY, UIConfigDataValidators.PARTICLE_EMITTER_POSITION_Y, boolY);
        VTLUtilsDataValidators.attachNumericalValidator(tfTemperature, UIConfigDataValidators.PARTICLE_EMITTER_TEMPERATURE, boolTemp);
        VTLUtilsDataValidators.attachNumericalValidator(tfMoleNumber, UIConfigDataValidators.PARTICLE_EMITTER_NUMBER_OF_MOLES, boolMoleNumber);
        // value limiters
        VTLUtilsDataValidators.bindPropertyAndTextField(x, tfX, experimentBuilder, VTLUtilsDataValidators.BIND_PROPERTY_AND_TEXT_FIELD_X_VALUE, ComponentSelectable.FUNCTION_MOVE);
        VTLUtilsDataValidators.bindPropertyAndTextField(y, tfY, experimentBuilder, VTLUtilsDataValidators.BIND_PROPERTY_AND_TEXT_FIELD_Y_VALUE, ComponentSelectable.FUNCTION_MOVE);
        // error catcher
        error.bind(boolX.and(boolY).and(boolTemp).and(boolMoleNumber).and(boolX2).and(boolY2).not());
    }
    /**
     * Registers and updates the internal UI bindings and listeners.
     */
    protected void registerInternalBindings(){
        NumberFormat converter = NumberFormat.getNumberInstance();
        converter.setGroupingUsed(false);
        // basic parameters
        VTLUtilsDataValidators.bindPropertyAndTextField(temperature, tfTemperature);
        VTLUtilsDataValidators.bindPropertyAndTextField(moleNumber, tfMoleNumber);
        // only editable at stage id 1
        tfX.disableProperty().bind(stageID.isNotEqualTo(1));
        tfY.disableProperty().bind(stageID.isNotEqualTo(1));
        // particle types
        Callback<ListView<ParticleTabController.ParticleType>, ListCell<ParticleTabController.ParticleType>> factory = lv -> new ListCell<ParticleTabController.ParticleType>() {
            @Override
            protected void updateItem(ParticleTabController.ParticleType item, boolean empty) {
                super.updateItem(item, empty);
                // Empty or cleared cells have no item, so the style and the text are reset.
                if (item == null){
                    setStyle("");
                    setText(null);
                } else if (!experimentBuilder.particlesProperties.illegalList.contains(item)){
                    setStyle("");
                    textProperty().set(item.name.get());
                } else if (experimentBuilder.particlesProperties.illegalList.contains(item)){
                    setStyle("-fx-background-color: rgba(255, 0, 0, .5);");
                    textProperty().set(item.name.get());
                } else {
                    setStyle("");
                    textProperty().set(item.name.get());
                }
            }
        };
        cbParticleType.setCellFactory(factory);
        cbParticleType.setButtonCell(factory.call(null));
        cbParticleType.getItems().addAll(experimentBuilder.particlesProperties.particleTypesList);
        // Selects the stored particleType when one was set, else the first list entry; an empty
        // particle type list makes get(0) throw here.
        cbParticleType.getSelectionModel().select(particleType != null ? particleType: cbParticleType.getItems().get(0));
        // Reads the selection back so particleType is never left null after setup when the list
        // has entries.
        particleType = cbParticleType.getSelectionModel().getSelectedItem();
        // Runs once now so the combo box and the emitter bindings reflect the current list before
        // any listener fires.
        update();
        // Listeners on every property of each type make renames, colour, mass or permeability
        // changes redraw the cells and rebind the emitter.
        for (ParticleTabController.ParticleType tmp : experimentBuilder.particlesProperties.particleTypesList){
            tmp.name.addListener(observable -> update());
            tmp.color.addListener(observable -> update());
            tmp.mass.addListener(observable -> update());
            tmp.permeability.addListener(observable -> update());
        }
        // On any change to the type list the whole list is walked again, so types present before
        // the change get one more set of listeners each time.
        experimentBuilder.particlesProperties.particleTypesList.addListener((ListChangeListener<ParticleTabController.ParticleType>) change -> {
            update();
            for (ParticleTabController.ParticleType tmp : experimentBuilder.particlesProperties.particleTypesList){
                tmp.name.addListener(observable -> update());
                tmp.color.addListener(observable -> update());
                tmp.mass.addListener(observable -> update());
                tmp.permeability.addListener(observable -> update());
            }
        });
        // A user pick moves the emitter's bindings to the new type at once.
        cbParticleType.setOnAction(event -> {
            this.particleType = cbParticleType.getSelectionModel().getSelectedItem();
            bindParticleType();
        });
    }
    /**
     * Checks local legality for the particle emitter module.
     * @return  {@code true}, if the local legality is correct and false if it is incorrect.
     */
    @Override
    public boolean checkLocalLegality(){
        return true;
    }
    /**
     * Updates according to changes specific to this stage. Because some properties have no
     * linear connection between stages, let's take for example a forcer region that starts at 0.0
     * and ends at 1.0, then in Stage 1, the region starts at 0.0 but ends at 0.5, in the next stage
     * the region ends at 1.0 but starts at 0.5, here we can not use a linear shift to shift things around.
     * @param leftShift The linear left shift due to a change in the width in a previous stage.
     * @param rightShift The linear right shift due to a change in the width in a previous stage.
     * @param lastAction Defines what the last action was (by stage screen, previous and next stages).
     */
    @Override
    public void updateThisStage(double leftShift, double rightShift, int lastAction) {
        // not implemented
    }
    /**
     * Very similar to the {@code updateThisStage} though updates the properties for the first stage.
     * (since the shift only applies when you go from 2nd+ stages to the 1st one)
     * @param leftShift The linear left shift due to a change in the width in a previous stage.
     * @param rightShift The linear right shift due to a change in the width in a previous stage.
     * @param lastAction Defines what the last action was (by stage screen, previous and next stages).
     */
    @Override
    public void updateStageOne(double leftShift, double rightShift, int lastAction) {
        // Both handled actions shift x by leftShift and y by rightShift; any other lastAction
        // value leaves the position unchanged.
        if (lastAction == ComponentSelectable.FUNCTION_MOVE){
            x.set(x.get() + leftShift);
            y.set(y.get() + rightShift);
        } else if (lastAction == ComponentSelectable.FUNCTION_ZOOM){
            x.set(x.get() + leftShift);
            y.set(y.get() + rightShift);
        }
    }
    /**
     * Similar to the {@code updateThisStage} though updates all the stages
     * @param leftShift The linear left shift due to a change in the width in a previous stage.
     * @param rightShift The linear right shift due to a change in the width in a previous stage.
     * @param lastAction Defines what the last action was (by stage screen, previous and next stages).
     */
    @Override
    public void updateOverAllStages(double leftShift, double rightShift, int lastAction) {
        // not implemented
    }
    /**
     * An interface to tell the property to inherit the values of another. This is used
     * with the large property duplication slider box.
     * @param propertyController The property controller which we want to copy
     * (how much to show in the text interface etc from).
     */
    @Override
    public void copyProperty(PropertyController propertyController) {
        // Only position is copied; temperature, moles and particle type keep their own values, and
        // a controller of another type is ignored.
        if (propertyController instanceof ParticleEmitterProperties){
            ParticleEmitterProperties particleEmitterProperties = (ParticleEmitterProperties) propertyController;
            this.xProperty().set(particleEmitterProperties.xProperty().get());
            this.yProperty().set(particleEmitterProperties.yProperty().get());
        }
    }
    /**
     * @return The state of the properties for which the inner logic is connected to.
     */
    @Override
    public HashMap<String, Object> getState() {
        HashMap<String, Object> state = new HashMap<>();
        state.put("x", x.doubleValue());
        state.put("y", y.doubleValue());
        state.put("particle_temperature", temperature.doubleValue());
        state.put("num_moles", moleNumber.doubleValue());
        state.put("class_path", "vtl2.backend.ui_components.modules.modules.moduleParticleEmitter.ParticleEmitter");
        // density and molar_enthalpy are fixed values in the state, not taken from any field.
        state.put("density", 100.);
        state.put("molar_enthalpy", 4E4);
        // Throws if particleType is null, for example after a load that found no type with the
        // saved name.
        state.put("particle_name", particleType.name.get());
        return state;
    }
    /**
     * @return The state of the properties for which the inner logic is connected to,
     * with the given shifts subtracted from the position.
     */
    @Override
    public HashMap<String, Object> getStateCleaned(double leftShift, double rightShift){
        HashMap<String, Object> state = getState();
        // Subtracting the shifts turns the stored position back into the unshifted one; with x =
        // 2.5 and leftShift = 0.5 the saved x is 2.0.
        state.replace("x", x.doubleValue() - leftShift);
        state.replace("y", y.doubleValue() - rightShift);
        return state;
    }
    /**
     * Updates the UI.
     */
    private void update(){
        // The selection is kept before the list is rebuilt so it survives the clear; if the type
        // was removed, the first entry is chosen, which throws on an empty list.
        ParticleTabController.ParticleType tmp = cbParticleType.getSelectionModel().getSelectedItem();
        cbParticleType.getItems().clear();
        cbParticleType.getItems().addAll(experimentBuilder.particlesProperties.particleTypesList);
        if (cbParticleType.getItems().contains(tmp)){
            cbParticleType.getSelectionModel().select(tmp);
        } else {
            cbParticleType.getSelectionModel().select(cbParticleType.getItems().get(0));
        }
        particleType = cbParticleType.getSelectionModel().getSelectedItem();
        bindParticleType();
        // update
        cbParticleType.setVisible(false);
        cbParticleType.setVisible(true);
    }
    /**
     * Binds properties with UI components.
     */
    @Override
    public void bind(){
        // The current module position is converted from pixels at the present zoom before binding,
        // so x and y start in metres and match the node.
        x.set(VTLUtilsLengthConverter.convertPixelsToMeters(particleEmitter.xPropertyCustom().get(), experimentBuilder.zoomProperty()));
        y.set(VTLUtilsLengthConverter.convertPixelsToMeters(particleEmitter.yPropertyCustom().get(), experimentBuilder.zoomProperty()));
        VTLUtilsLengthConverter.bindPropertyAndModule(x, particleEmitter.xPropertyCustom(), experimentBuilder);
        VTLUtilsLengthConverter.bindPropertyAndModule(y, particleEmitter.yPropertyCustom(), experimentBuilder);
        // These are one-way bindings from the properties to the emitter, so its temperature and
        // mole number can only be changed through this controller.
        particleEmitter.temperatureProperty().bind(temperature);
        particleEmitter.moleNumberProperty().bind(moleNumber);
        bindParticleType();
    }
    /**
     * Binds particle type.
     */
    public void bindParticleType(){
        particleType = cbParticleType.getSelectionModel().getSelectedItem();
        // The constructor without an emitter leaves particleEmitter null until setUpFromFile, so
        // binding is skipped until then.
        if (particleEmitter != null && particleType != null){
            // Each call rebinds the emitter to the selected type, replacing the previous type's
            // bindings.
            particleEmitter.particleNameProperty().bind(particleType.name);
            particleEmitter.permeabilityFactorProperty().bind(particleType.permeability);
            particleEmitter.massProperty().bind(particleType.mass);
            particleEmitter.colorProperty().bind(particleType.color);
        }
    }
    /**
     * Unbinds properties with UI components.
     */
    @Override
    public void unbind(){}
    /**
     * @return The connected particle emitter.
     */
    @Override
    public Object getTargetObject() {
        return particleEmitter;
    }
    /**
     * Saves the particle emitter properties in the {@code .txt} save.
     * @param experimentWriter The file printer.
     */
    @Override
    public void saveTxtFile(PrintWriter experimentWriter) {
        // The field order here must match the read order in readTxtFile, which reads each value
        // line by line in sequence.
        experimentWriter.println("<ParticleEmitterProperties>");
        experimentWriter.println("   unique ID              : " + uniqueID);
        experimentWriter.println("   stage id               : " + stageID.get());
        experimentWriter.println("   stage name             : " + name.get());
        experimentWriter.println("   x [m]                  : " + x.get());
        experimentWriter.println("   y [m]                  : " + y.get());
        experimentWriter.println("   temperature [K]        : " + temperature.get());
        experimentWriter.println("   number of moles        : " + moleNumber.get());
        experimentWriter.println("   particle type          : " + particleType.name.get());
    }
    /**
     * Reads the particle emitter properties from a {@code .txt} save.
     * @param bufferedReader Buffered file reader.
     */
    @Override
    public void readTxtFile(BufferedReader bufferedReader, ExperimentBuilder experimentBuilder, double fileVersion) throws IOException {
        // Values are read in the order saveTxtFile writes them; the tag line is expected to have
        // been consumed by the caller.
        uniqueID = parseTxtFileToInteger(bufferedReader);
        stageID.set(parseTxtFileToInteger(bufferedReader));
        name.set(parseTxtFileToString(bufferedReader));
        x.set(parseTxtFileToDouble(bufferedReader));
        y.set(parseTxtFileToDouble(bufferedReader));
        temperature.set(parseTxtFileToDouble(bufferedReader));
        moleNumber.set(parseTxtFileToDouble(bufferedReader));
        // experimentBuilder is set before the lookup because the file constructor may have
        // received a different builder.
        this.experimentBuilder = experimentBuilder;
        String particleName = PropertyController.parseTxtFileToString(bufferedReader);
        // find correct particle type
        for (ParticleTabController.ParticleType particleType : this.experimentBuilder.particlesProperties.particleTypesList){
            if (particleName.equals(particleType.name.get())){
                this.particleType = particleType;
            }
        }
    }
    /**
     * This is used for when the program is loading from a save file.
     * @param particleEmitter Particle emitter node.
     */
    public void setUpFromFile(ParticleEmitter particleEmitter){
        // Loading from a file splits setup in two: readTxtFile fills the values first, then this
        // builds the UI, so the loaded particleType is the one selected in the combo box.
        this.particleEmitter = particleEmitter;
        initializeUI();
        initialize();
    }
    /**
     * @return The DoubleProperty class which tracks the x position
     */
    public DoubleProperty xProperty(){
        return x;
    }
    /**
     * @return The DoubleProperty class which tracks the y position
     */
    public DoubleProperty yProperty(){
        return y;
    }
    /**
     * @return The IntegerProperty class which tracks the stageID that this property holds.
     */
    public IntegerProperty stageIDProperty(){
        return this.stageID;
    }
    /**
     * @return Gets the temperature property of the particle emitter.
     */
    public DoubleProperty temperatureProperty(){
        return temperature;
    }
    /**
     * @return Gets the mole number particle property of the particle emitter.
     */
    public DoubleProperty moleNumberProperty(){ return moleNumber; }
    /**
     * @return The unique ID.
     */
    public int getUniqueID(){
        return this.uniqueID;
    }
    /**
     * Checks the module's bounds.
     * @return {@code true} if the bounds are fine and {@code false} if they are not.
     */
    private boolean checkBounds(){
        // Bounds are held in pixels and converted at the current zoom; index 0 and 1 are the lower
        // x and y limits, 2 and 3 the upper ones, and values on the edge count as inside.
        if (x.get() < VTLUtilsLengthConverter.convertPixelsToMeters(experimentBuilder.getBounds()[0], experimentBuilder.zoomProperty())){
            return false;
        } else if (y. get() < VTLUtilsLengthConverter.convertPixelsToMeters(experimentBuilder.getBounds()[1], experimentBuilder.zoomProperty())){
            return false;
        } else if (x.get() > VTLUtilsLengthConverter.convertPixelsToMeters(experimentBuilder.getBounds()[2], experimentBuilder.zoomProperty())){
            return false;
        } else if (y.get() > VTLUtilsLengthConverter.convertPixelsToMeters(experimentBuilder.getBounds()[3], experimentBuilder.zoomProperty())){
            return false;
        }
        return true;
    }
}
