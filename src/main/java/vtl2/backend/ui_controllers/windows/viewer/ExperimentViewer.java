/*
 * Runs a physics experiment on a background thread and shows its snapshots in a zoomable JavaFX
 * window. initialize(ExperimentDefinition) picks a 1D or general physics engine and preloads one
 * visualization interval. It stores a first snapshot, then starts a PhysicsWorker that keeps
 * stepping and posts each new snapshot to the FX thread. There, registerSnapshot stores it in the
 * shared SnapshotCollector and notifies every registered SceneView. Toolbar controls write into
 * public properties (zoomFactor, timeFactor, trajectorySize, trajectoryOn, showError) that the
 * views were given when built. Zoom listeners resize and centre the canvas inside its scroll pane.
 * Menu items export a PDF, a PNG, an AVI movie or CSV, and closing the window stops the worker.
 */
package vtl2.backend.ui_controllers.windows.viewer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCharacterCombination;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import multimedia.aviwriter.AviWriter;

import vtl2.backend.config.uiConfigModules.UIConfigModules;
import vtl2.backend.core.ExperimentDefinition;
import vtl2.backend.core.Physics;
import vtl2.backend.core.Physics1D;
import vtl2.backend.core.PhysicsSubroutines;
import vtl2.backend.core.SnapshotCollector;
import vtl2.backend.core.data_structures.DataStorage;
import vtl2.backend.core.data_structures.Snapshot;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.SceneView;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.graphs.PlotViewerBucketLarge;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.graphs.PlotViewerBucketSmall;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.informational.LegendAndCommentViewer;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.informational.QuantityViewer;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.informational.TimeViewer;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.scene.ParticleViewer;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.scene.SceneGeometryViewer;
import vtl2.backend.ui_controllers.windows.popups.ProgressPopup;
import vtl2.backend.utils.VTLUtilsDataValidators;
import vtl2.backend.utils.VTLUtilsLengthConverter;
import vtl2.backend.utils.VTLUtilsSave;
import vtl2.backend.utils.VTLUtilsSettings;

/**
 * Window that runs an experiment and shows the snapshots it produces.
 *
 */
public class ExperimentViewer {
  public Stage stage;
  // The goal of this list is to keep track of all scene views, so they can be updated whenever an event 
  // occurs (for example, a new snapshot is received).
  private ArrayList<SceneView> sceneViews = new ArrayList<>();
  
  /**
   * Created in initialize(ExperimentDefinition) and handed to every view and export window; new
   * snapshots enter it only through registerSnapshot.
   */
  private SnapshotCollector snapshotCollector;
  
  /**
   * Physics1D when the top chamber's class path is the Chamber1D module, Physics otherwise; after
   * the preload it is stepped only by physicsWorker.
   */
  private Physics physics;
  /**
   * Null until initialize(ExperimentDefinition) runs, and shutdown dereferences it, so shutdown
   * must not be called before that.
   */
  private PhysicsWorker physicsWorker;
  
  private ExperimentDefinition expDef;

  private ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
  
  // handling zoom
  public DoubleProperty zoomFactor = new SimpleDoubleProperty(1);
  /**
   * Holds the fitted zoom from calculateOptimalZoom, while zoomFactor is what the user picked;
   * both are reset on every window resize, and ParticleViewer receives this one.
   */
  public DoubleProperty defaultZoom = new SimpleDoubleProperty(1);

  // handling time
  public DoubleProperty timeFactor = new SimpleDoubleProperty(1);
  
  // handling trajectory
  public IntegerProperty trajectorySize = new SimpleIntegerProperty(10);
  /**
   * Bound to the toolbar check box, so it can only be changed through that box.
   */
  public BooleanProperty trajectoryOn = new SimpleBooleanProperty(false);
  
  // handling number of snapshots
  public IntegerProperty numberOfSnapshots = new SimpleIntegerProperty(0);
  
  // handling error display
  public BooleanProperty showError = new SimpleBooleanProperty(true);
  public BooleanProperty errorTriggered = new SimpleBooleanProperty(false);

  @FXML
  public MenuItem menuItemExportPdf;
  @FXML
  public MenuItem menuItemExportImage;
  @FXML
  public MenuItem menuItemExportMovie;
  @FXML
  public MenuItem menuItemExportCSV;
  @FXML
  public MenuItem menuItemOpenGraphDisplay;
  @FXML
  public MenuItem menuItemClose;
  
  /**
   * The toolbar puts this button in its colour-scheme group; its menu items come from
   * registerViewSubmenu.
   */
  @FXML
  public MenuButton menuButtonViewSettings = new MenuButton("Particle coloring");
  
  /**
   * Drawing area for the chamber, sized by updateZoom to zoomFactor times the chamber plus two
   * wall thicknesses, and shared by the geometry and particle viewers.
   */
  @FXML
  public AnchorPane canvas;
  @FXML
  public Pane bottomPane;
  /**
   * Content of the scroll pane, never smaller than the viewport, so the canvas can be centred
   * inside it and scroll bars appear only when the canvas outgrows the view.
   */
  @FXML
  public Pane shiftPaneCanvas;
  @FXML
  public ScrollPane scrollPaneOfCanvas;
  /**
   * Holds the small plot viewer; its height follows the scroll pane's viewport.
   */
  @FXML
  public GridPane graphPane;
  @FXML
  public HBox topToolBar;
  @FXML
  public GridPane gridPaneLeft;
  @FXML
  public Menu menuSaveQuantityViewerSetup;
  @FXML
  public Menu menuSaveGraphViewerSetup;
  
  /**
   * Created in initializeSecondaryToolBarTools; its value is a zoom in percent, and item 0 holds
   * the fitted zoom, which each resize replaces.
   */
  ComboBox<String> zoomValue;
  
  /**
   * Owns the current frame index, which reloadFrame and the arrow keys read and change.
   */
  public TimeViewer v2TimeViewer;
  public ParticleViewer particleViewer;
  public SceneGeometryViewer sceneGeometryViewer; // This is the visual representation of the scene
  public QuantityViewer quantityViewer;
  public LegendAndCommentViewer legendAndCommentViewer;
  public PlotViewerBucketSmall plotViewerBucketSmall;

  /**
   * Stores the stage only; the FXML fields and both initialize methods do all further setup.
   */
  public ExperimentViewer(Stage stage) {
    this.stage = stage;
  }

  /**
   * Wires the export menu items and their Ctrl shortcuts. The CSV lambda reads snapshotCollector
   * when clicked, not here, so it sees the collector that initialize(ExperimentDefinition) creates
   * later.
   */
  public void initialize() {
    menuItemExportPdf.setOnAction(event -> exportPdf());
    menuItemExportPdf.setAccelerator(new KeyCodeCombination(KeyCode.R, KeyCombination.CONTROL_DOWN));
    
    menuItemExportImage.setOnAction(event -> exportImage());
    menuItemExportImage.setAccelerator(new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN));
    
    menuItemExportMovie.setOnAction(event -> exportAVI());
    menuItemExportMovie.setAccelerator(new KeyCodeCombination(KeyCode.M, KeyCombination.CONTROL_DOWN));
    
    menuItemOpenGraphDisplay.setOnAction(event -> menuOpenGraphDisplay());
    menuItemOpenGraphDisplay.setAccelerator(new KeyCodeCombination(KeyCode.O, KeyCombination.CONTROL_DOWN));

    menuItemExportCSV.setOnAction(event -> new ExportCSVWindow(this, snapshotCollector));
    menuItemExportCSV.setAccelerator(new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN));
  }

  /**
   * Builds the engine, views, toolbar and handlers for one experiment. It needs a stage that
   * already has a scene and FXML fields already injected. The steps are ordered because later ones
   * use fields set by earlier ones.
   */
  public void initialize(ExperimentDefinition experimentDefinition) {
    this.expDef = experimentDefinition;
    
    // getScene() is dereferenced here, so the stage must have its scene before this call.
    stage.getScene().getStylesheets().add(getClass().getResource("/vtl2/frontend/resources/css/experiment_viewer.css").toExternalForm());

    stage.setOnCloseRequest(event -> {
      shutdown(true);
    });
    
    canvas.setStyle("-fx-background-color: white");
    scrollPaneOfCanvas.setStyle("-fx-background:white;");

    shiftPaneCanvas.setStyle("-fx-background-color: white");
    
    // Runs after expDef is set, because calculateOptimalZoom and updateZoom read the chamber sizes
    // from it.
    initializeZoom();

    this.snapshotCollector = new SnapshotCollector();
    int numStepsPerVisualzation = (int) expDef.getInitialState().getProperty("namespace_properties", 
                                       "properties_visualization", "property_visualization_interval");
    
    // A static field, so this interval applies to every user of PhysicsSubroutines in the process,
    // not only this viewer.
    PhysicsSubroutines.BUFFER_SIZE = numStepsPerVisualzation;
    
    // The class path of stage 0's top chamber alone decides which engine runs the whole
    // experiment.
    if (experimentDefinition.getInitialState().getComponentProperties(DataStorage.getNamespaceStage(0), "chamber_top").get("class_path")
        .equals("vtl2.backend.ui_components.modules.modules.moduleChambers.Chamber1D")) {
        physics = new Physics1D(experimentDefinition);
      } else {
        physics = new Physics(experimentDefinition);
      }
    
    // PRELOAD a few steps in the experiment so we can see something (initial states)
 
    for (int n = 0; n < numStepsPerVisualzation; n++) {
      // The clock is reset before each preload step, so all numStepsPerVisualzation steps run at
      // once with no time-based waiting, and the first snapshot already covers one full interval.
      physics.resetClock(); // disables time-based synchronization
      physics.nextStep(true, true); // run forwards and ignore boundaries
    }

    // now make a first snapshot
    // this is required because the next snapshot is generated in
    // a separate thread while this thread needs to have something to show
    registerSnapshot(physics.getSnapshot(), true);
    
    // The worker gets the same physics object used for the preload, so it continues from the
    // preloaded state.
    physics.resetClock(); // disables time-based synchronization
    physicsWorker = new PhysicsWorker(physics, numStepsPerVisualzation);
    // Worker snapshots arrive through Platform.runLater. If this method runs on the FX thread,
    // they are handled only after it returns, when all views below are registered. The first
    // snapshot above was stored while sceneViews was still empty, so no view was notified of it.
    new Thread(physicsWorker).start();
    
    // Geometry and particle viewers draw on the same canvas and read the same zoomFactor, so a
    // zoom change affects both.
    sceneGeometryViewer = new SceneGeometryViewer(this, this.snapshotCollector, canvas, zoomFactor);
    registerView(sceneGeometryViewer);
    
    v2TimeViewer = new TimeViewer(this, this.snapshotCollector, bottomPane, timeFactor);
    registerView(v2TimeViewer);
    
    particleViewer = new ParticleViewer(this, this.snapshotCollector, canvas, zoomFactor, defaultZoom, trajectoryOn,
                                        trajectorySize);
    registerView(particleViewer);
    
    quantityViewer = new QuantityViewer(this, this.snapshotCollector);
    gridPaneLeft.add(quantityViewer.getRootPane(), 0, 0);
    registerView(quantityViewer);
    
    legendAndCommentViewer = new LegendAndCommentViewer(this, this.snapshotCollector);
    gridPaneLeft.add(legendAndCommentViewer.getRootPane(), 0, 1);
    registerView(legendAndCommentViewer);
    
    // This viewer is registered only after the graph pane's height listener is in place.
    plotViewerBucketSmall = new PlotViewerBucketSmall(this, this.snapshotCollector, graphPane);
    
    // the view port of graph viewer needs to follow the size of the view region
    scrollPaneOfCanvas.viewportBoundsProperty().addListener((observable, oldBounds, newBounds) -> {
                                                              // set preferred and maximum height of the graph pane to the viewport height
                                                              graphPane.prefHeightProperty()
                                                                .set(scrollPaneOfCanvas.getViewportBounds().getHeight());
                                                            graphPane.maxHeightProperty()
                                                                .set(scrollPaneOfCanvas.getViewportBounds().getHeight());
    });
    // A zero minimum stops the pane's own minimum height from holding it above the viewport height
    // set by the listener.
    graphPane.minHeightProperty().set(0);
    // Registration order is notification order in registerSnapshot and notifyFrameChange.
    registerView(plotViewerBucketSmall);
    
    // This must run before the key filter and resize listeners below, since they dereference
    // zoomValue, which is created here.
    initializeSecondaryToolBarTools();
    // Draws the first frame, now that the toolbar has set the zoom controls.
    reloadFrame();
    
    // EVENT HANDLERS

    // handle key binding
    stage.getScene().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
      // The filter is on the scene, so arrow keys step frames before any focused control sees
      // them, and consuming stops that control from also reacting.
      switch (event.getCode()) {
        case LEFT:
          v2TimeViewer.setFrame(v2TimeViewer.getFrame() - 1);
          event.consume();
          break;
        case RIGHT:
          v2TimeViewer.setFrame(v2TimeViewer.getFrame() + 1);
          event.consume();
          break;
        default:
          ;
      }

      if (new KeyCodeCombination(KeyCode.ADD, KeyCombination.CONTROL_DOWN).match(event) || 
          new KeyCharacterCombination("+", KeyCombination.SHIFT_DOWN, KeyCombination.CONTROL_DOWN).match(event)) {
        // Ctrl with plus doubles the zoom shown in the editor, and Ctrl with minus halves it.
        // Setting the value goes through the zoom listener, which sets zoomFactor and redraws.
        // The event is consumed, or a focused combo box hands it on to its editor and the copy
        // passes this filter again.
        zoomValue.setValue(String.valueOf(Double.parseDouble(zoomValue.getEditor().getText()) * 2));
        event.consume();
      }
      // Both the keypad minus and the main minus key halve the zoom. For example, an editor text
      // of 100 becomes the value "50.0", and the listener then sets zoomFactor to 0.5.
      if (new KeyCodeCombination(KeyCode.SUBTRACT, KeyCombination.CONTROL_DOWN).match(event) ||
          new KeyCodeCombination(KeyCode.MINUS, KeyCombination.CONTROL_DOWN).match(event)) {
        zoomValue.setValue(String.valueOf(Double.parseDouble(zoomValue.getEditor().getText()) / 2));
        event.consume();
      }
    });
    
    // Called after all views exist, since the colouring setup runs once they are built.
    sceneGeometryViewer.initializeColoring();
    
    menuItemClose.setOnAction(event -> {
      Alert alert = new Alert(Alert.AlertType.NONE, 
                            "Are you sure you want to close VTL? All unsaved data and running experiments will be lost.", 
                            ButtonType.YES, ButtonType.NO);
         
      Optional<ButtonType> result = alert.showAndWait();
      // System.exit ends the whole process, so every open viewer and its worker stop with it,
      // without shutdown being called.
      if (result.get() == ButtonType.YES) {
        // Remove all builder and viewer stages
        System.exit(0);
      } else {
        // Consume the event to prevent the window from closing
        event.consume();
      }
    });
    
    // setOnCloseRequest keeps a single handler, so this replaces the handler set at the start of
    // the method.
    stage.setOnCloseRequest(event -> {
      Alert alert = new Alert (Alert.AlertType.NONE, 
                               "Are you sure you want to close this viewer? Any unsaved data will be lost.", 
                               ButtonType.YES, ButtonType.NO);
      
      Optional<ButtonType> result = alert.showAndWait();
      if (result.get() == ButtonType.YES) {
        // Stops the worker and closes the stage before the viewer is removed from the shared list.
        shutdown(true);
        // Remove viewer from list
        VTLUtilsSettings.viewerList.remove(this);
        // Last window closed and Builder closed? Then quit VTL.
        if (VTLUtilsSettings.builder == null && VTLUtilsSettings.viewerList.isEmpty()) {
          // Quits only when no builder is open and this was the last viewer; otherwise the others
          // keep running.
          System.exit(0);
        }
      } else {
        // Consume the event to prevent the window from closing
        event.consume();
      }
    });
    
    initializeBorders();
    
    // On every resize the fitted zoom becomes both zoomFactor and defaultZoom, and item 0 is
    // replaced by its whole percent. For example, 0.73456 gives 10000 × 0.73456 = 7345.6, cast to
    // 7345, and integer division by 100 gives "73". Selecting that item changes the combo value,
    // and the zoom listener then sets zoomFactor to 0.73 and redraws.
    stage.getScene().widthProperty().addListener((obs, oldVal, newVal) -> {
      double zoom = calculateOptimalZoom();
      zoomFactor.set(zoom);
      defaultZoom.set(zoom);
      zoomValue.getItems().remove(0);
      zoomValue.getItems().add(0, String.valueOf(((int) (10000 * zoom)) / 100));
      zoomValue.getSelectionModel().select(0);
    });
    // Same refit as for width changes, triggered by height changes.
    stage.getScene().heightProperty().addListener((obs, oldVal, newVal) -> {
      double zoom = calculateOptimalZoom();
      zoomFactor.set(zoom);
      defaultZoom.set(zoom);
      zoomValue.getItems().remove(0);
      zoomValue.getItems().add(0, String.valueOf(((int) (10000 * zoom)) / 100));
      zoomValue.getSelectionModel().select(0);
    });
    // Same refit when the window is maximized or restored, with the same whole-percent rounding of
    // item 0.
    stage.maximizedProperty().addListener(new ChangeListener<Boolean>(){
      @Override
      public void changed(ObservableValue<? extends Boolean> ov, Boolean t, Boolean t1) {
        double zoom = calculateOptimalZoom();
        zoomFactor.set(zoom);
        defaultZoom.set(zoom);
        zoomValue.getItems().remove(0);
        zoomValue.getItems().add(0, String.valueOf(((int) (10000 * zoom)) / 100));
        zoomValue.getSelectionModel().select(0);
      }
    });
  }
  
  /**
   * Builds the toolbar in six groups: zoom, cursor position, playback speed, trajectory, colour
   * scheme and escape display, each followed by a vertical separator. Editable combo boxes parse
   * their text into the shared properties, and text that does not parse leaves the property
   * unchanged. Numbers shown are rounded to three significant digits with half-even rounding. At
   * the end every toolbar child is drawn at 75 percent size.
   */
  private void initializeSecondaryToolBarTools() {
    MathContext mathContext = new MathContext(3, RoundingMode.HALF_EVEN);
    
    // 1 - ZOOM controller
    
    HBox vBox2 = new HBox();
    vBox2.setAlignment(Pos.CENTER);

    Label titleZoom = new Label("Zoom [%]: ");
    zoomValue = new ComboBox<String>();
    // Initial value as a percentage to three significant digits; for example, a zoom of 0.73456
    // gives 73.456, shown as "73.5".
    zoomValue.setValue(String.valueOf(new BigDecimal(zoomFactor.get() * 100, mathContext)));
    zoomValue.setEditable(true);
    // Item 0 is the fitted zoom to one decimal: 0.73456 × 1000 = 734.56, rounded to 735 and
    // divided by 10 gives "73.5". The resize listeners replace this entry.
    zoomValue.getItems().add(Double.toString(Math.round(zoomFactor.multiply(1000).get()) / 10.0));
    zoomValue.getItems().add("25");
    zoomValue.getItems().add("50");
    zoomValue.getItems().add("100");
    zoomValue.getItems().add("200");
    zoomValue.getItems().add("400");
    zoomValue.maxWidthProperty().set(80);
    zoomValue.prefWidthProperty().set(80);
    VTLUtilsDataValidators.attachNumericalValidator(zoomValue.getEditor(), 0.1, 100, 1, true);

    // Converts percent to a factor, so "200" sets zoomFactor to 2.0. That change also fires the
    // listener from initializeZoom, which resizes the panes, and reloadFrame then redraws the
    // geometry and particles.
    ChangeListener<String> listener = (observableValue, oldValue, newValue) -> {
      try {
        zoomFactor.set(Double.parseDouble(newValue) / 100);
        reloadFrame();
      } catch (NumberFormatException | IndexOutOfBoundsException | NullPointerException e) {
      }
    };

    zoomValue.valueProperty().addListener(listener);

    vBox2.getChildren().add(titleZoom);
    vBox2.getChildren().add(zoomValue);
    
    topToolBar.getChildren().add(vBox2);
    topToolBar.getChildren().add(new Separator(Orientation.VERTICAL));
    
    // 2 - CURSOR coordinate tracker
    
    HBox vBox1 = new HBox();
    vBox1.setAlignment(Pos.CENTER);

    TextField xCoordinateCursor = new TextField();
    xCoordinateCursor.maxWidthProperty().set(80);
    xCoordinateCursor.prefWidthProperty().set(80);
    // Both fields only show values; entering the canvas raises their opacity to 1 while they stay
    // disabled.
    xCoordinateCursor.setDisable(true);
    // Saved before any style change, so leaving the canvas restores the field's original look.
    String defaultStyle = xCoordinateCursor.getStyle();
    TextField yCoordinateCursor = new TextField();
    yCoordinateCursor.maxWidthProperty().set(80);
    yCoordinateCursor.prefWidthProperty().set(80);
    yCoordinateCursor.setDisable(true);

    Label titleCoordinates = new Label("Cursor: ");
    vBox1.getChildren().add(titleCoordinates);
    vBox1.getChildren().add(xCoordinateCursor);
    vBox1.getChildren().add(yCoordinateCursor);

    topToolBar.getChildren().add(vBox1);
    topToolBar.getChildren().add(new Separator(Orientation.VERTICAL));

    
    canvas.setOnMouseEntered(event -> {
      xCoordinateCursor.setStyle("-fx-opacity: 1;");
      yCoordinateCursor.setStyle("-fx-opacity: 1;");
      canvas.getScene().setCursor(Cursor.CROSSHAIR);
    });
    canvas.setOnMouseExited(event -> {
      yCoordinateCursor.setStyle(defaultStyle);
      xCoordinateCursor.setStyle(defaultStyle);
      xCoordinateCursor.setText("x [m]:");
      yCoordinateCursor.setText("y [m]:");
      canvas.getScene().setCursor(Cursor.DEFAULT);
    });
    
    // MouseEvent coordinates are relative to the canvas; they are converted to metres using the
    // current zoomFactor and shown to three significant digits. The same handler serves moves and
    // drags, so the readout keeps updating while a button is held.
    EventHandler<MouseEvent> handler = mouseEvent -> {
      xCoordinateCursor.setText(
          "x [m]: " + 
          new BigDecimal(VTLUtilsLengthConverter.convertPixelsToMeters(mouseEvent.getX(), this.zoomFactor), mathContext).toString()
        );
      yCoordinateCursor.setText(
          "y [m]: " + 
          new BigDecimal(VTLUtilsLengthConverter.convertPixelsToMeters(mouseEvent.getY(), this.zoomFactor), mathContext).toString()
        );
    };
    
    canvas.setOnMouseMoved(handler);
    canvas.setOnMouseDragged(handler);
    
    // 3 - TIME controller
    
    HBox vBox3 = new HBox();
    vBox3.setAlignment(Pos.CENTER);

    Label titleTime = new Label("Playback speed factor: ");
    ComboBox<String> timeValue = new ComboBox<String>();
    timeValue.setValue(String.valueOf(new BigDecimal(timeFactor.get(), mathContext)));
    timeValue.setEditable(true);
    timeValue.getItems().add("0.01");
    timeValue.getItems().add("0.1");
    timeValue.getItems().add("1");
    timeValue.getItems().add("10");
    timeValue.maxWidthProperty().set(80);
    timeValue.prefWidthProperty().set(80);
    
    VTLUtilsDataValidators.attachNumericalValidator(timeValue.getEditor(), 0.01, 100, 1, true);
    
    // Only stores the factor; the TimeViewer was given timeFactor, so nothing is redrawn here.
    ChangeListener<String> listener2 = (observableValue, oldValue, newValue) -> {
      try {
        timeFactor.set(Double.parseDouble(newValue));
      } catch (NumberFormatException | IndexOutOfBoundsException e) {
      }
    };

    timeValue.valueProperty().addListener(listener2);
    vBox3.getChildren().add(titleTime);
    vBox3.getChildren().add(timeValue);

    topToolBar.getChildren().add(vBox3);
    topToolBar.getChildren().add(new Separator(Orientation.VERTICAL));

    // 4 - TRAJECTORY controller
    
    ComboBox<String> trajectoryValue = new ComboBox<String>();
    // Starts at 10, matching trajectorySize's initial value; 10 is not one of the list items.
    trajectoryValue.setValue(String.valueOf(10));
    trajectoryValue.setEditable(true);
    trajectoryValue.getItems().add("100");
    trajectoryValue.getItems().add("1000");
    trajectoryValue.maxWidthProperty().set(80);
    trajectoryValue.prefWidthProperty().set(80);
    
    VTLUtilsDataValidators.attachNumericalValidator(trajectoryValue.getEditor(), 0, 1000, 0, true);

    // Integer.parseInt rejects text with a decimal point, such as "10.5", so that entry leaves
    // trajectorySize unchanged.
    ChangeListener<String> listener3 = (observableValue, oldValue, newValue) -> {
      try {
        trajectorySize.set(Integer.parseInt(newValue));
      } catch (NumberFormatException | IndexOutOfBoundsException e) {
      }
    };

    trajectoryValue.valueProperty().addListener(listener3);
    CheckBox checkBoxTrajectory = new CheckBox();
    // The check box starts unselected, which matches trajectoryOn's initial false.
    trajectoryOn.bind(checkBoxTrajectory.selectedProperty());

    HBox hBox4 = new HBox();
    hBox4.setPadding(new Insets(0, 0, 0, 0));
    hBox4.setAlignment(Pos.CENTER);
    hBox4.getChildren().add(checkBoxTrajectory);
    hBox4.getChildren().add(trajectoryValue);

    HBox vBox4 = new HBox();
    vBox4.setAlignment(Pos.CENTER);

    Label titleView = new Label("Show trajectory? ");

    vBox4.getChildren().add(titleView);
    vBox4.getChildren().add(hBox4);
    
    topToolBar.getChildren().add(vBox4);
    topToolBar.getChildren().add(new Separator(Orientation.VERTICAL));
    
    // 5 --- Color scheme
    
    HBox vBox5 = new HBox();
    vBox5.setAlignment(Pos.CENTER);
    // Items for this button come later through registerViewSubmenu.
    vBox5.getChildren().add(menuButtonViewSettings);
    topToolBar.getChildren().add(vBox5);
    topToolBar.getChildren().add(new Separator(Orientation.VERTICAL));
    
    // 6 - Is the error to be displayed?

    HBox vBox6 = new HBox();
    vBox6.setAlignment(Pos.CENTER);

    Label titleError = new Label("Show particle escape? ");
    CheckBox checkBoxError = new CheckBox();
    checkBoxError.setSelected(true);
    // The box is selected before the bind, so showError stays true when the binding takes over.
    showError.bind(checkBoxError.selectedProperty());

    vBox6.getChildren().add(titleError);
    vBox6.getChildren().add(checkBoxError);

    topToolBar.getChildren().add(vBox6);
    topToolBar.getChildren().add(new Separator(Orientation.VERTICAL));
    
    // At the very end
    for (Node child : topToolBar.getChildren()) {
      // Scaling does not change layout bounds, so the toolbar still reserves each child's full
      // size.
      child.setScaleX(0.75);
      child.setScaleY(0.75);
    }
  }
  
  /**
   * Gives the bottom time pane a thin solid dark grey border.
   */
  private void initializeBorders() {
    Border border = new Border(new BorderStroke(Color.DARKGREY, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(0.5)));
    bottomPane.setBorder(border);
  }
  
  /**
   * Returns the zoom that fits the whole chamber into the scroll pane. The height spans the top
   * chamber, or, with a bottom chamber, from the top chamber's y to the bottom chamber's y plus
   * its height. Four wall thicknesses are added to each dimension, the smaller of the two ratios
   * is used, and 15 percent is kept free. Example: a 400 px width with a wall of 10 gives 440, and
   * an inner width of 880 gives 2.0. A 300 px height gives 340, and an inner height of 510 gives
   * 1.5. The result is 0.85 × 1.5 = 1.275.
   */
  private double calculateOptimalZoom() {
    String namespace = DataStorage.getNamespaceStage(0);
    double experimentWidthUnconverted = (double) expDef.get(namespace, "chamber_top", "width"); 
    double experimentHeightUnconverted;
    
    if (!expDef.hasBottomChamber()) {
      experimentHeightUnconverted = (double) expDef.get(namespace, "chamber_top", "height");
    } else {
      experimentHeightUnconverted = 
        (double) expDef.get(namespace, "chamber_bottom", "y") +
                 (double) expDef.get(namespace, "chamber_bottom", "height") -
        (double) expDef.get(namespace, "chamber_top", "y"); 
    }
    
    double experimentWidth = VTLUtilsLengthConverter.convertMetersToPixels(experimentWidthUnconverted);
    double experimentHeight = VTLUtilsLengthConverter.convertMetersToPixels(experimentHeightUnconverted);
    
    // The scene is laid out first, so the scroll pane has the window's current size. The fit is
    // for its inside without the scroll bars that the old zoom may show. With a zero size the zoom
    // is 0.
    stage.getScene().getRoot().layout();
    double zoomX = (scrollPaneOfCanvas.getWidth() - scrollPaneOfCanvas.snappedLeftInset() - scrollPaneOfCanvas.snappedRightInset()) / (experimentWidth + 4 * UIConfigModules.CHAMBER_WALL_THICKNESS.get());
    double zoomY = (scrollPaneOfCanvas.getHeight() - scrollPaneOfCanvas.snappedTopInset() - scrollPaneOfCanvas.snappedBottomInset()) / (experimentHeight + 4 * UIConfigModules.CHAMBER_WALL_THICKNESS.get());
    return (0.85 * Math.min(zoomX, zoomY));
  }
  
  /**
   * Sets the fitted zoom before the listener is added, so that set does not trigger it. That is
   * why the listener is called once by hand. After this, any change to zoomFactor or the viewport
   * runs updateZoom.
   */
  private void initializeZoom() {
    double zoom = calculateOptimalZoom();
    zoomFactor.set(zoom);
    defaultZoom.set(zoom);
    
    // Listener to update shiftPane size
    ChangeListener<Object> changeListener = (observableValue, number, t1) -> {
      updateZoom();
    };
    changeListener.changed(null, 0, 0);
    zoomFactor.addListener(changeListener);
    scrollPaneOfCanvas.viewportBoundsProperty().addListener(changeListener);
  }
  
  /**
   * Sizes shiftPaneCanvas to the larger of the viewport and the zoomed chamber with four walls,
   * and canvas to the zoomed chamber with two walls, then centres the canvas. Example: viewport
   * 800 wide, zoom 1.5, chamber 400 px, wall 10. The shift pane is max(800, 660) = 800, the canvas
   * is 1.5 × 420 = 630, and translateX is 400 − 315 = 85.
   */
  private void updateZoom() {
    // ChambersTop ---
    String namespace = DataStorage.getNamespaceStage(0);
    double experimentWidthUnconverted = (double) expDef.get(namespace, "chamber_top", "width"); 
    double experimentHeightUnconverted;
    
    if (!expDef.hasBottomChamber()) {
      experimentHeightUnconverted = (double) expDef.get(namespace, "chamber_top", "height");
    } else {
      experimentHeightUnconverted = 
        (double) expDef.get(namespace, "chamber_bottom", "y") +
                 (double) expDef.get(namespace, "chamber_bottom", "height") -
        (double) expDef.get(namespace, "chamber_top", "y"); 
    }

    double experimentWidth = VTLUtilsLengthConverter.convertMetersToPixels(experimentWidthUnconverted);
    double experimentHeight = VTLUtilsLengthConverter.convertMetersToPixels(experimentHeightUnconverted);
    
    shiftPaneCanvas.setMinWidth(Math.max(scrollPaneOfCanvas.getViewportBounds().getWidth(), 
      zoomFactor.get() * (experimentWidth + 4 * UIConfigModules.CHAMBER_WALL_THICKNESS.get())));
    shiftPaneCanvas.setMaxWidth(Math.max(scrollPaneOfCanvas.getViewportBounds().getWidth(), 
      zoomFactor.get() * (experimentWidth + 4 * UIConfigModules.CHAMBER_WALL_THICKNESS.get())));
    shiftPaneCanvas.setPrefWidth(Math.max(scrollPaneOfCanvas.getViewportBounds().getWidth(), 
      zoomFactor.get() * (experimentWidth + 4 * UIConfigModules.CHAMBER_WALL_THICKNESS.get())));
    shiftPaneCanvas.setMinHeight(Math.max(scrollPaneOfCanvas.getViewportBounds().getHeight(), 
      zoomFactor.get() * (experimentHeight + 4 * UIConfigModules.CHAMBER_WALL_THICKNESS.get())));
    shiftPaneCanvas.setMaxHeight(Math.max(scrollPaneOfCanvas.getViewportBounds().getHeight(), 
      zoomFactor.get() * (experimentHeight + 4 * UIConfigModules.CHAMBER_WALL_THICKNESS.get())));
    shiftPaneCanvas.setPrefHeight(Math.max(scrollPaneOfCanvas.getViewportBounds().getHeight(), 
      zoomFactor.get() * (experimentHeight + 4 * UIConfigModules.CHAMBER_WALL_THICKNESS.get())));
    
    canvas.setMinWidth(zoomFactor.get() * (experimentWidth + 2 * UIConfigModules.CHAMBER_WALL_THICKNESS.get()));
    canvas.setMaxWidth(zoomFactor.get() * (experimentWidth + 2 * UIConfigModules.CHAMBER_WALL_THICKNESS.get()));
    canvas.setPrefWidth(zoomFactor.get() * (experimentWidth + 2 * UIConfigModules.CHAMBER_WALL_THICKNESS.get()));
    canvas.setMinHeight(zoomFactor.get() * (experimentHeight + 2 * UIConfigModules.CHAMBER_WALL_THICKNESS.get()));
    canvas.setMaxHeight(zoomFactor.get() * (experimentHeight + 2 * UIConfigModules.CHAMBER_WALL_THICKNESS.get()));
    canvas.setPrefHeight(zoomFactor.get() * (experimentHeight + 2 * UIConfigModules.CHAMBER_WALL_THICKNESS.get()));
    
    // render the panes once so their new layout is applied
    scrollPaneOfCanvas.snapshot(new SnapshotParameters(), new WritableImage(1, 1));
    // Node.snapshot applies CSS and layout to the node before drawing, so the getWidth and
    // getHeight calls below return the sizes just set; a 1 by 1 image keeps the render small.
    canvas.snapshot(new SnapshotParameters(), new WritableImage(1, 1));
    shiftPaneCanvas.snapshot(new SnapshotParameters(), new WritableImage(1, 1));
    
    // Place the chamber in the center of the shiftPane
    canvas.setTranslateX(shiftPaneCanvas.getWidth() / 2 - canvas.getWidth() / 2);
    canvas.setTranslateY(shiftPaneCanvas.getHeight() / 2 - canvas.getHeight() / 2);
  }
  
  /**
   * EXPORTING routines
   */
  private void exportPdf() {
    new ExportPDFWindow(this, snapshotCollector);
  }
  
  /**
   * Captures the whole scene as an RGB image 20 pixels wider and taller than the scene; for
   * example, a 1000 × 700 scene gives a 1020 × 720 image. Scene.snapshot has to run on the FX
   * thread, so callers must be there.
   */
  private BufferedImage makeWindowSnapshot() {
    Scene s = stage.getScene();
    WritableImage writableImage = new WritableImage((int) s.getWidth() + 20, (int) s.getHeight() + 20);
    BufferedImage awtImage = new BufferedImage((int) s.getWidth() + 20, (int) s.getHeight() + 20, BufferedImage.TYPE_INT_RGB);
    s.snapshot(writableImage);
    return SwingFXUtils.fromFXImage(writableImage, awtImage);
  }
  
  /** Shuts down the physics processing */
  public void shutdown(boolean close) {
    // stop physics processing
    physicsWorker.terminate();
    // With close false, only the worker is stopped. The worker checks its flag only between
    // batches of steps, so it may still post one last snapshot after this call.
    if (close) {
      // The playback stops with the window.
      v2TimeViewer.turnOffPlayButton();
      stage.close();
    }
  }

  /**
   * Asks for an AVI file, remembers its folder and creates a tmp folder next to it. A background
   * task then shows a progress popup. Because capturing the scene must happen on the FX thread,
   * the frame loop is posted with Platform.runLater. For each stored snapshot, every view is moved
   * to that frame and the whole window is written as one movie frame. The task returns true as
   * soon as the loop is queued.
   */
  private void exportAVI() {
    File file = VTLUtilsSave.fileChooser(canvas.getScene(), VTLUtilsSave.DEFAULT_SAVE_MOVIE, "Export movie", 
        new FileChooser.ExtensionFilter("avi files (*.avi)", "*.avi"), true);
    
    if (file != null) {
      // Remembered so the next movie export opens in the same folder.
      VTLUtilsSave.DEFAULT_SAVE_MOVIE = file.getParentFile();
      String outputFileDirPath = file.getParentFile().getAbsolutePath();
      File fTmp = new File(
          outputFileDirPath + 
          File.separator + 
          "tmp" + 
          File.separator);
      fTmp.mkdir();
      ProgressPopup progressWindow = 
          new ProgressPopup("Please wait. The move rendering is in progress.\nThe operation may take up to few minutes.");
    
    Task<Boolean> task = new Task<Boolean>() {
      @Override
      public Boolean call() {
        
        try {
          Thread.sleep(100);
        } catch (Exception e) {}
    
        Platform.runLater(() -> {
          // Counted when the loop runs, so snapshots posted by the worker before then are
          // included.
          int numFrames = snapshotCollector.getNumSnapshots();
          
          try {
            AviWriter aviWriter = new AviWriter (file, 2, true);
            
            try {
              // write frames to file
              for (int frame = 0; frame < numFrames; frame++) {
                // update plot display
                notifyFrameChange(frame);
                // write the window image to file
                aviWriter.writeFrame(makeWindowSnapshot());
              }
              
              aviWriter.setFramesPerSecond(20, 1);
              aviWriter.setSamplesPerSecond(1);
            } finally {
              // Closing sits in finally, so the writer is closed even when writing a frame fails;
              // the IOException is then shown in an error alert.
              aviWriter.close();
            }
          } catch (IOException e) {
            e.printStackTrace();
            new Alert(Alert.AlertType.ERROR, "The movie could not be saved: " + e.getMessage()).show();
          }
        });
        
        // return status of operation
        return true;
      }
    };
    
    // Running, failed and succeeded all fire on the FX thread, so the popup is shown and closed
    // there.
    task.setOnRunning(event -> progressWindow.showPopup());
    task.setOnFailed(event -> progressWindow.closePopup());
    task.setOnSucceeded(event -> progressWindow.closePopup());
    
    Thread t = new Thread(task);
    t.start();
    }
  }
  
  /**
   * Writes the current window image as a PNG to the chosen file and remembers its folder. If no
   * file is chosen, nothing happens. A write failure is printed and shown in an error alert.
   */
  private void exportImage() {
    File file = VTLUtilsSave.fileChooser(canvas.getScene(), VTLUtilsSave.DEFAULT_SAVE_EXPERIMENT_PNG, "Export image", 
        new FileChooser.ExtensionFilter ("png files (*.png)", "*.png"), true);
    
    if (file != null) {
      VTLUtilsSave.DEFAULT_SAVE_EXPERIMENT_PNG = file.getParentFile();
      try {
        ImageIO.write(makeWindowSnapshot(), "png", file);
      } catch (IOException ex) {
        ex.printStackTrace();
        new Alert(Alert.AlertType.ERROR, "The image could not be saved: " + ex.getMessage()).show();
      }
    }
  }
  
  /**
   * Opens a large plot viewer and adds it to sceneViews, so it receives snapshot and frame updates
   * like the built-in views.
   */
  private void menuOpenGraphDisplay() {
    PlotViewerBucketLarge controller = new PlotViewerBucketLarge(this, snapshotCollector);
    sceneViews.add(controller);
  }
  
  /**
   * Appends each given item, in order, to the colour-scheme menu button in the toolbar.
   */
  public void registerViewSubmenu(MenuItem... menuItems ) {
    for (MenuItem menuItem : menuItems) {
      menuButtonViewSettings.getItems().add(menuItem);
    }
  }
  
  // register 
  private void registerView(SceneView v) {
    sceneViews.add(v);
  }
  
  // unregister
  @SuppressWarnings("unused")
  private void removeView(SceneView v) {
    sceneViews.remove(v);
  }
  
  // store a snapshot and optionally notify all views
  private void registerSnapshot(Snapshot s, boolean updateUI) {
    // The collector is updated before any view is told, so views that read it in
    // snapshotCollectorUpdated see the new snapshot. The count is set afterwards, and it is set
    // even when updateUI is false.
    snapshotCollector.registerSnapshot(s);
    if (updateUI) {
      for (SceneView v : sceneViews) {
        v.snapshotCollectorUpdated();
      }
    }
    
    // numberOfSnapshots: this triggers further updating (timeViewer)
    numberOfSnapshots.set(snapshotCollector.getNumSnapshots());  
  }
  
  /**
   * Moves every registered view, in registration order, to the given frame; the AVI export calls
   * this for each frame.
   */
  public void notifyFrameChange(int frameID) {
    for (SceneView v : sceneViews) {
      v.visualizationFrameChanged(frameID);
    }
  }
  
  /**
   * Redraws only the geometry and particle viewers at the time viewer's current frame. Both must
   * already exist, which holds once initialize(ExperimentDefinition) has created them.
   */
  public void reloadFrame() {
    sceneGeometryViewer.reloadFrame(v2TimeViewer.getFrame());
    particleViewer.reloadFrame(v2TimeViewer.getFrame());
  }
  
  /**
   * Background loop that advances the physics one visualization interval at a time and hands each
   * snapshot to the FX thread. It stops when terminate has been called or when the engine returns
   * a null snapshot, and then sets terminated.
   */
  class PhysicsWorker implements Runnable {
    // local copy
    private int numStepsPerVisualzation;
    
    private Physics p;
    
    /**
     * volatile, so a terminate call from the FX thread is seen by the loop running on the worker
     * thread.
     */
    private volatile boolean terminating = false;
    private boolean terminated = false;
    
    public PhysicsWorker(Physics p, int numStepsPerVisualzation) {
      this.p = p;
      this.numStepsPerVisualzation = numStepsPerVisualzation;
    }
    
    public boolean isTerminated() {
      return terminated;
    }

    public void terminate() {
      terminating = true;
    }
    
    @Override
    public void run() {
      
      int n;
      while (true) {
        // wind down thread properly
        if (terminating) {
          System.out.println("Terminating the experiment [DONE]");
          break;
        }
        
        // Runs the interval minus one steps without boundary handling, then one step with it. For
        // an interval of 10, that is 9 plain steps and 1 with boundaries. With an interval of 1 or
        // less, only the boundary step runs.
        for (n = 0; n < numStepsPerVisualzation - 1; n++) {
          p.nextStep(false, true); // run forwards, create events, ignore boundaries
        }
        p.nextStep(false, false); // run forwards, create events, process boundaries
        
        // Reads the outer physics field, which initialize passed in as p, so both name the same
        // object.
        final Snapshot s = physics.getSnapshot();
        if (s == null) {
          System.out.println("null snapshot");
          break;
        }
        
        // register snapshot on the FX application thread
        Platform.runLater(() -> {
          registerSnapshot(s, true);
        });

      }
      
      terminated = true;
    }
  }

  /**
   * Returns the definition given to initialize(ExperimentDefinition), or null before that call.
   */
  public ExperimentDefinition getExperimentDefinition() {
    return expDef;
  }

}
