package vtl2;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;

import vtl2.backend.config.uiConfigModules.UIConfigModules;
import vtl2.backend.ui_controllers.windows.builder.ExperimentBuilder;
import vtl2.backend.utils.VTLUtilsLengthConverter;
import vtl2.backend.utils.VTLUtilsSettings;

/**
 * Entry point for the experiment builder window.
 */
public class Main_builder extends Application {
    public ExperimentBuilder controller;

    @Override
    public void start(Stage primaryStage) throws Exception{
        try {
            // Settings are set up before any window or controller is built.
            VTLUtilsSettings.setup();

            Stage stage = new Stage();
            // Image at the top of the window
            stage.getIcons().add(new Image("/vtl2/frontend/resources/icons/Logo1.png"));
            stage.setTitle("EThermodynamics: experiment builder (new experiment)");

            controller = new ExperimentBuilder(stage);

            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/vtl2/frontend/windows_and_panes/builderWindows/vtl_builder.fxml"));
            fxmlLoader.setController(controller);
            // The scene starts at 90% of the primary screen, e.g. 1920x1080 gives 1728x972.
            Scene scene = new Scene(fxmlLoader.load(), Screen.getPrimary().getBounds().getWidth()*0.9, Screen.getPrimary().getBounds().getHeight()*0.9);
            scene.getStylesheets().add("/vtl2/frontend/resources/css/exp_builder.css");
            stage.setScene(scene);
            stage.show();
            // Runs after show so the canvas has a laid out size for the sizing below.
            controller.handleAddStage();

            // Updating initial values for width and height
            // Now let's set decent initial width and height in terms of proportion of screen width and height
            UIConfigModules.INITIAL_WIDTH.set(VTLUtilsLengthConverter.convertMetersToPixels(Math.floor(VTLUtilsLengthConverter.convertPixelsToMeters((controller.canvas.widthProperty().subtract(UIConfigModules.INITIAL_X.get()*2)).get())/0.1)*0.1));
            // Half of the canvas height minus both margins, rounded down to whole 0.1 m steps.
            UIConfigModules.INITIAL_HEIGHT.set(VTLUtilsLengthConverter.convertMetersToPixels(Math.floor(VTLUtilsLengthConverter.convertPixelsToMeters((controller.canvas.heightProperty().subtract(UIConfigModules.INITIAL_Y.get()*2)).divide(2).get())/0.1)*0.1));
            // Bound, so the emitter stays centred when the initial size or offset changes.
            UIConfigModules.INITIAL_X_EMITTER.bind(UIConfigModules.INITIAL_X.add(UIConfigModules.INITIAL_WIDTH.divide(2)));
            UIConfigModules.INITIAL_Y_EMITTER.bind(UIConfigModules.INITIAL_Y.add(UIConfigModules.INITIAL_HEIGHT.divide(2)));

            // We get the parameters (arguments of the call for the execution)
            if (getParameters() != null) {
                Map<String, String> commandParams = getParameters().getNamed();
                // If there is an specific file to load we load it
                if (commandParams.containsKey("load")) {
                    // The named "load" argument names a file under examples with a .vtl suffix; a
                    // file that is not there is only reported by loadFromTxt, which prints the
                    // error.
                    controller.loadFromTxt(new File("examples/" + commandParams.get("load") + ".vtl"));
                }
            }
            // Registered last, so it stays unset if any earlier step throws.
            VTLUtilsSettings.builder = controller;
        } catch(Exception e){
            // Failures are only printed; the window may stay partly built.
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        Locale.setDefault(new Locale("en", "US"));

        launch(args);
    }
}
