/*
 * Builds a fixed-height stage button whose graphic is a pane holding a time bar, a centered
 * stage-name label, a right-aligned duration label, a vertical divider at the right edge and a
 * close button. Every horizontal position is derived from the public width property, so callers
 * size the button by setting or binding width. The stage text and id are bound one-way to the
 * constructor's properties. The time bar colour follows selected, and the close button appears
 * only while the pointer is over the button.
 */
package vtl2.backend.ui_components.buttons.regularButtons.specialButtons;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

import vtl2.backend.config.uiConfigControls.UIConfigStageButton;
import vtl2.backend.ui_components.buttons.regularButtons.buttonCrisp.ButtonCloseSmall;

public class StageButton extends Button
{

    /**
     * Sets the pane height and is also the base for the vertical positions of the divider lines
     * and the duration label, so changing it moves those too.
     */
    private static final int HEIGHT = 70;

    public final StringProperty stage = new SimpleStringProperty();
    public final IntegerProperty stageID = new SimpleIntegerProperty();
    public final DoubleProperty width = new SimpleDoubleProperty();
    /**
     * Drives the time bar fill: the selected colour when true, the unselected colour when false.
     */
    public final BooleanProperty selected = new SimpleBooleanProperty(false);


    public Button buttonClose;
    public final Label timeDuration;

    public StageButton(StringProperty stage, IntegerProperty stageID)
    {
        // Pinning min, max and pref width to width stops a layout container from stretching or
        // shrinking the button; until a caller sets width it stays at 0.
        minWidthProperty().bind(width);
        maxWidthProperty().bind(width);
        prefWidthProperty().bind(width);

        // One-way bindings: callers change the properties passed in, and any direct set on these
        // throws while they are bound.
        this.stage.bind(stage);
        this.stageID.bind(stageID);


        // Clearing the style classes drops the control's default styling so that only the
        // stage-button rules apply.
        getStyleClass().clear();
        getStyleClass().add("stage-button");

        Pane pane = new Pane();
        pane.minHeightProperty().set(HEIGHT);
        pane.maxHeightProperty().set(HEIGHT);
        pane.prefHeightProperty().set(HEIGHT);

        // The pane follows the button's laid-out width rather than width itself; the two agree
        // once layout has applied the pinned size.
        pane.minWidthProperty().bind(widthProperty());
        pane.maxWidthProperty().bind(widthProperty());
        pane.prefWidthProperty().bind(widthProperty());

        buttonClose = new ButtonCloseSmall();

        buttonClose.setLayoutY(3);
        // Keeps the close button flush with the right edge; for example, width 200 and a close
        // button 16 wide give layoutX 184.
        buttonClose.layoutXProperty().bind(width.subtract(buttonClose.widthProperty()));
        buttonClose.setVisible(false);

        /**
         * Time bar under stage
         */
        Rectangle timeBar =  new Rectangle(0, 31.5, 10, 7);
        // The binding lists selected as its dependency, so the fill is recomputed each time
        // selected changes.
        timeBar.fillProperty().bind(Bindings.createObjectBinding(()-> selected.getValue()?UIConfigStageButton.selectedColor: UIConfigStageButton.unselectedColor, selected));
        timeBar.widthProperty().bind(widthProperty());

        /**
         * Stage name
         */
        Label label = new Label();
        label.textProperty().bind(this.stage);
        label.setLayoutY(45);
        label.setAlignment(Pos.CENTER);
        label.setFont(UIConfigStageButton.font);
        // Centers the name; a width of 200 with a label 60 wide gives layoutX 70.
        label.layoutXProperty().bind((width.subtract(label.widthProperty())).divide(2));

        /**
         * time duration
         */
        timeDuration = new Label("");
        timeDuration.setAlignment(Pos.CENTER);
        timeDuration.setFont(UIConfigStageButton.fontDuration);
        // Right-aligns the duration text with a 5 px margin from the button's right edge.
        timeDuration.layoutXProperty().bind((width.subtract(timeDuration.widthProperty())).subtract(5));
        // Places the label at HEIGHT/2 minus half its own height minus 15; with HEIGHT 70 and a
        // label 20 high that gives y = 35 - 10 - 15 = 10.
        timeDuration.layoutYProperty().bind((new SimpleDoubleProperty(HEIGHT).divide(2)).subtract(timeDuration.heightProperty().divide(2)).subtract(15));


        pane.getChildren().add(timeBar);
        pane.getChildren().add(label);
        pane.getChildren().add(timeDuration);


        // Divider at x = width, running from y 20 (35 - 15) down to y 45 (35 + 10), which marks
        // the boundary with the next stage.
        Line line =  new Line();
        line.startXProperty().bind(width);
        line.startYProperty().bind((new SimpleDoubleProperty(HEIGHT).divide(2)).add(10));
        line.endXProperty().bind(width);
        line.endYProperty().bind((new SimpleDoubleProperty(HEIGHT).divide(2)).subtract(15));
        line.setStrokeWidth(2);
        pane.getChildren().add(line);

        /**
        * Line on left side of button
         */
        if (stageID.getValue() == 1)
        {
            // Only the button for stage id 1 also draws the same segment at x = 0, giving the row
            // a left border. The id is read once here, so a later change to the id neither adds
            // nor removes this line.
            line =  new Line();
            line.startXProperty().bind(width.multiply(0));
            line.startYProperty().bind((new SimpleDoubleProperty(HEIGHT).divide(2)).add(10));
            line.endXProperty().bind(width.multiply(0));
            line.endYProperty().bind((new SimpleDoubleProperty(HEIGHT).divide(2)).subtract(15));
            line.setStrokeWidth(2);
            pane.getChildren().add(line);
        }

        // Added last so it is painted above the other children and receives clicks before them.
        pane.getChildren().add(buttonClose);

        setGraphic(pane);

        // Only mouse enter and exit toggle the close button, so it stays hidden while the pointer
        // is elsewhere.
        setOnMouseEntered(e -> buttonClose.setVisible(true));
        setOnMouseExited(e -> buttonClose.setVisible(false));
    }

}
