package vtl2.backend.ui_controllers.panes.viewer.sceneViews.graphs.graphs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javafx.scene.chart.AreaChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

import model.physics.Constants;

import vtl2.backend.core.SnapshotCollector;
import vtl2.backend.core.data_structures.DataStorage;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.graphs.PlotView;
import vtl2.backend.ui_controllers.panes.viewer.sceneViews.graphs.PlotViewer;
import vtl2.backend.ui_controllers.windows.viewer.ExperimentViewer;
import vtl2.backend.utils.VTLUtilsSave;

/**
 * Plot of the particle velocity, energy or temperature distribution in one chamber, with measured
 * counts next to the theoretical Boltzmann curve. It is redrawn only on explicit request, never on
 * every frame change.
 */
public class DistributionViewerNew extends PlotView {

	PlotViewer plotViewer;

	// Data collection type
	public static final String COLLECTION_MODE_BINNING = "binning";
	public static final String COLLECTION_MODE_SMOOTHING = "smoothing";
	public static final String COLLECTION_MODE_RAW = "raw data";
	private String collectionMode = COLLECTION_MODE_BINNING;
	public static final String MENU_COLLECTION_NAME = "Collection method";

	// property to plot
	public static final String PARTICLE_VELOCITIES = "particle velocities [m/s]";
	public static final String PARTICLE_ENERGIES = "particle energies [J/mol]";
	public static final String PARTICLE_TEMPERATURES = "particle temperatures [K]";
	private String property = PARTICLE_ENERGIES;
	public static final String MENU_DISTRIBUTION_NAME = "Data";

	// Chamber
	public static final String TOP_CHAMBER = "top chamber";
	public static final String BOTTOM_CHAMBER = "bottom chamber";
	private String chamber = TOP_CHAMBER;
	public static final String MENU_CHAMBER_NAME = "Chamber";


	private final ArrayList<Series<Number, Number>> dataSeries = new ArrayList<>();
	private final ArrayList<Series<Number, Number>> dataSeriesTheoretical = new ArrayList<>();
	public BorderPane chartPane = new BorderPane();
	public AreaChart<Number, Number> chart;
	NumberAxis xAxis = new NumberAxis();
	NumberAxis yAxis = new NumberAxis();

	private int currentFrameID;
	/**
	 * Holds the frame most recently reported by the time viewer, which the "update" item uses for
	 * its redraw.
	 */
	private int tempFrameID;	// TODO: implement this in a different way!!

	/**
	 * Largest value seen so far for each property, shared across all instances. It sets the x
	 * range of the bins.
	 */
	private static HashMap<String, Double> maxValue = new HashMap<String, Double>() {{
		put(PARTICLE_VELOCITIES, 0d);
		put(PARTICLE_ENERGIES, 0d);
		put(PARTICLE_TEMPERATURES, 0d);
	}};
	private static final int SMOOTHING_INTERVAL = 20;
	private static final int NUMBER_OF_BINS = 100;
	/**
	 * Raw and smoothing modes use this finer grid. Binning mode uses NUMBER_OF_BINS.
	 */
	private static final int NUMBER_OF_BINS_RAW = 1000;

	// Different menu items
	private MenuItem menuItemUpdate = new MenuItem("update");
	private Menu menuDistribution;
	private Menu menuCollectionType;
	private Menu menuChamber;


	public DistributionViewerNew(ExperimentViewer controller,
								 SnapshotCollector snapshotCollector,
								 Pane rootPane,
								 PlotViewer plotViewer) {
		super(controller, snapshotCollector, rootPane);

		this.plotViewer = plotViewer;

		initializeUI();

	}

	public void specifyProperty(String property) {
		this.property = property;
	}

	private void initializeUI() {

		// Update jumps to the latest reported frame. The other menu items redraw currentFrameID,
		// so switching the property, mode or chamber keeps the frame that is already shown.
		menuItemUpdate.setOnAction(actionEvent -> {
			collectData(tempFrameID);
		});

		// The chamber menu is only created and added when a bottom chamber exists. Otherwise
		// chamber stays TOP_CHAMBER.
		if(controller.getExperimentDefinition().hasBottomChamber()){
			menuChamber = initializeMenu(MENU_CHAMBER_NAME);
		}
		menuDistribution = initializeMenu(MENU_DISTRIBUTION_NAME);
		menuCollectionType = initializeMenu(MENU_COLLECTION_NAME);

		plotViewer.menuButtonOptions.getItems().add(menuItemUpdate);
		if(controller.getExperimentDefinition().hasBottomChamber()){
			plotViewer.menuButtonOptions.getItems().add(menuChamber);
		}
		plotViewer.menuButtonOptions.getItems().add(menuDistribution);
		plotViewer.menuButtonOptions.getItems().add(menuCollectionType);

		plotViewer.menuItemSaveThisCSV.setDisable(false);

		// Add the chart to the rootPane
		rootPane.getChildren().add(chartPane);

	}

	private Menu initializeMenu(String menuName){

		Menu menu = new Menu(menuName);

		// Menu for storing different properties to display in the chart
		if (menuName.equals(MENU_DISTRIBUTION_NAME)){
			MenuItem velocities = new MenuItem(PARTICLE_VELOCITIES);
			velocities.setOnAction(actionEvent -> {
				property = PARTICLE_VELOCITIES;
				collectData(currentFrameID);
			});
			menu.getItems().add(velocities);

			MenuItem energies = new MenuItem(PARTICLE_ENERGIES);
			energies.setOnAction(actionEvent -> {
				property = PARTICLE_ENERGIES;
				collectData(currentFrameID);
			});
			menu.getItems().add(energies);

			MenuItem temperatures = new MenuItem(PARTICLE_TEMPERATURES);
			temperatures.setOnAction(actionEvent -> {
				property = PARTICLE_TEMPERATURES;
				collectData(currentFrameID);
			});
			menu.getItems().add(temperatures);
		}

		// Menu for storing different data collection types
		if (menuName.equals(MENU_COLLECTION_NAME)){
			MenuItem binning = new MenuItem(COLLECTION_MODE_BINNING);
			binning.setOnAction(actionEvent -> {
				collectionMode = COLLECTION_MODE_BINNING;
				collectData(currentFrameID);
			});
			menu.getItems().add(binning);

			MenuItem smoothing = new MenuItem(COLLECTION_MODE_SMOOTHING);
			smoothing.setOnAction(actionEvent -> {
				collectionMode = COLLECTION_MODE_SMOOTHING;
				collectData(currentFrameID);
			});
			menu.getItems().add(smoothing);

			MenuItem raw = new MenuItem(COLLECTION_MODE_RAW);
			raw.setOnAction(actionEvent -> {
				collectionMode = COLLECTION_MODE_RAW;
				collectData(currentFrameID);
			});
			menu.getItems().add(raw);
		}

		// Menu for storing different chambers (top, bottom)
		if (menuName.equals(MENU_CHAMBER_NAME)){
			MenuItem chamberTop = new MenuItem(TOP_CHAMBER);
			chamberTop.setOnAction(actionEvent -> {
				chamber = TOP_CHAMBER;
				collectData(currentFrameID);
			});
			menu.getItems().add(chamberTop);

			MenuItem chamberBottom = new MenuItem(BOTTOM_CHAMBER);
			chamberBottom.setOnAction(actionEvent -> {
				chamber = BOTTOM_CHAMBER;
				collectData(currentFrameID);
			});
			menu.getItems().add(chamberBottom);
		}

		return menu;
	}

	/**
	 * First draw, using the frame currently selected in the time viewer, which "update" also
	 * redraws until the time viewer reports another.
	 */
	public void initialize() {
		tempFrameID = controller.v2TimeViewer.getFrame();
		collectData(tempFrameID);
	}

	/**
	 * A new chart is built on every redraw, so the title and axis label always reflect the current
	 * property, chamber, mode and frame.
	 */
	public void initializeChart() {

		// Create the new chart
		chart = new AreaChart<>(xAxis, yAxis);

		// Styling of the chart
		chart.setCreateSymbols(false);
		chart.setAnimated(false);
		chart.getStylesheets().add("vtl2/frontend/resources/css/viewer_charts.css");
		chart.setLegendVisible(true);

		// Add the chart to the chartPane
		chartPane.setCenter(chart);

		// Set labels and title
		chart.getYAxis().setLabel("Particle number");
		chart.getXAxis().setLabel(property);

		// The time shown is the frame ID multiplied by the scene's "num_particle_cells" value,
		// read from the snapshot of that frame.
		chart.setTitle("Distribution of " + property + " in " + chamber + System.lineSeparator()
				+ " at time = " + (currentFrameID * ((double) snapshotCollector.getSnapshotById(currentFrameID)
					.getDataStorage().getProperty("namespace_scene", "properties_global", "num_particle_cells")))
				+ " s, using " + collectionMode);

		// Set the size of the chart
		chart.prefWidthProperty().bind(rootPane.widthProperty());
		chart.maxWidthProperty().bind(rootPane.widthProperty());
		chart.prefHeightProperty().bind(rootPane.heightProperty());
		chart.maxHeightProperty().bind(rootPane.heightProperty());
		// Binding min, pref and max height to the root pane forces the chart to fill it exactly.
		chart.minHeightProperty().bind(rootPane.heightProperty());

	}


	@Override
	public void snapshotCollectorUpdated() {
		// only updated if button is pressed!!
	}

	@Override
	public void visualizationFrameChanged(int frameID) {
		// The frame is only remembered here, not plotted.
		tempFrameID = frameID;
	}

	/**
	 * Redraws everything for frameID. currentFrameID is set first because initializeChart reads it
	 * for the title.
	 */
	private void collectData(int frameID) {

		currentFrameID = frameID;
		initializeChart();

		for (Series<Number, Number> series : dataSeriesTheoretical){
			chart.getData().remove(series);
		}
		for (Series<Number, Number> series : dataSeries){
			chart.getData().remove(series);
		}
		dataSeries.clear();
		dataSeriesTheoretical.clear();

		// Exactly one branch runs, because property always holds one of the three constants.
		if(property.equals(PARTICLE_VELOCITIES)){
			collectDataSpeed(frameID);
		}

		if(property.equals(PARTICLE_ENERGIES)){
			collectDataEnergy(frameID);
		}

		if(property.equals(PARTICLE_TEMPERATURES)){
			collectDataTemperature(frameID);
		}

		// Add the distributions to the chart
		for (Series<Number, Number> series : dataSeriesTheoretical){
			chart.getData().add(series);
		}
		for (Series<Number, Number> series : dataSeries){
			chart.getData().add(series);
		}

	}

	private void collectDataEnergy(int frameID) {

		// Specify the chamber
		String chamber = "";
		if (this.chamber.equals(TOP_CHAMBER)) {
			chamber = "chamber_top";
		}
		else if (this.chamber.equals(BOTTOM_CHAMBER)) {
			chamber = "chamber_bottom";
		}
		else {
			System.out.println("Error in Boltzmann Data Collection.");
		}

		Series<Number, Number> dataSeriesTemp = new Series<>();
		Series<Number, Number> dataSeriesTempTheoretical = new Series<>();

		// get the data array for this frame
		double[][] data = getDataArray(frameID);
		Double[] values = new Double[data.length];

		// Calculate velocities
		for (int n = 0; n < data.length; n++) {
			values[n] = Math.sqrt(data[n][3] * data[n][3] + data[n][4] * data[n][4] + data[n][5] * data[n][5]);
		}
		// Calculate energies (we want energy per mol)
		for (int n = 0; n < data.length; n++) {
			double mass = (double) controller.getExperimentDefinition().getInitialState().getComponentProperties("namespace_properties",
					DataStorage.getParticleTypeName((int) data[n][7])).get("mass");
			// Kinetic energy ½·m·v², divided by 1000 to match the 1e-3 factor applied to mass in
			// collectDataSpeed, so the result is in J/mol.
			values[n] = 0.5 * mass * values[n] * values[n] / 1000.0;
		}
		// Get max value to decide the interval between the bins
		double maxValue = Arrays.stream(values).max(Double::compare).orElse(0.0);
		// maxValue is static, so the maximum is shared by every viewer instance and only ever
		// grows. The x range therefore never shrinks when moving to an earlier or calmer frame.
		if (maxValue > this.maxValue.get(PARTICLE_ENERGIES)) {
			this.maxValue.replace(PARTICLE_ENERGIES, maxValue);
		}
		maxValue = this.maxValue.get(PARTICLE_ENERGIES);	// Take the highest ever simulated value for plotting

		// Round the max value up to get the step sizes of the bins
		int maxValueInteger = (int) (Math.ceil(maxValue));
		double stepSizeBinning = maxValueInteger / ((double) NUMBER_OF_BINS);
		double stepSizeRaw = maxValueInteger / ((double) NUMBER_OF_BINS_RAW);

		// Create the theoretical distribution of particles
		double[] theoreticalNumber = new double[NUMBER_OF_BINS];
		// Get the temperature of the chamber (at the selected frame) TODO: get the specified particle temperature!
		double T = (double) snapshotCollector.getSnapshotById(frameID).getDataStorage().getProperty(
				"namespace_physics", chamber, "particle_temperature");
		// Calculate according the Boltzmann distribution
		for (int i = 0; i < NUMBER_OF_BINS; i++) {
			// Each theoretical value is taken at the bin centre, (i + 0.5)·step. It is multiplied
			// by the particle count so it compares with counts per unit of the x quantity.
			double E = (i + 0.5) * stepSizeBinning;
			double term1 = 2.0 * Math.sqrt(E / Constants.pi);
			double term2 = Math.pow(1 / Constants.R / T, 3 / 2d);
			double term3 = Math.exp(-E / Constants.R / T);
			theoreticalNumber[i] = data.length * term1 * term2 * term3;
		}
		// Add to the series to be plotted
		for (int i = 0; i < NUMBER_OF_BINS; i++) {
			// The theoretical points are plotted at the left bin edge, although they were
			// evaluated at the bin centre.
			dataSeriesTempTheoretical.getData().add(new Data(i * stepSizeBinning, theoreticalNumber[i]));
		}

		// Add the raw data points to the plotted series and divide by stepSize
		if (collectionMode.equals(COLLECTION_MODE_RAW)) {
			int[] number = new int[NUMBER_OF_BINS_RAW];
			for (int n = 0; n < data.length; n++) {
				// Raw and binned counts are divided by the step width, turning counts into a
				// density that is comparable with the theoretical curve.
				number[(int) (values[n] / stepSizeRaw)]++;
			}
			for (int i = 0; i < NUMBER_OF_BINS_RAW; i++) {
				dataSeriesTemp.getData().add(new Data(i * stepSizeRaw, number[i] / stepSizeRaw));
			}
		}

		// Count the particles per bin and divide by stepSize
		if (collectionMode.equals(COLLECTION_MODE_BINNING)) {
			int[] number = new int[NUMBER_OF_BINS];
			for (int n = 0; n < data.length; n++) {
				number[(int) (values[n] / stepSizeBinning)]++;
			}
			for (int i = 0; i < NUMBER_OF_BINS; i++) {
				dataSeriesTemp.getData().add(new Data(i * stepSizeBinning, number[i] / stepSizeBinning));
			}

		} else if (collectionMode.equals(COLLECTION_MODE_SMOOTHING)) {
			// Just to smooth out the data a bit
			double[] numberSmoothed = new double[NUMBER_OF_BINS_RAW];
			int[] numberTemp = new int[NUMBER_OF_BINS_RAW];
			for (int n = 0; n < data.length; n++) {
				numberTemp[(int) (values[n] / stepSizeRaw)]++;
			}
			for (int m = 0; m < NUMBER_OF_BINS_RAW; m++) {
				int runningInt = 0;
				int notConsidered = 0;
				// Each smoothed value sums a window of k = -10..10 around bin m. Window slots
				// outside the accepted index range are counted in notConsidered and shrink the
				// divisor.
				for (int k = -SMOOTHING_INTERVAL / 2; k <= SMOOTHING_INTERVAL / 2; k++) {
					if ((m + k) < NUMBER_OF_BINS_RAW && (m + k) >= 0) {
						runningInt = runningInt + numberTemp[m + k];
					} else {
						notConsidered++;
					}
					numberSmoothed[m] = runningInt / ((double) (SMOOTHING_INTERVAL + 1 - notConsidered));
				}
			}
			for (int i = 0; i < NUMBER_OF_BINS_RAW; i++) {
				dataSeriesTemp.getData().add(new Data(i * stepSizeRaw, numberSmoothed[i] / stepSizeRaw));
			}

		}

		// These names appear in the legend and identify the series.
		dataSeriesTemp.setName("Actual distribution");
		dataSeriesTempTheoretical.setName("Theoretical distribution");
		dataSeries.add(dataSeriesTemp);
		dataSeriesTheoretical.add(dataSeriesTempTheoretical);


	}

/**
 * Same pipeline as collectDataEnergy, but each speed is turned into a temperature via T =
 * E·2/(3R). For example, E = 3741.7 J/mol gives 3741.7·2/3/8.314463 ≈ 300 K.
 */
private void collectDataTemperature(int frameID) {

		// Specify the chamber
		String chamber = "";
		if (this.chamber.equals(TOP_CHAMBER)) {
			chamber = "chamber_top";
		}
		else if (this.chamber.equals(BOTTOM_CHAMBER)) {
			chamber = "chamber_bottom";
		}
		else {
			System.out.println("Error in Boltzmann Data Collection.");
		}

		Series<Number, Number> dataSeriesTemp = new Series<>();
		Series<Number, Number> dataSeriesTempTheoretical = new Series<>();

		// get the data array for this frame
		double[][] data = getDataArray(frameID);
		Double[] values = new Double[data.length];

		// Calculate velocities
		for (int n = 0; n < data.length; n++) {
			values[n] = Math.sqrt(data[n][3] * data[n][3] + data[n][4] * data[n][4] + data[n][5] * data[n][5]);
		}
		// Calculate temperatures from the energies per mol
		for (int n = 0; n < data.length; n++) {
			double mass = (double) controller.getExperimentDefinition().getInitialState().getComponentProperties("namespace_properties",
					DataStorage.getParticleTypeName((int) data[n][7])).get("mass");
			// Energy per mol converted to a temperature with T = 2E/(3R), R = 8.314463. The
			// /1000.0 matches the 1e-3 mass factor in collectDataSpeed.
			values[n] = 0.5 * mass * values[n] * values[n] / 1000.0 * 2.0 / 3.0 / Constants.R;
		}
		// Get max value to decide the interval between the bins
		double maxValue = Arrays.stream(values).max(Double::compare).orElse(0.0);
		if (maxValue > this.maxValue.get(PARTICLE_TEMPERATURES)) {
			this.maxValue.replace(PARTICLE_TEMPERATURES, maxValue);
		}
		maxValue = this.maxValue.get(PARTICLE_TEMPERATURES);	// Take the highest ever simulated value for plotting

		// Round the max value up to get the step sizes of the bins
		int maxValueInteger = (int) (Math.ceil(maxValue));
		double stepSizeBinning = maxValueInteger / ((double) NUMBER_OF_BINS);
		double stepSizeRaw = maxValueInteger / ((double) NUMBER_OF_BINS_RAW);

		// Create the theoretical distribution of particles
		double[] theoreticalNumber = new double[NUMBER_OF_BINS];
		// Get the temperature of the chamber (at the selected frame) TODO: get the specified particle temperature!
		double T_ave = (double) snapshotCollector.getSnapshotById(frameID)
				.getDataStorage().getProperty("namespace_physics", chamber, "particle_temperature");
		// Calculate according the Boltzmann distribution
		for (int i = 0; i < NUMBER_OF_BINS; i++) {
			double E = (i + 0.5) * stepSizeBinning;
			// The energy curve is evaluated at E = 3/2·R·T_bin, and the result is scaled by dE/dT
			// = 3/2·R, so it stays a density per kelvin.
			double term1 = 2.0 * Math.sqrt(E * 3.0 / 2.0 * Constants.R / Constants.pi);
			double term2 = Math.pow(1 / Constants.R / T_ave, 3 / 2d);
			double term3 = Math.exp(-(E * 3.0 / 2.0 * Constants.R) / Constants.R / T_ave);
			theoreticalNumber[i] = data.length * term1 * term2 * term3 * 3.0 / 2.0 * Constants.R;
		}
		// Add to the series to be plotted
		for (int i = 0; i < NUMBER_OF_BINS; i++) {
			dataSeriesTempTheoretical.getData().add(new Data(i * stepSizeBinning, theoreticalNumber[i]));
		}


		// Add the raw data points to the plotted series and divide by stepSize
		if (collectionMode.equals(COLLECTION_MODE_RAW)) {
			int[] number = new int[NUMBER_OF_BINS_RAW];
			for (int n = 0; n < data.length; n++) {
				number[(int) (values[n] / stepSizeRaw)]++;
			}
			for (int i = 0; i < NUMBER_OF_BINS_RAW; i++) {
				dataSeriesTemp.getData().add(new Data(i * stepSizeRaw, number[i] / stepSizeRaw));
			}
		}

		// Count the particles per bin and divide by stepSize
		if (collectionMode.equals(COLLECTION_MODE_BINNING)) {
			int[] number = new int[NUMBER_OF_BINS];
			for (int n = 0; n < data.length; n++) {
				number[(int) (values[n] / stepSizeBinning)]++;
			}
			for (int i = 0; i < NUMBER_OF_BINS; i++) {
				dataSeriesTemp.getData().add(new Data(i * stepSizeBinning, number[i] / stepSizeBinning));
			}

		} else if (collectionMode.equals(COLLECTION_MODE_SMOOTHING)) {
			// Just to smooth out the data a bit
			double[] numberSmoothed = new double[NUMBER_OF_BINS_RAW];
			int[] numberTemp = new int[NUMBER_OF_BINS_RAW];
			for (int n = 0; n < data.length; n++) {
				numberTemp[(int) (values[n] / stepSizeRaw)]++;
			}
			for (int m = 0; m < NUMBER_OF_BINS_RAW; m++) {
				int runningInt = 0;
				int notConsidered = 0;
				for (int k = -SMOOTHING_INTERVAL / 2; k <= SMOOTHING_INTERVAL / 2; k++) {
					if ((m + k) < NUMBER_OF_BINS_RAW && (m + k) >= 0) {
						runningInt = runningInt + numberTemp[m + k];
					} else {
						notConsidered++;
					}
					numberSmoothed[m] = runningInt / ((double) (SMOOTHING_INTERVAL + 1 - notConsidered));
				}
			}
			for (int i = 0; i < NUMBER_OF_BINS_RAW; i++) {
				dataSeriesTemp.getData().add(new Data(i * stepSizeRaw, numberSmoothed[i] / stepSizeRaw));
			}

		}

		dataSeriesTemp.setName("Actual distribution");
		dataSeriesTempTheoretical.setName("Theoretical distribution");
		dataSeries.add(dataSeriesTemp);
		dataSeriesTheoretical.add(dataSeriesTempTheoretical);

	}



	private void collectDataSpeed(int frameID) {

		// Specify the chamber
		String chamber = "";
		if (this.chamber.equals(TOP_CHAMBER)) {
			chamber = "chamber_top";
		}
		else if (this.chamber.equals(BOTTOM_CHAMBER)) {
			chamber = "chamber_bottom";
		}
		else {
			System.out.println("Error in Boltzmann Data Collection.");
		}

		// One actual series and one theoretical series are built per particle type. Type n is
		// matched against column 7 of each particle row.
		double numberOfParticleTypes = controller.getExperimentDefinition().getNumberOfReactants();

		// get the data array for this frame
		double[][] data = getDataArray(frameID);
		Double[] values = new Double[data.length];

		// Calculate velocities
		for (int n = 0; n < data.length; n++) {	// Loop over all particles
			values[n] = Math.sqrt(data[n][3] * data[n][3] + data[n][4] * data[n][4] + data[n][5] * data[n][5]);
		}

		// Get max value to decide the interval between the bins
		double maxValue = Arrays.stream(values).max(Double::compare).orElse(0.0);
		if (maxValue > this.maxValue.get(PARTICLE_VELOCITIES)) {
			this.maxValue.replace(PARTICLE_VELOCITIES, maxValue);
		}
		maxValue = this.maxValue.get(PARTICLE_VELOCITIES);	// Take the highest ever simulated value for plotting

		// Round the max value up to get the step sizes of the bins
		int maxValueInteger = (int) (Math.ceil(maxValue));
		double stepSizeBinning = maxValueInteger / ((double) NUMBER_OF_BINS);
		double stepSizeRaw = maxValueInteger / ((double) NUMBER_OF_BINS_RAW);


		for (int n = 0; n < numberOfParticleTypes; n++) {	// Loop over all the different particle types to make a seperate series for each of them

			Series<Number, Number> dataSeriesTemp = new Series<>();
			Series<Number, Number> dataSeriesTempTheoretical = new Series<>();

			double[] theoreticalNumber = new double[NUMBER_OF_BINS];
			int numberOfType = 0;
			for (double[] particle : data) {
				numberOfType += particle[7] == n ? 1 : 0;
			}
			// Get the temperature of the chamber (at the selected frame) TODO: get the specified particle temperature!
			double T = (double) snapshotCollector.getSnapshotById(frameID).getDataStorage().getProperty(
					"namespace_physics", chamber, "particle_temperature");
			// Calculate according the Boltzmann distribution
			for (int i = 0; i < NUMBER_OF_BINS; i++) {
				double v = (i + 0.5) * stepSizeBinning;
				// Mass scaled by 1e-3 before entering the Maxwell speed distribution with R =
				// 8.314463.
				double mass = 1e-3 * (double) controller.getExperimentDefinition().getInitialState()
						.getComponentProperties("namespace_properties", DataStorage.getParticleTypeName(n))
						.get("mass");
				double term1 = Math.sqrt(2 / Constants.pi);
				double term2 = Math.pow(mass / (Constants.R * T), 3 / 2d);
				double term3 = v * v * Math.exp(-(mass * v * v) / (2 * Constants.R * T));
				// The Maxwell curve is scaled by the particles of type n in the chamber.
				theoreticalNumber[i] = numberOfType * term1 * term2 * term3;
			}

			// Add to the series to be plotted
			for (int i = 0; i < NUMBER_OF_BINS; i++) {
				dataSeriesTempTheoretical.getData().add(new Data(i * stepSizeBinning, theoreticalNumber[i]));
			}

			// Add the raw data points to the plotted series and divide by stepSize
			if (collectionMode.equals(COLLECTION_MODE_RAW)) {
				int[] number = new int[NUMBER_OF_BINS_RAW];
				for (int i = 0; i < data.length; i++) {
					if (data[i][7] == n) {
						number[(int) (values[i] / stepSizeRaw)]++;
					}
				}
				for (int i = 0; i < NUMBER_OF_BINS_RAW; i++) {
					dataSeriesTemp.getData().add(new Data(i * stepSizeRaw, number[i] / stepSizeRaw));
				}
			}

			// Count the particles of this type per bin and divide by stepSize
			if (collectionMode.equals(COLLECTION_MODE_BINNING)) {
				int[] number = new int[NUMBER_OF_BINS];
				for (int i = 0; i < data.length; i++) {
					if (data[i][7] == n) {
						number[(int) (values[i] / stepSizeBinning)]++;
					}
				}
				for (int i = 0; i < NUMBER_OF_BINS; i++) {
					dataSeriesTemp.getData().add(new Data(i * stepSizeBinning, number[i] / stepSizeBinning));
				}

			} else if (collectionMode.equals(COLLECTION_MODE_SMOOTHING)) {
				// Just to smooth out the data a bit
				double[] numberSmoothed = new double[NUMBER_OF_BINS_RAW];
				int[] numberTemp = new int[NUMBER_OF_BINS_RAW];
				for (int i = 0; i < data.length; i++) {
					if (data[i][7] == n) {
						numberTemp[(int) (values[i] / stepSizeRaw)]++;
					}
				}
				for (int m = 0; m < NUMBER_OF_BINS_RAW; m++) {
					int runningInt = 0;
					int notConsidered = 0;
					for (int k = -SMOOTHING_INTERVAL / 2; k <= SMOOTHING_INTERVAL / 2; k++) {
						if ((m + k) < NUMBER_OF_BINS_RAW && (m + k) >= 0) {
							runningInt = runningInt + numberTemp[m + k];
						} else {
							notConsidered++;
						}
						numberSmoothed[m] = runningInt / ((double) (SMOOTHING_INTERVAL + 1 - notConsidered));
					}
				}
				for (int i = 0; i < NUMBER_OF_BINS_RAW; i++) {
					dataSeriesTemp.getData().add(new Data(i * stepSizeRaw, numberSmoothed[i] / stepSizeRaw));
				}

			}

			String name = (String) controller.getExperimentDefinition().getInitialState().getComponentProperties("namespace_properties",
					DataStorage.getParticleTypeName(n)).get("particle_name");
			dataSeriesTemp.setName("Actual distribution for " + name);
			dataSeriesTempTheoretical.setName("Theoretical distribution for " + name);
			dataSeries.add(dataSeriesTemp);
			dataSeriesTheoretical.add(dataSeriesTempTheoretical);

		}
	}


	/**
	 * Returns only the rows of the selected chamber. Column 9 marks the chamber: 1 for top, 2 for
	 * bottom. Columns 3–5 are the velocity components and column 7 is the particle type index.
	 */
	private double[][] getDataArray(int frameID) {

		// get array containing all particle data
		double[][] dataRaw = snapshotCollector.getSnapshotById(frameID).getParticleArray();
		int counter = 0;

		// Sort particles between the two different chambers
		for (int n = 0; n < dataRaw.length; n++) {
			if (dataRaw[n][9] == 1) {
				counter++;
			}
		}
		double[][] data;

		if (chamber.equals(TOP_CHAMBER)) {
			// dataRaw[0] is read for the row width, so the snapshot must contain at least one
			// particle.
			data = new double[counter][dataRaw[0].length];
			int m = 0;
			for (double[] doubles : dataRaw) {
				if (doubles[9] == 1) {
					for (int k = 0; k < doubles.length; k++) {
						// Rows in a new array start at zero, so adding copies the values.
						data[m][k] = data[m][k] + doubles[k];
					}
					m++;
				}
			}
		} else {
			// The bottom array is sized as all rows minus the top rows. This is correct only while
			// every particle has column 9 equal to 1 or 2.
			data = new double[dataRaw.length - counter][dataRaw[0].length];
			int m = 0;
			for (double[] doubles : dataRaw) {
				if (doubles[9] == 2) {
					for (int k = 0; k < doubles.length; k++) {
						data[m][k] = data[m][k] + doubles[k];
					}
					m++;
				}
			}
		}
		return data;
	}

	public AreaChart<Number, Number> getChart() {
		return chart;
	}

	@Override
	public void saveAsPng() {
		VTLUtilsSave.saveAsPng(chartPane);
	}

	@Override
	public void saveAsCSV() {
		VTLUtilsSave.saveGraphAsCsv(chartPane, chart);
	}

	@Override
	public void saveAsPdf() {
		VTLUtilsSave.saveGraphAsPdf(chartPane);
	}
}
