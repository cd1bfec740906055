package vtl2;

import java.util.Locale;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;

import vtl2.backend.ui_controllers.windows.builder.ExperimentBuilder;
import vtl2.backend.ui_controllers.windows.viewer.ExperimentViewer;
import vtl2.backend.utils.VTLUtilsSettings;

/**
 * Entry point for the experiment viewer, also opened from a running builder.
 */
public class Main_viewer extends Application {
    private ExperimentViewer controller;

    /**
     * builder may be null; then the title says not saved and the size comes from the screen.
     */
    public void start(Stage primaryStage, ExperimentBuilder builder) throws Exception{
        try {
            Stage stage = new Stage();
            // Image at the top of the window
            stage.getIcons().add(new Image("/vtl2/frontend/resources/icons/Logo1.png"));
            stage.setTitle("ETHermodynamics: experiment viewer (experiment not saved)");
            // If there is a builder stage class we retrieve the name of the file to show it on the viewer
            if(builder != null && builder.file != null) {
                stage.setTitle("ETHermodynamics: experiment viewer (" + builder.file.getAbsolutePath() + ")");
            }else {
                stage.setTitle("ETHermodynamics: experiment viewer (experiment not saved)");
            }
            controller = new ExperimentViewer(stage);

            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/vtl2/frontend/windows_and_panes/viewerWindows/vtl_viewer.fxml"));
            fxmlLoader.setController(controller);
            // It takes the size of the builder window
            if(builder != null) {
                // Matches the builder window size so both windows line up.
                stage.setScene(new Scene(fxmlLoader.load(), builder.stage.getScene().getWidth(), builder.stage.getScene().getHeight()));
            } else {
                // Without a builder the size is taken from the screen
                stage.setScene(new Scene(fxmlLoader.load(), Screen.getPrimary().getBounds().getWidth()*0.9, Screen.getPrimary().getBounds().getHeight()*0.9));
            }
            // Called by hand after load, before the window is shown.
            controller.initialize();
            stage.show();
            // Added only when every step succeeded, since an exception skips this.
            VTLUtilsSettings.viewerList.add(controller);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void start(Stage primaryStage) throws Exception{
        // Standalone launch has no builder.
        start(primaryStage, null);
    }

    public static void main(String[] args) {
        Locale.setDefault(new Locale("en", "US"));

        // Here we call the launch (start) from the JavaFX application so the previous start method is called with the default parameters
        launch(args);
    }

    public ExperimentViewer getController() {
        return controller;
    }
}
