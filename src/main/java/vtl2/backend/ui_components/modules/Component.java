package vtl2.backend.ui_components.modules;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

/**
 * Base of every drawn part (modules, walls, drag handles). Its geometry is kept in pixels in the
 * x, y, width and height properties, which the children bind to; the "Custom" accessors exist
 * because Region already owns final width and height members.
 */
public abstract class Component extends Region {

    protected final DoubleProperty x = new SimpleDoubleProperty();
    protected final DoubleProperty y = new SimpleDoubleProperty();
    protected final DoubleProperty width = new SimpleDoubleProperty();
    protected final DoubleProperty height = new SimpleDoubleProperty();

    /**
     * Shared with the parts a component builds, so binding it (as the viewer does) rescales them
     * all.
     */
    public DoubleProperty zoomFactor;

    protected Tooltip tooltip = new Tooltip();

    /**
     * Creates a component with its own zoom factor of 1.
     */
    public Component(double x, double y, double width, double height) {
        // Each component made this way has its own zoom property, so it follows no other zoom
        // until that property is bound or replaced.
        this(x, y, width, height, new SimpleDoubleProperty(1));
    }

    /**
     * The zoom property is stored as given, not copied, so components handed the same property
     * zoom together.
     */
    public Component(double x, double y, double width, double height, DoubleProperty zoomFactor) {
        this.zoomFactor = zoomFactor;
        this.x.set(x);
        this.y.set(y);
        this.width.set(width);
        this.height.set(height);
        // Only the drawn shapes take the mouse, so a press on a handle reaches the handle and not
        // the bounds of whatever component lies above it.
        setPickOnBounds(false);
    }

    /**
     * All geometry starts at zero, for components whose position and size are set or bound
     * afterwards.
     */
    public Component(DoubleProperty zoomFactor) {
        this(0, 0, 0, 0, zoomFactor);
    }

    public DoubleProperty xPropertyCustom() {
        return x;
    }

    public DoubleProperty yPropertyCustom() {
        return y;
    }

    public DoubleProperty widthPropertyCustom() {
        return width;
    }

    public DoubleProperty heightPropertyCustom() {
        return height;
    }

    /**
     * Position and size in pixels.
     */
    public double getX() {
        return x.get();
    }

    public double getY() {
        return y.get();
    }

    public double getW() {
        return width.get();
    }

    public double getH() {
        return height.get();
    }

    /**
     * JavaFX rejects a child added twice to the same pane, so call this once per canvas.
     */
    public void addToCanvas(Pane canvas) {
        canvas.getChildren().add(this);
    }

    /**
     * Removing a component that is not on the canvas leaves the list unchanged.
     */
    public void removeFromCanvas(Pane canvas) {
        canvas.getChildren().remove(this);
    }
}
