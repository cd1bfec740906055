/*
 * Opens a separate window that holds plot viewers in a grid, three per row, with a button that
 * adds a plot in the next free cell. The constructor's order matters: the FXML load injects the
 * menu and grid fields and creates the scene, and initializeUI binds to that scene. The first
 * plots come from setup lines in the experiment's save_file text, else from the default file, else
 * from two fixed graphs. Both save actions write the same seven-field lines that the readers
 * parse, and snapshot and frame updates are passed on to each plot viewer.
 */
package vtl2.backend.ui_controllers.panes.viewer.sceneViews.graphs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;

import vtl2.backend.core.SnapshotCollector;
import vtl2.backend.ui_components.buttons.specialButtons.specialButtons1.NewGraphButton;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.SceneView;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.graphs.graphs.GraphViewerNew;
import vtl2.backend.ui_controllers.windows.viewer.ExperimentViewer;
import vtl2.backend.utils.VTLUtilsSave;
import vtl2.backend.utils.VTLUtilsSettings;

public class PlotViewerBucketLarge extends SceneView{

	private static final String path = "/vtl2/frontend/windows_and_panes/viewerWindows/ui_panes/graph_bucket_large_scene_view.fxml";

	Stage stage;
	Scene scene;

	/**
	 * Kept in grid order, because newGraph appends and remove keeps the order of the rest; the
	 * save methods write one line per entry in this order.
	 */
	ArrayList<PlotViewer> plotViewers = new ArrayList();

	NewGraphButton newGraphButton;

	@FXML MenuItem menuItemExportPdf;
	@FXML Menu menuSaveGraphViewerSetup;
	@FXML GridPane gridPane;

	/**
	 * Number of plots placed in the grid. It is also the linear index (three per row) of the next
	 * free cell, which newGraph fills with a plot and addButton fills with the button.
	 */
	int n = 0;

	public PlotViewerBucketLarge(ExperimentViewer controller, SnapshotCollector snapshotCollector) {
		super(controller, snapshotCollector, null);
		loadFXML();
		initializeUI();
		initializePlots();
		addButton();
	}


	/**
	 * The Stage here is a local, so the stage field stays null. The window opens at 90 percent of
	 * the primary screen's width and height. A failure is only printed, so rootPane and the
	 * injected fields may stay unset for the steps that follow.
	 */
	public void loadFXML() {

		try {

			Stage stage = new Stage();
			stage.getIcons().add(new Image("/vtl2/frontend/resources/icons/Logo1.png"));
			stage.setTitle("ETHermodynamics: extended graph display");

			FXMLLoader loader =
					new FXMLLoader(getClass().getResource(path));
			loader.setController(this);
			rootPane = loader.load();

			stage.setScene(new Scene(rootPane, Screen.getPrimary().getBounds().getWidth()*0.9, Screen.getPrimary().getBounds().getHeight()*0.9));

			stage.show();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void initializePlots(){

		// Only when the save_file text holds no setup line is the default file tried. Only when
		// that file is absent are the two fixed graphs made, the first with no x property and
		// temperature on y.
		if (!readFromString((String) controller.getExperimentDefinition().get("namespace_properties", "properties_global", "save_file"))) {
			File file = new File(VTLUtilsSettings.TMP_DIRECTORY + File.separator + "config_graphViewer_default.txt");
			if (file.exists()) {
				readFromFile(file);
			} else {
				newGraph(null, new String[]{"namespace_physics", "chamber_top", "particle_temperature"}, null);
				newGraph(new String[]{"namespace_physics", "chamber_top", "internal_pressure"}, new String[]{"namespace_physics", "chamber_top", "property_volume"}, null);
			}
		}
	}

	public void initializeUI() {

		menuItemExportPdf.setOnAction(actionEvent -> {
			exportAllAsPdf();
		});

		MenuItem menuItemSaveDefault = new MenuItem("Save as default setup");
		menuItemSaveDefault.setOnAction(actionEvent -> {
			saveDefaultSetupToTxt();
		});
		MenuItem menuItemSaveExperiment = new MenuItem("Save to experiment file");
		menuItemSaveExperiment.setOnAction(actionEvent -> {
			saveExperimentSetupToTxt();
		});
		menuSaveGraphViewerSetup.getItems().add(menuItemSaveDefault);
		menuSaveGraphViewerSetup.getItems().add(menuItemSaveExperiment);


		// This needs the Scene created in loadFXML, because getScene() would otherwise return null
		// here.
		gridPane.minWidthProperty().bind(gridPane.getScene().widthProperty());
		gridPane.maxWidthProperty().bind(gridPane.getScene().widthProperty());
		gridPane.prefWidthProperty().bind(gridPane.getScene().widthProperty());

	}

	/**
	 * Reading stops at the first line without the setup prefix, so setup lines must come first in
	 * the file. Fields 1 to 3 are the x keys and fields 4 to 6 are the y keys. A triple that the
	 * snapshot collector does not hold becomes null, and a saved "null ::: null ::: null" triple
	 * is looked up like any other key.
	 */
	private void readFromFile(File file) {


		try (FileInputStream fileInputStream = new FileInputStream(file);
			 BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream))) {

			String line = bufferedReader.readLine();
			String[] keyReader;
			String[] property1;
			String[] property2;

			while (line != null && line.startsWith("#GraphViewerSetup ::: ")){
				keyReader = line.split(" ::: ");
				property1 = new String[]{keyReader[1],keyReader[2],keyReader[3]};
				property2 = new String[]{keyReader[4],keyReader[5],keyReader[6]};
				newGraph(snapshotCollector.containsKeyset(property1) ? property1 : null, snapshotCollector.containsKeyset(property2) ? property2 : null, null);
				line = bufferedReader.readLine();
			}

		} catch (IOException ioException) {
			ioException.printStackTrace();
		}

	}

	/**
	 * Unlike readFromFile, this scans every line and skips those without the prefix, so setup
	 * lines may sit anywhere in the text. It returns true as soon as one graph has been made from
	 * a setup line.
	 */
	private boolean readFromString(String string) {

		boolean readAnything = false;

		String[] lines = string.split(System.lineSeparator());

		int counter = 0;

		String[] keyReader;
		String[] property1;
		String[] property2;

		for (String line:lines){
			if (line.startsWith("#GraphViewerSetup ::: ")){
				keyReader = line.split(" ::: ");
				property1 = new String[]{keyReader[1],keyReader[2],keyReader[3]};
				property2 = new String[]{keyReader[4],keyReader[5],keyReader[6]};
				newGraph(snapshotCollector.containsKeyset(property1) ? property1 : null, snapshotCollector.containsKeyset(property2) ? property2 : null, null);
				readAnything = true;
			}
		}

		return readAnything;
	}



	/**
	 * Overwrites the default file that initializePlots reads. A missing property is written as
	 * three "null" fields, so each line keeps the seven fields the readers index.
	 */
	private void saveDefaultSetupToTxt() {

		try (FileWriter experimentFile = new FileWriter(VTLUtilsSettings.TMP_DIRECTORY + File.separator + "config_graphViewer_default.txt"); PrintWriter experimentWriter = new PrintWriter(experimentFile)) {
			for (PlotViewer plotViewer:plotViewers){
				PlotView sceneView = plotViewer.sceneView;
				if (sceneView instanceof GraphViewerNew) experimentWriter.println("#GraphViewerSetup ::: " +
						(((GraphViewerNew)sceneView).propertyX != null ? (((GraphViewerNew)sceneView).propertyX[0] + " ::: " + ((GraphViewerNew)sceneView).propertyX[1]) + " ::: "+ ((GraphViewerNew)sceneView).propertyX[2] : "null ::: null ::: null")
										+ " ::: " +
										(((GraphViewerNew)sceneView).propertyY != null ? (((GraphViewerNew)sceneView).propertyY[0] + " ::: " + ((GraphViewerNew)sceneView).propertyY[1]) + " ::: "+ ((GraphViewerNew)sceneView).propertyY[2] : "null ::: null ::: null"));
			}
		}catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Goes through a .tmp sibling: all old setup lines are dropped and the current ones are
	 * appended at the end, so saving twice leaves one set. If deleting the original fails, the
	 * method returns and the .tmp file stays on disk.
	 */
	private void saveExperimentSetupToTxt() {

		File inFile = VTLUtilsSave.fileChooser(gridPane.getScene(), VTLUtilsSave.DEFAULT_SAVE_EXPERIMENT, "Choose experiment to save setup to", new FileChooser.ExtensionFilter("ETHermodynamics experiment file (*.etd, *.vtl)", "*.etd", "*.vtl"), false);

		if (inFile==null || !inFile.isFile()) {
			System.out.println("Parameter is not an existing file");
			return;
		}

		//Construct the new file that will later be renamed to the original filename.
		File tempFile = new File(inFile.getAbsolutePath() + ".tmp");

		try {

			BufferedReader br = new BufferedReader(new FileReader(inFile));

			PrintWriter pw = new PrintWriter(new FileWriter(tempFile));

			String line;

			//Read from the original file and write to the new
			//unless content matches data to be removed.
			while ((line = br.readLine()) != null) {

				if (!line.startsWith("#GraphViewerSetup ::: ")) {

					pw.println(line);
					pw.flush();
				}
			}

			br.close();

			for (PlotViewer plotViewer:plotViewers){
				PlotView sceneView = plotViewer.sceneView;
				if (sceneView instanceof GraphViewerNew)  pw.println("#GraphViewerSetup ::: " +
								(((GraphViewerNew)sceneView).propertyX != null ? (((GraphViewerNew)sceneView).propertyX[0] + " ::: " + ((GraphViewerNew)sceneView).propertyX[1]) + " ::: "+ ((GraphViewerNew)sceneView).propertyX[2] : "null ::: null ::: null")
										+ " ::: " +
										(((GraphViewerNew)sceneView).propertyY != null ? (((GraphViewerNew)sceneView).propertyY[0] + " ::: " + ((GraphViewerNew)sceneView).propertyY[1]) + " ::: "+ ((GraphViewerNew)sceneView).propertyY[2] : "null ::: null ::: null"));;
			}

			pw.close();

			//Delete the original file
			if (!inFile.delete()) {
				System.out.println("Could not delete file");
				return;
			}

			//Rename the new file to the filename the original file had.
			if (!tempFile.renameTo(inFile)) System.out.println("Could not rename file");

		}catch (IOException ex){
			ex.printStackTrace();
		}
	}

	private void newGraph(String[] xAxis, String[] yAxis, Pane pane){
		PlotViewer plotViewer = new PlotViewer(controller, snapshotCollector);
		plotViewers.add(plotViewer);

		plotViewer .buttonRemove.setOnAction(actionEvent -> remove(plotViewer));
		// Each plot is a third of the window width, which matches the three grid columns.
		plotViewer .getRootPane().maxWidthProperty().bind(rootPane.widthProperty().divide(3));
		plotViewer .getRootPane().prefWidthProperty().bind(rootPane.widthProperty().divide(3));

		// Every caller here passes null. The plot goes to column n%3, row n/3, so n=4 gives column
		// 1, row 1. A non-null pane skips placement and leaves n unchanged.
		if (pane==null) {
			gridPane.add(plotViewer.getRootPane(), n % 3, n / 3);
			n++;
		}

		plotViewer.addGraph(xAxis, yAxis);

	}

	@Override
	public void snapshotCollectorUpdated() {

		for (SceneView sceneView:plotViewers){
			sceneView.snapshotCollectorUpdated();
		}

	}

	@Override
	public void visualizationFrameChanged(int frameID) {

		for (SceneView sceneView:plotViewers){
			sceneView.visualizationFrameChanged(frameID);
		}

	}

	private void removeButton(){
		gridPane.getChildren().removeIf(node -> (node instanceof NewGraphButton || node instanceof MenuButton));
	}

	private void addButton(){
		// Clears any existing button first, so the grid keeps a single one at cell n.
		gridPane.getChildren().removeIf(node -> (node instanceof NewGraphButton || node instanceof MenuButton));
		gridPane.add(newGraphButton = new NewGraphButton(), n%3, n/3);

		// Clicking puts an empty plot into the button's cell and moves the button to the next
		// cell.
		newGraphButton.getButton().setOnAction(actionEvent -> {
			removeButton();
			newGraph(null, null, null);
			addButton();
		});
	}


	/**
	 * Works on the linear index 3*row+col. Each grid node after the removed plot, the button
	 * included, moves back one cell. For example, removing the plot at index 2 (row 0, column 2)
	 * moves the node at index 3 (row 1, column 0) to column 2, row 0.
	 */
	private void remove(SceneView sceneView){
		int nRow = GridPane.getRowIndex(sceneView.getRootPane());
		int nCol = GridPane.getColumnIndex(sceneView.getRootPane());
		int n = 3*nRow + nCol;

		HashMap<Integer, Node> nodes = new HashMap();

		int nRowTemp, nColTemp, nTemp;

		for (Node node:gridPane.getChildren()){
			nRowTemp = GridPane.getRowIndex(node);
			nColTemp = GridPane.getColumnIndex(node);
			nTemp = 3*nRowTemp + nColTemp;

			if (nTemp>n)
				nodes.put(nTemp-1, node);
		}

		gridPane.getChildren().removeAll(nodes.values());

		for (int key:nodes.keySet()){
			gridPane.add(nodes.get(key), key%3, key/3);
		}

		plotViewers.remove(sceneView);
		gridPane.getChildren().remove(sceneView.getRootPane());

		// The local n shadows this field. Decrementing it lets addButton put the button back at
		// the new first free cell.
		this.n--;
		addButton();

	}

	private void exportAllAsPdf(){
		// Hiding the button and each viewer's controls keeps them out of the PDF. They are shown
		// again afterwards, and the button returns at cell n.
		setUIVisible(false);
		VTLUtilsSave.saveGraphAsPdf(gridPane);
		setUIVisible(true);
	}

	public void setUIVisible(boolean bool){

		if (!bool) removeButton();
		else addButton();

		for (PlotViewer plotViewer:plotViewers){
			plotViewer.setUIVisible(bool);
		}
	}


}
