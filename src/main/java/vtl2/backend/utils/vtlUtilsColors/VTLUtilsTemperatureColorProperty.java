package vtl2.backend.utils.vtlUtilsColors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;

import vtl2.backend.config.uiConfigWindowsBuilder.UIConfigMainWindow;

/**
 * <p>This class is a color objectproperty that follows the value of a temperature property.
 * Temperatures at or above {@code UIConfigMainWindow.MAXIMUM_TEMPERATURE_DISPLAYED} are shown red,
 * lower temperatures pass through yellow, green and cyan to blue and violet. If temperature colors
 * are switched off, the property takes on a default color instead.</p>
 */
public class VTLUtilsTemperatureColorProperty extends SimpleObjectProperty<Color> {

  // these are the variables that are needed to create the color object.
  private final DoubleProperty temperature = new SimpleDoubleProperty();
  /**
   * True by default, but the constructor binds it to the caller's property.
   */
  private final BooleanProperty temperatureOn = new SimpleBooleanProperty(true);
  private final ObjectProperty<Color> defaultColor = new SimpleObjectProperty<>(Color.BLACK);

  // RGB triples, ordered from the hottest to the coldest color.
  private static final double[] COLOR_LIBRARY = {
          255, 0, 0, 255, 10, 0, 255, 20, 0, 255, 30, 0, 255, 40, 0, 255, 50, 0,
          255, 60, 0, 255, 70, 0, 255, 80, 0, 255, 90, 0, 255, 100, 0, 255, 110, 0,
          255, 120, 0, 255, 130, 0, 255, 140, 0, 255, 150, 0, 255, 160, 0, 255, 170, 0,
          255, 180, 0, 255, 190, 0, 255, 200, 0, 255, 210, 0, 255, 220, 0, 255, 230, 0,
          255, 240, 0, 255, 250, 0, 253, 255, 0, 215, 255, 0, 176, 255, 0, 138, 255, 0,
          101, 255, 0, 62, 255, 0, 23, 255, 0, 0, 255, 16, 0, 255, 54, 0, 255, 92,
          0, 255, 131, 0, 255, 168, 0, 255, 208, 0, 255, 244, 0, 228, 255, 0, 212, 255,
          0, 196, 255, 0, 180, 255, 0, 164, 255, 0, 148, 255, 0, 132, 255, 0, 116, 255,
          0, 100, 255, 0, 84, 255, 0, 68, 255, 0, 50, 255, 0, 34, 255, 0, 18, 255,
          0, 2, 255, 0, 0, 255, 1, 0, 255, 2, 0, 255, 3, 0, 255, 4, 0, 255, 5, 0, 255};

  /**
   * Valid range is 0 to 60, since the table holds 183 values, that is 61 RGB triples.
   */
  private final IntegerProperty index = new SimpleIntegerProperty(0); // the index of the current color in COLOR_LIBRARY

  /**
   * <p>Creates a new temperature color property and initializes the binds of the
   * temperature, index and color.</p>
   * @param temperature the temperature property to initialize the object from.
   * @param enabled whether the temperature colors are shown.
   * @param defaultColor the color used while temperature colors are off.
   */
  public VTLUtilsTemperatureColorProperty(DoubleProperty temperature, BooleanProperty enabled, ObjectProperty<Color> defaultColor) {
    super();
    this.temperatureOn.bind(enabled);
    this.defaultColor.bind(defaultColor);
    // This is the private bind(DoubleProperty) overload, not Property.bind; the colour binding
    // itself is set inside it.
    bind(temperature);
  }

  /**
   * <p>This function tries to bind an external temperature property to the internal
   * class structure.</p>
   * @param temperatureExt is the property to bind to.
   */
  private void bind(DoubleProperty temperatureExt) {

    // bind this temperature to the external temperature object
    this.temperature.bind(temperatureExt);

    // set the index to depend on the temperature value using the following linear formula,
    // clamped to the color library:
    // index = ((tmax - tvalue)/tmax)*(number of colors - 1)
    index.bind(Bindings.createIntegerBinding(
            () -> Math.max(0, Math.min(
                    (int)(((UIConfigMainWindow.MAXIMUM_TEMPERATURE_DISPLAYED.get()-temperatureExt.get())/ UIConfigMainWindow.MAXIMUM_TEMPERATURE_DISPLAYED.get())*(COLOR_LIBRARY.length/3-1))
                    ,COLOR_LIBRARY.length/3-1)),
            temperatureExt));

    // bind the color value, which is the base class, to the color at the current index,
    // or to the default color if temperature colors are off.
    this.bind(Bindings.createObjectBinding(
            () -> {
              // Chooses between the gradient colour and the default colour on each recompute.
              if (temperatureOn.getValue()) {
                return Color.rgb((int)COLOR_LIBRARY[index.get()*3], (int)COLOR_LIBRARY[index.get()*3+1], (int)COLOR_LIBRARY[index.get()*3+2], 1.0);
              }
              else {
                return this.defaultColor.get();
              }
            },
            index, temperatureOn, defaultColor, temperatureExt
    ));
  }

  /**
   * Static counterpart of the binding, for one-off colours. It uses the same index formula and
   * clamping.
   */
  public static Color getColor(double temperature) {
    // Example with a maximum of 100: a temperature of 50 gives (100-50)/100*60 = 30. Truncation
    // rounds toward zero. Temperatures above the maximum give a negative index, and those far
    // below give an index above 60.
    int index = (int)(((UIConfigMainWindow.MAXIMUM_TEMPERATURE_DISPLAYED.get()-temperature)/
            UIConfigMainWindow.MAXIMUM_TEMPERATURE_DISPLAYED.get())*(COLOR_LIBRARY.length/3-1));
    // Clamps to 0..60, so temperatures at or above the maximum map to red, and very cold ones map
    // to the last colour in the table.
    index = Math.max(0, Math.min(index,COLOR_LIBRARY.length/3-1));
    return new Color(
            COLOR_LIBRARY[index*3]/255.0,
            COLOR_LIBRARY[index*3+1]/255.0,
            COLOR_LIBRARY[index*3+2]/255.0,
            1.0);
  }
}
