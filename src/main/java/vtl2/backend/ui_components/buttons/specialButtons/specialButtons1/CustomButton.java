/*
 * Serves as the abstract base for positioned buttons and ties the inherited x and y to external
 * values. Each positioning constructor first zeroes the geometry, then binds x and y either so the
 * given point becomes the button's center or so it becomes the top-left corner. Overloads exist
 * for every pairing of DoubleProperty and DoubleBinding. Subclasses then bind width and height,
 * and because the centering offsets are live bindings, they follow any later size change.
 * generateButton creates a Button that tracks this geometry.
 */
package vtl2.backend.ui_components.buttons.specialButtons.specialButtons1;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.scene.control.Button;

import vtl2.backend.ui_components.modules.Component;

public abstract class CustomButton extends Component {

    /**
     * Mode values for the positioning constructors; any other value leaves x and y unbound at 0.
     */
    public static final int BUTTON_MODE_CENTERED = 0;
    public static final int BUTTON_MODE_DEFAULT = 1;


    public CustomButton(double x, double y, double width, double height)
    {
        super(x, y, width, height);
    }

    public CustomButton()
    {
        this( 0, 0, 0, 0);
    }

    /**
     * Positions the button centered on x/y or by its upper left corner, depending on mode
     */
    public CustomButton(DoubleProperty x, DoubleProperty y, int mode)
    {
        // Sets all geometry to 0 first, so the centering offset is 0 until a subclass binds width
        // and height.
        this();

        if (mode == BUTTON_MODE_CENTERED)
        {
            bindCentered(x, y);
        } else    if (mode == BUTTON_MODE_DEFAULT){
            bind(x, y);
        }
    }

    public CustomButton(DoubleBinding x, DoubleProperty y, int mode) {

        this();

        if (mode == BUTTON_MODE_CENTERED)
        {
            bindCentered(x, y);
        } else    if (mode == BUTTON_MODE_DEFAULT){
            bind(x, y);
        }
    }

    public CustomButton(DoubleProperty x, DoubleBinding y, int mode)
    {
        this();
        if (mode == BUTTON_MODE_CENTERED)
        {
            bindCentered(x, y);
        } else    if (mode == BUTTON_MODE_DEFAULT){
            bind(x, y);
        }
    }

    public CustomButton(DoubleBinding x, DoubleBinding y, int mode)
    {
        this();
        if (mode == BUTTON_MODE_CENTERED)
        {
            bindCentered(x, y);
        } else    if (mode == BUTTON_MODE_DEFAULT){
            bind(x, y);
        }
    }

    /**
     * Each call creates a new Button bound to the current geometry; pinning min and max to the
     * same value fixes its size without touching pref size.
     */
    protected Button generateButton(){
        Button button = new Button();

        button.layoutYProperty().bind(y);
        button.layoutXProperty().bind(x);

        button.maxWidthProperty().bind(width);
        button.minWidthProperty().bind(width);

        button.maxHeightProperty().bind(height);
        button.minHeightProperty().bind(height);

        return button;
    }



    /**
     * Reached only through the BUTTON_MODE_DEFAULT constructors, where the given point is the
     * top-left corner.
     */
    private void bind(DoubleProperty xToBindTo, DoubleProperty yToBindTo){
        x.bind(xToBindTo);
        y.bind(yToBindTo);
    }

    private void bind(DoubleBinding xToBindTo, DoubleProperty yToBindTo){
        x.bind(xToBindTo);
        y.bind(yToBindTo);
    }

    private void bind(DoubleProperty xToBindTo, DoubleBinding yToBindTo){
        x.bind(xToBindTo);
        y.bind(yToBindTo);
    }

    private void bind(DoubleBinding xToBindTo, DoubleBinding yToBindTo){
        x.bind(xToBindTo);
        y.bind(yToBindTo);
    }

    protected void bindCentered( DoubleProperty xToBindTo, DoubleProperty yToBindTo){
        bindXCentered(xToBindTo);
        bindYCentered(yToBindTo);
    }

    protected void bindCentered( DoubleBinding xToBindTo, DoubleProperty yToBindTo){
        bindXCentered(xToBindTo);
        bindYCentered(yToBindTo);
    }

    protected void bindCentered( DoubleProperty xToBindTo, DoubleBinding yToBindTo){
        bindXCentered(xToBindTo);
        bindYCentered(yToBindTo);
    }

    protected void bindCentered( DoubleBinding xToBindTo, DoubleBinding yToBindTo){
        bindXCentered(xToBindTo);
        bindYCentered(yToBindTo);
    }



    /**
     * y tracks center minus half the height; a center of 100 and a height of 30 give y 85, updated
     * whenever either changes.
     */
    protected void bindYCentered(DoubleProperty yToBindTo){
        y.bind(yToBindTo.subtract(height.divide(2)));
    }

    protected void bindYCentered(DoubleBinding yToBindTo) {
        y.bind(yToBindTo.subtract(height.divide(2)));
    }


    /**
     * Same rule horizontally: x = center - width/2.
     */
    protected void bindXCentered(DoubleProperty xToBindTo){
        x.bind(xToBindTo.subtract(width.divide(2)));
    }

    protected void bindXCentered(DoubleBinding xToBindTo) {
        x.bind(xToBindTo.subtract(width.divide(2)));
    }

    /**
     * Binding replaces any earlier binding, and a bound width cannot be set directly afterwards.
     */
    protected void bindWidth(DoubleProperty widthToBindTo){
        width.bind(widthToBindTo);
    }

    protected void bindWidth(DoubleBinding widthToBindTo){
        width.bind(widthToBindTo);
    }

    protected void bindHeight(DoubleProperty heightToBindTo){
        height.bind(heightToBindTo);
    }

    protected void bindHeight(DoubleBinding heightToBindTo){
        height.bind(heightToBindTo);
    }

}
