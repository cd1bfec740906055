/*
 * Loads the time viewer FXML during construction with this object as its controller, so the
 * injected stagesPane and addStageButton and the inherited rootPane are filled in by the time the
 * constructor returns.
 */
package vtl2.backend.ui_controllers.panes.builder.builderPanes;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;

import vtl2.backend.ui_controllers.windows.builder.ExperimentBuilder;

public class TimeViewer extends BuilderPane{
    @FXML
    public Pane stagesPane;
    @FXML
    public Button addStageButton;
    private static final String path = "/vtl2/frontend/windows_and_panes/builderWindows/ui_panes/time_viewer.fxml";

    public TimeViewer(ExperimentBuilder controller) {
        super(controller);
        loadFXML();
    }

    private void loadFXML() {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource(path));
            loader.setController(this); //Set controller before loading!
            this.rootPane = loader.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
