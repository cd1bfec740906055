/*
 * Edits a connector's position and size in meters and keeps them tied to the connector's pixel
 * geometry. The main constructor loads an FXML layout with this object as its controller. bind
 * then seeds x, y, width and height from the connector at the current zoom and links each pair
 * through VTLUtilsLengthConverter. updateStageOne shifts the local values when a stage edit is
 * reported, and getState and getStateCleaned export them as a map. saveTxtFile and readTxtFile
 * write and read the same six fields in one fixed order.
 */
package vtl2.backend.ui_controllers.panes.builder.propertyControllers.moduleProperties.connectorProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXMLLoader;

import vtl2.backend.ui_components.modules.ComponentSelectable;
import vtl2.backend.ui_components.modules.modules.moduleConnectors.Connector;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.PropertyController;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.moduleProperties.ModuleProperties;
import vtl2.backend.ui_controllers.windows.builder.ExperimentBuilder;
import vtl2.backend.utils.VTLUtilsLengthConverter;

public abstract class ConnectorProperties extends PropertyController implements ModuleProperties {

    /**
     * Connector whose geometry this controller edits; getTargetObject returns it and bind reads
     * its pixel properties.
     */
    Connector connector;
    ExperimentBuilder experimentBuilder;
    //local position properties
    DoubleProperty x = new SimpleDoubleProperty();
    DoubleProperty y = new SimpleDoubleProperty();
    /**
     * Like x and y, width and height hold meters, as the pixel-to-meter conversion in bind and the
     * [m] labels in saveTxtFile show.
     */
    DoubleProperty width = new SimpleDoubleProperty();
    DoubleProperty height = new SimpleDoubleProperty();


    /**
     * initializeUI runs inside this constructor, so when the FXML is loaded the instance field
     * initializers of any subclass have not run yet.
     */
    public ConnectorProperties(Connector connector, IntegerProperty stageID, String path, ExperimentBuilder experimentBuilder) {
        super("Connector", stageID);
        this.connector = connector;
        this.experimentBuilder = experimentBuilder;

        initializeUI(path);
    }

    /**
     * Leaves connector and experimentBuilder null and loads no layout; readTxtFile later sets
     * experimentBuilder, but nothing in this class sets connector afterward.
     */
    public ConnectorProperties() {

    }

    /**
     * Loads the layout at the given classpath path with this object as its controller and stores
     * the root in ui; a missing resource or parse error is only printed, so construction still
     * completes.
     */
    protected void initializeUI(String path) {

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(path));
            loader.setController(this);

            ui = loader.load();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract void initialize();

    protected void registerDataValidators() {
        BooleanProperty invalid = new SimpleBooleanProperty();
        error.bind(invalid.not());
    }

    protected void registerInternalBindings() {

    }

    @Override
    public boolean checkLocalLegality() {
        return true;
    }


    @Override
    public abstract void updateThisStage(double widthIncrease, double heightIncrease, int lastAction);

    @Override
    public void updateOverAllStages(double widthIncrease, double heightIncrease, int lastAction) {

    }

    /**
     * Applies one reported edit to the local meter values: the first chain handles corner scaling,
     * the second handles moves, zoom and border edits, and an action matching neither chain
     * changes nothing.
     */
    @Override
    public void updateStageOne(double widthIncrease, double heightIncrease, int lastAction) {

        // we move only when editing the left or right border
        if (lastAction == ComponentSelectable.FUNCTION_SCALE_TOP_LEFT) {
            // Left-corner scaling keeps the right edge fixed: with x 2, width 5 and widthIncrease
            // 0.5, x becomes 2.5 and width 4.5, so x + width stays 7.
            x.set(x.get() + widthIncrease);
            width.set(width.get() - widthIncrease);
        } else if (lastAction == ComponentSelectable.FUNCTION_SCALE_BOTTOM_LEFT) {
            x.set(x.get() + widthIncrease);
            width.set(width.get() - widthIncrease);
        } else if (lastAction == ComponentSelectable.FUNCTION_SCALE_TOP_RIGHT) {
            x.set(x.get());
            // Right-corner scaling leaves x where it is and only widens, so a widthIncrease of 0.5
            // turns width 5 into 5.5.
            width.set(width.get() + widthIncrease);
        } else if (lastAction == ComponentSelectable.FUNCTION_SCALE_BOTTOM_RIGHT) {
            x.set(x.get());
            width.set(width.get() + widthIncrease);
        }

        //we move up when editing the first
        if (lastAction == ComponentSelectable.FUNCTION_MOVE_CONNECTION) {
            y.set(y.get() + heightIncrease);
            //top left
        } else if (lastAction == ComponentSelectable.FUNCTION_ZOOM) {
            x.set(x.get() + widthIncrease);
            y.set(y.get() + heightIncrease);
            width.set(width.get() + heightIncrease);
            height.set(height.get() + heightIncrease);
            //top right
        } else if (lastAction == ComponentSelectable.FUNCTION_MOVE_CHAMBER) {
            // A chamber move shifts the connector by both increases without resizing it.
            x.set(x.get() + widthIncrease);
            y.set(y.get() + heightIncrease);
            //Bot left
        } else if (lastAction == ComponentSelectable.FUNCTION_WIDTH_TOP) {
            width.set(width.get() + widthIncrease);
            //Bot right
        } else if (lastAction == ComponentSelectable.FUNCTION_WIDTH_BOTTOM) {
            width.set(width.get() + widthIncrease);
            //Bot middle
        } else if (lastAction == ComponentSelectable.FUNCTION_HEIGHT_TOP) {
            y.set(y.get() + heightIncrease);
        }
    }

    @Override
    public void copyProperty(PropertyController propertyController) {
        // Copies only the four geometry values, not stage id or name, and ignores any controller
        // that is not a ConnectorProperties.
        if (propertyController instanceof ConnectorProperties) {
            ConnectorProperties connectorProperties = (ConnectorProperties) propertyController;
            this.xProperty().set(connectorProperties.xProperty().get());
            this.yProperty().set(connectorProperties.yProperty().get());
            this.widthProperty().set(connectorProperties.widthProperty().get());
            this.heightProperty().set(connectorProperties.heightProperty().get());
        }
    }

    @Override
    public HashMap<String, Object> getState() {
        // Values are stored as boxed Doubles under the keys x, y, width and height, in the same
        // units as the local properties.
        HashMap<String, Object> state = new HashMap<>();
        state.put("x", x.doubleValue());
        state.put("y", y.doubleValue());
        state.put("width", width.doubleValue());
        state.put("height", height.doubleValue());

        return state;
    }

    @Override
    public HashMap<String, Object> getStateCleaned(double xShift, double yShift) {
        // Shifts only the position: with x 3.0 and xShift 1.0 the map holds 2.0, while width and
        // height stay as they are; replace succeeds because getState always fills both keys.
        HashMap<String, Object> state = getState();
        state.replace("x", x.doubleValue() - xShift);
        state.replace("y", y.doubleValue() - yShift);
        return state;
    }

    @Override
    public void bind() {
        // Each local value is first set from the connector's pixel value, converted at the current
        // zoom, before the four pairs go to bindPropertyAndModule, so editing starts from the
        // connector's present geometry.
        x.set(VTLUtilsLengthConverter.convertPixelsToMeters(connector.xPropertyCustom().get(), experimentBuilder.zoomProperty()));
        y.set(VTLUtilsLengthConverter.convertPixelsToMeters(connector.yPropertyCustom().get(), experimentBuilder.zoomProperty()));
        width.set(VTLUtilsLengthConverter.convertPixelsToMeters(connector.widthPropertyCustom().get(), experimentBuilder.zoomProperty()));
        height.set(VTLUtilsLengthConverter.convertPixelsToMeters(connector.heightPropertyCustom().get(), experimentBuilder.zoomProperty()));

        VTLUtilsLengthConverter.bindPropertyAndModule(x, connector.xPropertyCustom(), experimentBuilder);
        VTLUtilsLengthConverter.bindPropertyAndModule(y, connector.yPropertyCustom(), experimentBuilder);
        VTLUtilsLengthConverter.bindPropertyAndModule(width, connector.widthPropertyCustom(), experimentBuilder);
        VTLUtilsLengthConverter.bindPropertyAndModule(height, connector.heightPropertyCustom(), experimentBuilder);
    }

    @Override
    public void unbind() {
    }

    @Override
    public Object getTargetObject() {
        return connector;
    }

    @Override
    public void saveTxtFile(PrintWriter experimentWriter) {
        // Writes six labeled lines in the order readTxtFile reads them back, so adding or
        // reordering a line here needs the same change there.
        experimentWriter.println("   stage id       : " + stageID.get());
        experimentWriter.println("   connector name : " + name.get());
        experimentWriter.println("   x [m]          : " + x.get());
        experimentWriter.println("   y [m]          : " + y.get());
        experimentWriter.println("   width [m]      : " + width.get());
        experimentWriter.println("   height [m]     : " + height.get());
    }

    @Override
    public void readTxtFile(BufferedReader bufferedReader, ExperimentBuilder experimentBuilder, double fileVersion) throws IOException {
        // Reads stage id, name, x, y, width and height in the order saveTxtFile writes them;
        // fileVersion is not consulted, and the given experimentBuilder replaces the stored one.
        this.stageID.set(PropertyController.parseTxtFileToInteger(bufferedReader));
        this.name.set(PropertyController.parseTxtFileToString(bufferedReader));
        x.set(PropertyController.parseTxtFileToDouble(bufferedReader));
        y.set(PropertyController.parseTxtFileToDouble(bufferedReader));
        width.set(PropertyController.parseTxtFileToDouble(bufferedReader));
        height.set(PropertyController.parseTxtFileToDouble(bufferedReader));
        this.experimentBuilder = experimentBuilder;
    }

    public DoubleProperty xProperty() {
        return x;
    }

    public DoubleProperty yProperty() {
        return y;
    }

    public DoubleProperty widthProperty() {
        return width;
    }

    public DoubleProperty heightProperty() {
        return height;
    }

    /**
     * Exposes the inherited stageID, which saveTxtFile and readTxtFile also write and read.
     */
    public IntegerProperty stageIDProperty() {
        return stageID;
    }

}
