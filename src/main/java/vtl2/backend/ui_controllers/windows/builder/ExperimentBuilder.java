/*
 * Drives the builder window: a zoomable canvas holding a top chamber, a bottom chamber, a
 * connector and particle emitters, a stage timeline, and a tab pane of editors. The editors of
 * stages, components and particles sit in the shared propertyControllers list, each with a stage
 * ID. handleSelectStage unbinds them all, rebinds the editors of the chosen stage and rebuilds
 * that stage's tabs. Canvas mouse events select components or move them through handleDrag and
 * shiftPosition, and any move that checkGlobalLegality rejects is undone. The list is saved to and
 * loaded from a tagged text file, handleRunExperiment turns it into an ExperimentDefinition for a
 * new viewer, and both a new project and a load start with tabulaRasa.
 */
package vtl2.backend.ui_controllers.windows.builder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCharacterCombination;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import vtl2.Main_viewer;
import vtl2.backend.config.uiConfigFonts.UIConfigFonts;
import vtl2.backend.config.uiConfigModules.UIConfigModules;
import vtl2.backend.core.ExperimentDefinition;
import vtl2.backend.core.data_structures.DataStorage;
import vtl2.backend.ui_components.buttons.regularButtons.specialButtons.StageButton;
import vtl2.backend.ui_components.buttons.specialButtons.specialButtons2.ComponentButton;
import vtl2.backend.ui_components.buttons.specialButtons.specialButtons2.ComponentMenuButton;
import vtl2.backend.ui_components.modules.Component;
import vtl2.backend.ui_components.modules.ComponentSelectable;
import vtl2.backend.ui_components.modules.modules.moduleChambers.Chamber;
import vtl2.backend.ui_components.modules.modules.moduleChambers.Chamber1D;
import vtl2.backend.ui_components.modules.modules.moduleChambers.ChamberSimple;
import vtl2.backend.ui_components.modules.modules.moduleChambers.ChamberWithPiston;
import vtl2.backend.ui_components.modules.modules.moduleConnectors.Connector;
import vtl2.backend.ui_components.modules.modules.moduleConnectors.ConnectorComplete;
import vtl2.backend.ui_components.modules.modules.moduleParticleEmitter.ParticleEmitter;
import vtl2.backend.ui_components.special.Ruler;
import vtl2.backend.ui_controllers.panes.builder.builderPanes.TimeViewer;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.PropertyController;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.general.SceneProperties;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.general.StageProperties;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.moduleProperties.ModuleProperties;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.moduleProperties.ParticleEmitterProperties;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.moduleProperties.chamberProperties.Chamber1DProperties;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.moduleProperties.chamberProperties.ChamberProperties;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.moduleProperties.chamberProperties.ChamberSimpleProperties;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.moduleProperties.chamberProperties.ChamberWithPistonProperties;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.moduleProperties.connectorProperties.ConnectorCompleteProperties;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.moduleProperties.connectorProperties.ConnectorProperties;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.particleControllers.ParticleTabController;
import vtl2.backend.ui_controllers.windows.viewer.ExperimentViewer;
import vtl2.backend.utils.VTLUtilsDataValidators;
import vtl2.backend.utils.VTLUtilsLengthConverter;
import vtl2.backend.utils.VTLUtilsSave;
import vtl2.backend.utils.VTLUtilsSettings;

/**
 * Implements EventHandler<Event> so that one object can take the canvas mouse events and the
 * window key events, which handle(Event) then sorts by type.
 */
public class ExperimentBuilder implements EventHandler<Event> {

    /**
     * Tab titles that orderTabs gives fixed places: the first goes before the Scene tab, and the
     * second goes right after the Particles tab.
     */
    private static String TITLE_GLOBAL_TAB = "Global";
    private static String TITLE_STAGE_TAB = "Stage-dependent";

    public ArrayList<ExperimentViewer> viewerArrayList = new ArrayList<>();
    public Stage stage;
    public SceneProperties sceneProperties;
    public ParticleTabController particlesProperties;
    /**
     * Slots for the single top chamber, the bottom chamber and the connector, each null while
     * absent. Many methods test these for null to decide which components exist, and updateMode
     * derives the shared mode from them.
     */
    private Chamber chamber1;
    private Chamber chamber2;
    private Connector connector;

    /**
     * Emitters on the canvas in creation order. While the top chamber is 1D this list is kept to
     * one element by the add handlers and the 1D trimming step.
     */
    private ArrayList<ParticleEmitter> particleEmitters = new ArrayList<>();

    private ArrayList<ParticleTabController.ParticleType> particleTypeControllers = new ArrayList<>();
    private ArrayList<ParticleTabController.Reaction> reactionControllers = new ArrayList<>();

    private ComponentButton addChamberButton1;
    private ComponentButton addChamberWithPistonButton1;
    private ComponentButton addChamber1DButton1;
    private ComponentButton addChamberButton2;
    private ComponentButton addChamberWithPistonButton2;
    private ComponentButton addSimplePistonButton;
    private ComponentButton addParticleEmitterButton;
    /**
     * Editors for stages, chambers, connectors, emitters and particles. Chamber and connector
     * editors exist once per stage, each tied to the ID property of its stage editor. The scene
     * editor is kept outside this list.
     */
    private ArrayList<PropertyController> propertyControllers = new ArrayList<>();

    /**
     * Add buttons grouped by side; removing a 1D top chamber re-enables the bottom group.
     */
    private ArrayList<ComponentButton> chamber1Buttons = new ArrayList<>();
    private ArrayList<ComponentButton> chamber2Buttons = new ArrayList<>();

    /**
     * Stage buttons in the order updateStageButtons lays them out from left to right.
     */
    private ArrayList<StageButton> stageButtons = new ArrayList<>();

    private Text stageTitle;
    public Text stageSubtitle;

    /**
     * Gesture state of the mouse handler: the component under the last press, the position of the
     * last event, and the action code the component reported for that press, with -1 meaning none.
     * Nonzero lastX and lastY mark that a press was recorded, so a following drag may move
     * lastObject.
     */
    private Component lastObject;
    private double lastX;
    private double lastY;
    private int lastAction = -1;
    /**
     * One-based ID of the stage whose editors are bound. It is 0 until the first stage exists, is
     * set to 1 by tabulaRasa, and takes a new stage's ID in handleAddStage.
     */
    private int currentStage = 0;
    /**
     * Number of stages now present. Stage IDs run from 1 to this value, because handleRemoveStage
     * lowers the IDs of later stages by one.
     */
    private final IntegerProperty numOfStages = new SimpleIntegerProperty(0);
    /**
     * Counts the stages created since the last reset and only feeds default names, so the names
     * keep rising after deletions.
     */
    private int numberOfStagesCreated = 0;
    /**
     * Highest emitter ID handed out. New emitters take the next value, and loading raises it to
     * the largest ID read so later emitters stay unique.
     */
    private int numberOfEmittersCreated = 0;

    /**
     * The same property object is handed to every chamber and chamber editor, so a change made by
     * updateMode reaches all of them.
     */
    private final IntegerProperty mode = new SimpleIntegerProperty(Chamber.modeNoChambers); // 0 -> one chamber, 1 -> two chambers, 2-> two chambers and connector

    /**
     * Zoom as a factor, where 1 stands for 100 in the zoom box. It is shared with components,
     * rulers and every meter-to-pixel conversion.
     */
    private final DoubleProperty zoomFactor = new SimpleDoubleProperty(1);
    /**
     * Pixel extent of the setup, bound by updateBounds to chamber properties and read by the
     * rulers and by the canvas size bindings.
     */
    public DoubleProperty[] bounds = new SimpleDoubleProperty[4];

    /**
     * Sum of all stage durations, kept by updateTotalDuration and used to scale the stage buttons.
     */
    private final DoubleProperty totalDuration = new SimpleDoubleProperty(0);
    /**
     * Pixel width available to the stage buttons. updateStageButtons binds it to the window width,
     * and its listener re-lays the buttons whenever it changes.
     */
    private final DoubleProperty widthProperty = new SimpleDoubleProperty(100);
    /**
     * Mirrors the snap check box; handleDrag reads it on each move.
     */
    private boolean snapToGrid = true;
    /**
     * Grid cell in meters; handleDrag converts it to pixels at the current zoom on each call.
     */
    private DoubleProperty snapGridSizeMeters = new SimpleDoubleProperty(0.01);
    /**
     * Drag movement in pixels that has not yet been applied because it has not gone past a whole
     * grid cell.
     */
    private double bufferX;
    private double bufferY;

    /**
     * Pixel offset added to each new emitter and raised by 10 each time, so successive emitters do
     * not land on top of each other; tabulaRasa resets it.
     */
    private double emitterOffset;

    @FXML
    public Button buttonErrorClose;

    @FXML
    public HBox bottomButtonRow;

    @FXML
    public GridPane objectProperties;

    @FXML
    public TabPane propertiesTabPane;

    @FXML
    public Pane stagesPaneHolder;

    public ScrollPane scrollPaneOfCanvas;

    public BorderPane borderPaneOfScrollPaneOfCanvas;

    public AnchorPane canvas;

    @FXML
    public FlowPane modulesTilePane;

    public FlowPane modulesFlowPaneChamber1;
    public FlowPane modulesFlowPaneConnector;
    public FlowPane modulesFlowPaneChamber2;
    public FlowPane modulesFlowPaneParticleEmitter;

    @FXML
    public ToolBar toolBar;

    public HBox topToolBar;

    public ComboBox<String> zoomValue;

    @FXML
    public MenuItem menuItemNewProject;
    @FXML
    public MenuItem menuItemOpenProject;
    @FXML
    public MenuItem menuItemSaveProject;
    @FXML
    public MenuItem menuItemSaveProjectAs;
    @FXML
    public MenuItem menuItemAbout;
    @FXML
    public MenuItem menuItemRunExperiment;
    @FXML
    public MenuItem menuItemClose;

    @FXML
    public Button buttonSaveProject;
    @FXML
    public Button buttonRunProject;

    ArrayList<Line> lineList = new ArrayList<>();

    /**
     * The file last saved or loaded, null for an unsaved experiment. Save writes to it without
     * asking, and both saveToTxt and generateSaveString copy viewer setup lines out of it.
     */
    public File file = null;

    /**
     * Rulers along the top and left of the canvas, built in initializeRulers.
     */
    Ruler rulerTop;
    Ruler rulerLeft;

    /**
     * Menus that hold the top and bottom chamber buttons; updateButtonDisabling switches each menu
     * on or off as a whole.
     */
    ComponentMenuButton componentMenuButtonTop;
    ComponentMenuButton componentMenuButtonBottom;

    TimeViewer timeViewer;

    /**
     * The window is kept because initialize registers key and close-request handlers on it and the
     * file actions change its title.
     */
    public ExperimentBuilder(Stage stage) {
        this.stage = stage;
    }

    @FXML
    public void initialize() {
        // Order matters: initializeBounds fills the bounds array that initializeRulers and
        // initializeCanvas bind to, and initializeModuleButtons creates the buttons that
        // updateButtonDisabling touches before any handler can call it.
        initializeBounds();
        initializeRulers();
        initializeModuleButtons();
        initializeStageBar();
        initializeMouseEventHandlers();
        initializeMenuItems();
        initializeTabPane();
        initializeCanvas();
        initializeSecondaryToolBarTools();
        initializeBorders();
    }


    /**
     * Called at start-up and again by handleNewProject after tabulaRasa has cleared every tab.
     */
    private void initializeTabPane() {
        // The Scene and Particles tabs come first, then a blank disabled tab.
        // updatePropertiesWindow keeps tabs titled empty, Scene or Particles and rebuilds all
        // others, so these three survive stage switches.
        propertiesTabPane.getStylesheets().add("/vtl2/frontend/resources/css/tabPane.css");
        initializeSceneProperty();
        initializeParticlesProperty();
        final Tab tab = new Tab();
        tab.setText("");
        tab.setDisable(true);
        propertiesTabPane.getTabs().add(tab);
    }

    private void initializeRulers() {
        // Both rulers share the zoom factor and the bounds array, so they follow zoom changes and
        // component moves without extra calls.
        rulerTop = new Ruler(Ruler.ORIENTATION_HORIZONTAL, canvas, scrollPaneOfCanvas, zoomFactor, bounds);
        borderPaneOfScrollPaneOfCanvas.setTop(rulerTop);
        rulerLeft = new Ruler(Ruler.ORIENTATION_VERTICAL, canvas, scrollPaneOfCanvas, zoomFactor, bounds);
        borderPaneOfScrollPaneOfCanvas.setLeft(rulerLeft);
    }


    private void initializeCanvas() {
        canvas.setStyle("-fx-background-color: white");
        scrollPaneOfCanvas.setStyle("-fx-background:white;");
        // The canvas fills at least the viewport and grows to the zoomed right/bottom bound plus
        // one zoomed wall thickness, so scrolling reaches the whole setup.
        canvas.minWidthProperty().bind(Bindings.createObjectBinding(() -> {
            return Math.max(
                    scrollPaneOfCanvas.viewportBoundsProperty().get().getWidth(),
                    bounds[2].add(UIConfigModules.CHAMBER_WALL_THICKNESS.multiply(zoomFactor)).get());
        },
                scrollPaneOfCanvas.viewportBoundsProperty(),
                bounds[2],
                zoomFactor
        ));
        canvas.minHeightProperty().bind(Bindings.createObjectBinding(() -> {
            return Math.max(
                    scrollPaneOfCanvas.viewportBoundsProperty().get().getHeight(),
                    bounds[3].add(UIConfigModules.CHAMBER_WALL_THICKNESS.multiply(zoomFactor)).get());
        },
                scrollPaneOfCanvas.viewportBoundsProperty(),
                bounds[3],
                zoomFactor));
    }

    /**
     * Builds the top toolbar: live cursor coordinates in meters, an editable zoom box, and
     * snap-to-grid controls, then shrinks every item to three quarters of its size.
     */
    private void initializeSecondaryToolBarTools() {
        Label labelCursor = new Label("Cursor: ");
        HBox hBox11 = new HBox();
        TextField xCoordinateCursor = new TextField();
        xCoordinateCursor.maxWidthProperty().set(80);
        xCoordinateCursor.prefWidthProperty().set(80);
        xCoordinateCursor.setDisable(true);
        String defaultStyle = xCoordinateCursor.getStyle();
        TextField yCoordinateCursor = new TextField();
        yCoordinateCursor.maxWidthProperty().set(80);
        yCoordinateCursor.prefWidthProperty().set(80);
        yCoordinateCursor.setDisable(true);

        // Three significant digits with ties to even, so a cursor at 0.12345 m reads 0.123.
        MathContext mathContext = new MathContext(3, RoundingMode.HALF_EVEN);
        canvas.setOnMouseEntered(event -> {
            // The disabled coordinate fields are shown at full opacity while the pointer is over
            // the canvas, and they return to their default style, text and cursor when it leaves.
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
        // Shared by move and drag events so the readout keeps updating while a component is
        // dragged; pixel positions are turned into meters at the current zoom.
        EventHandler<MouseEvent> handler = mouseEvent -> {
            xCoordinateCursor.setText("x [m]: " + new BigDecimal(VTLUtilsLengthConverter.convertPixelsToMeters(mouseEvent.getX(), zoomFactor), mathContext).toString());
            yCoordinateCursor.setText("y [m]: " + new BigDecimal(VTLUtilsLengthConverter.convertPixelsToMeters(mouseEvent.getY(), zoomFactor), mathContext).toString());
        };
        canvas.setOnMouseMoved(handler);
        canvas.setOnMouseDragged(handler);
        hBox11.getChildren().add(labelCursor);
        hBox11.getChildren().add(xCoordinateCursor);
        hBox11.getChildren().add(yCoordinateCursor);

        hBox11.setAlignment(Pos.CENTER);
        topToolBar.getChildren().add(hBox11);
        topToolBar.getChildren().add(new Separator(Orientation.VERTICAL));

        Label label = new Label("Zoom [%]: ");
        HBox hBox21 = new HBox();
        zoomValue = new ComboBox<>();
        // Zoom is typed in percent and the listener divides by 100, so 200 gives a zoom factor of
        // 2 and 25 gives 0.25.
        zoomValue.setValue("100");
        zoomValue.setEditable(true);

        zoomValue.getItems().add("25");
        zoomValue.getItems().add("50");
        zoomValue.getItems().add("100");
        zoomValue.getItems().add("200");
        zoomValue.getItems().add("400");

        zoomValue.maxWidthProperty().set(80);
        zoomValue.prefWidthProperty().set(80);

        VTLUtilsDataValidators.attachNumericalValidator(zoomValue.getEditor(), 1, 1000, VTLUtilsDataValidators.VALID_ONLY_NUMBERS, true);// Allow 1% zoom and 1000% zoom
        // Text that does not parse, such as an empty editor, is ignored and the previous zoom
        // factor stays in effect.
        ChangeListener<String> listener = (observableValue, s, t1) -> {
            try{
                zoomFactor.set(Double.parseDouble(zoomValue.getValue())/100);
            } catch (NumberFormatException ignored) {

            }
        };
        // Called once by hand so the zoom factor matches the initial value of 100 before any
        // change event arrives.
        listener.changed(null, zoomValue.getValue(), zoomValue.getValue());
        zoomValue.valueProperty().addListener(listener);
        hBox21.getChildren().add(label);
        hBox21.getChildren().add(zoomValue);
        hBox21.setAlignment(Pos.CENTER);
        topToolBar.getChildren().add(hBox21);
        topToolBar.getChildren().add(new Separator(Orientation.VERTICAL));

        // Snapping
        HBox hBox31 = new HBox();
        hBox31.setAlignment(Pos.CENTER);
        Label label1 = new Label("Snap to grid? ");
        label1.setFont(UIConfigFonts.fontMedium);
        CheckBox cbSnapToGrid = new CheckBox();
        cbSnapToGrid.setSelected(true);
        // The field is written here rather than bound because handleDrag reads it as a plain
        // boolean.
        cbSnapToGrid.selectedProperty().addListener((observable, oldValue, newValue) -> snapToGrid = cbSnapToGrid.isSelected());
        hBox31.getChildren().add(label1);
        hBox31.getChildren().add(cbSnapToGrid);
        HBox hBox32 = new HBox();
        hBox32.setAlignment(Pos.CENTER);
        Label label2 = new Label("Grid size [m]: ");
        label2.setFont(UIConfigFonts.fontMedium);
        // Starts at 0.01 to match the initial snapGridSizeMeters; the field is disabled while
        // snapping is off.
        TextField textField = new TextField("0.01");
        textField.disableProperty().bind(cbSnapToGrid.selectedProperty().not());
        textField.maxWidthProperty().set(40);
        textField.prefWidthProperty().set(40);
        VTLUtilsDataValidators.attachNumericalValidator(textField, 0.001, 0.1, VTLUtilsDataValidators.VALID_ONLY_NUMBERS, true);
        // Unparseable text, such as an empty field while typing, leaves the last valid grid size
        // in place.
        ChangeListener<String> listener2 = (observable, oldValue, newValue) -> {
            try{
                snapGridSizeMeters.set(Double.parseDouble(textField.getText()));
            } catch (NumberFormatException ignored) {

            }
        };
        textField.textProperty().addListener(listener2);
        hBox32.getChildren().add(label2);
        hBox32.getChildren().add(textField);
        topToolBar.getChildren().add(hBox31);
        topToolBar.getChildren().add(new Separator(Orientation.VERTICAL));
        topToolBar.getChildren().add(hBox32);
        topToolBar.getChildren().add(new Separator(Orientation.VERTICAL));
        // Runs after all groups and separators are added, so each of them is scaled.
        for (Node child: topToolBar.getChildren()) {
            child.setScaleX(0.75);
            child.setScaleY(0.75);
        }
    }

    private void initializeModuleButtons() {
        // Each add button calls a handler with the component class and the side it fills. The
        // bottom menu offers no 1D chamber, so a 1D chamber can only be the top one.
        addChamberButton1 = new ComponentButton("Chamber", "Add top chamber without piston", "/vtl2/frontend/resources/components/chamber_simple.png");
        addChamberButton1.getButton().setOnAction(event -> {
            handleAddChamber(ChamberSimple.class, Chamber.sideTopChamber);
        });
        chamber1Buttons.add(addChamberButton1);
        addChamberWithPistonButton1 = new ComponentButton("Chamber &" + System.lineSeparator() + "Piston", "Add top chamber with piston", "/vtl2/frontend/resources/components/chamber_with_piston.png");
        addChamberWithPistonButton1.getButton().setOnAction(event -> {
            handleAddChamber(ChamberWithPiston.class, Chamber.sideTopChamber);
        });
        chamber1Buttons.add(addChamberWithPistonButton1);
        addChamber1DButton1 = new ComponentButton("1D" + System.lineSeparator() + "Chamber", "Add 1D chamber", "/vtl2/frontend/resources/components/chamber_1D.png");
        addChamber1DButton1.getButton().setOnAction(event -> {
            handleAddChamber(Chamber1D.class, Chamber.sideTopChamber);
        });
        chamber1Buttons.add(addChamber1DButton1);
        addChamberButton2 = new ComponentButton("Chamber", "Add bottom chamber without piston", "/vtl2/frontend/resources/components/chamber_simple.png");
        addChamberButton2.getButton().setOnAction(event -> {
            handleAddChamber(ChamberSimple.class, Chamber.sideBottomChamber);
        });
        chamber2Buttons.add(addChamberButton2);
        addChamberWithPistonButton2 = new ComponentButton("Chamber &" + System.lineSeparator() + "Piston", "Add bottom chamber with piston", "/vtl2/frontend/resources/components/chamber_with_piston.png");
        addChamberWithPistonButton2.getButton().setOnAction(event -> {
            handleAddChamber(ChamberWithPiston.class, Chamber.sideBottomChamber);
        });
        chamber2Buttons.add(addChamberWithPistonButton2);
        addSimplePistonButton = new ComponentButton("Connector", "Add connector", "/vtl2/frontend/resources/components/connector.png");
        addSimplePistonButton.getButton().setOnAction(event -> {
            handleAddConnector(ConnectorComplete.class);
        });
        addParticleEmitterButton = new ComponentButton("Particle" + System.lineSeparator() + "emitter", "Add particle emitter", "/vtl2/frontend/resources/components/emitter.png");
        addParticleEmitterButton.getButton().setOnAction(event -> {
            handleAddEmitter();
        });

        // The top and bottom menus group the chamber buttons; only the connector and emitter
        // buttons sit directly on the toolbar.
        componentMenuButtonTop = new ComponentMenuButton("Top" + System.lineSeparator() + "chamber", "Add a top chamber", "/vtl2/frontend/resources/components/chamber_simple.png");
        componentMenuButtonTop.add(addChamberButton1);
        componentMenuButtonTop.add(addChamberWithPistonButton1);
        componentMenuButtonTop.add(addChamber1DButton1);
        componentMenuButtonBottom = new ComponentMenuButton("Bottom" + System.lineSeparator() + "chamber", "Add a bottom chamber", "/vtl2/frontend/resources/components/chamber_simple.png");
        componentMenuButtonBottom.add(addChamberButton2);
        componentMenuButtonBottom.add(addChamberWithPistonButton2);
        toolBar.getItems().add(componentMenuButtonTop);
        toolBar.getItems().add(addSimplePistonButton);
        toolBar.getItems().add(componentMenuButtonBottom);
        toolBar.getItems().add(addParticleEmitterButton);
        // The first two calls use the toolbar width at this moment; the binding then keeps the
        // minimum width five pixels under the toolbar width as it changes.
        addParticleEmitterButton.setMinWidth(toolBar.getWidth()-5);
        addParticleEmitterButton.setMaxWidth(toolBar.getWidth()-5);
        addParticleEmitterButton.minWidthProperty().bind(toolBar.widthProperty().subtract(5));
        // Sets the first enabled state: with no chamber only the top menu and the emitter button
        // are usable.
        updateButtonDisabling();
    }

    // Stage controllers and buttons
    private void initializeStageBar() {
        // The time viewer supplies the pane that holds the stage buttons and the button that
        // creates a new stage.
        timeViewer = new TimeViewer(this);
        stagesPaneHolder.getChildren().add(timeViewer.getRootPane());
        Label labelStages = new Label("Stages: ");
        labelStages.setFont(UIConfigFonts.fontMedium);
        timeViewer.addStageButton.setOnAction(event -> {
            handleAddStage();
        });
        // Width changes, including those from the window binding set in updateStageButtons, re-lay
        // the stage buttons.
        widthProperty.addListener((observable, oldValue, newValue) -> {
            updateStageButtons();
        });
    }

    private void initializeBorders() {
        Border border = new Border(new BorderStroke(Color.DARKGREY, BorderStrokeStyle.SOLID, CornerRadii.EMPTY,
                new BorderWidths(0.5)));
        propertiesTabPane.setBorder(border);
        toolBar.setBorder(border);
        scrollPaneOfCanvas.setBorder(Border.EMPTY);
        bottomButtonRow.setBorder(border);
    }

    private void initializeMouseEventHandlers() {
        // All of these reach handle(Event); keys are caught on the whole window, so the Delete and
        // zoom shortcuts work even when the canvas has no focus.
        canvas.addEventHandler(MouseEvent.MOUSE_CLICKED, this);
        canvas.addEventHandler(MouseEvent.MOUSE_PRESSED, this);
        canvas.addEventHandler(MouseEvent.MOUSE_RELEASED, this);
        canvas.addEventHandler(MouseEvent.MOUSE_DRAGGED, this);
        stage.addEventHandler(KeyEvent.KEY_PRESSED, this);
    }

    private void initializeSceneProperty() {
        // Removing any old Scene tab first lets a file load call this again without a duplicate
        // tab. The scene editor is not added to propertyControllers, so stage selection never
        // binds or unbinds it.
        propertiesTabPane.getTabs().removeIf(x -> x.getText().equals("Scene"));
        sceneProperties = new SceneProperties();
        Tab tab = new Tab("Scene", sceneProperties.getPane());
        // The tab turns half-transparent red while the scene editor reports an error.
        tab.styleProperty().bind(Bindings.createObjectBinding(() -> sceneProperties.error.get() ? "-fx-background-color: rgba(255, 0, 0, .5);" : "", sceneProperties.error));
        propertiesTabPane.getTabs().add(tab);
    }

    private void initializeParticlesProperty() {
        // As with the Scene tab, an old Particles tab is removed first. Unlike the scene editor,
        // this one joins propertyControllers, so stage selection and saveToTxt reach it.
        propertiesTabPane.getTabs().removeIf(x -> x.getText().equals("Particles"));
        particlesProperties = new ParticleTabController();
        propertyControllers.add(particlesProperties);
        Tab tab = new Tab("Particles", particlesProperties.getPane());
        tab.styleProperty().bind(Bindings.createObjectBinding(() -> particlesProperties.error.get() ? "-fx-background-color: rgba(255, 0, 0, .5);" : "", particlesProperties.error));
        propertiesTabPane.getTabs().add(tab);
    }

    // Buttons
    private void initializeMenuItems() {
        // Save file:
        menuItemSaveProject.setOnAction(event -> this.handleSaveFile());
        // Ctrl+S saves, Ctrl+Shift+S saves under a new name, Ctrl+O opens, Ctrl+N starts over and
        // Ctrl+R runs the experiment.
        menuItemSaveProject.setAccelerator(new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN));
        // Save as dialogue:
        menuItemSaveProjectAs.setOnAction(event -> this.handleSaveFileAs());
        menuItemSaveProjectAs.setAccelerator(new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN));

        // Load file:
        menuItemOpenProject.setOnAction(event -> this.handleLoadFile());
        menuItemOpenProject.setAccelerator(new KeyCodeCombination(KeyCode.O, KeyCombination.CONTROL_DOWN));

        menuItemNewProject.setOnAction(event -> this.handleNewProject());
        menuItemNewProject.setAccelerator(new KeyCodeCombination(KeyCode.N, KeyCombination.CONTROL_DOWN));

        menuItemRunExperiment.setOnAction(event -> this.handleRunExperiment());
        menuItemRunExperiment.setAccelerator(new KeyCodeCombination(KeyCode.R, KeyCombination.CONTROL_DOWN));

        menuItemAbout.setOnAction(event -> {
            // The about window is a new separate window built on each click; it holds only a logo
            // and text labels.
            Stage stage = new Stage();
            stage.getIcons().add(new Image("/vtl2/frontend/resources/icons/Logo1.png"));
            VBox vBox = new VBox();
            vBox.setAlignment(Pos.CENTER);
            vBox.setPadding(new Insets(5, 10, 5, 10));
            Image image = new Image("/vtl2/frontend/resources/icons/Logo1.png");
            ImageView imageView = new ImageView(image);
            imageView.setPreserveRatio(true);
            imageView.setFitWidth(200);
            Label title = new Label("ETHermodynamics");
            Label subTitle = new Label("The new way to learn thermodynamics.");
            Label version = new Label("Version 2.0.2 (02/05/2022)");
            Label by = new Label("Developed by Alex Sample, Robin Example and Kim Placeholder");
            Label by2 = new Label("Sample Research Group @ Example University");
            Label by3 = new Label("Generously supported by an Example University Grant");
            Label by4 = new Label("Copyright © 2021 Example University");
            title.setFont(new Font(40));
            subTitle.setFont(new Font(20));
            version.setFont(new Font(15));
            by.setFont(new Font(15));
            by2.setFont(new Font(15));
            by3.setFont(new Font(15));
            by4.setFont(new Font(15));
            vBox.getChildren().add(imageView);

            vBox.getChildren().add(title);
            vBox.getChildren().add(subTitle);
            vBox.getChildren().add(version);
            vBox.getChildren().add(by);
            vBox.getChildren().add(by2);
            vBox.getChildren().add(by3);
            vBox.getChildren().add(by4);

            stage.setScene(new Scene(vBox));
            stage.show();
        });

        menuItemClose.setOnAction(event -> {
            // Quits the whole program after confirmation; any other answer consumes the event and
            // leaves every window open.
            Alert alert = new Alert(Alert.AlertType.NONE, "Are you sure you want to close ETHermodynamics? All unsaved data and running experiments will be lost.", ButtonType.YES, ButtonType.NO);
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == ButtonType.YES) {
                System.exit(0);
            } else {
                event.consume();
            }
        });

        // Confirm before closing the builder window:
        stage.setOnCloseRequest(event -> {
            // Closing only the builder clears the global builder reference, and the program exits
            // when no viewer window is open either.
            Alert alert = new Alert(Alert.AlertType.NONE, "Are you sure you want to close the builder? Any unsaved experiment will be lost.", ButtonType.YES, ButtonType.NO);
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == ButtonType.YES) {
                stage.close();
                VTLUtilsSettings.builder = null; // Delete reference

                // Exit if no window remains open
                if (VTLUtilsSettings.builder == null && VTLUtilsSettings.viewerList.isEmpty()) {
                    System.exit(0);
                }
            } else {
                event.consume();
            }
        });

        buttonSaveProject.setOnAction(event -> handleSaveFile());

        buttonRunProject.setOnAction(event -> handleRunExperiment());
    }

    /**
     * Initialize bounds (used to determine the length of rulers)
     */
    private void initializeBounds() {
        bounds[0] = new SimpleDoubleProperty(); //min x
        bounds[1] = new SimpleDoubleProperty(); //min y
        bounds[2] = new SimpleDoubleProperty(); //max x
        bounds[3] = new SimpleDoubleProperty(); //max y
    }

    /**
     * @param event A generic JavaFX Event
     */
    @Override
    public void handle(Event event) {
        // Mouse events come from the canvas and key events from the window; both are registered
        // with this one handler in initializeMouseEventHandlers.
        if (event instanceof MouseEvent) {
            this.handle((MouseEvent) event);
        }
        if (event instanceof KeyEvent) {
            this.handle((KeyEvent) event);
        }
    }

    /**
     * @param keyEvent A JavaFX KeyEvent
     */
    public void handle(KeyEvent keyEvent) {
        // Delete removes whatever is selected. Removing the top chamber also removes the bottom
        // chamber and the connector, because handleRemoveChamber cascades.
        if (keyEvent.getCode() == KeyCode.DELETE) {
            if (chamber1 != null && chamber1.isSelected()) {
                handleRemoveChamber(1);
            }
            if (chamber2 != null && chamber2.isSelected()) {
                handleRemoveChamber(2);
            }
            if (connector != null && (connector.isSelected() || chamber1.isSelected() || chamber2.isSelected())) {
                handleRemoveConnector();
            }
            // Selected emitters are gathered first and removed in a second pass, because
            // handleRemoveEmitter removes from particleEmitters, and removing inside the first
            // loop would break its iteration.
            ArrayList<ParticleEmitter> emittersToRemove = new ArrayList<>();
            for (ParticleEmitter emitter : particleEmitters) {
                if (emitter.isSelected()) {
                    emittersToRemove.add(emitter);
                }
            }
            for (ParticleEmitter emitter : emittersToRemove) {
                if (emitter.isSelected()) {
                    handleRemoveEmitter(emitter);
                }
            }
        }

        // + and - hotkeys
        if (new KeyCodeCombination(KeyCode.ADD, KeyCombination.CONTROL_DOWN).match(keyEvent) ||
                new KeyCharacterCombination("+", KeyCombination.SHIFT_DOWN, KeyCombination.CONTROL_DOWN).match(keyEvent)) {
            // Ctrl with the keypad plus, or Ctrl+Shift with the plus character, doubles the
            // percent shown in the zoom box, and the minus keys halve it. From 100 the box becomes
            // 200.0, which the zoom listener turns into a factor of 2.
            zoomValue.setValue(String.valueOf(Double.parseDouble(zoomValue.getEditor().getText())*2));
        }
        if (new KeyCodeCombination(KeyCode.SUBTRACT, KeyCombination.CONTROL_DOWN).match(keyEvent) ||
                new KeyCodeCombination(KeyCode.MINUS, KeyCombination.CONTROL_DOWN).match(keyEvent)) {
            zoomValue.setValue(String.valueOf(Double.parseDouble(zoomValue.getEditor().getText())/2));
        }
    }

    /**
     * @param mouseEvent A JavaFX MouseEvent
     */
    public void handle(MouseEvent mouseEvent) {
        if (mouseEvent.getEventType() == MouseEvent.MOUSE_PRESSED) { // If mouse pressed, we update last property
            // A press starts a gesture only on a component. The search walks up from the parent of
            // the node under the pointer to the first ComponentSelectable ancestor and records it
            // together with the action code it reports for this press.
            Node selection = mouseEvent.getPickResult().getIntersectedNode().getParent();
            while (selection != null) {
                if (selection instanceof ComponentSelectable) {
                    ComponentSelectable selectionCasted = (ComponentSelectable) selection;
                    lastAction = selectionCasted.getMouseEventType(mouseEvent);
                    lastObject = (Component) selection;
                    break;
                }
                selection = selection.getParent();
            }
            // A press on empty canvas returns early, so lastX and lastY are not updated for it.
            if (selection == null) {
                return;
            }
        }

        // Each drag event passes only the movement since the previous event: moving from 100 to
        // 104 gives a shift of 4 pixels, and lastX becomes 104 at the end of this method.
        if (lastObject != null && lastX != 0 && lastY != 0 && mouseEvent.getEventType() == MouseEvent.MOUSE_DRAGGED) { // If it has been dragged, we move it again
            double shiftX = mouseEvent.getX() - lastX;
            double shiftY = mouseEvent.getY() - lastY;
            handleDrag(shiftX, shiftY, lastAction, true);
        }

        // A click arrives after its press, so lastObject still holds the component found then.
        if (mouseEvent.getEventType() == MouseEvent.MOUSE_CLICKED) {
            // otherwise mark as un/selected
            if (lastObject instanceof ComponentSelectable) {
                ComponentSelectable tmp = (ComponentSelectable) lastObject;
                // Iff the property is selectable, mark it selected!
                if (lastAction == ComponentSelectable.FUNCTION_NULL) {
                    // Without Shift, every other selectable child of the canvas is deselected
                    // first; with Shift, the click adds to the current selection.
                    if (!mouseEvent.isShiftDown()) {
                        for (Node object: canvas.getChildren()){
                            if (object instanceof  ComponentSelectable && object != tmp) {
                                ( (ComponentSelectable) object).markSelected(false);
                            }
                        }
                    }
                    tmp.markSelected(!tmp.isSelected()); // If it is selected, we mark it unselected or vice versa
                }
                //Switch to proper tab:
                if (lastObject == chamber1) {
                    for (Tab tab: propertiesTabPane.getTabs()) {
                        if (tab.getText().equals("Chamber 1")) {
                            propertiesTabPane.getSelectionModel().select(tab);
                        }
                    }
                }
                if (lastObject == chamber2) {
                    for (Tab tab: propertiesTabPane.getTabs()) {
                        if (tab.getText().equals("Chamber 2")) {
                            propertiesTabPane.getSelectionModel().select(tab);
                        }
                    }
                }
                if (lastObject == connector) {
                    for (Tab tab: propertiesTabPane.getTabs()) {
                        if (tab.getText().equals("Connector")) {
                            propertiesTabPane.getSelectionModel().select(tab);
                        }
                    }
                }
                if (lastObject instanceof ParticleEmitter) {
                    for (Tab tab: propertiesTabPane.getTabs()) {
                        if (tab.getText().equals("Particle emitter " + ((ParticleEmitter) lastObject).getUniqueID())) {
                            propertiesTabPane.getSelectionModel().select(tab);
                        }
                    }
                }
            }
            // In any case, reset the buffer
            lastX = 0;
            lastY = 0;
            lastObject = null;
            lastAction = -1;
        }
        lastX = mouseEvent.getX(); // Always update the last coordinates
        lastY = mouseEvent.getY();
    }

    /**
     * @param chamberType  Type of the chamber we want to add
     * @param chamberSide Chamber side (1 iff top chamber, 2 iff bottom chamber)
     * @param <T>         Tag for the chamber type
     */
    private <T extends Chamber> void handleAddChamber(Class<T> chamberType, int chamberSide) {
        // The defaults depend on the other chamber: a new chamber lines up above or below an
        // existing one, as worked out in initializeChamberCoordinates.
        double[] tmpCoordinates = initializeChamberCoordinates(chamberSide);

        Chamber tmpChamber = null;
        // The class token picks the constructor, and a 1D chamber takes no height. Each chamber
        // gets the shared mode and zoom properties, so later changes to either reach it.
        if (chamberType == ChamberSimple.class) {
            tmpChamber = new ChamberSimple(tmpCoordinates[0], tmpCoordinates[1], tmpCoordinates[2], tmpCoordinates[3], chamberSide, mode, zoomFactor);
        }
        if (chamberType == ChamberWithPiston.class) {
            tmpChamber = new ChamberWithPiston(tmpCoordinates[0], tmpCoordinates[1], tmpCoordinates[2], tmpCoordinates[3], chamberSide, mode, zoomFactor);
        }
        if (chamberType == Chamber1D.class) {
            tmpChamber = new Chamber1D(tmpCoordinates[0], tmpCoordinates[1], tmpCoordinates[2], chamberSide, mode, zoomFactor);
        }
        if (chamberSide == Chamber.sideTopChamber) {
            chamber1 = tmpChamber;
            chamber1.addToCanvas(canvas);
            // The close action is deferred with runLater, so the chamber is removed only after the
            // current button event has finished.
            chamber1.buttonClose.setOnAction(event -> Platform.runLater(() -> handleRemoveChamber(1)));
        } else if (chamberSide == Chamber.sideBottomChamber) {
            chamber2 = tmpChamber;
            chamber2.addToCanvas(canvas);
            chamber2.buttonClose.setOnAction(event -> Platform.runLater(() -> handleRemoveChamber(2)));
        }
        updateButtonDisabling();

        // Switching the top chamber to 1D keeps only the first emitter. handleRemoveEmitter is
        // called on index 1 until one is left, then the list is rebuilt holding that first
        // emitter.
        if (chamberType == Chamber1D.class) { // 1D specific: only 1 particle emitter
            if (particleEmitters.size() > 1) {
                ParticleEmitter obj = particleEmitters.get(0);
                while (particleEmitters.size() > 1) {
                    handleRemoveEmitter(particleEmitters.get(1));
                }
                particleEmitters.clear();
                particleEmitters.add(obj);
            }
        }
        // Now add corresponding properties
        ArrayList<PropertyController> tmpPropertiesArray = new ArrayList<>();
        for (PropertyController propertyController : propertyControllers) {
            if (propertyController instanceof StageProperties) {
                StageProperties stageProperties = (StageProperties) propertyController;
                ChamberProperties tmpProperties = null;
                if (tmpChamber instanceof ChamberSimple) {
                    tmpProperties = new ChamberSimpleProperties((ChamberSimple) tmpChamber, mode, chamberSide, stageProperties.stageIdProperty(), this);
                } else if (tmpChamber instanceof ChamberWithPiston) {
                    tmpProperties = new ChamberWithPistonProperties((ChamberWithPiston) tmpChamber, mode, chamberSide, stageProperties.stageIdProperty(), this);
                } else if (tmpChamber instanceof Chamber1D) {
                    tmpProperties = new Chamber1DProperties((Chamber1D) tmpChamber, mode, chamberSide, stageProperties.stageIdProperty(), this);
                }
                tmpPropertiesArray.add(tmpProperties);
                assert tmpProperties != null;
                // The bind-then-unbind pair leaves every new editor unbound when the loop ends;
                // binding is left to the loop below, which binds only the current stage's chamber
                // editors.
                tmpProperties.bind();
                tmpProperties.unbind();
            }
        }
        propertyControllers.addAll(tmpPropertiesArray);
        for (PropertyController propertyController: propertyControllers) { // Now we host currentStage
            if (propertyController instanceof ChamberProperties) {
                ChamberProperties tmpProperties = (ChamberProperties) propertyController;
                if (tmpProperties.getStageID() == currentStage) {
                    tmpProperties.bind();
                }
            }
        }
        // Reselecting the current stage rebinds its editors and rebuilds the stage tabs, so the
        // new chamber's tab appears at once.
        handleSelectStage(currentStage);
        checkGlobalLegality();
    }

    /**
     * Load path: builds the top or bottom chamber from a stage-one editor read from a file,
     * turning its meters into pixels at the current zoom.
     */
    private void handleAddChamber(ChamberProperties chamberProperties) {
        double[] tmpCoordinates = new double[4];
        tmpCoordinates[0] = VTLUtilsLengthConverter.convertMetersToPixels(chamberProperties.xProperty().get(), zoomProperty());
        tmpCoordinates[1] = VTLUtilsLengthConverter.convertMetersToPixels(chamberProperties.yProperty().get(), zoomProperty());
        tmpCoordinates[2] = VTLUtilsLengthConverter.convertMetersToPixels(chamberProperties.widthProperty().get(), zoomProperty());
        tmpCoordinates[3] = VTLUtilsLengthConverter.convertMetersToPixels(chamberProperties.heightProperty().get(), zoomProperty());

        Chamber tmpChamber = null;
        if (chamberProperties instanceof ChamberSimpleProperties) {
            tmpChamber = new ChamberSimple(tmpCoordinates[0], tmpCoordinates[1], tmpCoordinates[2], tmpCoordinates[3], chamberProperties.getSide(), mode, zoomFactor);
        }
        if (chamberProperties instanceof ChamberWithPistonProperties) {
            tmpChamber = new ChamberWithPiston(tmpCoordinates[0], tmpCoordinates[1], tmpCoordinates[2], tmpCoordinates[3], chamberProperties.getSide(), mode, zoomFactor);
        }
        if (chamberProperties instanceof Chamber1DProperties) {
            tmpChamber = new Chamber1D(tmpCoordinates[0], tmpCoordinates[1], tmpCoordinates[2], chamberProperties.getSide(), mode, zoomFactor);
        }

        if (chamberProperties.getSide() == Chamber.sideTopChamber) {
            chamber1 = tmpChamber;
            chamber1.addToCanvas(canvas);
            // setupChamber then links every loaded editor of this side, across all stages, to the
            // new chamber.
            setupChamber(chamber1, chamberProperties);
            chamber1.buttonClose.setOnAction(event -> Platform.runLater(() -> handleRemoveChamber(1)));
        } else if (chamberProperties.getSide() == Chamber.sideBottomChamber) {
            chamber2 = tmpChamber;
            chamber2.addToCanvas(canvas);
            setupChamber(chamber2, chamberProperties);
            chamber2.buttonClose.setOnAction(event -> Platform.runLater(() -> handleRemoveChamber(2)));
        }
        updateButtonDisabling();
        checkGlobalLegality();

        // Emitters are placed during the read loop of loadFromTxt, before any chamber exists, so
        // the 1D limit in handleAddEmitter cannot apply then; this step trims the list afterwards.
        if (chamberProperties instanceof Chamber1DProperties) { // 1D specific: only 1 particle emitter
            if (particleEmitters.size() > 1) {
                ParticleEmitter obj = particleEmitters.get(0);
                while (particleEmitters.size() > 1) {
                    handleRemoveEmitter(particleEmitters.get(1));
                }
                particleEmitters.clear();
                particleEmitters.add(obj);
            }
        }
    }

    /**
     * @param connectorType Type of connector we want to add
     * @param <T>           Connector type
     */
    private <T extends Connector> void handleAddConnector(Class<T> connectorType) {
        // Needs a top chamber; the connector button is enabled only when both chambers exist. The
        // connector starts at the bottom edge of the top chamber with the same x and width and is
        // twice the configured wall thickness tall.
        double xTmp = chamber1.getX();
        double yTmp = chamber1.getY() + chamber1.getH();
        double widthTmp = chamber1.getW();
        double heightTmp = 2 * UIConfigModules.CHAMBER_WALL_THICKNESS.getValue();
        Connector tmpConnector = null;
        if (connectorType == ConnectorComplete.class) {
            tmpConnector = new ConnectorComplete(xTmp, yTmp, widthTmp, heightTmp, zoomFactor);
        }
        connector = tmpConnector;
        connector.addToCanvas(canvas);
        connector.buttonClose.setOnAction(event -> Platform.runLater(this::handleRemoveConnector));


        // As in handleAddChamber, one editor per stage is collected and added after the loop, and
        // only the current stage's connector editors end up bound.
        ArrayList<PropertyController> tmpPropertiesArray = new ArrayList<>();
        for (PropertyController propertyController : propertyControllers) {
            if (propertyController instanceof StageProperties) {
                StageProperties stageProperties = (StageProperties) propertyController;
                ConnectorProperties tmpProperties = null;
                if (tmpConnector instanceof ConnectorComplete) {
                    tmpProperties = new ConnectorCompleteProperties((ConnectorComplete) tmpConnector, stageProperties.stageIdProperty(), this);
                }
                tmpPropertiesArray.add(tmpProperties);
                assert tmpProperties != null;
                tmpProperties.bind();
                tmpProperties.unbind();
            }
        }
        propertyControllers.addAll(tmpPropertiesArray);
        for (PropertyController propertyController: propertyControllers) { // Now we host currentStage
            if (propertyController instanceof ConnectorProperties) {
                ConnectorProperties tmpProperties = (ConnectorProperties) propertyController;
                if (tmpProperties.getStageID() == currentStage) {
                    tmpProperties.bind();
                }
            }
        }

        updateButtonDisabling();
        // Reselecting the current stage brings up the new Connector tab.
        handleSelectStage(currentStage);
    }

    /**
     * Load path for a connector: the pixel geometry comes from the stage-one editor, and
     * setupConnector links every loaded connector editor to the new connector before it is placed
     * on the canvas.
     */
    private void handleAddConnector(ConnectorProperties connectorProperties) {

        double[] tmpCoordinates = new double[4];
        tmpCoordinates[0] = VTLUtilsLengthConverter.convertMetersToPixels(connectorProperties.xProperty().get(), zoomProperty());
        tmpCoordinates[1] = VTLUtilsLengthConverter.convertMetersToPixels(connectorProperties.yProperty().get(), zoomProperty());
        tmpCoordinates[2] = VTLUtilsLengthConverter.convertMetersToPixels(connectorProperties.widthProperty().get(), zoomProperty());
        tmpCoordinates[3] = VTLUtilsLengthConverter.convertMetersToPixels(connectorProperties.heightProperty().get(), zoomProperty());

        Connector tmpConnector = null;
        if (connectorProperties instanceof ConnectorCompleteProperties) {
            tmpConnector = new ConnectorComplete(tmpCoordinates[0], tmpCoordinates[1], tmpCoordinates[2], tmpCoordinates[3], zoomFactor);
            connector = tmpConnector;
        }
        setupConnector(connector, connectorProperties);

        connector.addToCanvas(canvas);
        connector.buttonClose.setOnAction(event -> Platform.runLater(this::handleRemoveConnector));

        updateButtonDisabling();
    }

    /**
     * handleAddEmitter
     * <p>
     * Adds a particle emitter
     */
    private void handleAddEmitter() {
        // A 1D top chamber holds a single emitter; further requests return before an ID is used
        // up.
        if (chamber1 instanceof Chamber1D && particleEmitters.size() >= 1) {
            return;
        }

        // IDs start at 1 and are not reused, so each tab title "Particle emitter N" stays unique.
        numberOfEmittersCreated += 1;
        ParticleEmitter emitter;

        if (chamber1 != null) {
            // A new emitter starts 5 pixels inside the top chamber's position plus the running
            // offset: for a chamber at (50, 60) the first lands at (55, 65) and the second at (65,
            // 75).
            double x = chamber1.xPropertyCustom().get() + emitterOffset + 5;
            double y = chamber1.yPropertyCustom().get() + emitterOffset + 5;
            emitterOffset = emitterOffset + 10;

            // New particle emitter
            emitter = new ParticleEmitter(x, y, zoomFactor, numberOfEmittersCreated);
        } else {
            // Without a top chamber the configured start point is used with the same cascading
            // offset.
            emitter = new ParticleEmitter(UIConfigModules.INITIAL_X_EMITTER.get() + emitterOffset, UIConfigModules.INITIAL_Y_EMITTER.get() + emitterOffset, zoomFactor, numberOfEmittersCreated);
            emitterOffset = emitterOffset + 10;
        }
        emitter.addToCanvas(canvas);
        emitter.buttonClose.setOnAction(event -> Platform.runLater(() -> handleRemoveEmitter(emitter)));
        particleEmitters.add(emitter);

        // The emitter editor is bound at once and added to the shared list; reselecting the stage
        // then gives it a tab.
        ParticleEmitterProperties tmpProp = new ParticleEmitterProperties(emitter, numberOfEmittersCreated, this);
        tmpProp.bind();
        propertyControllers.add(tmpProp);
        handleSelectStage(currentStage);
        updateButtonDisabling();
    }

    /**
     * Load path: the editor read from the file keeps its own ID, and the emitter is placed from
     * its position in meters.
     */
    private void handleAddEmitter(ParticleEmitterProperties particleEmitterProperties) {
        if (chamber1 instanceof Chamber1D && particleEmitters.size() >= 1) { // Only one particle emitter can exist in 1D
            return;
        }

        ParticleEmitter emitter = new ParticleEmitter(
                VTLUtilsLengthConverter.convertMetersToPixels(particleEmitterProperties.xProperty().get(), zoomProperty()),
                VTLUtilsLengthConverter.convertMetersToPixels(particleEmitterProperties.yProperty().get(), zoomProperty()),
                zoomFactor,
                particleEmitterProperties.getUniqueID());
        // The counter continues after the highest loaded ID, so emitters added later get new
        // unique IDs.
        numberOfEmittersCreated = Math.max(numberOfEmittersCreated, particleEmitterProperties.getUniqueID());
        emitter.addToCanvas(canvas);
        emitter.buttonClose.setOnAction(event -> Platform.runLater(() -> handleRemoveEmitter(emitter)));
        particleEmitters.add(emitter);
        propertyControllers.add(particleEmitterProperties);
        particleEmitterProperties.setUpFromFile(emitter);
        updateButtonDisabling();
    }


    /**
     * Requires a selected tab, whose title is read so the same tab can be selected again
     * afterwards. The new stage is appended with the next ID and becomes current.
     */
    public void handleAddStage() {
        String selectedTabString = propertiesTabPane.getSelectionModel().getSelectedItem().getText();
        numOfStages.setValue(numOfStages.getValue() + 1);
        numberOfStagesCreated += 1;
        currentStage = numOfStages.get();

        // The name uses the creation counter, not the ID: after making three stages and deleting
        // one, the next one is named "Default stage 4" and gets ID 3.
        StageProperties tmpPropStage = new StageProperties(this, "Default stage " + numberOfStagesCreated, numOfStages.get());

        // Any duration change refreshes the total and the button widths.
        tmpPropStage.durationProperty().addListener((observable, oldValue, newValue) -> {
            updateTotalDuration();
            updateStageButtons();
        });
        propertyControllers.add(tmpPropStage);
        // Add corresponding properties:
        ChamberProperties tmpChamberProperties = null;
        // For each chamber, the new editor copies the editor of the previous stage, one ID lower,
        // so a new stage starts from where the last one ended. If several match, the last one
        // found is copied; if none does, the new editor keeps its own defaults.
        for (Chamber ch: new Chamber[] {chamber1, chamber2}) {
            PropertyController lastController = null;
            if (ch != null) {
                for (PropertyController propertyController : propertyControllers) {
                    if (propertyController.getTargetObject() == ch && propertyController.getStageID() == tmpPropStage.stageIdProperty().get() - 1) {
                        lastController = propertyController;
                    }
                }
                // The side follows from which slot holds the chamber.
                int side = ch == chamber1 ? Chamber.sideTopChamber : Chamber.sideBottomChamber;
                if (ch instanceof ChamberSimple) {
                    tmpChamberProperties = new ChamberSimpleProperties((ChamberSimple) ch, mode, side, tmpPropStage.stageIdProperty(), this);
                    if (lastController != null) {
                        tmpChamberProperties.copyProperty(lastController);
                    }
                }
                if (ch instanceof ChamberWithPiston) {
                    tmpChamberProperties = new ChamberWithPistonProperties((ChamberWithPiston) ch, mode, side, tmpPropStage.stageIdProperty(), this);
                    if (lastController != null) {
                        tmpChamberProperties.copyProperty(lastController);
                    }
                }
                if (ch instanceof Chamber1D) {
                    tmpChamberProperties = new Chamber1DProperties((Chamber1D) ch, mode, side, tmpPropStage.stageIdProperty(), this);
                    if (lastController != null) {
                        tmpChamberProperties.copyProperty(lastController);
                    }
                }
                propertyControllers.add(tmpChamberProperties);
            }
        }
        // The connector copies its previous-stage editor in the same way; currentStage already
        // equals the new ID here, so currentStage - 1 is the previous stage.
        ConnectorProperties tmpConnectorProperties = null;
        if (connector != null) {
            PropertyController lastController = null;
            for (PropertyController propertyController : propertyControllers) {
                if (propertyController.getTargetObject() == connector && propertyController.getStageID() == currentStage - 1) {
                    lastController = propertyController;
                }
            }
            if (connector instanceof ConnectorComplete) {
                tmpConnectorProperties = new ConnectorCompleteProperties((ConnectorComplete) connector, tmpPropStage.stageIdProperty(), this);
                tmpConnectorProperties.copyProperty(lastController);
            }
            propertyControllers.add(tmpConnectorProperties);
        }

        // Add buttons
        StageButton button = new StageButton(tmpPropStage.nameProperty(), tmpPropStage.stageIdProperty());

        // An event filter sees the click in the capture phase, before any child node of the button
        // can consume it.
        button.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            handleSelectStage(button.stageID.get());
        });
        // The close button removes the stage's editors and lowers later stage IDs, then drops this
        // button from the pane and the list. The ID is read at click time because earlier removals
        // may have lowered it.
        button.buttonClose.setOnAction(event -> {
            event.consume();
            handleRemoveStage(button.stageID.get());
            timeViewer.stagesPane.getChildren().remove(button);
            stageButtons.remove(button);
        });
        // The button joins both the pane and stageButtons, and updateStageButtons positions
        // buttons from that list.
        timeViewer.stagesPane.getChildren().add(button);
        stageButtons.add(button);
        handleSelectStage(currentStage);

        // Stage tabs are titled "Stage N", so if a stage tab was selected before, the stage tab of
        // the new stage is selected instead.
        for (Tab tab: propertiesTabPane.getTabs()) {
            if (tab.getText().equals(selectedTabString)) {
                propertiesTabPane.getSelectionModel().select(tab);
            }
            if (tab.getText().contains("Stage ") && selectedTabString.contains("Stage ")) {
                propertiesTabPane.getSelectionModel().select(tab);
            }
        }

        updateStageButtons();
    }

    /**
     * Sums the durations of all stage editors; with no stage the total is 0.
     */
    private void updateTotalDuration() {
        double sum = 0;
        for (PropertyController propertyController : propertyControllers) {
            if (propertyController instanceof StageProperties) {
                sum = sum + ((StageProperties) propertyController).durationProperty().get();
            }
        }
        totalDuration.set(sum);
    }

    private void updateStageButtons() {
        // Update status
        updateTotalDuration();
        // With a single stage every close button is disabled, so the last stage cannot be removed.
        if (numOfStages.get() == 1) {
            for (StageButton stageButton : stageButtons) {
                stageButton.buttonClose.setDisable(true);
            }
        } else {
            for (StageButton stageButton : stageButtons) {
                stageButton.buttonClose.setDisable(false);
            }
        }

        // Needs the canvas to be in a shown window; the binding leaves 128 pixels of the window
        // width to other content.
        widthProperty.bind(canvas.getScene().getWindow().widthProperty().subtract(128));
        // Buttons are laid out left to right in list order, each as wide as its share of the
        // duration. Example: 872 pixels and durations of 2 s and 6 s give 109 pixels per second,
        // so the first button spans 0 to 218 and the second 218 to 872.
        double widthPerDuration = widthProperty.get() / totalDuration.get();
        double runningDuration = 0;
        for (StageButton stageButton : stageButtons) {
            StageProperties stageProperties = null;
            for (PropertyController stagePropertiesTmp : propertyControllers) {
                // The stage editor is found by matching ID; a button whose ID matches none keeps
                // its old place and width.
                if (stagePropertiesTmp instanceof StageProperties && stagePropertiesTmp.stageIdProperty().get() == stageButton.stageID.get()) {
                    stageProperties = (StageProperties) stagePropertiesTmp;
                }
            }
            if (stageProperties != null) {
                stageButton.setLayoutX(runningDuration * widthPerDuration);
                stageButton.setLayoutY(0);
                stageButton.width.set(stageProperties.durationProperty().get() * widthPerDuration);
                runningDuration += stageProperties.durationProperty().get();
                // The label shows the end time of the stage, rounded to three significant digits;
                // the example above gives 2.0 s and 8.0 s.
                stageButton.timeDuration.setText(new BigDecimal(runningDuration).round(new MathContext(3)).doubleValue() + " s");
            }
        }

    }

    /**
     * @param stageProperties Stage properties obtained from loading a file
     */
    private void handleAddStage(StageProperties stageProperties) {
        // Load path: unlike handleAddStage, the editor already carries its ID and settings, no
        // component editors are created, and currentStage is left for the caller to set.
        numOfStages.setValue(numOfStages.getValue() + 1);
        numberOfStagesCreated += 1;
        propertyControllers.add(stageProperties);
        stageProperties.durationProperty().addListener((observable, oldValue, newValue) -> {
            updateTotalDuration();
            updateStageButtons();
        });
        // Copy from stageProperties
        StageButton button = new StageButton(stageProperties.nameProperty(), stageProperties.stageIdProperty());
        button.setOnMouseClicked(event -> {
            handleSelectStage(button.stageID.get());
        });
        button.buttonClose.setOnAction(event -> {
            event.consume();
            handleRemoveStage(button.stageID.get());
            timeViewer.stagesPane.getChildren().remove(button);
            stageButtons.remove(button);
        });
        timeViewer.stagesPane.getChildren().add(button);
        stageButtons.add(button);
        updateStageButtons();
    }

    /**
     * updateButtonDisabling
     * <p>
     * Enables or disables adding of chambers / connectors / particle emitters
     */
    private void updateButtonDisabling() {
        // Allowed components, in order: top chamber, then bottom chamber and connector only when
        // not 1D, with one connector at most. A 1D chamber takes a single emitter.
        addParticleEmitterButton.setDisable(chamber1 instanceof Chamber1D && particleEmitters.size() >= 1);
        if (chamber1 == null) {
            componentMenuButtonTop.setDisable(false);
            componentMenuButtonBottom.setDisable(true);
            addSimplePistonButton.setDisable(true);
        } else {
            componentMenuButtonTop.setDisable(true);
            if (chamber1 instanceof Chamber1D) {
                componentMenuButtonBottom.setDisable(true);
                addSimplePistonButton.setDisable(true);
            } else { // Not a 1D chamber
                if (chamber2 == null) {
                    componentMenuButtonBottom.setDisable(false);
                    addSimplePistonButton.setDisable(true);
                } else {
                    componentMenuButtonBottom.setDisable(true);
                    addSimplePistonButton.setDisable(false);
                    // Disable if a connector already exists
                    if (connector == null) {
                        addSimplePistonButton.setDisable(false);
                    } else {
                        addSimplePistonButton.setDisable(true);
                    }
                }
            }
        }
    }

    /**
     * @param chamberID ID of the chamber we want to remove (1 iff top chamber, 2 iff bottom chamber)
     */
    private void handleRemoveChamber(int chamberID) {
        // Removing a 1D top chamber re-enables the bottom chamber buttons. Every editor targeting
        // the chamber, in any stage, is dropped together with its tab.
        if (chamberID == 1) {
            if (chamber1 instanceof Chamber1D) {
                for (ComponentButton button : chamber2Buttons) {
                    button.setDisable(false);
                }
            }
            chamber1.removeFromCanvas(canvas);
            propertiesTabPane.getTabs().removeIf(x -> x.getText().equals("Chamber 1"));
            propertyControllers.removeIf(x -> x.getTargetObject() == chamber1);
            chamber1 = null;

        }
        if (chamberID == 2) {
            chamber2.removeFromCanvas(canvas);
            propertiesTabPane.getTabs().removeIf(x -> x.getText().equals("Chamber 2"));
            propertyControllers.removeIf(x -> x.getTargetObject() == chamber2);
            chamber2 = null;

        }
        handleSelectStage(currentStage);
        updateButtonDisabling();

        // Bounds are rebound to what remains, and legality is checked again.
        updateBounds();
        checkGlobalLegality();

        // Once the top chamber is gone, the bottom chamber and the connector are removed too, each
        // by a further call; removing the bottom chamber also removes the connector.
        if (chamber2 != null) {
            handleRemoveChamber(2);
        }
        if (connector != null) {
            handleRemoveConnector();
        }
        updateButtonDisabling();
    }

    /**
     * handleRemoveConnector
     * <p>
     * Removes the connector if one exists
     */
    private void handleRemoveConnector() {
        // Needs an existing connector. Its editors of every stage are removed along with the tab.
        connector.removeFromCanvas(canvas);
        propertiesTabPane.getTabs().removeIf(x -> x.getText().equals("Connector"));
        propertyControllers.removeIf(x -> x.getTargetObject() == connector);
        connector = null;

        updateButtonDisabling();
        handleSelectStage(currentStage);
        updateButtonDisabling();
    }

    /**
     * @param emitter Particle emitter to be removed
     */
    private void handleRemoveEmitter(ParticleEmitter emitter) {
        emitter.removeFromCanvas(canvas);
        particleEmitters.remove(emitter);

        // The last editor targeting this emitter is removed; if none matches, removing null leaves
        // the list unchanged.
        PropertyController controllerToRemove = null;
        for (PropertyController controller : propertyControllers) {
            if (controller.getTargetObject() == emitter) {
                controllerToRemove = controller;
            }
        }
        propertyControllers.remove(controllerToRemove);

        handleSelectStage(currentStage);
        updateButtonDisabling();
    }

    /**
     * @param stageID  Id of the stage to be removed
     */
    private void handleRemoveStage(int stageID) {
        // Requires a selected tab. The stage's editors are dropped, except emitter editors, which
        // are kept.
        String selectedTabString = propertiesTabPane.getSelectionModel().getSelectedItem().getText();
        ArrayList<PropertyController> tmpList = new ArrayList<>();
        for (PropertyController propertyController : propertyControllers) {
            if (propertyController.getStageID() == stageID && !(propertyController instanceof ParticleEmitterProperties)) {
                tmpList.add(propertyController);
            }
        }
        propertyControllers.removeAll(tmpList);
        ArrayList<StageButton> tmpList2 = new ArrayList<>();
        for (StageButton stageButton : stageButtons) {
            if (stageButton.stageID.get() == stageID) {
                tmpList2.add(stageButton);
                timeViewer.stagesPane.getChildren().remove(stageButton);
            }
        }
        stageButtons.removeAll(tmpList2);
        // Stage editors with an ID at or above the removed one move down by one: with stages 1, 2
        // and 3, removing 2 turns 3 into 2. Chamber and connector editors were built with a stage
        // editor's ID property.
        for (PropertyController propertyController : propertyControllers) {
            if (propertyController instanceof StageProperties && propertyController.getStageID() >= stageID) {
                propertyController.stageIdProperty().set(propertyController.getStageID() - 1);
            }
        }

        // Removing the current stage falls back to stage 1; removing a stage after the current one
        // needs no new selection.
        if (currentStage == stageID) {
            handleSelectStage(1);
        } else if (currentStage > stageID) {
            // A later current stage stays selected under its new number.
            handleSelectStage(currentStage - 1);
        }

        // The count drops after reselection, then the buttons are laid out again for the new total
        // duration.
        numOfStages.setValue(numOfStages.getValue() - 1);
        updateStageButtons();
        for (Tab tab: propertiesTabPane.getTabs()) {
            if (tab.getText().equals(selectedTabString)) {
                propertiesTabPane.getSelectionModel().select(tab);
            }
            if (tab.getText().contains("Stage ") && selectedTabString.contains("Stage ")) {
                propertiesTabPane.getSelectionModel().select(tab);
            }
        }
    }

    /**
     * @param stage Stage we want to select
     */
    private void handleSelectStage(int stage) {
        // Requires a selected tab; its title is applied again at the end, with stage tabs matched
        // by their common prefix.
        String selectedTabString = propertiesTabPane.getSelectionModel().getSelectedItem().getText();
        for (StageButton stageButton : stageButtons) {
            stageButton.selected.set(false);
            if (stageButton.stageID.get() == stage) {
                stageButton.selected.set(true);
            }
        }
        currentStage = stage;

        // Every editor is unbound before the chosen stage's editors are bound, so no editor of
        // another stage stays bound to the components.
        for (PropertyController propertyController : propertyControllers) {
            propertyController.unbind();
        }

        for (PropertyController propertyController : propertyControllers) {
            if (propertyController.getStageID() == currentStage) {
                propertyController.bind();
            }
        }

        // Tabs are rebuilt for the new stage, and the mode and the components' selection settings
        // follow it.
        updatePropertiesWindow(true);
        updateMode(currentStage);

        for (Tab tab: propertiesTabPane.getTabs()) {
            if (tab.getText().equals(selectedTabString)) {
                propertiesTabPane.getSelectionModel().select(tab);
            }
            if (tab.getText().contains("Stage ") && selectedTabString.contains("Stage ")) {
                propertiesTabPane.getSelectionModel().select(tab);
            }
        }
    }

    /**
     * handleSaveFileAs
     * <p>
     * Handles saving file as ...
     */
    private void handleSaveFileAs() {
        File file = VTLUtilsSave.fileChooser(
                canvas.getScene(),
                VTLUtilsSave.DEFAULT_SAVE_EXPERIMENT,
                "Save experiment",
                new FileChooser.ExtensionFilter("ETHermodynamics experiment file (*.etd)", "*.etd"),
                true);
        if (file != null) {
            // The directory is remembered even if writing then fails; the file field and the title
            // change only after a successful write.
            VTLUtilsSave.DEFAULT_SAVE_EXPERIMENT = file.getParentFile();
            if (saveToTxt(file)) {
                this.file = file;
                stage.setTitle("ETHermodynamics: experiment builder (" + file.getAbsolutePath() + ")");
            }
        }
    }

    /**
     * handleSaveFile
     * <p>
     * Handles saving file
     */
    private void handleSaveFile() {
        if (file == null) { // If file not set, save as ...
            handleSaveFileAs();
        } else {
            // Legacy .vtl files are saved under the same name with the .etd extension; saveToTxt
            // still reads the viewer setups from the .vtl.
            File target = file;
            if (file.getName().endsWith(".vtl")) {
                target = new File(file.getParent(), file.getName().replaceFirst("\\.vtl$", ".etd"));
            }
            // On failure the old file reference stays in place.
            if (saveToTxt(target)) {
                file = target;
            }
        }
    }

    private void handleLoadFile() {
        // Both the current and the legacy extension can be opened; the legacy one is later saved
        // under the current extension by handleSaveFile.
        File file = VTLUtilsSave.fileChooser(
                canvas.getScene(),
                VTLUtilsSave.DEFAULT_SAVE_EXPERIMENT,
                "Load experiment",
                new FileChooser.ExtensionFilter[]{new FileChooser.ExtensionFilter("ETHermodynamics experiment file (*.etd)", "*.etd"),
                        new FileChooser.ExtensionFilter("Legacy ETHermodynamics experiment file (*.vtl)", "*.vtl"),
                        new FileChooser.ExtensionFilter("Both (*.vtl, *.etd)", "*.vtl", "*.etd")},
                false);
        if (file != null) {
            VTLUtilsSave.DEFAULT_SAVE_EXPERIMENT = file.getParentFile();
            // loadFromTxt starts with tabulaRasa, which clears the file field, so the field is set
            // only after loading.
            loadFromTxt(file);
            this.file = file;
            stage.setTitle("ETHermodynamics: experiment builder (" + file.getAbsolutePath() + ")");
        }
    }


    private void handleNewProject() {
        // After the reset, the Scene and Particles tabs must exist before handleAddStage, which
        // reads the selected tab; the new project starts with stage 1 selected.
        tabulaRasa();
        initializeTabPane();
        handleAddStage();
        handleSelectStage(1);
    }

    /**
     * Handle running experiments
     * Concretely: Open new experiment viewer
     */
    private void handleRunExperiment() {
        // Check for errors!
        for (PropertyController propertyController : propertyControllers) {
            // An editor reporting an error, no top chamber, no emitter, or an error in the scene
            // or particles tab stops the run with an error window.
            if (propertyController.error.get() || chamber1 == null || particleEmitters.size() == 0 || sceneProperties.error.get() || particlesProperties.error.get()) {
                // Display error dialogue
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/vtl2/frontend/windows_and_panes/builderWindows/ui_popups/error_popup.fxml"));
                try {
                    Stage stage = new Stage();
                    stage.setTitle("ETHermodynamics: error message");
                    // The popup comes from an FXML file, and its close button is looked up by id
                    // in the loader's namespace.
                    Scene scene = new Scene(fxmlLoader.load());
                    stage.setScene(scene);
                    stage.show();
                    ((Button) fxmlLoader.getNamespace().get("buttonErrorClose")).setOnAction(event -> {
                        stage.close();
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }
        }

        // Create experiment definition
        ExperimentDefinition experimentDefinition = new ExperimentDefinition();
        DataStorage state = experimentDefinition.getInitialState();
        // The origin of the exported coordinates is the top chamber's position minus one zoomed
        // wall thickness, in meters. With the chamber at x 60 pixels, a wall of 10 and zoom 1, the
        // origin lies at 50 pixels.
        double xShift = VTLUtilsLengthConverter.convertPixelsToMeters(chamber1.xPropertyCustom().get() - UIConfigModules.CHAMBER_WALL_THICKNESS.get() * zoomFactor.get(), zoomFactor);
        double yShift = VTLUtilsLengthConverter.convertPixelsToMeters(chamber1.yPropertyCustom().get() - UIConfigModules.CHAMBER_WALL_THICKNESS.get() * zoomFactor.get(), zoomFactor);
        int emitterId = 0;
        // Each editor is written under the namespace of its stage, counted from 0, so stage 1 maps
        // to index 0. Chambers go under chamber_top or chamber_bottom by side, and emitters are
        // numbered in list order.
        for (PropertyController propertyController : propertyControllers) {
            if (propertyController instanceof StageProperties) {
                StageProperties tmp = (StageProperties) propertyController;
                state.addNamespace(DataStorage.getNamespaceStage(tmp.getStageID() - 1 ));
                state.setComponentProperties(DataStorage.getNamespaceStage(tmp.getStageID() - 1 ), "stage", tmp.getState());
            } else if (propertyController instanceof ConnectorProperties) {
                ConnectorProperties tmp = (ConnectorProperties) propertyController;
                state.addNamespace(DataStorage.getNamespaceStage(tmp.getStageID() - 1 ));
                state.setComponentProperties(DataStorage.getNamespaceStage(tmp.getStageID() - 1 ), "connector", tmp.getStateCleaned(xShift, yShift));
            } else if (propertyController instanceof ChamberProperties) {
                ChamberProperties tmp = (ChamberProperties) propertyController;
                state.addNamespace(DataStorage.getNamespaceStage(tmp.getStageID() - 1 ));
                state.setComponentProperties(DataStorage.getNamespaceStage(tmp.getStageID() - 1 ), tmp.getSide() == Chamber.sideTopChamber ? "chamber_top" : "chamber_bottom", tmp.getStateCleaned(xShift, yShift));
            } else if (propertyController instanceof ParticleEmitterProperties) {
                ParticleEmitterProperties tmp = (ParticleEmitterProperties) propertyController;
                state.addNamespace(DataStorage.getNamespaceStage(tmp.getStageID() - 1 ));
                state.setComponentProperties(DataStorage.getNamespaceStage(tmp.getStageID() - 1), DataStorage.getEmitterName(emitterId), tmp.getStateCleaned(xShift, yShift));
                emitterId++;
            }
        }

        // Stages are chained in time: durations of 2 s and 3 s give stage 0 from 0 to 2 s and
        // stage 1 from 2 to 5 s, and 5 s becomes the total.
        double currentTime = 0;
        for (int n = 0; n < experimentDefinition.getNumberOfStages(); n++) {
            // The stage state must hold property_duration as a boxed double, since it is cast
            // here.
            double duration = (double) state.getProperty(DataStorage.getNamespaceStage(n), "stage", "property_duration");
            state.setProperty(DataStorage.getNamespaceStage(n), "stage", "time_start", currentTime);
            state.setProperty(DataStorage.getNamespaceStage(n), "stage", "time_end", currentTime + duration);
            currentTime += duration;
        }
        // Global settings from the Scene tab go into namespace_properties, and the totals computed
        // here are set beside them.
        state.addNamespace("namespace_properties");
        state.setComponentProperties("namespace_properties", "properties_global", sceneProperties.getState());

        state.setProperty("namespace_properties", "properties_global", "total_simulation_time", currentTime);
        // Steps are counted with decimal arithmetic, rounded down: 0.3 s at a step of 0.1 s gives
        // 3, where binary doubles would give 2.9999999999999996 and round down to 2.
        int totalSteps = BigDecimal.valueOf(currentTime).divide(BigDecimal.valueOf(sceneProperties.getTimeStep()), RoundingMode.FLOOR).toBigInteger().intValue();
        state.setProperty("namespace_properties", "properties_global", "total_simulation_steps", totalSteps);
        // The full save text goes into the state, and the path is null for an unsaved experiment.
        state.setProperty("namespace_properties", "properties_global", "save_file", generateSaveString());
        state.setProperty("namespace_properties", "properties_global", "file_path", file != null ? file.getAbsolutePath() : null);
        state.addComponentProperties("namespace_properties", "properties_global", particlesProperties.getState());

        int n = 0;
        // Particle types and reactions are stored under names numbered by list order from 0.
        for (ParticleTabController.ParticleType particleTypeController: particlesProperties.particleTypesList) {
            state.setComponentProperties("namespace_properties", DataStorage.getParticleTypeName(n), particleTypeController.getState());
            n++;
        }

        n = 0;
        for (ParticleTabController.Reaction reactionController: particlesProperties.reactionsList) {
            state.setComponentProperties("namespace_properties", DataStorage.getReactionName(n), reactionController.getState());
            n++;
        }

        // Create visualization states
        int numParticles = 0;
        // Each emitter adds its moles times particles per mole, cut to an integer per emitter: 0.5
        // mol at 1001 per mole gives 500.
        for (PropertyController emitter : propertyControllers) {
            if (emitter instanceof ParticleEmitterProperties) {
                double emitterNumMoles = ((ParticleEmitterProperties) emitter).moleNumberProperty().get();
                numParticles += (int) (sceneProperties.particlesPerMoleProperty().get() * emitterNumMoles);
            }
        }

        // When not all particles are shown, only the given percentage is visualized: 25 percent of
        // 2000 gives 500.
        if (!sceneProperties.visualizeAllProperty().get()) {
            numParticles =(int) ((sceneProperties.visualizationNumberProperty().get()/100.) * numParticles);
        }

        // These settings form their own component under namespace_properties.
        HashMap<String, Object> visualizationProperties = new HashMap<>();
        visualizationProperties.put("num_visualized_particles", numParticles);
        visualizationProperties.put("visualization_per_100", sceneProperties.visualizationNumberProperty().get());
        visualizationProperties.put("visualize_all_particles", sceneProperties.visualizeAllProperty().get());

        // Round visualization interval to nearest integer number of steps, at most the whole run
        int property_visualization_interval = (int) Math.min(totalSteps, Math.round(sceneProperties.snapshotInterval.get() / sceneProperties.timeStep.get()));
        boolean successUpward = false;
        int property_visualization_interval_upward = property_visualization_interval;
        boolean successDownward = false;
        int property_visualization_interval_downward = property_visualization_interval;
        // Two searches for a divisor of totalSteps near the requested interval. The upward search
        // always ends because totalSteps divides itself. The downward search ends at 1 at the
        // latest. The interval is at least 1, as the Scene tab rejects a snapshot interval
        // shorter than one time step. Example: totalSteps 1000 and interval 30 give upward 40
        // and downward 25, so 25 wins as the nearer one.
        while (!successUpward) {
            if (totalSteps % property_visualization_interval_upward == 0) {
                successUpward = true;
            } else {
                property_visualization_interval_upward +=1;
            }
        }
        while (!successDownward) {
            if (totalSteps % property_visualization_interval_downward == 0) {
                successDownward = true;
            } else {
                property_visualization_interval_downward -=1;
            }
        }
        // Ties go to the upward candidate. Both distances are taken as non-negative: upward minus
        // the interval and the interval minus downward.
        int property_visualization_interval_rounded = (property_visualization_interval_upward - property_visualization_interval) <=
                (property_visualization_interval - property_visualization_interval_downward) ?
                property_visualization_interval_upward : property_visualization_interval_downward;

        // Now validate: If the rounded interval is less than half or more than double, keep the original one
        if ((double)property_visualization_interval_rounded/property_visualization_interval < 0.5 ||
                (double)property_visualization_interval_rounded/property_visualization_interval > 2) {
            property_visualization_interval_rounded = property_visualization_interval;
        }

        visualizationProperties.put("property_visualization_interval", property_visualization_interval_rounded);
        // Integer division: 10000 steps at an interval of 25 give 400 snapshots.
        visualizationProperties.put("property_total_visualization_steps", totalSteps / (property_visualization_interval_rounded));
        visualizationProperties.put("comment", sceneProperties.taComment.getText());
        state.setComponentProperties("namespace_properties", "properties_visualization", visualizationProperties);

        // Properly start the viewer
        Platform.runLater(() -> {
            try {
                Main_viewer main_viewer = new Main_viewer();
                main_viewer.start(new Stage(), this);
                main_viewer.getController().initialize(experimentDefinition);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * Writes the experiment to the file; a failure is shown to the user.
     * @return whether the file was written
     */
    private boolean saveToTxt(File file) {

        // Get quantityViewerSettings
        String quantityViewerSettings = "";
        // Viewer setup lines are read from the current file before the target is opened, because
        // the target may be that same file and opening it for writing empties it.
        if ((this.file != null) && (this.file.exists())) {
            StringWriter writer = new StringWriter();
            PrintWriter experimentWriter = new PrintWriter(writer);
            try {
                FileInputStream fileInputStream = new FileInputStream(this.file);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
                String line = bufferedReader.readLine();
                while (line != null) {
                    // Only lines with this exact prefix are kept, each copied whole.
                    if (line.startsWith("#QuantityViewerSetup ::: ")) { // then we add it to the save file
                        experimentWriter.println(line);
                    }
                    line = bufferedReader.readLine();
                }
                quantityViewerSettings = writer.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The same file is read a second time to collect the graph viewer lines.
        String graphViewerSettings = "";
        if ((this.file != null) && (this.file.exists())) {
            StringWriter writer = new StringWriter();
            PrintWriter experimentWriter = new PrintWriter(writer);
            try {
                FileInputStream fileInputStream = new FileInputStream(this.file);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
                String line = bufferedReader.readLine();
                while (line != null) {
                    if (line.startsWith("#GraphViewerSetup ::: ")) { // then we add it to the save file
                        experimentWriter.println(line);
                    }
                    line = bufferedReader.readLine();
                }
                graphViewerSettings = writer.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The writer is closed when the block ends. Blocks are grouped by kind: scene, stages,
        // particles, emitters, chambers and connectors, each group in list order and each block
        // followed by an empty line.
        try (FileWriter experimentFile = new FileWriter(file);
             PrintWriter experimentWriter = new PrintWriter(experimentFile)) {

            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
            LocalDateTime now = LocalDateTime.now();
            // loadFromTxt reads the number after "Version " on this first line and skips the next
            // three lines, so this header must stay four lines long.
            experimentWriter.println("### ETHermodynamics experiment file: Version 1.9");
            experimentWriter.println("### File path:" + file.getAbsolutePath());
            experimentWriter.println("### Created:" + dtf.format(now));
            experimentWriter.println("");
            sceneProperties.saveTxtFile(experimentWriter);
            experimentWriter.println("");
            for (PropertyController propertyController : propertyControllers) {
                if (propertyController instanceof StageProperties) {
                    propertyController.saveTxtFile(experimentWriter);
                    experimentWriter.println("");
                }
            }
            for (PropertyController propertyController : propertyControllers) {
                if (propertyController instanceof ParticleTabController) {
                    propertyController.saveTxtFile(experimentWriter);
                    experimentWriter.println("");
                }
            }
            for (PropertyController propertyController : propertyControllers) {
                if (propertyController instanceof ParticleEmitterProperties) {
                    propertyController.saveTxtFile(experimentWriter);
                    experimentWriter.println("");
                }
            }
            for (PropertyController propertyController : propertyControllers) {
                if (propertyController instanceof ChamberProperties) {
                    propertyController.saveTxtFile(experimentWriter);
                    experimentWriter.println("");
                }
            }
            for (PropertyController propertyController : propertyControllers) {
                if (propertyController instanceof ConnectorProperties) {
                    propertyController.saveTxtFile(experimentWriter);
                    experimentWriter.println("");
                }
            }

            // Save other settings to the file:
            experimentWriter.println(quantityViewerSettings);
            experimentWriter.println(graphViewerSettings);

        } catch (IOException e) {
            e.printStackTrace();
            new Alert(Alert.AlertType.ERROR, "The experiment could not be saved: " + e.getMessage()).show();
            // A failure is shown in an alert and returns false, so callers keep the previous file.
            return false;
        }
        return true;
    }

    /**
     * Builds the same kind of text in memory for the viewer state; the disk is only read, to copy
     * viewer setup lines from the current file.
     */
    private String generateSaveString() {
        StringWriter writer = new StringWriter();
        PrintWriter experimentWriter = new PrintWriter(writer);

        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        experimentWriter.println("### ETHermodynamics experiment file: Version 1.9");
        experimentWriter.println("### File path:" + (file != null ? file.getAbsolutePath() : ""));
        experimentWriter.println("### Created:" + dtf.format(now));
        experimentWriter.println("");
        sceneProperties.saveTxtFile(experimentWriter);
        experimentWriter.println("");
        particlesProperties.saveTxtFile(experimentWriter);
        experimentWriter.println("");
        // Unlike saveToTxt, the other editors are written in list order rather than grouped by
        // kind.
        for (PropertyController propertyController : propertyControllers) {
            // The particles, also in this list, are written once, above.
            if (propertyController != particlesProperties) {
                propertyController.saveTxtFile(experimentWriter);
                experimentWriter.println("");
            }
        }

        // Save other settings to the save string:
        if ((file != null) && (file.exists())) {
            try {
                FileInputStream fileInputStream = new FileInputStream(file);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
                bufferedReader.readLine(); // Header
                bufferedReader.readLine(); // Path
                bufferedReader.readLine(); // Date
                String line = bufferedReader.readLine();
                while (line != null) {
                    if (line.startsWith("#QuantityViewerSetup ::: ")) { // then we add it to the save file
                        experimentWriter.println(line);
                    }
                    if (line.startsWith("#GraphViewerSetup ::: ")) { // then we add it to the save file
                        experimentWriter.println(line);
                    }
                    line = bufferedReader.readLine();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return writer.toString();
    }

    public void loadFromTxt(File file) {
        // Everything is cleared first; the Scene and Particles tabs come back when their blocks
        // are read. A null file leaves the builder cleared and empty.
        tabulaRasa();
        if (file != null) {
            try {
                FileInputStream fileInputStream = new FileInputStream(file);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
                // The header's version number is handed to every block reader.
                double fileVersion = Double.parseDouble(bufferedReader.readLine().split("Version ")[1]); // Dirty, but works
                bufferedReader.readLine(); // Second comment line
                bufferedReader.readLine(); // Third comment line
                bufferedReader.readLine(); // Fourth comment line
                String line = bufferedReader.readLine();
                // First stage
                ChamberProperties chamber1Stage1Properties = null;
                ChamberProperties chamber2Stage1Properties = null;
                ConnectorProperties connectorStage1Properties = null;
                // Each block starts with a tag line, its reader consumes the rest of the block
                // from the shared reader, and one separator line is skipped after it. An empty
                // line where a tag is expected, or the end of the file, ends the loop.
                while (line != null && !line.equals("")) {
                    if (line.equals("<SceneProperties>")) {
                        initializeSceneProperty();
                        sceneProperties.readTxtFile(bufferedReader, this, fileVersion);
                    }
                    if (line.equals("<ParticleProperties>")) {
                        initializeParticlesProperty();
                        particlesProperties.readTxtFile(bufferedReader, this, fileVersion);
                    }
                    if (line.equals("<StageProperties>")) {
                        StageProperties propertyController = new StageProperties();
                        propertyController.readTxtFile(bufferedReader, this, fileVersion);
                        handleAddStage(propertyController);
                    }
                    if (line.equals("<ParticleEmitterProperties>")) {
                        ParticleEmitterProperties propertyController = new ParticleEmitterProperties(this);
                        propertyController.readTxtFile(bufferedReader, this, fileVersion);
                        handleAddEmitter(propertyController);
                    }
                    // Connector and chamber blocks carry a second tag line that picks the concrete
                    // editor.
                    if (line.equals("<ConnectorProperties>")) {
                        String subLine = bufferedReader.readLine();
                        if (subLine.equals("<ConnectorCompleteProperties>")) {
                            ConnectorCompleteProperties propertyController = new ConnectorCompleteProperties();
                            propertyController.readTxtFile(bufferedReader, this, fileVersion);
                            propertyControllers.add(propertyController);
                            if (propertyController.stageIDProperty().get() == 1) {
                                connectorStage1Properties = propertyController;
                            }
                        }
                    }
                    if (line.equals("<ChamberProperties>")) {
                        String subLine = bufferedReader.readLine();
                        ChamberProperties propertyControllerTmp = null;
                        if (subLine.equals("<ChamberSimpleProperties>")) {
                            ChamberSimpleProperties propertyController = new ChamberSimpleProperties();
                            propertyController.readTxtFile(bufferedReader, this, fileVersion);
                            propertyControllers.add(propertyController);
                            propertyControllerTmp = propertyController;
                        }
                        if (subLine.equals("<ChamberWithPistonProperties>")) {
                            ChamberWithPistonProperties propertyController = new ChamberWithPistonProperties();
                            propertyController.readTxtFile(bufferedReader, this, fileVersion);
                            propertyControllers.add(propertyController);
                            propertyControllerTmp = propertyController;
                        }
                        if (subLine.equals("<Chamber1DProperties>")) {
                            Chamber1DProperties propertyController = new Chamber1DProperties();
                            propertyController.readTxtFile(bufferedReader, this, fileVersion);
                            propertyControllers.add(propertyController);
                            propertyControllerTmp = propertyController;
                        }
                        // The chamber's side decides which slot it fills; any side other than top
                        // counts as bottom.
                        if (propertyControllerTmp != null && propertyControllerTmp.getStageID() == 1) {
                            if (propertyControllerTmp.getSide() == Chamber.sideTopChamber) {
                                chamber1Stage1Properties = propertyControllerTmp;
                            } else {
                                chamber2Stage1Properties = propertyControllerTmp;
                            }
                        }
                    }
                    bufferedReader.readLine(); // Skip the separator line after each block
                    line = bufferedReader.readLine();
                }
                // Components are created after every block is read, so the editors of all stages
                // exist for the setup methods to link.
                if (chamber1Stage1Properties != null) {
                    this.handleAddChamber(chamber1Stage1Properties);
                }
                if (chamber2Stage1Properties != null) {
                    this.handleAddChamber(chamber2Stage1Properties);
                }
                if (connectorStage1Properties != null) {
                    this.handleAddConnector(connectorStage1Properties);
                }
                // Stage 1 is selected, then layering is set: each toBack call puts its node at the
                // very back, so the bottom chamber ends lowest, then the top chamber, then the
                // connector, with emitters brought to the front.
                handleSelectStage(1);
                if (connector != null) {
                    connector.toBack();
                }
                if (chamber1 != null) {
                    chamber1.toBack();
                }
                if (chamber2 != null) {
                    chamber2.toBack();
                }
                for (ParticleEmitter particleEmitter : particleEmitters) {
                    particleEmitter.toFront();
                }
                updateBounds();
                checkGlobalLegality();
                orderTabs();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With fullUpdate false nothing happens. Otherwise every tab except the blank, Scene and
     * Particles ones is rebuilt from the editors of the current stage, stage editors titled "Stage
     * N" and the others by their names.
     */
    public void updatePropertiesWindow(boolean fullUpdate) {
        if (fullUpdate) {
            propertiesTabPane.getTabs().removeIf(x -> !x.getText().equals("") && !x.getText().equals("Scene") && !x.getText().equals("Particles"));
            for (PropertyController p : propertyControllers) {
                if (p.getStageID() == currentStage) {
                    if (p instanceof StageProperties) {
                        Tab tab = new Tab("Stage " + p.getStageID(), p.getPane());
                        propertiesTabPane.getTabs().add(tab);
                        // A tab turns half-transparent red while its editor reports an error.
                        tab.styleProperty().bind(Bindings.createObjectBinding(() -> p.error.get() ? " -fx-background-color: rgba(255, 0, 0, .5);" : "", p.error));
                    } else {
                        Tab tab = new Tab(p.getName(), p.getPane());
                        propertiesTabPane.getTabs().add(tab);
                        tab.styleProperty().bind(Bindings.createObjectBinding(() -> p.error.get() ? "-fx-background-color: rgba(255, 0, 0, .5);" : "", p.error));
                    }
                    // Chamber and connector editors of this stage are bound here as well.
                    if (p.getTargetObject() == chamber1 || p.getTargetObject() == chamber2 || p.getTargetObject() == connector) {
                        p.bind();
                    }
                }
                // Editors with stage ID -1 get a tab and are bound in every stage.
                if (p.getStageID() == -1) {
                    Tab tab = new Tab(p.getName(), p.getPane());
                    propertiesTabPane.getTabs().add(tab);
                    p.bind();
                    tab.styleProperty().bind(Bindings.createObjectBinding(() -> p.error.get() ? "-fx-background-color: rgba(255, 0, 0, .5);" : "", p.error));
                }
            }
        }
    }

    /**********************
     * Misc methods needed
     **********************/

    public boolean checkGlobalLegality() {
        // Rules, checked in order, with the first failure returning false: the top chamber leaves
        // room for one zoomed wall on its left and top, so at zoom 2 with a wall of 10 its x and y
        // must be at least 20; the bottom chamber starts below the top chamber's bottom edge; the
        // connector lies below the top chamber's top and above the bottom chamber's bottom; and
        // every module editor passes its own check.
        if (chamber1 != null) {
            if (chamber1.xPropertyCustom().get() < UIConfigModules.CHAMBER_WALL_THICKNESS.multiply(zoomFactor).get()) {
                return false;
            }
            if (chamber1.yPropertyCustom().get() < UIConfigModules.CHAMBER_WALL_THICKNESS.multiply(zoomFactor).get()) {
                return false;
            }
        }
        if (chamber1 != null && chamber2 != null && (chamber2.yPropertyCustom().get() <= chamber1.yPropertyCustom().add(chamber1.heightPropertyCustom()).get())) {
            return false;
        }
        if (connector != null && chamber1 != null && chamber2 != null) {
            if (connector.yPropertyCustom().get() <= chamber1.yPropertyCustom().get()) {
                return false;
            }
            if (connector.yPropertyCustom().get() >= chamber2.yPropertyCustom().add(chamber2.heightPropertyCustom()).get()) {
                return false;
            }
        }
        for (PropertyController propertyController : propertyControllers) {
            if (propertyController instanceof ModuleProperties) { // To get rid of the ParticleProperties
                if (!((ModuleProperties) propertyController).checkLocalLegality()) { // If the property controller is illegal, we return false. Else we keep on iterating
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @param chamberSide Chamber side (1 iff top chamber, 2 iff bottom chamber)
     * @return Default chamber coordinates and dimensions in pixels
     */
    private double[] initializeChamberCoordinates(int chamberSide) {
        // With no other chamber the configured defaults are used. A top chamber added over an
        // existing bottom one takes its x and width and sits two zoomed walls above it. Example:
        // bottom at y 300, wall 10, zoom 1, default height 200 and minimum 50 give a height of
        // max(50, min(200, 260)) = 200 and y = 300 - 200 - 20 = 80.
        double widthTmp = 0;
        double heightTmp = 0;

        double xTmp = 0;
        double yTmp = 0;

        if (chamberSide == Chamber.sideTopChamber) {
            heightTmp = chamber2 != null ? Math.max(UIConfigModules.CHAMBER_MIN_SIZE.getValue(), Math.min(UIConfigModules.INITIAL_HEIGHT.getValue(), chamber2.getY() - 4 * UIConfigModules.CHAMBER_WALL_THICKNESS.getValue() * zoomFactor.get())) : UIConfigModules.INITIAL_HEIGHT.getValue();
            widthTmp = chamber2 != null ? chamber2.getW() : UIConfigModules.INITIAL_WIDTH.getValue();
            yTmp = chamber2 != null ? chamber2.getY() - heightTmp - 2 * UIConfigModules.CHAMBER_WALL_THICKNESS.getValue() * zoomFactor.get() : UIConfigModules.INITIAL_Y.getValue();
            xTmp = chamber2 != null ? chamber2.getX() : UIConfigModules.INITIAL_X.getValue();
        }

        if (chamberSide == Chamber.sideBottomChamber) {
            // Without a top chamber, the bottom one sits below the default top position, with a
            // gap of two walls that is not scaled by zoom.
            double defaultY = UIConfigModules.INITIAL_Y.getValue() + UIConfigModules.INITIAL_HEIGHT.getValue() + 2 * UIConfigModules.CHAMBER_WALL_THICKNESS.getValue();

            // With a top chamber, the height is the larger of the minimum and the default height,
            // and the chamber goes two zoomed walls below it with the same x and width.
            heightTmp = chamber1 != null ? Math.max(UIConfigModules.CHAMBER_MIN_SIZE.getValue(), UIConfigModules.INITIAL_HEIGHT.getValue()) : UIConfigModules.INITIAL_HEIGHT.getValue();
            widthTmp = chamber1 != null ? chamber1.getW() : UIConfigModules.INITIAL_WIDTH.getValue();
            yTmp = chamber1 != null ? chamber1.getY() + chamber1.getH() + 2 * UIConfigModules.CHAMBER_WALL_THICKNESS.getValue() * zoomFactor.get() : defaultY;
            xTmp = chamber1 != null ? chamber1.getX() : UIConfigModules.INITIAL_X.getValue();
        }

        return new double[]{xTmp, yTmp, widthTmp, heightTmp};
    }

    public void handleDrag(double shiftX, double shiftY, int lastAction, boolean keepLeftOvers) {
        // The grid cell is turned into pixels at the current zoom on each call.
        double snapGridSizePixels = VTLUtilsLengthConverter.convertMetersToPixels(snapGridSizeMeters.get(), zoomFactor);
        // Apply translation with snapping:
        if (snapToGrid && keepLeftOvers) {
            // In dragging mode the raw movement builds up in a buffer. The object moves in whole
            // grid steps only once the buffer goes past one grid cell, and the remainder is
            // carried forward. Example: grid 10 px and buffer 23 give remainder 3 (below 5), so
            // the shift is 20 and 3 stays in the buffer. A buffer of 27 gives remainder 7, so the
            // shift rounds up to 30 and -3 stays in the buffer.
            bufferX =  bufferX + shiftX;
            bufferY =  bufferY + shiftY;
            if (Math.abs(bufferX) > snapGridSizePixels) {
                if (bufferX % snapGridSizePixels < snapGridSizePixels/2) {
                    shiftX = bufferX - bufferX%snapGridSizePixels;
                } else {
                    shiftX = bufferX + (snapGridSizePixels - bufferX%snapGridSizePixels);
                }
                bufferX = bufferX - shiftX;
            } else {
                shiftX = 0;
            }
            if (Math.abs(bufferY) > snapGridSizePixels) {
                if (bufferY % snapGridSizePixels < snapGridSizePixels/2) {
                    shiftY = bufferY - bufferY%snapGridSizePixels;
                } else {
                    shiftY = bufferY + (snapGridSizePixels - bufferY%snapGridSizePixels);
                }
                bufferY = bufferY - shiftY;
            } else {
                shiftY = 0;
            }
        }
        // Without the buffer, a single shift is rounded to the nearest whole cell, and anything
        // under half a cell becomes 0. With a 10 pixel grid, 7 and 13 both give 10, and -7 and -13
        // both give -10.
        if (snapToGrid && !keepLeftOvers) {
            if (Math.abs(shiftX) >= snapGridSizePixels/2) {
                if (shiftX > 0) {
                    if (shiftX % snapGridSizePixels < snapGridSizePixels/2) {
                        shiftX = shiftX - shiftX%snapGridSizePixels;
                    } else {
                        shiftX = shiftX + (snapGridSizePixels - shiftX%snapGridSizePixels);
                    }
                } else { // Shift x is negative, so
                    if (shiftX % snapGridSizePixels > -snapGridSizePixels/2) {
                        shiftX = shiftX - shiftX%snapGridSizePixels;
                    } else {
                        shiftX = shiftX - (snapGridSizePixels + shiftX%snapGridSizePixels);
                    }
                }
            } else {
                shiftX = 0;
            }
            if (Math.abs(shiftY) >= snapGridSizePixels/2) {
                if (shiftY > 0) {
                    if (shiftY % snapGridSizePixels < snapGridSizePixels/2) {
                        shiftY = shiftY - shiftY%snapGridSizePixels;
                    } else {
                        shiftY = shiftY + (snapGridSizePixels - shiftY%snapGridSizePixels);
                    }
                } else { // Shift y is negative, so
                    if (shiftY % snapGridSizePixels > -snapGridSizePixels/2) {
                        shiftY = shiftY - shiftY%snapGridSizePixels;
                    } else {
                        shiftY = shiftY - (snapGridSizePixels + shiftY%snapGridSizePixels);
                    }
                }
            } else {
                shiftY = 0;
            }
        }

        // Shifts are applied in meters from here on.
        shiftX = VTLUtilsLengthConverter.convertPixelsToMeters(shiftX, zoomProperty());
        shiftY = VTLUtilsLengthConverter.convertPixelsToMeters(shiftY, zoomProperty());



        // The move is applied and undone at once if it breaks a global rule, so an illegal drag
        // leaves everything where it was.
        shiftPosition(shiftX, shiftY, lastAction);
        if (!checkGlobalLegality()) {
            shiftPosition(-shiftX, -shiftY, lastAction);
        }
        //Now checks for 0-movements:
        if (shiftX == 0) {
            shiftX = VTLUtilsLengthConverter.convertPixelsToMeters(1, zoomProperty());
            shiftPosition(shiftX, 0, lastAction);
            shiftPosition(-shiftX, 0, lastAction);
        }
        if (shiftY == 0) {
            shiftY = VTLUtilsLengthConverter.convertPixelsToMeters(1, zoomProperty());
            shiftPosition(0, shiftY, lastAction);
            shiftPosition(0, -shiftY, lastAction);
        }
        // Bounds are rebound after every drag so the rulers and the canvas size follow.
        updateBounds();
    }

    /**
     * Every module editor receives the move: those of stage 1 through updateStageOne, where
     * emitter editors react only when their emitter is the dragged object; those of the current
     * stage through updateThisStage; and all of them through updateOverAllStages. With stage 1
     * current, a stage-one editor receives all three calls.
     */
    private void shiftPosition(double shiftX, double shiftY, int lastAction) {
        for (PropertyController propertyController : propertyControllers) {
            if (propertyController instanceof ModuleProperties) { // To get rid of the particle properties
                if (propertyController.getStageID() == 1) {
                    // Switch to distinguish between all position and relative
                    if (propertyController instanceof ParticleEmitterProperties) {
                        // If the object of the property is the one that is currently clicked, update
                        if (lastObject == propertyController.getTargetObject()) {
                            ((ModuleProperties) propertyController).updateStageOne(shiftX, shiftY, lastAction);
                        }
                    } else {
                        ((ModuleProperties) propertyController).updateStageOne(shiftX, shiftY, lastAction);
                    }
                }
                if (propertyController.getStageID() == currentStage) {
                    ((ModuleProperties) propertyController).updateThisStage(shiftX, shiftY, lastAction);
                }
                ((ModuleProperties) propertyController).updateOverAllStages(shiftX, shiftY, lastAction);
            }
        }
    }

    /**
     * Derives the shared mode from which components exist, then lets each chamber, the connector
     * and every emitter adjust to the given stage.
     */
    private void updateMode(int currentStage) {
        if (chamber1 != null && chamber2 != null) {
            if (connector == null) {
                mode.set(Chamber.modeTwoChambers);
            } else {
                mode.set(Chamber.modeTwoChambersWithConnector);
                connector.setSelectionProperties(currentStage);
            }
            chamber1.setSelectionProperties(currentStage);
            chamber2.setSelectionProperties(currentStage);
        } else if (chamber1 != null) {
            mode.set(Chamber.modeOneChamber);
            chamber1.setSelectionProperties(currentStage);
        } else if (chamber2 != null) {
            mode.set(Chamber.modeOneChamber);
            chamber2.setSelectionProperties(currentStage);
        }
        for (ParticleEmitter emitter : particleEmitters) {
            emitter.setSelectionProperties(currentStage);
        }
        updateBounds();
    }

    /**
     * Bounds are unbound and zeroed first, so with no chamber they stay at 0. With two chambers
     * the horizontal extent comes from the top chamber, and the vertical extent runs from its top
     * to the bottom chamber's bottom edge.
     */
    private void updateBounds() {
        bounds[0].unbind();
        bounds[1].unbind();
        bounds[2].unbind();
        bounds[3].unbind();
        bounds[0].set(0);
        bounds[1].set(0);
        bounds[2].set(0);
        bounds[3].set(0);

        // A single chamber, top or bottom, spans the bounds by itself.
        if (mode.get() == Chamber.modeOneChamber && chamber1 != null) {
            bounds[0].bind(chamber1.xPropertyCustom());
            bounds[1].bind(chamber1.yPropertyCustom());
            bounds[2].bind(chamber1.xPropertyCustom().add(chamber1.widthPropertyCustom()));
            bounds[3].bind(chamber1.yPropertyCustom().add(chamber1.heightPropertyCustom()));
        }
        if (mode.get() == Chamber.modeOneChamber && chamber2 != null) {
            bounds[0].bind(chamber2.xPropertyCustom());
            bounds[1].bind(chamber2.yPropertyCustom());
            bounds[2].bind(chamber2.xPropertyCustom().add(chamber2.widthPropertyCustom()));
            bounds[3].bind(chamber2.yPropertyCustom().add(chamber2.heightPropertyCustom()));
        }
        if (mode.get() == Chamber.modeTwoChambers || mode.get() == Chamber.modeTwoChambersWithConnector) {
            bounds[0].bind(chamber1.xPropertyCustom());
            bounds[1].bind(chamber1.yPropertyCustom());
            bounds[2].bind(chamber1.xPropertyCustom().add(chamber1.widthPropertyCustom()));
            bounds[3].bind(chamber2.yPropertyCustom().add(chamber2.heightPropertyCustom()));
        }
    }

    /**
     * Resets the builder to empty. The connector goes first, then the chambers, and removing the
     * top chamber also removes the bottom one. The scene and particles editors become null, so a
     * caller must create them again before use, as handleNewProject and loadFromTxt do.
     */
    private void tabulaRasa() {
        if (connector != null) {
            handleRemoveConnector();
        }
        if (chamber1 != null) {
            handleRemoveChamber(1);
        }
        if (chamber2 != null) {
            handleRemoveChamber(2);
        }
        propertiesTabPane.getTabs().clear();
        propertyControllers.clear();
        for (StageButton stageButton : stageButtons) {
            timeViewer.stagesPane.getChildren().remove(stageButton);
        }
        stageButtons.clear();
        for (ParticleEmitter particleEmitter : particleEmitters) {
            particleEmitter.removeFromCanvas(canvas);
        }
        particleEmitters.clear();

        sceneProperties = null;
        particlesProperties = null;
        lastObject = null;
        lastX = 0;
        lastY = 0;
        lastAction = -1;
        currentStage = 1;
        numOfStages.set(0);
        numberOfStagesCreated = 0;
        numberOfEmittersCreated = 0;
        mode.set(Chamber.modeNoChambers);
        file = null;
        emitterOffset = 0;
        // Resetting the zoom box fires its listener, which brings the zoom factor back to 1.
        zoomValue.setValue("100");
        stage.setTitle("ETHermodynamics: experiment builder (new experiment)");
    }


    /**
     * Returns a snapshot of the four bounds in the order min x, min y, max x, max y.
     */
    public double[] getBounds() {
        double[] boundsOut = new double[4];
        boundsOut[0] = bounds[0].get();
        boundsOut[1] = bounds[1].get();
        boundsOut[2] = bounds[2].get();
        boundsOut[3] = bounds[3].get();
        return boundsOut;
    }

    /**
     * @param chamber Chamber of which the properties should be set
     * @param chamberProperties Corresponding chamberProperties
     */
    private void setupChamber(Chamber chamber, ChamberProperties chamberProperties) {

        // Links every chamber editor on the same side as the given one to the new chamber, passing
        // the ID property of the stage editor with the matching ID. The type of the given editor
        // decides the cast, so every editor on one side is taken to share that type.
        for (PropertyController propertyController: propertyControllers) {

            if (propertyController instanceof ChamberProperties) {
                StageProperties stageProperties = null;
                for (PropertyController propertyController2 : propertyControllers) {
                    if (propertyController2 instanceof StageProperties && propertyController2.getStageID() == propertyController.getStageID()) {
                        stageProperties = (StageProperties) propertyController2;
                        if (((ChamberProperties) propertyController).getSide() == chamberProperties.getSide()) {
                            if (chamberProperties instanceof ChamberSimpleProperties) {
                                ((ChamberSimpleProperties) propertyController).setUpFromFile((ChamberSimple) chamber, mode, stageProperties.stageIdProperty());
                            }
                            if (chamberProperties instanceof ChamberWithPistonProperties) {
                                ((ChamberWithPistonProperties) propertyController).setUpFromFile((ChamberWithPiston) chamber, mode, stageProperties.stageIdProperty());
                            }
                            if (chamberProperties instanceof Chamber1DProperties) {
                                ((Chamber1DProperties) propertyController).setUpFromFile((Chamber1D) chamber, mode, stageProperties.stageIdProperty());
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * @param connector Connector of which the properties should be set
     * @param connectorProperties Corresponding connectorProperties
     */
    private void setupConnector(Connector connector, ConnectorProperties connectorProperties) {

        // Links every connector editor to the new connector, using the ID property of the last
        // stage editor whose ID matches.
        for (PropertyController propertyController: propertyControllers) {
            if (propertyController instanceof ConnectorProperties) {
                StageProperties stageProperties = null;
                for (PropertyController propertyController2 : propertyControllers) {
                    if (propertyController2 instanceof StageProperties && propertyController2.getStageID() == propertyController.getStageID()) {
                        stageProperties = (StageProperties) propertyController2;
                    }
                }
                if (connectorProperties instanceof ConnectorCompleteProperties) {
                    ((ConnectorCompleteProperties) propertyController).setUpFromFile((ConnectorComplete) connector, stageProperties.stageIdProperty());
                }
            }
        }
    }

    /**
     * Reorders the tabs: the Global tab, Scene, Particles and the Stage-dependent tab come first,
     * then every other tab in its current order.
     */
    private void orderTabs() {
        List<Tab> tabs = new ArrayList<>();
        for (Tab tab: propertiesTabPane.getTabs()) {
            if (tab.getText().equals(TITLE_GLOBAL_TAB)) {
                tabs.add(tab);
            }
        }
        for (Tab tab: propertiesTabPane.getTabs()) {
            if (tab.getText().equals("Scene")) {
                tabs.add(tab);
            }
        }
        for (Tab tab: propertiesTabPane.getTabs()) {
            if (tab.getText().equals("Particles")) {
                tabs.add(tab);
            }
        }
        for (Tab tab: propertiesTabPane.getTabs()) {
            if (tab.getText().equals(TITLE_STAGE_TAB)) {
                tabs.add(tab);
            }
        }
        for (Tab tab: propertiesTabPane.getTabs()) {
            if (!tabs.contains(tab)) {
                tabs.add(tab);
            }
        }
        propertiesTabPane.getTabs().clear();
        propertiesTabPane.getTabs().setAll(tabs);
    }

    /**
     * Returns the shared zoom property itself, so callers can bind to it or pass it to length
     * conversions.
     */
    public DoubleProperty zoomProperty() {
        return zoomFactor;
    }
}
