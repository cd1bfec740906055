/*
 * Converts lengths between meters and on-screen pixels using one shared pixels-per-meter scale,
 * which can also be multiplied by a zoom factor. It can also keep a meter-valued property and a
 * pixel-valued property in step. The overloads that take plain numbers compute a snapshot from the
 * current scale and zoom. Those that take properties or bindings return JavaFX bindings that
 * recompute whenever the length, the zoom or the shared scale changes. bindPropertyAndModule wires
 * three listeners so that edits on either side, and zoom changes, carry across.
 */
package vtl2.backend.utils;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

import vtl2.backend.ui_controllers.windows.builder.ExperimentBuilder;

public class VTLUtilsLengthConverter {

    /**
     * Shared by every conversion. Changing it updates any binding built from it, but not values
     * already returned by the plain-number overloads.
     */
    public static final DoubleProperty pixelsPerMeter = new SimpleDoubleProperty(600);


    public static Number convertMetersToPixels(Number lengthToConvert, DoubleProperty zoomFactor ){
        return lengthToConvert.doubleValue() * pixelsPerMeter.getValue() * zoomFactor.get();
    }

    public static DoubleBinding convertMetersToPixels(DoubleProperty lengthToConvert, DoubleProperty zoomFactor ){
        return lengthToConvert.multiply(pixelsPerMeter.multiply(zoomFactor)) ;
    }

    public static DoubleBinding convertMetersToPixels(DoubleBinding lengthToConvert, DoubleProperty zoomFactor ){
        return lengthToConvert.multiply(pixelsPerMeter.multiply(zoomFactor)) ;
    }

    /**
     * Ignores zoom: 0.5 m gives 300 px at the default scale.
     */
    public static double convertMetersToPixels(double lengthToConvert){
        return lengthToConvert* pixelsPerMeter.get();
    }
    public static double convertPixelsToMeters( double lengthToConvert){
        return lengthToConvert/ pixelsPerMeter.get() ;
    }

    public static double convertMetersToPixels(double lengthToConvert, DoubleProperty zoomFactor){
        return lengthToConvert* pixelsPerMeter.get()* zoomFactor.get();
    }

    public static Number convertPixelsToMeters( Number lengthToConvert , DoubleProperty zoomFactor){
        return lengthToConvert.doubleValue()/ pixelsPerMeter.getValue() / zoomFactor.get();
    }


    public static DoubleBinding convertPixelsToMeters( DoubleProperty lengthToConvert, DoubleProperty zoomFactor){
        return lengthToConvert.divide(pixelsPerMeter.multiply(zoomFactor));
    }

    public static double convertPixelsToMeters( double lengthToConvert, DoubleProperty zoomFactor){
        return lengthToConvert/ pixelsPerMeter.get() / zoomFactor.get();
    }




    /**
     * Meter edits and zoom changes rewrite the pixel property, and pixel edits rewrite the meter
     * property. At zoom 2, 0.5 m becomes 0.5 × 600 × 2 = 600 px. Nothing is set when the listeners
     * are registered, so the two properties stay unsynced until one side changes.
     */
    public static void bindPropertyAndModule(DoubleProperty doubleProperty, DoubleProperty doublePropertyObject, ExperimentBuilder experimentBuilder){

        doubleProperty.addListener((observable, oldValue, newValue) ->  {
            doublePropertyObject.set( convertMetersToPixels(doubleProperty,experimentBuilder.zoomProperty()).get());
        });

        doublePropertyObject.addListener((observable, oldValue, newValue)->{doubleProperty.set(convertPixelsToMeters(doublePropertyObject,experimentBuilder.zoomProperty()).get());});

        experimentBuilder.zoomProperty().addListener((observable, oldValue, newValue) -> {
            doublePropertyObject.set( convertMetersToPixels(doubleProperty,experimentBuilder.zoomProperty()).get());
        });
    }

}
