/*
 * Fills a given grid pane with two plot viewers stacked in one column. Each viewer is half the
 * pane's height and its full width, and has no remove button. The setup comes, in order, from the
 * experiment's save_file text, a default file, or two fixed graphs. Only the first two setup lines
 * are used, and fewer are filled up with empty graphs. The save items go into the controller's
 * menu and write the same line format as the large window. Snapshot and frame updates are
 * forwarded to each viewer.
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

import javafx.scene.Scene;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import vtl2.backend.core.SnapshotCollector;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.SceneView;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.graphs.graphs.GraphViewerNew;
import vtl2.backend.ui_controllers.windows.viewer.ExperimentViewer;
import vtl2.backend.utils.VTLUtilsSave;
import vtl2.backend.utils.VTLUtilsSettings;

public class PlotViewerBucketSmall extends SceneView{

	Stage stage;
	Scene scene;

	ArrayList<PlotViewer> plotViewers = new ArrayList();

	/**
	 * Row for the next viewer; the two viewers use rows 0 and 1.
	 */
	int n = 0;

	/**
	 * rootPane must be a GridPane, because newGraph casts it. initializeUI has to run before
	 * initializePlots, so the list is cleared before any graph is added.
	 */
	public PlotViewerBucketSmall(ExperimentViewer controller, SnapshotCollector snapshotCollector, Pane rootPane) {
		super(controller, snapshotCollector, rootPane);
		initializeUI();
		initializePlots();
	}

	public void initializePlots(){

		if (!readFromString((String) controller.getExperimentDefinition().get("namespace_properties", "properties_global", "save_file"))) {
			File file = new File(VTLUtilsSettings.TMP_DIRECTORY + File.separator + "config_graphViewer_default.txt");
			if (file.exists()) {
				readFromFile(file);
			} else {
				newGraph(null, new String[]{"namespace_physics", "chamber_top", "particle_temperature"});
				newGraph(new String[]{"namespace_physics", "chamber_top", "internal_pressure"}, new String[]{"namespace_physics", "chamber_top", "property_volume"});
			}
		}
	}

	public void initializeUI() {

		plotViewers.clear();

		MenuItem menuItemSaveDefault = new MenuItem("Save as default setup");
		menuItemSaveDefault.setOnAction(actionEvent -> {
			saveDefaultSetupToTxt();
		});
		MenuItem menuItemSaveExperiment = new MenuItem("Save to experiment file");
		menuItemSaveExperiment.setOnAction(actionEvent -> {
			saveExperimentSetupToTxt();
		});
		// The items are added to the controller's menu, not to this pane, so each construction
		// adds two more items there.
		controller.menuSaveGraphViewerSetup.getItems().add(menuItemSaveDefault);
		controller.menuSaveGraphViewerSetup.getItems().add(menuItemSaveExperiment);

	}

	private void readFromFile(File file) {


		try (FileInputStream fileInputStream = new FileInputStream(file);
			 BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream))) {

			String line = bufferedReader.readLine();
			String[] keyReader;
			String[] property1;
			String[] property2;
			int counter = 0;

			// At most two setup lines are read. If fewer are found, empty graphs fill up to two.
			while (line != null && line.startsWith("#GraphViewerSetup ::: ") && counter<2){
				keyReader = line.split(" ::: ");
				property1 = new String[]{keyReader[1],keyReader[2],keyReader[3]};
				property2 = new String[]{keyReader[4],keyReader[5],keyReader[6]};
				newGraph(snapshotCollector.containsKeyset(property1) ? property1 : null, snapshotCollector.containsKeyset(property2) ? property2 : null);
				counter++;
				line = bufferedReader.readLine();
			}

		} catch (IOException ioException) {
			ioException.printStackTrace();
		}

		while (plotViewers.size()<2){
			newGraph(null, null);
		}

	}

	private boolean readFromString(String string) {

		boolean readAnything = false;

		// Lines are split on the platform separator, so text written with another separator reads
		// as a single line.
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
				// Later setup lines still set readAnything, but only the first two make graphs.
				if (counter<2)
					newGraph(snapshotCollector.containsKeyset(property1) ? property1 : null, snapshotCollector.containsKeyset(property2) ? property2 : null);
				counter++;
				readAnything = true;
			}
		}

		// A string with fewer than two setup lines is filled up with an empty graph; one with none
		// adds nothing, and initializePlots then adds the two default graphs.
		if (readAnything && plotViewers.size()<2){
			newGraph(null, null);
		}

		return readAnything;
	}



	/**
	 * This writes the same default file path as the large window. Saving here replaces the large
	 * window's default setup, and it holds at most two lines.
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

	private void saveExperimentSetupToTxt() {

		// The chooser opens on rootPane's scene. As in the large window, the old setup lines are
		// dropped and this pane's two lines are appended.
		File inFile = VTLUtilsSave.fileChooser(rootPane.getScene(), VTLUtilsSave.DEFAULT_SAVE_EXPERIMENT, "Choose experiment to save setup to", new FileChooser.ExtensionFilter("ETHermodynamics experiment file (*.etd, *.vtl)", "*.etd", "*.vtl"), false);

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


	private void newGraph(String[] xAxis, String[] yAxis){

		PlotViewer plotViewer = new PlotViewer(controller, snapshotCollector);
		plotViewers.add(plotViewer);

		// With the remove button taken out, the pane keeps its two viewers for its whole life.
		plotViewer.hBoxButtons.getChildren().remove(plotViewer.buttonRemove);
		// Binding min, pref and max height to half of rootPane makes the two viewers fill the pane
		// exactly, and keeps them that way when it resizes.
		plotViewer.getRootPane().maxHeightProperty().bind(rootPane.heightProperty().divide(2));
		plotViewer.getRootPane().prefHeightProperty().bind(rootPane.heightProperty().divide(2));
		plotViewer.getRootPane().minHeightProperty().bind(rootPane.heightProperty().divide(2));
		plotViewer.getRootPane().maxWidthProperty().bind(rootPane.widthProperty());
		plotViewer.getRootPane().prefWidthProperty().bind(rootPane.widthProperty());

		((GridPane) rootPane).add(plotViewer.getRootPane(), 0, n);
		n++;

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

	/**
	 * Only each viewer's own controls are toggled, since this pane has no add button.
	 */
	public void setUIVisible(boolean bool){

		for (PlotViewer plotViewer:plotViewers){
			plotViewer.setUIVisible(bool);
		}

	}

}
