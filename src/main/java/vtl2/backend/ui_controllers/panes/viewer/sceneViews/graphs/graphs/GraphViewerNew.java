/*
 * Plots one numeric snapshot property against another, or against time, as a JavaFX line chart
 * with one clickable point per snapshot in the snapshot collector. Axis choices come from menus
 * built from the first snapshot's data storage and from preset favourites. Each choice goes
 * through addMenuItemHandler, which picks the raw ("_dt") or binned key for the current collection
 * mode, stores the path and calls initialize to rebuild the chart. The constructor builds only
 * menus, so initialize or specifyAxes must run before the update, frame and tracker methods, which
 * use the series it creates. The inner chart subclass draws dashed stage-start lines.
 */
package vtl2.backend.ui_controllers.panes.viewer.sceneViews.graphs.graphs;

import java.util.Comparator;
import java.util.Objects;
import java.util.TreeSet;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.chart.Axis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

import vtl2.backend.config.uiConfigFonts.UIConfigFonts;
import vtl2.backend.core.ExperimentDefinition;
import vtl2.backend.core.SnapshotCollector;
import vtl2.backend.core.data_structures.DataStorage;
import vtl2.backend.core.data_structures.Snapshot;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.graphs.PlotView;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.graphs.PlotViewer;
import vtl2.backend.ui_controllers.windows.viewer.ExperimentViewer;
import vtl2.backend.utils.VTLUtilsPlots;
import vtl2.backend.utils.VTLUtilsSave;

public class GraphViewerNew extends PlotView {

    /**
     * Options host for the smoothing toggle, favourites and axis menus; may be null, in which case
     * none of those are added.
     */
    PlotViewer plotViewer;

    /**
     * Property path as namespace, sub-namespace and property name; null means the x axis shows
     * time.
     */
    public String[] propertyX = null;
    /**
     * Y property path; the same null-means-time rule applies.
     */
    public String[] propertyY = new String[]{"namespace_physics", "chamber_top", "particle_temperature"};

    public Pane chartPane = new Pane();
    /**
     * Replaced by a new instance on every initialize call; null until the first call.
     */
    public LineChartWithMarkers<Number, Number> chart;
    /**
     * Both axes are created once and handed to every rebuilt chart, so axis settings outlive a
     * rebuild.
     */
    final NumberAxis xAxis = new NumberAxis();
    final NumberAxis yAxis = new NumberAxis();
    /**
     * The single series of the current chart; point i belongs to snapshot i, which
     * visualizationFrameChanged relies on.
     */
    private XYChart.Series<Number, Number> series;

    public final String xAxisLabel = "x-Axis property";
    public final String yAxisLabel = "y-Axis property";

    /**
     * Both fields are overwritten with Menu instances in initializeUI, so these initial items are
     * never shown.
     */
    public MenuItem menuItemXAxis = new MenuItem(xAxisLabel);
    public MenuItem menuItemYAxis = new MenuItem(xAxisLabel);

    /**
     * Index of the currently highlighted point, so the next frame change can restore its normal
     * look.
     */
    int frameIDold = 0;

    /**
     * Snapshot count at the last full formatting pass.
     */
    private int lastFormatting = 0;

    ExperimentDefinition expDef;

    // collection modes
    public static final int COLLECTION_MODE_BINNING = 0;
    public static final int COLLECTION_MODE_RAW = 1;

    /**
     * Starts as binning, matching the "Smooth data" item that initializeUI checks.
     */
    private int collectionMode = 0;


    /**
     * Builds the menus and attaches the empty chart pane to rootPane; the chart is not drawn until
     * initialize is called.
     */
    public GraphViewerNew(ExperimentViewer controller,
                          SnapshotCollector snapshotCollector,
                          Pane rootPane,
                          PlotViewer plotViewer) {
        super(controller, snapshotCollector, rootPane);
        this.plotViewer = plotViewer;
        expDef = controller.getExperimentDefinition();

        initializeUI();
    }

    /**
     * Adds the option controls to plotViewer when it exists, then always attaches chartPane so
     * later rebuilds have a place to draw.
     */
    private void initializeUI() {

        // Menu extends MenuItem, so the fields can hold these full axis submenus.
        menuItemXAxis = initializeMenu(xAxisLabel);
        menuItemYAxis = initializeMenu(yAxisLabel);

        if (plotViewer != null) {

            CheckMenuItem menuItemSmooth = new CheckMenuItem("Smooth data");
            plotViewer.menuButtonOptions.getItems().add(menuItemSmooth);
            menuItemSmooth.setSelected(true);
            menuItemSmooth.setOnAction(e -> {
                // Checked means binning; the handler then reapplies both current axes so they
                // switch between base and "_dt" keys.
                collectionMode = menuItemSmooth.isSelected() ? COLLECTION_MODE_BINNING : COLLECTION_MODE_RAW;
                addMenuItemHandler();
            });


            // Each preset sets the x axis first and the y axis second; every call rebuilds the
            // chart, so one click rebuilds it twice.
            Menu favourites = new Menu("Favourites");

            // Exactly one of the two following blocks runs: four top-chamber presets without a
            // bottom chamber, eight labelled presets with one.
            if (!expDef.hasBottomChamber()) {
                MenuItem menuItemPV = new MenuItem("pV plot");
                menuItemPV.setOnAction(event -> {
                    addMenuItemHandler(new String[]{"namespace_physics", "chamber_top", "property_volume"}, xAxisLabel);
                    addMenuItemHandler(new String[]{"namespace_physics", "chamber_top", "internal_pressure"}, yAxisLabel);
                });
                favourites.getItems().add(menuItemPV);

                MenuItem menuItemTTime = new MenuItem("T-time plot");
                menuItemTTime.setOnAction(event -> {
                    // A null path selects time for the axis.
                    addMenuItemHandler(null, xAxisLabel);
                    addMenuItemHandler(new String[]{"namespace_physics", "chamber_top", "particle_temperature"}, yAxisLabel);
                });
                favourites.getItems().add(menuItemTTime);


                MenuItem menuItemVTime = new MenuItem("V-time plot");
                menuItemVTime.setOnAction(event -> {
                    addMenuItemHandler(null, xAxisLabel);
                    addMenuItemHandler(new String[]{"namespace_physics", "chamber_top", "property_volume"}, yAxisLabel);
                });
                favourites.getItems().add(menuItemVTime);

                MenuItem menuItemPTime = new MenuItem("p-time plot");
                menuItemPTime.setOnAction(event -> {
                    addMenuItemHandler(null, xAxisLabel);
                    addMenuItemHandler(new String[]{"namespace_physics", "chamber_top", "internal_pressure"}, yAxisLabel);
                });
                favourites.getItems().add(menuItemPTime);
            }


            if (expDef.hasBottomChamber()) {
                MenuItem menuItemPV = new MenuItem("Top chamber: pV plot");
                menuItemPV.setOnAction(event -> {
                    addMenuItemHandler(new String[]{"namespace_physics", "chamber_top", "property_volume"}, xAxisLabel);
                    addMenuItemHandler(new String[]{"namespace_physics", "chamber_top", "internal_pressure"}, yAxisLabel);
                });
                favourites.getItems().add(menuItemPV);

                MenuItem menuItemTTime = new MenuItem("Top chamber: T-time plot");
                menuItemTTime.setOnAction(event -> {
                    addMenuItemHandler(null, xAxisLabel);
                    addMenuItemHandler(new String[]{"namespace_physics", "chamber_top", "particle_temperature"}, yAxisLabel);
                });
                favourites.getItems().add(menuItemTTime);


                MenuItem menuItemVTime = new MenuItem("Top chamber: V-time plot");
                menuItemVTime.setOnAction(event -> {
                    addMenuItemHandler(null, xAxisLabel);
                    addMenuItemHandler(new String[]{"namespace_physics", "chamber_top", "property_volume"}, yAxisLabel);
                });
                favourites.getItems().add(menuItemVTime);

                MenuItem menuItemPTime = new MenuItem("Top chamber: p-time plot");
                menuItemPTime.setOnAction(event -> {
                    addMenuItemHandler(null, xAxisLabel);
                    addMenuItemHandler(new String[]{"namespace_physics", "chamber_top", "internal_pressure"}, yAxisLabel);
                });
                favourites.getItems().add(menuItemPTime);



                // The same four presets, built on the "chamber_bottom" sub-namespace.
                MenuItem menuItemPVBot = new MenuItem("Bottom chamber: pV plot");
                menuItemPVBot.setOnAction(event -> {
                    addMenuItemHandler(new String[]{"namespace_physics", "chamber_bottom", "property_volume"}, xAxisLabel);
                    addMenuItemHandler(new String[]{"namespace_physics", "chamber_bottom", "internal_pressure"}, yAxisLabel);
                });
                favourites.getItems().add(menuItemPVBot);

                MenuItem menuItemTTimeBot = new MenuItem("Bottom chamber: T-time plot");
                menuItemTTimeBot.setOnAction(event -> {
                    addMenuItemHandler(null, xAxisLabel);
                    addMenuItemHandler(new String[]{"namespace_physics", "chamber_bottom", "particle_temperature"}, yAxisLabel);
                });
                favourites.getItems().add(menuItemTTimeBot);


                MenuItem menuItemVTimeBot = new MenuItem("Bottom chamber: V-time plot");
                menuItemVTimeBot.setOnAction(event -> {
                    addMenuItemHandler(null, xAxisLabel);
                    addMenuItemHandler(new String[]{"namespace_physics", "chamber_bottom", "property_volume"}, yAxisLabel);
                });
                favourites.getItems().add(menuItemVTimeBot);

                MenuItem menuItemPTimeBot = new MenuItem("Bottom chamber: p-time plot");
                menuItemPTimeBot.setOnAction(event -> {
                    addMenuItemHandler(null, xAxisLabel);
                    addMenuItemHandler(new String[]{"namespace_physics", "chamber_bottom", "internal_pressure"}, yAxisLabel);
                });
                favourites.getItems().add(menuItemPTimeBot);
            }


            // Options order: smoothing toggle, favourites, x-axis menu, y-axis menu.
            plotViewer.menuButtonOptions.getItems().add(favourites);
            plotViewer.menuButtonOptions.getItems().add(menuItemXAxis);
            plotViewer.menuButtonOptions.getItems().add(menuItemYAxis);
            plotViewer.menuItemSaveThisCSV.setDisable(false);
        }

        // Runs even without plotViewer, so the chart area exists in every case.
        rootPane.getChildren().add(chartPane);
    }

    /**
     * Stores the path only; nothing is redrawn until initialize runs.
     */
    public void specifyXAxis(String[] propertyPath) {
        propertyX = propertyPath;
    }

    public void specifyYAxis(String[] propertyPath) {
        propertyY = propertyPath;
    }


    /**
     * Rebuilds the whole chart from scratch: new chart, labels, one point per snapshot, stage
     * markers, formatting, context menu and size bindings.
     */
    public void initialize() {

        chartPane.getChildren().clear();

        // The chart type is raw, so the typed field takes it with an unchecked conversion.
        chart = new LineChartWithMarkers<>(xAxis, yAxis);

        // Label is the property's long description with units in brackets, or "Time [s]" for a
        // null path.
        String propertyXName = propertyX == null ? "Time [s]" : DataStorage.getHumanReadableLongDescription(propertyX[0], propertyX[1], propertyX[2], controller.getExperimentDefinition()) + " [" +
                DataStorage.getHumanReadableUnits(propertyX[0], propertyX[1], propertyX[2], controller.getExperimentDefinition()) + "]";

        String propertyYName = propertyY == null ? "Time [s]" : DataStorage.getHumanReadableLongDescription(propertyY[0], propertyY[1], propertyY[2], controller.getExperimentDefinition()) + " [" +
                DataStorage.getHumanReadableUnits(propertyY[0], propertyY[1], propertyY[2], controller.getExperimentDefinition()) + "]";

        chart.getXAxis().setLabel(propertyXName);
        chart.getYAxis().setLabel(propertyYName);
        chart.titleProperty().set(null);
        chart.setTitle(propertyXName + " vs. " + propertyYName);
        chart.getStylesheets().add("vtl2/frontend/resources/css/viewer_charts.css");
        // Without animation each rebuild shows its final state at once.
        chart.setAnimated(false);


        series = new XYChart.Series<>();

        // NONE connects points in snapshot order instead of sorting by x, so a pV plot can draw a
        // closed loop rather than a zig-zag.
        chart.setAxisSortingPolicy(LineChart.SortingPolicy.NONE);
        // The series joins the chart before points are added; LineChart creates a point's symbol
        // node only when it is added to a series already in a chart, and the loop below styles
        // that node.
        chart.getData().add(series);
        chart.setLegendVisible(false);

        // Reads snapshots 0 through count minus one; with no snapshots the chart stays empty.
        for (int n = 0; n < snapshotCollector.getNumSnapshots(); n++) {
            Snapshot s = snapshotCollector.getSnapshotById(n);

            // Each property value must be stored as a boxed Double; the cast from Object throws
            // ClassCastException for other types.
            double valX;
            if (propertyX == null) {
                // Time is the snapshot index times the global "num_particle_cells" property, e.g.
                // snapshot 4 with that property at 0.25 gives 1.0.
                valX = n * (double) s.getDataStorage().getProperty("namespace_scene", "properties_global", "num_particle_cells");
            } else
                valX = (double) s.getDataStorage().getProperty(propertyX[0], propertyX[1], propertyX[2]);

            double valY;
            if (propertyY == null) {
                valY = n * (double) s.getDataStorage().getProperty("namespace_scene", "properties_global", "num_particle_cells");
            } else
                valY = (double) s.getDataStorage().getProperty(propertyY[0], propertyY[1], propertyY[2]);


            javafx.scene.chart.XYChart.Data<Number, Number> data = new javafx.scene.chart.XYChart.Data<>(valX, valY);
            final int finalN = n;

            // Added first so getNode below returns the symbol the chart just created.
            series.getData().add(data);
            data.getNode().setStyle("-fx-background-color: orangered");
            data.getNode().setScaleX(0.5);
            data.getNode().setScaleY(0.5);
            // Clicking a point moves the time viewer to that point's snapshot index.
            data.getNode().setOnMouseClicked(e -> controller.v2TimeViewer.setFrame(finalN));
        }


        // Stage 0 gets no marker; with three stages, dashed lines mark the start times of stages 1
        // and 2 on the time axis.
        if (propertyX == null) {

            for (int k = 1; k < expDef.getNumberOfStages(); k++) {
                double value_start = (double) expDef.getInitialState().getProperty(DataStorage.getNamespaceStage(k), "stage", "time_start");
                chart.addVerticalValueMarker(new XYChart.Data<>(value_start, 0));
            }
        }

        // When time is on the y axis the same stage starts become horizontal lines.
        if (propertyY == null) {

            for (int k = 1; k < expDef.getNumberOfStages(); k++) {
                double value_start = (double) expDef.getInitialState().getProperty(DataStorage.getNamespaceStage(k), "stage", "time_start");
                chart.addHorizontalValueMarker(new XYChart.Data<>(0, value_start));
            }
        }


        // Cleared again so the pane holds only this new chart.
        chartPane.getChildren().clear();
        chartPane.getChildren().add(chart);

        // formatting
        VTLUtilsPlots.formatLineChart(chart, true, true, propertyX == null, propertyY == null);

        // context menu
        ContextMenu menu = new ContextMenu();
        // Fresh menus per rebuild; these become the chart's right-click menu, separate from the
        // options button menus.
        Menu menuX = initializeMenu(xAxisLabel);
        Menu menuY = initializeMenu(yAxisLabel);
        menu.getItems().add(menuX);
        menu.getItems().add(menuY);
        // The menu opens at the mouse's screen position.
        chart.setOnContextMenuRequested(e -> {
            menu.show(chart, e.getScreenX(), e.getScreenY());
        });


        // variable dimensions of the box
        chart.prefWidthProperty().bind(rootPane.widthProperty());
        // Width and height follow rootPane; min height is bound too, so the chart cannot shrink
        // below the pane's height.
        chart.maxWidthProperty().bind(rootPane.widthProperty());
        chart.prefHeightProperty().bind(rootPane.heightProperty());
        chart.maxHeightProperty().bind(rootPane.heightProperty());
        chart.minHeightProperty().bind(rootPane.heightProperty());
    }

    /**
     * Appends a point for the newest snapshot only, using the same value rules as initialize; it
     * assumes initialize has already created the series.
     */
    @Override
    public void snapshotCollectorUpdated() {

        // The newest snapshot has index count minus one, which is also its point index and the
        // frame its click selects.
        Snapshot s = snapshotCollector.getSnapshotById(snapshotCollector.getNumSnapshots() - 1);

        int n = snapshotCollector.getNumSnapshots() - 1;


        double valX;
        if (propertyX == null) {
            valX = n * (double) s.getDataStorage().getProperty("namespace_scene", "properties_global", "num_particle_cells");
        } else
            valX = (double) s.getDataStorage().getProperty(propertyX[0], propertyX[1], propertyX[2]);

        double valY;
        if (propertyY == null) {
            valY = n * (double) s.getDataStorage().getProperty("namespace_scene", "properties_global", "num_particle_cells");
        } else
            valY = (double) s.getDataStorage().getProperty(propertyY[0], propertyY[1], propertyY[2]);


        javafx.scene.chart.XYChart.Data<Number, Number> data = new javafx.scene.chart.XYChart.Data<>(valX, valY);

        series.getData().add(data);
        data.getNode().setStyle("-fx-background-color: orangered");
        data.getNode().setScaleX(0.5);
        data.getNode().setScaleY(0.5);
        final int finalN = n;
        data.getNode().setOnMouseClicked(e -> controller.v2TimeViewer.setFrame(finalN));

        // Formatting runs once more than ten snapshots have arrived since the last pass: from 0 it
        // runs at the 11th snapshot, then at the 22nd.
        if (Math.abs(snapshotCollector.getNumSnapshots() - lastFormatting) > 10) {
            lastFormatting = snapshotCollector.getNumSnapshots();
            VTLUtilsPlots.formatLineChart(chart, true, true, propertyX == null, propertyY == null);
        }
    }

    /**
     * Moves the highlight: restores the previous point to orange-red at half size, then shows the
     * frame's point dark green at three-quarter size.
     */
    @Override
    public void visualizationFrameChanged(int frameID) {


        // A frame with no point yet, e.g. frame 12 with 10 points, highlights the last point,
        // index 9, instead.
        if (frameID >= series.getData().size()) {

            javafx.scene.chart.XYChart.Data<Number, Number> data = series.getData().get(frameIDold);
            data.getNode().setStyle("-fx-background-color: orangered");
            data.getNode().setScaleX(0.5);
            data.getNode().setScaleY(0.5);

            data = series.getData().get(series.getData().size() - 1);
            data.getNode().setStyle("-fx-background-color: darkgreen");
            data.getNode().setScaleX(0.75);
            data.getNode().setScaleY(0.75);
            // A lower view order draws the highlighted point in front of its neighbours.
            data.getNode().setViewOrder(-10);
            frameIDold = series.getData().size() - 1;
        } else {

            javafx.scene.chart.XYChart.Data<Number, Number> data = series.getData().get(frameIDold);
            data.getNode().setStyle("-fx-background-color: orangered");
            data.getNode().setScaleX(0.5);
            data.getNode().setScaleY(0.5);

            data = series.getData().get(frameID);
            data.getNode().setStyle("-fx-background-color: darkgreen");
            data.getNode().setScaleX(0.75);
            data.getNode().setScaleY(0.75);
            data.getNode().setViewOrder(-10);
            frameIDold = frameID;
        }
    }

    /**
     * Builds an axis submenu: a Time item, then for each namespace of snapshot 0 a header label
     * and a submenu per sub-namespace listing its plottable properties.
     */
    private Menu initializeMenu(String axisName) {
        Comparator<MenuItem> comparator = DataStorage.comparator;

        Menu subMenu = new Menu(axisName);
        // Chooses time (a null path) for this axis.
        MenuItem time = new MenuItem("Time");
        time.setOnAction(event -> addMenuItemHandler(null, axisName));
        subMenu.getItems().add(time);
        // Namespaces, sub-namespaces and properties come from snapshot 0, so the collector must
        // hold at least one snapshot when this runs, including from the constructor.
        Object[] namespaces = snapshotCollector.getSnapshotById(0).getDataStorage().getNamespaces().toArray();
        // namespaces
        for (Object namespace : namespaces) {
            String namespaceS = (String) namespace;
            // A disabled custom item shows the namespace name as a header that cannot be chosen.
            CustomMenuItem separatorMenuItem = new CustomMenuItem();
            Label label = new Label(DataStorage.getHumanReadableNameSpace(namespaceS));
            // The negative insets extend the black rounded background 5 pixels past the label on
            // each side.
            label.setBackground(new Background(new BackgroundFill(Color.rgb(0, 0, 0), new CornerRadii(5), new Insets(-5))));
            label.setTextFill(Color.WHITE);
            separatorMenuItem.setDisable(true);
            label.setFont(UIConfigFonts.fontMediumBold);
            separatorMenuItem.setContent(label);
            subMenu.getItems().add(separatorMenuItem);

            // Orders sub-namespaces by human-readable name, not key.
            Comparator<String> subNamespaceComparator = new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    String aStr = DataStorage.getHumanReadableSubNameSpace(namespaceS, o1, controller.getExperimentDefinition());
                    String bStr = DataStorage.getHumanReadableSubNameSpace(namespaceS, o2, controller.getExperimentDefinition());
                    return aStr.compareTo(bStr);
                }
            };

            // A TreeSet with this comparator keeps only one of two sub-namespaces whose readable
            // names are equal.
            TreeSet<String> subNamespaces = new TreeSet<>(subNamespaceComparator);
            subNamespaces.addAll(snapshotCollector.getSnapshotById(0).getDataStorage().getNamespace(namespaceS).keySet());

            // sub namespaces
            for (String subNamespace : subNamespaces) {


                Menu subSubMenu = new Menu(DataStorage.getHumanReadableSubNameSpace(namespaceS, subNamespace, controller.getExperimentDefinition()));

                Object[] properties = snapshotCollector.getSnapshotById(0).getDataStorage().getComponentProperties(namespaceS, subNamespace).keySet().toArray();

                // properties
                for (Object property : properties) {
                    String propertyS = (String) property;
                    // Lists a property only if its name lacks "_dt", its value in snapshot 0 is a
                    // Number, and its display mode is "always".
                    if (!propertyS.contains("_dt") && snapshotCollector.getSnapshotById(0).getDataStorage().getProperty(namespaceS, subNamespace, propertyS) instanceof Number && DataStorage.getDisplayMode(namespaceS, subNamespace, propertyS).equals("always")) {
                        MenuItem menuItem = new MenuItem(DataStorage.getHumanReadableShortDescription(namespaceS, subNamespace, propertyS, controller.getExperimentDefinition()));

                        subSubMenu.getItems().add(menuItem);

                        menuItem.setOnAction(event -> {
                            // The captured path feeds the handler, which may still swap in the
                            // "_dt" variant by mode.
                            addMenuItemHandler(new String[]{namespaceS, subNamespace, propertyS}, axisName);
                        });
                    }

                }

                // Items sorted with the shared DataStorage comparator.
                subSubMenu.getItems().sort(comparator);

                // Sub-namespaces with no listable property get no submenu.
                if (!subSubMenu.getItems().isEmpty())
                    subMenu.getItems().add(subSubMenu);
            }

            // Sorts every item collected so far, including the Time item and headers, with the
            // same comparator after each namespace.
            subMenu.getItems().sort(comparator);
        }

        return subMenu;
    }

    /**
     * Maps a chosen path to the key variant for the current mode, stores it on the named axis and
     * rebuilds the chart; an axis name matching neither label does nothing.
     */
    private void addMenuItemHandler(String[] propertyPath, String axis) {

        if (axis.equals(xAxisLabel)) {

            // Raw mode prefers the "_dt" key: "internal_pressure" becomes "internal_pressure_dt"
            // if the collector has that key set, otherwise the plain path is kept.
            if (collectionMode == COLLECTION_MODE_RAW && propertyPath != null) {
                String[] propertyPathDummy = propertyPath.clone();
                if (!propertyPath[2].contains("_dt")) propertyPathDummy[2] = propertyPathDummy[2] + "_dt";

                if (snapshotCollector.containsKeyset(propertyPathDummy)) {
                    specifyXAxis(propertyPathDummy);
                } else
                    specifyXAxis(propertyPath);
            } else if (collectionMode == COLLECTION_MODE_BINNING && propertyPath != null) {
                // Binning mode prefers the base key; replace removes every "_dt", so "volume_dt"
                // becomes "volume" when that key set exists.
                String[] propertyPathDummy = propertyPath.clone();
                if (propertyPath[2].contains("_dt")) propertyPathDummy[2] = propertyPathDummy[2].replace("_dt", "");
                if (snapshotCollector.containsKeyset(propertyPathDummy)) {
                    specifyXAxis(propertyPathDummy);
                } else
                    specifyXAxis(propertyPath);
            } else
                specifyXAxis(propertyPath);


            // The order is needed: the axis is set first, then initialize() rebuilds the chart from
            // it with every snapshot.
            chartPane.getChildren().clear();
            initialize();

        } else if (axis.equals(yAxisLabel)) {

            // Same mode rules as the x branch, applied to the y axis.
            if (collectionMode == COLLECTION_MODE_RAW && propertyPath != null) {
                String[] propertyPathDummy = propertyPath.clone();
                if (!propertyPath[2].contains("_dt")) propertyPathDummy[2] = propertyPathDummy[2] + "_dt";

                if (snapshotCollector.containsKeyset(propertyPathDummy)) {
                    // Console output reports which variant was chosen for the y axis.
                    System.out.println("using dt");
                    specifyYAxis(propertyPathDummy);
                } else {
                    System.out.println("failing to use dt");
                    specifyYAxis(propertyPath);
                }
            } else if (collectionMode == COLLECTION_MODE_BINNING && propertyPath != null) {
                String[] propertyPathDummy = propertyPath.clone();
                if (propertyPath[2].contains("_dt")) propertyPathDummy[2] = propertyPathDummy[2].replace("_dt", "");
                if (snapshotCollector.containsKeyset(propertyPathDummy)) {
                    specifyYAxis(propertyPathDummy);
                } else
                    specifyYAxis(propertyPath);
            } else
                specifyYAxis(propertyPath);

            // Rebuilds from the just-stored y path.
            chartPane.getChildren().clear();
            initialize();
        }
    }

    /**
     * Reapplies both current axes after a mode change; each call rebuilds, so the chart is drawn
     * twice.
     */
    private void addMenuItemHandler() {
        addMenuItemHandler(propertyX, xAxisLabel);
        addMenuItemHandler(propertyY, yAxisLabel);
    }

    /**
     * Sets both axes exactly as given, with no "_dt" mapping, and rebuilds once.
     */
    public void specifyAxes(String[] propertyPathX, String[] propertyPathY) {
        propertyX = propertyPathX;
        propertyY = propertyPathY;
        chartPane.getChildren().clear();
        initialize();
    }

    /**
     * Null until initialize has run.
     */
    public LineChart<Number, Number> getChart() {
        return chart;
    }


    @Override
    public void saveAsPng() {
        VTLUtilsSave.saveAsPng(chartPane);
    }

    @Override
    public void saveAsPdf() {
        VTLUtilsSave.saveGraphAsPdf(chartPane);
    }

    @Override
    public void saveAsCSV() {
        // Passes both the pane and the chart so the CSV export can read the plotted data.
        VTLUtilsSave.saveGraphAsCsv(chartPane, chart);
    }

    /**
     * Restores every point's orange-red colour and half size, undoing the highlight's colour and
     * scale.
     */
    public void turnOffTracker() {

        for (javafx.scene.chart.XYChart.Data<Number, Number> data : series.getData()) {
            data.getNode().setStyle("-fx-background-color: orangered");
            data.getNode().setScaleX(0.5);
            data.getNode().setScaleY(0.5);
        }
    }

    /**
     * A raw LineChart subclass keeping value markers whose Line nodes sit among the plot children
     * and are repositioned on each layout.
     */
    private class LineChartWithMarkers<X, Y> extends LineChart {
        private ObservableList<Data<X, Y>> horizontalMarkers;
        private ObservableList<Data<X, Y>> verticalMarkers;

        public LineChartWithMarkers(Axis<X> xAxis, Axis<Y> yAxis) {
            super(xAxis, yAxis);
            // The extractors make a change to a marker's y or x value invalidate its list, which
            // triggers a relayout so lines follow their values.
            horizontalMarkers = FXCollections.observableArrayList(data -> new Observable[]{data.YValueProperty()});
            horizontalMarkers.addListener((InvalidationListener) observable -> layoutPlotChildren());
            verticalMarkers = FXCollections.observableArrayList(data -> new Observable[]{data.XValueProperty()});
            verticalMarkers.addListener((InvalidationListener) observable -> layoutPlotChildren());
        }

        /**
         * Adds a dashed grey horizontal line at the marker's y value; the Line is stored as the
         * marker's node for layout and removal.
         */
        public void addHorizontalValueMarker(Data<X, Y> marker) {
            Objects.requireNonNull(marker, "the marker must not be null");
            // A marker already in the list is ignored, so no second line is drawn.
            if (horizontalMarkers.contains(marker)) return;
            Line line = new Line();
            // Three pixels drawn, three skipped.
            line.getStrokeDashArray().addAll(3d, 3d);
            line.setStroke(Color.DARKGREY);
            marker.setNode(line);
            getPlotChildren().add(line);
            horizontalMarkers.add(marker);
        }

        /**
         * Removes the line from the plot and clears the marker's node before dropping the marker;
         * a marker without a node is only removed from the list.
         */
        public void removeHorizontalValueMarker(Data<X, Y> marker) {
            Objects.requireNonNull(marker, "the marker must not be null");
            if (marker.getNode() != null) {
                getPlotChildren().remove(marker.getNode());
                marker.setNode(null);
            }
            horizontalMarkers.remove(marker);
        }

        /**
         * Same as the horizontal variant, for a line at the marker's x value.
         */
        public void addVerticalValueMarker(Data<X, Y> marker) {
            Objects.requireNonNull(marker, "the marker must not be null");
            if (verticalMarkers.contains(marker)) return;
            Line line = new Line();
            line.getStrokeDashArray().addAll(3d, 3d);
            line.setStroke(Color.DARKGREY);
            marker.setNode(line);
            getPlotChildren().add(line);
            verticalMarkers.add(marker);
        }

        public void removeVerticalValueMarker(Data<X, Y> marker) {
            Objects.requireNonNull(marker, "the marker must not be null");
            if (marker.getNode() != null) {
                getPlotChildren().remove(marker.getNode());
                marker.setNode(null);
            }
            verticalMarkers.remove(marker);
        }

        /**
         * Runs after the chart lays out its series and sets every marker line's position for the
         * current axis scale.
         */
        @Override
        protected void layoutPlotChildren() {
            // The base layout runs first so the axes hold their current scale before marker
            // positions are read from them.
            super.layoutPlotChildren();
            for (Data<X, Y> horizontalMarker : horizontalMarkers) {
                Line line = (Line) horizontalMarker.getNode();
                line.setStartX(0);
                line.setEndX(getBoundsInLocal().getWidth());
                // Horizontal lines span the chart's local width; the 0.5 offset centres the
                // one-pixel stroke on a pixel row so it renders sharp.
                line.setStartY(getYAxis().getDisplayPosition(horizontalMarker.getYValue()) + 0.5);
                line.setEndY(line.getStartY());
                // Brings each line in front of the series so markers are not hidden by the plot
                // line.
                line.toFront();
            }
            for (Data<X, Y> verticalMarker : verticalMarkers) {
                Line line = (Line) verticalMarker.getNode();
                // Vertical lines sit at the x display position, again offset by half a pixel, and
                // span the chart's local height.
                line.setStartX(getXAxis().getDisplayPosition(verticalMarker.getXValue()) + 0.5);
                line.setEndX(line.getStartX());
                line.setStartY(0d);
                line.setEndY(getBoundsInLocal().getHeight());
                line.toFront();
            }
        }
    }
}
