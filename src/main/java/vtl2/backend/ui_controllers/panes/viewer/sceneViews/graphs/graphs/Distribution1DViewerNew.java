/*
 * Plots, as an area chart, how often particles were found at each horizontal position across every
 * stored snapshot, either as one averaged curve or as one curve per particle. Two menus added to
 * the shared plot viewer's options button set the data type and the collection mode. Each choice
 * stores its mode in a field and calls collectData, which builds a fresh chart, fills the series
 * through one of the two collectors and puts the series on it. The collectors read each particle's
 * x coordinate, shift it by the chamber's left edge and count it into equal-width bins across the
 * chamber width. Nothing is drawn until initialize is called after construction.
 */
package vtl2.backend.ui_controllers.panes.viewer.sceneViews.graphs.graphs;

import java.util.ArrayList;

import javafx.scene.chart.AreaChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

import vtl2.backend.core.SnapshotCollector;
import vtl2.backend.core.data_structures.DataStorage;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.graphs.PlotView;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.graphs.PlotViewer;
import vtl2.backend.ui_controllers.windows.viewer.ExperimentViewer;
import vtl2.backend.utils.VTLUtilsSave;

public class Distribution1DViewerNew extends PlotView {

    /**
     * Plot viewer whose options menu receives the two menus and whose CSV save item is disabled
     * here.
     */
    PlotViewer plotViewer;


    public static final String COLLECTION_MODE_BINNING = "binning";
    public static final String COLLECTION_MODE_RAW = "raw data";
    /**
     * With the default data type below, the first draw is one averaged curve over 100 bins.
     */
    private String collectionMode = COLLECTION_MODE_BINNING;
    public static final String MENU_COLLECTION_NAME="Collection method";

    public static final String DATATYPE_INDIVIDUAL_PARTICLES = "individual particles";
    public static final String DATATYPE_SUM_OF_PARTICLES = "particle average";
    private String datatype = DATATYPE_SUM_OF_PARTICLES;
    public static final String MENU_DATATYPE = "Data";

    /**
     * Rebuilt on every collectData call; holds one series in average mode or one series per
     * particle in individual mode.
     */
    private final ArrayList<XYChart.Series<Number, Number>> dataSeries = new ArrayList<>();
    /**
     * Cleared on every rebuild and added to the chart ahead of dataSeries.
     */
    private final ArrayList<XYChart.Series<Number, Number>> dataSeriesTheoretical = new ArrayList<>();

    public BorderPane chartPane = new BorderPane();
    public AreaChart<Number,Number> chart;

    final NumberAxis xAxis = new NumberAxis();
    final NumberAxis yAxis = new NumberAxis();

    private final static int SMOOTHING_INTERVAL = 20;
    /**
     * Bin count for the binning mode; for a chamber 200 units wide each bin covers 2 units.
     */
    private final static int NUMBER_OF_BINS = 100;
    /**
     * Bin count for the raw data mode, ten times finer than binning.
     */
    private final static int NUMBER_OF_BINS_RAW = 1000;


    /**
     * Attaches the menus and the empty chart pane but draws nothing; chart stays null until
     * initialize runs.
     */
    public Distribution1DViewerNew(ExperimentViewer controller, SnapshotCollector snapshotCollector, Pane rootPane, PlotViewer plotViewer) {
        super(controller, snapshotCollector, rootPane);

        this.plotViewer=plotViewer;

        initializeUI();
    }

    private void initializeUI() {

        Menu menuData = new Menu(MENU_DATATYPE);
        MenuItem all = new MenuItem(DATATYPE_SUM_OF_PARTICLES);

        all.setOnAction(event -> {
            datatype = DATATYPE_SUM_OF_PARTICLES;
            collectData();
        });
        menuData.getItems().add(all);
        MenuItem individual = new MenuItem(DATATYPE_INDIVIDUAL_PARTICLES);

        individual.setOnAction(event -> {
            datatype = DATATYPE_INDIVIDUAL_PARTICLES;
            collectData();
        });
        menuData.getItems().add(individual);

        Menu menuCollection = new Menu( MENU_COLLECTION_NAME );
        MenuItem binning = new MenuItem(COLLECTION_MODE_BINNING);

        binning.setOnAction(event -> {
            collectionMode = COLLECTION_MODE_BINNING;
            collectData();
        });
        menuCollection.getItems().add(binning);

        MenuItem single = new MenuItem(COLLECTION_MODE_RAW);

        single.setOnAction(event -> {
            collectionMode = COLLECTION_MODE_RAW;
            collectData();
        });
        menuCollection.getItems().add(single);

        // The first snapshot's particle count sets the limit: above 200 both per-particle curves
        // and the 1000-bin mode are disabled and their labels say why, while the average and
        // binning entries stay usable.
        if (snapshotCollector.getSnapshotById(0).getParticleArray().length>200) {
            individual.setDisable(true);
            individual.setText(individual.getText()+" (too many particles, max 200)");

            single.setDisable(true);
            single.setText(single.getText()+" (too many particles, max 200)");
        }

        plotViewer.menuButtonOptions.getItems().add(menuCollection);
        plotViewer.menuButtonOptions.getItems().add(menuData);

        // CSV export of this view is switched off in the shared menu, though saveAsCSV below can
        // still be called directly.
        plotViewer.menuItemSaveThisCSV.setDisable(true);

        // The chart pane is attached once; each rebuilt chart replaces the previous one in its
        // center.
        rootPane.getChildren().add(chartPane);
    }


    /**
     * Draws the first chart with the default modes; must be called after construction.
     */
    public void initialize() {
        collectData();
    }

    /**
     * Builds a new chart on every call, reusing the same two axes, and places it in the center of
     * chartPane.
     */
    public void initializeChart() {
        chart = new AreaChart(xAxis, yAxis);
        chart.getYAxis().setLabel("Probability");
        chart.getXAxis().setLabel("Position");
        chart.setTitle("Distribution of particle positions in the chamber during entire duration");
        chart.setCreateSymbols(false);
        chart.setAnimated(false);
        chart.getStylesheets().add("vtl2/frontend/resources/css/viewer_charts.css");
        // The legend is shown only when the first snapshot has at most 10 particles, which keeps
        // per-particle legends short.
        chart.setLegendVisible(snapshotCollector.getSnapshotById(0).getParticleArray().length <= 10);
        chart.setVisible(true);
        chartPane.setCenter(chart);
        // Width and height follow the root pane; minimum height is bound too, so the chart fills
        // the pane vertically.
        chart.prefWidthProperty().bind(rootPane.widthProperty());
        chart.maxWidthProperty().bind(rootPane.widthProperty());
        chart.prefHeightProperty().bind(rootPane.heightProperty());
        chart.maxHeightProperty().bind(rootPane.heightProperty());
        chart.minHeightProperty().bind(rootPane.heightProperty());
    }


    @Override
    public void snapshotCollectorUpdated() {

    }

    @Override
    public void visualizationFrameChanged(int frameID) {

    }

    /**
     * A new chart is built first so series go onto an empty chart, and both lists are cleared so
     * nothing from the previous mode remains. Only one collector runs, since the menu handlers set
     * datatype to just one of the two constants.
     */
    private void collectData() {
        initializeChart();
        dataSeries.clear();
        dataSeriesTheoretical.clear();

        if (datatype.equals(DATATYPE_INDIVIDUAL_PARTICLES)) collectDataIndividual();
        if (datatype.equals(DATATYPE_SUM_OF_PARTICLES)) collectDataAverage();

        chart.getData().addAll(dataSeriesTheoretical);
        chart.getData().addAll(dataSeries);
    }

    /**
     * values[m][bin] counts the snapshots in which particle m lay in that bin, and dividing by the
     * snapshot count turns it into a fraction, so each particle's curve sums to 1. Example: 50
     * snapshots, particle in bin 12 in 10 of them gives 0.2. The particle count is read from the
     * first snapshot and used for every snapshot.
     */
    private void collectDataIndividual() {
        String namespace = DataStorage.getNamespaceStage(0);
        // Chamber bounds come from chamber_top in the stage 0 namespace; the casts need those
        // values stored as Double.
        double xMin = (double) controller.getExperimentDefinition().get(namespace, "chamber_top", "x");
        double xMax = (double) controller.getExperimentDefinition().get(namespace, "chamber_top", "x") +
                        (double) controller.getExperimentDefinition().get(namespace, "chamber_top", "width");

        double length = xMax - xMin;

        if (collectionMode.equals(COLLECTION_MODE_RAW)) {

            int numberOfParticles = snapshotCollector.getSnapshotById(0).getParticleArray().length;

            double[][] values = new double[numberOfParticles][NUMBER_OF_BINS_RAW];
            double binLength = length / NUMBER_OF_BINS_RAW;

            for (int n = 0; n < snapshotCollector.getNumSnapshots(); n++) {

                for (int m = 0; m < numberOfParticles; m++) {

                    double xCoordinate = snapshotCollector.getSnapshotById(n).getParticleArray()[m][0];
                    xCoordinate = xCoordinate - xMin;

                    // Bin index is the offset truncated by bin length: offset 37 with bin length 2
                    // gives bin 18, plotted at (18+0.5)*2 = 37.
                    values[m][(int) (xCoordinate / binLength)] = values[m][(int) (xCoordinate / binLength)] + 1;
                }
            }

            for (int m = 0; m < numberOfParticles; m++) {
                XYChart.Series<Number, Number> dataSeriesTemp = new XYChart.Series<>();

                // Each point sits at its bin center, measured from the chamber's left edge rather
                // than in absolute coordinates.
                for (int n = 0; n < NUMBER_OF_BINS_RAW; n++) dataSeriesTemp.getData().add(new XYChart.Data((n+0.5) * binLength, values[m][n] / snapshotCollector.getNumSnapshots()));

                dataSeriesTemp.setName("Particle " + (m+1) );

                dataSeries.add(dataSeriesTemp);

            }
        }

        if (collectionMode.equals(COLLECTION_MODE_BINNING)) {

            int numberOfParticles = snapshotCollector.getSnapshotById(0).getParticleArray().length;

            double[][] values = new double[numberOfParticles][NUMBER_OF_BINS];
            double binLength = length / NUMBER_OF_BINS;

            for (int n = 0; n < snapshotCollector.getNumSnapshots(); n++) {

                for (int m = 0; m < numberOfParticles; m++) {

                    double xCoordinate = snapshotCollector.getSnapshotById(n).getParticleArray()[m][0];
                    xCoordinate = xCoordinate - xMin;

                    values[m][(int) (xCoordinate / binLength)] = values[m][(int) (xCoordinate / binLength)] + 1;
                }
            }

            for (int m = 0; m < numberOfParticles; m++) {
                XYChart.Series<Number, Number> dataSeriesTemp = new XYChart.Series<>();

                for (int n = 0; n < NUMBER_OF_BINS; n++)
                    dataSeriesTemp.getData().add(new XYChart.Data((n+0.5) * binLength, values[m][n] / snapshotCollector.getNumSnapshots()));

                dataSeriesTemp.setName("Particle " + (m+1));

                dataSeries.add(dataSeriesTemp);
            }
        }
    }

    /**
     * Builds one histogram over all particles and snapshots and divides by particles times
     * snapshots, so the curve sums to 1. Example: 4 particles and 50 snapshots give 200 samples,
     * and a bin holding 30 of them plots 0.15.
     */
    private void collectDataAverage() {

        String namespace = DataStorage.getNamespaceStage(0);
        double xMin = (double) controller.getExperimentDefinition().get(namespace, "chamber_top", "x");
        double xMax = (double) controller.getExperimentDefinition().get(namespace, "chamber_top", "x") +
                (double) controller.getExperimentDefinition().get(namespace, "chamber_top", "width");

        double length = xMax - xMin;

        if (collectionMode.equals(COLLECTION_MODE_RAW)) {

            int numberOfParticles = snapshotCollector.getSnapshotById(0).getParticleArray().length;

            double[] values = new double[NUMBER_OF_BINS_RAW];
            double binLength = length / NUMBER_OF_BINS_RAW;

            for (int n = 0; n < snapshotCollector.getNumSnapshots(); n++) {

                for (int m = 0; m < numberOfParticles; m++) {

                    double xCoordinate = snapshotCollector.getSnapshotById(n).getParticleArray()[m][0];
                    xCoordinate = xCoordinate - xMin;

                    values[(int) (xCoordinate / binLength)] = values[(int) (xCoordinate / binLength)] + 1;
                }
            }

            XYChart.Series<Number, Number> dataSeriesTemp = new XYChart.Series<>();

            for (int n = 0; n < NUMBER_OF_BINS_RAW; n++)
                    dataSeriesTemp.getData().add(new XYChart.Data((n+0.5) * binLength,
                            values[n] / numberOfParticles / snapshotCollector.getNumSnapshots()));

            dataSeriesTemp.setName("Actual distribution" );

            dataSeries.add(dataSeriesTemp);
        }


        if (collectionMode.equals(COLLECTION_MODE_BINNING)) {

            int numberOfParticles = snapshotCollector.getSnapshotById(0).getParticleArray().length;

            double[] values  = new double[NUMBER_OF_BINS];
            double binLength = length / NUMBER_OF_BINS;

            for (int n =0;n<snapshotCollector.getNumSnapshots();n++) {

                for (int m=0;m<numberOfParticles;m++){

                    double xCoordinate = snapshotCollector.getSnapshotById(n).getParticleArray()[m][0];
                    xCoordinate = xCoordinate - xMin;

                    // Same bin index rule as the per-particle collector, with all particles
                    // sharing one array.
                    values[(int) (xCoordinate/binLength)]++;
                }
            }

            XYChart.Series<Number, Number> dataSeriesTemp = new XYChart.Series<>();

            for (int n =0;n<NUMBER_OF_BINS;n++) {
                dataSeriesTemp.getData().add(new XYChart.Data((n+0.5) * binLength, values[n] / numberOfParticles / snapshotCollector.getNumSnapshots()));
            }

            dataSeriesTemp.setName("Actual distribution");

            dataSeries.add(dataSeriesTemp);
        }


    }

    /**
     * Returns null before initialize; after a mode change it returns the newly built chart, not
     * the earlier one.
     */
    public AreaChart<Number, Number> getChart() {
        return chart;
    }


    /**
     * PNG and PDF export capture the whole root pane, while CSV export uses the chart pane and the
     * current chart.
     */
    @Override
    public void saveAsPng() {
        VTLUtilsSave.saveAsPng(rootPane);
    }

    @Override
    public void saveAsPdf() {
        VTLUtilsSave.saveGraphAsPdf(rootPane);
    }

    @Override
    public void saveAsCSV() {
        VTLUtilsSave.saveGraphAsCsv(chartPane, chart);
    }
}
