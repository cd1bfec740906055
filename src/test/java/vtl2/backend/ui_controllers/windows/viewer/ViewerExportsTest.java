package vtl2.backend.ui_controllers.windows.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vtl2.backend.core.SnapshotCollector;
import vtl2.backend.ui_controllers.windows.builder.BuilderTestSupport;
import vtl2.backend.ui_controllers.windows.builder.ExperimentBuilder;
import vtl2.backend.ui_controllers.windows.popups.ProgressPopup;
import vtl2.backend.utils.VTLUtilsRound;
import vtl2.backend.utils.VTLUtilsTreeViewProperties.Property;

/**
 * The viewer's exports (PDF report, CSV, PNG, AVI), driven through its menu items, export windows
 * and native file dialogs on an experiment built and run in the real builder.
 */
class ViewerExportsTest extends BuilderTestSupport {

    private static final String TITLE = "Export test report";
    private static final String COMMENT = "Gas in one chamber for the export test";

    @Test
    void pdfReportHoldsEveryPartAndLeavesTheViewersFrameAlone(@TempDir Path dir) throws Exception {
        // The stage lasts 0.043 s, so the report's time list has a stage end to show.
        ExperimentViewer viewer = openFinishedViewer("0.043");
        // Playback has stopped at the last frame; step back to a middle frame as a user does.
        for (int n = 0; n < 4; n++) {
            // Four presses of LEFT from the last frame, count - 1, leave the viewer at count - 5.
            fx(() -> Event.fireEvent(viewer.stage.getScene().getRoot(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.LEFT, false, false, false, false)));
        }
        int frame = fx(() -> viewer.v2TimeViewer.getFrame());
        assertEquals(ViewerJobsTest.snapshots(viewer).getNumSnapshots() - 5, frame);

        fx(() -> viewer.menuItemExportPdf.fire());
        Scene scene = window(": export report PDF").getScene();
        ListView<?> times = fx(() -> (ListView<?>) scene.lookup("#lvTimes"));
        fx(() -> {
            ((TextField) scene.lookup("#tfTitle")).setText(TITLE);
            for (String box : List.of("cbProperties", "cbTimeOverview", "cbSnapshot", "cbGraphs", "cbComment", "cbExperimentFile")) {
                ((CheckBox) scene.lookup("#" + box)).setSelected(true);
            }
            ((Button) scene.lookup("#buttonAddTime")).fire();
            ((Button) scene.lookup("#buttonAddTime")).fire();
        });
        // The list starts with 0 s and the end of each stage; the two added times follow.
        int added = fx(() -> times.getItems().size()) - 2;
        typeTime(times, added, "0.004");
        typeTime(times, added + 1, "0.007");

        @SuppressWarnings("unchecked")
        TreeView<String> graphs = fx(() -> (TreeView<String>) scene.lookup("#tvGraphs"));
        fx(() -> ((Button) scene.lookup("#buttonAddGraph")).fire());
        // The graph just added is the root's last child.
        TreeItem<String> graph = fx(() -> graphs.getRoot().getChildren().get(graphs.getRoot().getChildren().size() - 1));
        // The new graph's x-axis menu sits in its first row; its first entry is time.
        fx(() -> {
            // Reaching the menu assumes this layout: the graph's first row holds a VBox whose
            // first child is the x-axis menu bar.
            MenuBar xAxis = (MenuBar) ((VBox) graph.getChildren().get(0).getGraphic()).getChildren().get(0);
            MenuItem time = xAxis.getMenus().get(0).getItems().get(0);
            assertEquals("Time", time.getText());
            time.fire();
            graphs.getSelectionModel().select(graph);
        });
        assertTrue(fx(graph::getValue).startsWith("Plot of time vs "), fx(graph::getValue));

        File pdf = dir.resolve("report.pdf").toFile();
        // The answer is set up before the button is fired, since the native dialog blocks until it
        // is answered.
        var dialog = answerFileDialog(pdf);
        fx(() -> ((Button) scene.lookup("#buttonExportPDF")).fire());
        // This waits until the dialog has taken the answer. The file may still be written after
        // that.
        dialog.get(30, TimeUnit.SECONDS);
        // The report is written in one go on the JavaFX thread, so once the file is there it is whole.
        waitFor("the report", () -> pdf.length() > 0, 60);

        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        assertTrue(reader.getNumberOfPages() > 0);
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(PdfTextExtractor.getTextFromPage(reader, page)).append('\n');
        }
        reader.close();
        // The snapshot taken for the report must leave only the one label the canvas pane already
        // had.
        assertEquals(1, fx(() -> viewer.shiftPaneCanvas.getChildren().stream().filter(Label.class::isInstance).count()), "the snapshot adds no escape label to the viewer");
        // The report must hold the title, the comment, both added times and the experiment file.
        for (String part : List.of(TITLE, COMMENT, "0.004", "0.007", "experiment file: Version")) {
            assertTrue(text.toString().contains(part), "the report holds \"" + part + "\":\n" + text);
        }
        // The property table's column for the stage's end, 0.043 s, is snapshot 43's, though the
        // time divides by the 0.001 s snapshot interval to just under 43.
        String cpuTime = VTLUtilsRound.setSignificantDigits(ViewerJobsTest.value(viewer, 43, new String[] {"namespace_physics", "properties_performance", "total_cpu_time"}), 5);
        assertTrue(text.toString().contains(cpuTime), "the table holds the CPU time " + cpuTime + " at 0.043 s:\n" + text);

        // With playback stopped, the viewer's frame stays where the user left it.
        List<Integer> frames = new ArrayList<>();
        // The frame is sampled 15 times, 100 ms apart, over about 1.5 s.
        for (int n = 0; n < 15; n++) {
            frames.add(fx(() -> viewer.v2TimeViewer.getFrame()));
            Thread.sleep(100);
        }
        assertTrue(frames.stream().allMatch(f -> f == frame), "frame " + frame + " kept after the export, but the frames were " + frames);
    }

    @Test
    void csvExportsHaveAHeaderAndOneRowPerSnapshotOrParticle(@TempDir Path dir) throws Exception {
        ExperimentViewer viewer = openFinishedViewer("0.01");
        SnapshotCollector snapshots = ViewerJobsTest.snapshots(viewer);
        int count = snapshots.getNumSnapshots();
        fx(() -> viewer.menuItemExportCSV.fire());
        Scene scene = window(": export CSV").getScene();
        @SuppressWarnings("unchecked")
        TreeView<Property> quantities = fx(() -> (TreeView<Property>) scene.lookup("#treeViewProperties"));
        Button exportQuantities = fx(() -> (Button) scene.lookup("#buttonExportProperties"));

        // Some quantities: those the viewer's table shows are ticked already; tick three more.
        fx(() -> {
            for (CheckBoxTreeItem<Property> item : leaves(quantities)) {
                // key[1] is the component and key[2] the quantity within it.
                if (item.getValue().key[1].equals("chamber_top") && List.of("property_volume", "internal_pressure", "particle_temperature").contains(item.getValue().key[2])) {
                    item.setSelected(true);
                }
            }
        });
        List<String> some = export(exportQuantities, dir.resolve("some.csv").toFile());
        // Every row has three leading columns before the quantity columns.
        assertEquals(3 + columns(quantities, snapshots), cells(some.get(0)).size());
        assertRowPerSnapshot(some, count);

        // Every quantity, of whatever type the snapshots store it as.
        fx(() -> ((CheckBoxTreeItem<Property>) quantities.getRoot()).setSelected(true));
        // The whole set includes num_snapshots, a quantity of another type than the physics
        // values.
        assertTrue(fx(() -> leaves(quantities).stream().anyMatch(i -> i.getValue().key[2].equals("num_snapshots"))));
        List<String> all = export(exportQuantities, dir.resolve("all.csv").toFile());
        assertEquals(3 + columns(quantities, snapshots), cells(all.get(0)).size());
        assertTrue(cells(all.get(0)).size() > cells(some.get(0)).size());
        assertRowPerSnapshot(all, count);

        // Particles without their velocities: number, time, stage, particle, 3 positions,
        // emitter, type id and name, state and chamber.
        @SuppressWarnings("unchecked")
        TreeView<Property> particleFields = fx(() -> (TreeView<Property>) scene.lookup("#treeViewParticles"));
        // The root's second child is the velocity group. Unticking it leaves the 12 columns listed
        // above.
        fx(() -> ((CheckBoxTreeItem<Property>) particleFields.getRoot().getChildren().get(1)).setSelected(false));
        List<String> particles = export(fx(() -> (Button) scene.lookup("#buttonExportParticles")), dir.resolve("particles.csv").toFile());
        assertEquals(12, cells(particles.get(0)).size());
        assertFalse(particles.get(0).contains("Velocity"));
        int rows = 0;
        for (int n = 0; n < count; n++) {
            rows += snapshots.getSnapshotById(n).getParticleArray().length;
        }
        assertTrue(rows > 0);
        // A header, then one row for each particle in each snapshot.
        assertEquals(rows + 1, particles.size());
        for (String row : particles.subList(1, particles.size())) {
            assertEquals(12, cells(row).size(), row);
        }
        // Rows run in snapshot order, so the last row belongs to snapshot count - 1.
        assertEquals(String.valueOf(count - 1), cells(particles.get(particles.size() - 1)).get(0));
    }

    @Test
    void imageExportIsAPngOfTheWindow(@TempDir Path dir) throws Exception {
        ExperimentViewer viewer = openFinishedViewer("0.01");
        File png = dir.resolve("window.png").toFile();
        var dialog = answerFileDialog(png);
        fx(() -> viewer.menuItemExportImage.fire());
        dialog.get(30, TimeUnit.SECONDS);
        BufferedImage image = ImageIO.read(png);
        assertNotNull(image, "a PNG that ImageIO reads");
        // The image covers the window (the program adds a 20 px margin).
        assertTrue(image.getWidth() >= fx(() -> viewer.stage.getScene().getWidth()), "width");
        assertTrue(image.getHeight() >= fx(() -> viewer.stage.getScene().getHeight()), "height");
    }

    @Test
    void movieIsAnAviWithOneFramePerSnapshotAt20Fps(@TempDir Path dir) throws Exception {
        ExperimentViewer viewer = openFinishedViewer("0.01");
        int count = ViewerJobsTest.snapshots(viewer).getNumSnapshots();
        File avi = dir.resolve("movie.avi").toFile();
        // The popup shown while the frames are rendered holds a progress indicator.
        List<Boolean> indicators = new ArrayList<>();
        // Each undecorated stage that opens is recorded, noting whether its scene holds a progress
        // indicator.
        ListChangeListener<Window> popups = change -> {
            while (change.next()) {
                change.getAddedSubList().stream().filter(w -> w instanceof Stage && ((Stage) w).getStyle() == StageStyle.UNDECORATED)
                        .forEach(w -> indicators.add(w.getScene().lookup(".progress-indicator") != null));
            }
        };
        fx(() -> Window.getWindows().addListener(popups));
        var dialog = answerFileDialog(avi);
        fx(() -> viewer.menuItemExportMovie.fire());
        dialog.get(30, TimeUnit.SECONDS);
        // The frames are rendered later, in one go on the JavaFX thread, after a background task.
        waitFor("the movie", () -> avi.length() > 224 && fourCC(read(avi), 0).equals("RIFF") && le(read(avi), 4) == avi.length() - 8, 120);
        fx(() -> Window.getWindows().removeListener(popups));
        // Exactly one popup opened, and it showed a progress indicator.
        assertEquals(List.of(true), indicators);
        // Creating and updating a ProgressPopup directly must not throw.
        fx(() -> new ProgressPopup("Rendering").setProgress(0.5));

        ByteBuffer data = read(avi);
        // The RIFF form type at byte 8 is "AVI " with a trailing space.
        assertEquals("AVI ", fourCC(data, 8));
        // The main header opens the header list: its microseconds per frame and total frames.
        assertEquals("avih", fourCC(data, 24));
        // The frame time sits 8 bytes into avih, after its id and size. 50000 µs per frame is 20
        // frames a second.
        assertEquals(50000, le(data, 32), "20 frames per second");
        // dwTotalFrames follows four 4-byte fields, at byte 48.
        assertEquals(count, le(data, 48), "one frame per snapshot");
    }

    /**
     * Builds a chamber with an emitter in the builder, runs an experiment of the given duration and
     * waits until the viewer has every snapshot.
     */
    private static ExperimentViewer openFinishedViewer(String duration) throws Exception {
        ExperimentBuilder builder = startBuilder();
        press(builder, "addChamberButton1");
        press(builder, "addParticleEmitterButton");
        type(builder, "Stage 1", "tfDuration", duration);
        // The comment is set in the builder so that the report has a comment to carry.
        fx(() -> builder.sceneProperties.taComment.setText(COMMENT));
        return ViewerJobsTest.finished(run(builder));
    }

    /**
     * Types a time into the row of the PDF window's time list.
     */
    private static void typeTime(ListView<?> times, int row, String value) throws Exception {
        // ListView cells are virtual and fill in later. The row is only typed into once a cell
        // with that index has its graphic.
        waitFor("time row " + row, () -> times.lookupAll(".list-cell").stream().anyMatch(c -> ((ListCell<?>) c).getIndex() == row && ((ListCell<?>) c).getGraphic() != null), 10);
        fx(() -> {
            ListCell<?> cell = (ListCell<?>) times.lookupAll(".list-cell").stream().filter(c -> ((ListCell<?>) c).getIndex() == row && ((ListCell<?>) c).getGraphic() != null).findFirst().get();
            // The row's graphic is an HBox whose second child is the time field.
            TextField field = (TextField) ((HBox) cell.getGraphic()).getChildren().get(1);
            field.setText(value);
            Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
    }

    /**
     * Presses an export button of the CSV window, answers its file dialog and returns the lines
     * written.
     */
    private static List<String> export(Button button, File file) throws Exception {
        var dialog = answerFileDialog(file);
        fx(() -> button.fire());
        dialog.get(30, TimeUnit.SECONDS);
        // The file is written and closed in one go on the JavaFX thread.
        waitFor(file.getName(), file::exists, 30);
        List<String> lines = Files.readAllLines(file.toPath());
        assertFalse(lines.isEmpty(), file.getName() + " is empty");
        return lines;
    }

    private static void assertRowPerSnapshot(List<String> lines, int count) {
        assertEquals(count + 1, lines.size(), "a header and one row per snapshot");
        int width = cells(lines.get(0)).size();
        for (int n = 1; n < lines.size(); n++) {
            assertEquals(String.valueOf(n - 1), cells(lines.get(n)).get(0));
            assertEquals(width, cells(lines.get(n)).size(), lines.get(n));
        }
    }

    private static List<String> cells(String line) {
        List<String> cells = new ArrayList<>();
        // The exporter separates cells with " ,". Blank pieces, such as one after a trailing
        // separator, are dropped before counting.
        for (String cell : line.split(" ,")) {
            if (!cell.isBlank()) {
                cells.add(cell.trim());
            }
        }
        return cells;
    }

    @SuppressWarnings("unchecked")
    private static List<CheckBoxTreeItem<Property>> leaves(TreeView<Property> tree) {
        List<CheckBoxTreeItem<Property>> leaves = new ArrayList<>();
        for (TreeItem<Property> namespace : tree.getRoot().getChildren()) {
            for (TreeItem<Property> group : namespace.getChildren()) {
                for (TreeItem<Property> item : group.getChildren()) {
                    leaves.add((CheckBoxTreeItem<Property>) item);
                }
            }
        }
        return leaves;
    }

    /**
     * The columns the ticked quantities give: the value and, where the snapshots have one, its
     * rate of change.
     */
    private static int columns(TreeView<Property> tree, SnapshotCollector snapshots) throws Exception {
        return fx(() -> {
            int columns = 0;
            for (CheckBoxTreeItem<Property> item : leaves(tree)) {
                if (item.isSelected()) {
                    String[] key = item.getValue().key;
                    // A ticked quantity adds one column for its value and one more when the
                    // snapshots also store its "_dt" twin. It adds nothing when neither is stored.
                    columns += (snapshots.containsKeyset(key) ? 1 : 0) + (snapshots.containsKeyset(new String[] {key[0], key[1], key[2] + "_dt"}) ? 1 : 0);
                }
            }
            return columns;
        });
    }

    private static ByteBuffer read(File file) {
        try {
            // RIFF and AVI store their integers little-endian.
            return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static String fourCC(ByteBuffer data, int at) {
        byte[] code = new byte[4];
        // The read is absolute, so the buffer's position never moves between calls.
        data.get(at, code);
        return new String(code, StandardCharsets.US_ASCII);
    }

    private static int le(ByteBuffer data, int at) {
        // This reads an absolute little-endian 32-bit int, given the order set in read.
        return data.getInt(at);
    }
}
