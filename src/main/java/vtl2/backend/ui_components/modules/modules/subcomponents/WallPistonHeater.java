/*
 * Draws a piston wall with a heater strip laid over the mass-shaded back rectangle. The strip
 * spans the full wall width. Its thickness scales with the heater rate, and it sits against one
 * edge for top or bottom sides. Its fill mixes temperature and heating state over the piston's
 * gray, and it follows enabled through the disable binder.
 */
package vtl2.backend.ui_components.modules.modules.subcomponents;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.effect.BlendMode;
import javafx.scene.shape.Rectangle;

import vtl2.backend.config.uiConfigWindowsBuilder.uiConfigInputControls.UIConfigDataValidators;
import vtl2.backend.utils.VTLUtilsScaleVisuals;
import vtl2.backend.utils.vtlUtilsColors.VTLUtilsDisableColorBinder;
import vtl2.backend.utils.vtlUtilsColors.VTLUtilsTemperatureColorProperty;

public class WallPistonHeater extends WallPiston{
    
    protected BooleanProperty heatingOn = new SimpleBooleanProperty();
    protected DoubleProperty temperature = new SimpleDoubleProperty();
    protected DoubleProperty heaterRate = new SimpleDoubleProperty();
    /**
     * Cube-root scaling of heaterRate against the heat-bath rate range, times 0.75, giving the
     * strip's share of the wall height.
     */
    protected DoubleProperty insetFraction = new SimpleDoubleProperty();
    protected Rectangle heater;
    
    public WallPistonHeater(DoubleBinding x, DoubleBinding y, DoubleBinding width, DoubleBinding height, DoubleBinding temperature, DoubleBinding heaterRate, BooleanBinding heatingOn, int side, DoubleProperty zoomFactor, DoubleProperty mass) {
        super(x,y,width,height,side,zoomFactor,mass);
        this.temperature.bind(temperature);
        this.heatingOn.bind(heatingOn);
        this.heaterRate.bind(heaterRate);
        insetFraction.bind(VTLUtilsScaleVisuals.getDoubleBindingCubeRoot(
            UIConfigDataValidators.CHAMBER_HEAT_BATH_RATE,
            this.heaterRate
        ).multiply(0.75));
        // Runs after the bindings and field setup so draw never reads uninitialized fields.
        draw();
    }
    
    @Override
    protected void draw() {
        super.draw();
        heater = new Rectangle(0,0,0,0);
        // Example: height 10 and fraction 0.6 put the strip at y+4 with height 6, touching the
        // wall's lower edge; unlike WallHeater, there is no horizontal inset.
        if(side == Wall.SIDE_TOP) {
            heater.xProperty().bind(x);
            heater.yProperty().bind(y.add((insetFraction.subtract(1).multiply(height).multiply(-1))));
            heater.widthProperty().bind(width);
            heater.heightProperty().bind(height.multiply(insetFraction));
        }
        // The strip keeps y and lies against the top edge; left, right or other side codes leave
        // it at zero size.
        if(side == Wall.SIDE_BOTTOM) {
            heater.xProperty().bind(x);
            heater.yProperty().bind(y);
            heater.widthProperty().bind(width);
            heater.heightProperty().bind(height.multiply(insetFraction));
        }
        // The temperature color uses the piston's mass-based gray as its base color.
        VTLUtilsDisableColorBinder.bindColorDisable(new VTLUtilsTemperatureColorProperty(temperature, heatingOn, color), heater.fillProperty(), enabled);
        this.getChildren().add(this.heater);
        heater.setBlendMode(BlendMode.SRC_OVER);
    }
}
