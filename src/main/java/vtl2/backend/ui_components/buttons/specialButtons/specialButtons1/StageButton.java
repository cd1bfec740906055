/*
 * Builds a Region-based stage button whose children are drawn in the order they are added: a hover
 * background, the time bar, the centered stage name, a left tick, the duration label and a close
 * button. Widths follow the internal width property, which callers reach through barWidthProperty.
 * The stage name and id are bound one-way to the constructor's properties. The region is its own
 * mouse handler: entering shows the background and the close button, and leaving hides them. The
 * time bar colour follows selected.
 */
package vtl2.backend.ui_components.buttons.specialButtons.specialButtons1;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import vtl2.backend.config.uiConfigControls.UIConfigStageButton;
import vtl2.backend.ui_components.buttons.regularButtons.buttonCrisp.ButtonCloseSmall;

public class StageButton extends Region implements EventHandler<MouseEvent>
{
    public Rectangle background;
    public Rectangle timeBar;
    public Rectangle tick;
    public Label label;

    private final StringProperty stage = new SimpleStringProperty();
    private final IntegerProperty stageID = new SimpleIntegerProperty();
    private final DoubleProperty width = new SimpleDoubleProperty();

    public final BooleanProperty selected = new SimpleBooleanProperty(false);

    public Label timeDuration;

    public ButtonCloseSmall buttonClose;

    EventHandler<Event> eventHandler;



    public StageButton(StringProperty stage, IntegerProperty stageID)
    {
        this.stage.bind(stage);
        this.stageID.bind(stageID);

        // Full-height hover highlight whose width tracks width; it stays hidden until the pointer
        // enters.
        background =  new Rectangle(0,0,10,70);
        background.setFill(Color.color(0,0.5764705882352941,1));
        background.setVisible(false);
        background.widthProperty().bind(width);
        // Registered on the region itself, so the hover state follows the pointer entering and
        // leaving the whole button.
        addEventHandler(MouseEvent.MOUSE_ENTERED, this);
        addEventHandler(MouseEvent.MOUSE_EXITED, this);


        buttonClose = new ButtonCloseSmall();

        buttonClose.setLayoutY(3);
        // Right-aligns the close button with a 3 px margin; width 200 and a close button 16 wide
        // give layoutX 181.
        buttonClose.layoutXProperty().bind(width.subtract(buttonClose.widthProperty().add(3)));
        buttonClose.setVisible(false);


        // Fixed marker at x 0 from y 25 to y 45; it is not bound to width and stays at the left
        // edge.
        tick = new Rectangle(0,25,2,20);
        tick.setFill(Color.BLACK);



        // Spans y 31.5 to 38.5, placing it between the duration label above and the stage name
        // below.
        timeBar =  new Rectangle(0,31.5,10,7);

        timeBar.fillProperty().bind(Bindings.createObjectBinding(()-> selected.getValue()?UIConfigStageButton.selectedColor: UIConfigStageButton.unselectedColor, selected));

        timeBar.widthProperty().bind(width);

        label = new Label();
        label.textProperty().bind(this.stage);
        label.setLayoutY(50);
        label.setAlignment(Pos.CENTER);
        label.setFont(UIConfigStageButton.font);
        // Centers the name: (width - label width) / 2.
        label.layoutXProperty().bind((width.subtract(label.widthProperty())).divide(2));



        timeDuration = new Label("");
        timeDuration.setLayoutY(10);
        timeDuration.setAlignment(Pos.CENTER);
        timeDuration.setFont(UIConfigStageButton.fontDuration);
        // The duration text is anchored at the top-left corner instead of being centered.
        timeDuration.layoutXProperty().set(0);


        // Children are painted in insertion order, so the background sits beneath everything and
        // the close button is on top.
        getChildren().add(background);
        getChildren().add(timeBar);
        getChildren().add(label);
        getChildren().add(tick);
        getChildren().add(timeDuration);
        getChildren().add(buttonClose);

    }

    /**
     * Returns the internal id property, which is bound to the constructor argument; reading it and
     * listening to it both work, but setting it throws while it is bound.
     */
    public IntegerProperty stageIdProperty()
    {
        return stageID;
    }

    /**
     * Starts at 0; callers set or bind it to size the background, time bar, label position and
     * close button.
     */
    public DoubleProperty barWidthProperty()
    {
        return width;
    }

    @Override
    public void handle(MouseEvent mouseEvent) {

        // Each event type toggles the background and the close button together, so they are always
        // shown or hidden as a pair.
        if (mouseEvent.getEventType() == MouseEvent.MOUSE_ENTERED)
        {
            background.setVisible(true);
            buttonClose.setVisible(true);
        }
        if (mouseEvent.getEventType() == MouseEvent.MOUSE_EXITED)
        {
            background.setVisible(false);
            buttonClose.setVisible(false);
        }

    }
}
