/*
 * Hosts one plot at a time inside panePlot and routes viewer events to it. The constructor passes
 * no root pane to the superclass. loadFXML then assigns rootPane from the layout and injects the
 * @FXML fields, and only after that can initializeUI fill the menus. Choosing a plot clears
 * panePlot and builds a graph, a 2D distribution or a 1D distribution viewer into sceneView.
 * Collector updates, frame changes and save requests go to sceneView and are dropped while it is
 * null.
 */
package vtl2.backend.ui_controllers.panes.viewer.sceneViews.graphs;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import vtl2.backend.core.SnapshotCollector;
import vtl2.backend.ui_components.buttons.regularButtons.buttonCrisp.ButtonClose;
import vtl2.backend.ui_components.buttons.regularButtons.menuButtonCrisp.MenuButtonGraph;
import vtl2.backend.ui_components.buttons.regularButtons.menuButtonCrisp.MenuButtonOptions;
import vtl2.backend.ui_components.buttons.regularButtons.menuButtonCrisp.MenuButtonSave;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.SceneView;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.graphs.graphs.Distribution1DViewerNew;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.graphs.graphs.DistributionViewerNew;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.graphs.graphs.GraphViewerNew;
import vtl2.backend.ui_controllers.windows.viewer.ExperimentViewer;

public class PlotViewer extends SceneView {

    private static final String path = "/vtl2/frontend/windows_and_panes/viewerWindows/ui_panes/graph_scene_view.fxml";

    @FXML
    MenuButtonGraph menuButtonPlot;
    /**
     * Only one of the two distribution items is added to the menu, chosen by whether the
     * experiment is 1D.
     */
    private final MenuItem menuItemGraph = new MenuItem("Graph");
    private final MenuItem menuItemDistribution = new MenuItem("Boltzmann distribution");
    private final MenuItem menuItemDistribution1D = new MenuItem("Particle-space distribution");

    @FXML
    MenuButtonSave menuButtonSave;
    private final MenuItem menuItemSaveThisPNG = new MenuItem("png");
    private final MenuItem menuItemSaveThisPDF = new MenuItem("pdf");
    public final MenuItem menuItemSaveThisCSV = new MenuItem("csv");


    @FXML
    public MenuButtonOptions menuButtonOptions;
    @FXML
    public ButtonClose buttonRemove;
    @FXML
    public Pane panePlot;
    @FXML
    public HBox hBoxButtons;


    /**
     * Current plot, null until the first menu choice; every forwarding method checks it before
     * calling.
     */
    public PlotView sceneView;


    /**
     * loadFXML must come before initializeUI, because initializeUI uses the injected buttons and
     * panePlot.
     */
    public PlotViewer(ExperimentViewer controller, SnapshotCollector snapshotCollector) {
        super(controller, snapshotCollector, null);
        loadFXML();
        initializeUI();
    }

    public void initializeUI() {

        menuButtonPlot.getItems().add(menuItemGraph);

        // Both distribution items call addDistribution, which checks is1D again to pick the 2D or
        // 1D viewer.
        if (!controller.getExperimentDefinition().is1D()) {
            menuButtonPlot.getItems().add(menuItemDistribution);
        } else {
            menuButtonPlot.getItems().add(menuItemDistribution1D);
        }

        // Options stay disabled until a plot exists; each add method enables them after
        // removeSceneView has disabled them.
        menuButtonOptions.setDisable(true);

        menuButtonSave.getItems().add(menuItemSaveThisCSV);
        menuButtonSave.getItems().add(menuItemSaveThisPDF);
        menuButtonSave.getItems().add(menuItemSaveThisPNG);

        menuItemGraph.setOnAction(event -> addGraph());
        menuItemDistribution.setOnAction(event -> addDistribution());
        menuItemDistribution1D.setOnAction(event -> addDistribution());
        buttonRemove.setOnAction(event -> removeSceneView());

        menuItemSaveThisCSV.setOnAction(event -> saveAsCSV());
        menuItemSaveThisPDF.setOnAction(event -> saveAsPdf());
        menuItemSaveThisPNG.setOnAction(event -> saveAsPng());
    }

    public void loadFXML() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(path));
            loader.setController(this);

            // The loaded root replaces the null pane given to the superclass, so getRootPane
            // returns null before this line runs or if loading fails.
            rootPane = loader.load();

            // Pref and max width follow the root, so the plot pane tracks the container width,
            // while the vertical grow below lets it take the spare height.
            panePlot.prefWidthProperty().bind(rootPane.widthProperty());
            panePlot.maxWidthProperty().bind(rootPane.widthProperty());

            // Plot pane grows vertically
            VBox.setVgrow(panePlot, Priority.ALWAYS);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void snapshotCollectorUpdated() {

        if (sceneView != null) {
            sceneView.snapshotCollectorUpdated();
        }
    }

    @Override
    public void visualizationFrameChanged(int frameID) {
        if (sceneView != null) {
            sceneView.visualizationFrameChanged(frameID);
        }
    }

    private void removeSceneView() {

        // Clears the plot pane's children and the options menu items; sceneView itself keeps its
        // reference.
        panePlot.getChildren().clear();
        menuButtonOptions.getItems().clear();
        menuButtonOptions.setDisable(true);


    }

    public void addGraph() {
        removeSceneView();
        menuButtonOptions.setDisable(false);

        // The new viewer receives panePlot and this viewer, and initialize runs right after
        // construction.
        sceneView = new GraphViewerNew(controller, snapshotCollector, panePlot, this);
        ((GraphViewerNew)sceneView).initialize();
    }

    public void addGraph(String[] xProperty, String[] yProperty) {
        removeSceneView();
        menuButtonOptions.setDisable(false);

        // Axes are specified only after initialize has run on the newly built graph.
        sceneView = new GraphViewerNew(controller, snapshotCollector, panePlot, this);
        ((GraphViewerNew)sceneView).initialize();
        ((GraphViewerNew)sceneView).specifyAxes(xProperty, yProperty);
    }


    public void addDistribution() {

        // 2D
        if (!controller.getExperimentDefinition().is1D()) {
            // Both branches clear the old plot and enable options before building the viewer that
            // matches the experiment's dimensionality.
            removeSceneView();
            menuButtonOptions.setDisable(false);

            sceneView = new DistributionViewerNew(controller, snapshotCollector, panePlot, this);
            ((DistributionViewerNew)sceneView).initialize();
        // 1D
        } else {
            removeSceneView();
            menuButtonOptions.setDisable(false);

            sceneView = new Distribution1DViewerNew(controller, snapshotCollector, panePlot, this);
            ((Distribution1DViewerNew)sceneView).initialize();
        }

    }

    /**********************************************************************************************
     *
     * Save Visualization
     *
     *********************************************************************************************/

    protected void saveAsPng() {
        // A save request made before any plot is chosen does nothing.
        if (sceneView != null) {
            sceneView.saveAsPng();
        }
    }

    protected void saveAsPdf() {
        if (sceneView != null) {
            sceneView.saveAsPdf();
        }
    }

    protected void saveAsCSV() {
        if (sceneView != null) {
            sceneView.saveAsCSV();
        }
    }


    public void setUIVisible(boolean bool) {
        // Shows or hides the whole container holding the plot menu button, not just the button.
        menuButtonPlot.getParent().setVisible(bool);
    }


}
