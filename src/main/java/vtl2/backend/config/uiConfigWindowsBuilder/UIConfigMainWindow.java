package vtl2.backend.config.uiConfigWindowsBuilder;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * Holds static variables for the Main Window
 */
public class UIConfigMainWindow {


    // The maximum temperature that is displayed
    public static DoubleProperty MAXIMUM_TEMPERATURE_DISPLAYED = new SimpleDoubleProperty(800);



}
