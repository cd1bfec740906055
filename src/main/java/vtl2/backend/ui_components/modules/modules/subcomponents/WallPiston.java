/*
 * Draws a piston wall: the plain wall rectangle, then a back rectangle of the same bounds painted
 * over it. Its gray shade comes from the piston mass scaled by cube root. The shade is computed
 * once in draw and recomputed whenever the scaled mass changes. The gray is kept in color so
 * subclasses can use it as a base.
 */
package vtl2.backend.ui_components.modules.modules.subcomponents;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.effect.BlendMode;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import vtl2.backend.config.uiConfigWindowsBuilder.uiConfigInputControls.UIConfigDataValidators;
import vtl2.backend.utils.VTLUtilsScaleVisuals;
import vtl2.backend.utils.vtlUtilsColors.VTLUtilsDisableColorBinder;

public abstract class WallPiston extends Wall {
    
    protected Rectangle backWall;
    /**
     * Cube-root scaling of the mass against the heat-bath rate range; higher values give a darker
     * gray.
     */
    protected DoubleProperty colorFactor = new SimpleDoubleProperty();
    ObjectProperty<Color> color = new SimpleObjectProperty<>();
    
    /**
     * Binds colorFactor but does not draw; concrete subclasses call draw after their own setup.
     */
    public WallPiston(DoubleBinding x, DoubleBinding y, DoubleBinding width, DoubleBinding height, int side, DoubleProperty zoomFactor, DoubleProperty mass) {
        super(x,y,width,height, side,zoomFactor);
        colorFactor.bind(
            VTLUtilsScaleVisuals.getDoubleBindingCubeRoot(
                UIConfigDataValidators.CHAMBER_HEAT_BATH_RATE,
                mass
            )
        );
    }
    
    @Override
    protected void draw() {
        super.draw();
        backWall = new Rectangle(0,0,0,0);
        backWall.xProperty().bind(x);
        backWall.yProperty().bind(y);
        backWall.widthProperty().bind(width);
        backWall.heightProperty().bind(height);
        // Each channel is 0.6 * (1 - colorFactor) + 0.2. Factor 0 gives 0.8, 0.5 gives 0.5, and 1
        // gives 0.2. Color rejects channels outside 0 to 1, so the factor must stay between -1/3
        // and 4/3.
        color.set(new Color(
            (1 - colorFactor.get()) + (1 - colorFactor.get()) * - 0.4 + 0.2,
            (1 - colorFactor.get()) + (1 - colorFactor.get()) * - 0.4 + 0.2,
            (1 - colorFactor.get()) + (1 - colorFactor.get()) * - 0.4 + 0.2,
            1
        ));
        // Keeps color current when the mass changes after drawing; the initial set above covers
        // the value present at draw time.
        colorFactor.addListener((observable, oldValue, newValue) -> {
            color.set(new Color(
                (1 - colorFactor.get()) + (1 - colorFactor.get()) * - 0.4 + 0.2,
                (1 - colorFactor.get()) + (1 - colorFactor.get()) * - 0.4 + 0.2,
                (1 - colorFactor.get()) + (1 - colorFactor.get()) * - 0.4 + 0.2,
                1
            ));
        });
        VTLUtilsDisableColorBinder.bindColorDisable(color, backWall.fillProperty(), enabled);
        this.getChildren().add(backWall);
        backWall.setBlendMode(BlendMode.SRC_OVER);
    }
}
