package vtl2.backend.ui_controllers.panes.viewer.sceneViews.scene;

import java.util.ArrayList;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Shape;

import vtl2.backend.core.ExperimentDefinition;
import vtl2.backend.core.SnapshotCollector;
import vtl2.backend.core.data_structures.DataStorage;
import vtl2.backend.core.data_structures.Snapshot;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.SceneView;
import vtl2.backend.ui_controllers.windows.viewer.ExperimentViewer;
import vtl2.backend.utils.VTLUtilsLengthConverter;
import vtl2.backend.utils.vtlUtilsColors.VTLUtilsTemperatureColorProperty;

/**
 * Viewer which shows particle positions. There are 4 color coding modes and 2 display modes
 */
public class ParticleViewer extends SceneView{

    public static final int EMITTER_COLOR_CODING = 0; // coloring by emitter
    public static final int PARTICLE_TYPE_COLOR_CODING = 1; // coloring by particle type
    public static final int PARTICLE_TEMPERATURE_COLOR_CODING = 2;
    public static final int PARTICLE_STATE_COLOR_CODING= 3; // coloring by state
    public static final int SHOW_PARTICLES = 1; // displaying particle positions
    public static final int SHOW_TRAJECTORY = 2; // displaying particle trajectory

    private ArrayList<ArrayList<Circle>> particles = new ArrayList<>(); // list of particle visualization objects
    private ArrayList<Shape> menuEmitters = new ArrayList<>(); // not used now
    private ArrayList<Shape> menuState = new ArrayList<>();
    private ArrayList<Shape> menuParticleTypes = new ArrayList<>();
    private ArrayList<Shape> menuTemperature = new ArrayList<>();
    private ArrayList<Line> trajectory = new ArrayList<>(); // lines for particle trajectory
    private DoubleProperty zoomFactor = new SimpleDoubleProperty(); // current zoom factor
    private DoubleProperty defaultZoom = new SimpleDoubleProperty(); // default zoom factor
    private BooleanProperty trajectoryOn; // whether trajectory display is enabled
    private IntegerProperty trajectoryLength = new SimpleIntegerProperty(); // length of the animated trajectory
    private javafx.scene.Group legend; // not used now

    private int numOfVisualizedParticles;

    private ExperimentDefinition expDef;
    private final Color[] colors;
    private final Color[] colorsEmitters = new Color[]{Color.RED, Color.GREEN, Color.BLUE, Color.ORANGE, Color.AZURE, Color.VIOLET};
    public int colorCodingMode = PARTICLE_TEMPERATURE_COLOR_CODING; // currently used color coding mode
    public int displayMode = SHOW_PARTICLES; // currently used display mode
    private int currentFrame = 0;
    private int selectedParticle = -1; // currently selected particle

    /**
     *
     * @param controller controller
     * @param snapshotCollector snapshot collector
     * @param rootPane root pane on which to draw
     * @param zoomFactor current zoom factor
     * @param defaultZoom default zoom factor
     * @param trajectoryOn whether trajectory display is enabled
     * @param trajectoryValue length of the animated trajectory
     */
    public ParticleViewer(ExperimentViewer controller, SnapshotCollector snapshotCollector, Pane rootPane, DoubleProperty zoomFactor, DoubleProperty defaultZoom, BooleanProperty trajectoryOn, IntegerProperty trajectoryValue){
        super(controller, snapshotCollector, rootPane);
        this.expDef = controller.getExperimentDefinition();
        // Cast to Integer; throws if the stored property is missing or of another type. Only the
        // first this many rows of each particle array are drawn.
        this.numOfVisualizedParticles = (Integer)expDef.getInitialState().getProperty("namespace_properties", "properties_visualization", "num_visualized_particles");
        this.colors = expDef.getColorScheme();
        this.zoomFactor = zoomFactor;
        this.defaultZoom = defaultZoom;
        this.trajectoryOn = trajectoryOn;
        // Clamps the requested length to [0, numberOfSnapshots], so a trail never asks for more
        // frames than exist and a negative value becomes 0.
        this.trajectoryLength.bind(Bindings.createIntegerBinding(
                ()->Math.max(0,Math.min(trajectoryValue.get(), controller.numberOfSnapshots.get())),
                trajectoryValue, controller.numberOfSnapshots));
        initialize();
    }

    /**
     * initializes all particles and other permanent objects, bind observable listeners
     */
    private void initialize() {
        // Circles are created once from snapshot 0; later frames only move and recolor them, so
        // every snapshot must hold at least numOfVisualizedParticles rows.
        Snapshot s = snapshotCollector.getSnapshotById(0);
        double[][] tmpArr = s.getParticleArray();
        for (int n = 0; n < numOfVisualizedParticles; ++n) {
            // prepare smaller circle for coloring
            ArrayList<Circle> circles = new ArrayList<>();
            Circle c1 = new Circle(VTLUtilsLengthConverter.convertMetersToPixels(tmpArr[n][0]) * zoomFactor.get(), VTLUtilsLengthConverter.convertMetersToPixels(tmpArr[n][1]) * zoomFactor.get(), 2.0);
            // Column 6 is used as an emitter index; the modulo wraps it over the six emitter
            // colors, e.g. emitter 7 gets GREEN.
            c1.setFill(colorsEmitters[(int) tmpArr[n][6] % colorsEmitters.length]);
            c1.setOnMouseClicked((MouseEvent event) -> {
                // The index is looked up by the list identity at click time, which matches n
                // because each list is added once in order.
                selectedParticle = particles.indexOf(circles);
                visualizationFrameChanged(currentFrame);
                System.out.println(selectedParticle);
            });
            // prepare larger transparent circle on top for easier particle selection
            Circle c2 = new Circle(VTLUtilsLengthConverter.convertMetersToPixels(tmpArr[n][0]) * zoomFactor.get(), VTLUtilsLengthConverter.convertMetersToPixels(tmpArr[n][1]) * zoomFactor.get(), 3.0);
            // Fully transparent fill keeps the larger circle clickable without hiding the colored
            // one underneath.
            c2.setFill(new Color(0,0,0,0));
            c2.setOnMouseClicked((MouseEvent event) -> {
                selectedParticle = particles.indexOf(circles);
                visualizationFrameChanged(currentFrame);
                System.out.println(selectedParticle);
            });
            // add these both circles to canvas
            circles.add(c1);
            circles.add(c2);

            particles.add(circles);
            rootPane.getChildren().add(c1);
            rootPane.getChildren().add(c2);
        }

        // prepare line objects for trajectory display
        for (int n = 0; n < trajectoryLength.get()-1; ++n) {
            Line l = new Line(0 ,0 , 0, 0);
            // Lines made here are never added to rootPane; they are cleared and rebuilt when the
            // trajectory is switched on.
            l.setStroke(Color.rgb(95+(int)((double)n/trajectoryLength.get()*132), 95+(int)((double)n/trajectoryLength.get()*132), 95+(int)((double)n/trajectoryLength.get()*132)));
            l.setStrokeWidth(2.0 - n * 0.1);
            trajectory.add(l);
        }
        // trajectory visibility listener: if the trajectory visibility checkbox state is changed, we have to add/remove
        // the trajectory of selected particle according to current trajectory length
        trajectoryOn.addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                displayMode = SHOW_TRAJECTORY;
                trajectory.clear();
                for (int n = 0; n < trajectoryLength.get()-1; ++n) {
                    Line l = new Line(0 ,0 , 0, 0);
                    // Shade goes from grey 95 toward 227 as n grows, so older segments fade;
                    // n/length stays below 1, keeping the value under 255.
                    l.setStroke(Color.rgb(95+(int)((double)n/trajectoryLength.get()*132), 95+(int)((double)n/trajectoryLength.get()*132), 95+(int)((double)n/trajectoryLength.get()*132)));
                    // Width shrinks from 2.0 toward 0.8 along the trail, e.g. with length 10
                    // segment 5 is 2.0-0.6 = 1.4.
                    l.setStrokeWidth(2.0 - (double)n/trajectoryLength.get() * 12 * 0.1);
                    trajectory.add(l);
                    rootPane.getChildren().add(l);
                }
                visualizationFrameChanged(currentFrame);
            } else {
                displayMode = SHOW_PARTICLES;
                for(Line line : trajectory){
                    rootPane.getChildren().remove(line);
                }
                // Clearing after removal keeps the list and the pane in step; a later rebuild
                // starts from an empty list.
                trajectory.clear();
            }
        });

        // trajectory length listener: if the trajectory length is changed, we have to add/remove the trajectory
        //lines accordingly
        trajectoryLength.addListener((observable, oldValue, newValue) -> {
            // Lines are only rebuilt while the trail is shown; otherwise the new length is picked
            // up when the trail is next enabled.
            if (displayMode == SHOW_TRAJECTORY) {
                // remove all old lines
                for (Line line : trajectory) {
                    rootPane.getChildren().remove(line);
                }
                trajectory.clear();
                // add new lines according to new trajectory length
                for (int n = 0; n < trajectoryLength.get()-1; ++n) {
                    Line l = new Line(0 ,0 , 0, 0);
                    l.setStroke(Color.rgb(95+(int)((double)n/trajectoryLength.get()*132), 95+(int)((double)n/trajectoryLength.get()*132), 95+(int)((double)n/trajectoryLength.get()*132)));
                    l.setStrokeWidth(2.0 - (double)n/trajectoryLength.get() * 12 * 0.1);
                    trajectory.add(l);
                    rootPane.getChildren().add(l);
                }
                visualizationFrameChanged(currentFrame);
            }
        });
    }

    /**
     * not used right now
     */
    @Override
    public void snapshotCollectorUpdated() {
    }

    /**
     * reloads a frame on demand
     * @param frameID frame id to be loaded
     */
    public void reloadFrame(int frameID){
        visualizationFrameChanged(frameID);
    }

    /**
     * main method which handles the visualization. It assumes that all neccessary objects are already created and only
     * updates its positions etc.
     * @param frameID new frame id to be loaded
     */
    @Override
    public void visualizationFrameChanged(int frameID) {
        currentFrame = frameID;
        Snapshot s = snapshotCollector.getSnapshotById(frameID);
        double[][] tmpArr = s.getParticleArray();
        // Multiplied by mass and squared speed to give the value passed to the temperature color
        // scale.
        double tConstant = 4.0090783392448036e-05 * (expDef.is1D() ? 3 : 1); // converts mass * speed^2 to temperature: m v^2 / 3k, in 1D m v_x^2 / k

        for (int n = 0; n < numOfVisualizedParticles; ++n) { // for all visualized particles
            Circle c = particles.get(n).get(0); // first (smaller) circle takes care of coloring
            // color coding mode switch
            if (colorCodingMode == EMITTER_COLOR_CODING) {
                c.setFill(colorsEmitters[(int)tmpArr[n][6]%colorsEmitters.length]);
            }
            if (colorCodingMode == PARTICLE_TYPE_COLOR_CODING) {
                // Column 7 is the particle type id and indexes the color scheme directly, so every
                // id must be below the scheme length.
                c.setFill(colors[(int)tmpArr[n][7]]);
            }
            if (colorCodingMode == PARTICLE_STATE_COLOR_CODING) {
                // Column 8 equal to 1 is drawn blue; any other value grey.
                c.setFill(tmpArr[n][8] == 1?Color.BLUE:Color.GRAY);
            }
            if (colorCodingMode == PARTICLE_TEMPERATURE_COLOR_CODING) {
                int particleTypeId = (int)tmpArr[n][7];
                // Squared speed from the velocity columns 3 to 5; no square root is needed since
                // temperature scales with speed squared.
                double speed2 = (tmpArr[n][3]*tmpArr[n][3]+tmpArr[n][4]*tmpArr[n][4]+tmpArr[n][5]*tmpArr[n][5]);
                // Mass is looked up per particle type in the current snapshot's scene namespace,
                // and the cast fails if it is not a Double.
                double mass = (double)s.getDataStorage().getProperty("namespace_scene", DataStorage.getParticleTypeName(particleTypeId), "mass");
                double temperature = mass*speed2*tConstant;
                c.setFill(VTLUtilsTemperatureColorProperty.getColor(temperature));
            }
            // if display mode == trajectory and a particle is selected -> show trajectory
            if (displayMode == SHOW_TRAJECTORY && selectedParticle >= 0){
                for(int t = 0; t < trajectory.size(); ++t){
                    // Frame indices are clamped to [0, last snapshot]; near the start of the run
                    // segments collapse to a point, e.g. frameID 0 gives frames 0 and 0.
                    Snapshot s_tmp1 = snapshotCollector.getSnapshotById(Math.min(snapshotCollector.getNumSnapshots()-1, Math.max(0, frameID-t-1)));
                    Snapshot s_tmp2 = snapshotCollector.getSnapshotById(Math.min(snapshotCollector.getNumSnapshots()-1, Math.max(0, frameID-t)));
                    double[][] p_tmp1 = s_tmp1.getParticleArray();
                    double[][] p_tmp2 = s_tmp2.getParticleArray();
                    // position updates
                    trajectory.get(t).setStartX(VTLUtilsLengthConverter.convertMetersToPixels(p_tmp1[selectedParticle][0]) * zoomFactor.get());
                    trajectory.get(t).setStartY(VTLUtilsLengthConverter.convertMetersToPixels(p_tmp1[selectedParticle][1]) * zoomFactor.get());
                    trajectory.get(t).setEndX(VTLUtilsLengthConverter.convertMetersToPixels(p_tmp2[selectedParticle][0]) * zoomFactor.get());
                    trajectory.get(t).setEndY(VTLUtilsLengthConverter.convertMetersToPixels(p_tmp2[selectedParticle][1]) * zoomFactor.get());
                }
            }

            // position and radius update
            c.setCenterX(VTLUtilsLengthConverter.convertMetersToPixels(tmpArr[n][0])*zoomFactor.get());
            c.setCenterY(VTLUtilsLengthConverter.convertMetersToPixels(tmpArr[n][1])*zoomFactor.get());
            // Radius scales with the ratio of current to default zoom, so at default zoom
            // particles are 2 px.
            c.setRadius(2.0*zoomFactor.get()/defaultZoom.get());
            // position update of second (transparent selection) circle
            Circle c2 = particles.get(n).get(1);
            c2.setCenterX(VTLUtilsLengthConverter.convertMetersToPixels(tmpArr[n][0])*zoomFactor.get());
            c2.setCenterY(VTLUtilsLengthConverter.convertMetersToPixels(tmpArr[n][1])*zoomFactor.get());
            // One pixel larger than the colored circle so clicks near the edge still select the
            // particle.
            c2.setRadius(2.0*zoomFactor.get()/defaultZoom.get()+1);
        }
    }

}
