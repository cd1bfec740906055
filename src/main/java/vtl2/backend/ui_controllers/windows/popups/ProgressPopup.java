/*
 * Shows a borderless window with a wrapped message above a progress indicator while long work runs
 * elsewhere. The window is built only in showPopup, so closePopup must come after it. setProgress
 * works at any time because the indicator exists from construction.
 */
package vtl2.backend.ui_controllers.windows.popups;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Small undecorated window showing a message and a progress indicator while a background export
 * runs.
 */
public class ProgressPopup {

    /**
     * Null until showPopup runs; each call to showPopup replaces it with a new stage.
     */
    Stage dialogStage;

    /**
     * The no-argument constructor makes an indeterminate indicator until setProgress gives it a
     * value between 0 and 1.
     */
    ProgressIndicator progress = new ProgressIndicator();

    String message;

    public ProgressPopup(String message) {
        this.message = message;
    }

    public void setProgress(double val) {
        progress.setProgress(val);
    }

    public void closePopup() {
        dialogStage.close();
    }

    public void showPopup() {
        dialogStage = new Stage();
        dialogStage.initStyle(StageStyle.UNDECORATED);

        Label label = new Label(message);
        label.setMaxWidth(400);
        label.setWrapText(true);
        label.setFont(new Font(20));
        label.setPadding(new Insets(20, 10, 30, 10));

        VBox vbox = new VBox(label, progress);
        vbox.setAlignment(Pos.CENTER);
        vbox.setPadding(new Insets(30));
        vbox.setSpacing(10);
        Scene s = new Scene(vbox);

        dialogStage.setScene(s);
        dialogStage.show();
    }
}
