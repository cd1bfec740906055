/*
 * Draws a horizontal time bar for the viewer and keeps it in step with playback. The green part of
 * the bar grows as snapshotCollectorUpdated reports new snapshots, the red part covers the rest,
 * and stage ticks with their start times are drawn on top. A single-thread scheduler posts
 * timeBarUpdate to the FX thread at a fixed period and moves currentFrame forward while playing.
 * Dragging the blue handler, clicking the green bar and pressing the play button all go through
 * setFrame. Most of the geometry is bound to pixelsPerStep, so it follows the pane width.
 * setWorker has to run before those bindings are built, because it reads numSnapshotsTotal.
 */
package vtl2.backend.ui_controllers.panes.viewer.sceneViews.informational;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import vtl2.backend.config.UIConfigColors;
import vtl2.backend.config.uiConfigFonts.UIConfigFonts;
import vtl2.backend.core.ExperimentDefinition;
import vtl2.backend.core.SnapshotCollector;
import vtl2.backend.core.data_structures.DataStorage;
import vtl2.backend.ui_components.buttons.specialButtons.specialButtons2.PlayButton;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.SceneView;
import vtl2.backend.ui_controllers.windows.viewer.ExperimentViewer;

public class TimeViewer extends SceneView {
    private Rectangle timeBarReady;//Where the results are ready
    private Rectangle timeBarNotReady;//Where the results are not ready yet
    private ArrayList<Rectangle> stageTicks = new ArrayList<Rectangle>();
    private Rectangle handler;//The small handler that can be used to seek time
    private Circle handlerEnd;//The small handler that can be used to seek time
    private Rectangle handlerHighlighter;//The on-hover highlight of the hover
    private int highlighterFrame;//Frame currently under the on-hover highlight
    private PlayButton playButton;
    private Text frameIdText;
    private double h = 70;
    private double w = 1600;
    private DoubleProperty pixelsPerStep = new SimpleDoubleProperty(1);//number of pixels per visualization frame
    private DoubleProperty fractionElapsed = new SimpleDoubleProperty(1);//fraction of the frames already calculated
    /**
     * Starts at 1, but initialize ends with setFrame(0), so the first frame shown is 0.
     */
    private IntegerProperty currentFrame = new SimpleIntegerProperty(1);
    /**
     * Kept equal to the circle handle's centre x through its binding.
     */
    private DoubleProperty currentPosition = new SimpleDoubleProperty(1);//x position of the current frame
    /**
     * Number of visualization frames the whole bar stands for, read from the total visualization
     * steps; it is the divisor of pixelsPerStep.
     */
    private int numSnapshotsTotal = -1;
    private int numFramesCalculated = 0;
    /**
     * Read from snapshot 0. Reaching this frame stops playback and switches the button to replay.
     */
    private int numSnapshotsExpected = -1;
    double simulationDeltaT;
    double simulationToSnapshotRate;
    /**
     * Period of the playback timer, never below 40 ms once setWorker has run.
     */
    double deltaTMilliseconds;
    /**
     * Frames advanced per tick, raised above 1 when one frame per tick would need a period under
     * 40 ms.
     */
    int skipFrames = 1;

    private ExperimentDefinition expDef;
    private boolean playAnimation = true;

    /**
     * Replaced, not reused, by setWorker: each call shuts the old one down and schedules on a new
     * one.
     */
    private ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    /**
     * Runs on the scheduler thread and defers all work to the FX thread, so the frame properties
     * and nodes are only touched there. At the last collected snapshot it waits for more data
     * unless that frame is the expected final one. For example, with 51 snapshots collected (last
     * index 50), current 50 and expected 50, playback stops.
     */
    private Runnable timeBarUpdate = () -> {
        Platform.runLater(() -> {
            if (playAnimation) {
                if ((currentFrame.get() == this.snapshotCollector.getNumSnapshots() - 1)) {
                    if (currentFrame.get() == numSnapshotsExpected) {
                        playAnimation = false;
                        playButton.setImage("/vtl2/frontend/resources/icons/replay2.png");
                    }
                } else
                    setFrame(currentFrame.get() + skipFrames);
            }
        });
    };

    public TimeViewer(ExperimentViewer controller, SnapshotCollector snapshotCollector, Pane rootPane, DoubleProperty timeFactor) {
        super(controller, snapshotCollector, rootPane);
        expDef = controller.getExperimentDefinition();
        // The value is cast to double before int because the property holds a boxed double.
        numSnapshotsExpected = (int) (double) this.snapshotCollector.getSnapshotById(0).getDataStorage().getProperty("namespace_scene", "properties_global", "num_snapshots");

        // Every change of the time factor rebuilds the schedule with a new period and skip count,
        // unless turnOffPlayButton has stopped it for good.
        timeFactor.addListener((observable, oldValue, newVal) -> {
            if (!worker.isShutdown()) setWorker(timeFactor);

        });
        // initialize schedules once more, replacing the executor started here.
        setWorker(timeFactor);
        initialize(timeFactor);
    }
    public void setWorker(DoubleProperty timeFactor){
        simulationDeltaT = (double) expDef.get("namespace_properties", "properties_global", "property_time_step");
        simulationToSnapshotRate = (int) expDef.getInitialState().getProperty("namespace_properties", "properties_visualization", "property_visualization_interval");
        numSnapshotsTotal = (int) expDef.getInitialState().getProperty("namespace_properties", "properties_visualization", "property_total_visualization_steps");
        double timePerSnapshotInSeconds = simulationDeltaT * simulationToSnapshotRate;
        // Example: time step 0.01 s, interval 2 and factor 1 give 0.02 s per snapshot, so 20 ms.
        // That is under 40, so skipFrames becomes 2 and the period 40 ms, which keeps the same
        // playback speed.
        deltaTMilliseconds = (1000 / timeFactor.get()) * timePerSnapshotInSeconds;
        skipFrames = 1;
        if (deltaTMilliseconds < 40) {
            skipFrames = (int) (40 / deltaTMilliseconds);
            deltaTMilliseconds = 40;
        }

        // shutdownNow cancels the pending periodic task, so two schedules never advance frames at
        // the same time.
        worker.shutdownNow();
        worker = Executors.newSingleThreadScheduledExecutor();
        System.out.println(deltaTMilliseconds);
        worker.scheduleAtFixedRate(timeBarUpdate, 0, (long) deltaTMilliseconds, TimeUnit.MILLISECONDS);

    }

    public void initialize(
            DoubleProperty timeFactor
    ) {
        rootPane.setPrefHeight(h);
        rootPane.setMaxHeight(h);
        setWorker(timeFactor);
        // The bar starts at x = 64 and ends 32 px before the right edge, hence the 96 px taken
        // from the width. Example: width 1696 and 100 frames give 16 px per frame.
        pixelsPerStep.bind(rootPane.widthProperty().subtract(96).divide(numSnapshotsTotal));

        playButton = new PlayButton("/vtl2/frontend/resources/icons/stop2.png");
        rootPane.getChildren().add(playButton);
        playButton.setLayoutX(17);
        playButton.setLayoutY(18);

        timeBarReady = new Rectangle(64, 29, pixelsPerStep.get() * numFramesCalculated, 7);
        // The ready and not-ready widths add up to pixelsPerStep * numSnapshotsTotal, which is the
        // full bar length, whatever the fraction.
        timeBarReady.widthProperty().bind(pixelsPerStep.multiply(fractionElapsed).multiply(numSnapshotsTotal));
        timeBarReady.setFill(UIConfigColors.COLOR_GOOD);

        rootPane.getChildren().add(timeBarReady);

        timeBarNotReady = new Rectangle(64 + timeBarReady.getWidth(), 29, pixelsPerStep.get() * (numSnapshotsTotal - numFramesCalculated), 7);
        // Starts the red part where the green one ends.
        timeBarNotReady.xProperty().bind(timeBarReady.widthProperty().add(64));
        timeBarNotReady.widthProperty().bind(pixelsPerStep.multiply(fractionElapsed.subtract(1)).multiply(-1).multiply(numSnapshotsTotal));
        timeBarNotReady.setFill(UIConfigColors.COLOR_BAD);
        rootPane.getChildren().add(timeBarNotReady);


        //Creates the handler/slider that can p grabbed and dragged

        handler = new Rectangle(timeBarReady.getX(), timeBarReady.getY(), 33, 7);
        handler.setFill(Color.BLUE);
        // The handler fills the slot that ends at the current frame: frame 10 at 16 px spans 208
        // to 224, and 224 is where the circle is centred.
        handler.xProperty().bind(currentFrame.subtract(1).multiply(pixelsPerStep).add(timeBarReady.getX()));
        handler.widthProperty().bind(Bindings.createDoubleBinding(
                () -> (currentFrame.get() == 0 ? 0 : pixelsPerStep.get()), pixelsPerStep, currentFrame));
        rootPane.getChildren().add(handler);

        //Creates the handler/slider that can p grabbed and dragged
        handlerEnd = new Circle(timeBarReady.getX(), timeBarReady.getY() + 3.5, 7);
        handlerEnd.setFill(Color.BLUE);
        handlerEnd.centerXProperty().bind(currentFrame.multiply(pixelsPerStep).add(timeBarReady.getX()));
        rootPane.getChildren().add(handlerEnd);

        //Creates the on-hover highlighter of the time bar
        handlerHighlighter = new Rectangle(timeBarReady.getX(), timeBarReady.getY(), 33, 7);
        handlerHighlighter.setFill(Color.LIGHTBLUE);
        handlerHighlighter.widthProperty().bind(pixelsPerStep);
        handlerHighlighter.setVisible(false);
        // Disabled so it never takes the mouse events meant for the bar below it.
        handlerHighlighter.setDisable(true);
        rootPane.getChildren().add(handlerHighlighter);


        frameIdText = new Text(w - 50, 66, "");
        currentPosition.bind(currentFrame.multiply(pixelsPerStep).add(timeBarReady.getX()));
        // The text width is captured as a constant at bind time, which is why setFrame binds again
        // after every text change.
        frameIdText.xProperty().bind(rootPane.widthProperty().divide(2).subtract(frameIdText.getLayoutBounds().getWidth() / 2));
        frameIdText.setTextAlignment(TextAlignment.CENTER);
        rootPane.getChildren().add(frameIdText);

        //Adds ticks to the time bar
        String name;
        double time_start = 0;
        double time_end = 0;
        int visPerSteps = 0;
        double step_start = 0;
        double step_end = 0;
        double pixelStart = 0;
        Text t;
        // Each stage maps its start and end times to simulation steps and divides them by the
        // visualization interval to get frame positions. Each stage gets a name centred over it, a
        // start-time label and a 2 px tick.
        for (int n = 0; n < expDef.getNumberOfStages(); n++) {
            name = (String) expDef.getInitialState().getProperty(DataStorage.getNamespaceStage(n), "stage", "name");
                    time_start = (double) expDef.getInitialState().getProperty(DataStorage.getNamespaceStage(n), "stage", "time_start");
                    time_end = (double) expDef.getInitialState().getProperty(DataStorage.getNamespaceStage(n), "stage", "time_end");
                    visPerSteps = (int) expDef.getInitialState().getProperty("namespace_properties", "properties_visualization", "property_visualization_interval");
                    step_start = expDef.time2simulationStep(time_start);
                    step_end = expDef.time2simulationStep(time_end);
                    // Initial x only; the bindings below take over once the width changes.
                    pixelStart = (step_start / visPerSteps) * pixelsPerStep.get() + 64;

                    //Adds text field
                    t = new Text(pixelStart - 5, 48, name);
                    t.setFont(UIConfigFonts.fontSmall);
                    rootPane.getChildren().add(t);
                    // Centres the name on the middle of the stage, using the width measured with
                    // the default font before setFont.
                    t.xProperty().bind(pixelsPerStep.multiply((step_start + step_end) / 2 / visPerSteps).add(64).subtract(t.getLayoutBounds().getWidth() / 2));
                    // Rounds to three significant digits, so 12.3456 is shown as 12.3 s.
                    Text t2 = new Text(pixelStart, 8, new BigDecimal(time_start).round(new MathContext(3)).doubleValue() + " s");
                    t2.setFont(UIConfigFonts.fontMedium);
                    t2.setLayoutY(10);
                    // Measured after setFont, so the label is centred on the tick in its real
                    // font.
                    double width = t2.getBoundsInLocal().getWidth();
                    t2.xProperty().bind(pixelsPerStep.multiply(step_start / visPerSteps).add(64 - width / 2));
                    rootPane.getChildren().add(t2);

                    Rectangle tr = new Rectangle(pixelStart - 1, 23, 2, 20);
                    // 63 rather than 64 centres the 2 px tick on the frame position.
                    tr.xProperty().bind(pixelsPerStep.multiply(step_start / visPerSteps).add(63));
                    tr.setFill(Color.BLACK);
                    rootPane.getChildren().add(tr);

        }


        // Adds a closing tick and time label at the end of the last stage.
        time_start = time_end;
        step_start = step_end;
        pixelStart = (step_start / visPerSteps) * pixelsPerStep.get() + 64;

        Text t2 = new Text(pixelStart, 8, new BigDecimal(time_start).round(new MathContext(3)).doubleValue() + " s");
        t2.setFont(UIConfigFonts.fontMedium);
        t2.setLayoutY(8);
        double width = t2.getBoundsInLocal().getWidth();
        t2.xProperty().bind(pixelsPerStep.multiply(step_start / visPerSteps).add(64 - width / 2 - 1));
        rootPane.getChildren().add(t2);

        Rectangle tr = new Rectangle(pixelStart - 1, 23, 2, 20);
        tr.xProperty().bind(pixelsPerStep.multiply(step_start / visPerSteps).add(63));
        tr.setFill(Color.BLACK);
        rootPane.getChildren().add(tr);


        //Defines actions when the handler is dragged around
        handler.addEventHandler(MouseEvent.MOUSE_DRAGGED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // For shapes with no transform, local x equals pane x, so it compares directly
                // with the bar's x.
                double x = mouseEvent.getX();

                double w = timeBarReady.getWidth() + timeBarNotReady.getWidth();
                double pixelsByStep = w / numSnapshotsTotal;
                // Clamped to the whole bar, red part included. setFrame then caps the result at
                // the last collected snapshot.
                x = Math.min(Math.max(x, timeBarReady.getX()), timeBarNotReady.getX() + timeBarNotReady.getWidth());
                // Ceil picks the slot the pointer is in, matching the handler convention: at 16
                // px, x = 200 gives 136 / 16 = 8.5 and frame 9, whose handler spans 192 to 208.
                setFrame((int) Math.ceil((x - timeBarReady.getX()) / pixelsByStep));
            }
        });

        handlerEnd.addEventHandler(MouseEvent.MOUSE_DRAGGED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                double x = mouseEvent.getX();

                double w = timeBarReady.getWidth() + timeBarNotReady.getWidth();
                double pixelsByStep = w / numSnapshotsTotal;
                x = Math.min(Math.max(x, timeBarReady.getX()), timeBarNotReady.getX() + timeBarNotReady.getWidth());
                setFrame((int) Math.ceil((x - timeBarReady.getX()) / pixelsByStep));
            }
        });


        timeBarReady.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                double x = mouseEvent.getX();

                // The sum equals the full bar length, so this ratio matches pixelsPerStep.
                double w = timeBarReady.getWidth() + timeBarNotReady.getWidth();
                double pixelsByStep = w / numSnapshotsTotal;
                x = Math.min(Math.max(x, timeBarReady.getX()), timeBarNotReady.getX() + timeBarNotReady.getWidth());
                setFrame((int) Math.ceil((x - timeBarReady.getX()) / pixelsByStep));
            }
        });

        timeBarReady.addEventHandler(MouseEvent.MOUSE_MOVED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                double x = mouseEvent.getX();
                // Floor gives the zero-based slot index, and the highlight is drawn at frame *
                // pixelsPerStep, covering the slot under the pointer.
                int frame = (int) ((x - timeBarReady.getX()) / pixelsPerStep.get());
                // Hover only tracks the ready part.
                if (x <= timeBarReady.getX() + timeBarReady.getWidth()) {
                    // Rebinding happens only when the slot changes, not on every mouse move.
                    if (highlighterFrame != frame) {
                        highlighterFrame = frame;
                        handlerHighlighter.xProperty().unbind();
                        handlerHighlighter.xProperty().bind(pixelsPerStep.multiply(frame).add(timeBarReady.xProperty()));
                    }
                }
            }
        });

        timeBarReady.addEventHandler(MouseEvent.MOUSE_ENTERED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                handlerHighlighter.setVisible(true);
            }
        });

        timeBarReady.addEventHandler(MouseEvent.MOUSE_EXITED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                handlerHighlighter.setVisible(false);
            }
        });

        playButton.getButton().addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // Local copy, hiding the field of the same name.
                int currentFrame = TimeViewer.this.currentFrame.get();
                if (playAnimation) {
                    playButton.setImage("/vtl2/frontend/resources/icons/play2.png");
                    playAnimation = false;
                } else {
                    // Pressing play while paused at the final frame restarts from frame 0 instead
                    // of staying stuck at the end.
                    if (numSnapshotsExpected == currentFrame) {
                        playButton.setImage("/vtl2/frontend/resources/icons/stop2.png");
                        playAnimation = true;
                        setFrame(0);
                    } else {
                        playButton.setImage("/vtl2/frontend/resources/icons/stop2.png");
                        playAnimation = true;
                    }
                }
            }
        });
        // Shows frame 0 and its label. Playback is on at this point, so the icon is not changed.
        setFrame(0);
    }

    @Override
    public void snapshotCollectorUpdated() {
        // Snapshots are counted from 0, so the last collected index is the count minus 1. Example:
        // 51 snapshots out of 100 frames give a fraction of 0.5.
        numFramesCalculated = snapshotCollector.getNumSnapshots() - 1;
        fractionElapsed.set((double) numFramesCalculated / numSnapshotsTotal);
    }

    @Override
    public void visualizationFrameChanged(int frameID) {
        // Calls without notification, so a change that came from the controller is not echoed back
        // to it.
        if (frameID != currentFrame.get()) {
            setFrame(frameID, false);
        }
    }

    public void setFrame(int n) {
        int currentFrame = this.currentFrame.get();
        // Only while paused: leaving the final frame offers play again, and landing on it offers
        // replay.
        if (!playAnimation && currentFrame == numSnapshotsExpected && numSnapshotsExpected != n)
            playButton.setImage("/vtl2/frontend/resources/icons/play2.png");
        else if (!playAnimation && currentFrame != numSnapshotsExpected && numSnapshotsExpected == n)
            playButton.setImage("/vtl2/frontend/resources/icons/replay2.png");
        setFrame(n, true);
    }

    //Sets the n-th frame of the visualization
    public void setFrame(int n, boolean withNotification) {
        // Caps the frame at the last snapshot collected so far. With no snapshots, n becomes -1
        // and the range check below skips the update.
        if (n >= snapshotCollector.getNumSnapshots()) {
            n = snapshotCollector.getNumSnapshots() - 1;
        }
        // Frames outside 0 to numSnapshotsTotal are ignored and leave the state unchanged.
        if (n >= 0 && n <= numSnapshotsTotal) {
            this.currentFrame.set(n);//Updates the frame storage parameter
            if (withNotification)
                controller.notifyFrameChange(n);
            //Updates the time label under the bar
            frameIdText.setText("t = " + BigDecimal.valueOf(expDef.simulationStep2Time(n * ((int) expDef.getInitialState().getProperty("namespace_properties", "properties_visualization", "property_visualization_interval"))
            )).round(new MathContext(3)).doubleValue() + " s, frame id = " + this.currentFrame.get());
            frameIdText.xProperty().unbind();
            // Centres the label again using the width of the new text.
            frameIdText.xProperty().bind(rootPane.widthProperty().divide(2).subtract(frameIdText.getLayoutBounds().getWidth() / 2));
            // With h = 70 this sets the baseline at 60, below the ticks.
            frameIdText.setY(h - 10);
        }
    }

    public double getH() {
        return h;
    }

    public double getW() {
        return w;
    }

    public void turnOffPlayButton(){
        // The listener added in the constructor checks isShutdown, so no later time-factor change
        // restarts the timer.
        playButton.setVisible(false);
        // Without its button the time bar does not play, so it moves no frame on its own.
        playAnimation = false;
        worker.shutdownNow();
    }
    public int getFrame(){
        return currentFrame.get();
    }
}
