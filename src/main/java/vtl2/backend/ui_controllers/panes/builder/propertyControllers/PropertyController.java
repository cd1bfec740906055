package vtl2.backend.ui_controllers.panes.builder.propertyControllers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import vtl2.backend.ui_controllers.windows.builder.ExperimentBuilder;

public abstract class PropertyController {
    protected Pane ui;
    protected IntegerProperty stageID = new SimpleIntegerProperty();
    protected StringProperty name = new SimpleStringProperty();
    public BooleanProperty error = new SimpleBooleanProperty(false);

    public PropertyController(String name, Integer stageID) {
        this.stageID.set(stageID);
        this.name.set(name);
    }

    public PropertyController(String name, IntegerProperty stageID) {
        this.stageID.bind(stageID);
        this.name.set(name);
    }

    // no side effects of initialization, instance will be populated with states read from external sorce
    public PropertyController() {

    }

    /**
     * each PropertyController has a target object (particle, wall potential, ... ) to bind it's properties to
     * this method is used establish connections and to represent
     *
     * @return object connected to controller
     */
    public abstract Object getTargetObject();

    /**
     * method gets called when controller gets attached to ui
     */
    public abstract void bind();

    /**
     * method gets called when controller removed from focus
     */
    public abstract void unbind();

    public Pane getPane() {
        return ui;
    }

    public String getName() {
        return name.get();
    }

    public int getStageID() {
        return stageID.get();
    }

    public IntegerProperty stageIdProperty() {
        return stageID;
    }

    public StringProperty nameProperty() {
        return name;
    }

    /**
     * method invoked when writing to experiment.txt file
     * responsibilities:
     * - provide openClass
     * - call methods in relevant childe classes
     *
     * @param experimentWriter
     */
    public abstract void saveTxtFile(PrintWriter experimentWriter);

    /**
     * method invoked to read in data from experiment file
     * intended use: initialize PropertyController object with loaded parameters rather than default values
     *
     * @param bufferedReader
     */
    public abstract void readTxtFile(BufferedReader bufferedReader, ExperimentBuilder experimentBuilder, double versionNumber) throws IOException;

    /**
     * Each line is read as "label : value"; the value is the part after the first ": ". A line
     * with no ": " throws ArrayIndexOutOfBoundsException, and at end of stream readLine returns
     * null, which throws NullPointerException.
     */
    public static double parseTxtFileToDouble(BufferedReader bufferedReader) throws IOException {
        return Double.parseDouble(bufferedReader.readLine().split(": ")[1]);
    }

    public static boolean parseTxtFileToBoolean(BufferedReader bufferedReader) throws IOException {
        return Boolean.parseBoolean(bufferedReader.readLine().split(": ")[1]);
    }

    public static String parseTxtFileToString(BufferedReader bufferedReader) throws IOException {
        return parseTxtFileToString(bufferedReader.readLine());
    }

    /**
     * Takes an already-read line, so callers that must inspect the line first can reuse the same
     * parsing.
     */
    public static String parseTxtFileToString(String string) throws IOException {
        // The value is all after the first ": "; a line without one has no value
        if (string.split(": ", 2).length > 1) {
            return string.split(": ", 2)[1];
        }
        return "";
    }

    public static int parseTxtFileToInteger(BufferedReader bufferedReader) throws IOException {
        return Integer.parseInt(bufferedReader.readLine().split(": ")[1]);
    }


    /**
     * The value is four ';'-separated numbers in the order red, green, blue, opacity, each from 0
     * to 1 as Color.color expects, e.g. "0.5;0.0;1.0;1.0".
     */
    public static Color parseTxtFileToColor(BufferedReader bufferedReader) throws IOException {
        var string = bufferedReader.readLine().split(": ")[1];
        double r = Double.parseDouble(string.split(";")[0]);
        double g = Double.parseDouble(string.split(";")[1]);
        double b = Double.parseDouble(string.split(";")[2]);
        double o = Double.parseDouble(string.split(";")[3]);
        return Color.color(r, g, b, o);
    }

    public abstract HashMap<String, Object> getState();
}
