package vtl2.backend.utils;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;

import vtl2.backend.config.uiConfigWindowsBuilder.uiConfigInputControls.DataValidatorDefinition;

public class VTLUtilsScaleVisuals {

    /**
     * These bindings map a value into a 0..1 fraction of bounds[1], clamped below at the fraction
     * for bounds[0]; the cube root scale turns 8 within bounds 1..64 into 2/4 = 0.5.
     */
    public static DoubleBinding getDoubleBindingCubeRoot(DataValidatorDefinition dataValidatorDefinition, DoubleProperty doubleProperty){
        return Bindings.createDoubleBinding(() -> {

                    // The lower clamp is taken before dividing by the cube root of bounds[1], so
                    // the floor, like the value, is divided once.
                    return Math.min(
                            Math.max(  Math.pow(dataValidatorDefinition.bounds[0],1./3.), Math.pow(doubleProperty.get(),1./3.))/ Math.pow(dataValidatorDefinition.bounds[1],1./3.), 1);
                },
                doubleProperty );
    }

    public static DoubleBinding getDoubleBindingLinear(DataValidatorDefinition dataValidatorDefinition, DoubleProperty doubleProperty){
        return Bindings.createDoubleBinding(() -> {
                    return Math.min(
                            Math.max(  dataValidatorDefinition.bounds[0]/ dataValidatorDefinition.bounds[1], doubleProperty.get()/ dataValidatorDefinition.bounds[1]), 1);
                },
                doubleProperty );
    }

    public static DoubleBinding getDoubleBindingLog(DataValidatorDefinition dataValidatorDefinition, DoubleProperty doubleProperty){
        return Bindings.createDoubleBinding(() -> {

                    // Adding 1 keeps log10 defined at zero; the floor is divided by the upper
                    // bound once, as in the cube root variant.
                    return Math.min(
                            Math.max(Math.log10(dataValidatorDefinition.bounds[0] + 1),
                                    Math.log10(doubleProperty.get() + 1)) / Math.log10(dataValidatorDefinition.bounds[1] + 1), 1);
                    },
                doubleProperty);
    }
}
