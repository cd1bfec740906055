package vtl2.backend.utils.vtlUtilsColors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

/**
 * <p>This class provides functions to bind colors to some objectproperty of a rectangle.
 * Namely, if the rectangle is active, then the objectproperty is bound to the default
 * color; if the object is disabled, its color is set to the default color at half brightness.</p>
 */
public class VTLUtilsDisableColorBinder {
  /**
   * <p>Binds a {@code colorToBind} {@link ObjectProperty} to a {@code color} {@link ObjectProperty}
   * such that if the {@code enabled} property is true, the {@code colorToBind} property is
   * equal to {@code color}, and if {@code enabled} is false, the {@code colorToBind} property
   * is the {@code color} property with its brightness halved.</p>
   * @param color is the default color of the bind.
   * @param colorToBind is the color to be bound to.
   * @param enabled is the boolean property to determine if the color is the default color or its darkened
   *            variant.
   */
  public static void bindColorDisable(ObjectProperty<Color> color, ObjectProperty<Paint> colorToBind,
                                      BooleanProperty enabled) {
    // The binding depends on both enabled and color, so a change to either recomputes the paint.
    colorToBind.bind(Bindings.createObjectBinding(
            () -> {
              if (enabled.get()) {
                return color.get();
              } else {
                // Keeps hue, saturation and opacity, and multiplies brightness by 0.5. For
                // example, a brightness of 0.8 becomes 0.4.
                return color.get().deriveColor(0.0, 1.0, 0.5, 1.0);
              }
            },
            enabled,
            color
    ));
  }
}
