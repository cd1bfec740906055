/*
 * Holds the editable settings of a one-dimensional chamber in the experiment builder: temperature,
 * transition type, heat exchange switch, heater rate, random positions and velocities, and
 * collisions. These sit on top of the position and size handled by ChamberProperties. One path
 * builds the controller with the FXML through the main constructor, then initialize wires check
 * boxes and text-field validators. The other path uses the no-argument constructor followed by
 * setUpFromFile, which is used when restoring a saved experiment. bind pushes these values one way
 * into the Chamber1D model and unbind releases them, while getState and saveTxtFile export them
 * for model building and text files.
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
import javafx.scene.control.TextField;

import vtl2.backend.config.uiConfigModules.UIConfigModules;
import vtl2.backend.config.uiConfigWindowsBuilder.uiConfigInputControls.UIConfigDataValidators;
import vtl2.backend.ui_components.modules.ComponentSelectable;
import vtl2.backend.ui_components.modules.modules.moduleChambers.Chamber;
import vtl2.backend.ui_components.modules.modules.moduleChambers.Chamber1D;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.PropertyController;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.moduleProperties.ModuleProperties;
import vtl2.backend.ui_controllers.windows.builder.ExperimentBuilder;
import vtl2.backend.utils.VTLUtilsDataValidators;

public class Chamber1DProperties extends ChamberProperties implements ModuleProperties {
    /**
     * FXML layout passed to the parent constructor, and to initializeUI in setUpFromFile, so that
     * the injected fields below get filled.
     */
    private static final String path = "/vtl2/frontend/windows_and_panes/builderWindows/ui_panes/properties/chamber1D_properties.fxml";
    private Chamber1D chamber1D;

    /**
     * Starting values that stay in place until the user edits them, copyProperty copies them or
     * readTxtFile replaces them.
     */
    final DoubleProperty temperature = new SimpleDoubleProperty(300);
    final StringProperty temperatureTransition = new SimpleStringProperty("Sharp transition");

    final BooleanProperty heatingOn = new SimpleBooleanProperty(false);
    final DoubleProperty heaterRate = new SimpleDoubleProperty(100);

    /**
     * randomPosition and collisions are tied to check boxes, while randomVelocity has no widget
     * here and changes only through bind or copyProperty.
     */
    final BooleanProperty randomPosition = new SimpleBooleanProperty(false);
    final BooleanProperty randomVelocity = new SimpleBooleanProperty(false);

    final BooleanProperty collisions = new SimpleBooleanProperty(false);

    /**
     * Injected from the FXML, so it stays null until the layout is loaded; registerDataValidators
     * dereferences it.
     */
    @FXML
    TextField tfWidth;

    @FXML
    CheckBox cbRandomPosition;

    @FXML
    CheckBox cbCollisions;


    /**
     * contructor
     * @param chamber
     * @param mode
     * @param side
     */
    public Chamber1DProperties(Chamber1D chamber, IntegerProperty mode, int side, IntegerProperty stageID, ExperimentBuilder experimentBuilder) {
        // The parent loads the FXML at path, so the @FXML fields exist before initialize runs
        // below.
        super(chamber, mode, side, stageID ,path, experimentBuilder);
        this.chamber1D = chamber;
        // A fresh TextField is assigned to tfHeight so the inherited field is not null; height
        // gets no validator or text binding in registerDataValidators.
        this.tfHeight = new TextField();
        initialize();
    }

    public Chamber1DProperties(Chamber1D chamber, IntegerProperty mode, int side, IntegerProperty stageID, ExperimentBuilder experimentBuilder, Chamber1DProperties chamber1DProperties){
        // Builds the controller normally, then copies the physical settings of the given
        // controller over the defaults.
        this(chamber, mode, side, stageID, experimentBuilder);
        copyProperty(chamber1DProperties);
    }

    /**
     * contructor
     */
    public Chamber1DProperties(){
        // No layout is loaded and no bindings are made here; setUpFromFile must be called before
        // the controller is used.
        this.tfHeight = new TextField();
    }

    @Override
    protected void initialize() {
        registerInternalBindings();
        registerDataValidators();
    }

    @Override
    protected void registerDataValidators() {

        // error turns true as soon as any of these three flags is false, so all three fields must
        // pass for the pane to be error free.
        BooleanProperty boolX = new SimpleBooleanProperty();
        BooleanProperty boolY = new SimpleBooleanProperty();
        BooleanProperty boolWidth = new SimpleBooleanProperty();

        VTLUtilsDataValidators.attachNumericalValidator(tfX, UIConfigDataValidators.CHAMBER_POSITION_X, boolX);
        VTLUtilsDataValidators.attachNumericalValidator(tfY, UIConfigDataValidators.CHAMBER_POSITION_Y, boolY);
        VTLUtilsDataValidators.attachNumericalValidator(tfWidth, UIConfigDataValidators.CHAMBER_POSITION_WIDTH, boolWidth);

        // Keeps x, y and width in step with their text fields and reports each edit to
        // experimentBuilder with a move or right-scale action code.
        VTLUtilsDataValidators.bindPropertyAndTextField(x, tfX, experimentBuilder, VTLUtilsDataValidators.BIND_PROPERTY_AND_TEXT_FIELD_X_VALUE, ComponentSelectable.FUNCTION_MOVE_CHAMBER);
        VTLUtilsDataValidators.bindPropertyAndTextField(y, tfY, experimentBuilder, VTLUtilsDataValidators.BIND_PROPERTY_AND_TEXT_FIELD_Y_VALUE, ComponentSelectable.FUNCTION_MOVE_CHAMBER);
        VTLUtilsDataValidators.bindPropertyAndTextField(width, tfWidth, experimentBuilder, VTLUtilsDataValidators.BIND_PROPERTY_AND_TEXT_FIELD_X_VALUE, ComponentSelectable.FUNCTION_SCALE_RIGHT);

        // Example: boolX true, boolY false, boolWidth true gives false for the conjunction, so
        // error becomes true.
        error.bind(boolX.and(boolY).and(boolWidth).not());

    }

    @Override
    protected void registerInternalBindings(){
        super.registerInternalBindings();

        // The check boxes can be changed only when stageID is 1, but in every stage they still
        // show the bound values.
        cbRandomPosition.selectedProperty().bindBidirectional(randomPosition);
        cbRandomPosition.disableProperty().bind(stageID.isNotEqualTo(1));

        cbCollisions.selectedProperty().bindBidirectional(collisions);
        cbCollisions.disableProperty().bind(stageID.isNotEqualTo(1));
    }

    /**
     * Method developped to the chamber1D class
     * This method do nothing.
     * @param shiftX
     * @param shiftY
     */
    public void updateThisStage(double shiftX, double shiftY, int lastAction){

    }

    @Override
    public void updateStageOne(double shiftX, double shiftY, int lastAction){
        // A left-edge drag moves x and shrinks width by the same amount, so the right edge stays
        // put: x=100, width=50, shiftX=10 gives x=110, width=40, right edge still 150.
        if (lastAction == ComponentSelectable.FUNCTION_SCALE_LEFT){
            if (mode.get() == Chamber.modeOneChamber ){
                x.set(x.get() + shiftX);
                width.set(width.get() -shiftX);
            }
        }

        else if (lastAction == ComponentSelectable.FUNCTION_SCALE_RIGHT){
            // A right-edge drag leaves the left edge alone and grows width by shiftX: width 50
            // with shiftX 10 becomes 60.
            if (mode.get() == Chamber.modeOneChamber){
                x.set(x.get());
                width.set(width.get() + shiftX);
            }
        }

        else if(lastAction == ComponentSelectable.FUNCTION_MOVE_CHAMBER){
            // Scale and move actions change nothing unless mode is modeOneChamber.
            if (mode.get() == Chamber.modeOneChamber){
                x.set(x.get() + shiftX);
                y.set(y.get() + shiftY);
            }
        }

        else if(lastAction == ComponentSelectable.FUNCTION_ZOOM){
            // Zoom applies in every mode; x and y shift by their own offsets, while width and
            // height both grow by shiftY.
            x.set(x.get() + shiftX);
            y.set(y.get() + shiftY);
            width.set(width.get() + shiftY);
            height.set(height.get() + shiftY);
        }
    }

    /**
     * This method will check if the current properties are legal except the position of the modules, which are
     * known by the experiment builder. So we only check the local legality here.
     * @return
     */
    @Override
    public boolean checkLocalLegality() {
        // A width exactly equal to CHAMBER_MIN_SIZE also fails, because the test uses
        // less-or-equal.
        if (width.get() <= UIConfigModules.CHAMBER_MIN_SIZE.getValue()){
            return false;
        }

        return true;
    }

    /**
     * Method used to save the current properties of this ui_panes
     * This will be used to build the modelBuilder.
     * @return
     */
    @Override
    public HashMap<String, Object> getState() {
        // Extends the parent's map; heat_exchange is stored as the double 1.0 or 0.0, while the
        // random and collision flags are stored as Booleans.
        HashMap<String, Object> state = super.getState();
        state.put("external_temperature", temperature.doubleValue());
        state.put("temperature_transition", temperatureTransition.getValue());
        state.put("heat_exchange", heatingOn.getValue() ? 1.0 : 0.0);
        state.put("heater_rate", heaterRate.doubleValue());
        state.put("random_velocities", randomVelocity.getValue());
        state.put("random_positions", randomPosition.getValue());
        state.put("collisions", collisions.getValue());
        // Fully qualified name of the model class that the state describes.
        state.put("class_path", "vtl2.backend.ui_components.modules.modules.moduleChambers.Chamber1D");
        return state;
    }

    /**
     * Method bound the current properties to the modules
     */
    @Override
    public void bind() {
        super.bind();

        // Copies the chamber's current value into randomVelocity before binding; once bound, the
        // chamber follows randomVelocity, so without this step it would take this controller's
        // value, false by default.
        randomVelocity.set(chamber1D.randomVelocitiesProperty().get());

        // One-way bindings: until unbind runs, the chamber's properties follow these and cannot be
        // set on their own.
        chamber1D.temperatureProperty().bind(temperature);
        chamber1D.heatingOnProperty().bind(heatingOn);
        chamber1D.temperatureTransitionProperty().bind(temperatureTransition);
        chamber1D.heaterRateProperty().bind(heaterRate);
        chamber1D.randomPositionsProperty().bind(randomPosition);
        chamber1D.randomVelocitiesProperty().bind(randomVelocity);
        chamber1D.collisionsProperty().bind(collisions);

    }

    /**
     * Method unbound the current properties to the modules
     */
    @Override
    public void unbind() {
        // Every binding set in bind is released, the random and collisions ones too.
        chamber1D.temperatureProperty().unbind();
        chamber1D.heatingOnProperty().unbind();
        chamber1D.temperatureTransitionProperty().unbind();
        chamber1D.heaterRateProperty().unbind();
        chamber1D.randomPositionsProperty().unbind();
        chamber1D.randomVelocitiesProperty().unbind();
        chamber1D.collisionsProperty().unbind();
    }


    @Override
    public void copyProperty(PropertyController propertyController) {
        // Controllers of any other type are ignored and nothing is copied.
        if (propertyController instanceof Chamber1DProperties){
            Chamber1DProperties chamber1DProperties = (Chamber1DProperties) propertyController;

            this.temperatureProperty().set(chamber1DProperties.temperatureProperty().get());
            this.heatingOnProperty().set(chamber1DProperties.heatingOnProperty().get());
            this.temperatureTransitionProperty().set(chamber1DProperties.temperatureTransitionProperty().get());
            this.heaterRateProperty().set(chamber1DProperties.heaterRateProperty().get());
            // These three fields have no public accessor and are read straight from the other
            // instance of the same class.
            this.randomPosition.set(chamber1DProperties.randomPosition.get());
            this.randomVelocity.set(chamber1DProperties.randomVelocity.get());
            this.collisions.set(chamber1DProperties.collisions.get());

            // Runs the check box and parent bindings again after the values are copied.
            registerInternalBindings();

        }

    }

    @Override
    public Object getTargetObject() {
        // Returns the chamber model, which setUpFromFile can replace.
        return chamber1D;
    }
    /*-------------------------------------------FX GETTER AND SETTER-----------------------------------------------*/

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

    /*-------------------------------------INPUT OUPUT METHODS-----------------------------------------------*/

    /**
     * Method to print in a text file the parameters of the modules
     * This will be automatically reread with readTxtFile.
     * @param experimentWriter
     */
    @Override
    public void saveTxtFile(PrintWriter experimentWriter) {
        // Writes the two section headers, then the parent's lines, then only random positions and
        // collisions from this class, in the order readTxtFile reads them back.
        experimentWriter.println("<ChamberProperties>");
        experimentWriter.println("<Chamber1DProperties>");
        super.saveTxtFile(experimentWriter);
        experimentWriter.println("   random positions               : " + randomPosition.get());
        experimentWriter.println("   collisions                     : " + collisions.get());
    }


    /**
     * Method used to reread a text file readable and to use it fill up the parameters of the modules
     * @param bufferedReader
     * @param experimentBuilder
     * @param fileVersion
     * @throws IOException
     */
    @Override
    public void readTxtFile(BufferedReader bufferedReader, ExperimentBuilder experimentBuilder, double fileVersion) throws IOException {

        // The parent reads its own lines first, so this class's lines are read in the same order
        // saveTxtFile writes them.
        super.readTxtFile(bufferedReader, experimentBuilder, fileVersion);

        // Files older than 1.4 hold three lines at this point that are read and skipped.
        if (fileVersion < 1.4) bufferedReader.readLine();   //Obsolete field, skipped

        if (fileVersion < 1.4) bufferedReader.readLine(); //Obsolete field, skipped

        if (fileVersion < 1.4) bufferedReader.readLine(); //Obsolete field, skipped

        // Heater rate is read only for versions strictly between 0.1 and 1.4: a 1.2 file sets it,
        // while 0.1 and 1.5 files keep the current value.
        if (fileVersion > 0.1 && fileVersion < 1.4) heaterRate.set(PropertyController.parseTxtFileToDouble(bufferedReader));

        // Random positions are read for every file version.
        randomPosition.set(PropertyController.parseTxtFileToBoolean(bufferedReader));

        // Collisions are read only above 1.4: a 1.5 file sets them, while a 1.3 file leaves the
        // current value, false by default.
        if (fileVersion > 1.4) collisions.set(PropertyController.parseTxtFileToBoolean(bufferedReader));

        // Older files have one more trailing line that is read and skipped so the reader ends past
        // this section.
        if (fileVersion < 1.4) bufferedReader.readLine();
    }

    public void setUpFromFile(Chamber1D chamber, IntegerProperty mode, IntegerProperty stageId) {
        // The parent setup runs first, then the chamber is stored, then the FXML is loaded, so
        // tfWidth and the check boxes exist before bindings and validators are registered.
        super.setUpFromFile(chamber, mode, stageId);
        chamber1D = chamber;
        this.initializeUI(path);
        registerInternalBindings();
        registerDataValidators();
    }
}
