/*
 * A placeable emitter that holds the settings for the particles it generates (temperature, mass,
 * permeability factor, mole number, name) along with an id fixed at construction. It draws itself
 * as a bordered square whose size grows with the mole number, whose outer fill follows the
 * temperature, and whose colours all pass through a disable binder driven by the enabled flag.
 * setSelectionProperties sets enabled to true only in stage 1, and markSelected refuses to select
 * while enabled is false, so the stage decides whether the emitter can be picked, dragged or
 * closed. getState and setState round-trip the particle settings through the state map.
 */
package vtl2.backend.ui_components.modules.modules.moduleParticleEmitter;

import java.util.HashMap;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.BlendMode;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;

import vtl2.backend.config.uiConfigModules.UIConfigModules;
import vtl2.backend.ui_components.buttons.specialButtons.specialButtons1.ButtonMouseDrag;
import vtl2.backend.ui_components.modules.ComponentWithToolTip;
import vtl2.backend.utils.VTLUtilsLengthConverter;
import vtl2.backend.utils.vtlUtilsColors.VTLUtilsDisableColorBinder;
import vtl2.backend.utils.vtlUtilsColors.VTLUtilsTemperatureColorProperty;

/***
 * Represents a "Particle Emitter" component within the simulation.
 * It holds the properties of the particles it generates,
 * such as temperature, mass, and permeability.
 */
public class ParticleEmitter extends vtl2.backend.ui_components.modules.modules.Module implements ComponentWithToolTip {
    private ButtonMouseDrag dragButton; // The drag button for moving the particle emitter

    /**
     * Passed to each colour binder in draw together with a fill, and checked by markSelected
     * before it allows a selection.
     */
    BooleanProperty enabled = new SimpleBooleanProperty(true);

    DoubleProperty temperature = new SimpleDoubleProperty(300);
    DoubleProperty mass = new SimpleDoubleProperty(14);
    DoubleProperty permeabilityFactor = new SimpleDoubleProperty(1);
    DoubleProperty moleNumber = new SimpleDoubleProperty(1);
    StringProperty particleName = new SimpleStringProperty("Nitrogen gas");

    // Fill color of the inner square.
    ObjectProperty<Color> color = new SimpleObjectProperty<>(Color.BLUE);

    // A unique integer used to specifically identify this particle emitter like a serial number.
    final int uniqueID;

    /***
     * Constructs a new particle emitter.
     * @param xIn input x-position
     * @param yIn input y-position
     * @param zoomFactor global zoom factor
     * @param emitterId unique id of this emitter
     */
    public ParticleEmitter(double xIn, double yIn, DoubleProperty zoomFactor, int emitterId) {
        // The base size from the config seeds the parent, but draw then binds width and height, so
        // these initial values are replaced right away.
        super(xIn,yIn, UIConfigModules.PARTICLE_EMITTER_WIDTH.get(), UIConfigModules.PARTICLE_EMITTER_HEIGHT.get(), zoomFactor);
        initializeDragButtons();
        draw();
        markSelected(false);

        defineToolTip();
        addToolTip();

        // The id is assigned last and never changes; it is not written by getState.
        this.uniqueID = emitterId;
    }

    @Override
    protected void defineState(){
        super.defineState();
        // The keys match those used by getState and setState, with moleNumber stored under
        // "particleNumber" and particleName under "name".
        stateDefinition.put("temperature", "SimpleDoubleProperty");
        stateDefinition.put("mass", "SimpleDoubleProperty");
        stateDefinition.put("permeabilityFactor", "SimpleDoubleProperty");
        stateDefinition.put("particleNumber", "SimpleDoubleProperty");
        stateDefinition.put("name", "SimpleStringProperty");
    }

    @Override
    public HashMap<String, Object> getState() {
        HashMap<String, Object> state = super.getState();
        state.put("temperature", temperature.getValue());
        state.put("mass", mass.getValue());
        state.put("permeabilityFactor", permeabilityFactor.getValue());
        state.put("particleNumber", moleNumber.doubleValue());
        state.put("name", particleName.getValue());
        return state;
    }

    @Override
    public void setState(HashMap<String, Object> state) {
        super.setState(state);
        // Each key must hold exactly this boxed type. A missing numeric key unboxes null and
        // throws NullPointerException, and a wrong type throws ClassCastException. Only the name
        // accepts a missing value, as null.
        temperature.set((Double) state.get("temperature"));
        mass.set((Double) state.get("mass"));
        permeabilityFactor.set((Double) state.get("permeabilityFactor"));
        moleNumber.set((Double) state.get("particleNumber"));
        particleName.set((String)state.get("name"));
    }

    @Override
    public void draw(){

        // Size grows with the square root of the mole number, clamped between 0.5 and 3 times the base size
        width.bind(Bindings.createDoubleBinding(() -> UIConfigModules.PARTICLE_EMITTER_WIDTH.get() * zoomFactor.get() * Math.max(Math.min(Math.sqrt(moleNumber.get()),3),0.5),
                UIConfigModules.PARTICLE_EMITTER_WIDTH, zoomFactor, moleNumber));
        // Worked scale factors: a mole number of 4 gives sqrt 2, so twice the base size; 16 gives
        // 4, clamped to 3; 0.1 gives about 0.32, raised to 0.5. A negative mole number makes sqrt
        // return NaN, which min and max pass through, so the size becomes NaN.
        height.bind(Bindings.createDoubleBinding(() ->  UIConfigModules.PARTICLE_EMITTER_HEIGHT.get() * zoomFactor.get() * Math.max(Math.min(Math.sqrt(moleNumber.get()),3),0.5),
                UIConfigModules.PARTICLE_EMITTER_HEIGHT, zoomFactor, moleNumber));

        //Background
        ObjectProperty<Color> colorBg = new SimpleObjectProperty<Color>(); // Initialize color property
        // The background switches between a fixed selection colour and black whenever isSelected
        // changes.
        colorBg.bind(Bindings.createObjectBinding(() -> isSelected.get() ? Color.color(0.0, 0.5764705882352941, 1.0) : Color.BLACK,
                isSelected)); // Color follows the isSelected property

        // Extending 1 px beyond each edge turns the background into a 1-px frame around the main
        // square, and view order 10 keeps it behind.
        Rectangle background = new Rectangle();
        background.xProperty().bind(x.subtract(1));
        background.yProperty().bind(y.subtract(1));
        background.widthProperty().bind(width.add(2));
        background.heightProperty().bind(height.add(2));
        VTLUtilsDisableColorBinder.bindColorDisable(colorBg, background.fillProperty(), enabled);

        getChildren().add(background);
        background.setViewOrder(10);

        //Main square
        Rectangle rectangle = new Rectangle(0, 0, 0, 0);
        rectangle.xProperty().bind(x);
        rectangle.yProperty().bind(y);
        rectangle.heightProperty().bind(height);
        rectangle.widthProperty().bind(width);
        // The outer square's colour follows the temperature through
        // VTLUtilsTemperatureColorProperty, and its always-true flag is never changed here.
        VTLUtilsDisableColorBinder.bindColorDisable(new VTLUtilsTemperatureColorProperty(temperature, new SimpleBooleanProperty(true), UIConfigModules.WALL_COLOR), rectangle.fillProperty(), enabled);
        getChildren().add(rectangle);
        rectangle.setBlendMode(BlendMode.SRC_OVER);

        //Middle square
        Rectangle rectangle2 = new Rectangle(0, 0, 0, 0);
        // The inner square is inset 5 px on each side, so it is 10 px smaller in each dimension;
        // for example, a 30-px-wide emitter has a 20-px-wide inner square in the emitter's own
        // colour.
        rectangle2.xProperty().bind(x.add(5));
        rectangle2.yProperty().bind(y.add(5));
        rectangle2.heightProperty().bind(height.subtract(10));
        rectangle2.widthProperty().bind(width.subtract(10));
        VTLUtilsDisableColorBinder.bindColorDisable(color, rectangle2.fillProperty(), enabled);
        getChildren().add(rectangle2);
        rectangle2.setBlendMode(BlendMode.SRC_OVER);

        //Circle

        Circle circle = new Circle(x.get() + 1,y.get() + 1, width.get() / 8);
        // The circle marks the top-left corner, offset by 1 px, and follows the emitter as it
        // moves.
        circle.centerXProperty().bind(x.add(1));
        circle.centerYProperty().bind(y.add(1));
        // A fixed radius of 5 replaces the width/8 radius given to the constructor, so the marker
        // does not scale with zoom or mole number.
        circle.radiusProperty().set(5);
        circle.setFill(Color.BLACK);
        getChildren().add(circle);
        circle.setBlendMode(BlendMode.SRC_OVER);

    }

    /***
     * Initializes and configures the drag and close buttons for the particle emitter.
     * It sets their relative positions and adds them to the pane.
     */
    private void initializeDragButtons() {
        // The drag button sits at the centre through bindings, so it stays centred as the size
        // changes with zoom or mole number.
        dragButton = new ButtonMouseDrag(x.add(width.divide(2)), y.add(height.divide(2)), FUNCTION_MOVE);
        getChildren().add(dragButton);
        dragButton.setViewOrder(-1);

        // The close button sits at the top-right corner, lifted above the top edge by its own
        // height.
        buttonClose.layoutXProperty().bind(x.add(width));
        buttonClose.layoutYProperty().bind(y.subtract(buttonClose.heightProperty()));
        getChildren().add(buttonClose);
    }

    @Override
    public void addToolTip(){
        Tooltip.install(this, tooltip);
    }
    @Override
    public void defineToolTip(){
        // Mass and permeability factor are not shown, so changes to them do not rebuild the text.
        tooltip.textProperty().bind(Bindings.createObjectBinding(() -> "Particle Name: " + particleName.get() + System.lineSeparator() +
                        "X-position [m]: " + VTLUtilsLengthConverter.convertPixelsToMeters(x.get(), zoomFactor) + System.lineSeparator() +
                        "Y-position [m]: " + VTLUtilsLengthConverter.convertPixelsToMeters(y.get(), zoomFactor) + System.lineSeparator() +
                        "Particle generation: " + System.lineSeparator() +
                        "Initial temperature [K]: " + temperature.get() + System.lineSeparator() +
                        "Number of moles: " + moleNumber.get(), x, y, temperature, moleNumber, particleName));
    }

    @Override
    public boolean isSelected() {
        // Selection is read from the drag button's visibility, which matches isSelected only after
        // setSelectionProperties has bound the two together.
        return dragButton.isVisible();
    }

    /***
     * Determines which button is clicked in the mouse event.
     * @param e input mouse event
     * @return an int representing the type of button
     */
    @Override
    public int getMouseEventType(MouseEvent e) {
        // Only a node whose direct parent is a ButtonMouseDrag counts as a button hit; a click on
        // the squares or on a more deeply nested node returns FUNCTION_NULL.
        if (e.getPickResult().getIntersectedNode().getParent() instanceof ButtonMouseDrag) { // Extract the function associated with the clicked button
            return ((ButtonMouseDrag) e.getPickResult().getIntersectedNode().getParent()).getFunction();
        }
        else return FUNCTION_NULL;
    }

    /***
     * Marks this particle emitter as selected or deselected.
     * @param selection boolean value
     */
    @Override
    public void markSelected(boolean selection) {
        // The emitter is first reset to unselected and placed behind (view order 1), so a disabled
        // emitter always ends up deselected. Only when enabled does the requested selection apply,
        // and view order -1 then brings it to the front.
        isSelected.set(false);
        setViewOrder(1);
        if(enabled.get()) {
            isSelected.set(selection);
            if (isSelected.getValue())
                setViewOrder(-1);
        }
    }

    @Override
    public void setSelectionProperties(int currentStage) {
        // The visibility properties are unbound first because setting a bound property throws;
        // they are then hidden and rebound to isSelected.
        dragButton.visibleProperty().unbind();
        buttonClose.visibleProperty().unbind();
        dragButton.setVisible(false);
        buttonClose.setVisible(false);
        dragButton.visibleProperty().bind(isSelected);
        buttonClose.visibleProperty().bind(isSelected);

        // Everything is switched off first, so any stage other than 1 leaves the emitter disabled,
        // and it is then deselected by markSelected(false) in the else branch.
        enabled.set(false);
        dragButton.enabledProperty().unbind();
        buttonClose.disableProperty().set(true);
        setDisabled(true);

        dragButton.enabledProperty().set(false);
        buttonClose.setDisable(true);

        // Only stage 1 turns editing back on: the emitter becomes selectable, the close button is
        // enabled, and the drag button is enabled only while the emitter is selected.
        if(currentStage == 1){
            enabled.set(true);
            dragButton.enabledProperty().bind(isSelected);
            buttonClose.setDisable(false);
            setDisabled(false);
        } else markSelected(false);
    }

    // --- Property Getters ---
    public DoubleProperty temperatureProperty() {
        return temperature;
    }

    public DoubleProperty massProperty() {
        return mass;
    }

    public DoubleProperty permeabilityFactorProperty() {
        return permeabilityFactor;
    }

    public DoubleProperty moleNumberProperty() {
        return moleNumber;
    }

    public StringProperty particleNameProperty() {
        return particleName;
    }

    public int getUniqueID() {
        return uniqueID;
    }

    public BooleanProperty enabledProperty() {
        return enabled;
    }

    public ObjectProperty<Color> colorProperty() {
        return color;
    }

    /***
     * Returns the mass property as a double.
     * @return the particle mass of the particles generated by this emitter.
     */
    public double getAtomicMass(){
        // This returns the same value as massProperty, which getState stores under the key "mass".
        return mass.doubleValue();
    }


    public double getPermeabilityFactor(){
        return permeabilityFactor.doubleValue();
    }
}
