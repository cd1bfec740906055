/*
 * Builds and runs the dialog for exporting an experiment report to PDF, where the user picks
 * graphs, time points, properties and report sections before writing the file. The constructor
 * loads the FXML layout with this object as controller, then fills the graph tree, the property
 * tree and the time list and wires the buttons. Pressing export asks for a file, closes the dialog
 * and queues generateReport on the JavaFX thread. generateReport then writes the sections in a
 * fixed order, each on its own page, reading the check boxes and the shared snapshotCollector and
 * controller. Graphs, the time bar and the scene are drawn offscreen as JavaFX nodes, snapshotted
 * to PNG and embedded as images.
 */
package vtl2.backend.ui_controllers.windows.viewer;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import vtl2.backend.config.uiConfigFonts.UIConfigFonts;
import vtl2.backend.config.uiConfigWindowsBuilder.uiConfigInputControls.DataValidatorDefinition;
import vtl2.backend.config.uiConfigWindowsBuilder.uiConfigInputControls.UIConfigDataValidators;
import vtl2.backend.config.uiConfigWindowsViewer.UIConfigSceneViews;
import vtl2.backend.core.ExperimentDefinition;
import vtl2.backend.core.SnapshotCollector;
import vtl2.backend.core.data_structures.DataStorage;
import vtl2.backend.core.data_structures.Snapshot;
import vtl2.backend.ui_components.buttons.regularButtons.buttonCrisp.ButtonAddContent;
import vtl2.backend.ui_components.buttons.regularButtons.buttonCrisp.ButtonRemoveContent;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.graphs.graphs.GraphViewerNew;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.informational.TimeViewer;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.scene.ParticleViewer;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.scene.SceneGeometryViewer;
import vtl2.backend.ui_controllers.windows.popups.ProgressPopup;
import vtl2.backend.utils.VTLUtilsDataValidators;
import vtl2.backend.utils.VTLUtilsLengthConverter;
import vtl2.backend.utils.VTLUtilsRound;
import vtl2.backend.utils.VTLUtilsSave;
import vtl2.backend.utils.VTLUtilsSettings;
import vtl2.backend.utils.VTLUtilsTreeViewProperties;

public class ExportPDFWindow {

    /**
     * Owned by the experiment viewer's stage (see the constructor), so the dialog stays attached
     * to that window.
     */
    Stage stage;
    /**
     * Kept so export() can open the file chooser over this dialog's scene.
     */
    Scene scene;

    @FXML
    Button buttonExportPDF;
    @FXML
    ButtonAddContent buttonAddTime;
    @FXML
    ButtonAddContent buttonAddGraph;
    @FXML
    ButtonRemoveContent buttonRemoveTime;
    @FXML
    ButtonRemoveContent buttonRemoveGraph;
    @FXML
    CheckBox cbProperties;
    @FXML
    CheckBox cbTimeOverview;
    @FXML
    CheckBox cbExperimentFile;
    @FXML
    CheckBox cbSnapshot;
    @FXML
    CheckBox cbComment;
    @FXML
    CheckBox cbGraphs;
    @FXML
    TextField tfTitle;
    /**
     * Root of the graph list; generateReport walks its TreeItemGraph children in order, so that
     * order is the order of the graphs in the report.
     */
    @FXML
    TreeItem<String>                      tiGraphs;
    @FXML
    TreeItem<VTLUtilsTreeViewProperties.Property> tiProperties;
    @FXML
    TreeView<String>                      tvGraphs;
    @FXML
    TreeView<VTLUtilsTreeViewProperties.Property> tvProperties;
    /**
     * Each entry becomes one column of the property tables, in list order, after clamping to the
     * range 0 to the experiment duration.
     */
    @FXML
    ListView<Time>             lvTimes;
    @FXML
    VBox                       tableProperty;

    /**
     * Source of the recorded snapshots; snapshot 0 supplies the menus, the snapshot interval and
     * the key checks used throughout.
     */
    protected SnapshotCollector snapshotCollector;
    /**
     * Parent viewer; gives the experiment definition, the time viewer frame and the owner stage.
     */
    protected ExperimentViewer controller;

    public ExportPDFWindow(ExperimentViewer experimentViewer, SnapshotCollector snapshotCollector){

        controller         = experimentViewer;
        this.snapshotCollector = snapshotCollector;

        // load the main frame
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/vtl2/frontend/windows_and_panes/viewerWindows/pdf_selector.fxml"));
        // Setting this object as controller is what fills the @FXML fields below, because the FXML
        // file is bound to this instance rather than to a class named in the file.
        fxmlLoader.setController(this);

        stage = new Stage();
        stage.getIcons().add(new Image("/vtl2/frontend/resources/icons/Logo1.png"));
        stage.setTitle("ETHermodynamics: export report PDF");
        stage.initOwner(experimentViewer.stage);
        try {
            // If loading fails the stack trace is printed and the window is still shown, but the
            // @FXML fields stay null.
            stage.setScene( scene = new Scene(fxmlLoader.load()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        stage.setResizable(false);
        stage.show();

        // Runs after show(), which means the trees and the list are filled while the window is
        // already visible.
        initializeCustom();

    }

    public void initializeCustom(){

        // initialize all custom elements of the interface
        initializeTreeViewPlots();
        initializeTreeViewProperties();
        initializeListViewTimes();

        // create the main panel navigation buttons
        initializeButtons();

    }

    /**
     * Hooks up export plus the add and remove buttons for graphs and times. Each remove button is
     * bound so that it is only enabled when removing would actually do something.
     */
    public void initializeButtons(){

        buttonExportPDF.setOnAction((event) -> export());

        buttonAddGraph.setOnAction((event)-> treeViewAddGraph());
        buttonRemoveGraph.setOnAction((event)-> treeViewRemoveGraph());
        // Recomputed whenever the selected items change. The button is enabled only if the
        // selection holds at least one whole graph; selecting only its x or y axis child rows
        // keeps it disabled, because those rows are plain TreeItems.
        buttonRemoveGraph.disableProperty().bind(Bindings.createObjectBinding(()-> {
            for (TreeItem<String> item: tvGraphs.getSelectionModel().getSelectedItems()) {
                if (item instanceof TreeItemGraph){
                    return false;
                }
            }
            return true;
        },tvGraphs.getSelectionModel().getSelectedItems()));

        buttonAddTime.setOnAction((event)-> listViewAddTime());
        buttonRemoveTime.setOnAction((event) -> listViewRemoveTime());
        // Disabled exactly when no time entry is selected.
        buttonRemoveTime.disableProperty().bind(Bindings.createObjectBinding(()->lvTimes.getSelectionModel().getSelectedItems().isEmpty(),lvTimes.getSelectionModel().getSelectedItems()));

    }

    /**
     * Fills the graph list by the first source that works: graph setup lines stored in the
     * experiment's saved file text, then a default config file in the temp directory, then two
     * built-in graphs.
     */
    private void initializeTreeViewPlots(){

        // specify how many items can be selected at the time
        tvGraphs.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // specify the default graphs that should be created
        if (!readGraphFromString(
                (String) controller.getExperimentDefinition().get("namespace_properties","properties_global","save_file")
        )){
            // Reached only when the saved file text holds no graph setup line. If this file exists
            // but has no setup lines at its start, the list stays empty.
            File file = new File(VTLUtilsSettings.TMP_DIRECTORY + File.separator + "config_graphViewer_default.txt");
            if (file.exists()){
                readGraphFromFile(file);
            } else {
                // Built-in fallback: two graphs, volume against pressure and particle temperature
                // against pressure, both for the top chamber.
                TreeItemGraph treeItemGraph1 = new TreeItemGraph();
                treeItemGraph1.specifyXAxis(new String[]{"namespace_physics","chamber_top","property_volume"});
                treeItemGraph1.specifyYAxis(new String[]{"namespace_physics","chamber_top","internal_pressure"});
                tiGraphs.getChildren().add(treeItemGraph1);

                TreeItemGraph treeItemGraph2 = new TreeItemGraph();
                treeItemGraph2.specifyXAxis(new String[]{"namespace_physics","chamber_top","particle_temperature"});
                treeItemGraph2.specifyYAxis(new String[]{"namespace_physics","chamber_top","internal_pressure"});
                tiGraphs.getChildren().add(treeItemGraph2);
            }
        }

    }

    private void initializeTreeViewProperties(){

        VTLUtilsTreeViewProperties.initializePropertyExport(tvProperties,snapshotCollector,controller);

    }

    /**
     * Lets several times be selected for removal and edited in place. The list starts with time 0
     * and then gets one entry per stage, holding that stage's end time from the initial state.
     */
    private void initializeListViewTimes(){

        lvTimes.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        lvTimes.setCellFactory( item-> new TextFieldCellCustom());
        lvTimes.setEditable(true);

        listViewAddTime();
        for (int n = 0; n<controller.getExperimentDefinition().getNumberOfStages(); n++){
            // Read from the initial state of stage n; the cast means the stored value must be a
            // Double, otherwise a ClassCastException is thrown.
            double timeEnd = (double)controller.getExperimentDefinition().getInitialState().getProperty(DataStorage.getNamespaceStage(n),"stage","time_end");
            listViewAddTime(timeEnd);
        }

    }

    /**
     * Adds a time entry with its default value "0".
     */
    private void listViewAddTime(){
        Time time = new Time();
        lvTimes.getItems().add(time);
        lvTimes.refresh();
    }

    /**
     * Stores the time as Double.toString text, e.g. 2.5 becomes "2.5"; the cell later shows it
     * rounded to five significant digits.
     */
    private void listViewAddTime(double timePoint){
        Time time = new Time();
        time.value.set(Double.toString(timePoint));
        lvTimes.getItems().add(time);
        lvTimes.refresh();
    }

    /**
     * Removes every selected entry in one call; removeAll compares with equals, which Time does
     * not override, so identity decides and entries with equal values are removed independently.
     */
    private void listViewRemoveTime(){
        lvTimes.getItems().removeAll(lvTimes.getSelectionModel().getSelectedItems());
        lvTimes.refresh();
    }

    /**
     * New graphs start with the constructor's default axes, volume against pressure.
     */
    private void treeViewAddGraph(){
        tiGraphs.getChildren().add(new TreeItemGraph());
    }

    private void treeViewRemoveGraph(){
        // Only direct children of the root are removed; selected axis rows belong to a graph item,
        // not to the root, so they are ignored.
        tvGraphs.getRoot().getChildren().removeAll(tvGraphs.getSelectionModel().getSelectedItems());
        tvGraphs.refresh();
    }

    /**
     * Asks for a target file and, if one is chosen, remembers its folder and starts the report
     * generation. The dialog closes in both cases, including when the chooser is cancelled.
     */
    private void export(){

        // The result is null when the user cancels, which skips the whole export.
        File file = VTLUtilsSave.fileChooser(scene, VTLUtilsSave.DEFAULT_SAVE_REPORT,"Save report",new FileChooser.ExtensionFilter("PDF files (*.pdf)", "*.pdf"),true);
        if (file!=null){

            // update the last used directory
            VTLUtilsSave.DEFAULT_SAVE_REPORT = file.getParentFile();

            // create a progress pane
            ProgressPopup progressWindow = new ProgressPopup("Please wait. The report generation is in progress.\nThe operation usually takes less than 1 minute.");

            // create a task to generate the report on the FX thread
            Task<Boolean> task = new Task<Boolean>() {
                @Override
                public Boolean call() {
                    // Short pause before queuing the work, presumably so the progress popup shown
                    // by setOnRunning can appear first.
                    try {Thread.sleep(100L);} catch (Exception e){}
                    // The report is built with Platform.runLater because it creates Scenes and
                    // takes node snapshots, which JavaFX allows only on the application thread.
                    Platform.runLater(() -> {
                        try {
                            generateReport(file);
                        } catch (FileNotFoundException | DocumentException e) {
                            e.printStackTrace();
                            new Alert(Alert.AlertType.ERROR, "The report could not be saved: " + e.getMessage()).show();
                        }
                    });
                    // Returns as soon as the report work has been queued, not when the report is
                    // finished; setOnSucceeded reacts to this return.
                    return true;
                }
            };

            // open and close progress pane
            task.setOnRunning(e-> progressWindow.showPopup());
            // Failure and success both close the popup, so it never stays open after call() ends.
            task.setOnFailed(e-> progressWindow.closePopup());
            task.setOnSucceeded(e-> progressWindow.closePopup());

            // start the task in a separated thread
            Thread t = new Thread(task);
            // The worker thread only sleeps and queues the work; all PDF writing happens later on
            // the FX thread.
            t.start();

        }
        // Runs right after the thread starts, so the dialog is gone while the report is being
        // built.
        stage.close();
    }

    /**
     * Writes the PDF section by section: a title page, then the optional comment, the snapshot and
     * time bar, the graph grid, the property tables and the raw settings text. A page size is set
     * before each newPage, because in iText the size applies to the next page that is started.
     * Portrait is used for text and tables, landscape for images.
     */
    private void generateReport(File file) throws FileNotFoundException, DocumentException {

        // create two page sizes, one for the standard orientation and one for the landscape orientation
        Rectangle pageSize        = new Rectangle(PageSize.A4);
        Rectangle pageSizeRotated = new Rectangle(PageSize.A4.rotate());

        // Both sizes get the same light grey background, so every page looks the same whatever its
        // orientation.
        pageSize.setBackgroundColor(new BaseColor(244,244,244));
        pageSizeRotated.setBackgroundColor(new BaseColor(244,244,244));

        // create the document and some metadata
        Document report = new Document(pageSize);
        // The writer has to be attached before open(); it streams everything added to the document
        // into the file.
        PdfWriter writer = PdfWriter.getInstance( report, new FileOutputStream(file));
        // The finally block closes the document and the writer even when a section throws, so the
        // file handle is released.
        try {
            report.open();
            report.addTitle("Experiment Report");
            report.addCreationDate();
            report.addAuthor("ETHermodynamics version 2.0.2");

            // create the title section
            Paragraph title = new Paragraph();
            Font titleFont = new Font(Font.FontFamily.TIMES_ROMAN, 25f);
            // The text added to the paragraph takes the font that is current at the moment of each
            // add call. That gives size 25 for the heading, 15 for the date and version, and 30
            // for the user's title from tfTitle.
            title.setFont(titleFont);
            title.setAlignment(Paragraph.ALIGN_CENTER);
            title.add("ETHermodynamics Experiment Report");
            title.add(System.lineSeparator());
            title.add(System.lineSeparator());
            titleFont = new Font(Font.FontFamily.TIMES_ROMAN, 15f);
            title.setFont(titleFont);
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
            LocalDateTime now = LocalDateTime.now();
            title.add(dtf.format(now));
            title.add(System.lineSeparator());
            title.add(System.lineSeparator());
            title.add("ETHermodynamics version 2.0.2");
            title.setPaddingTop(100f);
            title.add(System.lineSeparator());
            title.add(System.lineSeparator());
            title.add(System.lineSeparator());
            title.add(System.lineSeparator());
            titleFont = new Font(Font.FontFamily.TIMES_ROMAN, 30f);
            title.setFont(titleFont);
            title.setAlignment(Paragraph.ALIGN_CENTER);
            title.add(tfTitle.getText());
            title.add(System.lineSeparator());
            title.add(System.lineSeparator());

            report.add(title);

            // add custom comment
            if (cbComment.isSelected() && !((String)controller.getExperimentDefinition().get("namespace_properties","properties_visualization","comment")).equals("")){
                // The comment page is added only when the box is checked and the stored comment is
                // not the empty string.
                report.setPageSize(pageSize);
                report.newPage();
                report.add(new Paragraph((String)controller.getExperimentDefinition().get("namespace_properties","properties_visualization","comment")));
            }

            // check if a snapshot or the time overview need to be added
            if (cbSnapshot.isSelected() || cbTimeOverview.isSelected()){
                // The snapshot and the time bar share one landscape page, with the snapshot first
                // when both are selected.
                report.setPageSize(pageSizeRotated);
                report.newPage();

                if (cbSnapshot.isSelected())     addSnapshot(report);
                if (cbTimeOverview.isSelected()) addTimeBar(report);

            }

            if (cbGraphs.isSelected()){

                // go to a new page
                report.setPageSize(pageSizeRotated);
                report.newPage();

                // i counts graphs modulo 4 and counter counts them in total. Both decide when a
                // two-column table (two graphs per row, four per table) is full and has to be
                // placed on a new page.
                int i = 0;
                int counter = 0;
                int maxCounter = 0;
                // Two columns, so each table holds a 2 by 2 grid of graphs.
                PdfPTable table = new PdfPTable(2);

                // count the number of graphs
                for (TreeItem<String> items: tiGraphs.getChildren()) {
                    // Only TreeItemGraph children are counted, matching the loop below, so that
                    // counter reaches maxCounter exactly at the last graph.
                    if (items instanceof TreeItemGraph){
                        maxCounter++;
                    }
                }

                // Trace for five graphs: i runs 1,2,3,0 and the fourth graph flushes a full table.
                // The fifth graph gives i=1 with counter=5=maxCounter, so it gets an empty partner
                // cell and a table of its own.
                for (TreeItem<String> items: tiGraphs.getChildren()){

                    if (items instanceof TreeItemGraph){

                        // define the loop
                        i = (i+1)%4;
                        // When counter equals maxCounter the table is flushed even if it is not
                        // full.
                        counter++;

                        // display the graph
                        addGraph((TreeItemGraph) items,report,table);

                        // A table is flushed either when it is full (i==0) or at the last graph;
                        // each flush starts a new landscape page.
                        if (i==0 || counter==maxCounter){
                            report.setPageSize(pageSizeRotated);
                            report.newPage();

                            // add an empty cell a the end
                            if (counter==maxCounter && i!=0) table.addCell(new Paragraph());

                            // add the table to the page
                            report.add(table);
                            // A fresh table is needed only after a full one; after the last graph
                            // the table is no longer used.
                            if (i==0) table = new PdfPTable(2);
                        }

                    }

                }

            }

            // plot the table of specified properties
            if (cbProperties.isSelected()){

                // get the number of times to display
                int numberOfTimes = lvTimes.getItems().size();

                // read the list of properties from the table
                ArrayList<String[]> keyList = VTLUtilsTreeViewProperties.returnKeyList(tvProperties);

                // plot the list of properties
                if (keyList.size()>0){
                    // plot the main properties
                    report.setPageSize(pageSize);
                    report.newPage();
                    // One label column plus one column per time point. The header row built next
                    // and each row from addProperty fill exactly numberOfTimes+1 cells.
                    PdfPTable table2 = new PdfPTable(numberOfTimes+1);
                    table2.addCell("Time [s]:");
                    for (Time time : lvTimes.getItems()) {
                        // Times are clamped to the range 0 to the duration; with a duration of 10
                        // s, -3 becomes 0.0 and 12 becomes 10.0. Text that does not parse as a
                        // number throws NumberFormatException.
                        double timeValue = Math.min(Math.max(Double.parseDouble(time.value.get()), 0), controller.getExperimentDefinition().getDuration());
                        table2.addCell(Double.toString(timeValue));
                    }
                    for (String[] item : keyList) {
                        // Each call appends one full row: a label cell and one value cell per
                        // time.
                        addProperty(item, table2);
                    }
                    report.add(table2);
                }

                // plot the derived properties
                ArrayList<String[]> keyList_dt = new ArrayList<>();
                for (String[] item : keyList) {
                    // The key is cloned so that appending "_dt" to the property name leaves
                    // keyList unchanged, e.g. internal_pressure becomes internal_pressure_dt.
                    String[] item_dt = item.clone();
                    item_dt[2] += "_dt";
                    // Only derivatives that the collector actually records get a row; if none
                    // exist, the second table is not written.
                    if (snapshotCollector.containsKeyset(item_dt)) {
                        keyList_dt.add(item_dt);
                    }
                }
                if (keyList_dt.size()>0){
                    report.setPageSize(pageSize);
                    report.newPage();
                    PdfPTable table2_dt = new PdfPTable(numberOfTimes+1);
                    table2_dt.addCell("Time [s]:");
                    for (Time time : lvTimes.getItems()) {
                        double timeValue = Math.min(Math.max(Double.parseDouble(time.value.get()), 0), controller.getExperimentDefinition().getDuration());
                        table2_dt.addCell(Double.toString(timeValue));
                    }
                    for (String[] item : keyList_dt) {
                        addProperty(item, table2_dt);
                    }
                    report.add(table2_dt);
                }

            }

            // Appends the saved experiment file text in monospace on a portrait page.
            if (cbExperimentFile.isSelected()){
                // plot the settings file if demanded
                report.setPageSize(pageSize);
                report.newPage();
                addSettings(report);
            }
        } finally {
            // The document is closed before the writer, which finishes the PDF.
            report.close();
            writer.close();
        }

    }

    /**
     * Renders one graph offscreen at 1400 by 1000, snapshots it, encodes it as PNG and adds it as
     * one cell of the graph table.
     */
    private void addGraph(TreeItemGraph treeItemGraph, Document report, PdfPTable table){

        GraphViewerNew graphViewer = treeItemGraph.graphViewer;
        // The viewer is initialized again on each export, with its tracker turned off so the image
        // does not show it.
        graphViewer.initialize();
        graphViewer.turnOffTracker();
        Scene graphPainter = new Scene(graphViewer.getRootPane());
        // The size is forced after the node is placed in a Scene, which sets the resolution of the
        // snapshot independent of the on-screen size.
        graphViewer.getRootPane().minHeightProperty().set(1000);
        graphViewer.getRootPane().prefHeightProperty().set(1000);
        graphViewer.getRootPane().minWidthProperty().set(1400);
        graphViewer.getRootPane().prefWidthProperty().set(1400);

        ByteArrayOutputStream         byteArrayOutputStream = new ByteArrayOutputStream();
        // The snapshot is taken of the ImageView that VTLUtilsSave builds from the node, and that
        // is what ends up in the PDF.
        ImageView imageView = VTLUtilsSave.nodeToImageView(graphViewer.getRootPane());
        WritableImage chartWrtImg = imageView.snapshot(new SnapshotParameters(), null);
        try {
            ImageIO.write(SwingFXUtils.fromFXImage(chartWrtImg, null), "png", byteArrayOutputStream);
            com.itextpdf.text.Image graphImg = com.itextpdf.text.Image.getInstance(byteArrayOutputStream.toByteArray());
            // Width is a quarter of the usable width (page width minus twice the left margin); the
            // height keeps the GRAPH_VIEWER_HEIGHT to GRAPH_VIEWER_WIDTH ratio.
            graphImg.scaleAbsolute((report.getPageSize().getWidth()-report.leftMargin()*2)/4, (report.getPageSize().getWidth()-report.leftMargin()*2)*UIConfigSceneViews.GRAPH_VIEWER_HEIGHT/UIConfigSceneViews.GRAPH_VIEWER_WIDTH/4);
            graphImg.setBackgroundColor(new BaseColor(244,244,244));
            graphImg.setAlignment(com.itextpdf.text.Image.ALIGN_CENTER);
            // If encoding fails, no cell is added, so that table row is left one cell short.
            table.addCell(graphImg);
        } catch (IOException | DocumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Appends one table row for a property key: a label with units and then one value per time in
     * lvTimes. A null key gives a "Time [s]" row with the clamped times.
     */
    private void addProperty(String[] propertyItem, PdfPTable table){

        // Snapshot 0 is read first only to get the interval used to turn a time into a snapshot
        // index.
        Snapshot snapshot = snapshotCollector.getSnapshotById(0);

        // Units shown as "-" become " [-]", otherwise the units are wrapped in brackets, e.g.
        // "Pressure [Pa]".
        String label = propertyItem!=null ? DataStorage.getHumanReadableLongDescription(propertyItem[0], propertyItem[1], propertyItem[2], controller.getExperimentDefinition()) + (DataStorage.getHumanReadableUnits(propertyItem[0], propertyItem[1], propertyItem[2], controller.getExperimentDefinition()).equals("-") ? " [-]" : " ["+DataStorage.getHumanReadableUnits(propertyItem[0], propertyItem[1], propertyItem[2], controller.getExperimentDefinition())+"]") :
                "Time [s]";
        table.addCell(label);

        for (Time timeItem: lvTimes.getItems()) {

            // get the time
            double time = Math.min(Math.max(Double.parseDouble(timeItem.value.get()),0),controller.getExperimentDefinition().getDuration());

            // get the snapshot at the corresponding time (the stored value is the snapshot interval
            // in seconds); the small addend keeps a snapshot's own time, such as 0.043 s over
            // 0.001 s, which divides to just under 43, at that snapshot
            int index = (int)(time/(double)snapshot.getDataStorage().getProperty("namespace_scene","properties_global","num_particle_cells")+1e-6);
            // From here on, the next time's index is computed from this snapshot's stored interval
            // instead of snapshot 0's.
            snapshot = snapshotCollector.getSnapshotById(index);

            String content_string = "";
            // Double values are rounded to five significant digits and Integer values are printed
            // as they are; any other type leaves an empty cell.
            if (propertyItem!=null) {
                // get the content
                if (snapshot.getDataStorage().getProperty(propertyItem[0], propertyItem[1], propertyItem[2]) instanceof Double) {
                    content_string = VTLUtilsRound.setSignificantDigits((double) snapshot.getDataStorage().getProperty(propertyItem[0], propertyItem[1], propertyItem[2]), 5);
                } else if (snapshot.getDataStorage().getProperty(propertyItem[0], propertyItem[1], propertyItem[2]) instanceof Integer) {
                    content_string = ((Integer) snapshot.getDataStorage().getProperty(propertyItem[0], propertyItem[1], propertyItem[2])).toString();
                }
            } else {
                content_string = Double.toString(time);
            }

            table.addCell(content_string);
        }

        try {
            // The first column gets a quarter of the width and the rest share three quarters; with
            // three times each gets 0.25. The widths are set again on every row with the same
            // values.
            float[] widths = new float[lvTimes.getItems().size()+1];
            widths[0] = 0.25f;
            for (int n = 1; n<lvTimes.getItems().size()+1; n++){
                widths[n] = 0.75f/lvTimes.getItems().size();
            }
            table.setWidths(widths);
        } catch (DocumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Draws a 1500-pixel-wide time bar offscreen and adds it full width to the current page. The
     * inner check repeats the caller's check.
     */
    private void addTimeBar(Document report){

        if (cbTimeOverview.isSelected()){

            Pane pane = new Pane();
            pane.setMinWidth(1500);
            pane.setMaxWidth(1500);
            pane.setPrefWidth(1500);

            // The new time bar starts at frame 0 and notifies the viewer, whose frame is put back.
            int frame = controller.v2TimeViewer.getFrame();
            // Building the TimeViewer moves the viewer to frame 0, so the frame read just above is
            // restored right after it.
            TimeViewer viewer = new TimeViewer(controller,snapshotCollector,pane,controller.timeFactor);
            viewer.turnOffPlayButton();
            controller.notifyFrameChange(frame);

            Scene scene = new Scene(viewer.getRootPane());

            ByteArrayOutputStream         byteArrayOutputStream = new ByteArrayOutputStream();
            ImageView imageView = VTLUtilsSave.nodeToImageView(viewer.getRootPane());
            WritableImage chartWrtImg = imageView.snapshot(new SnapshotParameters(), null);
            try {
                ImageIO.write(SwingFXUtils.fromFXImage(chartWrtImg, null), "png", byteArrayOutputStream);
                com.itextpdf.text.Image graphImg = com.itextpdf.text.Image.getInstance(byteArrayOutputStream.toByteArray());
                // Scaled to the full usable width, with the height taken from the viewer's own
                // height to width ratio.
                graphImg.scaleAbsolute((report.getPageSize().getWidth()-report.leftMargin()*2), (float)((report.getPageSize().getWidth()-report.leftMargin()*2)*viewer.getH()/viewer.getW()));
                graphImg.setBackgroundColor(new BaseColor(244,244,244));
                graphImg.setAlignment(com.itextpdf.text.Image.ALIGN_CENTER);
                report.add(graphImg);
            } catch (IOException | DocumentException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Draws the scene geometry and the particles of frame 0 into an offscreen pane, 1500 pixels
     * wide, whose height keeps the experiment's aspect ratio. The snapshot is then fitted into the
     * page.
     */
    private void addSnapshot(Document report){

        if (cbSnapshot.isSelected()){

            // create the display
            Pane pane = new Pane();
            Scene scene = new Scene(pane);

            // compute the experiment dimensions in pixels
            String namespace = DataStorage.getNamespaceStage(0);
            ExperimentDefinition expDef = controller.getExperimentDefinition();
            // Width is the top chamber's width plus its x offset on both sides, so x=0.1 and
            // width=0.5 give 0.7 m.
            double experimentWidth =  (double)expDef.get(namespace, "chamber_top", "x") * 2 + (double) expDef.get(namespace, "chamber_top", "width");
            // With a bottom chamber the height runs from the top chamber's y to the bottom of the
            // lower chamber; without one, the top chamber's y is used as the margin on both sides.
            double experimentHeight = expDef.hasBottomChamber() ?
                    (double) expDef.get(namespace, "chamber_top", "y") + (double) expDef.get(namespace, "chamber_bottom", "y") + (double) expDef.get(namespace, "chamber_bottom", "height") :
                    ((double)expDef.get(namespace, "chamber_top", "y"))*2 + (double)expDef.get(namespace, "chamber_top", "height");
            experimentWidth  = VTLUtilsLengthConverter.convertMetersToPixels(experimentWidth);
            experimentHeight = VTLUtilsLengthConverter.convertMetersToPixels(experimentHeight);

            pane.setMinWidth(1500);
            pane.setMaxWidth(1500);
            pane.setPrefWidth(1500);

            // The height follows the width ratio; e.g. 300 by 150 experiment pixels give a 1500 by
            // 750 pane.
            pane.setMinHeight(1500*experimentHeight/experimentWidth);
            pane.setMaxHeight(1500*experimentHeight/experimentWidth);
            pane.setPrefHeight(1500*experimentHeight/experimentWidth);

            // Must be called after the minimum sizes are set, because the zoom is computed from
            // them.
            DoubleProperty zoom = initializeZoom(pane);
            SceneGeometryViewer geometryViewer = new SceneGeometryViewer(controller,snapshotCollector,pane,zoom);
            // Horizontal and vertical zoom share one property, so particles and geometry are
            // scaled alike.
            ParticleViewer particleViewer = new ParticleViewer(controller,snapshotCollector,pane,zoom,zoom,new SimpleBooleanProperty(false),new SimpleIntegerProperty(0));

            // Both layers show frame 0, the initial state of the experiment.
            geometryViewer.reloadFrame(0);
            particleViewer.reloadFrame(0);

            ByteArrayOutputStream         byteArrayOutputStream = new ByteArrayOutputStream();
            ImageView imageView = VTLUtilsSave.nodeToImageView(pane);
            WritableImage chartWrtImg = imageView.snapshot(new SnapshotParameters(), null);
            try {
                ImageIO.write(SwingFXUtils.fromFXImage(chartWrtImg, null), "png", byteArrayOutputStream);
                com.itextpdf.text.Image graphImg = com.itextpdf.text.Image.getInstance(byteArrayOutputStream.toByteArray());

                // xFactor is compared with yFactor to find the limiting side of the usable area
                // (width minus twice the left margin, height minus four top margins). The image is
                // fitted to that side and the other side follows the scene's ratio.
                double xFactor = experimentWidth/(report.getPageSize().getWidth()-report.leftMargin()*2);
                double yFactor = experimentHeight/(report.getPageSize().getHeight()-report.topMargin()*4);
                if (xFactor>=yFactor){
                    graphImg.scaleAbsolute((report.getPageSize().getWidth()-report.leftMargin()*2), (float)((report.getPageSize().getWidth()-report.leftMargin()*2)*scene.getHeight()/scene.getWidth()));
                } else {
                    graphImg.scaleAbsolute((float)((report.getPageSize().getHeight()-report.topMargin()*4)*scene.getWidth()/scene.getHeight()), (report.getPageSize().getHeight()-report.topMargin()*4));
                }
                graphImg.setBackgroundColor(new BaseColor(244,244,244));
                graphImg.setAlignment(4);
                // This second call sets the alignment that takes effect.
                graphImg.setAlignment(com.itextpdf.text.Image.ALIGN_CENTER);
                report.add(graphImg);
            } catch (IOException | DocumentException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Adds the saved experiment file text as one 10 pt Courier paragraph, using the CP1250
     * encoding without embedding the font.
     */
    private void addSettings(Document report){
        BaseFont bf = null;
        try {
            // If this fails, bf stays null and the Font below is built from null.
            bf = BaseFont.createFont(BaseFont.COURIER,BaseFont.CP1250,BaseFont.NOT_EMBEDDED);
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Font titleFont = new Font(bf, 10f);
        Paragraph paragraph = new Paragraph();
        paragraph.setFont(titleFont);
        // The text is read from the properties_global save_file entry and cast to String.
        paragraph.add((String)controller.getExperimentDefinition().get("namespace_properties","properties_global","save_file"));
        // Repeats the caller's check, so the text is added only while the box is selected.
        if (cbExperimentFile.isSelected()){
            try {
                report.add(paragraph);
            } catch (DocumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a zoom that fits the experiment, converted to pixels, into the pane's minimum size.
     * It relies on the pane's minimum width and height already being set.
     */
    private DoubleProperty initializeZoom(Pane pane){

        // initialize zoom properties
        String namespace = DataStorage.getNamespaceStage(0);
        ExperimentDefinition expDef = controller.getExperimentDefinition();
        double experimentWidth =  (double)expDef.get(namespace, "chamber_top", "x") * 2 + (double) expDef.get(namespace, "chamber_top", "width");
        double experimentHeight = expDef.hasBottomChamber() ?
                (double) expDef.get(namespace, "chamber_top", "y") + (double) expDef.get(namespace, "chamber_bottom", "y") + (double) expDef.get(namespace, "chamber_bottom", "height") :
                ((double)expDef.get(namespace, "chamber_top", "y"))*2 + (double)expDef.get(namespace, "chamber_top", "height");
        experimentWidth = VTLUtilsLengthConverter.convertMetersToPixels(experimentWidth);
        experimentHeight = VTLUtilsLengthConverter.convertMetersToPixels(experimentHeight);
        // With the pane sized to the experiment's ratio both factors match, e.g. 1500/300 =
        // 750/150 = 5.
        double zoomX = pane.getMinWidth()/experimentWidth;
        double zoomY = pane.getMinHeight()/experimentHeight;
        // Taking the smaller factor keeps the whole experiment inside the pane on both axes.
        double zoom = Math.min(zoomX,zoomY);

        return new SimpleDoubleProperty(zoom);
    }

    /**
     * Adds one graph per setup line at the start of the file. Each line must have seven fields
     * separated by " ::: ", e.g. marker, then the x namespace, component and property, then the y
     * ones.
     */
    private void readGraphFromFile(File file){

        try (FileInputStream fileInputStream = new FileInputStream(file);
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream))) {
            String line = bufferedReader.readLine();
            // Reading stops at the first line that is not a graph setup, so setup lines have to
            // come first in the file.
            while (line!=null && line.startsWith("#GraphViewerSetup ::: ")){
                // Splitting on " ::: " gives index 0 as the marker, indices 1 to 3 as the x key
                // and 4 to 6 as the y key.
                String[] keyReader = line.split(" ::: ");
                String[] property1 = {keyReader[1],keyReader[2],keyReader[3]};
                String[] property2 = {keyReader[4],keyReader[5],keyReader[6]};
                TreeItemGraph treeItemGraph1 = new TreeItemGraph();
                // A key the collector does not record becomes null, which the graph treats as
                // time.
                treeItemGraph1.specifyXAxis(snapshotCollector.containsKeyset(property1) ? property1 : null);
                treeItemGraph1.specifyYAxis(snapshotCollector.containsKeyset(property2) ? property2 : null);
                tiGraphs.getChildren().add(treeItemGraph1);
                line = bufferedReader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same line format as readGraphFromFile, but every line is scanned and non-setup lines are
     * skipped. Returns true if at least one graph was added, which tells the caller to skip the
     * fallbacks.
     */
    private boolean readGraphFromString(String string){

        boolean readAnything = false;
        // Splitting uses the platform line separator, so text saved with a different separator
        // arrives as one line, and only a setup line at its very start is found.
        String[] lines = string.split(System.lineSeparator());
        for (String line:lines) {
            if (line.startsWith("#GraphViewerSetup ::: ")) {
                String[] keyReader = line.split(" ::: ");
                String[] property1 = {keyReader[1], keyReader[2], keyReader[3]};
                String[] property2 = {keyReader[4], keyReader[5], keyReader[6]};
                TreeItemGraph treeItemGraph1 = new TreeItemGraph();
                treeItemGraph1.specifyXAxis(snapshotCollector.containsKeyset(property1) ? property1 : null);
                treeItemGraph1.specifyYAxis(snapshotCollector.containsKeyset(property2) ? property2 : null);
                tiGraphs.getChildren().add(treeItemGraph1);
                readAnything = true;
            }
        }

        return readAnything;
    }

    /**
     * One graph in the tree: its own GraphViewerNew and two child rows holding menus for picking
     * the x and y property. The row text is kept bound to the current axis labels.
     */
    private class TreeItemGraph extends TreeItem<String> {

        /**
         * Each graph item owns a viewer on a fresh Pane, and addGraph renders this viewer.
         */
        GraphViewerNew graphViewer = new GraphViewerNew(controller,snapshotCollector,new Pane(),null);

        Menu     xMenu;
        Menu     yMenu;

        /**
         * Placeholders until an axis is set; the constructor replaces them right away with its
         * default axes.
         */
        StringProperty xLabel = new SimpleStringProperty("[select x-property]");
        StringProperty yLabel = new SimpleStringProperty("[select y-property]");

        /**
         * Hold the key last passed to specifyYAxis and specifyXAxis; null means time.
         */
        String[] yValue;
        String[] xValue;


        /**
         * Builds the title row and the two axis rows, then sets the default axes, volume against
         * pressure. Callers such as readGraphFromFile overwrite the defaults afterwards.
         */
        public TreeItemGraph(){

            // initialize item
            valueProperty().bind(new SimpleStringProperty("").concat("Plot of ").concat(xLabel).concat(" vs ").concat(yLabel));

            // initialize xMenu
            xMenu = initializeMenu("x-Axis property");
            // The row's value is bound to the label, so it changes with each pick; the menu bar in
            // its graphic is what the user clicks.
            TreeItem<String> xCell = new TreeItem<>(xLabel.get());
            VBox vBoxX = new VBox();
            vBoxX.getChildren().add(new MenuBar(xMenu));
            xCell.setGraphic(vBoxX);
            xCell.valueProperty().bind(xLabel);

            // initialize yMenu
            yMenu = initializeMenu("y-Axis property");
            TreeItem<String> yCell = new TreeItem<>(yLabel.get());
            VBox vBoxY = new VBox();
            vBoxY.getChildren().add(new MenuBar(yMenu));
            yCell.setGraphic(vBoxY);
            yCell.valueProperty().bind(yLabel);

            getChildren().add(xCell);
            getChildren().add(yCell);

            specifyXAxis(new String[]{"namespace_physics","chamber_top","property_volume"});
            specifyYAxis(new String[]{"namespace_physics","chamber_top","internal_pressure"});

        }

        public Menu initializeMenu(String string){

            // fetch the comparator for the menu sorting
            final Comparator<MenuItem> comparator = DataStorage.comparator;

            // create the menu
            Menu subMenu = new Menu(string);
            // The Time entry passes a null key, which the axis setters show as "time".
            MenuItem time = new MenuItem("Time");
            time.setOnAction((a)-> addMenuItemHandler(null,string));
            subMenu.getItems().add(time);
            // The menus list only properties that exist in snapshot 0, so properties missing from
            // it cannot be picked.
            Object[] namespaces = snapshotCollector.getSnapshotById(0).getDataStorage().getNamespaces().toArray();
            for (Object namespace: namespaces) {
                Object[] subNamespaces = snapshotCollector.getSnapshotById(0).getDataStorage().getNamespace((String) namespace).keySet().toArray();
                CustomMenuItem separatorMenuItem = new CustomMenuItem();
                Label label = new Label(DataStorage.getHumanReadableNameSpace((String) namespace));
                // Disabled custom items act as namespace headers that cannot be clicked.
                separatorMenuItem.setDisable(true);
                label.setFont(UIConfigFonts.fontMediumBold);
                separatorMenuItem.setContent(label);
                subMenu.getItems().add(separatorMenuItem);
                for (Object subNamespace: subNamespaces) {
                    Menu subSubMenu = new Menu(DataStorage.getHumanReadableSubNameSpace((String) namespace, (String) subNamespace,controller.getExperimentDefinition()));
                    Object[] properties = snapshotCollector.getSnapshotById(0).getDataStorage().getComponentProperties((String) namespace, (String) subNamespace).keySet().toArray();
                    for (Object property: properties) {
                        // Only Number values whose display mode is "always" are listed.
                        if (snapshotCollector.getSnapshotById(0).getDataStorage().getProperty((String) namespace, (String) subNamespace, (String) property) instanceof Number && DataStorage.getDisplayMode((String) namespace, (String) subNamespace, (String) property).equals("always")) {
                            MenuItem menuItem = new MenuItem(DataStorage.getHumanReadableShortDescription((String) namespace, (String) subNamespace, (String) property,controller.getExperimentDefinition()));
                            subSubMenu.getItems().add(menuItem);
                            menuItem.setOnAction((a)->addMenuItemHandler(new String[]{(String) namespace, (String) subNamespace, (String) property},string));
                        }
                    }
                    subSubMenu.getItems().sort(comparator);
                    // Components with no listable property get no submenu.
                    if (!subSubMenu.getItems().isEmpty()) subMenu.getItems().add(subSubMenu);
                }
                // The whole menu list is sorted with DataStorage.comparator after each namespace,
                // so the final order depends on that comparator, headers included.
                subMenu.getItems().sort(comparator);
            }

            return subMenu;
        }

        /**
         * The menu title doubles as the axis id, so these strings must match the ones passed to
         * initializeMenu; any other title is ignored.
         */
        private void addMenuItemHandler(String[] propertyPath, String axis) {
            if (axis.equals("x-Axis property")) {
                specifyXAxis(propertyPath);
            } else if (axis.equals("y-Axis property")) {
                specifyYAxis(propertyPath);
            }
        }

        /**
         * Updates the viewer, the shown label and xValue together; a null key is labelled "time".
         */
        public void specifyXAxis(String[] key){
            graphViewer.specifyXAxis(key);
            // Reads key[0] to key[2], so a non-null key needs at least three entries.
            xLabel.set(key!=null ? DataStorage.getHumanReadableShortDescription(key[0], key[1], key[2],controller.getExperimentDefinition()) : "time");
            xValue = key;
        }

        /**
         * Same as specifyXAxis, for the y axis.
         */
        public void specifyYAxis(String[] key){
            graphViewer.specifyYAxis(key);
            yLabel.set(key!=null ? DataStorage.getHumanReadableShortDescription(key[0], key[1], key[2],controller.getExperimentDefinition()) : "time");
            yValue = key;
        }
    }

    /**
     * Mutable holder for one time point; the text is parsed as a double at export, so it must stay
     * numeric.
     */
    static class Time {

        /**
         * Starts at "0"; the list cell binds this property to its text field, so edits land here.
         */
        public StringProperty value = new SimpleStringProperty("0");
        public Time(){}

    }

    /**
     * List cell showing a "Time [s]:" label and a validated text field for one Time. The field's
     * text drives the Time's value.
     */
    class TextFieldCellCustom extends ListCell<Time> {

        TextField textField = new TextField();

        @Override
        public void updateItem(Time item, boolean empty) {
            super.updateItem(item, empty);
            // Empty and reused cells are cleared so no stale field remains.
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
            } else {
                // A new row and a new text field are built on every update; the row's width
                // follows the list width minus 20 pixels.
                HBox hBox = new HBox();
                hBox.minWidthProperty().bind(lvTimes.widthProperty().subtract(20));
                hBox.maxWidthProperty().bind(lvTimes.widthProperty().subtract(20));
                hBox.prefWidthProperty().bind(lvTimes.widthProperty().subtract(20));
                hBox.setAlignment(Pos.CENTER_LEFT);
                TextField textField = new TextField("0");
                DataValidatorDefinition definition = UIConfigDataValidators.TIME_EXPORT_PDF;
                // The shared TIME_EXPORT_PDF definition gets its bounds rewritten on every update,
                // with the upper time bound set to the experiment duration.
                definition.bounds = new double[]{0,controller.getExperimentDefinition().getDuration(),0,12345};
                VTLUtilsDataValidators.attachNumericalValidator(textField, definition, new SimpleBooleanProperty());
                Label label = new Label("Time [s]:");
                // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, which pins the label to its
                // preferred width so the field takes the rest of the row.
                label.setMinWidth(Double.NEGATIVE_INFINITY);
                label.setMaxWidth(Double.NEGATIVE_INFINITY);
                textField.minWidthProperty().bind(hBox.widthProperty().subtract(label.widthProperty()));
                textField.maxWidthProperty().bind(hBox.widthProperty().subtract(label.widthProperty()));
                textField.prefWidthProperty().bind(hBox.widthProperty().subtract(label.widthProperty()));
                hBox.getChildren().add(label);
                hBox.getChildren().add(textField);
                // The current value is shown rounded to five significant digits, e.g. 2.0 stays
                // numeric, before the binding below takes over.
                textField.textProperty().set(VTLUtilsRound.setSignificantDigits(Double.parseDouble((getItem()).value.get()),5));
                // From here on, the Time's value follows the field's text, so edits show up in the
                // export without any extra commit step.
                getItem().value.bind(textField.textProperty());
                setText(null);
                setGraphic(hBox);
            }
        }

    }

}
