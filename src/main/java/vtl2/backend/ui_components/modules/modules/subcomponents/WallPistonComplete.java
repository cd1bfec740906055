/*
 * Piston wall that binds scaled values of permeability and conductivity, linear for the first and
 * cube root for the second, plus their two on flags. Its drawing is exactly the wall and
 * mass-shaded back rectangle from WallPiston, and the heater field is never assigned here.
 */
package vtl2.backend.ui_components.modules.modules.subcomponents;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.shape.Rectangle;

import vtl2.backend.config.uiConfigWindowsBuilder.uiConfigInputControls.UIConfigDataValidators;
import vtl2.backend.utils.VTLUtilsScaleVisuals;

public class WallPistonComplete extends WallPiston {
    
    protected DoubleProperty transparencyFactor = new SimpleDoubleProperty();
    protected DoubleProperty insulationFactor = new SimpleDoubleProperty();
    protected BooleanProperty conductivityOn = new SimpleBooleanProperty();
    protected BooleanProperty permeabilityOn = new SimpleBooleanProperty();
    
    protected Rectangle heater;
    
    public WallPistonComplete(DoubleBinding x, DoubleBinding y, DoubleBinding width, DoubleBinding height, int side, DoubleProperty zoomFactor, DoubleProperty mass, DoubleProperty conductivity, DoubleProperty permeability, BooleanProperty conductivityOn, BooleanProperty permeabilityOn) {
        super(x,y,width,height,side,zoomFactor,mass);
        this.transparencyFactor.bind(VTLUtilsScaleVisuals.getDoubleBindingLinear(
            UIConfigDataValidators.CONNECTOR_PISTON_PERMEABILITY, permeability
        ));
        insulationFactor.bind(
            VTLUtilsScaleVisuals.getDoubleBindingCubeRoot(
                UIConfigDataValidators.CONNECTOR_PISTON_CONDUCTIVITY, conductivity
            )
        );
        this.conductivityOn.bind(conductivityOn);
        this.permeabilityOn.bind(permeabilityOn);
        // Runs last so that an overriding draw sees initialized fields, which it would not if a
        // superclass constructor called it.
        draw();
    }
    
    @Override
    protected void draw() {
        super.draw();
    }
}
