/*
 * Plot panes add three export hooks, PNG, PDF and CSV, to the scene view contract, and they ignore
 * collector updates and frame changes unless a subclass overrides those two methods.
 */
package vtl2.backend.ui_controllers.panes.viewer.sceneViews.graphs;

import javafx.scene.layout.Pane;

import vtl2.backend.core.SnapshotCollector;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.SceneView;
import vtl2.backend.ui_controllers.windows.viewer.ExperimentViewer;

public abstract class PlotView extends SceneView {
    public PlotView(ExperimentViewer controller, SnapshotCollector snapshotCollector, Pane rootPane) {
        super(controller, snapshotCollector, rootPane);
    }

    @Override
    public void snapshotCollectorUpdated() {

    }

    @Override
    public void visualizationFrameChanged(int frameID) {

    }

    public abstract void saveAsPng();
    public abstract void saveAsPdf();
    public abstract void saveAsCSV();
}
