/*
 * Shows a side panel with a legend for the current particle color coding and, when the experiment
 * has one, its read-only comment text. The outer viewer loads an FXML layout with itself as
 * controller, so the layout's legend pane, comment pane and split pane are injected before the two
 * nested viewers are placed into them. Update and frame notifications are passed on to both nested
 * viewers. The legend viewer builds every legend entry once and adds three color-coding items to
 * the controller's view submenu. Each choice updates the particle viewer's mode, redraws the
 * legend group and asks the controller to reload the frame.
 */
package vtl2.backend.ui_controllers.panes.viewer.sceneViews.informational;

import java.util.ArrayList;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.text.Text;

import vtl2.backend.config.uiConfigFonts.UIConfigFonts;
import vtl2.backend.config.uiConfigWindowsBuilder.UIConfigMainWindow;
import vtl2.backend.core.ExperimentDefinition;
import vtl2.backend.core.SnapshotCollector;
import vtl2.backend.core.data_structures.DataStorage;
import vtl2.backend.core.data_structures.Snapshot;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.SceneView;
import vtl2.backend.ui_controllers.windows.viewer.ExperimentViewer;
import vtl2.backend.utils.vtlUtilsColors.VTLUtilsTemperatureColorProperty;

public class LegendAndCommentViewer extends SceneView {

    /**
     * Classpath location of the layout, which must declare paneLegend, paneComment and
     * splitPaneLegendComment.
     */
    private static final String path="/vtl2/frontend/windows_and_panes/viewerWindows/ui_panes/comment_and_legend_scene_view.fxml";

    @FXML Pane paneLegend;
    @FXML Pane paneComment;

    @FXML SplitPane splitPaneLegendComment;

    LegendViewer legendViewer;
    CommentViewer commentViewer;


    public LegendAndCommentViewer(ExperimentViewer controller, SnapshotCollector snapshotCollector) {
        // Passes null as root pane because loadFXML replaces it with the loaded layout root.
        super(controller, snapshotCollector, null);

        loadFXML();

        legendViewer = new LegendViewer(controller, snapshotCollector, paneLegend);

        // the comment pane is only kept when the experiment has a comment
        if (!((String) controller.getExperimentDefinition().getInitialState().getProperty("namespace_properties",
                "properties_visualization", "comment")).equals("")) {
            commentViewer = new CommentViewer(controller, snapshotCollector, paneComment);
        } else {
            // Removes the second split-pane item, the comment side; commentViewer stays null,
            // which the forwarding methods check.
            splitPaneLegendComment.getItems().remove(1);
        }
    }

    protected void loadFXML() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(path));
            loader.setController(this);
            rootPane = loader.load();
        } catch (Exception e ) {
            e.printStackTrace();
        }
    }

    @Override
    public void snapshotCollectorUpdated() {
        legendViewer.snapshotCollectorUpdated();
        if (commentViewer!=null) commentViewer.snapshotCollectorUpdated();
    }

    @Override
    public void visualizationFrameChanged(int frameID) {
        legendViewer.visualizationFrameChanged(frameID);
        if (commentViewer!=null) commentViewer.visualizationFrameChanged(frameID);
    }

    /**
     * Holds four prebuilt shape lists, one per color coding mode, and shows only the list matching
     * colorCodingMode in the legend group.
     */
    public static class LegendViewer extends SceneView {

        public static final int EMITTER_COLOR_CODING = 0;
        public static final int PARTICLE_TYPE_COLOR_CODING = 1;
        public static final int PARTICLE_TEMPERATURE_COLOR_CODING = 2;
        public static final int PARTICLE_STATE_COLOR_CODING = 3;

        public static final int SHOW_PARTICLES = 1;
        public static final int SHOW_TRAJECTORY = 2;

        /**
         * Each list holds swatch and label pairs, so its size is twice the entry count; the
         * temperature list also starts with a heading.
         */
        private ArrayList<Shape> menuEmitters = new ArrayList();
        private ArrayList<Shape> menuState = new ArrayList();
        private ArrayList<Shape> menuParticleTypes = new ArrayList();
        private ArrayList<Shape> menuTemperature = new ArrayList();

        private Group legend = new Group();

        /**
         * Comes from the experiment's color scheme and is indexed by particle type number, so it
         * needs at least num_particle_types entries.
         */
        private final Color[] colors;
        private final Color[] colorsEmitters = {Color.RED, Color.GREEN, Color.BLUE, Color.ORANGE, Color.AZURE, Color.VIOLET};

        /**
         * Starts on temperature coding, so the temperature scale is shown until a menu choice
         * changes it.
         */
        private int colorCodingMode = PARTICLE_TEMPERATURE_COLOR_CODING;

        ExperimentDefinition expDef;

        public LegendViewer(ExperimentViewer controller, SnapshotCollector snapshotCollector, Pane rootPane) {
            super(controller, snapshotCollector, rootPane);

            this.expDef=controller.getExperimentDefinition();
            this.colors = expDef.getColorScheme();

            initializeUI();
        }

        private void initializeUI() {
            Snapshot s = snapshotCollector.getSnapshotById(0);

            rootPane.getChildren().add(legend);

            // Emitters are counted as scene namespace keys that contain "emitter".
            int numberOfParticleEmitters = (int)s.getDataStorage().getNamespace("namespace_scene").keySet().stream().filter(x-> x.contains("emitter")).count();

            for (int n=0; n< numberOfParticleEmitters; n++) {
                // Rows are 30 apart from y 40, and each label baseline sits 14 below its swatch
                // top so it lines up with the 20-high rectangle.
                Rectangle r = new Rectangle(10, 40 + n * 30, 50, 20);
                // Colors cycle through six entries, so the seventh emitter (n=6) is red again.
                r.setFill(colorsEmitters[n%colorsEmitters.length]);

                Text t = new Text(65,54+n*30, "Particle emitter "+(n+1));

                menuEmitters.add(r);
                menuEmitters.add(t);
            }

            // Two fixed state entries: gray for gas, blue for liquid.
            for (int n=0; n< 2; n++) {
                Rectangle r = new Rectangle(10, 40 + n * 30, 50, 20);
                r.setFill(n==0 ? Color.GRAY : Color.BLUE);

                Text t = new Text(65, 54 + n * 30, n==0 ? "Gas" : "Liquid");

                menuState.add(r);
                menuState.add(t);
            }

            int numberOfParticleTypes = (int)s.getDataStorage().getProperty("namespace_scene",
                    "properties_global", "num_particle_types");

            for (int n=0;n<numberOfParticleTypes; n++){
                Rectangle r = new Rectangle(10, 40 + n * 30, 50, 20);
                r.setFill(colors[n]);

                String name = (String)s.getDataStorage().getProperty("namespace_scene", DataStorage.getParticleTypeName(n), "particle_name");

                Text t = new Text(65,54+n*30, name);

                menuParticleTypes.add(r);
                menuParticleTypes.add(t);
            }

            Text t = new Text(10,40,"Temperature [K]");
            menuTemperature.add(t);

            // Ten swatches step down from the maximum displayed temperature by a tenth each, so
            // the lowest is one tenth of the maximum. Labels round down to a multiple of 10: a
            // maximum of 355 with n=1 gives 319.5, shown as 310.
            for (int n=0;n<10;n++) {
                Rectangle r = new Rectangle(10,55+n*22,50,20);
                r.setFill(VTLUtilsTemperatureColorProperty.getColor(UIConfigMainWindow.MAXIMUM_TEMPERATURE_DISPLAYED.get() - n *  UIConfigMainWindow.MAXIMUM_TEMPERATURE_DISPLAYED.get()/10.0));
                t = new Text(65,69+n*22, String.valueOf(10*(int)((UIConfigMainWindow.MAXIMUM_TEMPERATURE_DISPLAYED.get() - n *  UIConfigMainWindow.MAXIMUM_TEMPERATURE_DISPLAYED.get()/10.0)/10.0)    ));

                menuTemperature.add(r);
                menuTemperature.add(t);
            }

            MenuItem emitterCC = new MenuItem("By emitter");
            emitterCC.setOnAction(event -> {
                // The particle viewer's mode is set first so reloadFrame repaints with the new
                // coding, and the local field is set before updateLegend because updateLegend
                // reads it.
                controller.particleViewer.colorCodingMode = EMITTER_COLOR_CODING;

                colorCodingMode = EMITTER_COLOR_CODING;
                updateLegend(EMITTER_COLOR_CODING);
                controller.reloadFrame();
            });
            // Shortcuts are Ctrl+1 for emitter, Ctrl+2 for type and Ctrl+3 for temperature.
            emitterCC.setAccelerator(new KeyCodeCombination(KeyCode.DIGIT1, KeyCombination.CONTROL_DOWN));

            MenuItem typeCC = new MenuItem("By type");
            typeCC.setOnAction(event -> {
                controller.particleViewer.colorCodingMode = PARTICLE_TYPE_COLOR_CODING;

                colorCodingMode = PARTICLE_TYPE_COLOR_CODING;
                updateLegend(PARTICLE_TYPE_COLOR_CODING);
                controller.reloadFrame();
            });
            typeCC.setAccelerator(new KeyCodeCombination(KeyCode.DIGIT2, KeyCombination.CONTROL_DOWN));

            MenuItem temperatureCC = new MenuItem("By temperature");
            temperatureCC.setOnAction(event -> {
                controller.particleViewer.colorCodingMode = PARTICLE_TEMPERATURE_COLOR_CODING;

                colorCodingMode = PARTICLE_TEMPERATURE_COLOR_CODING;
                updateLegend(PARTICLE_TEMPERATURE_COLOR_CODING);
                controller.reloadFrame();
            });
            temperatureCC.setAccelerator(new KeyCodeCombination(KeyCode.DIGIT3, KeyCombination.CONTROL_DOWN));

            controller.registerViewSubmenu(emitterCC, typeCC, temperatureCC);

            // First draw shows the temperature legend.
            updateLegend();
        }

        /**
         * The argument is ignored, so callers must set colorCodingMode before calling.
         */
        public void updateLegend(int newMode) {
            updateLegend();
        }

        /**
         * Clears the group, then adds only the shapes of the current mode, so each shape is in the
         * group at most once.
         */
        public void updateLegend() {
            legend.getChildren().clear();
            for (int n=0;n<menuTemperature.size();n++) {
                if (colorCodingMode==PARTICLE_TEMPERATURE_COLOR_CODING) legend.getChildren().add(menuTemperature.get(n));
                else legend.getChildren().remove(menuTemperature.get(n));
            }
            for (int n=0;n<menuEmitters.size();n++) {
                if (colorCodingMode==EMITTER_COLOR_CODING) legend.getChildren().add(menuEmitters.get(n));
                else legend.getChildren().remove(menuEmitters.get(n));
            }
            for (int n=0;n<menuParticleTypes.size();n++) {
                if (colorCodingMode==PARTICLE_TYPE_COLOR_CODING) legend.getChildren().add(menuParticleTypes.get(n));
                else legend.getChildren().remove(menuParticleTypes.get(n));
            }
            for (int n=0;n<menuState.size();n++) {
                if (colorCodingMode==PARTICLE_STATE_COLOR_CODING) legend.getChildren().add(menuState.get(n));
                else legend.getChildren().remove(menuState.get(n));
            }
        }

        @Override
        public void snapshotCollectorUpdated() {

        }

        /**
         * Forwards to the frame-change handler, which does nothing in this viewer.
         */
        public void reloadFrame(int frameID) {
            visualizationFrameChanged(frameID);
        }

        @Override
        public void visualizationFrameChanged(int frameID) {
        }
    }

    /**
     * Shows the experiment comment once at construction, and later updates and frame changes leave
     * it unchanged.
     */
    public static class CommentViewer extends SceneView {
        public CommentViewer(ExperimentViewer controller, SnapshotCollector snapshotCollector, Pane rootPane) {
            super(controller, snapshotCollector, rootPane);

            TextArea text = new TextArea();
            text.setEditable(false);
            // A transparent background with no insets lets the text area blend into the pane.
            text.setStyle("-fx-background-color: transparent ;\n"+
                    "    -fx-background-insets: 0px ;");
            // Width is bound as preferred, maximum and minimum, so the text area always matches
            // the pane width.
            text.prefWidthProperty().bind(rootPane.widthProperty());
            text.maxWidthProperty().bind(rootPane.widthProperty());
            text.minWidthProperty().bind(rootPane.widthProperty());
            text.setPadding(new Insets(0,0,0,0));

            // Reads the same property the outer constructor checks, and the cast requires it to be
            // stored as a String.
            text.setText((String) controller.getExperimentDefinition().getInitialState().getProperty("namespace_properties",
                    "properties_visualization", "comment"));
            text.setFont(UIConfigFonts.fontMedium);

            rootPane.getChildren().add(text);
        }

        @Override
        public void snapshotCollectorUpdated() {
        }

        @Override
        public void visualizationFrameChanged(int frameID) {
        }
    }
}
