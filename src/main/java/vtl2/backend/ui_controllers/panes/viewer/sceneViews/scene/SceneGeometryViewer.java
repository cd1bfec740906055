package vtl2.backend.ui_controllers.panes.viewer.sceneViews.scene;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

import vtl2.backend.core.ExperimentDefinition;
import vtl2.backend.core.SnapshotCollector;
import vtl2.backend.core.data_structures.DataStorage;
import vtl2.backend.core.data_structures.Snapshot;
import vtl2.backend.ui_components.modules.modules.Module;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.SceneView;
import vtl2.backend.ui_controllers.windows.viewer.ExperimentViewer;
import vtl2.backend.utils.VTLUtilsRound;

/**
 * Viewer class which takes care of all geometry visualizations(chambers)
 */
public class SceneGeometryViewer extends SceneView {

    double zoomFactor = 1.0; // not used
    double currentFrame = -1; // not used
    Paint errorPaint;
    double maxFraction = 0; // maximum fraction of particles escaped per 1 physics time step
    Label numberOfParticlesEscapedLabel; // label for error display


    private HashMap<String, Module> modules = new HashMap<>(); // all modules (chambers etc.)
    public SceneGeometryViewer(ExperimentViewer controller, SnapshotCollector snapshotCollector, Pane rootPane, DoubleProperty zoomFactor) {
        super(controller, snapshotCollector, rootPane);
        initialize(zoomFactor);
    }

    private void initialize(DoubleProperty zoomFactor) {
        ExperimentDefinition d = controller.getExperimentDefinition();
        // Only names present in stage 0 of the initial state are built; objects that appear later
        // are never turned into modules.
        Set<String> objectNames = d.getInitialState().getNamespaceKeys(DataStorage.getNamespaceStage(0));
        String[] list = {"chamber_top", "chamber_bottom", "connector"};
        // for all possible objects (connector, top, bottom)
        for(String objName : list){
            if (objectNames.contains(objName)){ // if object exists in ED
                try {
                    // prepare constructor and construct the object
                    Class<?> myClass = Class.forName((String) d.getInitialState().getComponentProperties(DataStorage.getNamespaceStage(0),objName).get("class_path"));
                    HashMap<String, Object> state = d.getInitialState().getComponentProperties(DataStorage.getNamespaceStage(0), objName);
                    Constructor<?> c = myClass.getDeclaredConstructor(HashMap.class);
                    Module tmp = (Module)c.newInstance(state);
                    // add the module to canvas
                    tmp.addToCanvas(rootPane);
                    tmp.zoomFactor.bind(zoomFactor);
                    modules.put(objName, tmp);
                } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
                    // A module that fails to load is skipped and the others still load.
                    e.printStackTrace();
                }
            }
        }
        // prepare error label
        numberOfParticlesEscapedLabel = new Label("Maximum fraction of particles escaped in one physics time step: " + VTLUtilsRound.setSignificantDigits(maxFraction, 4));
        // The label is shown only while an error is triggered and errors are enabled.
        numberOfParticlesEscapedLabel.visibleProperty().bind(controller.errorTriggered.and(controller.showError));
        // Only the viewer's own scene view shows it; others, such as a report's snapshot, do not.
        if (rootPane == controller.canvas){
            controller.shiftPaneCanvas.getChildren().add(numberOfParticlesEscapedLabel);
        }
    }

    /**
     * reloads a frame on demand
     * @param frameID frame id to be loaded
     */
    public void reloadFrame(int frameID){
        visualizationFrameChanged(frameID);
    }

    /**
     * called when the snapshot collector is updated; updates the error counter from the latest snapshot
     */
    @Override
    public void snapshotCollectorUpdated(){
        Snapshot s = snapshotCollector.getSnapshotById(snapshotCollector.getNumSnapshots()-1);
        // The cast requires particles_too_far to be stored as a Double.
        double numEscaped = (double) s.getDataStorage().getProperty("namespace_physics", "properties_performance", "particles_too_far");
        double numTotal = 1.0;
        // Without a bottom chamber the top chamber count is the total; otherwise the global count
        // is used.
        if (!controller.getExperimentDefinition().hasBottomChamber()){
            numTotal = (double)s.getDataStorage().getProperty("namespace_physics", "chamber_top", "number_of_particles");
        } else {
            numTotal = (double)s.getDataStorage().getProperty("namespace_physics", "physics_global", "number_of_particles");
        }
        // A zero total gives Infinity or NaN; Infinity triggers the error, NaN never passes either
        // comparison.
        double fraction = numEscaped/numTotal;
        // Once 5% of particles escape in one step the error stays set; nothing here clears it.
        if (fraction >= 0.05){
            controller.errorTriggered.set(true);
        }
        // Only the largest fraction seen is kept, e.g. 12 of 200 gives 0.06 and updates the label.
        if (fraction > maxFraction){
            maxFraction = fraction;
            numberOfParticlesEscapedLabel.setText("Maximum fraction of particles escaped in one physics time step: " + VTLUtilsRound.setSignificantDigits(maxFraction, 4));
        }
    }

    /**
     * create binding for error background color
     */
    public void initializeColoring(){
        errorPaint = new Color(1,0,0, 0.5);
        Node node1 = controller.shiftPaneCanvas;
        // The binding recomputes the background whenever either flag changes, red only when both
        // are true.
        node1.styleProperty().bind(Bindings.createObjectBinding(
                ()-> (controller.errorTriggered.get() && controller.showError.get())?"-fx-background-color: rgba(255, 0, 0, .5);":"-fx-background-color: white;",
                controller.errorTriggered, controller.showError));
    }

    @Override
    public void visualizationFrameChanged(int frameID) {
        DataStorage ds = snapshotCollector.getSnapshotById(frameID).getDataStorage();
        Set<String> objectNames = ds.getNamespaceKeys("namespace_scene");
        // for all existing objects
        for(String objName : objectNames){
            // Scene objects without a matching module are ignored.
            if (modules.containsKey(objName)){ // if they are modules
                // set their current properties
                modules.get(objName).setState(ds.getComponentProperties("namespace_scene", objName));
            }
        }
    }
}
