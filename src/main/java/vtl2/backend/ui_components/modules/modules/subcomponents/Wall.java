/*
 * Base for a module wall drawn as a single rectangle. Its position and size follow the bindings
 * given to the constructor, and its fill comes from the configured wall color, switched by the
 * enabled flag through the disable color binder. Subclasses layer further rectangles on top by
 * overriding draw and calling it first.
 */
package vtl2.backend.ui_components.modules.modules.subcomponents;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.effect.BlendMode;
import javafx.scene.shape.Rectangle;

import vtl2.backend.config.uiConfigModules.UIConfigModules;
import vtl2.backend.ui_components.modules.Component;
import vtl2.backend.utils.vtlUtilsColors.VTLUtilsDisableColorBinder;

/**
 * Wall component of module.
 */
public abstract class Wall extends Component {
    
    DoubleProperty thickness = new SimpleDoubleProperty();
    /**
     * Starts true; this rectangle's fill and Background's outline both pass it to the disable
     * color binder.
     */
    BooleanProperty enabled = new SimpleBooleanProperty(true);
    
    
    /**
     * Side codes that subclasses compare against to choose which edge a heater strip sits on.
     */
    public static final int SIDE_TOP = 0;
    public static final int SIDE_LEFT = 1;
    public static final int SIDE_RIGHT = 2;
    public static final int SIDE_BOTTOM = 3;
    
    protected Rectangle wall;
    protected final int side;
    
    /**
     * Binds the inherited x, y, width and height but does not draw; concrete subclasses call draw
     * at the end of their own constructors.
     */
    public Wall(DoubleBinding x, DoubleBinding y, DoubleBinding width, DoubleBinding height, int side, DoubleProperty zoomFactor) {
        super(zoomFactor);
        this.x.bind(x);
        this.y.bind(y);
        this.width.bind(width);
        this.height.bind(height);
        this.side = side;
    }
    
    /**
     * Each call makes a new rectangle, points wall at it and adds it as a child, so it runs once
     * per instance.
     */
    protected void draw() {
        wall = new Rectangle();
        wall.xProperty().bind(x);
        wall.yProperty().bind(y);
        wall.widthProperty().bind(width);
        wall.heightProperty().bind(height);
        VTLUtilsDisableColorBinder.bindColorDisable(UIConfigModules.WALL_COLOR, wall.fillProperty(), enabled);
        this.getChildren().add(wall);
        wall.setBlendMode(BlendMode.SRC_OVER);
    }
    
    public BooleanProperty enabledProperty() { return enabled; }
}
