package vtl2.backend.config.uiConfigModules;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;

import vtl2.backend.utils.VTLUtilsLengthConverter;

/**
 * Default sizes, positions and colors used when new modules are built.
 */
public class UIConfigModules {
    /**
     * This class contains all the configuration values related to the different modules of this program
     * The default min size of a chamber
     * */
    public static DoubleProperty CHAMBER_MIN_SIZE = new SimpleDoubleProperty(0.01);
    /* The default inset fraction of the wall heaters of a chamber */
    public static DoubleProperty CHAMBER_WALL_HEATER_INSET_FRACTION = new SimpleDoubleProperty(0.5);
    /* The default width and height of a rectangular particle emitter*/
    public static DoubleProperty PARTICLE_EMITTER_WIDTH = new SimpleDoubleProperty(40.0);
    public static DoubleProperty PARTICLE_EMITTER_HEIGHT = new SimpleDoubleProperty(40.0);
    /* The default thickness of a wall used in the new chamber creation */
    public static DoubleProperty CHAMBER_WALL_THICKNESS = new SimpleDoubleProperty(12.0);
    /* The following values are used in the initialization and building of an experiment, given in meters and converted to pixels */
    public static DoubleProperty INITIAL_X = new SimpleDoubleProperty(VTLUtilsLengthConverter.convertMetersToPixels(0.1));
    public static DoubleProperty INITIAL_Y = new SimpleDoubleProperty(VTLUtilsLengthConverter.convertMetersToPixels(0.1));
    public static DoubleProperty INITIAL_WIDTH = new SimpleDoubleProperty(VTLUtilsLengthConverter.convertMetersToPixels(1.0));
    public static DoubleProperty INITIAL_HEIGHT = new SimpleDoubleProperty(VTLUtilsLengthConverter.convertMetersToPixels(1.0));
    /**
     * Defaults only until the builder binds them to the centre of the initial chamber; once bound,
     * set would throw.
     */
    public static DoubleProperty INITIAL_X_EMITTER = new SimpleDoubleProperty(VTLUtilsLengthConverter.convertMetersToPixels(0.3));
    public static DoubleProperty INITIAL_Y_EMITTER = new SimpleDoubleProperty(VTLUtilsLengthConverter.convertMetersToPixels(0.3));
    /* Wall color */
    public static ObjectProperty<Color> WALL_COLOR = new SimpleObjectProperty<>(Color.DIMGRAY);
    /* Conductor color */
    public static ObjectProperty<Color> CONDUCTOR_COLOR = new SimpleObjectProperty<>(Color.LIGHTBLUE);
    /* Membrane color */
    public static ObjectProperty<Color> MEMBRANE_COLOR = new SimpleObjectProperty<>(Color.LIGHTGREEN);
    /* Frictionless color */
    public static ObjectProperty<Color> FRICTIONLESS_PADDING_COLOR = new SimpleObjectProperty<>(Color.DARKORANGE);
}
