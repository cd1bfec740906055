/*
 * Lets the user choose which recorded quantities of an experiment to export, then writes them as a
 * padded, comma-separated text file: one row per snapshot for properties, or one row per particle
 * per snapshot. The window loads its layout with itself as controller, fills two check-box trees
 * and wires their export buttons. A button handler asks for a target file and passes the
 * selections to the static ExportCSV helpers. These show a progress popup from a background task,
 * while the writing itself is queued onto the JavaFX application thread. Header and data rows come
 * from matching loops, so the columns line up.
 */
package vtl2.backend.ui_controllers.windows.viewer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import vtl2.backend.core.ExperimentDefinition;
import vtl2.backend.core.SnapshotCollector;
import vtl2.backend.core.data_structures.DataStorage;
import vtl2.backend.ui_controllers.windows.popups.ProgressPopup;
import vtl2.backend.utils.VTLUtilsRound;
import vtl2.backend.utils.VTLUtilsSave;
import vtl2.backend.utils.VTLUtilsTreeViewProperties;

public class ExportCSVWindow {

    /**
     * Supplies the owner stage and the experiment definition used for titles, units and stage
     * names.
     */
    ExperimentViewer experimentViewer;
    /**
     * Source of every snapshot and of the key checks that decide which columns exist.
     */
    SnapshotCollector snapshotCollector;

    Stage stage;
    Scene scene;

    @FXML
    TreeView<VTLUtilsTreeViewProperties.Property> treeViewProperties;
    @FXML
    TreeView<VTLUtilsTreeViewProperties.Property> treeViewParticles;
    @FXML
    Button buttonExportProperties;
    @FXML
    Button buttonExportParticles;

    public ExportCSVWindow(ExperimentViewer experimentViewer, SnapshotCollector snapshotCollector) {

        this.experimentViewer = experimentViewer;
        this.snapshotCollector = snapshotCollector;

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/vtl2/frontend/windows_and_panes/viewerWindows/csv_selector.fxml"));
        fxmlLoader.setController(this);

        stage = new Stage();
        stage.getIcons().add(new Image("/vtl2/frontend/resources/icons/Logo1.png"));
        stage.setTitle("ETHermodynamics: export CSV");
        stage.initOwner(experimentViewer.stage);

        try {
            stage.setScene(scene = new Scene(fxmlLoader.load()));
        } catch (IOException e) {
            e.printStackTrace();
        }

        stage.setResizable(false);

        stage.show();

        initialize();
    }

    private void initialize() {

        initializePropertyExport();

        initializeParticleExport();
    }

    private void initializePropertyExport() {

        // The helper fills the property tree, and handleExportProperties later reads its key
        // arrays back from that tree.
        VTLUtilsTreeViewProperties.initializePropertyExport(treeViewProperties, snapshotCollector, experimentViewer);

        buttonExportProperties.setOnAction(event -> handleExportProperties());
    }

    private void initializeParticleExport() {

        // The root's Property has no key, only a label; the export reads the root's children by
        // position.
        CheckBoxTreeItem<VTLUtilsTreeViewProperties.Property> treeItemRoot = new CheckBoxTreeItem<>(new VTLUtilsTreeViewProperties.Property(null, "Particles"));
        treeViewParticles.setRoot(treeItemRoot);
        treeItemRoot.setExpanded(true);

        // Order matters: handleExportParticles reads child 0 as Position through child 5 as
        // Chamber-ID, so reordering or inserting here needs the same change there.
        final String[] particleProperties = { "Position", "Velocity", "Emitter-ID", "Type-ID", "State", "Chamber-ID" };

        for (final String property : particleProperties) {

            CheckBoxTreeItem<VTLUtilsTreeViewProperties.Property> treeItemProperty = new CheckBoxTreeItem<>(new VTLUtilsTreeViewProperties.Property(null, property));
            treeItemRoot.getChildren().add(treeItemProperty);

            // Every particle column starts checked, so an untouched export includes all of them.
            treeItemProperty.setSelected(true);
        }

        buttonExportParticles.setOnAction(event -> handleExportParticles());

        // This cell factory is what draws a check box for each CheckBoxTreeItem.
        treeViewParticles.setCellFactory(CheckBoxTreeCell.forTreeView());
    }

    private void handleExportProperties() {

        // Each entry is a key array whose first three elements address one property in a
        // snapshot's data storage.
        final ArrayList<String[]> list = VTLUtilsTreeViewProperties.returnKeyList(treeViewProperties);

        // A null result, such as a cancelled dialog, means nothing is exported.
        final File file = VTLUtilsSave.fileChooser(scene, VTLUtilsSave.DEFAULT_SAVE_CSV, "Save csv", new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv"), true);

        if (file != null) {
            ExportCSV.exportPropertiesCSV(snapshotCollector, file, list, experimentViewer.getExperimentDefinition());
        }
    }

    private void handleExportParticles() {

        final File file = VTLUtilsSave.fileChooser(scene, VTLUtilsSave.DEFAULT_SAVE_CSV, "Save csv", new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv"), true);

        if (file != null) {

            // The casts below rely on every child being a CheckBoxTreeItem, as built in
            // initializeParticleExport.
            ObservableList<TreeItem<VTLUtilsTreeViewProperties.Property>> list = treeViewParticles.getRoot().getChildren();

            boolean exportPosition = ((CheckBoxTreeItem<VTLUtilsTreeViewProperties.Property>) list.get(0)).isSelected();
            boolean exportVelocities = ((CheckBoxTreeItem<VTLUtilsTreeViewProperties.Property>) list.get(1)).isSelected();
            boolean exportEmitter = ((CheckBoxTreeItem<VTLUtilsTreeViewProperties.Property>) list.get(2)).isSelected();
            boolean exportType = ((CheckBoxTreeItem<VTLUtilsTreeViewProperties.Property>) list.get(3)).isSelected();
            boolean exportState = ((CheckBoxTreeItem<VTLUtilsTreeViewProperties.Property>) list.get(4)).isSelected();
            boolean exportChamber = ((CheckBoxTreeItem<VTLUtilsTreeViewProperties.Property>) list.get(5)).isSelected();

            ExportCSV.exportParticlesCSV(snapshotCollector, file, exportPosition, exportVelocities, exportEmitter, exportType, exportState, exportChamber, experimentViewer.getExperimentDefinition());
        }
    }

    /**
     * Static helpers shared by both export buttons; each cell is padded to 15 characters by
     * setEquallySpaced and cells are joined with SEPARATOR.
     */
    public static class ExportCSV {

        /**
         * A space followed by a comma, so a title cell "Time [s]" padded to 15 characters is
         * followed by " ," before the next column.
         */
        final static String SEPARATOR = " ,";
        /**
         * Every floating-point cell is rounded to this many significant digits through
         * VTLUtilsRound.
         */
        final static int SIGNIFICANT_FIGURES = 5;

        // method for exporting property CSV files

        public static void exportPropertiesCSV(final SnapshotCollector snapshotCollector, final File file, final ArrayList<String[]> keyList, final ExperimentDefinition experimentDefinition) {

            // A null file starts nothing and leaves the remembered folder as it was.
            if (file != null) {

                // Remembers the chosen folder; the handlers pass this value to the next file
                // chooser.
                VTLUtilsSave.DEFAULT_SAVE_CSV = file.getParentFile();

                ProgressPopup progressWindow = new ProgressPopup("Please wait. CSV generation is in progress.\nThe operation usually takes less than 1 minute.");

                // The task itself only pauses. Platform.runLater queues the file writing,
                // including any error Alert, onto the JavaFX application thread, while this worker
                // thread returns.
                Task<Boolean> task = new Task<>() {
                    @Override
                    public Boolean call() {

                        try {
                            // An interrupted pause is ignored; it only delays queuing the write.
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }

                        Platform.runLater(() -> {
                            parseDataStorage(snapshotCollector, file, keyList, experimentDefinition);
                        });

                        return true;
                    }
                };

                // The handlers run on the JavaFX application thread: the popup opens when the task
                // enters the running state and closes when it succeeds or fails.
                task.setOnRunning(event -> progressWindow.showPopup());

                task.setOnFailed(event -> progressWindow.closePopup());

                task.setOnSucceeded(event -> progressWindow.closePopup());

                // Each export starts its own thread, and nothing here waits for it.
                Thread t = new Thread(task);
                t.start();
            }
        }

        // method for exporting particle CSV files

        public static void exportParticlesCSV(final SnapshotCollector snapshotCollector, final File file, final boolean exportPositions, final boolean exportVelocities, final boolean exportEmitter, final boolean exportType, final boolean exportState, final boolean exportChamber, final ExperimentDefinition experimentDefinition) {

            // Same flow as exportPropertiesCSV, with the six column flags carried through to
            // parseParticles.
            if (file != null) {

                VTLUtilsSave.DEFAULT_SAVE_CSV = file.getParentFile();

                ProgressPopup progressWindow = new ProgressPopup("Please wait. CSV generation is in progress.\nThe operation usually takes less than 1 minute.");

                Task<Boolean> task = new Task<>() {
                    @Override
                    public Boolean call() {

                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            // Unlike the properties export, an interrupted pause is printed here;
                            // the write is still queued.
                            e.printStackTrace();
                        }

                        Platform.runLater(() -> {
                            parseParticles(snapshotCollector, file, exportPositions, exportVelocities, exportEmitter, exportType, exportState, exportChamber, experimentDefinition);
                        });

                        return true;
                    }
                };

                task.setOnRunning(event -> progressWindow.showPopup());

                task.setOnFailed(event -> progressWindow.closePopup());

                task.setOnSucceeded(event -> progressWindow.closePopup());

                Thread t = new Thread(task);
                t.start();
            }
        }

        /**
         * Writes the header row once, then one data row per snapshot from index 0 to
         * getNumSnapshots() - 1. Try-with-resources closes the writer on success and on error. Any
         * exception, such as an I/O error or a stored value that is not a Double, is printed to
         * the console and shown in an error Alert.
         */
        public static void parseDataStorage(final SnapshotCollector snapshotCollector, final File file, final ArrayList<String[]> keyList, final ExperimentDefinition experimentDefinition) {

            try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {

                parseNamespaces(snapshotCollector, bw, keyList, experimentDefinition);

                for (int n = 0; n < snapshotCollector.getNumSnapshots(); n++) {
                    parseSnapshotProperties(snapshotCollector, n, bw, keyList, experimentDefinition);
                }

            } catch (Exception e) {
                System.out.println("Can not save graph data to " + file.getPath());
                e.printStackTrace();
                new Alert(Alert.AlertType.ERROR, "The CSV file could not be saved: " + e.getMessage()).show();
            }
        }

        /**
         * Writes three fixed titles, then up to two columns for each key array: the property
         * itself and its "_dt" variant, each only if the collector reports that key set.
         * parseSnapshotProperties runs the same checks in the same order, which keeps each title
         * above its values.
         */
        public static void parseNamespaces(final SnapshotCollector snapshotCollector, final BufferedWriter bw, final ArrayList<String[]> keyList, final ExperimentDefinition experimentDefinition) throws IOException {

            bw.write(setEquallySpaced("Snapshot ID", true));
            bw.write(SEPARATOR);

            bw.write(setEquallySpaced("Time [s]", true));
            bw.write(SEPARATOR);

            bw.write(setEquallySpaced("Stage ID", true));
            bw.write(SEPARATOR);

            for (String[] keys : keyList) {

                if (snapshotCollector.containsKeyset(keys)) {
                    // The title is the long description followed by its units in square brackets.
                    // Quotes and commas are then stripped so the title cannot split a column.
                    String title = DataStorage.getHumanReadableLongDescription(keys[0], keys[1], keys[2], experimentDefinition) + " [" + DataStorage.getHumanReadableUnits(keys[0], keys[1], keys[2], experimentDefinition) + "]";
                    bw.write(setEquallySpaced(handleTitleStringIssues(title), true));
                    bw.write(SEPARATOR);
                }

                // Cloning keeps the appended "_dt" out of the array stored in keyList, which every
                // snapshot row reads again.
                String[] keys_dt = keys.clone();
                keys_dt[2] = keys_dt[2] + "_dt";

                if (snapshotCollector.containsKeyset(keys_dt)) {
                    String title = DataStorage.getHumanReadableLongDescription(keys_dt[0], keys_dt[1], keys_dt[2], experimentDefinition) + " [" + DataStorage.getHumanReadableUnits(keys_dt[0], keys_dt[1], keys_dt[2], experimentDefinition) + "]";
                    bw.write(setEquallySpaced(handleTitleStringIssues(title), true));
                    bw.write(SEPARATOR);
                }

                // A key array with neither variant gets no column; its three parts are printed
                // joined together to the console.
                if (!snapshotCollector.containsKeyset(keys) && !snapshotCollector.containsKeyset(keys_dt)) {
                    System.out.println(keys[0] + keys[1] + keys[2]);
                }
            }

            // Every title, including the last, is followed by SEPARATOR, so the line ends in " ,"
            // before the newline.
            bw.write("\n");
        }

        /**
         * Writes row n: index, time, stage name, then the values in the column order fixed by
         * parseNamespaces. Values are right-aligned, while titles are left-aligned.
         */
        public static void parseSnapshotProperties(final SnapshotCollector snapshotCollector, final int n, final BufferedWriter bw, final ArrayList<String[]> keyList, final ExperimentDefinition experimentDefinition) throws IOException {

            // Time is the snapshot index times the value stored under that key in snapshot n. For
            // example, index 4 with a stored 0.25 gives 1.0. The value must be a Double for the
            // cast and unboxing to succeed.
            double time = n * (double) snapshotCollector.getSnapshotById(n).getDataStorage().getProperty("namespace_scene", "properties_global", "num_particle_cells");

            bw.write(setEquallySpaced(Integer.toString(n), false));
            bw.write(SEPARATOR);

            bw.write(setEquallySpaced(VTLUtilsRound.setSignificantDigits(time, SIGNIFICANT_FIGURES), false));
            bw.write(SEPARATOR);

            // Writes the stage's "name" property, looked up in the experiment's initial state for
            // the stage active at that time.
            bw.write(setEquallySpaced((String) experimentDefinition.getInitialState().getProperty(DataStorage.getNamespaceStage(experimentDefinition.getStageIDAtTime(time)), "stage", "name"), false));
            bw.write(SEPARATOR);

            for (String[] keys : keyList) {

                if (snapshotCollector.containsKeyset(keys)) {

                    Object data = snapshotCollector.getSnapshotById(n).getDataStorage().getProperty(keys[0], keys[1], keys[2]);

                    // The stored value is cast to Double; any other type throws and ends the whole
                    // export through the catch in parseDataStorage.
                    bw.write(setEquallySpaced(VTLUtilsRound.setSignificantDigits((Double) data, SIGNIFICANT_FIGURES), false));
                    bw.write(SEPARATOR);
                }

                // Same derivation as in parseNamespaces, so each value column matches a title.
                String[] keys_dt = keys.clone();
                keys_dt[2] = keys_dt[2] + "_dt";

                if (snapshotCollector.containsKeyset(keys_dt)) {

                    Object data_dt = snapshotCollector.getSnapshotById(n).getDataStorage().getProperty(keys_dt[0], keys_dt[1], keys_dt[2]);

                    bw.write(setEquallySpaced(VTLUtilsRound.setSignificantDigits((Double) data_dt, SIGNIFICANT_FIGURES), false));
                    bw.write(SEPARATOR);
                }
            }

            bw.write("\n");
        }

        /**
         * Writes one header row, then, for each snapshot, one row per entry of its particle array
         * in index order. The snapshot, time, stage and particle-number columns are always
         * present. Each flag adds its columns to the header and to every row, with SEPARATOR
         * placed before each optional cell, so no line ends in a separator. Errors are handled as
         * in parseDataStorage.
         */
        public static void parseParticles(final SnapshotCollector snapshotCollector, final File file, final boolean exportPositions, final boolean exportVelocities, final boolean exportEmitter, final boolean exportType, final boolean exportState, final boolean exportChamber, final ExperimentDefinition experimentDefinition) {

            try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {

                bw.write(setEquallySpaced("Snapshot number", true));
                bw.write(SEPARATOR);

                bw.write(setEquallySpaced("Time [s]", true));
                bw.write(SEPARATOR);

                bw.write(setEquallySpaced("Stage ID", true));
                bw.write(SEPARATOR);

                // Unlike the earlier header cells, no separator follows here; each optional block
                // starts with one.
                bw.write(setEquallySpaced("Particle number", true));

                if (exportPositions) {
                    bw.write(SEPARATOR + setEquallySpaced("Position (x) [m]", true)
                            + SEPARATOR + setEquallySpaced("Position (y) [m]", true)
                            + SEPARATOR + setEquallySpaced("Position (z) [m]", true));
                }

                if (exportVelocities) {
                    bw.write(SEPARATOR + setEquallySpaced("Velocity (x) [m/s]", true)
                            + SEPARATOR + setEquallySpaced("Velocity (y) [m/s]", true)
                            + SEPARATOR + setEquallySpaced("Velocity (z) [m/s]", true));
                }
                if (exportEmitter) {
                    bw.write(SEPARATOR + setEquallySpaced("Emitter-ID [-]", true));
                }

                if (exportType) {
                    bw.write(SEPARATOR + setEquallySpaced("Type-ID [-]", true));
                    // The type export adds two columns, the numeric id and its name.
                    bw.write(SEPARATOR + setEquallySpaced("Type-Name [-]", true));
                }

                if (exportState) {
                    bw.write(SEPARATOR + setEquallySpaced("State-ID [gas: 0; liquid: 1]", true));
                }

                if (exportChamber) {
                    bw.write(SEPARATOR + setEquallySpaced("Chamber-ID [top: 1; bottom: 2]", true));
                }

                bw.write("\n");

                for (int n = 0; n < snapshotCollector.getNumSnapshots(); n++) {

                    // Same time formula as parseSnapshotProperties, computed once per snapshot and
                    // repeated on each of its particle rows. A snapshot with an empty particle
                    // array adds no rows.
                    double time = n * (double) snapshotCollector.getSnapshotById(n).getDataStorage().getProperty("namespace_scene", "properties_global", "num_particle_cells");

                    // per particle: 0-2 position, 3-5 velocity, 6 emitter, 7 type, 8 state, 9 chamber
                    double[][] particleArray = snapshotCollector.getSnapshotById(n).getParticleArray();

                    for (int k = 0; k < particleArray.length; k++) {

                        bw.write(setEquallySpaced(Integer.toString(n), false));
                        bw.write(SEPARATOR);

                        bw.write(setEquallySpaced(VTLUtilsRound.setSignificantDigits(time, SIGNIFICANT_FIGURES), false));
                        bw.write(SEPARATOR);

                        bw.write(setEquallySpaced((String) experimentDefinition.getInitialState().getProperty(DataStorage.getNamespaceStage(experimentDefinition.getStageIDAtTime(time)), "stage", "name"), false));
                        bw.write(SEPARATOR);

                        // The particle number is the row index k within this snapshot, starting at
                        // 0.
                        bw.write(setEquallySpaced(Integer.toString(k), false));

                        if (exportPositions) {
                            bw.write(SEPARATOR);
                            bw.write(setEquallySpaced(VTLUtilsRound.setSignificantDigits(particleArray[k][0], SIGNIFICANT_FIGURES), false));
                            bw.write(SEPARATOR);
                            bw.write(setEquallySpaced(VTLUtilsRound.setSignificantDigits(particleArray[k][1], SIGNIFICANT_FIGURES), false));
                            bw.write(SEPARATOR);
                            bw.write(setEquallySpaced(VTLUtilsRound.setSignificantDigits(particleArray[k][2], SIGNIFICANT_FIGURES), false));
                        }

                        if (exportVelocities) {
                            bw.write(SEPARATOR);
                            bw.write(setEquallySpaced(VTLUtilsRound.setSignificantDigits(particleArray[k][3], SIGNIFICANT_FIGURES), false));
                            bw.write(SEPARATOR);
                            bw.write(setEquallySpaced(VTLUtilsRound.setSignificantDigits(particleArray[k][4], SIGNIFICANT_FIGURES), false));
                            bw.write(SEPARATOR);
                            bw.write(setEquallySpaced(VTLUtilsRound.setSignificantDigits(particleArray[k][5], SIGNIFICANT_FIGURES), false));
                        }

                        if (exportEmitter) {
                            bw.write(SEPARATOR);

                            // The value is stored as a double; the int cast drops any fraction, so
                            // 2.0 is written as "2".
                            bw.write(setEquallySpaced(Integer.toString((int) particleArray[k][6]), false));
                        }

                        if (exportType) {

                            bw.write(SEPARATOR);
                            bw.write(setEquallySpaced(Integer.toString((int) particleArray[k][7]), false));
                            bw.write(SEPARATOR);
                            // The name is looked up in the initial state under the key that
                            // DataStorage derives from the particle's type id.
                            bw.write(setEquallySpaced((String) experimentDefinition.getInitialState().getProperty("namespace_properties", DataStorage.getParticleTypeName((int) particleArray[k][7]), "particle_name"), false));
                        }

                        if (exportState) {

                            bw.write(SEPARATOR);
                            bw.write(setEquallySpaced(Integer.toString((int) particleArray[k][8]), false));
                        }

                        if (exportChamber) {

                            bw.write(SEPARATOR);
                            bw.write(setEquallySpaced(Integer.toString((int) particleArray[k][9]), false));
                        }


                        bw.write("\n");
                    }
                }

            } catch (Exception e) {
                System.out.println("Can not save graph data to " + file.getPath());
                e.printStackTrace();
                new Alert(Alert.AlertType.ERROR, "The CSV file could not be saved: " + e.getMessage()).show();
            }
        }

        // method for removing quotes and commas from csv column titles

        public static String handleTitleStringIssues(String inputString) {

            // replaceAll takes regular expressions, but neither pattern has special characters, so
            // every literal double quote and comma is removed; for example a, "b" becomes a b.
            inputString = inputString.replaceAll("\"", "");
            inputString = inputString.replaceAll(",", "");

            return inputString;
        }

        // method for setting values equally spaced in the table for better readability

        public static String setEquallySpaced(final String inputString, boolean first) {

            //number of max allowed characters
            final int maxCharNumber = 15;
            // Pads to 15 characters: first == true left-aligns by appending spaces, false
            // right-aligns by prepending them. For example, "Time [s]" has 8 characters and gets 7
            // spaces. Strings of 15 or more characters come back unchanged, because Math.max
            // clamps the count to zero.
            String emptySpace = " ";

            //number of current characters
            final int charNumber = inputString.length();

            //create empty space String
            emptySpace = emptySpace.repeat(Math.max(0, maxCharNumber - charNumber));

            if (first) {
                return inputString + emptySpace;
            } else {
                return emptySpace + inputString;
            }
        }
    }


}
