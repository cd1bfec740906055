/*
 * Draws a heated wall: the plain wall rectangle, then a heater strip painted on top of it. The
 * strip's thickness grows with the heater rate, and its color follows the temperature and the
 * heating flag. The strip lies against one edge of the wall, chosen by side, and is inset equally
 * at both ends by the part of the wall's thickness it does not use.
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

import vtl2.backend.config.uiConfigModules.UIConfigModules;
import vtl2.backend.config.uiConfigWindowsBuilder.uiConfigInputControls.UIConfigDataValidators;
import vtl2.backend.utils.VTLUtilsScaleVisuals;
import vtl2.backend.utils.vtlUtilsColors.VTLUtilsTemperatureColorProperty;

public class WallHeater extends Wall {
    
    protected BooleanProperty heatingOn = new SimpleBooleanProperty();
    protected DoubleProperty temperature = new SimpleDoubleProperty();
    protected DoubleProperty heaterRate = new SimpleDoubleProperty();
    protected Rectangle heater;
    /**
     * Cube-root scaling of heaterRate against the heat-bath rate range, times 0.75; the strip's
     * thickness is this fraction of the wall's thickness.
     */
    protected DoubleProperty insetFraction = new SimpleDoubleProperty();
    
    public WallHeater(DoubleBinding x, DoubleBinding y, DoubleBinding width, DoubleBinding height, DoubleBinding temperature, DoubleBinding heaterRate, BooleanBinding heatingOn, int side, DoubleProperty zoomFactor) {
        super(x,y,width,height,side,zoomFactor);
        this.temperature.bind(temperature);
        this.heatingOn.bind(heatingOn);
        this.heaterRate.bind(heaterRate);
        insetFraction.bind(VTLUtilsScaleVisuals.getDoubleBindingCubeRoot(
                UIConfigDataValidators.CHAMBER_HEAT_BATH_RATE,
                this.heaterRate
        ).multiply(0.75));
        // Called here rather than from Wall's constructor, because an overriding draw run there
        // would find insetFraction and the other fields not yet initialized.
        draw();
    }
    
    @Override
    protected void draw() {
        super.draw();
        heater = new Rectangle();
        // The offset (insetFraction - 1) * height * -1 equals (1 - insetFraction) * height.
        // Example: height 10 and fraction 0.6 give offset 4, so the strip sits at x+4, y+4, is 8
        // narrower and 6 high, and its lower edge meets the wall's lower edge.
        if(side == Wall.SIDE_TOP) {
            heater.xProperty().bind(x.add((insetFraction.subtract(1).multiply(height).multiply(-1))));
            heater.yProperty().bind(y.add((insetFraction.subtract(1).multiply(height).multiply(-1))));
            heater.widthProperty().bind(width.subtract(insetFraction.subtract(1).multiply(height).multiply(-1).multiply(2)));
            heater.heightProperty().bind(height.multiply(insetFraction));
        }
        // Same inset using width: the strip starts (1 - fraction) * width in, so its right edge
        // meets the wall's right edge.
        if(side == Wall.SIDE_LEFT) {
            heater.xProperty().bind(x.add((insetFraction.subtract(1).multiply(width).multiply(-1))));
            heater.yProperty().bind(y.add((insetFraction.subtract(1).multiply(width).multiply(-1))));
            heater.widthProperty().bind(width.multiply(insetFraction));
            heater.heightProperty().bind(height.subtract(insetFraction.subtract(1).multiply(width).multiply(-1).multiply(2)));
        }
        // The strip keeps the wall's y, so it lies against the top edge; only x and width are
        // inset.
        if(side == Wall.SIDE_BOTTOM) {
            heater.xProperty().bind(x.add((insetFraction.subtract(1).multiply(height).multiply(-1))));
            heater.yProperty().bind(y);
            heater.widthProperty().bind(width.subtract(insetFraction.subtract(1).multiply(height).multiply(-1).multiply(2)));
            heater.heightProperty().bind(height.multiply(insetFraction));
        }
        // The strip keeps the wall's x, so it lies against the left edge; any side code outside
        // the four constants leaves the strip at zero size.
        if(side == Wall.SIDE_RIGHT) {
            heater.xProperty().bind(x);
            heater.yProperty().bind(y.add((insetFraction.subtract(1).multiply(width).multiply(-1))));
            heater.widthProperty().bind(width.multiply(insetFraction));
            heater.heightProperty().bind(height.subtract(insetFraction.subtract(1).multiply(width).multiply(-1).multiply(2)));
        }
        // Unlike the wall rectangle, this fill bypasses the disable binder, so it does not follow
        // enabled.
        heater.fillProperty().bind(new VTLUtilsTemperatureColorProperty(temperature, heatingOn, UIConfigModules.WALL_COLOR));
        this.getChildren().add(this.heater);
        heater.setBlendMode(BlendMode.SRC_OVER);
    }
}
