/*
 * Edits and applies the settings of a chamber with a piston in the experiment builder:
 * temperature, heater, piston mode, position, pressure and mass, and the two transition modes.
 * Each setting is a JavaFX property tied to a control in the loaded FXML pane; bind() pushes the
 * properties into the target ChamberWithPiston and unbind() releases them. The piston position is
 * kept as an offset in meters from a chamber edge, and is turned into an absolute coordinate for
 * the state map and the piston drawing. The full constructor and setUpFromFile both register
 * bindings before validators, because the validators and the volume binding use the controls and
 * properties wired first. saveTxtFile and readTxtFile write and read the same fixed sequence of
 * lines, with version checks for older files.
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

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import vtl2.backend.config.uiConfigModules.UIConfigModules;
import vtl2.backend.config.uiConfigWindowsBuilder.uiConfigInputControls.UIConfigDataValidators;
import vtl2.backend.config.uiConfigWindowsBuilder.uiConfigInputControls.UIConfigToolTips;
import vtl2.backend.ui_components.modules.ComponentSelectable;
import vtl2.backend.ui_components.modules.modules.moduleChambers.Chamber;
import vtl2.backend.ui_components.modules.modules.moduleChambers.ChamberWithPiston;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.PropertyController;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.moduleProperties.ModuleProperties;
import vtl2.backend.ui_controllers.windows.builder.ExperimentBuilder;
import vtl2.backend.utils.VTLUtilsDataValidators;
import vtl2.backend.utils.VTLUtilsLengthConverter;

/**
 * Extends the general chamber controller, whose y, height, width, side, stageID, error and
 * experimentBuilder members are used throughout to place the piston and to gate editing on stage
 * 1.
 */
public class ChamberWithPistonProperties extends ChamberProperties implements ModuleProperties {

    //----------------------------------------------------------------------------------------------------------------//
    // FIELDS                                                                                                         //
    //----------------------------------------------------------------------------------------------------------------//

    // TARGET //
    private ChamberWithPiston chamberWithPiston;

    // PATH //
    private static final String path = "/vtl2/frontend/windows_and_panes/builderWindows/ui_panes/properties/chamberWithPiston_properties.fxml";

    // PROPERTIES //
    final DoubleProperty temperature = new SimpleDoubleProperty(300.0);
    /**
     * The initial values below stay in effect for older files that lack the matching line, since
     * readTxtFile skips those reads.
     */
    final StringProperty temperatureTransition = new SimpleStringProperty("Sharp transition");
    final BooleanProperty heatingOn = new SimpleBooleanProperty(false);
    final DoubleProperty heaterRate = new SimpleDoubleProperty(100.0);
    /**
     * Offset of the piston from a chamber edge in meters. It stays 0.0 until initializeParameters
     * sets it to half the chamber height, and it is clamped to the range from CHAMBER_MIN_SIZE up
     * to height.
     */
    final DoubleProperty pistonYCoordinate = new SimpleDoubleProperty();
    /**
     * The value "Fixed position" is the only one the bindings test for. Any other mode counts as
     * free movement once past stage 1.
     */
    final StringProperty pistonMode = new SimpleStringProperty("Free movement");
    final DoubleProperty pistonPressure = new SimpleDoubleProperty(1000.0);
    final DoubleProperty pistonMass = new SimpleDoubleProperty(2.0);
    final StringProperty pressureTransition = new SimpleStringProperty("Smooth transition");
    /**
     * Derived piston volume. It is only bound when the pane has a volume field.
     */
    final DoubleProperty volumePiston = new SimpleDoubleProperty(1.0);

    // FXML ELEMENTS //
    @FXML
    TextField
            tfX,
            tfY,
            tfWidth,
            tfDepthEqualsWidth,
            tfHeight,
            tfDepth,
            tfTemperature,
            tfPistonYCoordinate,
            tfPistonPressure,
            tfHeaterRate,
            tfPistonMass,
            tfVolumePiston,
            tfVolumePistonEdit;

    /**
     * Choice box values are read directly in getState and in the piston bindings, so they must
     * match the strings compared there.
     */
    @FXML
    ChoiceBox<String>
            cbTemperatureTransition,
            cbPressureTransition,
            cbPistonMode;

    @FXML
    CheckBox
            cbHeatingOn,
            cbCustomDepth;

    /**
     * The constructor appends the side and unit to this label's FXML text.
     */
    @FXML
    Label
            labelPistonYCoordinate;

    //----------------------------------------------------------------------------------------------------------------//
    // CONSTRUCTORS                                                                                                   //
    //----------------------------------------------------------------------------------------------------------------//

    public ChamberWithPistonProperties(ChamberWithPiston chamberWithPiston, IntegerProperty mode, int side, IntegerProperty stageID, ExperimentBuilder experimentBuilder) {
        // The superclass receives the FXML path together with the target chamber and the shared
        // builder.
        super(chamberWithPiston, mode, side, stageID, path, experimentBuilder);
        // The target must be stored before initialize(), because initializeParameters reads the
        // chamber's height from it.
        this.chamberWithPiston = chamberWithPiston;
        // Runs bindings, then validators, then the starting piston position.
        initialize();
    }


    /**
     * Creates a new controller for another chamber, then takes its setting values from an existing
     * controller.
     */
    public ChamberWithPistonProperties(ChamberWithPiston chamberWithPiston, IntegerProperty mode, int side, IntegerProperty stageID, ExperimentBuilder experimentBuilder, ChamberWithPistonProperties chamberWithPistonProperties) {
        // The copy runs after full initialisation.
        this(chamberWithPiston, mode, side, stageID, experimentBuilder);
        //copy the chamberPiston properties
        copyProperty(chamberWithPistonProperties);
    }

    /**
     * Leaves the target and controls unset; setUpFromFile must be called before the controller is
     * used.
     */
    public ChamberWithPistonProperties() {
        //necessary for loading from file
        super();
    }

    //----------------------------------------------------------------------------------------------------------------//
    // METHODS                                                                                                        //
    //----------------------------------------------------------------------------------------------------------------//

    /**
     * Sets up the Piston Chamber Controller as desired.
     */
    @Override
    protected void initialize() {
        // Bindings come first so that the validators and the volume binding find their controls
        // already linked. The piston position is set last so the bound field shows it at once.
        registerInternalBindings();
        registerDataValidators();
        initializeParameters();
    }

    protected void initializeParameters() {
        // Half the chamber's custom pixel height, converted to meters at the current zoom. For
        // example, 200 px becomes 100 px before conversion.
        pistonYCoordinate.set(VTLUtilsLengthConverter.convertPixelsToMeters(chamberWithPiston.heightPropertyCustom().divide(2).get(), experimentBuilder.zoomProperty()));
    }

    @Override
    protected void registerDataValidators() {
        // Validators for the inherited geometry fields are attached first.
        super.registerDataValidators();

        // Each flag tracks whether one field holds a legal value, and all of them feed the error
        // binding at the end.
        BooleanProperty boolTemp = new SimpleBooleanProperty();
        BooleanProperty boolRate = new SimpleBooleanProperty();
        BooleanProperty boolPistonPosition = new SimpleBooleanProperty();
        BooleanProperty boolPistonPressure = new SimpleBooleanProperty();
        BooleanProperty boolPistonMass = new SimpleBooleanProperty();
        // This flag starts true because its validator is only attached once the volume field gains
        // focus, so an untouched field does not raise an error.
        BooleanProperty boolVolPiston = new SimpleBooleanProperty(true);

        // Depth is a scene-wide setting, so its flag belongs to the scene properties and is not
        // part of this controller's error.
        VTLUtilsDataValidators.attachNumericalValidator(tfDepth, UIConfigDataValidators.SCENE_CUSTOM_DEPTH, experimentBuilder.sceneProperties.boolDepth);
        VTLUtilsDataValidators.attachNumericalValidator(tfTemperature, UIConfigDataValidators.CHAMBER_HEAT_BATH_TEMPERATURE, boolTemp);
        VTLUtilsDataValidators.attachNumericalValidator(tfHeaterRate, UIConfigDataValidators.CHAMBER_HEAT_BATH_RATE, boolRate);
        VTLUtilsDataValidators.attachNumericalValidator(tfPistonYCoordinate, UIConfigDataValidators.CHAMBER_PISTON_POSITION, boolPistonPosition);
        VTLUtilsDataValidators.attachNumericalValidator(tfPistonPressure, UIConfigDataValidators.CHAMBER_PISTON_PRESSURE, boolPistonPressure);
        VTLUtilsDataValidators.attachNumericalValidator(tfPistonMass, UIConfigDataValidators.CHAMBER_PISTON_MASS, boolPistonMass);

        //for handling volume in edit field
        if (tfVolumePiston != null) {
            // Volume is width times piston offset times depth, where depth is the custom depth if
            // enabled and otherwise the width. For example, width 0.5, offset 0.2 and no custom
            // depth give 0.5*0.5*0.2 = 0.05; with custom depth 0.3 the result is 0.5*0.2*0.3 =
            // 0.03.
            volumePiston.bind(Bindings.createDoubleBinding(() -> experimentBuilder.sceneProperties.customDepthOn.get() ? width.get() * pistonYCoordinate.get() * experimentBuilder.sceneProperties.depth.get() : width.get() * width.get() * pistonYCoordinate.get(),
                    width,
                    pistonYCoordinate,
                    experimentBuilder.sceneProperties.depth,
                    experimentBuilder.sceneProperties.customDepthOn));


            DecimalFormat df1 = new DecimalFormat("0.000000##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
            DecimalFormat df2 = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
            // A maximum of 340 fraction digits lets df2 keep every digit that df1 left, so nothing
            // more is rounded.
            df2.setMaximumFractionDigits(340);

            // Formats in two passes, both in English format, so Double.parseDouble reads each text
            // in any default locale. df1 rounds to at most eight fractional digits. Reparsing and
            // reformatting with df2 then drops trailing zeros, so the listener can read it back.
            tfVolumePiston.textProperty().bind(Bindings.createObjectBinding(() -> df2.format(Double.parseDouble(df1.format(volumePiston.get()))), volumePiston));

            // A one-element list serves as a mutable holder that the lambdas below can change. It
            // keeps the volume text from which the next change is measured.
            ArrayList<String> buffer = new ArrayList<>();
            buffer.add("1");

            // Turns a typed volume into a piston move. The change in volume is divided by the
            // cross-section area to get a shift in meters, which is sent to the builder as a
            // vertical drag in pixels.
            ChangeListener<String> listener = (obsValue, oldValue, newValue) -> {
                // The reference starts as the displayed volume and is replaced by the previous
                // typed text only if that text was legal. A half-typed or empty old value
                // therefore falls back to the shown volume.
                buffer.set(0, tfVolumePiston.getText());
                if (VTLUtilsDataValidators.checkLegality(oldValue, UIConfigDataValidators.CHAMBER_VOLUME_START)) {
                    buffer.set(0, oldValue);
                }

                // Illegal new text moves nothing. Only the validator flag reflects it.
                if (VTLUtilsDataValidators.checkLegality(newValue, UIConfigDataValidators.CHAMBER_VOLUME_START)) {

                    // Example: width 0.5 and no custom depth give an area of 0.25. A change from
                    // 0.05 to 0.075 then gives a shift of 0.025 / 0.25 = 0.1 m.
                    double shift = (Double.parseDouble(newValue) - Double.parseDouble(buffer.get(0))) / (width.get() * (experimentBuilder.sceneProperties.customDepthOn.get() ? experimentBuilder.sceneProperties.depth.get() : width.get()));
                    // The x shift is zero. The function code depends on the side, and
                    // updateThisStage adds shiftY to the offset for both of these codes, so a
                    // larger volume raises the offset.
                    experimentBuilder.handleDrag(0, VTLUtilsLengthConverter.convertMetersToPixels(shift, experimentBuilder.zoomProperty()), side == Chamber.sideTopChamber ? ComponentSelectable.FUNCTION_CUSTOM_TOP_PISTON_TF : ComponentSelectable.FUNCTION_CUSTOM_BOTTOM_PISTON, false);
                    // If the move leaves any module in an illegal state, the same drag is applied
                    // with the opposite sign to restore the earlier layout.
                    if (!experimentBuilder.checkGlobalLegality()) {
                        experimentBuilder.handleDrag(0, -VTLUtilsLengthConverter.convertMetersToPixels(shift, experimentBuilder.zoomProperty()), side == Chamber.sideTopChamber ? ComponentSelectable.FUNCTION_CUSTOM_TOP_PISTON_TF : ComponentSelectable.FUNCTION_CUSTOM_BOTTOM_PISTON, false);
                    }
                }
            };

            // The listener works only on the hidden edit field. The display field stays bound to
            // the computed volume and cannot be typed into.
            tfVolumePistonEdit.textProperty().addListener(listener);

            // Focus on the display field swaps in the editable copy on top of it.
            tfVolumePiston.focusedProperty().addListener((obs, oldValue, newValue) -> {
                if (newValue) {
                    tfVolumePistonEdit.textProperty().unbind();
                    // The listener is removed while the copy is seeded with the current text, so
                    // the seeding does not count as an edit and trigger a drag.
                    tfVolumePistonEdit.textProperty().removeListener(listener);
                    // Seeds the reference with the displayed volume, so the first keystroke is
                    // measured from the volume currently shown.
                    buffer.set(0, tfVolumePiston.getText());
                    tfVolumePistonEdit.textProperty().set(tfVolumePiston.getText());
                    tfVolumePistonEdit.textProperty().addListener(listener);
                    tfVolumePistonEdit.setVisible(true);
                    tfVolumePistonEdit.requestFocus();

                    // From this point the volume flag follows the edit field's text.
                    VTLUtilsDataValidators.attachNumericalValidator(tfVolumePistonEdit, UIConfigDataValidators.CHAMBER_VOLUME_START, boolVolPiston);
                }
            });
            // Losing focus hides the edit copy, and the display field shows the recomputed volume
            // again.
            tfVolumePistonEdit.focusedProperty().addListener((obs, oldValue, newValue) -> {
                if (!newValue) {
                    tfVolumePistonEdit.textProperty().unbind();
                    tfVolumePistonEdit.setVisible(false);
                }
            });
        }
        // The error is true when any of the six flags is false.
        error.bind(boolTemp.and(boolVolPiston).and(boolRate).and(boolPistonPosition).and(boolPistonPressure).and(boolPistonMass).not());
    }

    /**
     * Registers all bindings required for the chamber properties.
     */
    @Override
    protected void registerInternalBindings() {
        // Inherited controls are wired first, because the depth-equals-width field below mirrors
        // the inherited width field.
        super.registerInternalBindings();

        //SETTING THE FXML ELEMENTS
        labelPistonYCoordinate.setText(labelPistonYCoordinate.getText() + " " + (side == Chamber.sideTopChamber ? "bottom" : "top") + " [m]");

        //BINDING CONTROL ELEMENTS
        VTLUtilsDataValidators.bindPropertyAndTextField(temperature, tfTemperature);
        // These helpers link each property to its text field, so typed values reach the property.
        VTLUtilsDataValidators.bindPropertyAndTextField(heaterRate, tfHeaterRate);
        VTLUtilsDataValidators.bindPropertyAndTextField(pistonPressure, tfPistonPressure);
        VTLUtilsDataValidators.bindPropertyAndTextField(pistonMass, tfPistonMass);
        // Unlike the plain bindings, this one also receives the builder and the side-specific
        // piston function, the same pair the volume listener passes to handleDrag.
        VTLUtilsDataValidators.bindPropertyAndTextField(pistonYCoordinate, tfPistonYCoordinate, experimentBuilder, VTLUtilsDataValidators.BIND_PROPERTY_AND_TEXT_FIELD_Y_VALUE, side == Chamber.sideTopChamber ? ComponentSelectable.FUNCTION_CUSTOM_TOP_PISTON_TF : ComponentSelectable.FUNCTION_CUSTOM_BOTTOM_PISTON);
        // Depth belongs to the shared scene properties, so editing it here affects every module
        // that reads the scene depth.
        VTLUtilsDataValidators.bindPropertyAndTextField(experimentBuilder.sceneProperties.depth, tfDepth);

        cbHeatingOn.selectedProperty().bindBidirectional(heatingOn);
        cbHeatingOn.setTooltip(UIConfigToolTips.TOOLTIP_CHECK_BOX_HEATING_ON);

        cbTemperatureTransition.valueProperty().bindBidirectional(temperatureTransition);
        // Transition modes can only be chosen after stage 1; on stage 1 they are locked.
        cbTemperatureTransition.disableProperty().bind(stageID.isEqualTo(1));
        cbTemperatureTransition.setTooltip(UIConfigToolTips.TOOLTIP_CHOICE_BOX_TEMPERATURE_TRANSITION);

        cbPistonMode.valueProperty().bindBidirectional(pistonMode);
        // The offset field is editable only when the piston is fixed or the builder is on stage 1.
        // This is the same condition bind() uses to decide where the piston is drawn.
        tfPistonYCoordinate.disableProperty().bind(cbPistonMode.valueProperty().isNotEqualTo("Fixed position").and(stageID.isNotEqualTo(1)));
        cbPistonMode.setTooltip(UIConfigToolTips.TOOLTIP_CHOICE_BOX_PISTON_MODE);

        cbPressureTransition.valueProperty().bindBidirectional(pressureTransition);
        cbPressureTransition.disableProperty().bind(stageID.isEqualTo(1));
        cbPressureTransition.setTooltip(UIConfigToolTips.TOOLTIP_CHOICE_BOX_PRESSURE_TRANSITION);

        // The custom-depth box edits the scene-wide flag in both directions.
        cbCustomDepth.selectedProperty().bindBidirectional(experimentBuilder.sceneProperties.customDepthOn);
        tfDepth.disableProperty().bind(experimentBuilder.sceneProperties.customDepthOn.not());
        cbCustomDepth.setTooltip(UIConfigToolTips.TOOLTIP_CHECK_BOX_CUSTOM_DEPTH);

        // When custom depth is off, a read-only copy of the width appears in place of the depth
        // field, because the depth then equals the width.
        tfDepthEqualsWidth.textProperty().bind(tfWidth.textProperty());
        tfDepthEqualsWidth.setDisable(true);
        tfDepthEqualsWidth.visibleProperty().bind(experimentBuilder.sceneProperties.customDepthOn.not());
        tfDepth.visibleProperty().bind(experimentBuilder.sceneProperties.customDepthOn);

        // This binding replaces the earlier one based on customDepthOn, because a JavaFX property
        // holds one binding at a time. Only the stage test now decides whether the field is
        // enabled, while its visibility still follows customDepthOn.
        tfDepth.disableProperty().bind(stageID.isNotEqualTo(1));
        cbCustomDepth.disableProperty().bind(stageID.isNotEqualTo(1));

        // The volume edit field may be absent from the loaded layout, which is why it is checked
        // for null here and in the validator setup.
        if (tfVolumePistonEdit != null) {
            tfVolumePistonEdit.setVisible(false);
        }
    }

    /**
     * Updates the properties when the module is moved at the first stage.
     *
     * @param shiftX shift in the x-direction in pixels.
     * @param shiftY shift in the y-direction in pixels.
     */
    @Override
    public void updateStageOne(double shiftX, double shiftY, int lastAction) {
        // Inherited geometry updates run first. Only a zoom action also offsets the piston, by
        // shiftX.
        super.updateStageOne(shiftX, shiftY, lastAction);

        if (lastAction == ComponentSelectable.FUNCTION_ZOOM) {
            pistonYCoordinate.set(pistonYCoordinate.get() + shiftX);
        }
    }

    /**
     * After a scale action on the matching side, clamps the offset into the range from
     * CHAMBER_MIN_SIZE to height. Other action and side pairs leave the offset untouched.
     */
    @Override
    public void updateOverAllStages(double shiftX, double shiftY, int lastAction) {

        //keep the piston between the minimum chamber size and the chamber height
        if (lastAction == ComponentSelectable.FUNCTION_SCALE_TOP_LEFT && side == Chamber.sideTopChamber) {
            // Example: with height 0.4, an offset of 0.5 becomes 0.4, and an offset below the
            // minimum becomes the minimum.
            if (pistonYCoordinate.get() <= UIConfigModules.CHAMBER_MIN_SIZE.get()) {
                pistonYCoordinate.set(UIConfigModules.CHAMBER_MIN_SIZE.get());
            }
            if (pistonYCoordinate.get() >= height.get()) {
                pistonYCoordinate.set(height.get());
            }

        } else if (lastAction == ComponentSelectable.FUNCTION_SCALE_BOTTOM_LEFT && side == Chamber.sideBottomChamber) {
            // This branch checks the upper bound first. If height is below the minimum, the offset
            // therefore ends at the minimum here, whereas the other branches end at height.
            if (pistonYCoordinate.get() >= height.get()) {
                pistonYCoordinate.set(height.get());
            }
            if (pistonYCoordinate.get() <= UIConfigModules.CHAMBER_MIN_SIZE.get()) {
                pistonYCoordinate.set(UIConfigModules.CHAMBER_MIN_SIZE.get());
            }
        } else if (lastAction == ComponentSelectable.FUNCTION_SCALE_TOP_RIGHT && side == Chamber.sideTopChamber) {
            if (pistonYCoordinate.get() <= UIConfigModules.CHAMBER_MIN_SIZE.get()) {
                pistonYCoordinate.set(UIConfigModules.CHAMBER_MIN_SIZE.get());
            }
            if (pistonYCoordinate.get() >= height.get()) {
                pistonYCoordinate.set(height.get());
            }

        } else if (lastAction == ComponentSelectable.FUNCTION_SCALE_BOTTOM_RIGHT && side == Chamber.sideBottomChamber) {
            if (pistonYCoordinate.get() <= UIConfigModules.CHAMBER_MIN_SIZE.get()) {
                pistonYCoordinate.set(UIConfigModules.CHAMBER_MIN_SIZE.get());
            }
            if (pistonYCoordinate.get() >= height.get()) {
                pistonYCoordinate.set(height.get());
            }

        } else if (lastAction == ComponentSelectable.FUNCTION_SCALE_BOTTOM_RIGHT && side == Chamber.sideTopChamber) {
            if (pistonYCoordinate.get() <= UIConfigModules.CHAMBER_MIN_SIZE.get()) {
                pistonYCoordinate.set(UIConfigModules.CHAMBER_MIN_SIZE.get());
            }
            if (pistonYCoordinate.get() >= height.get()) {
                pistonYCoordinate.set(height.get());
            }

        } else if (lastAction == ComponentSelectable.FUNCTION_SCALE_BOTTOM_LEFT && side == Chamber.sideTopChamber) {
            if (pistonYCoordinate.get() <= UIConfigModules.CHAMBER_MIN_SIZE.get()) {
                pistonYCoordinate.set(UIConfigModules.CHAMBER_MIN_SIZE.get());
            }
            if (pistonYCoordinate.get() >= height.get()) {
                pistonYCoordinate.set(height.get());
            }

        } else if (lastAction == ComponentSelectable.FUNCTION_SCALE_TOP && side == Chamber.sideTopChamber) {
            if (pistonYCoordinate.get() <= UIConfigModules.CHAMBER_MIN_SIZE.get()) {
                pistonYCoordinate.set(UIConfigModules.CHAMBER_MIN_SIZE.get());
            }
            if (pistonYCoordinate.get() >= height.get()) {
                pistonYCoordinate.set(height.get());
            }

        } else if (lastAction == ComponentSelectable.FUNCTION_SCALE_BOTTOM && side == Chamber.sideBottomChamber) {
            if (pistonYCoordinate.get() <= UIConfigModules.CHAMBER_MIN_SIZE.get()) {
                pistonYCoordinate.set(UIConfigModules.CHAMBER_MIN_SIZE.get());
            }
            if (pistonYCoordinate.get() >= height.get()) {
                pistonYCoordinate.set(height.get());
            }
        }


    }

    /**
     * Applies piston moves made on this stage, and only for the piston that belongs to this
     * chamber's side.
     */
    @Override
    public void updateThisStage(double shiftX, double shiftY, int lastAction) {

        // A mouse drag of the top piston subtracts shiftY, while the text-field variant below adds
        // it.
        if (lastAction == ComponentSelectable.FUNCTION_CUSTOM_TOP_PISTON && side == Chamber.sideTopChamber) {
            pistonYCoordinate.set(pistonYCoordinate.get() - shiftY);
        } else if (lastAction == ComponentSelectable.FUNCTION_CUSTOM_TOP_PISTON_TF && side == Chamber.sideTopChamber) {
            pistonYCoordinate.set(pistonYCoordinate.get() + shiftY);

        } else if (lastAction == ComponentSelectable.FUNCTION_CUSTOM_BOTTOM_PISTON && side == Chamber.sideBottomChamber) {
            pistonYCoordinate.set(pistonYCoordinate.get() + shiftY);
        }
    }

    /**
     * The offset is legal within the closed range from CHAMBER_MIN_SIZE to height; both end values
     * pass.
     */
    @Override
    public boolean checkLocalLegality() {

        // Once the offset checks pass, the result is decided by the inherited geometry checks.
        if (pistonYCoordinate.get() > height.get()) {
            return false;
        }

        if (pistonYCoordinate.get() < UIConfigModules.CHAMBER_MIN_SIZE.get()) {
            return false;
        }

        return super.checkLocalLegality();
    }

    /**
     * Adds the piston and heating settings to the inherited state map for the simulation.
     */
    @Override
    public HashMap<String, Object> getState() {
        HashMap<String, Object> state = super.getState();

        state.put("external_temperature", temperature.doubleValue());
        state.put("temperature_transition", temperatureTransition.getValue());
        // Heating is stored as 1.0 or 0.0 rather than as a boolean.
        state.put("heat_exchange", heatingOn.getValue() ? 1.0 : 0.0);
        state.put("heater_rate", heaterRate.doubleValue());
        if (side == Chamber.sideTopChamber) {
            // The top chamber measures the offset down from its lower edge, and the bottom chamber
            // measures it up from y. Example: with y 1.0, height 0.4 and offset 0.1, the top gives
            // 1.3 and the bottom gives 1.1. Any other side value adds no pistonPosition key.
            state.put("pistonPosition", y.add(height).subtract(pistonYCoordinate).getValue().doubleValue());
        } else if (side == Chamber.sideBottomChamber) {
            state.put("pistonPosition", pistonYCoordinate.add(y).getValue().doubleValue());
        }
        state.put("piston_mode", pistonMode.getValue());
        state.put("external_pressure", pistonPressure.getValue().doubleValue());
        state.put("mass", pistonMass.getValue().doubleValue());
        // This reads the choice box rather than the property; the two are bound in both
        // directions.
        state.put("pressure_transition", cbPressureTransition.getValue());
        state.put("class_path", "vtl2.backend.ui_components.modules.modules.moduleChambers.ChamberWithPiston");

        return state;
    }

    /**
     * Binds the target chamber's piston drawing and physical settings to this controller, after
     * the inherited bindings.
     */
    @Override
    public void bind() {
        super.bind();
        if (side == Chamber.sideBottomChamber) {
            // A free piston past stage 1 is drawn at the chamber's far edge, y plus height.
            // Otherwise it is drawn at y plus the offset. Zoom is listed as a dependency, so the
            // pixel position updates when zoom changes.
            chamberWithPiston.pistonYProperty().bind(Bindings.createObjectBinding(() -> cbPistonMode.valueProperty().isNotEqualTo("Fixed position").and(stageID.isNotEqualTo(1)).get() ? VTLUtilsLengthConverter.convertMetersToPixels(y.add(height), experimentBuilder.zoomProperty()).get() : VTLUtilsLengthConverter.convertMetersToPixels(y.add(pistonYCoordinate), experimentBuilder.zoomProperty()).get(),
                    cbPistonMode.valueProperty(),
                    stageID,
                    y,
                    pistonYCoordinate,
                    height,
                    experimentBuilder.zoomProperty()));
        }
        if (side == Chamber.sideTopChamber) {
            // A free piston on the top chamber is drawn at y. A fixed piston, or any piston on
            // stage 1, is drawn at the edge minus the offset, matching the value in getState.
            chamberWithPiston.pistonYProperty().bind(Bindings.createObjectBinding(() -> cbPistonMode.valueProperty().isNotEqualTo("Fixed position").and(stageID.isNotEqualTo(1)).get() ? VTLUtilsLengthConverter.convertMetersToPixels(y, experimentBuilder.zoomProperty()).get() : VTLUtilsLengthConverter.convertMetersToPixels(y.add(height).subtract(pistonYCoordinate), experimentBuilder.zoomProperty()).get(),
                    cbPistonMode.valueProperty(),
                    stageID,
                    y,
                    pistonYCoordinate,
                    height,
                    experimentBuilder.zoomProperty()));
        }
        // The piston is enabled exactly when it is fixed or the stage is 1, which is the negation
        // of the free-movement test.
        chamberWithPiston.getPiston().enabledProperty().bind(cbPistonMode.valueProperty().isNotEqualTo("Fixed position").and(stageID.isNotEqualTo(1)).not());

        chamberWithPiston.temperatureProperty().bind(temperature);
        chamberWithPiston.heaterRateProperty().bind(heaterRate);
        chamberWithPiston.heatingOnProperty().bind(heatingOn);
        chamberWithPiston.pistonModeProperty().bind(pistonMode);
        chamberWithPiston.temperatureTransitionProperty().bind(temperatureTransition);
        chamberWithPiston.pistonPressureProperty().bind(pistonPressure);
        chamberWithPiston.pistonMassProperty().bind(pistonMass);
        chamberWithPiston.pressureTransitionProperty().bind(pressureTransition);


    }


    /**
     * Method to unbind all bound properties.
     */
    @Override
    public void unbind() {
        // Releases every binding made in bind(); the values last pushed stay on the chamber.
        chamberWithPiston.pistonYProperty().unbind();
        chamberWithPiston.getPiston().enabledProperty().unbind();
        // After unbinding, the piston is left enabled whatever the mode was.
        chamberWithPiston.getPiston().enabledProperty().set(true);

        chamberWithPiston.temperatureProperty().unbind();
        chamberWithPiston.heaterRateProperty().unbind();
        chamberWithPiston.heatingOnProperty().unbind();
        chamberWithPiston.pistonModeProperty().unbind();
        chamberWithPiston.temperatureTransitionProperty().unbind();
        chamberWithPiston.pistonPressureProperty().unbind();
        chamberWithPiston.pistonMassProperty().unbind();
        chamberWithPiston.pressureTransitionProperty().unbind();
    }

    /**
     * Copies current values only, with no bindings. The volume is not copied because it is derived
     * from width, offset and depth.
     */
    @Override
    public void copyProperty(PropertyController propertyController) {
        if (propertyController instanceof ChamberWithPistonProperties) {
            ChamberWithPistonProperties chamberWithPistonProperties = (ChamberWithPistonProperties) propertyController;

            this.temperatureProperty().set(chamberWithPistonProperties.temperatureProperty().get());
            this.heaterRateProperty().set(chamberWithPistonProperties.heaterRateProperty().get());
            this.heatingOnProperty().set(chamberWithPistonProperties.heatingOnProperty().get());
            // The raw offset is copied, not an absolute coordinate, so the piston keeps the same
            // distance from its chamber's edge.
            this.pistonPositionYProperty().set(chamberWithPistonProperties.pistonPositionYProperty().get());
            this.pistonPressureProperty().set(chamberWithPistonProperties.pistonPressureProperty().get());
            this.pistonModeProperty().set(chamberWithPistonProperties.pistonModeProperty().get());
            this.temperatureTransitionProperty().set(chamberWithPistonProperties.temperatureTransitionProperty().get());
            this.pistonMassProperty().set(chamberWithPistonProperties.pistonMassProperty().get());
            this.pressureTransitionProperty().set(chamberWithPistonProperties.pressureTransition.get());
            // Only ChamberWithPistonProperties sources are copied, and any other controller is
            // ignored.
        }
    }

    /**
     * Returns the chamber this pane edits; it is null for a controller made by the no-argument
     * constructor until setUpFromFile runs.
     */
    @Override
    public Object getTargetObject() {
        return chamberWithPiston;
    }

    //----------------------------------------------------------------------------------------------------------------//
    // GETTERS AND SETTERS                                                                                            //
    //----------------------------------------------------------------------------------------------------------------//

    /**
     * Returns the temperature property of PistonChamber property.
     */
    public DoubleProperty temperatureProperty() {
        return this.temperature;
    }

    /**
     * Returns the heating rate property of PistonChamber property.
     */
    public DoubleProperty heaterRateProperty() {
        return this.heaterRate;
    }

    /**
     * Returns the heatingOn Property of PistonChamber properties.
     */
    public BooleanProperty heatingOnProperty() {
        return heatingOn;
    }

    /**
     * Returns the pistonYCoordinate Property of PistonChamber properties.
     */
    public DoubleProperty pistonPositionYProperty() {
        // Returns the piston offset in meters, even though the getter name differs from the field
        // name.
        return pistonYCoordinate;
    }

    /**
     * Returns the pistonPressure Property of PistonChamber properties.
     */
    public DoubleProperty pistonPressureProperty() {
        return pistonPressure;
    }


    /**
     * Returns the pistonMass Property of PistonChamber properties.
     */
    public DoubleProperty pistonMassProperty() {
        return pistonMass;
    }

    /**
     * Returns the pistonMode Property of PistonChamber properties.
     */
    public StringProperty pistonModeProperty() {
        return pistonMode;
    }

    /**
     * Returns the temperatureTransition Property of PistonChamber properties.
     */
    public StringProperty temperatureTransitionProperty() {
        return temperatureTransition;
    }

    /**
     * Returns the pressureTransition Property of PistonChamber properties.
     */
    public StringProperty pressureTransitionProperty() {
        return pressureTransition;
    }

    /**
     * Writes the opening tags and the inherited lines, then nine lines in the order readTxtFile
     * reads them back. The position is written as the offset, which is the layout that readTxtFile
     * expects from version 1.8 on.
     */
    @Override
    public void saveTxtFile(PrintWriter experimentWriter) {
        experimentWriter.println("<ChamberProperties>");
        experimentWriter.println("<ChamberWithPistonProperties>");
        super.saveTxtFile(experimentWriter);
        experimentWriter.println("   piston mode                    : " + pistonMode.get());
        experimentWriter.println("   piston position [m]            : " + pistonYCoordinate.get());
        experimentWriter.println("   piston pressure [Pa]           : " + pistonPressure.get());
        experimentWriter.println("   piston mass [kg]               : " + pistonMass.get());
        experimentWriter.println("   heating on?                    : " + heatingOn.get());
        experimentWriter.println("   heater rate [1/s]              : " + heaterRate.get());
        experimentWriter.println("   temperature [K]                : " + temperature.get());
        experimentWriter.println("   temperature transition mode    : " + temperatureTransition.get());
        experimentWriter.println("   pressure transition mode       : " + pressureTransition.get());

    }


    /**
     * Reads the inherited lines first, so y and height are already set when older piston positions
     * are converted.
     */
    @Override
    public void readTxtFile(BufferedReader bufferedReader, ExperimentBuilder experimentBuilder, double fileVersion) throws IOException {
        super.readTxtFile(bufferedReader, experimentBuilder, fileVersion);

        pistonMode.set(PropertyController.parseTxtFileToString(bufferedReader));

        // Older files stored an absolute position, which is turned back into an offset. Example:
        // for a top chamber with y 1.0, height 0.4 and stored value 1.3, the offset is 1.0 + 0.4 -
        // 1.3 = 0.1.
        if (fileVersion >= 1.8) {
            pistonYCoordinate.set(PropertyController.parseTxtFileToDouble(bufferedReader));
        } else {
            if (side == Chamber.sideBottomChamber) {
                pistonYCoordinate.set(PropertyController.parseTxtFileToDouble(bufferedReader) - y.get());
            } else if (side == Chamber.sideTopChamber) {
                pistonYCoordinate.set(y.get() + height.get() - PropertyController.parseTxtFileToDouble(bufferedReader));
            }
        }

        pistonPressure.set(PropertyController.parseTxtFileToDouble(bufferedReader));

        // Mass and heater rate lines exist only after version 0.15; older files keep the defaults
        // 2.0 and 100.0.
        if (fileVersion > 0.15) {
            pistonMass.set(PropertyController.parseTxtFileToDouble(bufferedReader));
        }

        heatingOn.set(PropertyController.parseTxtFileToBoolean(bufferedReader));

        if (fileVersion > 0.15) {
            heaterRate.set(PropertyController.parseTxtFileToDouble(bufferedReader));
        }
        temperature.set(PropertyController.parseTxtFileToDouble(bufferedReader));
        temperatureTransition.set(PropertyController.parseTxtFileToString(bufferedReader));
        // Files before version 1.1 have no pressure transition line, so the default stays.
        if (fileVersion >= 1.1) {
            pressureTransition.set(PropertyController.parseTxtFileToString(bufferedReader));
        }
    }

    /**
     * Sets up the properties of an object loaded from a saved file.
     *
     * @param chamberWithPiston - chamber, whose properties will be displayed
     * @param mode              - interaction mode
     * @param stageId           - Id of the stage the pane sits on
     */
    public void setUpFromFile(ChamberWithPiston chamberWithPiston, IntegerProperty mode, IntegerProperty stageId) {
        // Completes a controller made by the no-argument constructor. It stores the target, loads
        // the FXML pane, then wires bindings before validators. initializeParameters is not called
        // here, so the piston offset is not reset to half the chamber height.
        super.setUpFromFile(chamberWithPiston, mode, stageId);
        this.chamberWithPiston = chamberWithPiston;

        initializeUI(path);

        registerInternalBindings();
        registerDataValidators();
    }

}
