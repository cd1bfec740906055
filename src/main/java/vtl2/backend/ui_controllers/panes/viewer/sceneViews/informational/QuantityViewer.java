package vtl2.backend.ui_controllers.panes.viewer.sceneViews.informational;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Cell;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;
import javafx.util.Callback;
import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

import vtl2.backend.core.SnapshotCollector;
import vtl2.backend.core.data_structures.DataStorage;
import vtl2.backend.core.data_structures.Snapshot;
import vtl2.backend.ui_components.buttons.regularButtons.buttonCrisp.ButtonRemoveContent;
import vtl2.backend.ui_components.buttons.regularButtons.menuButtonCrisp.MenuButtonAddContent;
import vtl2.backend.ui_components.special.ToolTipVTL;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.SceneView;
import vtl2.backend.ui_controllers.windows.viewer.ExperimentViewer;
import vtl2.backend.utils.VTLUtilsRound;
import vtl2.backend.utils.VTLUtilsSave;
import vtl2.backend.utils.VTLUtilsSettings;
import vtl2.backend.utils.VTLUtilsTreeViewProperties;

public class QuantityViewer extends SceneView{
    //== Constants ====================================================================================================
    private static final String path = "/vtl2/frontend/windows_and_panes/viewerWindows/ui_panes/quantity_scene_view.fxml";  // Path to the fxml file describing the UI layout

    //== UI Elements ==================================================================================================
    @FXML
    public TableView<Entry> tableView = new TableView<Entry>();                                                                         //The table view displaying the properties
    @FXML
    public MenuButtonAddContent addPropertyButton;                                                                                      //The button to add a table entry
    @FXML
    public ButtonRemoveContent removePropertyButton;                                                                                    //The button to remove a table entry

    //== Class definition =============================================================================================

    /**
     * Constructor for the quantity viewer pane.
     *
     * @param controller          The controller of this pane.
     * @param snapshotCollector   The SnapshotCollector which provides the data to be displayed.
     */
    public QuantityViewer(ExperimentViewer controller, SnapshotCollector snapshotCollector){
        // loadFXML must run before initializeUI, because the table and buttons are only filled in
        // by the FXML loader.
        super(controller, snapshotCollector, null);
        loadFXML();
        initializeUI();
    }

    /**
     * Initializes the UI, i.e. all the necessary listener, context menus etc.
     *
     */
    private void initializeUI(){
        MenuItem menuItemSaveDefault = new MenuItem("Save as default setup");
        menuItemSaveDefault.setOnAction(action -> saveDefaultSetupToTxt());

        MenuItem menuItemSaveExperiment = new MenuItem("Save to experiment file");
        menuItemSaveExperiment.setOnAction(action -> saveExperimentSetupToTxt());
        controller.menuSaveQuantityViewerSetup.getItems().add(menuItemSaveDefault);
        controller.menuSaveQuantityViewerSetup.getItems().add(menuItemSaveExperiment);

        createContextMenu(addPropertyButton);

        removePropertyButton.setOnAction(event -> removeProperty());

        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // The remove button is enabled only while at least one row is selected.
        tableView.getSelectionModel().getSelectedItems().addListener((ListChangeListener) (c -> {
            removePropertyButton.setDisable(tableView.getSelectionModel().getSelectedItems().isEmpty());
        }));

        TableColumn<Entry,String> columnName = new TableColumn("Property");
        TableColumn<Entry,String> columnValue = new TableColumn("Value (smoothed)");
        TableColumn<Entry,String> columnValueDT = new TableColumn("Value");

        columnName.setCellValueFactory(cellData -> cellData.getValue().propertyProperty());
        columnValue.setCellValueFactory(cellData -> cellData.getValue().valueProperty());
        columnValueDT.setCellValueFactory(cellData -> cellData.getValue().valueDTProperty());

        columnName.setCellFactory(TooltippedTableCell.forTableColumn());
        columnValue.setCellFactory(TooltippedTableCell.forTableColumn());
        columnValueDT.setCellFactory(TooltippedTableCell.forTableColumn());

        columnValue.setResizable(false);
        columnValueDT.setResizable(false);
        columnName.setResizable(false);

        // The three width shares add up to 1.0 of the table width; with columns fixed in size,
        // changing one share means adjusting the others.
        columnName.prefWidthProperty().bind(tableView.widthProperty().multiply(0.5));
        columnValue.prefWidthProperty().bind(tableView.widthProperty().multiply(0.3));
        columnValueDT.prefWidthProperty().bind(tableView.widthProperty().multiply(0.2));

        tableView.getColumns().add(columnName);
        tableView.getColumns().add(columnValue);
        tableView.getColumns().add(columnValueDT);

        // The experiment's own setup comes first; only when it adds no row is the saved default
        // file used, and only when that file is missing are the two performance rows added.
        if(!readFromString((String)controller.getExperimentDefinition().get("namespace_properties","properties_global","save_file"))) {
            File file = new File(VTLUtilsSettings.TMP_DIRECTORY + File.separator + "config_quantityViewer_default.txt");
            if (file.exists()) {
                readFromFile(file);
            } else {
                String[] property1 = {"namespace_physics", "properties_performance", "simulation_fps"};
                String[] property2 = {"namespace_physics", "properties_performance", "total_cpu_time"};
                addProperty(property1);
                addProperty(property2);
            }
        }
    }

    /**
     * Loads the FXML definition for the UI layout of this pane.
     *
     */
    protected void loadFXML(){
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(path));
            // This instance is the FXML controller, so the @FXML fields are injected into it.
            loader.setController(this);
            rootPane = loader.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //-- Utility methods -------------------------------------------------------------------------------------------------
    /**
     * Reads the properties from a setup file. It reads lines starting with "#QuantityViewerSetup ::: " until the first
     * line that does not.
     *
     * @param file The handle for the file to read from.
     */
    private void readFromFile(File file){
        try (FileInputStream fileInputStream=new FileInputStream(file);
             BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(fileInputStream))) {
            String line=bufferedReader.readLine();
            // Reading stops at the first line without the prefix, so setup lines after any other
            // line are ignored; unlike readFromString this expects a file holding only setup
            // lines.
            while(line!=null && line.startsWith("#QuantityViewerSetup ::: ")){
                String[] keyReader = line.split(" ::: ");
                String[] property={keyReader[1],keyReader[2],keyReader[3]};
                if (snapshotCollector.containsKeyset(property)){
                    addProperty(property);
                }
                else if(keyReader[1].equals("null") && keyReader[2].equals("null") && keyReader[3].equals("null")){
                    addProperty(null);
                }
                line=bufferedReader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the properties from an experiment file. It looks for lines in the experiment which start with "#QuantityViewerSetup ::: ".
     *
     * @param string The experiment file given as a string.
     * @return Whether any property was added.
     */
    private boolean readFromString(String string){
        boolean readAnything = false;
        // Splits on the platform line separator, so a file saved with different line endings may
        // come through as a single line and match at most once.
        String[] lines = string.split(System.lineSeparator());
        for(String line : lines){
            if(line.startsWith("#QuantityViewerSetup ::: ")){
                String[] keyReader = line.split(" ::: ");
                // Each setup line must have the prefix plus three " ::: "-separated parts; a line
                // with fewer parts throws ArrayIndexOutOfBoundsException.
                String[] property={keyReader[1],keyReader[2],keyReader[3]};
                if (snapshotCollector.containsKeyset(property)){
                    addProperty(property);
                    readAnything = true;
                }
                else if(keyReader[1].equals("null") && keyReader[2].equals("null") && keyReader[3].equals("null")){
                    addProperty(null);
                    readAnything = true;
                }
            }
        }
        // False also when the string has setup lines whose keysets are all unknown, so the caller
        // then falls back to the default file or built-in rows.
        return readAnything;
    }

    /**
     * Saves this configuration of properties to a default file
     *
     */
    private void saveDefaultSetupToTxt(){
        try(FileWriter experimentFile = new FileWriter(VTLUtilsSettings.TMP_DIRECTORY + File.separator + "config_quantityViewer_default.txt");
            PrintWriter experimentWriter = new PrintWriter(experimentFile)){
            for(Entry entry : tableView.getItems()){
                // A null key is written as the text "null" in all three parts, which the readers
                // turn back into the experiment-time row.
                experimentWriter.println("#QuantityViewerSetup ::: "+ (entry.key==null ? "null" : entry.key[0])+ " ::: "+
                        (entry.key==null ? "null" : entry.key[1])+ " ::: "+
                        (entry.key==null ? "null" : entry.key[2]));
            }
        }
        catch(IOException e){ e.printStackTrace(); }
    }

    /**
     * Saves this configuration of properties to an experiment file.
     *
     */
    private void saveExperimentSetupToTxt(){
        File inFile = VTLUtilsSave.fileChooser(getRootPane().getScene(), VTLUtilsSave.DEFAULT_SAVE_EXPERIMENT, "Choose experiment to save setup to",
                new FileChooser.ExtensionFilter("ETHermodynamics experiment file (*.etd, *.vtl)", "*.etd", "*.vtl"), false);
        if (inFile != null && inFile.isFile()) {
            // Construct the name of the temporary file, which will be used as replacement for the target file later
            File tempFile = new File(inFile.getAbsolutePath() + ".tmp");

            try{
                BufferedReader br = new BufferedReader(new FileReader(inFile));
                PrintWriter pw = new PrintWriter(new FileWriter(tempFile));

                // Go through the old experiment file and copy all the lines to the new experiment file, except for the quantity viewer setup lines
                String line = null;
                while ((line = br.readLine()) != null) {
                    // Old setup lines are dropped wherever they appear and the current rows are
                    // appended at the end, so the file ends with exactly one setup block.
                    if(!line.startsWith("#QuantityViewerSetup ::: ")){
                        pw.println(line);
                        pw.flush();
                    }
                }
                br.close();
                for(Entry entry : tableView.getItems()){
                    // String concatenation prints a null key as "null", so these lines match the
                    // format written by saveDefaultSetupToTxt.
                    pw.println("#QuantityViewerSetup ::: "+ (entry.key==null ? null : entry.key[0]) + " ::: " + (entry.key==null ? null : entry.key[1]) + " ::: "+ (entry.key==null ? null : entry.key[2]));
                }
                pw.close();

                // Delete the original file
                if (!inFile.delete()) {
                    System.out.println("Could not delete file");
                    return;
                }

                // Rename the new file to the filename the original file had.
                if (!tempFile.renameTo(inFile)) {
                    System.out.println("Could not rename file");
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        else {
            System.out.println("Parameter is not an existing file");
        }
    }

    //-- Updating the UI -------------------------------------------------------------------------------------------------

    /**
     * Does nothing when the snapshot collector is updated.
     */
    @Override
    public void snapshotCollectorUpdated(){
    }

    //-- Menu ------------------------------------------------------------------------------------------------------------

    /**
     * Creates the context menu for the tree selection
     *
     * @param subMenu The menu to create the context menu in.
     */
    public void createContextMenu(MenuButtonAddContent subMenu){
        try {
            // Looked up by reflection so the tree menu can call addProperty with the selected
            // keyset; renaming or changing the signature of addProperty breaks this only at run
            // time.
            Method method = QuantityViewer.class.getDeclaredMethod("addProperty", String[].class);
            VTLUtilsTreeViewProperties.initializeMenu(snapshotCollector, subMenu.getItems(), controller, method, this);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    //-- Property specific methods ---------------------------------------------------------------------------------------

    /**
     * Adds a property to the tableview. Gets called upon selection of an eligible tree item.
     *
     * @param property Keyset of the newly added property.
     */
    public void addProperty(String[] property){
        Entry entry = new Entry(property);
        tableView.getItems().add(entry);
    }

    /**
     * Removes the selected properties from the tableview. Gets called on pressing the "remove" button.
     *
     */
    private void removeProperty(){
        // The selection list is live, but removeAll takes its contents before the removal changes
        // it.
        ObservableList<Entry> entry = tableView.getSelectionModel().getSelectedItems();
        if(entry!=null) {
            tableView.getItems().removeAll(entry);
        }
    }

    //-- Simulation accessor methods -------------------------------------------------------------------------------------

    /**
     * Updates all table entries to the given frame.
     *
     * @param frameID The frame to be displayed.
     */
    @Override
    public void visualizationFrameChanged(int frameID){
        viewT = frameID;
        for(Entry item : tableView.getItems()){
            item.visualizationFrameChanged(frameID);
        }
    }

    /**
     * A utility method to remove a row in a grid pane.
     *
     * @param grid  The grid pane to remove the row from.
     * @param row   The number of the row to remove from the grid pane.
     */
    static void deleteRow(GridPane grid, final int row) {
        Set<Node> deleteNodes = new HashSet<>();
        for (Node child : grid.getChildren()) {
            // get index from child
            Integer rowIndex = GridPane.getRowIndex(child);
            // GridPane reports no row index as null, which means row 0.
            int r = rowIndex == null ? 0 : rowIndex;

            // Children below the deleted row move up one row so that no gap is left.
            if (r > row) {
                // decrement rows for rows after the deleted row
                GridPane.setRowIndex(child, r-1);
            } else if (r == row) {
                // collect matching rows for deletion
                deleteNodes.add(child);
            }
        }

        // Removal happens after the loop because the children list cannot change while it is being
        // iterated.
        grid.getChildren().removeAll(deleteNodes);
    }

    //== Non-static classes ===========================================================================================

    /**
     * {@link Entry} is a class to represent rows in the table, corresponding to a property.
     */
    public class Entry{
        //== Member fields ============================================================================================
        public String[] key;

        public StringProperty property = new SimpleStringProperty();
        public StringProperty value = new SimpleStringProperty();
        public StringProperty value_dt = new SimpleStringProperty();

        //== Constructor ==============================================================================================
        public Entry(String[] key){
            // A null key marks the experiment-time row, which has no property of its own in the
            // data storage.
            if(key==null) {
                this.key = null;
                this.property.set("Current experiment time");
            }
            else{
                this.key = key;
                this.property.set(DataStorage.getHumanReadableLongDescription(key[0], key[1], key[2], controller.getExperimentDefinition()));
            }
            // The frame is evaluated twice here; each call already sets both properties, and only
            // the returned texts for the shown frame are used.
            this.value.set((visualizationFrameChanged(viewT))[0]);
            this.value_dt.set((visualizationFrameChanged(viewT))[1]);
        }

        //== Methods ==================================================================================================

        /**
         * Updates the UI, i.e. the table elements, after the frame has changed.
         *
         * @param frameID The frame number displayed in the simulation.
         * @return The displayed value and its "_dt" counterpart.
         */
        public String[] visualizationFrameChanged(int frameID){
            // Reads the snapshot with the given ID on every call; the shown frame, at first 0, is
            // read as soon as an entry is built, so the collector must hold a snapshot 0 before
            // any row is added.
            Snapshot snapshot = snapshotCollector.getSnapshotById(frameID);
            // Stays "not number" when the stored value is neither a Double nor an Integer, so
            // other types show that text instead of a value.
            String content = "not number";
            if(key==null){
                content = "-";
            }
            else if(snapshot.getDataStorage().getProperty(key[0], key[1], key[2]) instanceof Double){
                // Doubles are rounded to 5 significant digits; a unit of "-" means dimensionless
                // and is left off, otherwise the unit follows after a single space.
                content = VTLUtilsRound.setSignificantDigits(((double) snapshot.getDataStorage().getProperty(key[0], key[1], key[2])),5) +
                        (DataStorage.getHumanReadableUnits(key[0], key[1], key[2],controller.getExperimentDefinition()).equals("-") ? "" : " " + DataStorage.getHumanReadableUnits(key[0], key[1], key[2],controller.getExperimentDefinition()));
            }
            else if(snapshot.getDataStorage().getProperty(key[0], key[1], key[2]) instanceof Integer){
                content = snapshot.getDataStorage().getProperty(key[0], key[1], key[2]) +
                        (DataStorage.getHumanReadableUnits(key[0], key[1], key[2],controller.getExperimentDefinition()).equals("-") ? "" : " " + DataStorage.getHumanReadableUnits(key[0], key[1], key[2],controller.getExperimentDefinition()));
            }
            value.set(content);

            String content_dt = "not number";
            if(key==null){
                // A null key is the "Current experiment time" row: its second column shows the
                // frame index multiplied by the value stored under
                // namespace_scene/properties_global/num_particle_cells, rounded to 5 significant
                // digits with " s" appended; for example frame 200 with a stored 0.005 gives "1.0
                // s". The stored value is cast to double, so it must be a Double or this throws.
                content_dt = VTLUtilsRound.setSignificantDigits(frameID*((double) snapshot.getDataStorage().getProperty("namespace_scene", "properties_global","num_particle_cells")),5) + " s";
            }
            else {
                // The key is cloned so that appending "_dt" below does not alter this entry's own
                // key, which is also written out when the setup is saved.
                String[] key_dt = key.clone();
                // The counterpart is looked up by appending "_dt" to the third key part only; for
                // example "simulation_fps" becomes "simulation_fps_dt" in the same namespace and
                // group.
                key_dt[2]+="_dt";
                if (snapshotCollector.containsKeyset(key_dt)) {
                    if(snapshot.getDataStorage().getProperty(key_dt[0], key_dt[1], key_dt[2]) instanceof Double){
                        content_dt = VTLUtilsRound.setSignificantDigits(((double) snapshot.getDataStorage().getProperty(key_dt[0], key_dt[1], key_dt[2])),5) +
                                (DataStorage.getHumanReadableUnits(key_dt[0], key_dt[1], key_dt[2],controller.getExperimentDefinition()).equals("-") ? "" : " " + DataStorage.getHumanReadableUnits(key_dt[0], key_dt[1], key_dt[2],controller.getExperimentDefinition()));
                    }
                    else if(snapshot.getDataStorage().getProperty(key_dt[0], key_dt[1], key_dt[2]) instanceof Integer){
                        content_dt = snapshot.getDataStorage().getProperty(key_dt[0], key_dt[1], key_dt[2]) +
                                (DataStorage.getHumanReadableUnits(key_dt[0], key_dt[1], key_dt[2],controller.getExperimentDefinition()).equals("-") ? "" : " " + DataStorage.getHumanReadableUnits(key_dt[0], key_dt[1], key_dt[2],controller.getExperimentDefinition()));
                    }
                } else {
                    content_dt = "-";
                }
            }
            value_dt.set(content_dt);
            return new String[]{content,content_dt};
        }

        //-- Property accessor methods -----------------------------------------------------------------------------------
        public String getProperty() {return property.get();}

        public void setProperty(String property) {this.property.set(property);}

        public String getValue() {return value.get();}

        public String getValueDT() {return value_dt.get();}

        public void setValue(String value) {this.value.set(value);}

        public void setValueDT(String value) {this.value_dt.set(value);}

        public StringProperty valueProperty() {return value;}

        public StringProperty valueDTProperty() {return value_dt;}

        public StringProperty propertyProperty() {return property;}
    }

    /**
     * {@link TooltippedTableCell} is a class defining table cells which show their own text already shortened in case it
     * does not fit into the table, and which show the full text as tooltip when hovering over the cell.
     */
    public static class TooltippedTableCell<S, T> extends TableCell<S, T> {
        /**
         * Provides a cell factory which can be used in a {@link TableColumn} in order to render tooltipped cells in that mentioned
         * {@link TableColumn}.
         * <p>
         * This method uses the default "toString" method converter provided by {@link DefaultStringConverter}.
         *
         * @param <S> The type of the element contained within the TableView
         * @return A {@link Callback} that can be inserted into the {@link TableColumn#cellFactoryProperty() cell factory property} of a TableColumn, that enables
         * tooltipping of the contents of the cells within this TableColumn.
         */
        public static <S> Callback<TableColumn<S, String>, TableCell<S, String>> forTableColumn() {
            return forTableColumn(new DefaultStringConverter());
        }

        /**
         * Provides a cell factory which can be used in a {@link TableColumn} in order to render tooltipped cells in that mentioned
         * {@link TableColumn}.
         * <p>
         * This method requires a {@link StringConverter} to be provided, in order to convert the item in the cell into a
         * {@link String} representation for display in the cell.
         *
         * @param converter A {@link StringConverter} that is used to convert the content of the cell into a String to display.
         * @param <S> The type of the elements contained within the TableView instance.
         * @param <T> The type of the item contained within the cell.
         * @return A {@link Callback} that can be inserted into the {@link TableColumn#cellFactoryProperty() cell factory property} of a TableColumn, that enables
         * tooltipping of the contents of the cells within this TableColumn.
         */
        public static <S,T> Callback<TableColumn<S,T>, TableCell<S,T>> forTableColumn(final StringConverter<T> converter) {
            return list -> new TooltippedTableCell<S, T>(converter);
        }

        /**
         * Returns the text to mirror in the cell, provided an object and a converter.
         *
         * @param cell A table cell containing a text giving the a cell a tooltip.
         * @param converter The object that transforms the object into a string.
         */
        private static <T> String getItemText(Cell<T> cell, StringConverter<T> converter) {
            // With no converter the item's toString is used and a null item becomes an empty
            // string; with a converter, null handling is up to the converter.
            return converter == null
                    ? cell.getItem() == null ? "" : cell.getItem().toString()
                    : converter.toString(cell.getItem());
        }

        /**
         * Updates the text to mirror in the cell, provided a cell and a converter.
         *
         * @param cell The cell of the table that displays text including the possibility of showing a tooltip.
         * @param converter The object that transforms the object into a string.
         */
        private void updateItem(final Cell<T> cell, final StringConverter<T> converter) {
            // Empty cells are cleared because cells are reused while scrolling and would otherwise
            // keep the previous row's text and tooltip.
            if (cell.isEmpty()) {
                cell.setText(null);
                cell.setTooltip(null);
            } else {
                cell.setText(getItemText(cell, converter));
                // The tooltip holds the full text so that it can be read when the column shortens
                // the cell text.
                ToolTipVTL tooltip = new ToolTipVTL(getItemText(cell, converter));
                cell.setTooltip(tooltip);
            }
        }

        //== Member fields ============================================================================================
        private ObjectProperty<StringConverter<T>> converter = new SimpleObjectProperty<StringConverter<T>>(this, "converter");

        //== Constructor ==============================================================================================
        /**
         * Creates a default TooltippedTableCell with a null converter. Without a {@link StringConverter}
         * specified, the cell will display the result of the item's toString method.
         */
        public TooltippedTableCell(){
            this(null);
        }

        /**
         * Creates a TooltippedTableCell with the provided converter.
         *
         * @param converter A {@link StringConverter} that is used to convert the item
         *                  within the cell into a String for display to the user.
         */
        public TooltippedTableCell(final StringConverter<T> converter) {
            this.getStyleClass().add("tooltipped-table-cell");
            setConverter(converter);
        }

        //== Methods ==================================================================================================
        /**
         * Returns the {@link StringConverter} property.
         *
         * @return The converter property.
         */
        public final ObjectProperty<StringConverter<T>> converterProperty() {
            return converter;
        }

        /**
         * Sets the {@link StringConverter} to be used in this cell.
         *
         * @param value The converter.
         */
        public final void setConverter(StringConverter<T> value) {
            converterProperty().set(value);
        }

        /**
         * Returns the {@link StringConverter} used in this cell.
         *
         * @return The converter.
         */
        public final StringConverter<T> getConverter() {
            return converterProperty().get();
        }

        //-- Overriding from TableCell ---------------------------------------------------------------------------------
        @Override
        public void updateItem(final T item, boolean empty) {
            // The superclass must run first so that isEmpty and getItem reflect the new item
            // before the text is set.
            super.updateItem(item, empty);
            updateItem(this, getConverter());
        }
    }
}
