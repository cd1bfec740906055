/*
 * Base for viewer panes that hold the experiment viewer controller, the snapshot collector and the
 * pane they draw in; subclasses respond to new snapshots through snapshotCollectorUpdated and to
 * frame changes through visualizationFrameChanged.
 */
package vtl2.backend.ui_controllers.panes.viewer.sceneViews;

import javafx.scene.layout.Pane;

import vtl2.backend.core.SnapshotCollector;
import vtl2.backend.ui_controllers.windows.viewer.ExperimentViewer;

public abstract class SceneView {

    protected int viewT = 0;
    protected SnapshotCollector snapshotCollector;
    protected ExperimentViewer controller;
    protected Pane rootPane;

    public SceneView(ExperimentViewer controller, SnapshotCollector snapshotCollector, Pane rootPane) {
        this.controller = controller;
        this.snapshotCollector = snapshotCollector;
        this.rootPane = rootPane;
    }

    public abstract void snapshotCollectorUpdated();
    public abstract void visualizationFrameChanged(int frameID);

    public Pane getRootPane() { return rootPane; }

}
