/*
 * Draws an outline behind a module's walls, with one rectangle per non-null wall. Each rectangle
 * is one unit larger than its wall on every side. Each rectangle tracks its wall's geometry and
 * visibility through bindings. The fill follows the shared color (black, or red 0, green 0x93/255,
 * blue 1 while the module is selected) and the wall's enabled flag, so nothing needs updating
 * after construction.
 */
package vtl2.backend.ui_components.modules.modules.subcomponents;

import java.util.ArrayList;
import java.util.Arrays;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.effect.BlendMode;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import vtl2.backend.utils.vtlUtilsColors.VTLUtilsDisableColorBinder;

public class Background extends Region {
    
    ArrayList<Wall> walls = new ArrayList<>();
    ObjectProperty<Color> color = new SimpleObjectProperty<>(Color.BLACK);
    
    /**
     * Each non-null wall must already have run draw, because draw here reads its wall rectangle;
     * an empty argument list gives an empty region.
     */
    public Background(vtl2.backend.ui_components.modules.modules.Module module, Wall ... walls) {
        this.walls.addAll(Arrays.asList(walls));
        this.color.bind(
            Bindings.createObjectBinding(() -> module.isSelected.get() ? Color.color(0, (double)0x93/255, 1) : Color.BLACK,
                module.isSelected
            )
        );
        this.draw();
        this.setBackground(javafx.scene.layout.Background.EMPTY);
        // A view order of 100 paints this region behind siblings with a lower view order, and
        // disabling it keeps it from receiving mouse or key events.
        this.setViewOrder(100);
        this.setDisable(true);
    }
    
    protected void draw() {
        for(var e : walls) {
            if(e != null) {
                Rectangle background = new Rectangle();
                // Example: a wall rectangle at (10, 20) sized 4 by 30 gets an outline at (9, 19)
                // sized 6 by 32.
                background.layoutXProperty().bind(e.wall.xProperty().subtract(1));
                background.layoutYProperty().bind(e.wall.yProperty().subtract(1));
                background.widthProperty().bind(e.wall.widthProperty().add(2));
                background.heightProperty().bind(e.wall.heightProperty().add(2));
                background.visibleProperty().bind(e.visibleProperty());
                VTLUtilsDisableColorBinder.bindColorDisable(color, background.fillProperty(), e.enabled);
                background.setBlendMode(BlendMode.SRC_OVER);
                getChildren().add(background);
            }
        }
    }
}
