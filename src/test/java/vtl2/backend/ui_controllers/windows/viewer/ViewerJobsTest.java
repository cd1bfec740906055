/*
 * Checks each job of the experiment viewer. Experiments are built in the real builder and opened
 * with its Run; finished then waits until the physics worker has ended and playback rests on the
 * last snapshot. Tests read the viewer's private fields by name through the inherited get and
 * compare what is drawn or listed with values taken straight from the SnapshotCollector. Native
 * file dialogs are answered through answerFileDialog, wrapped by save and pick. The static
 * last-save folders and the default setup files in the temp directory are shared between tests, so
 * they are reset or deleted around each test.
 */
package vtl2.backend.ui_controllers.windows.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import com.itextpdf.text.pdf.PdfReader;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vtl2.Main_viewer;
import vtl2.backend.core.Physics;
import vtl2.backend.core.Physics1D;
import vtl2.backend.core.SnapshotCollector;
import vtl2.backend.core.data_structures.DataStorage;
import vtl2.backend.core.data_structures.Snapshot;
import vtl2.backend.ui_components.buttons.specialButtons.specialButtons1.NewGraphButton;
import vtl2.backend.ui_components.buttons.specialButtons.specialButtons2.PlayButton;
import vtl2.backend.ui_components.modules.modules.Module;
import vtl2.backend.ui_components.modules.modules.moduleChambers.Chamber1D;
import vtl2.backend.ui_components.modules.modules.moduleChambers.ChamberSimple;
import vtl2.backend.ui_components.modules.modules.moduleChambers.ChamberWithPiston;
import vtl2.backend.ui_components.modules.modules.moduleConnectors.ConnectorComplete;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.SceneView;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.graphs.PlotViewer;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.graphs.PlotViewerBucketLarge;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.graphs.graphs.Distribution1DViewerNew;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.graphs.graphs.DistributionViewerNew;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.graphs.graphs.GraphViewerNew;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.informational.QuantityViewer;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.informational.TimeViewer;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.scene.ParticleViewer;
import vtl2.backend.ui_controllers.windows.builder.BuilderTestSupport;
import vtl2.backend.ui_controllers.windows.builder.ExperimentBuilder;
import vtl2.backend.utils.VTLUtilsLengthConverter;
import vtl2.backend.utils.VTLUtilsRound;
import vtl2.backend.utils.VTLUtilsSave;
import vtl2.backend.utils.VTLUtilsSettings;
import vtl2.backend.utils.vtlUtilsColors.VTLUtilsTemperatureColorProperty;

/**
 * One test for each job of the viewer, opened by the builder's Run and driven through its own menus, buttons and time bar.
 */
class ViewerJobsTest extends BuilderTestSupport {

    /**
     * Each key is namespace, component and quantity. It addresses a snapshot's DataStorage and
     * also finds the quantity's item in the viewer's menus.
     */
    private static final String[] TOP_TEMPERATURE = {"namespace_physics", "chamber_top", "particle_temperature"};
    private static final String[] TOP_PRESSURE = {"namespace_physics", "chamber_top", "internal_pressure"};
    private static final String[] TOP_VOLUME = {"namespace_physics", "chamber_top", "property_volume"};
    private static final String[] BOTTOM_PRESSURE = {"namespace_physics", "chamber_bottom", "internal_pressure"};
    private static final String[] NUM_SNAPSHOTS = {"namespace_scene", "properties_global", "num_snapshots"};
    private static final String[] FPS = {"namespace_physics", "properties_performance", "simulation_fps"};
    private static final String[] CPU_TIME = {"namespace_physics", "properties_performance", "total_cpu_time"};

    /**
     * The save dialogs open in the folder saved into last, which was a test's temporary folder and is gone; a fresh program
     * has none.
     */
    @BeforeEach
    @AfterEach
    void forgetTheLastSaveFolders() {
        // Running before and after each test means no test inherits a folder that a temporary
        // directory has since removed.
        VTLUtilsSave.DEFAULT_SAVE_GRAPH_PNG = null;
        VTLUtilsSave.DEFAULT_SAVE_GRAPH_CSV = null;
        VTLUtilsSave.DEFAULT_SAVE_EXPERIMENT = null;
    }

    @Test
    void viewerAloneOpensItsWindowWithItsMenusAndNoExperiment() throws Exception {
        Main_viewer main = new Main_viewer();
        // The standalone viewer is started on a new stage with no experiment, the way the viewer
        // program starts on its own.
        fx(() -> main.start(new Stage()));
        ExperimentViewer viewer = main.getController();
        // FxTest's clean-up stops the physics of every listed viewer, and this one has none.
        assertTrue(fx(() -> VTLUtilsSettings.viewerList.remove(viewer)));
        assertTrue(fx(() -> viewer.stage.isShowing()));
        assertTrue(fx(() -> viewer.stage.getTitle()).endsWith(": experiment viewer (experiment not saved)"));
        MenuBar bar = fx(() -> (MenuBar) viewer.stage.getScene().getRoot().lookup(".menu-bar"));
        assertEquals(List.of("File", "Graphs"), fx(() -> bar.getMenus().stream().map(Menu::getText).collect(Collectors.toList())));
        // Items without text are dropped before the File menu's items are compared in order.
        assertEquals(List.of("Export PDF report", "Export image (PNG)", "Export movie (AVI)", "Export CSV", "Save quantity table setup", "Save graph setup", "Close"),
                fx(() -> bar.getMenus().get(0).getItems().stream().map(MenuItem::getText).filter(t -> t != null).collect(Collectors.toList())));
        assertNotNull(viewer.menuItemOpenGraphDisplay.getAccelerator());
        assertNull(viewer.getExperimentDefinition());
        // With no experiment, the canvas, the left grid and the graph pane must all still be
        // empty.
        assertTrue(fx(() -> viewer.canvas.getChildren().isEmpty() && viewer.gridPaneLeft.getChildren().isEmpty() && viewer.graphPane.getChildren().isEmpty()));
    }

    @Test
    void runSimulatesInTheBackgroundAndDrawsChambersConnectorAndMovingParticles() throws Exception {
        ExperimentBuilder builder = twoChamberExperiment();
        ExperimentViewer viewer = run(builder);
        // A two-dimensional layout must pick Physics, while the 1D run below must pick Physics1D.
        assertEquals(Physics.class, get(viewer, "physics").getClass());
        SnapshotCollector snapshots = snapshots(viewer);
        // The viewer is not finished here. More than three snapshots appearing while the run goes
        // on shows the physics runs off the JavaFX thread.
        waitFor("snapshots from the physics thread", () -> snapshots.getNumSnapshots() > 3, 30);

        // The modules are keyed by the names the definition uses, so the key set proves that each
        // builder part reached the scene, the simple piston included as the bottom chamber's type.
        Map<String, Module> modules = get(viewer.sceneGeometryViewer, "modules");
        assertEquals(Set.of("chamber_top", "chamber_bottom", "connector"), modules.keySet());
        assertInstanceOf(ChamberSimple.class, modules.get("chamber_top"));
        assertInstanceOf(ChamberWithPiston.class, modules.get("chamber_bottom"));
        assertInstanceOf(ConnectorComplete.class, modules.get("connector"));
        assertTrue(fx(() -> viewer.canvas.getChildren().containsAll(modules.values())));

        // Each particle is a list of circles, and positions reads only the first circle of each
        // list.
        List<List<Circle>> particles = get(viewer.particleViewer, "particles");
        assertFalse(particles.isEmpty());
        assertTrue(fx(() -> viewer.canvas.getChildren().containsAll(particles.get(0))));
        List<Point2D> before = fx(() -> positions(particles));
        // The positions are sampled again until they change, which only playback advancing the
        // frame can cause.
        waitFor("the particles to move with the playback", () -> !positions(particles).equals(before), 30);
        fx(() -> {
            Snapshot shown = snapshots.getSnapshotById(viewer.v2TimeViewer.getFrame());
            // The piston is read from the snapshot of the frame being shown and converted at the
            // current zoom, so the drawn piston must track the shown frame.
            double piston = (double) shown.getDataStorage().getProperty("namespace_scene", "chamber_bottom", "pistonPosition");
            assertEquals(VTLUtilsLengthConverter.convertMetersToPixels(piston, viewer.zoomFactor),
                    ((ChamberWithPiston) modules.get("chamber_bottom")).pistonYProperty().get(), 1e-6);
        });

        // New Project clears the builder, so the same builder can make the one-dimensional run.
        fx(() -> builder.menuItemNewProject.fire());
        press(builder, "addChamber1DButton1");
        press(builder, "addParticleEmitterButton");
        type(builder, "Stage 1", "tfDuration", "0.02");
        ExperimentViewer viewer1D = run(builder);
        assertEquals(Physics1D.class, get(viewer1D, "physics").getClass());
        assertInstanceOf(Chamber1D.class, ((Map<String, Module>) get(viewer1D.sceneGeometryViewer, "modules")).get("chamber_top"));
        waitFor("snapshots of the 1D run", () -> snapshots(viewer1D).getNumSnapshots() > 3, 30);
    }

    @Test
    void timeBarPlaysStopsReplaysSeeksStepsWithTheArrowsAndChangesSpeed() throws Exception {
        ExperimentViewer viewer = finished(run(twoChamberExperiment()));
        TimeViewer time = viewer.v2TimeViewer;
        int last = snapshots(viewer).getNumSnapshots() - 1;
        // finished already waited for the last frame, so this only pins that value for the replay
        // below.
        assertEquals(last, fx(time::getFrame));

        ComboBox<String> speed = (ComboBox<String>) toolBarControl(viewer, "Playback speed factor: ");
        fx(() -> speed.setValue("0.01"));
        assertEquals(0.01, viewer.timeFactor.get(), 1e-12);
        // 0.01 times real time shows a snapshot of 1 ms every 100 ms, one frame per tick.
        assertEquals(100, (double) get(time, "deltaTMilliseconds"), 1e-9);
        // 1 ms of simulated time at 0.01 times real time lasts 1 / 0.01 = 100 ms. Since that is
        // slow enough, no frames are skipped and each tick moves one frame.
        assertEquals(1, (int) get(time, "skipFrames"));

        Node play = ((PlayButton) get(time, "playButton")).getButton();
        // The frame is read in the same fx call as the click, before any playback tick can move
        // it. The 0 therefore shows that play at the last frame restarted from the start.
        assertEquals(0, fx(() -> {
            click(play);
            return time.getFrame();
        }), "play at the end replays from the start");
        waitFor("the playback to move on", () -> time.getFrame() > 0, 10);
        click(play);
        int stopped = fx(time::getFrame);
        // 350 ms spans three 100 ms ticks at this speed, so a timer still running would have moved
        // the frame.
        Thread.sleep(350);
        assertEquals(stopped, fx(time::getFrame), "stop holds the frame");

        Rectangle bar = get(time, "timeBarReady");
        fx(() -> {
            // Ready plus not-ready width is the full bar. Dividing it by the total snapshot count
            // gives the width one snapshot takes up.
            double stepWidth = (bar.getWidth() + ((Rectangle) get(time, "timeBarNotReady")).getWidth()) / (int) get(time, "numSnapshotsTotal");
            // A point 4.5 step widths from the bar's left edge and 3 px down is expected to seek
            // to frame 5.
            Point2D scene = bar.localToScene(bar.getX() + 4.5 * stepWidth, bar.getY() + 3);
            Event.fireEvent(bar, new MouseEvent(MouseEvent.MOUSE_CLICKED, scene.getX(), scene.getY(), scene.getX(), scene.getY(), MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, false, null));
        });
        assertEquals(5, fx(time::getFrame));
        assertTrue(fx(() -> ((Text) get(time, "frameIdText")).getText()).endsWith("frame id = 5"));
        // Both sides are read after the seek. The drawn circles must sit where snapshot 5's
        // particles convert to at the current zoom.
        assertEquals(fx(() -> particlePositions(viewer, 5)), fx(() -> positions(get(viewer.particleViewer, "particles"))), "the seek reaches the scene");
        // The class's own key overload targets the viewer's focused node, and the arrows step one
        // frame each: 5 to 4, then to 6.
        key(viewer, KeyCode.LEFT, false);
        assertEquals(4, fx(time::getFrame));
        key(viewer, KeyCode.RIGHT, false);
        key(viewer, KeyCode.RIGHT, false);
        assertEquals(6, fx(time::getFrame));

        // A time bar turned off, as the PDF report's time overview is, starts no timer again when the speed changes.
        TimeViewer overview = fx(() -> new TimeViewer(viewer, snapshots(viewer), new Pane(), viewer.timeFactor));
        // turnOffPlayButton shuts the new bar down. A speed change then fires the shared
        // timeFactor listener, and the assertion shows it left the worker shut down.
        fx(overview::turnOffPlayButton);
        fx(() -> speed.setValue("1"));
        assertTrue(((ScheduledExecutorService) get(overview, "worker")).isShutdown());
    }

    @Test
    void zoomTrajectoryAndAClickedParticleAreDrawn() throws Exception {
        ExperimentViewer viewer = finished(run(twoChamberExperiment()));
        List<List<Circle>> particles = get(viewer.particleViewer, "particles");
        Circle circle = particles.get(0).get(0);
        // The canvas starts centred. This is checked again after the zoom change to 200.
        assertCentred(viewer);
        // A narrower window fits the zoom to its own viewport, and the particles keep their size.
        double wide = fx(() -> viewer.scrollPaneOfCanvas.getViewportBounds().getWidth());
        // A 900 px wide stage shrinks the viewport, and the wait ensures the layout has settled
        // before the zoom is worked out.
        fx(() -> viewer.stage.setWidth(900));
        waitFor("the narrower viewport", () -> viewer.scrollPaneOfCanvas.getViewportBounds().getWidth() < wide, 10);
        // calculateOptimalZoom is private, so it is called through reflection to compare its
        // result with what the viewer stored.
        Method fit = ExperimentViewer.class.getDeclaredMethod("calculateOptimalZoom");
        fit.setAccessible(true);
        fx(() -> {
            double zoom = (double) fit.invoke(viewer);
            // The first zoom entry is the fitted zoom as a whole percent. For a zoom of 0.8765,
            // (int) 8765.0 / 100 gives 87 by integer division, so the entry reads "87".
            assertEquals(String.valueOf((int) (10000 * zoom) / 100), viewer.zoomValue.getItems().get(0));
            assertEquals(zoom, viewer.defaultZoom.get(), 1e-12);
        });
        fx(() -> viewer.zoomValue.setValue("100"));
        double x = fx(circle::getCenterX);
        // "200" means a factor of 2, and circle centres scale linearly with it: x at 100 becomes
        // 2x.
        fx(() -> viewer.zoomValue.setValue("200"));
        assertEquals(2, viewer.zoomFactor.get(), 1e-12);
        assertCentred(viewer);
        assertEquals(2 * x, fx(circle::getCenterX), 1e-6);
        // As after Run, the zoom box has the focus; it hands each key on to its editor.
        fx(viewer.zoomValue::requestFocus);
        // Ctrl with plus doubles the factor from 2 to 4, and the centre follows to 4x. Ctrl with
        // minus then halves it back.
        key(viewer, KeyCode.ADD, true);
        assertEquals(4, viewer.zoomFactor.get(), 1e-12);
        assertEquals(4 * x, fx(circle::getCenterX), 1e-6);
        key(viewer, KeyCode.MINUS, true);
        assertEquals(2, viewer.zoomFactor.get(), 1e-12);

        CheckBox trajectory = (CheckBox) toolBarControl(viewer, "Show trajectory? ");
        ComboBox<String> length = (ComboBox<String>) ((HBox) trajectory.getParent()).getChildren().get(1);
        fx(() -> trajectory.setSelected(true));
        // The default trail covers 10 frames and so has 9 segments. Choosing 5 frames leaves 4.
        assertEquals(9, fx(() -> lines(viewer).size()), "a trajectory of 10 frames has 9 segments");
        fx(() -> length.setValue("5"));
        assertEquals(4, fx(() -> lines(viewer).size()));

        // The click lands on the particle's second circle, yet the selection is particle 3, so any
        // circle of a particle selects it.
        click(particles.get(3).get(1));
        assertEquals(3, (int) get(viewer.particleViewer, "selectedParticle"));
        int frame = fx(viewer.v2TimeViewer::getFrame);
        Line newest = fx(() -> lines(viewer).get(0));
        // With a 5-frame trail the newest segment runs from the particle's position one frame back
        // to where it is drawn now.
        assertEquals(particles.get(3).get(0).getCenterX(), newest.getEndX(), 1e-6);
        assertEquals(particlePositions(viewer, frame - 1).get(3).getX(), newest.getStartX(), 1e-6);
        Line oldest = fx(() -> lines(viewer).get(3));
        // The oldest of the 4 segments starts at frame - 4, so every segment from frame - 4 up to
        // the shown frame has its own point.
        assertEquals(particlePositions(viewer, frame - 4).get(3), new Point2D(oldest.getStartX(), oldest.getStartY()), "every segment is placed");

        fx(() -> trajectory.setSelected(false));
        assertTrue(fx(() -> lines(viewer).isEmpty()));

        // A particle view built once the run has its snapshots, as the PDF report builds one, with a trail of 20 frames.
        SimpleBooleanProperty shown = new SimpleBooleanProperty(false);
        // The viewer is created with all snapshots already in and its visibility off. Switching it
        // on builds the trail at once: 20 frames give 19 segments.
        ParticleViewer late = fx(() -> new ParticleViewer(viewer, snapshots(viewer), new Pane(), viewer.zoomFactor, viewer.defaultZoom, shown, new SimpleIntegerProperty(20)));
        fx(() -> shown.set(true));
        assertEquals(19, ((List<Line>) get(late, "trajectory")).size(), "only the shown segments");
    }

    @Test
    void colouringMenuChangesParticlesAndLegendAndTheCommentIsShown() throws Exception {
        ExperimentBuilder builder = twoChamberExperiment();
        fx(() -> builder.sceneProperties.taComment.setText("Gas flows through the connector."));
        ExperimentViewer viewer = finished(run(builder));
        // A fresh viewer colours by temperature, so the legend carries the temperature scale's
        // heading.
        assertTrue(legend(viewer).contains("Temperature [K]"));

        fx(() -> menuItem(viewer.menuButtonViewSettings.getItems(), "By type").fire());
        assertEquals(List.of(particleName(viewer)), legend(viewer));
        Circle circle = ((List<List<Circle>>) get(viewer.particleViewer, "particles")).get(0).get(0);
        // Coloured by type, the first particle takes the first colour of the definition's scheme,
        // as there is only one type.
        assertEquals(viewer.getExperimentDefinition().getColorScheme()[0], fx(circle::getFill));

        fx(() -> menuItem(viewer.menuButtonViewSettings.getItems(), "By emitter").fire());
        assertEquals(List.of("Particle emitter 1"), legend(viewer));
        // Coloured by emitter, the single emitter's particles are red.
        assertEquals(Color.RED, fx(circle::getFill));

        TextArea comment = fx(() -> (TextArea) viewer.legendAndCommentViewer.getRootPane().lookup(".text-area"));
        assertEquals("Gas flows through the connector.", fx(() -> comment.getText()));

        // In 1D every particle starts at the emitter's speed: each is drawn at the temperature the table shows.
        fx(() -> builder.menuItemNewProject.fire());
        // The colour check below needs every particle at the emitter's temperature, and a 1D
        // chamber gives that.
        press(builder, "addChamber1DButton1");
        press(builder, "addParticleEmitterButton");
        type(builder, "Particle emitter 1", "tfTemperature", "310");
        type(builder, "Stage 1", "tfDuration", "0.02");
        ExperimentViewer viewer1D = finished(run(builder));
        Circle particle = ((List<List<Circle>>) get(viewer1D.particleViewer, "particles")).get(0).get(0);
        // The fill must be the temperature colour of the top chamber's recorded temperature at the
        // frame on screen.
        fx(() -> assertEquals(VTLUtilsTemperatureColorProperty.getColor(value(viewer1D, viewer1D.v2TimeViewer.getFrame(), TOP_TEMPERATURE)), particle.getFill()));
    }

    @Test
    void quantityTableAddsAndRemovesAQuantityWhoseValueFollowsTheFrame() throws Exception {
        ExperimentViewer viewer = finished(run(twoChamberExperiment()));
        QuantityViewer table = viewer.quantityViewer;
        // A fresh table holds the simulation rate and the CPU time.
        assertEquals(List.of(List.of(FPS), List.of(CPU_TIME)), keys(table));
        fx(() -> quantity(viewer, table.addPropertyButton.getItems(), TOP_TEMPERATURE).fire());
        assertEquals(List.of(List.of(FPS), List.of(CPU_TIME), List.of(TOP_TEMPERATURE)), keys(table));
        QuantityViewer.Entry entry = table.tableView.getItems().get(2);
        int shown = fx(viewer.v2TimeViewer::getFrame);
        // Values are shown with 5 significant digits and the unit K, and a new row takes the frame
        // already shown.
        assertEquals(VTLUtilsRound.setSignificantDigits(value(viewer, shown, TOP_TEMPERATURE), 5) + " K", fx(entry::getValue), "a new row shows the frame on screen");
        for (int frame : new int[] {3, 12}) {
            // Setting frames 3 and 12 must refresh the row to each frame's own snapshot value.
            fx(() -> viewer.v2TimeViewer.setFrame(frame));
            assertEquals(VTLUtilsRound.setSignificantDigits(value(viewer, frame, TOP_TEMPERATURE), 5) + " K", fx(entry::getValue));
        }

        assertTrue(fx(() -> table.removePropertyButton.isDisabled()), "nothing to remove before a row is chosen");
        fx(() -> {
            table.tableView.getSelectionModel().select(entry);
            // Selecting the row enables the remove button, and firing it removes the temperature
            // row only.
            table.removePropertyButton.fire();
        });
        assertEquals(List.of(List.of(FPS), List.of(CPU_TIME)), keys(table));
    }

    @Test
    void graphSlotPlotsTwoQuantitiesChosenInItsMenusAndMarksTheShownFrame() throws Exception {
        ExperimentViewer viewer = finished(run(twoChamberExperiment()));
        List<PlotViewer> slots = get(viewer.plotViewerBucketSmall, "plotViewers");
        // The small bucket always opens with two graph slots, each with its own pane in the graph
        // pane.
        assertEquals(2, slots.size(), "two graph slots");
        assertEquals(2, fx(() -> viewer.graphPane.getChildren().size()));
        int snapshots = snapshots(viewer).getNumSnapshots();

        PlotViewer slot = slots.get(1);
        fx(() -> menuItem(plotMenu(slot), "Graph").fire());
        GraphViewerNew graph = assertInstanceOf(GraphViewerNew.class, slot.sceneView);
        // A graph keeps one data point per snapshot.
        assertEquals(snapshots, fx(() -> series(graph).size()));
        fx(() -> viewer.v2TimeViewer.setFrame(snapshots - 1));

        // num_snapshots is a whole number, stored as a Double like every plotted quantity.
        fx(() -> quantity(viewer, ((Menu) menuItem(slot.menuButtonOptions.getItems(), "x-Axis property")).getItems(), NUM_SNAPSHOTS).fire());
        // The x axis becomes the snapshot count, whose values are whole numbers; the y axis
        // becomes the top chamber's pressure.
        fx(() -> quantity(viewer, ((Menu) menuItem(slot.menuButtonOptions.getItems(), "y-Axis property")).getItems(), TOP_PRESSURE).fire());
        assertEquals(List.of(List.of(NUM_SNAPSHOTS), List.of(TOP_PRESSURE)), axes(slot));
        for (int frame : new int[] {7, snapshots - 1}) {
            fx(() -> viewer.v2TimeViewer.setFrame(frame));
            // The marked point must be the pressure of the frame being shown, for a middle frame
            // and for the last.
            assertEquals(value(viewer, frame, TOP_PRESSURE), fx(() -> highlighted(graph).getYValue().doubleValue()), 1e-9, "frame " + frame + " is marked");
        }

        // The slot opened with the viewer has followed the run from its first snapshot.
        GraphViewerNew first = (GraphViewerNew) slots.get(0).sceneView;
        // The first slot already plots top temperature on y from the viewer's start, so frame 7's
        // temperature is its marked value.
        fx(() -> viewer.v2TimeViewer.setFrame(7));
        assertEquals(value(viewer, 7, TOP_TEMPERATURE), fx(() -> highlighted(first).getYValue().doubleValue()), 1e-9, "frame 7 is marked");
    }

    @Test
    void boltzmannDistributionShowsTheChosenDataChamberAndCollectionAtTheUpdatedFrame() throws Exception {
        ExperimentBuilder builder = twoChamberExperiment();
        // A second particle type, of which the emitter makes none.
        fx(() -> ((Button) node(builder, "Particles", "buttonAddParticleType")).fire());
        // The new particle type's row is checked for errors after it is added. Run is pressed only
        // once the builder shows no error.
        waitFor("the new type's row to check its values", () -> !builder.particlesProperties.error.get(), 10);
        ExperimentViewer viewer = finished(run(builder));
        PlotViewer slot = ((List<PlotViewer>) get(viewer.plotViewerBucketSmall, "plotViewers")).get(0);
        // A 2D run offers only the graph and the Boltzmann distribution in the plot menu.
        assertEquals(List.of("Graph", "Boltzmann distribution"), fx(() -> plotMenu(slot).stream().map(MenuItem::getText).collect(Collectors.toList())));
        fx(() -> menuItem(plotMenu(slot), "Boltzmann distribution").fire());
        DistributionViewerNew distribution = assertInstanceOf(DistributionViewerNew.class, slot.sceneView);
        String shown = fx(() -> distribution.getChart().getTitle());
        assertTrue(shown.startsWith("Distribution of particle energies [J/mol] in top chamber"));
        fx(() -> menuItem(slot.menuButtonOptions.getItems(), "update").fire());
        // update redraws for the frame last chosen. The title, which names the time, stays as it
        // was.
        assertEquals(shown, fx(() -> distribution.getChart().getTitle()), "update keeps the shown frame");

        fx(() -> menuItem(slot.menuButtonOptions.getItems(), "Data", "particle velocities [m/s]").fire());
        fx(() -> menuItem(slot.menuButtonOptions.getItems(), "Collection method", "raw data").fire());
        // Series 2 is the actual distribution of the first particle type, by the series order
        // asserted further down.
        List<XYChart.Data<Number, Number>> raw = fx(() -> distribution.getChart().getData().get(2).getData());
        fx(() -> menuItem(slot.menuButtonOptions.getItems(), "Collection method", "smoothing").fire());
        List<XYChart.Data<Number, Number>> smoothed = fx(() -> distribution.getChart().getData().get(2).getData());
        // Clear of the ends, each smoothed bin is the mean of the 21 raw bins centred on it.
        for (int m = 11; m < 990; m++) {
            // Bins 11 to 989 are far enough from both ends. For m = 11 the window holds raw bins 1
            // to 21, and their mean must equal smoothed bin 11.
            assertEquals(raw.subList(m - 10, m + 11).stream().mapToDouble(d -> d.getYValue().doubleValue()).sum() / 21, smoothed.get(m).getYValue().doubleValue(), 1e-9);
        }
        // A frame change alone leaves the distribution unchanged; update then redraws it for frame
        // 3. With 1 ms snapshots, frame 3 reads as time 0.003 s.
        fx(() -> viewer.v2TimeViewer.setFrame(3));
        fx(() -> menuItem(slot.menuButtonOptions.getItems(), "update").fire());
        String title = fx(() -> distribution.getChart().getTitle());
        assertTrue(title.startsWith("Distribution of particle velocities [m/s] in top chamber"), title);
        assertTrue(title.endsWith("at time = 0.003 s, using smoothing"), title);
        String particle = particleName(viewer);
        String none = (String) viewer.getExperimentDefinition().getInitialState().getProperty("namespace_properties", DataStorage.getParticleTypeName(1), "particle_name");
        // The series run theoretical curves for each type, then actual data for each type. The
        // type without particles gets both.
        assertEquals(List.of("Theoretical distribution for " + particle, "Theoretical distribution for " + none, "Actual distribution for " + particle, "Actual distribution for " + none),
                fx(() -> distribution.getChart().getData().stream().map(XYChart.Series::getName).collect(Collectors.toList())));
        assertEquals(1000, fx(() -> distribution.getChart().getData().get(2).getData().size()));
        // Series 1 is the theoretical curve of the second type. It sums to zero because that type
        // has no particles.
        assertEquals(0, fx(() -> sum(distribution.getChart().getData().get(1))), 1e-12, "no curve for a type without particles");

        // Here the bottom chamber has no particles yet: its distribution is empty.
        fx(() -> menuItem(slot.menuButtonOptions.getItems(), "Chamber", "bottom chamber").fire());
        // Switching chamber redraws at once. The bottom chamber has no particles at this frame, so
        // the actual distribution sums to zero.
        assertTrue(fx(() -> distribution.getChart().getTitle()).startsWith("Distribution of particle velocities [m/s] in bottom chamber"));
        assertEquals(0, fx(() -> sum(distribution.getChart().getData().get(2))), 1e-12);
    }

    @Test
    void oneDimensionalRunShowsTheParticleSpaceDistributionWithItsOptions() throws Exception {
        ExperimentBuilder builder = startBuilder();
        press(builder, "addChamber1DButton1");
        press(builder, "addParticleEmitterButton");
        // 0.005 mol sets the emitter's amount for this run. The particle-space distribution below
        // needs particles in the chamber.
        type(builder, "Particle emitter 1", "tfMoleNumber", "0.005");
        type(builder, "Stage 1", "tfDuration", "0.02");
        ExperimentViewer viewer = finished(run(builder));
        PlotViewer slot = ((List<PlotViewer>) get(viewer.plotViewerBucketSmall, "plotViewers")).get(0);
        assertEquals(List.of("Graph", "Particle-space distribution"), fx(() -> plotMenu(slot).stream().map(MenuItem::getText).collect(Collectors.toList())));

        fx(() -> menuItem(plotMenu(slot), "Particle-space distribution").fire());
        Distribution1DViewerNew distribution = assertInstanceOf(Distribution1DViewerNew.class, slot.sceneView);
        // By default the chamber gets one series of 100 bins that sums to 1 over all particles and
        // snapshots.
        assertEquals(1, fx(() -> distribution.getChart().getData().size()));
        assertEquals(100, fx(() -> distribution.getChart().getData().get(0).getData().size()));
        assertEquals(1, fx(() -> sum(distribution.getChart().getData().get(0))), 1e-9, "the positions of all particles in all snapshots");

        fx(() -> menuItem(slot.menuButtonOptions.getItems(), "Collection method", "raw data").fire());
        fx(() -> menuItem(slot.menuButtonOptions.getItems(), "Data", "individual particles").fire());
        int particles = snapshots(viewer).getSnapshotById(0).getParticleArray().length;
        // Raw data per particle gives one series per particle in snapshot 0, each with 1000 bins.
        assertEquals(particles, fx(() -> distribution.getChart().getData().size()));
        assertEquals(1000, fx(() -> distribution.getChart().getData().get(0).getData().size()));
        // Each particle's series is normalised on its own, so the last one also sums to 1.
        assertEquals(1, fx(() -> sum(distribution.getChart().getData().get(particles - 1))), 1e-9);
    }

    @Test
    void oneGraphIsSavedAsPngPdfAndCsv(@TempDir Path dir) throws Exception {
        ExperimentViewer viewer = finished(run(twoChamberExperiment()));
        PlotViewer slot = ((List<PlotViewer>) get(viewer.plotViewerBucketSmall, "plotViewers")).get(0);
        File png = dir.resolve("graph.png").toFile();
        File pdf = dir.resolve("graph.pdf").toFile();
        File csv = dir.resolve("graph.csv").toFile();
        save(menuItem(saveMenu(slot), "png"), png);
        save(menuItem(saveMenu(slot), "pdf"), pdf);
        // The csv is written in a locale that writes numbers with a decimal comma.
        Locale locale = Locale.getDefault();
        // The default locale is switched only around the CSV save and is restored in finally, so
        // later tests are not affected.
        Locale.setDefault(Locale.GERMANY);
        try {
            save(slot.menuItemSaveThisCSV, csv);
        } finally {
            Locale.setDefault(locale);
        }

        assertTrue(ImageIO.read(png).getWidth() > 100);
        assertEquals(1, new PdfReader(pdf.getAbsolutePath()).getNumberOfPages());
        List<String> rows = Files.readAllLines(csv.toPath());
        GraphViewerNew graph = (GraphViewerNew) slot.sceneView;
        // The header is the x-axis label and the y-axis label joined by a comma.
        assertEquals(graph.getChart().getXAxis().getLabel() + "," + graph.getChart().getYAxis().getLabel(), rows.get(0));
        List<String> points = rows.subList(1, rows.size());
        assertEquals(snapshots(viewer).getNumSnapshots(), points.size(), "one row per snapshot");
        assertEquals(points.size(), points.stream().distinct().count(), "no snapshot twice");
        // Under a German locale a decimal comma would split a row into more than two parts. Two
        // parts mean the numbers are written with points.
        assertTrue(points.stream().allMatch(point -> point.split(",").length == 2), "two columns: " + points.get(0));

        // Where nothing can be written (no new file can be made in /proc, not even by root), the user is told.
        pick(menuItem(saveMenu(slot), "pdf"), new File("/proc/graph.pdf"));
        // The failed save shows an error dialog, found by its DialogPane root, which is then
        // closed so the test can go on.
        assertTrue(fx(() -> dialog().getContentText()).startsWith("The graph could not be saved"));
        fx(() -> dialog().getScene().getWindow().hide());
        forgetPrintedErrors();
    }

    @Test
    void graphDisplayWindowAddsAndRemovesGraphsExportsThemAsPdfAndSavesItsSetup(@TempDir Path dir) throws Exception {
        ExperimentBuilder builder = twoChamberExperiment();
        // The experiment gets a folder of its own. Answering the open dialog with that folder then
        // leaves only this file to pick.
        File experiment = Files.createDirectory(dir.resolve("experiment")).resolve("experiment.etd").toFile();
        builder.file = experiment;
        fx(() -> builder.menuItemSaveProject.fire());
        ExperimentViewer viewer = finished(run(builder));
        fx(() -> viewer.menuItemOpenGraphDisplay.fire());
        Stage display = window(": extended graph display");
        assertTrue(fx(display::isShowing));
        List<SceneView> views = get(viewer, "sceneViews");
        // The graph display's bucket is the last scene view the viewer holds.
        PlotViewerBucketLarge large = (PlotViewerBucketLarge) views.get(views.size() - 1);
        List<PlotViewer> graphs = get(large, "plotViewers");
        GridPane grid = get(large, "gridPane");
        assertEquals(2, graphs.size());

        fx(() -> ((NewGraphButton) get(large, "newGraphButton")).getButton().fire());
        assertEquals(3, graphs.size());
        // The grid fills rows of three: the new graph goes to column 2 of row 0, and the add
        // button wraps to column 0 of row 1.
        assertEquals(List.of(2, 0), cell(graphs.get(2).getRootPane()));
        assertEquals(List.of(0, 1), cell(get(large, "newGraphButton")));

        PlotViewer second = graphs.get(1);
        PlotViewer third = graphs.get(2);
        fx(() -> graphs.get(0).buttonRemove.fire());
        // Removing the first graph shifts the others down one place, and the add button moves back
        // into row 0.
        assertEquals(List.of(second, third), List.copyOf(graphs));
        assertEquals(List.of(0, 0), cell(second.getRootPane()));
        assertEquals(List.of(1, 0), cell(third.getRootPane()));
        assertEquals(List.of(2, 0), cell(get(large, "newGraphButton")));
        assertEquals(3, fx(() -> grid.getChildren().size()));

        File pdf = dir.resolve("graphs.pdf").toFile();
        save(get(large, "menuItemExportPdf"), pdf);
        assertEquals(1, new PdfReader(pdf.getAbsolutePath()).getNumberOfPages());
        // The export takes the add button out of the grid while it renders, and it must be back
        // afterwards.
        assertTrue(fx(() -> grid.getChildren().stream().anyMatch(NewGraphButton.class::isInstance)), "the add button is back after the export");

        pick(menuItem(((Menu) get(large, "menuSaveGraphViewerSetup")).getItems(), "Save to experiment file"), experiment.getParentFile());
        // The setup writes one line per graph, x key then y key. The added graph has no axes, so
        // each part is written as null.
        assertEquals(List.of("#GraphViewerSetup ::: namespace_physics ::: chamber_top ::: internal_pressure ::: namespace_physics ::: chamber_top ::: property_volume",
                "#GraphViewerSetup ::: null ::: null ::: null ::: null ::: null ::: null"),
                Files.readAllLines(experiment.toPath()).stream().filter(l -> l.startsWith("#GraphViewerSetup")).collect(Collectors.toList()));
    }

    @Test
    void setupsSavedAsDefaultAndIntoTheExperimentAreReadOnTheNextRun(@TempDir Path dir) throws Exception {
        ExperimentBuilder builder = twoChamberExperiment();
        File quantityDefault = new File(VTLUtilsSettings.TMP_DIRECTORY, "config_quantityViewer_default.txt");
        File graphDefault = new File(VTLUtilsSettings.TMP_DIRECTORY, "config_graphViewer_default.txt");
        // A leftover default file would decide what the first run shows, so the test demands none
        // and deletes both files in finally.
        assertFalse(quantityDefault.exists() || graphDefault.exists(), "no default setup left by another run");
        try {
            File experiment = dir.resolve("experiment.etd").toFile();
            builder.file = experiment;
            fx(() -> builder.menuItemSaveProject.fire());

            ExperimentViewer first = run(builder);
            fx(() -> quantity(first, first.quantityViewer.addPropertyButton.getItems(), TOP_TEMPERATURE).fire());
            PlotViewer firstSlot = ((List<PlotViewer>) get(first.plotViewerBucketSmall, "plotViewers")).get(0);
            fx(() -> quantity(first, ((Menu) menuItem(firstSlot.menuButtonOptions.getItems(), "x-Axis property")).getItems(), TOP_VOLUME).fire());
            fx(() -> quantity(first, ((Menu) menuItem(firstSlot.menuButtonOptions.getItems(), "y-Axis property")).getItems(), BOTTOM_PRESSURE).fire());
            fx(() -> menuItem(first.menuSaveQuantityViewerSetup.getItems(), "Save as default setup").fire());
            // Both setups are saved as defaults, so the next Run reads them from the temp
            // directory.
            fx(() -> menuItem(first.menuSaveGraphViewerSetup.getItems(), "Save as default setup").fire());

            ExperimentViewer second = run(builder);
            assertEquals(List.of(List.of(FPS), List.of(CPU_TIME), List.of(TOP_TEMPERATURE)), keys(second.quantityViewer));
            List<PlotViewer> secondSlots = get(second.plotViewerBucketSmall, "plotViewers");
            assertEquals(2, secondSlots.size());
            // The second viewer starts with the saved row and with slot 0's saved axes.
            assertEquals(List.of(List.of(TOP_VOLUME), List.of(BOTTOM_PRESSURE)), axes(secondSlots.get(0)));

            QuantityViewer.Entry fps = second.quantityViewer.tableView.getItems().get(0);
            fx(() -> {
                second.quantityViewer.tableView.getSelectionModel().select(fps);
                second.quantityViewer.removePropertyButton.fire();
            });
            fx(() -> quantity(second, ((Menu) menuItem(secondSlots.get(1).menuButtonOptions.getItems(), "x-Axis property")).getItems(), TOP_TEMPERATURE).fire());
            // The open dialogs are answered with the experiment's folder, which the dialog completes to the one file there
            // that its filter shows, as a user picks it from the listing.
            pick(menuItem(second.menuSaveQuantityViewerSetup.getItems(), "Save to experiment file"), dir.toFile());
            // The experiment file now holds the quantity list without FPS, and slot 1 with
            // temperature on x.
            pick(menuItem(second.menuSaveGraphViewerSetup.getItems(), "Save to experiment file"), dir.toFile());
            assertTrue(Files.readAllLines(experiment.toPath()).contains("#QuantityViewerSetup ::: namespace_physics ::: chamber_top ::: particle_temperature"));

            ExperimentViewer third = run(builder);
            // The third viewer takes the quantity list from the experiment file, not from the
            // default, so FPS is gone.
            assertEquals(List.of(List.of(CPU_TIME), List.of(TOP_TEMPERATURE)), keys(third.quantityViewer), "the experiment's setup comes before the default");
            List<PlotViewer> thirdSlots = get(third.plotViewerBucketSmall, "plotViewers");
            assertEquals(2, thirdSlots.size());
            assertEquals(List.of(List.of(TOP_VOLUME), List.of(BOTTOM_PRESSURE)), axes(thirdSlots.get(0)));
            assertEquals(List.of(List.of(TOP_TEMPERATURE), List.of(TOP_VOLUME)), axes(thirdSlots.get(1)));

            // A default saved with both slots as distributions holds no graph; a run without a stored setup still gets two slots.
            for (PlotViewer slot : thirdSlots) {
                // Both slots are turned into distributions, so the default saved next holds no
                // graph setup.
                fx(() -> menuItem(plotMenu(slot), "Boltzmann distribution").fire());
            }
            fx(() -> menuItem(third.menuSaveGraphViewerSetup.getItems(), "Save as default setup").fire());
            // With no experiment file, the run falls back to the default. Even a default without
            // graphs must still give two slots.
            builder.file = null;
            assertEquals(2, ((List<PlotViewer>) get(run(builder).plotViewerBucketSmall, "plotViewers")).size());
        } finally {
            quantityDefault.delete();
            graphDefault.delete();
        }
    }

    @Test
    void closingTheViewerAsksAndYesStopsItsPhysicsAndClosesTheWindow() throws Exception {
        ExperimentBuilder builder = startBuilder();
        press(builder, "addChamberButton1");
        press(builder, "addParticleEmitterButton");
        // 10 s of simulated time runs long enough to be in progress when the close is requested.
        type(builder, "Stage 1", "tfDuration", "10");
        ExperimentViewer viewer = run(builder);
        ExperimentViewer.PhysicsWorker worker = get(viewer, "physicsWorker");
        assertFalse(worker.isTerminated(), "a 10 s run is still going");

        // The close request is fired with runLater and not waited on. Its handler shows a
        // confirmation, and the test then has to find and answer it.
        Platform.runLater(() -> viewer.stage.fireEvent(new WindowEvent(viewer.stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        waitFor("the confirmation", () -> dialog() != null, 10);
        assertTrue(fx(() -> dialog().getContentText()).startsWith("Are you sure you want to close this viewer?"));
        fx(() -> ((Button) dialog().lookupButton(ButtonType.YES)).fire());
        // Yes must end the physics worker, stop the playback timer, hide the viewer and remove it
        // from the list, while the builder stays open.
        waitFor("the physics thread to stop", worker::isTerminated, 10);
        assertTrue(((ScheduledExecutorService) get(viewer.v2TimeViewer, "worker")).isShutdown(), "the playback stops");
        assertFalse(fx(() -> viewer.stage.isShowing()));
        assertFalse(fx(() -> VTLUtilsSettings.viewerList.contains(viewer)));
        assertTrue(fx(() -> builder.stage.isShowing()), "the builder stays open");
    }

    /**
     * A top chamber, a bottom chamber with a piston, a connector and an emitter, run for 0.02 s
     * (20 snapshots of 1 ms).
     */
    static ExperimentBuilder twoChamberExperiment() throws Exception {
        ExperimentBuilder builder = startBuilder();
        press(builder, "addChamberButton1");
        press(builder, "addChamberWithPistonButton2");
        press(builder, "addSimplePistonButton");
        press(builder, "addParticleEmitterButton");
        // 0.02 s gives the 20 snapshots of 1 ms that the tests' frame numbers such as 7 and 12
        // rely on.
        type(builder, "Stage 1", "tfDuration", "0.02");
        return builder;
    }

    /**
     * Waits until the physics has finished and the playback has reached the last snapshot.
     */
    static ExperimentViewer finished(ExperimentViewer viewer) throws Exception {
        ExperimentViewer.PhysicsWorker worker = get(viewer, "physicsWorker");
        // All three conditions must hold together: the physics has ended, the last frame is shown
        // and playback has stopped. The playAnimation field is read with uncheck because the
        // lambda cannot throw.
        waitFor("the end of the run", () -> worker.isTerminated() && viewer.v2TimeViewer.getFrame() == snapshots(viewer).getNumSnapshots() - 1
                && !(boolean) uncheck(() -> get(viewer.v2TimeViewer, "playAnimation")), 60);
        return viewer;
    }

    /**
     * A quantity as the physics recorded it in a snapshot.
     */
    static double value(ExperimentViewer viewer, int frame, String[] key) {
        // The cast requires the quantity to be stored as a Double in the snapshot.
        return (double) snapshots(viewer).getSnapshotById(frame).getDataStorage().getProperty(key[0], key[1], key[2]);
    }

    static String particleName(ExperimentViewer viewer) {
        // The particle name is read from the initial state's entry for particle type 0.
        return (String) viewer.getExperimentDefinition().getInitialState().getProperty("namespace_properties", DataStorage.getParticleTypeName(0), "particle_name");
    }

    static SnapshotCollector snapshots(ExperimentViewer viewer) {
        return uncheck(() -> get(viewer, "snapshotCollector"));
    }

    /**
     * A key pressed in the viewer window; it goes to the focused node, else the root, through the scene, whose filter handles the
     * viewer's keys.
     */
    static void key(ExperimentViewer viewer, KeyCode code, boolean control) throws Exception {
        fx(() -> {
            Scene scene = viewer.stage.getScene();
            // The key goes to the focused node when there is one, else to the root. Either way it
            // passes the scene's filter on its way.
            Event.fireEvent(scene.getFocusOwner() != null ? scene.getFocusOwner() : scene.getRoot(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, control, false, false));
        });
    }

    /**
     * Fires a menu item that opens a native file dialog and answers the dialog with the file.
     */
    static void save(MenuItem item, File file) throws Exception {
        pick(item, file);
        // pick returns once the dialog is answered, so this also waits for the file to be written.
        waitFor(file.getName(), file::isFile, 10);
    }

    /**
     * Fires a menu item that opens a native open dialog and answers it with a path, waiting for the dialog to close.
     */
    static void pick(MenuItem item, File path) throws Exception {
        var answer = answerFileDialog(path);
        try {
            // fx throws if firing the item does not finish, for example while a native dialog
            // stays open without an answer.
            fx(item::fire);
        } catch (Exception failed) {
            // A dialog that did not take the answer is cancelled. An answer whose dialog never opened types into whatever
            // has the focus, so the windows are closed before it does.
            if (failed instanceof TimeoutException) {
                // A timeout means the dialog is still open, so Escape is sent through xdotool to
                // cancel it.
                new ProcessBuilder("xdotool", "key", "Escape").start().waitFor();
            }
            // The window list is copied first, because hiding a window removes it from
            // Window.getWindows during the loop.
            fx(() -> List.copyOf(Window.getWindows()).forEach(Window::hide));
            // The answer's own outcome is ignored. The test only waits until it has finished
            // typing before rethrowing the first failure.
            answer.handle((done, error) -> null).get(60, TimeUnit.SECONDS);
            throw failed;
        }
        answer.get(60, TimeUnit.SECONDS);
    }

    /**
     * The control after the label with the given text in the viewer's second tool bar.
     */
    static Node toolBarControl(ExperimentViewer viewer, String label) throws Exception {
        return fx(() -> {
            for (Node box : viewer.topToolBar.getChildren()) {
                // A tool-bar entry is an HBox whose first child is a Label with the exact text.
                if (box instanceof HBox && ((HBox) box).getChildren().get(0) instanceof Label && ((Label) ((HBox) box).getChildren().get(0)).getText().equals(label)) {
                    Node control = ((HBox) box).getChildren().get(1);
                    // When the control is itself wrapped in an HBox, as the trajectory box is with
                    // its length box, the first wrapped control is returned.
                    return control instanceof HBox ? ((HBox) control).getChildren().get(0) : control;
                }
            }
            return null;
        });
    }

    /**
     * The item reached through menus by their texts.
     */
    static MenuItem menuItem(List<MenuItem> items, String... path) {
        for (MenuItem item : items) {
            if (path[0].equals(item.getText())) {
                // Each further path element descends into a sub-menu. A path passing through an
                // item that is not a Menu fails with a ClassCastException.
                return path.length == 1 ? item : menuItem(((Menu) item).getItems(), Arrays.copyOfRange(path, 1, path.length));
            }
        }
        throw new AssertionError("no menu item " + String.join(" > ", path));
    }

    /**
     * The item for a quantity in a quantity menu: the sub-menu of its component, named as the viewer names it, then its short
     * description.
     */
    static MenuItem quantity(ExperimentViewer viewer, List<MenuItem> items, String[] key) {
        // Menus are named by the viewer's human-readable names, so the key is turned into the same
        // component and short-description texts.
        String component = DataStorage.getHumanReadableSubNameSpace(key[0], key[1], viewer.getExperimentDefinition());
        String name = DataStorage.getHumanReadableShortDescription(key[0], key[1], key[2], viewer.getExperimentDefinition());
        List<MenuItem> found = new ArrayList<>();
        for (MenuItem item : items) {
            if (item instanceof Menu && component.equals(item.getText())) {
                ((Menu) item).getItems().stream().filter(i -> name.equals(i.getText())).forEach(found::add);
            }
        }
        // Exactly one match is required, so a name shared by two entries fails here and not at the
        // wrong item.
        assertEquals(1, found.size(), "one menu item for " + String.join("/", key));
        return found.get(0);
    }

    static List<MenuItem> plotMenu(PlotViewer slot) {
        return uncheck(() -> ((MenuButton) get(slot, "menuButtonPlot")).getItems());
    }

    static List<MenuItem> saveMenu(PlotViewer slot) {
        return uncheck(() -> ((MenuButton) get(slot, "menuButtonSave")).getItems());
    }

    static List<List<String>> keys(QuantityViewer table) throws Exception {
        // A row without a key maps to null instead of failing on List.of.
        return fx(() -> table.tableView.getItems().stream().map(e -> e.key == null ? null : List.of(e.key)).collect(Collectors.toList()));
    }

    static List<List<String>> axes(PlotViewer slot) {
        GraphViewerNew graph = (GraphViewerNew) slot.sceneView;
        // Arrays.asList is used because it accepts the null of an axis not yet chosen, which
        // List.of would reject.
        return Arrays.asList(graph.propertyX == null ? null : List.of(graph.propertyX), graph.propertyY == null ? null : List.of(graph.propertyY));
    }

    static List<XYChart.Data<Number, Number>> series(GraphViewerNew graph) {
        return uncheck(() -> ((XYChart.Series<Number, Number>) get(graph, "series")).getData());
    }

    /**
     * The point the graph marks as the current frame.
     */
    static XYChart.Data<Number, Number> highlighted(GraphViewerNew graph) {
        // The current frame's point is found by the darkgreen in its node's style, and exactly one
        // point may carry it.
        List<XYChart.Data<Number, Number>> marked = series(graph).stream().filter(d -> d.getNode().getStyle().contains("darkgreen")).collect(Collectors.toList());
        assertEquals(1, marked.size(), "one point marked");
        return marked.get(0);
    }

    static double sum(XYChart.Series<Number, Number> series) {
        return series.getData().stream().mapToDouble(d -> d.getYValue().doubleValue()).sum();
    }

    static List<Integer> cell(Node node) throws Exception {
        // The pair is column then row, as the grid stores them on the node.
        return fx(() -> List.of(GridPane.getColumnIndex(node), GridPane.getRowIndex(node)));
    }

    static List<String> legend(ExperimentViewer viewer) throws Exception {
        Group legend = get(get(viewer.legendAndCommentViewer, "legendViewer"), "legend");
        // Texts made only of digits are left out, so the list holds the legend's names and
        // headings.
        return fx(() -> legend.getChildren().stream().filter(Text.class::isInstance).map(t -> ((Text) t).getText()).filter(t -> !t.matches("\\d+"))
                .collect(Collectors.toList()));
    }

    /**
     * The chamber's canvas stands in the middle of the pane that holds it.
     */
    static void assertCentred(ExperimentViewer viewer) throws Exception {
        fx(() -> {
            // Centring puts the canvas half the leftover width in. In a 1000 px pane, a 600 px
            // canvas is translated 200 px.
            assertEquals((viewer.shiftPaneCanvas.getWidth() - viewer.canvas.getWidth()) / 2, viewer.canvas.getTranslateX(), 1e-6);
            assertEquals((viewer.shiftPaneCanvas.getHeight() - viewer.canvas.getHeight()) / 2, viewer.canvas.getTranslateY(), 1e-6);
        });
    }

    static List<Line> lines(ExperimentViewer viewer) {
        return uncheck(() -> get(viewer.particleViewer, "trajectory"));
    }

    static List<Point2D> positions(List<List<Circle>> particles) {
        // Only each particle's first circle gives its position.
        return particles.stream().map(c -> new Point2D(c.get(0).getCenterX(), c.get(0).getCenterY())).collect(Collectors.toList());
    }

    /**
     * Where the particles of a snapshot are drawn at the current zoom.
     */
    static List<Point2D> particlePositions(ExperimentViewer viewer, int frame) {
        double[][] particles = snapshots(viewer).getSnapshotById(frame).getParticleArray();
        // The snapshot's particles are cut to the number drawn, so the two lists compare one to
        // one.
        int shown = ((List<?>) uncheck(() -> get(viewer.particleViewer, "particles"))).size();
        // Metres are converted to pixels and then scaled by the current zoom factor.
        return Arrays.stream(particles).limit(shown).map(p -> new Point2D(VTLUtilsLengthConverter.convertMetersToPixels(p[0]) * viewer.zoomFactor.get(),
                VTLUtilsLengthConverter.convertMetersToPixels(p[1]) * viewer.zoomFactor.get())).collect(Collectors.toList());
    }

    static DialogPane dialog() {
        // The first window whose root is a DialogPane is taken as the open dialog, or null when
        // there is none.
        return Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane).map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null);
    }

    static <T> T uncheck(java.util.concurrent.Callable<T> code) {
        try {
            return code.call();
        } catch (Exception e) {
            // Checked exceptions are wrapped so the helpers can call reflective get inside lambdas
            // and stream operations.
            throw new RuntimeException(e);
        }
    }
}
