/*
 * Keeps one chamber's position and size, in meters, as JavaFX properties and shows them in a form
 * loaded from an FXML file with this object as controller. Text fields are tied to these
 * properties through validators. Typed edits and canvas drags reach updateStageOne as action
 * codes, which change the values according to coupling mode and side. The volume is derived from
 * width and height; editing it turns the change into height drags on the builder, which are undone
 * when the layout becomes illegal. State is written to maps and a text block and read back in the
 * same field order. A chamber built from a file needs readTxtFile and then setUpFromFile to
 * reattach its module, mode and stage id.
 */
package vtl2.backend.ui_controllers.panes.builder.propertyControllers.moduleProperties.chamberProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextField;

import vtl2.backend.config.uiConfigModules.UIConfigModules;
import vtl2.backend.config.uiConfigWindowsBuilder.uiConfigInputControls.UIConfigDataValidators;
import vtl2.backend.ui_components.modules.ComponentSelectable;
import vtl2.backend.ui_components.modules.modules.moduleChambers.Chamber;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.PropertyController;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.moduleProperties.ModuleProperties;
import vtl2.backend.ui_controllers.windows.builder.ExperimentBuilder;
import vtl2.backend.utils.VTLUtilsDataValidators;
import vtl2.backend.utils.VTLUtilsLengthConverter;

/**
 * Abstract chamber property class.
 */
public abstract class ChamberProperties extends PropertyController implements ModuleProperties {

    /**
     * Builder window
     */
    ExperimentBuilder experimentBuilder;

    /**
     * Corresponding chamber module
     */
    Chamber chamber;

    /**
     * Coupling mode of the chambers
     */
    IntegerProperty mode = new SimpleIntegerProperty();

    /**
     * Side of the chamber (1 or 2)
     */
    int side;

    /**
     * [X-Position chamber [m]]
     */
    DoubleProperty x = new SimpleDoubleProperty();

    /**
     * [Y-Position chamber [m]]
     */
    DoubleProperty y = new SimpleDoubleProperty();

    /**
     * [Width chamber [m]]
     */
    DoubleProperty width = new SimpleDoubleProperty();

    /**
     * [Height chamber [m]]
     */
    DoubleProperty height = new SimpleDoubleProperty();

    /**
     * [Volume chamber]
     */
    DoubleProperty volume = new SimpleDoubleProperty();

    /**
     * UI Elements
     */
    @FXML
    TextField tfWidth,tfHeight,tfVolume,tfVolumeEdit;
    TextField tfX,tfY;

    /**
     * The side is fixed here and selects which action codes this chamber reacts to; the name
     * becomes "Chamber " plus the side, e.g. "Chamber 2" for side 2.
     */
    public ChamberProperties(Chamber chamber, IntegerProperty mode, int side, IntegerProperty stageID, String path, ExperimentBuilder experimentBuilder){
        super("Chamber " + side, stageID);
        // After bind, mode follows the shared coupling-mode property, and JavaFX rejects a direct
        // set on it while bound, so mode changes must go through the source property.
        this.mode.bind(mode);
        this.chamber = chamber;
        this.side = side;
        this.experimentBuilder = experimentBuilder;
        // tfX and tfY are created before initializeUI so they already exist while the FXML form is
        // loaded and set up.
        this.tfX = new TextField();
        this.tfY = new TextField();
        initializeUI(path);
    }

    /**
     * Copy property constructor
     */
    public ChamberProperties(Chamber chamber, IntegerProperty mode, int side, IntegerProperty stageID, String path, ExperimentBuilder experimentBuilder, ChamberProperties chamberProperties){
        // The full constructor runs first, so the form is loaded before the source's position and
        // size are copied in; mode and side come from the arguments, not from the source.
        this(chamber,mode,side,stageID,path,experimentBuilder);
        copyProperty(chamberProperties);
    }

    /**
     * Constructor which initializes just the UI elements.
     */
    public ChamberProperties(){
        // Leaves chamber, builder, mode binding and form unset; readTxtFile and then setUpFromFile
        // fill them in for chambers loaded from a file.
        this.tfX = new TextField();
        this.tfY = new TextField();
    }

//-------------------------------------------------------
// UI
//-------------------------------------------------------

    /**
     * Abstract function defined in subclasses
     */
    protected abstract void initialize();

    /**
     * Initialize UI
     * @param path of fxml file
     */
    protected void initializeUI(String path){
        try {
            // With this object as controller, the loader injects the @FXML text fields and load
            // returns the root stored in ui; on any exception the trace is printed and ui keeps
            // its earlier value.
            FXMLLoader loader = new FXMLLoader(getClass().getResource(path));
            loader.setController(this);
            ui = loader.load();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Bindings that just depend on UI elements inside this class.
     */
    protected void registerInternalBindings(){
        // Each field is editable only while stageID equals 1; the bindings update as the stage id
        // changes, so a later stage shows the values read-only.
        this.tfX.disableProperty().bind(this.stageID.isNotEqualTo(1));
        this.tfY.disableProperty().bind(this.stageID.isNotEqualTo(1));
        this.tfWidth.disableProperty().bind(this.stageID.isNotEqualTo(1));
        this.tfHeight.disableProperty().bind(this.stageID.isNotEqualTo(1));
        if (tfVolume!=null)
            this.tfVolume.disableProperty().bind(this.stageID.isNotEqualTo(1));
        if (tfVolumeEdit!=null)
            this.tfVolumeEdit.disableProperty().bind(this.stageID.isNotEqualTo(1));
        // tfWidth and tfHeight have no null check, so the FXML must provide them; the volume edit
        // field starts hidden and is shown only while the volume is being edited.
        if (this.tfVolumeEdit!=null)
            tfVolumeEdit.setVisible(false);
    }

    /**
     * Attaches validators to the input fields and binds them to the properties.
     */
    protected void registerDataValidators(){
        // One validity flag per field, set by the attached validators; boolVol starts true because
        // the volume field gets its validator only on first focus.
        BooleanProperty boolX = new SimpleBooleanProperty();
        BooleanProperty boolY = new SimpleBooleanProperty();
        BooleanProperty boolWidth = new SimpleBooleanProperty();
        BooleanProperty boolHeight = new SimpleBooleanProperty();
        BooleanProperty boolVol = new SimpleBooleanProperty(true);

        VTLUtilsDataValidators.attachNumericalValidator(tfX, UIConfigDataValidators.CHAMBER_POSITION_X,boolX);
        VTLUtilsDataValidators.attachNumericalValidator(tfY, UIConfigDataValidators.CHAMBER_POSITION_Y,boolY);
        VTLUtilsDataValidators.attachNumericalValidator(tfWidth, UIConfigDataValidators.CHAMBER_POSITION_WIDTH,boolWidth);
        VTLUtilsDataValidators.attachNumericalValidator(tfHeight, UIConfigDataValidators.CHAMBER_POSITION_HEIGHT,boolHeight);

        // The trailing arguments are passed on as the axis and the action code used for the drag;
        // FUNCTION_MOVE_CHAMBER moves the chamber without resizing.
        VTLUtilsDataValidators.bindPropertyAndTextField(this.x, tfX, experimentBuilder, VTLUtilsDataValidators.BIND_PROPERTY_AND_TEXT_FIELD_X_VALUE, ComponentSelectable.FUNCTION_MOVE_CHAMBER);
        VTLUtilsDataValidators.bindPropertyAndTextField(this.y, tfY, experimentBuilder, VTLUtilsDataValidators.BIND_PROPERTY_AND_TEXT_FIELD_Y_VALUE, ComponentSelectable.FUNCTION_MOVE_CHAMBER);

        // Side decides which width and height action codes typed edits send to the builder; for
        // any side other than top or bottom, width and height are not bound to their fields.
        if (this.side == Chamber.sideTopChamber) {
            VTLUtilsDataValidators.bindPropertyAndTextField(this.width, tfWidth, this.experimentBuilder, VTLUtilsDataValidators.BIND_PROPERTY_AND_TEXT_FIELD_X_VALUE, ComponentSelectable.FUNCTION_WIDTH_TOP);
            VTLUtilsDataValidators.bindPropertyAndTextField(this.height, tfHeight, this.experimentBuilder, VTLUtilsDataValidators.BIND_PROPERTY_AND_TEXT_FIELD_Y_VALUE, ComponentSelectable.FUNCTION_HEIGHT_TOP);
        } else if (this.side == Chamber.sideBottomChamber) {
            VTLUtilsDataValidators.bindPropertyAndTextField(this.width, tfWidth, this.experimentBuilder, VTLUtilsDataValidators.BIND_PROPERTY_AND_TEXT_FIELD_X_VALUE, ComponentSelectable.FUNCTION_WIDTH_BOTTOM);
            VTLUtilsDataValidators.bindPropertyAndTextField(this.height, tfHeight, this.experimentBuilder, VTLUtilsDataValidators.BIND_PROPERTY_AND_TEXT_FIELD_Y_VALUE, ComponentSelectable.FUNCTION_HEIGHT_BOTTOM);
        }

        if (tfVolume!=null) {
            // With custom depth on, volume is width times height times depth; otherwise width is
            // used as depth. Example: width 2, height 3 gives 2*2*3 = 12, or 2*3*0.5 = 3 with
            // depth 0.5.
            this.volume.bind(Bindings.createDoubleBinding(() ->
                            this.experimentBuilder.sceneProperties.customDepthOn.get() ? width.get() * height.get() * experimentBuilder.sceneProperties.depth.get() : width.get()*width.get()*height.get(),
                    width,height, this.experimentBuilder.sceneProperties.depth, this.experimentBuilder.sceneProperties.customDepthOn));

            // df1 rounds to at most eight fraction digits in English format, which parseDouble
            // reads in any default locale; df2 then prints the parsed value without trailing
            // zeros, so 1.50000000 is shown as 1.5.
            DecimalFormat df1 = new DecimalFormat("0.000000##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
            DecimalFormat df2 = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
            // 340 fraction digits let df2 print every digit left after df1's rounding, so df2 only
            // drops trailing zeros.
            df2.setMaximumFractionDigits(340);

            // tfVolume's text is bound to the derived volume and so cannot be typed into; user
            // input goes through tfVolumeEdit instead.
            this.tfVolume.textProperty().bind(Bindings.createObjectBinding(() ->
                    df2.format(Double.parseDouble(df1.format(this.volume.get()))),volume));


            // Holds the last legal volume text, used as reference for the height shift
            ArrayList<String> buffer = new ArrayList<>();
            // A one-element list gives the lambdas a shared, changeable reference value, since
            // local variables they capture must stay effectively final.
            buffer.add("1");
            ChangeListener<String> listener = (obsValue, oldValue, newValue) -> {
                    // The reference starts as the shown volume and is replaced by the previous
                    // edit text when that text is legal, so an illegal intermediate entry is not
                    // used as the base.
                    buffer.set(0, tfVolume.getText());
                    if (VTLUtilsDataValidators.checkLegality(oldValue, UIConfigDataValidators.CHAMBER_VOLUME))
                        buffer.set(0, oldValue);
                    if (VTLUtilsDataValidators.checkLegality(newValue, UIConfigDataValidators.CHAMBER_VOLUME)) {
                        // Shift is the height change in meters that yields the new volume,
                        // dividing the volume difference by width times depth (or width). Example:
                        // width 2, no custom depth, volume 12 to 16 gives shift 4/(2*2) = 1, so
                        // height 3 becomes 4.
                        double shift = (Double.parseDouble(newValue) - Double.parseDouble(buffer.get(0))) / (width.get() * (experimentBuilder.sceneProperties.customDepthOn.get() ? experimentBuilder.sceneProperties.depth.get() : width.get()));

                        // Both drags pass zero horizontal movement and the shift converted to
                        // pixels at the current zoom, first with the move code and then with the
                        // height code for this chamber's side.
                        this.experimentBuilder.handleDrag(0.0, VTLUtilsLengthConverter.convertMetersToPixels(shift, experimentBuilder.zoomProperty()), ComponentSelectable.FUNCTION_MOVE, false);
                        this.experimentBuilder.handleDrag(0.0, VTLUtilsLengthConverter.convertMetersToPixels(shift, experimentBuilder.zoomProperty()), (this.side == Chamber.sideTopChamber) ? ComponentSelectable.FUNCTION_HEIGHT_TOP : ComponentSelectable.FUNCTION_HEIGHT_BOTTOM, false);

                        // If the whole layout is illegal after the change, the same two drags with
                        // the negated shift undo it.
                        if (!this.experimentBuilder.checkGlobalLegality()) {
                            this.experimentBuilder.handleDrag(0.0, -VTLUtilsLengthConverter.convertMetersToPixels(shift, experimentBuilder.zoomProperty()), ComponentSelectable.FUNCTION_MOVE, false);
                            this.experimentBuilder.handleDrag(0.0, -VTLUtilsLengthConverter.convertMetersToPixels(shift, experimentBuilder.zoomProperty()), (this.side == Chamber.sideTopChamber) ? ComponentSelectable.FUNCTION_HEIGHT_TOP : ComponentSelectable.FUNCTION_HEIGHT_BOTTOM, false);
                        }
                    }
                };

                // The listener is registered once here; the focus handler removes and re-adds it
                // around its own text set so copying the shown value does not trigger a shift.
                this.tfVolumeEdit.textProperty().addListener(listener);

            this.tfVolume.focusedProperty().addListener((obs, oldValue, newValue) -> {
                // On focus, the edit field takes the current volume text as both its content and
                // the reference, is shown, and takes the focus, so typing starts from the
                // displayed value.
                if (newValue) {
                    this.tfVolumeEdit.textProperty().unbind();
                    this.tfVolumeEdit.textProperty().removeListener(listener);
                    buffer.set(0, tfVolume.getText());
                    this.tfVolumeEdit.textProperty().set(tfVolume.getText());
                    this.tfVolumeEdit.textProperty().addListener(listener);
                    this.tfVolumeEdit.setVisible(true);
                    this.tfVolumeEdit.requestFocus();
                    VTLUtilsDataValidators.attachNumericalValidator(this.tfVolumeEdit, UIConfigDataValidators.CHAMBER_VOLUME, boolVol);
                }
            });

            this.tfVolumeEdit.focusedProperty().addListener((obs, oldValue, newValue) -> {
                // When the edit field loses focus it is hidden again and the bound, derived volume
                // in tfVolume is shown.
                if (!newValue) {
                    this.tfVolumeEdit.textProperty().unbind();
                    this.tfVolumeEdit.setVisible(false);
                }
            });

        }

        // error is true as soon as any field fails its validator. boolVol starts true, so the
        // volume counts as valid until its edit field has been validated.
        this.error.bind(boolX.and(boolY).and(boolVol).and(boolHeight).and(boolWidth).not());
    }

//-------------------------------------------------------
// Update Property
//-------------------------------------------------------

    @Override
    public boolean checkLocalLegality(){
        // Width and height must both be strictly larger than CHAMBER_MIN_SIZE; a value equal to
        // the minimum already fails.
        if (this.width.get()<= UIConfigModules.CHAMBER_MIN_SIZE.getValue())
            return false;
        if (this.height.get()<= UIConfigModules.CHAMBER_MIN_SIZE.getValue())
            return false;
        return true;
    }

    /**
     * Each subclass supplies how deltas are applied for its current stage.
     */
    @Override
    public abstract void updateThisStage(double deltaX, double deltaY, int action);

    /**
     * Changes that span all stages have no effect on a chamber.
     */
    @Override
    public void updateOverAllStages(double deltaX, double deltaY, int action) {

    }

    /**
     * Deltas are in meters. A left or top handle moves the origin by the delta and shrinks the
     * size by the same amount, so the opposite edge stays put: x 1, width 2, deltaX 0.5 gives x
     * 1.5, width 1.5, right edge still at 3.
     */
    @Override
    public void updateStageOne(double deltaX, double deltaY, int action) {
        if (action==ComponentSelectable.FUNCTION_SCALE_TOP_LEFT){
            // In one-chamber mode the corner handle scales the whole chamber; in coupled modes
            // both chambers follow the horizontal part, but only the chamber on the handle's side
            // follows the vertical part.
            if (this.mode.get()==Chamber.modeOneChamber) {
                this.x.set(this.x.get() + deltaX);
                this.y.set(this.y.get() + deltaY);
                this.width.set(this.width.get() - deltaX);
                this.height.set(this.height.get() - deltaY);
            } else {
                if (this.side==Chamber.sideTopChamber) {
                    this.x.set(this.x.get() + deltaX);
                    this.y.set(this.y.get() + deltaY);
                    this.width.set(this.width.get() - deltaX);
                    this.height.set(this.height.get() - deltaY);
                }
                if (this.side==Chamber.sideBottomChamber) {
                    this.x.set(this.x.get() + deltaX);
                    this.width.set(this.width.get() - deltaX);
                }
            }
        } else if (action==ComponentSelectable.FUNCTION_SCALE_BOTTOM_LEFT){
            // Bottom handles keep y and add deltaY to height, so only the bottom edge moves.
            if (this.mode.get()==Chamber.modeOneChamber) {
                this.x.set(this.x.get() + deltaX);
                this.y.set(this.y.get());
                this.width.set(this.width.get() - deltaX);
                this.height.set(this.height.get() + deltaY);
            } else {
                if (this.side==Chamber.sideTopChamber) {
                    this.x.set(this.x.get() + deltaX);
                    this.width.set(this.width.get() - deltaX);
                }
                if (this.side==Chamber.sideBottomChamber) {
                    this.x.set(this.x.get() + deltaX);
                    this.y.set(this.y.get());
                    this.width.set(this.width.get() - deltaX);
                    this.height.set(this.height.get() + deltaY);
                }
            }
        } else if (action==ComponentSelectable.FUNCTION_SCALE_TOP_RIGHT){
            // Right handles keep x and add deltaX to width, so only the right edge moves.
            if (this.mode.get()==Chamber.modeOneChamber) {
                this.x.set(this.x.get());
                this.y.set(this.y.get() + deltaY);
                this.width.set(this.width.get() + deltaX);
                this.height.set(this.height.get() - deltaY);
            } else {
                if (this.side==Chamber.sideTopChamber) {
                    this.x.set(this.x.get());
                    this.y.set(this.y.get() + deltaY);
                    this.width.set(this.width.get() + deltaX);
                    this.height.set(this.height.get() - deltaY);
                }
                if (this.side==Chamber.sideBottomChamber) {
                    this.x.set(this.x.get());
                    this.width.set(this.width.get() + deltaX);
                }
            }
        } else if (action==ComponentSelectable.FUNCTION_SCALE_BOTTOM_RIGHT){
            if (this.mode.get()==Chamber.modeOneChamber) {
                this.x.set(this.x.get());
                this.y.set(this.y.get());
                this.width.set(this.width.get() + deltaX);
                this.height.set(this.height.get() + deltaY);
            } else {
                if (this.side==Chamber.sideTopChamber) {
                    this.x.set(this.x.get());
                    this.width.set(this.width.get() + deltaX);
                }
                if (this.side==Chamber.sideBottomChamber) {
                    this.x.set(this.x.get());
                    this.y.set(this.y.get());
                    this.width.set(this.width.get() + deltaX);
                    this.height.set(this.height.get() + deltaY);
                }
            }
        } else if (action==ComponentSelectable.FUNCTION_SCALE_TOP){
            // Only the top chamber reacts to the top edge handle, keeping its bottom edge fixed.
            if (this.side==Chamber.sideTopChamber) {
                this.y.set(this.y.get() + deltaY);
                this.height.set(this.height.get() - deltaY);
            }
        } else if (action==ComponentSelectable.FUNCTION_SCALE_BOTTOM){
            // Only the bottom chamber reacts to the bottom edge handle, growing downward by
            // deltaY.
            if (this.side==Chamber.sideBottomChamber) {
                this.y.set(this.y.get());
                this.height.set(this.height.get() + deltaY);
            }
        } else if (action==ComponentSelectable.FUNCTION_MOVE_CONNECTION) {
            // Moving the joint between chambers grows the top chamber's bottom edge and moves the
            // bottom chamber's top edge by the same deltaY: with 0.2, top height +0.2, bottom y
            // +0.2 and height -0.2.
            if (this.side==Chamber.sideTopChamber) {
                this.y.set(this.y.get());
                this.height.set(this.height.get() + deltaY);
            }
            if (this.side==Chamber.sideBottomChamber) {
                this.y.set(this.y.get() + deltaY);
                this.height.set(this.height.get() - deltaY);
            }
        } else if (action==ComponentSelectable.FUNCTION_ZOOM){
            this.x.set(this.x.get() + deltaX);
            this.y.set(this.y.get() + deltaY);
            this.width.set(this.width.get() + deltaY);
            this.height.set(this.height.get() + deltaY);
        } else if (action==ComponentSelectable.FUNCTION_MOVE_CHAMBER){
            // Moves the chamber without changing its size.
            this.x.set(this.x.get() + deltaX);
            this.y.set(this.y.get() + deltaY);
        } else if (action==ComponentSelectable.FUNCTION_WIDTH_TOP){
            // Both width codes change width for either side, so in coupled modes both chambers
            // keep the same width.
            this.width.set(this.width.get() + deltaX);
        } else if (action==ComponentSelectable.FUNCTION_WIDTH_BOTTOM){
            this.width.set(this.width.get() + deltaX);
        } else if (action==ComponentSelectable.FUNCTION_HEIGHT_TOP){
            // A height change of the top chamber shifts the bottom chamber down by the same
            // amount, so it stays attached below the top chamber's bottom edge.
            if (this.side==Chamber.sideTopChamber) {
                this.height.set(this.height.get() + deltaY);
            } else if (this.side==Chamber.sideBottomChamber) {
                this.y.set(this.y.get() + deltaY);
            }
        } else if (action==ComponentSelectable.FUNCTION_HEIGHT_BOTTOM) {
            // Only the bottom chamber's height changes; the top chamber keeps its place and size.
            if (this.side==Chamber.sideBottomChamber) {
                this.height.set(this.height.get() + deltaY);
            }
        }
    }

//-------------------------------------------------------
// Save and Load
//-------------------------------------------------------

    @Override
    public HashMap<String, Object> getState(){
        // Positions and sizes are stored in meters under the keys x, y, width and height, with
        // side and mode as integers.
        HashMap<String, Object> state = new HashMap<>();
        state.put("x",this.x.doubleValue());
        state.put("y",this.y.doubleValue());
        state.put("width",this.width.doubleValue());
        state.put("height",this.height.doubleValue());
        state.put("side",this.side);
        state.put("mode",this.mode.intValue());
        return state;
    }

    /**
     * Positions, the piston's too, are stored relative to the given shift; sizes, side and mode
     * are unchanged.
     */
    @Override
    public HashMap<String, Object> getStateCleaned(double xShift, double yShift){
        // this.getState runs any subclass override, so keys added there, such as pistonPosition,
        // are shifted too; computeIfPresent skips the key when it is absent. Example: x 1.5 with
        // xShift 0.5 is stored as 1.0.
        HashMap<String, Object> state = this.getState();
        state.replace("x",this.x.doubleValue()-xShift);
        state.replace("y",this.y.doubleValue()-yShift);
        state.computeIfPresent("pistonPosition", (key, value) -> (double) value - yShift);
        return state;
    }

//-------------------------------------------------------
// Side Effects on other properties
//-------------------------------------------------------

    @Override
    public void bind() {
        // The properties first take the module's pixel values converted to meters at the current
        // zoom, so both sides agree before they are coupled.
        this.x.set(VTLUtilsLengthConverter.convertPixelsToMeters(this.chamber.xPropertyCustom().get(),experimentBuilder.zoomProperty()));
        this.y.set(VTLUtilsLengthConverter.convertPixelsToMeters(this.chamber.yPropertyCustom().get(),experimentBuilder.zoomProperty()));
        this.width.set(VTLUtilsLengthConverter.convertPixelsToMeters((this.chamber.widthPropertyCustom().get()),experimentBuilder.zoomProperty()));
        this.height.set(VTLUtilsLengthConverter.convertPixelsToMeters((this.chamber.heightPropertyCustom().get()),experimentBuilder.zoomProperty()));

        // Each meter property is then coupled with its module property through the builder, which
        // supplies the zoom for the conversion.
        VTLUtilsLengthConverter.bindPropertyAndModule(this.x,this.chamber.xPropertyCustom(),this.experimentBuilder);
        VTLUtilsLengthConverter.bindPropertyAndModule(this.y,this.chamber.yPropertyCustom(),this.experimentBuilder);
        VTLUtilsLengthConverter.bindPropertyAndModule(this.width,this.chamber.widthPropertyCustom(),this.experimentBuilder);
        VTLUtilsLengthConverter.bindPropertyAndModule(this.height,this.chamber.heightPropertyCustom(),this.experimentBuilder);
    }

    /**
     * Nothing is undone here, so the couplings made by bind stay in place.
     */
    @Override
    public void unbind() {
    }

    @Override
    public void copyProperty(PropertyController propertyController){
        // Other controller types are ignored; only position and size are copied, leaving side,
        // mode and stage id as they are.
        if (propertyController instanceof ChamberProperties){
            ChamberProperties chamberProperties = (ChamberProperties) propertyController;
            this.xProperty().set(chamberProperties.xProperty().get());
            this.yProperty().set(chamberProperties.yProperty().get());
            this.widthProperty().set(chamberProperties.widthProperty().get());
            this.heightProperty().set(chamberProperties.heightProperty().get());
        }
    }

    @Override
    public Object getTargetObject() {
        // The chamber module this form edits; for an object from the no-argument constructor it
        // stays null until setUpFromFile.
        return chamber;
    }

//-------------------------------------------------------
// Save File
//-------------------------------------------------------

    @Override
    public void saveTxtFile(PrintWriter experimentWriter) {
        // Fields are written in the order stage id, name, x, y, width, height, mode, side, which
        // readTxtFile reads back line by line.
        experimentWriter.println("   stage id                       : " + this.stageID.get());
        experimentWriter.println("   chamber name                   : " + this.name.get());
        experimentWriter.println("   x [m]                          : " + this.x.get());
        experimentWriter.println("   y [m]                          : " + this.y.get());
        experimentWriter.println("   width [m]                      : " + this.width.get());
        experimentWriter.println("   height [m]                     : " + this.height.get());
        experimentWriter.println("   mode                           : " + this.mode.get());
        experimentWriter.println("   side                           : " + this.side);
    }

    @Override
    public void readTxtFile(BufferedReader bufferedReader, ExperimentBuilder experimentBuilder, double fileVersion) throws IOException {
        // Reads the fields in the order saveTxtFile writes them; a line read out of order would
        // put a value into the wrong field.
        this.stageID.set(parseTxtFileToInteger(bufferedReader));
        this.name.set(parseTxtFileToString(bufferedReader));
        this.x.set(parseTxtFileToDouble(bufferedReader));
        this.y.set(parseTxtFileToDouble(bufferedReader));
        this.width.set(parseTxtFileToDouble(bufferedReader));
        this.height.set(parseTxtFileToDouble(bufferedReader));
        this.mode.set(parseTxtFileToInteger(bufferedReader));
        this.side = parseTxtFileToInteger(bufferedReader);
        // The builder is set here because the no-argument constructor used for loading leaves it
        // unset.
        this.experimentBuilder = experimentBuilder;
    }

    /**
     * Call after readTxtFile: it attaches the module and binds mode and stage id to the shared
     * properties, so the values read for these two are replaced by the bound ones.
     */
    public void setUpFromFile(Chamber chamber,IntegerProperty mode,IntegerProperty stageId){
        this.chamber = chamber;
        this.mode.bind(mode);
        this.stageIDProperty().bind(stageId);
    }

//-------------------------------------------------------
// Property Getter and Setter
//-------------------------------------------------------

    public DoubleProperty xProperty() {
        return x;
    }

    public DoubleProperty yProperty() {
        return y;
    }

    public DoubleProperty widthProperty() {
        return width;
    }

    public DoubleProperty heightProperty() {
        return height;
    }

    /**
     * Exposes the inherited stage id property, which setUpFromFile binds.
     */
    public IntegerProperty stageIDProperty() {return stageID;}

    public IntegerProperty modeProperty() {
        return mode;
    }

    /**
     * Side is a plain int, fixed by the constructor or by readTxtFile.
     */
    public int getSide() {
        return side;
    }

}
