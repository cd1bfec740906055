/*
 * Runs a particle-based simulation of gas in one or two stacked chambers, optionally joined by a
 * connector and bounded by pistons, and exposes the measured state step by step. The constructor
 * reads an ExperimentDefinition into geometry boxes, per-stage PropertySmoother schedules,
 * emitter-spawned particles, a heat-bath particle set and reaction tables. Each nextStep call
 * moves particles, lets them cross the connector, reflects them off walls while passing momentum
 * to pistons, moves the pistons, exchanges heat, mixes energy, runs reactions and registers the
 * step's measurements in reporter objects. getSnapshot reads those reporters back into a
 * DataStorage plus a sampled particle array, so it reflects the most recent nextStep. The geometry
 * arrays are shared by reference with each Particle's boundaries field and are changed in place,
 * which is how piston motion reaches the particles.
 */
package vtl2.backend.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import model.physics.Constants;

import vtl2.backend.core.PhysicsSubroutines.PropertySmoother;
import vtl2.backend.core.PhysicsSubroutines.ReporterCumulative;
import vtl2.backend.core.PhysicsSubroutines.ReporterSmoother;
import vtl2.backend.core.data_structures.DataStorage;
import vtl2.backend.core.data_structures.Snapshot;
import vtl2.backend.math.MathParticle;
import vtl2.backend.math.MathRandom;

/**
 * Holds all simulation state in instance fields; the constructor taking an ExperimentDefinition
 * runs first, then nextStep is called repeatedly, with getSnapshot read between steps to export
 * the latest measurements.
 */
public class Physics {
	// ---------------------------------------------------------------------------
	// global variables
	// ---------------------------------------------------------------------------

	// properties and appearance
	private ExperimentDefinition expDef;

	/**
	 * Starts at -1 so the increment at the top of nextStep makes the first processed step 0; the
	 * stage lookup, the start timer and every schedule lookup are keyed to that numbering.
	 */
	private int currentStep = -1;
	/**
	 * Set to the position of currentStep within stageTransitionsList whenever a step starts a
	 * stage; stays -1 until the first such step is reached.
	 */
	private int currentStage = -1;
	private int totalNumberOfSteps = -1;
	/**
	 * Time advanced per step; it scales particle movement and piston kinematics, sets the mixing
	 * count and the heat-exchange layer thickness, and divides the collision momentum when
	 * pressure is computed.
	 */
	public double stepDeltaT = -1;

	/**
	 * Wall-clock milliseconds recorded at step 0; getSnapshot subtracts it from the current time
	 * to report simulation speed and elapsed time.
	 */
	private double timeStart;

	/**
	 * Row count of the particle array in each Snapshot; rows are sampled at an even stride from
	 * particleList rather than taken from the front.
	 */
	private int numVisualizedParticles;

	private int numberOfEmitters;
	private int numberOfParticleTypes;
	private int numberOfReactions;

	/**
	 * Scale between moles and particles: emitter moles times this give the spawned count, and
	 * chamber or per-type counts divided by it give the reported moles.
	 */
	private int particlesPerMole = 0;
	/**
	 * Sum of num_moles over the emitters processed in the constructor; nextStep uses this fixed
	 * value for the global ideal-gas pressure and global ideality, even after reactions change
	 * particle counts.
	 */
	private double numMoles = 0;

	/**
	 * Cell count handed to the energetic, logarithmic and momentum entropy calculators in
	 * nextStep.
	 */
	private int numEntropyCells;

	/**
	 * Per-step count of wall reflections where a particle had travelled at least one full box
	 * width past the wall; reset before the particle loop and exported as particles_too_far.
	 */
	private int ntoofar = 0;

	/**
	 * Each ReporterSmoother receives one registerValue per step from nextStep and is read back in
	 * getSnapshot through getValue, and through getLastValue for the keys ending in _dt.
	 */
	private ReporterSmoother avgParticleKinEnergyReporter = new ReporterSmoother();

	private ReporterSmoother avgParticleKinEnergyTopReporter = new ReporterSmoother();
	private ReporterSmoother avgParticleKinEnergyBottomReporter = new ReporterSmoother();
	private ReporterSmoother internalEnergyReporter = new ReporterSmoother();
	private ReporterSmoother internalEnergyTopReporter = new ReporterSmoother();
	private ReporterSmoother internalEnergyBottomReporter = new ReporterSmoother();

	private ReporterSmoother internalEnergyXReporter = new ReporterSmoother();
	private ReporterSmoother internalEnergyXTopReporter = new ReporterSmoother();
	private ReporterSmoother internalEnergyXBottomReporter = new ReporterSmoother();
	private ReporterSmoother internalEnergyYReporter = new ReporterSmoother();
	private ReporterSmoother internalEnergyYTopReporter = new ReporterSmoother();
	private ReporterSmoother internalEnergyYBottomReporter = new ReporterSmoother();
	private ReporterSmoother internalEnergyZReporter = new ReporterSmoother();
	private ReporterSmoother internalEnergyZTopReporter = new ReporterSmoother();
	private ReporterSmoother internalEnergyZBottomReporter = new ReporterSmoother();

	private ReporterSmoother pressureReporter = new ReporterSmoother();
	private ReporterSmoother pressureTopReporter = new ReporterSmoother();
	private ReporterSmoother pressureBottomReporter = new ReporterSmoother();
	private ReporterSmoother heatTransitionReporter = new ReporterSmoother();
	private ReporterSmoother heatExchangeReporter = new ReporterSmoother();
	private ReporterSmoother heatExchangeTopReporter = new ReporterSmoother();
	private ReporterSmoother heatExchangeBottomReporter = new ReporterSmoother();
	/**
	 * The ReporterCumulative fields hold running totals; they receive per-step heat or piston work
	 * only on steps where the matching stage flag has value 1.
	 */
	private ReporterCumulative totalHeatExchangeReporter = new ReporterCumulative();
	private ReporterCumulative totalHeatExchangeTopReporter = new ReporterCumulative();
	private ReporterCumulative totalHeatExchangeBottomReporter = new ReporterCumulative();
	private ReporterSmoother pistonWorkReporter = new ReporterSmoother();
	private ReporterSmoother pistonTopWorkReporter = new ReporterSmoother();
	private ReporterSmoother pistonBottomWorkReporter = new ReporterSmoother();
	private ReporterCumulative pistonTotalWorkReporter = new ReporterCumulative();
	private ReporterCumulative pistonTopTotalWorkReporter = new ReporterCumulative();
	private ReporterCumulative pistonBottomTotalWorkReporter = new ReporterCumulative();
	private ReporterSmoother pistonTopVelocityReporter = new ReporterSmoother();
	private ReporterSmoother pistonMiddleVelocityReporter = new ReporterSmoother();
	private ReporterSmoother pistonBottomVelocityReporter = new ReporterSmoother();
	private ReporterSmoother volumeReporter = new ReporterSmoother();
	private ReporterSmoother volumeTopReporter = new ReporterSmoother();
	private ReporterSmoother volumeBottomReporter = new ReporterSmoother();
	private ReporterSmoother depthReporter = new ReporterSmoother();

	private ReporterSmoother numParticlesTopReporter = new ReporterSmoother();
	private ReporterSmoother numParticlesBottomReporter = new ReporterSmoother();

	private ReporterSmoother numMolesTopReporter = new ReporterSmoother();
	private ReporterSmoother numMolesBottomReporter = new ReporterSmoother();

	private ReporterSmoother entropySpatialTopReporter = new ReporterSmoother();
	private ReporterSmoother entropySpatialBottomReporter = new ReporterSmoother();
	private ReporterSmoother entropySpatialReporter = new ReporterSmoother();
	private ReporterSmoother entropyEnergyTopReporter = new ReporterSmoother();
	private ReporterSmoother entropyEnergyBottomReporter = new ReporterSmoother();
	private ReporterSmoother entropyEnergyReporter = new ReporterSmoother();
	private ReporterSmoother entropySumTopReporter = new ReporterSmoother();
	private ReporterSmoother entropySumBottomReporter = new ReporterSmoother();
	private ReporterSmoother entropySumReporter = new ReporterSmoother();
	private ReporterSmoother entropyEnergyLogarithmicTopReporter = new ReporterSmoother();
	private ReporterSmoother entropyEnergyLogarithmicBottomReporter = new ReporterSmoother();
	private ReporterSmoother entropyEnergyLogarithmicReporter = new ReporterSmoother();
	/**
	 * Per-particle-type reporter arrays, sized to particleTypes.size() and filled at the end of
	 * the constructor, so a particle's typeID indexes them directly.
	 */
	private ReporterSmoother[] entropyPerTypeTop;
	private ReporterSmoother[] entropyPerTypeBottom;
	private ReporterSmoother[] entropyPerType;
	private ReporterSmoother[] entropyEPerTypeTop;
	private ReporterSmoother[] entropyEPerTypeBottom;
	private ReporterSmoother[] entropyEPerType;
	private ReporterSmoother[] entropyELPerTypeTop;
	private ReporterSmoother[] entropyELPerTypeBottom;
	private ReporterSmoother[] entropyELPerType;
	private ReporterSmoother idealityReporter = new ReporterSmoother();
	private ReporterSmoother idealityTopReporter = new ReporterSmoother();
	private ReporterSmoother idealityBottomReporter = new ReporterSmoother();
	private ReporterSmoother[] numParticlesBottom;
	private ReporterSmoother[] numParticlesTop;

	/**
	 * Step numbers at which stages begin; nextStep uses indexOf(currentStep) on it to detect a
	 * stage start, and every PropertySmoother below is built from it to map a step to its stage's
	 * value.
	 */
	ArrayList<Integer> stageTransitionsList;
	/**
	 * Stage schedules: getValue(step) yields that step's value, and boolean settings are compared
	 * against 1 in nextStep. The bottom-chamber schedules stay null without a bottom chamber and
	 * the connector schedules stay null without a connector.
	 */
	private PropertySmoother externalPressureTopGen;
	private PropertySmoother externalTemperatureTopGen;
	private PropertySmoother heatExchangeTopGen;
	private PropertySmoother heatExchangeReportedGen;
	private PropertySmoother workReportedGen;
	private PropertySmoother reactionsOnGen;

	private PropertySmoother externalPressureBottomGen;
	private PropertySmoother externalTemperatureBottomGen;
	private PropertySmoother heatExchangeBottomGen;
	/**
	 * Indexed 0 for the top piston, 1 for the middle piston and 2 for the bottom piston; an entry
	 * is created only when that piston has mass greater than zero, otherwise it stays null.
	 */
	private PropertySmoother[] pistonMovementModeGen = new PropertySmoother[3];
	private PropertySmoother[] pistonPositionGen = new PropertySmoother[3];
	private PropertySmoother permabilityGen;
	private PropertySmoother permabilityFactorGen;
	private PropertySmoother conductivityGen;
	private PropertySmoother conductivityFactorGen;
	/**
	 * Heater rates set the thickness of the wall layer whose particles take part in heat exchange
	 * each step, using a smooth transition between stages.
	 */
	private PropertySmoother rHeatTopGen;
	private PropertySmoother rHeatBottomGen;

	// geometry of the chambers as { xMin, yMin, zMin, xMax, yMax, zMax }
	private double[] chamberTopGeometry;
	/**
	 * The top box's Y_MIN follows the top piston and its Y_MAX the middle piston; the bottom box's
	 * Y_MIN follows the middle piston and its Y_MAX the bottom piston. The bottom box is null when
	 * there is no bottom chamber.
	 */
	private double[] chamberBottomGeometry;
	/**
	 * Combined box whose Y_MIN tracks the top piston and Y_MAX the bottom piston; its x and z
	 * extents give the piston face area and the heat-exchange box sizes.
	 */
	private double[] chambersGeometry;
	/**
	 * Copies taken at the start of each step, before any piston moves, so piston work can use the
	 * displacement over that step.
	 */
	private double[] chamberTopGeometryOld;
	private double[] chamberBottomGeometryOld;
	private double[] chambersGeometryOld;

	// geometry of the liquid and gas regions of the chambers
	private double[] chamberTopLiquidGeometry; // liquid region top
	/**
	 * Particles point their boundaries field at these gas arrays and nextStep finds a particle's
	 * chamber by reference equality with them, so these arrays are updated element by element and
	 * not replaced.
	 */
	private double[] chamberTopGasGeometry; // gas region top
	private double[] chamberBottomLiquidGeometry; // liquid region bottom
	private double[] chamberBottomGasGeometry; // gas region bottom
	/**
	 * Outer limits for the pistons (the top piston stops at its Y_MIN, the bottom piston at its
	 * Y_MAX); also passed as the reference box to the spatial entropy and reaction routines.
	 */
	private double[] chambersMaxGeometry; // all chambers together

	/**
	 * Gap between the top box's Y_MAX and the bottom box's Y_MIN; a particle crossing the
	 * connector has its y shifted by it, and the middle-piston update keeps the two boxes this far
	 * apart.
	 */
	private double connectorHeight = 0;
	/**
	 * Indices into the six-element geometry arrays. nextStep also uses X_MIN, Y_MIN and index 2 as
	 * the x, y and z positions within a particle's data array, whose entries 3 to 5 hold the
	 * matching velocities.
	 */
	public static final int X_MIN = 0;
	public static final int Y_MIN = 1;
	public static final int Z_MIN = 2;
	public static final int X_MAX = 3;
	public static final int Y_MAX = 4;
	public static final int Z_MAX = 5;
	/**
	 * Box holding the heat-bath particles; every minimum is 0, which the bath reflection in
	 * nextStep relies on.
	 */
	private double[] heatBathSize = new double[] { 0, 0, 0, 1, 0.25, 1 };

	// a list of all particles currently in the physics engine
	public ArrayList<Particle> particleList = new ArrayList<Particle>();
	/**
	 * Heat-bath particles, spawned in the constructor and energy-mixed among themselves every
	 * step; they are moved and reflected only in reservoir mode 2.
	 */
	public ArrayList<Particle> particleBathList = new ArrayList<Particle>();

	/**
	 * One property map per particle type, in type-index order; emitters are matched to entries by
	 * particle_name, reactions look species up through them, and the maps are copied into each
	 * snapshot.
	 */
	public ArrayList<HashMap<String, Object>> particleTypes = new ArrayList<HashMap<String, Object>>();

	/**
	 * Piston masses for top, middle and bottom; the constructor sets each to its configured mass
	 * or to 0 when that piston is absent, and every piston branch in nextStep tests mass > 0.
	 */
	private double[] pistonMass = new double[] { 0.2, 2, 0.2 };
	/**
	 * Piston velocities along y, changed both by particle collisions during the particle loop and
	 * by the external force in the piston update.
	 */
	private double[] pistonSpeed = new double[] { 0, 0, 0 };
	/**
	 * Velocities at step start, used for the piston kinetic-energy change in the work formula.
	 */
	private double[] pistonSpeedOld = new double[] { 0, 0, 0 };
	private double[] pistonAcceleration = new double[] { 0, 0, 0 };
	/**
	 * Only entries 0 and 2 are written after the per-step clearing, so the middle piston's entry
	 * stays 0 and the reported work covers the top and bottom pistons.
	 */
	private double[] pistonWork = new double[] { 0, 0, 0 };

	/**
	 * Results of MathParticle.getTotalKineticEnergy per chamber; element 0 is divided by the
	 * particle count for mean kinetic energy and element 1 is reported as internal energy.
	 */
	private double[] totalKinETop;
	private double[] totalKinEBottom;

	/**
	 * Per-axis results indexed [axis][quantity]; element [axis][1] is reported as the directional
	 * internal energy for x, y and z.
	 */
	private double[][] totalKinETopDirectional;
	private double[][] totalKinEBottomDirectional;

	private boolean hasConnector;
	private boolean hasTopChamber;
	private boolean hasBottomChamber;

	/**
	 * Mixing rate: each step the bath and the particle list are passed an exchange count of
	 * (int)(r_mix × stepDeltaT × size / 2). For example r_mix 100, stepDeltaT 0.001 and 1000
	 * particles give 50.
	 */
	private double r_mix = 100;

	/**
	 * One map per reaction: participating particle names map to their stoichiometric coefficients,
	 * plus the keys reaction_rate and reaction_energy.
	 */
	private ArrayList<HashMap<String, Double>> chemicalReactions = new ArrayList<HashMap<String, Double>>();

	/**
	 * Smallest gap kept between a piston and the opposite wall of its chamber; set once in the
	 * constructor from the initial combined height.
	 */
	public double minSpaceBetweenPistons = 0;

	/**
	 * Leaves the definition, geometry boxes and schedules unset, so nextStep and getSnapshot need
	 * the constructor that takes an ExperimentDefinition.
	 */
	public Physics() {
		super();
	}

	/**
	 * Reads global settings, then stage-0 geometry, then builds schedules, particle types, emitter
	 * particles, the bath and reactions in that order; spawning needs the geometry and type list,
	 * and the per-type reporters need the final type count.
	 */
	public Physics(ExperimentDefinition expDef) {
		super();
		this.expDef = expDef;

		// produce and initialize physics parameters from the provided stage definitions
		// -----------------------------------------------------------------------------------------------------------
		totalNumberOfSteps = (int) expDef.get("namespace_properties", "properties_global",
				"total_simulation_steps");
		// The casts here and below require each stored value to be an Integer, Double or Boolean
		// object of exactly that kind; any other type throws ClassCastException.
		stepDeltaT = (double) expDef.get("namespace_properties", "properties_global", ("property_time_step"));
		numberOfEmitters = expDef.getNumberOfEmitters();
		numberOfParticleTypes = expDef.getNumberOfReactants();
		numberOfReactions = expDef.getNumberOfReactions();
		// Mixing rate shared by the bath and particle energy exchanges.
		r_mix = (double) expDef.get("namespace_properties", "properties_global", "r_mix");

		numEntropyCells = (int) expDef.get("namespace_properties", "properties_global", "num_particle_cells");
		particlesPerMole = (int) expDef.get("namespace_properties", "properties_global", "particles_per_mole");

		stageTransitionsList = expDef.getStageTransitions();

		hasConnector = expDef.hasConnector();
		hasTopChamber = expDef.hasTopChamber();
		hasBottomChamber = expDef.hasBottomChamber();

		// get dimensions of the chambers

		String namespace = DataStorage.getNamespaceStage(0);

		// Geometry comes from the first stage's namespace; the x extents and the depth are shared
		// by both chambers.
		double xMin = (double) expDef.get(namespace, "chamber_top", "x");
		double xMax = (double) expDef.get(namespace, "chamber_top", "x")
				+ (double) expDef.get(namespace, "chamber_top", "width");
		
		// With custom depth off, depth equals the width, giving a square x–z face; for x 0 and
		// width 2 the depth is 2 and the piston face area is 4.
		double depth = (boolean) expDef.get("namespace_properties", "properties_global","costum_depth_on") ? (double) expDef.get("namespace_properties", "properties_global","depth"): xMax-xMin;

		// A top piston's position replaces the chamber's y as the top box's Y_MIN.
		double yMin = expDef.hasTopPiston() ? (double) expDef.get(namespace, "chamber_top", "pistonPosition")
				: (double) expDef.get(namespace, "chamber_top", "y");

		// With a connector the top box ends at the connector's y; otherwise at the chamber's y
		// plus its height.
		double yMax = hasConnector ? (double) expDef.get(namespace, "connector", "y")
				: (double) expDef.get(namespace, "chamber_top", "y")
						+ (double) expDef.get(namespace, "chamber_top", "height");

		// max chamber sizes, as defined by the statics
		chamberTopGeometry = new double[] { xMin, yMin, 0, xMax, yMax, depth };
		// Separate arrays with the same values as chamberTopGeometry, so gas and total boxes can
		// diverge; the liquid box starts with zero thickness at Y_MAX.
		chamberTopGasGeometry = new double[] { xMin, yMin, 0, xMax, yMax, depth };
		chamberTopLiquidGeometry = new double[] { xMin, yMax, 0, xMax, yMax, depth };
		// Read whenever a connector, membrane or middle piston exists, all of which sit between
		// the chambers; otherwise the gap is 0.
		connectorHeight = hasConnector || expDef.hasMembrane() || expDef.hasMiddlePiston()
				? (double) expDef.get(namespace, "connector", "height")
				: 0;
		if (hasBottomChamber) {

			// The bottom box starts just below the connector gap when a connector exists,
			// otherwise at the bottom chamber's own y.
			double yMinB = hasConnector ? (double) expDef.get(namespace, "connector", "y") + connectorHeight
					: (double) expDef.get(namespace, "chamber_bottom", "y");
			// This reuses yMax, so after this block the combined chambersGeometry takes the bottom
			// box's Y_MAX and spans both chambers.
			yMax = expDef.hasBottomPiston()
					? (double) expDef.get(namespace, "chamber_bottom", "pistonPosition")
					: (double) expDef.get(namespace, "chamber_bottom", "y")
							+ (double) expDef.get(namespace, "chamber_bottom", "height");

			chamberBottomGeometry = new double[] { xMin, yMinB, 0, xMax, yMax, depth };
			chamberBottomGasGeometry = new double[] { xMin, yMinB, 0, xMax, yMax, depth };
			chamberBottomLiquidGeometry = new double[] { xMin, yMax, 0, xMax, yMax, depth };

		} else {
			// With these null, later bottom-side code is guarded by hasBottomChamber or a null
			// test.
			chamberBottomGeometry = null;
			chamberBottomGasGeometry = null;
			chamberBottomLiquidGeometry = null;
		}

		// variables for piston boundaries that will be updated with movement
		chambersGeometry = new double[] { xMin, yMin, 0, xMax, yMax, depth };

		// lower and upper total range chambers combined
		chambersMaxGeometry = new double[] { xMin,
				(double) expDef.get(namespace, "chamber_top", "y"), 0, xMax,
				hasBottomChamber ? (double) expDef.get(namespace, "chamber_bottom", "y")
						+ (double) expDef.get(namespace, "chamber_bottom", "height")
						: (double) expDef.get(namespace, "chamber_top", "y")
								+ (double) expDef.get(namespace, "chamber_top", "height"),
				depth };

		// For a combined span from y 0 to 10 the minimum gap is 1.
		minSpaceBetweenPistons = 0.1 * (chambersGeometry[Y_MAX] - chambersGeometry[Y_MIN]);

		// setup piston properties
		pistonMass[0] = expDef.hasTopPiston()
				? (double) expDef.get(namespace, "chamber_top", "mass")
				: 0;
		pistonMass[1] = expDef.hasMiddlePiston()
				? (double) expDef.get(namespace, "connector", "mass")
				: 0;
		pistonMass[2] = expDef.hasBottomPiston()
				? (double) expDef.get(namespace, "chamber_bottom", "mass")
				: 0;

		// Accepted labels for the pressure and temperature transition settings, handed to
		// getStringPropertyEachStage together with each setting.
		ArrayList<String> tmp = new ArrayList<String>();
		tmp.add("Smooth transition");
		tmp.add("Sharp transition");

		// set up general physical properties to be pulled out of the initialized
		// properties of chambers and members

		// true/false when an action is completed that should be reported (e.g. heat
		// exchange) or not (e.g. pre-heat plate)
		heatExchangeReportedGen = new PropertySmoother(stageTransitionsList,
				expDef.getBooleanPropertyEachStage("stage", "record_heat"), PropertySmoother.TRANSITION_STEP);

		// true/false when work is performed and recorded (e.g. piston movement or
		// conductivity)
		workReportedGen = new PropertySmoother(stageTransitionsList,
				expDef.getBooleanPropertyEachStage("stage", "record_work"), PropertySmoother.TRANSITION_STEP);

		// enable/disable chemical reactions
		reactionsOnGen = new PropertySmoother(stageTransitionsList,
				expDef.getBooleanPropertyEachStage("stage", "reactions_on"), PropertySmoother.TRANSITION_STEP);

		// Pressure and temperature use the per-stage transition setting, while the heat flag uses
		// a step transition and the heater rate a smooth one.
		externalPressureTopGen = new PropertySmoother(stageTransitionsList,
				expDef.getPropertyEachStage("chamber_top", "external_pressure"),
				expDef.getStringPropertyEachStage("chamber_top","pressure_transition",tmp));
		externalTemperatureTopGen = new PropertySmoother(stageTransitionsList,
				expDef.getPropertyEachStage("chamber_top", "external_temperature"),
				expDef.getStringPropertyEachStage("chamber_top","temperature_transition",tmp));
		heatExchangeTopGen = new PropertySmoother(stageTransitionsList,
				expDef.getPropertyEachStage("chamber_top", "heat_exchange"), PropertySmoother.TRANSITION_STEP);
		rHeatTopGen = new PropertySmoother(stageTransitionsList,
				expDef.getPropertyEachStage("chamber_top", "heater_rate"), PropertySmoother.TRANSITION_SMOOTH);

		if (hasBottomChamber) {
			externalPressureBottomGen = new PropertySmoother(stageTransitionsList,
					expDef.getPropertyEachStage("chamber_bottom", "external_pressure"),
					expDef.getStringPropertyEachStage("chamber_bottom","pressure_transition",tmp));
			externalTemperatureBottomGen = new PropertySmoother(stageTransitionsList,
					expDef.getPropertyEachStage("chamber_bottom", "external_temperature"),
					expDef.getStringPropertyEachStage("chamber_bottom","temperature_transition",tmp));
			heatExchangeBottomGen = new PropertySmoother(stageTransitionsList,
					expDef.getPropertyEachStage("chamber_bottom", "heat_exchange"), PropertySmoother.TRANSITION_STEP);
			rHeatBottomGen = new PropertySmoother(stageTransitionsList,
					expDef.getPropertyEachStage("chamber_bottom", "heater_rate"), PropertySmoother.TRANSITION_SMOOTH);
		}

		if (hasConnector) {
			// true/false when particles can cross the connector
			permabilityGen = new PropertySmoother(stageTransitionsList,
					expDef.getBooleanPropertyEachStage("connector", "permeability_on"), PropertySmoother.TRANSITION_STEP);
			// factors to increase partivle permeability during crossing events
			permabilityFactorGen = new PropertySmoother(stageTransitionsList,
					expDef.getPropertyEachStage("connector", "generalPermeability"), PropertySmoother.TRANSITION_STEP);
			// true/false when heat is exchanged between chambers across the connector
			conductivityGen = new PropertySmoother(stageTransitionsList,
					expDef.getBooleanPropertyEachStage("connector", "conductivity_on"), PropertySmoother.TRANSITION_STEP);
			// factors to increase heat exchange during connector conductance
			conductivityFactorGen = new PropertySmoother(stageTransitionsList,
					expDef.getPropertyEachStage("connector", "conductivity"), PropertySmoother.TRANSITION_STEP);
		}

		// Piston mode labels; nextStep treats mode values 0, 1 and 2 as hold in place, move freely
		// and move to the scheduled position, matching this order.
		tmp = new ArrayList<String>();
		tmp.add("Fix at current position");
		tmp.add("Free movement");
		tmp.add("Fixed position");

		// Mode and position schedules exist only for pistons with mass, matching the mass checks
		// that guard each access in nextStep.
		if (pistonMass[0] > 0) {
			pistonMovementModeGen[0] = new PropertySmoother(stageTransitionsList,
					expDef.getStringPropertyEachStage("chamber_top", "piston_mode",tmp), PropertySmoother.TRANSITION_STEP);
			pistonPositionGen[0] = new PropertySmoother(stageTransitionsList,
					expDef.getPropertyEachStage("chamber_top", "pistonPosition"), PropertySmoother.TRANSITION_STEP);
		}
		if (pistonMass[1] > 0) {
			pistonMovementModeGen[1] = new PropertySmoother(stageTransitionsList,
					expDef.getStringPropertyEachStage("connector", "piston_mode",tmp), PropertySmoother.TRANSITION_STEP);
			// The middle piston's scheduled position is read from the connector's y.
			pistonPositionGen[1] = new PropertySmoother(stageTransitionsList,
					expDef.getPropertyEachStage("connector", "y"), PropertySmoother.TRANSITION_STEP);
		}
		if (pistonMass[2] > 0) {
			pistonMovementModeGen[2] = new PropertySmoother(stageTransitionsList,
					expDef.getStringPropertyEachStage("chamber_bottom", "piston_mode",tmp), PropertySmoother.TRANSITION_STEP);
			pistonPositionGen[2] = new PropertySmoother(stageTransitionsList,
					expDef.getPropertyEachStage("chamber_bottom", "pistonPosition"), PropertySmoother.TRANSITION_STEP);
		}

		// produce multiple types of particle objects, but pull the default values from
		// the emitters themselves
		for (int particleID = 0; particleID < numberOfParticleTypes; particleID++) {
			// Types are gathered in index order, so a type's position in particleTypes is its
			// typeID.
			HashMap<String, Object> particleProperties = expDef.getInitialState().getComponentProperties(
					"namespace_properties", DataStorage.getParticleTypeName(particleID));
			particleTypes.add(particleProperties);
		}

		// set properties for multiple emitters such that each emitter can manage it's
		// own type of particle

		// The algorithm below will spawn a number of particles for each emitter,
		// depending on the supplied mole count.
		// The runtime of the engine scales with unparallelized O(#particles).

		for (int emitterID = 0; emitterID < numberOfEmitters; emitterID++) {
			// get properties of each emitter
			HashMap<String, Object> emitterProperties = expDef.getInitialState().getComponentProperties(
					namespace, DataStorage.getEmitterName(emitterID));

			// The search loop refetches this from the store each iteration, so after the break it
			// holds the properties of the matched type.
			HashMap<String, Object> particleProperties = null;

			// match emitter ID and particle ID by name
			int particleTypeID = -1;
			// Emitter and type are matched by equal particle_name; the first match wins.
			for (int n = 0; n < particleTypes.size(); n++) {
				particleProperties = expDef.getInitialState().getComponentProperties("namespace_properties",
						DataStorage.getParticleTypeName(n));
				if (particleTypes.get(n).get("particle_name")
						.equals(emitterProperties.get("particle_name"))) {
					particleTypeID = n;
					break;
				}
			}
			// check whether we've aligned emitters and particles properly ...
			if (particleTypeID == -1) {
				// The break ends the emitter loop, so this emitter and any later ones spawn no
				// particles and add no moles.
				System.out.println("Error with particles and emitters in physics initiation.");
				break;
			}

			// spawn (int) (particles_per_mole*num_moles) particles of the current type
			// assigned to the emitter
			double emitterNumMoles = (double) emitterProperties.get("num_moles");
			// The product is truncated; with 1000 particles per mole and 0.25 moles this gives
			// 250. The count also divides the emitter's total mass for mParticle below, so one
			// emitter's particles together carry mAtomic × Na × moles.
			int numParticles = (int) (particlesPerMole * emitterNumMoles);
			numMoles += emitterNumMoles;
			double y = (double) emitterProperties.get("y");
			// Per-atom mass passed to initializeParticles along with the emitter temperature, and
			// stored on each particle beside the scaled mParticle.
			double mAtomic = (double) particleProperties.get("mass") * Constants.atomicUnit;
			// Each particle's factor multiplies the connector's generalPermeability to give its
			// chance of crossing per step.
			double permeability_factor = (double) particleProperties.get("permeability_factor");

			// since we always have the same number of atoms per mole, the
			// mass-related and density-related values should be multiplied by the
			// particles_per_mole
			double mParticle = mAtomic * Constants.Na * emitterNumMoles
					/ (double) numParticles;

			// pick the lower or upper chamber by checking the y-value of the emitter
			// position
			double[] boundaries = y > chamberTopGeometry[Y_MAX]
					? chamberBottomGasGeometry
					: chamberTopGasGeometry;

			// initialize the particles inside the chosen chamber boundaries

			double temperature = (double) emitterProperties.get("particle_temperature");
			double density = (double) emitterProperties.get("density");
			double molar_enthalpy = (double) emitterProperties.get("molar_enthalpy");
			// An emitter whose y exceeds the top box's Y_MAX gets the bottom gas box, any other
			// the top gas box; the chosen array is passed by reference, which is what lets later
			// piston motion reach these particles.
			double[][] particlesTmp = PhysicsSubroutines.initializeParticles(numParticles, boundaries,
					temperature, mAtomic);

			// Each particle keeps the chosen box reference, receives Particle.GAS as its state and
			// gets an enthalpy share of molar_enthalpy / particlesPerMole.
			for (int particleID = 0; particleID < particlesTmp.length; particleID++) {
				particleList.add(new Particle(particlesTmp[particleID], boundaries, mParticle,
						mAtomic, permeability_factor, emitterID, particleTypeID, Particle.GAS, density,
						molar_enthalpy / particlesPerMole));
			}
		}

		// shuffle the particle order so emitters are mixed in the list
		Collections.shuffle(particleList);

		numVisualizedParticles = (int) expDef.get("namespace_properties",
				"properties_visualization", "num_visualized_particles");

		// A particle count for the bath, independent of the emitters.
		int numBathPartices = (int) expDef.get("namespace_properties", "properties_global",
				"heat_bath_size");
		// Bath particle masses are set here rather than taken from any emitter or particle type.
		double mAtomic = 14 * Constants.atomicUnit;
		double mParticle = 0.014 / particlesPerMole;

		// The bath is initialised inside heatBathSize with a temperature argument of 300.
		double[][] particlesTmp = PhysicsSubroutines.initializeParticles(numBathPartices, heatBathSize,
				300, mAtomic);
		for (int n = 0; n < numBathPartices; n++) {
			// Bath particles get zero permeability and emitter, type, state, density and enthalpy
			// arguments of 0.
			particleBathList.add(new Particle(particlesTmp[n], heatBathSize, mParticle, mAtomic, 0, 0, 0,
					0, 0, 0));
		}

		// process the reactions
		for (int reactionsID = 0; reactionsID < numberOfReactions; reactionsID++) {
			// reactions are part of the properties with a fixed name 'reaction_n', where n
			// is the [0,numberOfReactions] index
			// each reaction holds 'particle_name_k' and 'stoichiometryparticle_name_k'
			// for every particle type k.
			// we will include the 'particle_name_k' list in order as hashMap<String,
			// Double>, with the name serving as the key and the number serving as the
			// coefficient.
			HashMap<String, Object> reactionProperties = expDef.getInitialState().getComponentProperties(
					"namespace_properties", DataStorage.getReactionName(reactionsID));
			HashMap<String, Double> reaction = new HashMap<String, Double>();
			for (int n = 0; n < particleTypes.size(); n++) {
				// Coefficients are stored as Integer; zero coefficients are left out, so a
				// reaction map lists only the species that take part, keyed by name rather than by
				// type index.
				if ((int) reactionProperties.get("stoichiometryparticle_name_" + n) != 0) {
					reaction.put(
							(String) reactionProperties.get("particle_name_" + n),
							((double) ((int) reactionProperties.get("stoichiometryparticle_name_" + n))));
				}
			}
			// add reaction rate and energy as additional properties
			reaction.put("reaction_rate", (double) reactionProperties.get("reaction_rate"));
			reaction.put("reaction_energy", (double) reactionProperties.get("reaction_energy"));
			chemicalReactions.add(reaction);
		}

		// produce structures to record the number of particles per type
		numParticlesBottom = new ReporterSmoother[particleTypes.size()];
		// Every per-type reporter array gets one fresh reporter per type, so no entry is null when
		// nextStep or getSnapshot index it.
		numParticlesTop = new ReporterSmoother[particleTypes.size()];
		entropyPerTypeTop = new ReporterSmoother[particleTypes.size()];
		entropyPerTypeBottom = new ReporterSmoother[particleTypes.size()];
		entropyPerType = new ReporterSmoother[particleTypes.size()];
		entropyEPerTypeTop = new ReporterSmoother[particleTypes.size()];
		entropyEPerTypeBottom = new ReporterSmoother[particleTypes.size()];
		entropyEPerType = new ReporterSmoother[particleTypes.size()];
		entropyELPerTypeTop = new ReporterSmoother[particleTypes.size()];
		entropyELPerTypeBottom = new ReporterSmoother[particleTypes.size()];
		entropyELPerType = new ReporterSmoother[particleTypes.size()];
		for (int n = 0; n < particleTypes.size(); n++) {
			numParticlesBottom[n] = new ReporterSmoother();
			numParticlesTop[n] = new ReporterSmoother();
			entropyPerTypeTop[n] = new ReporterSmoother();
			entropyPerTypeBottom[n] = new ReporterSmoother();
			entropyPerType[n] = new ReporterSmoother();
			entropyEPerTypeTop[n] = new ReporterSmoother();
			entropyEPerTypeBottom[n] = new ReporterSmoother();
			entropyEPerType[n] = new ReporterSmoother();
			entropyELPerTypeTop[n] = new ReporterSmoother();
			entropyELPerTypeBottom[n] = new ReporterSmoother();
			entropyELPerType[n] = new ReporterSmoother();
		}
	}

	// resets the timer of the experiment
	public void resetClock() {
		// Only the step counter is reset; particles, geometry, pistons and reporters keep their
		// state, so the next nextStep runs step 0 again from the current configuration and
		// restarts the timer.
		currentStep = -1;
	}

	// advances the clock to the next time step
	public void nextStep() {
		// A normal step: particles move, pistons update, heat is exchanged and all entropies are
		// computed.
		nextStep(false, false);
	}

	/**
	 * prerun keeps particles still (no move, no wall reflection, no piston update, no wall heat
	 * exchange) and replaces collision-based pressure with the ideal-gas law; mixing, conduction
	 * and reactions still run. quickStep skips the entropy calculations. Once currentStep reaches
	 * totalNumberOfSteps the call does nothing.
	 */
	public void nextStep(boolean prerun, boolean quickStep) {
		// With value 1 wall heat exchange runs through exchangeHeat against the scheduled
		// temperature and the bath is not moved; value 2 selects the bath-particle branches.
		int mode_reservoir = 1; // 1 = thermostat 2 = perfectly mixed
		// With value 2 the third entropy measure comes from entropyMomentumCalculator; value 1
		// would select the logarithmic energy calculator.
		int mode_entropy = 2; // 1 = logarithmic entropy, else momentum entropy
		double heatExchangeTop = 0;
		double heatExchangeBottom = 0;
		if (currentStep < totalNumberOfSteps) {
			currentStep++;

			// update geometry history
			pistonSpeedOld = Arrays.copyOf(pistonSpeed, pistonSpeed.length);
			// only a freely moving piston sets its work below; a held one does none
			Arrays.fill(pistonWork, 0);

			// Geometry before this step's piston updates; piston work uses the difference from
			// these copies.
			chamberTopGeometryOld = Arrays.copyOf(chamberTopGeometry, chamberTopGeometry.length);
			if (chamberBottomGeometry != null) {
				chamberBottomGeometryOld = Arrays.copyOf(chamberBottomGeometry,
						chamberBottomGeometry.length);
			}
			chambersGeometryOld = Arrays.copyOf(chambersGeometry, chambersGeometry.length);

			// signal the reporter to begin recording total simulation time
			if (currentStep == 0) {
				// Set at step 0 only, so resetClock re-arms it.
				timeStart = System.currentTimeMillis();
			}

			// dynamically change external pressure and external temperatures:
			// if a new stage is encountered, override the current pressure/ temperature of
			// the top and bottom chambers.
			int idx = stageTransitionsList.indexOf(currentStep);
			// When this step starts a stage, the schedule entries of the stage that just ended
			// (index idx - 1) are overwritten with measured values: temperature from the mean
			// kinetic energy × 2/3 / kB and pressure from the chamber's reported pressure. The
			// first stage (idx 0) keeps its configured values.
			if (idx >= 0) {
				currentStage = idx;

				// reset temperature and pressure to current values (unless first stage)
				if (idx > 0 && heatExchangeTopGen != null) {
					// heatExchangeTopGen is set in the constructor in every case, so this branch
					// runs at each stage start after the first; the bottom one depends on a bottom
					// chamber.
					externalTemperatureTopGen.setValue(idx - 1, avgParticleKinEnergyTopReporter.getValue()
							* 2 / 3 / Constants.kB);
				}
				if (idx > 0 && heatExchangeBottomGen != null) {
					externalTemperatureBottomGen.setValue(idx - 1,
							avgParticleKinEnergyBottomReporter.getValue() * 2 / 3
									/ Constants.kB);
				}
				if (idx > 0 && externalPressureTopGen != null) {
					externalPressureTopGen.setValue(idx - 1, pressureTopReporter.getValue());
				}

				if (idx > 0 && externalPressureBottomGen != null) {
					externalPressureBottomGen.setValue(idx - 1,
							pressureBottomReporter.getValue());
				}

			}

			// now replace all internal pressure/ temperature variables with other properties
			// from the current stage.
			// get all required stage changes first

			double heatExchangeReportedGenCache = heatExchangeReportedGen
					.getValue(currentStep);
			// Absent schedules are cached as -1, so later comparisons with 0, 1 or 2 fail and
			// their branches are skipped.
			double permabilityGenCache = permabilityGen != null
					? permabilityGen.getValue(currentStep)
					: -1;
			double permabilityFactorGenCache = permabilityFactorGen != null
					? permabilityFactorGen.getValue(currentStep)
					: -1;
			final double[] pistonMovementModeGenCache = new double[] {
					pistonMovementModeGen[0] != null ? pistonMovementModeGen[0].getValue(currentStep)
							: -1,
					pistonMovementModeGen[1] != null ? pistonMovementModeGen[1].getValue(currentStep)
							: -1,
					pistonMovementModeGen[2] != null ? pistonMovementModeGen[2].getValue(currentStep)
							: -1 };

			// update positions of all particles and assign each particle to either the top
			// or bottom chamber, depending on their y-position.
			// also, while we are running this loop, check whether particles are still
			// inside the enclosed chamber boundaries and reflect them back in case they
			// are not.
			if (!prerun) {
				MathParticle.move(particleList, stepDeltaT);
			}

			// In the bath branch the lower mirror p → -p reflects about 0, which equals the bath
			// box's minimum on every axis.
			if (mode_reservoir == 2) {
				MathParticle.move(particleBathList, stepDeltaT);
				// bounce-off walls thermal bath
				int idx_first = MathRandom.nextInt(particleBathList.size());
				for (int i = 0; i < particleBathList.size(); i++) {
					Particle p = particleBathList
							.get((idx_first + i) % particleBathList.size());

					double[] p_data = p.data;

					for (int d = 0; d < 3; d++) {
						if (p_data[d] < p.boundaries[d]) {
							// bounce back if particles get too close to the boundary
							p_data[d] = -p_data[d];
						} else if (p_data[d] > p.boundaries[d + 3]) {
							// bounce back if particles get too close to the boundary
							p_data[d] = 2 * p.boundaries[d + 3] - p_data[d];
						}
					}
				}
			}
			// mix the bath with itself
			BiPredicate<double[], double[]> exchangeBathValidation = (a, b) -> (true);
			// The always-true validator lets any two bath particles exchange energy; this runs
			// every step whatever the reservoir mode or prerun setting.
			PhysicsSubroutines.particleEnergyExchange(particleBathList, exchangeBathValidation,
					(int) (r_mix * stepDeltaT * (double) particleBathList.size() / 2.0));

			// Per-axis sums of momentum delivered to the walls of each chamber; pressure at the
			// end of the step divides them by stepDeltaT and that chamber's wall area.
			double[] total_momentumTop = new double[] { 0, 0, 0 };
			double[] total_momentumBottom = new double[] { 0, 0, 0 };
			// The loop starts at a random index and wraps around, so the order in which particles
			// meet a moving piston, and thus the piston speed each one sees, changes from step to
			// step.
			int idx_first = MathRandom.nextInt(particleList.size());
			ntoofar = 0;
			for (int i = 0; i < particleList.size(); i++) {
				Particle p = particleList.get((idx_first + i) % particleList.size());
				double[] p_data = p.data;
				// check if particle moved from the top to bottom compartment and swap the tags
				// if it did
				if (permabilityGen != null && permabilityGenCache == 1) {
					// One uniform draw serves both crossing directions.
					double r_num = MathRandom.nextUni();

					// With top Y_MAX 5, connectorHeight 0.5 and bottom Y_MIN 5.5, a particle at y
					// 5.2 moves to 5.7, 0.2 inside the bottom box. Downward crossing also needs a
					// bottom box to exist.
					if (p.boundaries == chamberTopGasGeometry && p_data[Y_MIN] > p.boundaries[Y_MAX]
							&& chamberBottomGeometry != null
							&& r_num < p.permeability_factor * permabilityFactorGenCache) {
						p.boundaries = chamberBottomGasGeometry;
						p.data[Y_MIN] = p.data[Y_MIN] + connectorHeight;
					} else if (p.boundaries == chamberBottomGasGeometry
							&& p_data[Y_MIN] < p.boundaries[Y_MIN]
							&& r_num < p.permeability_factor * permabilityFactorGenCache) {
						p.boundaries = chamberTopGasGeometry;
						p.data[Y_MIN] = p.data[Y_MIN] - connectorHeight;
					}
				}

				// check bounds of each particle an correct where necessary...
				boolean inTopChamber = p.boundaries[Y_MAX] <= chamberTopGeometry[Y_MAX];
				// The chamber is judged after any crossing, from the box's Y_MAX, so a particle
				// that just crossed reflects and adds momentum in its new chamber. pistonID maps
				// the Y_MIN wall to the top piston (0) for the top chamber and to the middle
				// piston (1) for the bottom chamber.
				double[] total_momentum = inTopChamber
						? total_momentumTop
						: total_momentumBottom;
				int pistonID = inTopChamber ? 0 : 1;

				// The !prerun condition disables all wall handling during a prerun.
				for (int d = 0; d < 3 && !prerun; d++) {
					if (p_data[d] < p.boundaries[d]) {
						double dim_size = p.boundaries[d + 3] - p.boundaries[d];
						// mirror particle over the boundary to reverse direction
						int num_collisions = 0;
						if (dim_size > 0) {
							// num_collisions counts whole box widths travelled past the wall, and
							// its parity picks the wall the particle ends near. With bounds 0 to
							// 10, x = -3 gives 0 and margin 3, so x becomes 3; x = -13 gives 1 and
							// margin 3, so x becomes 7, as mirroring at 0 then at 10 would give.
							num_collisions = (int) ((p.boundaries[d] - p_data[d]) / dim_size);
							if (num_collisions >= 1) {
								ntoofar++;
							}
							double collision_margin = p.boundaries[d]
									- (p_data[d] + (num_collisions) * dim_size);

							p_data[d] = num_collisions % 2 == 0
									? p.boundaries[d] + collision_margin
									: p.boundaries[d + 3] - collision_margin;

						} else {
							// A zero-width box pins the particle to the wall.
							p_data[d] = p.boundaries[d];
						}
						// check if piston moves on this axis
						if (d == 1 && pistonMass[pistonID] > 0 && p.state == Particle.GAS
								&& pistonMovementModeGenCache[pistonID] == 1) {

							// One-dimensional elastic collision between particle and piston,
							// conserving momentum and kinetic energy. With m1 1, m2 3, u1 -2 and
							// u2 0: v1 = (-2 + 6) / 4 = 1 and v2 = (0 - 4) / 4 = -1, and the total
							// momentum stays -2.
							double m1 = p.mParticle;
							double m2 = pistonMass[pistonID];
							double u1 = p_data[d + 3];
							double u2 = pistonSpeed[pistonID];

							double v1 = (m1 * u1 + m2 * (2 * u2 - u1)) / (m1 + m2);
							double v2 = (m2 * u2 + m1 * (2 * u1 - u2)) / (m1 + m2);

							// The particle's momentum change m × |u1 − v1| feeds the pressure sum;
							// the piston keeps the recoil speed v2, which the next colliding
							// particle in this loop sees as u2.
							total_momentum[d] += p.mParticle * Math.abs(p_data[d + 3] - v1);
							pistonSpeed[pistonID] = v2;
							// An even count means one net reflection, so the velocity becomes v1;
							// an odd count means the particle bounced off both walls, so the sign
							// is flipped back.
							p_data[d + 3] = num_collisions % 2 == 0 ? v1 : -v1;

						} else {
							// skip check if the piston doesn't move on this axis, or the particle has an
							// fixed particle state
							if (p.state == Particle.GAS) {
								// A fixed wall reverses the velocity and receives twice the
								// particle's momentum along that axis; with an odd count the two
								// reversals cancel and the velocity is kept.
								total_momentum[d] += p.mParticle * Math.abs(2 * p_data[d + 3]);
								p_data[d + 3] = num_collisions % 2 == 0 ? -p_data[d + 3]
										: p_data[d + 3];

							} else {
								// Particles not in the GAS state reflect the same way but add
								// nothing to the pressure sum and never push a piston.
								p_data[d + 3] = num_collisions % 2 == 0 ? -p_data[d + 3]
										: p_data[d + 3];
							}
						}
					} else if (p_data[d] > p.boundaries[d + 3]) {
						double dim_size = p.boundaries[d + 3] - p.boundaries[d];
						// mirror particle over the boundary to reverse direction
						int num_collisions = 0;
						if (dim_size > 0) {
							// The -1 makes the count 0 for a particle less than one width past the
							// upper wall. With bounds 0 to 10, x = 13 gives 0 and margin 3, so x
							// becomes 7; x = 23 gives 1 and margin 3, so x becomes 3, as mirroring
							// at 10 then at 0 would give.
							num_collisions = (int) ((p_data[d] - p.boundaries[d]) / dim_size)
									- 1;
							if (num_collisions >= 1) {
								ntoofar++;
							}
							double collision_margin = p_data[d]
									- (num_collisions) * dim_size - p.boundaries[d + 3];
							p_data[d] = num_collisions % 2 == 0
									? p.boundaries[d + 3] - collision_margin
									: p.boundaries[d] + collision_margin;
						} else {
							p_data[d] = p.boundaries[d + 3];
						}

						// check if piston moves on this axis
						if (d == 1 && pistonMass[pistonID + 1] > 0
								&& p.state == Particle.GAS
								&& pistonMovementModeGenCache[pistonID + 1] == 1) {

							// On the Y_MAX side the next piston index applies, the middle piston
							// for the top chamber and the bottom piston for the bottom chamber,
							// with the same collision formulas as on the Y_MIN side.
							double m1 = p.mParticle;
							double m2 = pistonMass[pistonID + 1];
							double u1 = p_data[d + 3];
							double u2 = pistonSpeed[pistonID + 1];

							double v1 = (m1 * u1 + m2 * (2 * u2 - u1)) / (m1 + m2);
							double v2 = (m2 * u2 + m1 * (2 * u1 - u2)) / (m1 + m2);

							total_momentum[d] += p.mParticle * Math.abs(p_data[d + 3] - v1);
							pistonSpeed[pistonID + 1] = v2;
							p_data[d + 3] = num_collisions % 2 == 0 ? v1 : -v1;

						} else {
							if (p.state == Particle.GAS) {
								total_momentum[d] += p.mParticle * Math.abs(2 * p_data[d + 3]);
								p_data[d + 3] = num_collisions % 2 == 0 ? -p_data[d + 3]
										: p_data[d + 3];
							} else {
								p_data[d + 3] = num_collisions % 2 == 0 ? -p_data[d + 3]
										: p_data[d + 3];
							}
						}
					}
				}
			}

			// get particle lists according to the top or non-top chamber
			ArrayList<Particle> particleListChamberTop = new ArrayList<Particle>(
					particleList.size());
			ArrayList<Particle> particleListChamberBottom = new ArrayList<Particle>(
					particleList.size());

			// Chamber lists are built each step by reference equality with the gas boxes; a
			// particle pointing at any other box, such as a liquid box, lands in neither list.
			for (final Particle p : particleList) {
				if (p.boundaries == chamberTopGasGeometry) {
					particleListChamberTop.add(p);
				}
				if (p.boundaries == chamberBottomGasGeometry) {
					particleListChamberBottom.add(p);
				}
			}

			// produce all particle cell properties
			if (!quickStep) {
				// produce the entropy of each chamber
				final double entropyTop = PhysicsSubroutines.entropySpatialCalculator(
						particleListChamberTop, chambersMaxGeometry, chamberTopGeometry,
						particlesPerMole);
				// Bottom entropies are 0 without a bottom chamber, so the summed reporters then
				// equal the top values.
				final double entropyBottom = hasBottomChamber
						? PhysicsSubroutines.entropySpatialCalculator(particleListChamberBottom,
								chambersMaxGeometry, chamberBottomGeometry, particlesPerMole)
						: 0;

				final double entropyETop = PhysicsSubroutines.entropyEnergyCalculator(
						particleListChamberTop, numEntropyCells, particlesPerMole);
				final double entropyEBottom = hasBottomChamber
						? PhysicsSubroutines.entropyEnergyCalculator(
								particleListChamberBottom, numEntropyCells, particlesPerMole)
						: 0;

				double entropyELTop;
				double entropyELBottom;

				if (mode_entropy == 1) {
					entropyELTop = PhysicsSubroutines.entropyEnergyCalculatorLogarithmic(
							particleListChamberTop, numEntropyCells, particlesPerMole);
					entropyELBottom = hasBottomChamber
							? PhysicsSubroutines.entropyEnergyCalculatorLogarithmic(
									particleListChamberBottom, numEntropyCells, particlesPerMole)
							: 0;
				} else {
					entropyELTop = PhysicsSubroutines.entropyMomentumCalculator(
							particleListChamberTop, numEntropyCells, particlesPerMole);
					entropyELBottom = hasBottomChamber
							? PhysicsSubroutines.entropyMomentumCalculator(
									particleListChamberBottom, numEntropyCells, particlesPerMole)
							: 0;
				}

				// With one type the chamber totals are reused directly; otherwise each type gets
				// its own lists built from the full particleList, where particles pointing at the
				// liquid boxes are counted as well.
				if (particleTypes.size() == 1) {
					entropyPerTypeTop[0].registerValue(entropyTop);
					entropyPerTypeBottom[0].registerValue(entropyBottom);
					entropyPerType[0].registerValue(entropyTop + entropyBottom);
					entropyEPerTypeTop[0].registerValue(entropyETop);
					entropyEPerTypeBottom[0].registerValue(entropyEBottom);
					entropyEPerType[0].registerValue(entropyETop + entropyEBottom);
					entropyELPerTypeTop[0].registerValue(entropyELTop);
					entropyELPerTypeBottom[0].registerValue(entropyELBottom);
					entropyELPerType[0].registerValue(entropyELTop + entropyELBottom);
				} else {
					for (int n = 0; n < particleTypes.size(); n++) {
						final ArrayList<Particle> tmpListTop = new ArrayList<Particle>();
						final ArrayList<Particle> tmpListBottom = new ArrayList<Particle>();

						// This scan runs once per type, so its cost is the number of types times
						// the number of particles.
						for (final Particle p : particleList) {
							if (p.typeID == n && (p.boundaries == chamberTopGasGeometry
									|| p.boundaries == chamberTopLiquidGeometry)) {
								tmpListTop.add(p);
							} else if (p.typeID == n
									&& (p.boundaries == chamberBottomGasGeometry
											|| p.boundaries == chamberBottomLiquidGeometry)) {
								tmpListBottom.add(p);
							}
						}

						final double tmpEntropyTop = PhysicsSubroutines
								.entropySpatialCalculator(tmpListTop, chambersMaxGeometry,
										chamberTopGeometry, particlesPerMole);
						final double tmpEntropyBottom = hasBottomChamber
								? PhysicsSubroutines.entropySpatialCalculator(tmpListBottom,
										chambersMaxGeometry, chamberBottomGeometry, particlesPerMole)
								: 0;

						final double tmpEntropyETop = PhysicsSubroutines.entropyEnergyCalculator(
								tmpListTop, numEntropyCells, particlesPerMole);
						final double tmpEntropyEBottom = hasBottomChamber
								? PhysicsSubroutines.entropyEnergyCalculator(tmpListBottom,
										numEntropyCells, particlesPerMole)
								: 0;

						double tmpEntropyELTop;
						double tmpEntropyELBottom;
						if (mode_entropy == 1) {
							tmpEntropyELTop = PhysicsSubroutines.entropyEnergyCalculatorLogarithmic(
									tmpListTop, numEntropyCells, particlesPerMole);
							tmpEntropyELBottom = hasBottomChamber
									? PhysicsSubroutines
											.entropyEnergyCalculatorLogarithmic(tmpListBottom,
													numEntropyCells, particlesPerMole)
									: 0;
						} else {
							tmpEntropyELTop = PhysicsSubroutines.entropyMomentumCalculator(
									tmpListTop, numEntropyCells, particlesPerMole);
							tmpEntropyELBottom = hasBottomChamber
									? PhysicsSubroutines.entropyMomentumCalculator(tmpListBottom,
											numEntropyCells, particlesPerMole)
									: 0;
						}

						entropyPerTypeTop[n].registerValue(tmpEntropyTop);
						entropyPerTypeBottom[n].registerValue(tmpEntropyBottom);
						entropyPerType[n].registerValue(tmpEntropyTop + tmpEntropyBottom);
						entropyEPerTypeTop[n].registerValue(tmpEntropyETop);
						entropyEPerTypeBottom[n].registerValue(tmpEntropyEBottom);
						entropyEPerType[n].registerValue(tmpEntropyETop + tmpEntropyEBottom);
						entropyELPerTypeTop[n].registerValue(tmpEntropyELTop);
						entropyELPerTypeBottom[n].registerValue(tmpEntropyELBottom);
						entropyELPerType[n].registerValue(tmpEntropyELTop + tmpEntropyELBottom);
					}
				}

				entropySpatialTopReporter.registerValue(entropyTop);
				entropySpatialBottomReporter.registerValue(entropyBottom);
				entropySpatialReporter.registerValue(entropyTop + entropyBottom);
				entropyEnergyTopReporter.registerValue(entropyETop);
				entropyEnergyBottomReporter.registerValue(entropyEBottom);
				entropyEnergyReporter.registerValue(entropyETop + entropyEBottom);
				// The sum reporters add spatial entropy and the third measure (momentum entropy
				// under the current mode), not the energetic entropy.
				entropySumTopReporter.registerValue(entropyELTop + entropyTop);
				entropySumBottomReporter.registerValue(entropyELBottom + entropyBottom);
				entropySumReporter.registerValue(
						entropyELTop + entropyELBottom + entropyTop + entropyBottom);
				entropyEnergyLogarithmicTopReporter.registerValue(entropyELTop);
				entropyEnergyLogarithmicBottomReporter.registerValue(entropyELBottom);
				entropyEnergyLogarithmicReporter.registerValue(entropyELTop + entropyELBottom);
			}

			// chamber extents in x and z
			double L_x = chambersGeometry[X_MAX] - chambersGeometry[X_MIN];
			// Pistons move only along y, so the x and z extents, and with them the piston face
			// area L_x × L_z, keep their initial values.
			double L_z = chambersGeometry[Z_MAX] - chambersGeometry[Z_MIN];

			// run the piston updates

			if (!prerun && pistonMass[0] > 0 && pistonMovementModeGenCache[0] == 1) {

				// External pressure times the face area gives a force toward larger y, pushing the
				// top piston into its chamber; a pressure of 1e5 on a 0.1 by 0.1 face gives 1000.
				double F_ext = externalPressureTopGen.getValue(currentStep) * L_x
						* L_z;
				// Collisions already changed pistonSpeed during the particle loop; this step adds
				// the external force over the step on top of that.
				pistonAcceleration[0] = F_ext / pistonMass[0];
				// calculate new position
				chamberTopGeometry[Y_MIN] = chamberTopGeometry[Y_MIN]
						+ pistonSpeed[0] * stepDeltaT
						+ 0.5 * pistonAcceleration[0] * stepDeltaT * stepDeltaT;
				// The position uses constant-acceleration kinematics with the speed before this
				// update. The work below is the negative of (external force × displacement minus
				// the piston's kinetic-energy change since step start), so collision-driven speed
				// changes enter it too.
				pistonSpeed[0] += pistonAcceleration[0] * stepDeltaT;
				// calculate real work done on particles by the piston
				// (negative work = compressional work; positive work = expansion work)
				pistonWork[0] = -(F_ext * (chamberTopGeometry[Y_MIN] - chamberTopGeometryOld[Y_MIN])
						- 0.5 * pistonMass[0] * (pistonSpeed[0] * pistonSpeed[0]
								- pistonSpeedOld[0] * pistonSpeedOld[0]));
				// limit top piston movement to maximum chamber range
				if (chamberTopGeometry[Y_MIN] < chambersMaxGeometry[Y_MIN]) {
					// Reaching the outer limit stops the piston and discards this step's work.
					chamberTopGeometry[Y_MIN] = chambersMaxGeometry[Y_MIN];
					pistonSpeed[0] = 0;
					pistonWork[0] = 0;
				}
				// prevent pistons from crossing
				if (chamberTopGeometry[Y_MIN] + minSpaceBetweenPistons > chamberTopGeometry[Y_MAX]) {
					// The top piston keeps at least minSpaceBetweenPistons from the top box's
					// Y_MAX, again stopping it and discarding its work.
					chamberTopGeometry[Y_MIN] = chamberTopGeometry[Y_MAX] - minSpaceBetweenPistons;
					pistonSpeed[0] = 0;
					pistonWork[0] = 0;
				}
				chambersGeometry[Y_MIN] = chamberTopGeometry[Y_MIN];

			} else if (!prerun && pistonMass[0] > 0 && pistonMovementModeGenCache[0] == 0) {
				// Hold mode stops the piston where it is; its position stays unchanged and
				// colliding particles treat it as a fixed wall.
				pistonSpeed[0] = 0;
			} else if (!prerun && pistonMass[0] > 0 && pistonMovementModeGenCache[0] == 2) {
				// Fixed position piston
				pistonSpeed[0] = 0;
				// Fixed-position mode places the piston at the scheduled value every step; since
				// its mode is not 1, particles reflect off it as off a fixed wall.
				chamberTopGeometry[Y_MIN] = pistonPositionGen[0].getValue(currentStep);
				chambersGeometry[Y_MIN] = chamberTopGeometry[Y_MIN];
			}

			// The middle piston feels no external force; it moves only at the speed left by
			// collisions, and both boxes it bounds shift together so the connector gap is
			// preserved.
			if (!prerun && pistonMass[1] > 0 && pistonMovementModeGenCache[1] == 1) {
				// set the new chamber adjustments

				chamberTopGeometry[Y_MAX] = chamberTopGeometry[Y_MAX]
						+ pistonSpeed[1] * stepDeltaT;
				chamberBottomGeometry[Y_MIN] = chamberBottomGeometry[Y_MIN]
						+ pistonSpeed[1] * stepDeltaT;
				// prevent the pistons from separating or crossing
				if (chamberTopGeometry[Y_MAX] < chamberTopGeometry[Y_MIN]
						+ minSpaceBetweenPistons) {
					// Clamping against the top piston also moves the bottom box's Y_MIN to keep
					// the connector gap.
					chamberTopGeometry[Y_MAX] = chamberTopGeometry[Y_MIN]
							+ minSpaceBetweenPistons;
					chamberBottomGeometry[Y_MIN] = chamberTopGeometry[Y_MAX] + connectorHeight;

				}

				// Symmetrically, clamping against the bottom piston moves the top box's Y_MAX.
				if (chamberBottomGeometry[Y_MIN] > chamberBottomGeometry[Y_MAX]
						- minSpaceBetweenPistons) {
					chamberBottomGeometry[Y_MIN] = chamberBottomGeometry[Y_MAX]
							- minSpaceBetweenPistons;
					chamberTopGeometry[Y_MAX] = chamberBottomGeometry[Y_MIN] - connectorHeight;
				}

			} else if (!prerun && pistonMass[1] > 0 && pistonMovementModeGenCache[1] == 0) {
				// Fix current position piston
				pistonSpeed[1] = 0;
			} else if (!prerun && pistonMass[1] > 0 && pistonMovementModeGenCache[1] == 2) {
				// Fixed position piston
				pistonSpeed[1] = 0;
				// The scheduled position sets the top box's Y_MAX, and the bottom box starts
				// connectorHeight below it.
				chamberTopGeometry[Y_MAX] = pistonPositionGen[1].getValue(currentStep);
				chamberBottomGeometry[Y_MIN] = pistonPositionGen[1].getValue(currentStep)
						+ connectorHeight;

			}

			if (!prerun && pistonMass[2] > 0 && pistonMovementModeGenCache[2] == 1) {

				// The negative sign pushes the bottom piston toward smaller y, into the bottom
				// chamber.
				double F_ext = -externalPressureBottomGen.getValue(currentStep) * L_x
						* L_z;
				pistonAcceleration[2] = F_ext / pistonMass[2];
				// set the new position data
				chamberBottomGeometry[Y_MAX] = chamberBottomGeometry[Y_MAX]
						+ pistonSpeed[2] * stepDeltaT
						+ 0.5 * pistonAcceleration[2] * stepDeltaT * stepDeltaT;
				// Same kinematics and work formula as the top piston, with the displacement taken
				// at the bottom box's Y_MAX.
				pistonSpeed[2] += pistonAcceleration[2] * stepDeltaT;
				// calculate real work done on particles by the piston
				pistonWork[2] = -(F_ext * (chamberBottomGeometry[Y_MAX] - chamberBottomGeometryOld[Y_MAX])
						- 0.5 * pistonMass[2] * (pistonSpeed[2] * pistonSpeed[2]
								- pistonSpeedOld[2] * pistonSpeedOld[2]));
				// prevent the piston from going under the minimal size of the chamber
				if (chamberBottomGeometry[Y_MAX] < chamberBottomGeometry[Y_MIN]
						+ minSpaceBetweenPistons) {
					// Keeps the minimum gap above the bottom box's Y_MIN, stopping the piston and
					// discarding this step's work.
					chamberBottomGeometry[Y_MAX] = (chamberBottomGeometry[Y_MIN]
							+ minSpaceBetweenPistons);
					pistonSpeed[2] = 0;
					pistonWork[2] = 0;
				}
				// prevent the piston from going above the maximal size of the chamber
				if (chamberBottomGeometry[Y_MAX] > chambersMaxGeometry[Y_MAX]) {
					chamberBottomGeometry[Y_MAX] = chambersMaxGeometry[Y_MAX];
					pistonSpeed[2] = 0;
					pistonWork[2] = 0;
				}
				chambersGeometry[Y_MAX] = chamberBottomGeometry[Y_MAX];
			} else if (!prerun && pistonMass[2] > 0 && pistonMovementModeGenCache[2] == 0) {
				// Fix current position piston
				pistonSpeed[2] = 0;
			} else if (!prerun && pistonMass[2] > 0 && pistonMovementModeGenCache[2] == 2) {
				// Fixed position piston
				pistonSpeed[2] = 0;
				chamberBottomGeometry[Y_MAX] = pistonPositionGen[2].getValue(currentStep);
				chambersGeometry[Y_MAX] = chamberBottomGeometry[Y_MAX];
			}

			// update the size of the liquid chambers when possible
			// (the liquid volume is currently always zero)
			double totalLiquidVolumeTop = 0;

			// With zero liquid volume the phase boundary height is 0, so each liquid box has zero
			// thickness at the chamber's Y_MAX and the gas box spans the whole chamber. These
			// in-place writes carry the new piston positions into every particle's boundaries.
			final double phase_boundary_h_top = totalLiquidVolumeTop / (L_x * L_z);
			chamberTopLiquidGeometry[Y_MAX] = chamberTopGeometry[Y_MAX];
			chamberTopLiquidGeometry[Y_MIN] = chamberTopGeometry[Y_MAX] - phase_boundary_h_top;
			chamberTopGasGeometry[Y_MAX] = chamberTopLiquidGeometry[Y_MIN];
			chamberTopGasGeometry[Y_MIN] = chamberTopGeometry[Y_MIN];

			// same as above but for the bottom chamber
			double totalLiquidVolumeBottom = 0;
			if (hasBottomChamber) {
				final double phase_boundary_h_bottom = totalLiquidVolumeBottom / (L_x * L_z);
				chamberBottomLiquidGeometry[Y_MAX] = chamberBottomGeometry[Y_MAX];
				chamberBottomLiquidGeometry[Y_MIN] = chamberBottomGeometry[Y_MAX]
						- phase_boundary_h_bottom;
				chamberBottomGasGeometry[Y_MAX] = chamberBottomLiquidGeometry[Y_MIN];
				chamberBottomGasGeometry[Y_MIN] = chamberBottomGeometry[Y_MIN];
			}

			// calculate particle and surface area heat exchange

			// calculate the thickness of the heat exchange boundary in the top chamber
			double L_y_top = chamberTopGeometry[Y_MAX] - chamberTopGeometry[Y_MIN];
			double volumeTop = L_x * L_y_top * L_z;
			// Volume and full surface area of the box; for L_x = L_z = 1 and L_y = 2 the volume is
			// 2 and the area is 4 + 2 + 4 = 10.
			double ATop = 2 * L_x * L_y_top + 2 * L_x * L_z + 2 * L_y_top * L_z;
			// Layer thickness is heater rate × stepDeltaT × volume / area; a rate of 10,
			// stepDeltaT 0.01 and volume/area 0.2 give 0.02.
			double L_delta_top = rHeatTopGen.getValue(currentStep)
					* stepDeltaT * volumeTop / ATop;

			// calculate the thickness of the heat exchange boundary in the bottom chamber
			double L_y_bottom = hasBottomChamber
					? chamberBottomGeometry[Y_MAX] - chamberBottomGeometry[Y_MIN]
					: 0;
			double volumeBottom = hasBottomChamber ? L_x * L_y_bottom * L_z : 0;
			double ABottom = hasBottomChamber
					? 2 * L_x * L_y_bottom + 2 * L_x * L_z + 2 * L_y_bottom * L_z
					: 0;
			double L_delta_bottom = hasBottomChamber
					? rHeatBottomGen.getValue(currentStep)
							* stepDeltaT * volumeBottom / ABottom
					: 0;

			// selector for all boundaries of the top chamber
			if (!prerun && heatExchangeTopGen.getValue(currentStep) == 1
					&& particleListChamberTop.size() > 0) {
				// A particle is selected when within L_delta_top of an x or z wall; the Y_MIN wall
				// counts only without a top piston and the Y_MAX wall only without a connector.
				boolean noTopPiston = pistonMass[0] == 0;
				final Predicate<double[]> selectorTop = p -> (Math
						.abs(p[X_MIN] - chamberTopGeometry[X_MIN]) < L_delta_top
						|| Math.abs(p[X_MIN] - chamberTopGeometry[X_MAX]) < L_delta_top
						|| Math.abs(p[2] - chamberTopGeometry[Z_MIN]) < L_delta_top
						|| Math.abs(p[2] - chamberTopGeometry[Z_MAX]) < L_delta_top
						|| (noTopPiston && Math.abs(p[Y_MIN] - chamberTopGeometry[Y_MIN]) < L_delta_top)
						|| (!hasConnector
								&& (Math.abs(p[Y_MIN] - chamberTopGeometry[Y_MAX]) < L_delta_top)));

				// exchangeHeat works on the selected particles with the scheduled external
				// temperature and returns the amount recorded as this chamber's heat exchange.
				if (mode_reservoir == 1) {
					heatExchangeTop = PhysicsSubroutines.exchangeHeat(particleListChamberTop,
							selectorTop, externalTemperatureTopGen.getValue(currentStep));
				} else {
					heatExchangeTop = PhysicsSubroutines.particleHeatExchangeWithBath(
							particleListChamberTop, particleBathList,
							externalTemperatureTopGen.getValue(currentStep), selectorTop,
							chamberTopGeometry);
				}
				// report the heat exchange into the calculator
				if (heatExchangeReportedGenCache == 1) {
					// Heat is exchanged whether or not it is recorded; the flag controls reporting
					// only.
					heatExchangeTopReporter.registerValue(heatExchangeTop);
				}
			}

			// selector for all boundaries of the bottom chamber
			if (!prerun && hasBottomChamber
					&& heatExchangeBottomGen.getValue(currentStep) == 1
					&& particleListChamberBottom.size() > 0) {
				// As for the top chamber, but the Y_MIN wall counts only without a connector and
				// the Y_MAX wall only without a bottom piston.
				final boolean noBottomPiston = pistonMass[2] == 0;
				final Predicate<double[]> selectorBottom = p -> (Math
						.abs(p[X_MIN] - chamberBottomGeometry[X_MIN]) < L_delta_bottom
						|| Math.abs(p[X_MIN] - chamberBottomGeometry[X_MAX]) < L_delta_bottom
						|| Math.abs(p[2] - chamberBottomGeometry[Z_MIN]) < L_delta_bottom
						|| Math.abs(p[2] - chamberBottomGeometry[Z_MAX]) < L_delta_bottom
						|| (!hasConnector
								&& (Math.abs(p[Y_MIN] - chamberBottomGeometry[Y_MIN]) < L_delta_bottom))
						|| (noBottomPiston && Math.abs(p[Y_MIN] - chamberBottomGeometry[Y_MAX]) < L_delta_bottom));

				if (mode_reservoir == 1) {
					heatExchangeBottom = PhysicsSubroutines.exchangeHeat(
							particleListChamberBottom, selectorBottom,
							externalTemperatureBottomGen.getValue(currentStep));
				} else {
					heatExchangeBottom = PhysicsSubroutines.particleHeatExchangeWithBath(
							particleListChamberBottom, particleBathList,
							externalTemperatureBottomGen.getValue(currentStep),
							selectorBottom, chamberBottomGeometry);
				}
				// report the heat exchange into the calculator
				if (heatExchangeReportedGenCache == 1) {
					heatExchangeBottomReporter.registerValue(heatExchangeBottom);
				}
			}

			// The combined reporter receives the sum when either chamber's exchange is on; during
			// a prerun both amounts stay 0.
			if ((!prerun && heatExchangeTopGen.getValue(currentStep) == 1)
					|| (hasBottomChamber && heatExchangeBottomGen.getValue(currentStep) == 1)) {
				if (heatExchangeReportedGenCache == 1) {
					heatExchangeReporter.registerValue(heatExchangeTop + heatExchangeBottom);
				}
			}

			// Conduction across the connector pairs particles within C_delta of the top box's
			// Y_MAX with those within C_delta of the bottom box's Y_MIN; the thickness uses the
			// conductivity factor in place of the heater rate. It runs during preruns as well.
			if (conductivityGen != null && conductivityGen.getValue(currentStep) == 1) {
				// produce a particle selector for both regions
				final double C_delta_top = conductivityFactorGen.getValue(currentStep)
						* stepDeltaT * volumeTop / ATop;
				final double C_delta_bottom = conductivityFactorGen.getValue(currentStep)
						* stepDeltaT * volumeBottom / ABottom;

				final Predicate<double[]> selectTop = p -> (p[Y_MIN] < chamberTopGeometry[Y_MAX]
						&& Math.abs(p[Y_MIN] - chamberTopGeometry[Y_MAX]) < C_delta_top);

				final Predicate<double[]> selectBottom = p -> (p[Y_MIN] > chamberTopGeometry[Y_MAX]
						&& Math.abs(p[Y_MIN]
								- chamberBottomGeometry[Y_MIN]) < C_delta_bottom);

				// report conductivity data
				heatTransitionReporter.registerValue(PhysicsSubroutines
						.particleHeatExchange(particleList, selectTop, selectBottom));
			}

			// Energy-mixing pairs are accepted only when both particles lie on the same side of
			// the top box's Y_MAX, so mixing stays within a chamber.
			final BiPredicate<double[], double[]> exchangeValidation = (p1, p2) -> ((p1[Y_MIN] <= chamberTopGeometry[Y_MAX]
					&& p2[Y_MIN] <= chamberTopGeometry[Y_MAX]))
					|| ((p1[Y_MIN] > chamberTopGeometry[Y_MAX]
							&& p2[Y_MIN] > chamberTopGeometry[Y_MAX]));
			PhysicsSubroutines.particleEnergyExchange(particleList, exchangeValidation,
					(int) (r_mix * stepDeltaT * (double) particleList.size() / 2.0));

			// Each enabled step runs every reaction on the top list and then the bottom list with
			// the combined max box; particleList is then rebuilt from the two chamber lists, so
			// changes made to those lists carry over and particles in neither list are dropped.
			if (reactionsOnGen.getValue(currentStep) == 1
					&& chemicalReactions.size() > 0) {

				for (int n = 0; n < chemicalReactions.size(); n++) {

					if (hasTopChamber) {
						// run the reaction in the top chamber
						PhysicsSubroutines.chemicalReaction2(particleListChamberTop,
								chambersMaxGeometry, particleTypes, chemicalReactions.get(n),
								particlesPerMole);
					}
					if (hasBottomChamber) {
						// same for the bottom
						PhysicsSubroutines.chemicalReaction2(particleListChamberBottom,
								chambersMaxGeometry, particleTypes, chemicalReactions.get(n),
								particlesPerMole);
					}
				}

				// The rebuilt list holds top particles first; the random start index of the next
				// particle loop still varies the processing order.
				particleList = new ArrayList<Particle>();
				particleList.addAll(particleListChamberTop);
				particleList.addAll(particleListChamberBottom);
			}

			// Total volume adds the two box volumes; the connector gap is not counted.
			final double totalVolume = volumeTop + volumeBottom;

			// Depth is the top box's Z_MAX, which both boxes share.
			depthReporter.registerValue(chamberTopGeometry[Z_MAX]);
			volumeReporter.registerValue(totalVolume);
			volumeTopReporter.registerValue(volumeTop);
			volumeBottomReporter.registerValue(volumeBottom);
			pistonTopVelocityReporter.registerValue(pistonSpeed[0]);
			pistonMiddleVelocityReporter.registerValue(pistonSpeed[1]);
			pistonBottomVelocityReporter.registerValue(pistonSpeed[2]);

			// record number of particles per region
			numParticlesTopReporter.registerValue(particleListChamberTop.size());
			numParticlesBottomReporter.registerValue(particleListChamberBottom.size());

			// calculate number of moles per region

			final double numMolesTop = (double) particleListChamberTop.size()
					/ particlesPerMole;
			// Moles per chamber are counts divided by particlesPerMole; 250 particles at 1000 per
			// mole give 0.25.
			final double numMolesBottom = (double) particleListChamberBottom.size()
					/ particlesPerMole;
			numMolesTopReporter.registerValue(numMolesTop);
			numMolesBottomReporter.registerValue(numMolesBottom);

			// calculate particle state properties
			// calculate the total kinetic energy of all particles in the top system
			totalKinETop = MathParticle.getTotalKineticEnergy(particleListChamberTop);
			// calculate the total kinetic energy of all particles in the bottom system
			totalKinEBottom = MathParticle.getTotalKineticEnergy(particleListChamberBottom);

			// temperature
			double globalAvgKinE = (totalKinETop[0] + totalKinEBottom[0])
					/ (double) (particleListChamberTop.size()
							+ particleListChamberBottom.size());
			// average temperature
			double globalParticleTemperature = globalAvgKinE * 2 / 3
					/ Constants.kB;

			// Temperature is mean kinetic energy × 2/3 / kB; for an empty chamber the division
			// gives NaN, which then reaches that chamber's mean-energy, pressure (in preruns) and
			// ideality reporters.
			double particleTempTop = totalKinETop[0]
					/ (double) particleListChamberTop.size() * 2 / 3
					/ Constants.kB;
			double particleTempBottom = totalKinEBottom[0]
					/ (double) particleListChamberBottom.size() * 2 / 3
					/ Constants.kB;

			// The global mean divides the combined kinetic energy by the combined count, so larger
			// chambers weigh more.
			avgParticleKinEnergyReporter.registerValue(globalAvgKinE);
			avgParticleKinEnergyTopReporter.registerValue(
					totalKinETop[0] / (double) particleListChamberTop.size());
			avgParticleKinEnergyBottomReporter.registerValue(
					totalKinEBottom[0] / (double) particleListChamberBottom.size());

			internalEnergyReporter.registerValue(totalKinETop[1] + totalKinEBottom[1]);
			internalEnergyTopReporter.registerValue(totalKinETop[1]);
			internalEnergyBottomReporter.registerValue(totalKinEBottom[1]);

			// calculate internal energy
			totalKinETopDirectional = MathParticle.getTotalKineticEnergyDirectional(particleListChamberTop);
			totalKinEBottomDirectional = MathParticle
					.getTotalKineticEnergyDirectional(particleListChamberBottom);

			// tracked: xIE_g, xIE_t, xIE_b
			internalEnergyXReporter.registerValue(
					totalKinETopDirectional[0][1] + totalKinEBottomDirectional[0][1]);
			internalEnergyXTopReporter.registerValue(totalKinETopDirectional[0][1]);
			internalEnergyXBottomReporter.registerValue(totalKinEBottomDirectional[0][1]);

			// tracked: yIE_g, yIE_t, yIE_b

			internalEnergyYReporter.registerValue(
					totalKinETopDirectional[1][1] + totalKinEBottomDirectional[1][1]);
			internalEnergyYTopReporter.registerValue(totalKinETopDirectional[1][1]);
			internalEnergyYBottomReporter.registerValue(totalKinEBottomDirectional[1][1]);

			// tracked: zIE_g, zIE_t, zIE_b
			internalEnergyZReporter.registerValue(
					totalKinETopDirectional[2][1] + totalKinEBottomDirectional[2][1]);
			internalEnergyZTopReporter.registerValue(totalKinETopDirectional[2][1]);
			internalEnergyZBottomReporter.registerValue(totalKinEBottomDirectional[2][1]);

			// Cumulative totals grow only on steps where heat recording is on.
			if (heatExchangeReportedGenCache == 1) {
				totalHeatExchangeReporter.registerValue(heatExchangeTop + heatExchangeBottom);
				totalHeatExchangeTopReporter.registerValue(heatExchangeTop);
				totalHeatExchangeBottomReporter.registerValue(heatExchangeBottom);
			}

			// pressure from wall collisions, or from the ideal gas law during a prerun
			double internalPressureTop = 0;
			double internalPressureBottom = 0;

			double totalInternalPressure = 0;
			// Collision pressure is the total momentum delivered over the step divided by
			// stepDeltaT and the chamber's wall area; 0.002 over 0.001 and area 10 gives 0.2. A
			// prerun has no collisions, so it uses nRT/V instead.
			if (!prerun) {
				internalPressureTop = (total_momentumTop[0] + total_momentumTop[1]
						+ total_momentumTop[2]) / (stepDeltaT * ATop);
				internalPressureBottom = (total_momentumBottom[0] + total_momentumBottom[1]
						+ total_momentumBottom[2]) / (stepDeltaT * ABottom);
				totalInternalPressure = (total_momentumTop[0] + total_momentumTop[1]
						+ total_momentumTop[2] + total_momentumBottom[0]
						+ total_momentumBottom[1]
						+ total_momentumBottom[2]) / (stepDeltaT * (ATop + ABottom));
			} else {
				internalPressureTop = numMolesTop * Constants.R
						* particleTempTop / volumeTop;
				internalPressureBottom = numMolesBottom * Constants.R
						* particleTempBottom / volumeBottom;
				// The global ideal-gas value uses the initial numMoles rather than the current
				// counts.
				totalInternalPressure = numMoles * Constants.R
						* globalParticleTemperature / totalVolume;
			}

			// Report pressure for each component and the global level
			pressureReporter.registerValue(totalInternalPressure);
			pressureTopReporter.registerValue(internalPressureTop);
			pressureBottomReporter.registerValue(internalPressureBottom);

			// The middle piston's work is not part of these sums.
			if (workReportedGen.getValue(currentStep) == 1.) {
				pistonWorkReporter.registerValue(pistonWork[0] + pistonWork[2]);
				pistonTopWorkReporter.registerValue(pistonWork[0]);
				pistonBottomWorkReporter.registerValue(pistonWork[2]);
				pistonTotalWorkReporter.registerValue(pistonWork[0] + pistonWork[2]);
				pistonTopTotalWorkReporter.registerValue(pistonWork[0]);
				pistonBottomTotalWorkReporter.registerValue(pistonWork[2]);
			}

			// Ideality is PV/(nRT): 1 when the measured pressure matches the ideal-gas law, so P
			// 2, V 5 and nRT 10 give 1.
			idealityReporter.registerValue(totalInternalPressure * totalVolume
					/ (numMoles * Constants.R
							* globalParticleTemperature));
			idealityTopReporter.registerValue(internalPressureTop * volumeTop
					/ (numMolesTop * Constants.R * particleTempTop));
			idealityBottomReporter.registerValue(internalPressureBottom * volumeBottom
					/ (numMolesBottom * Constants.R * particleTempBottom));
		

			// count the particles of each type in each chamber

			final int[] particleNumberDistributionTop = new int[particleTypes.size()];
			for (Particle p : particleListChamberTop) {
				particleNumberDistributionTop[p.typeID] += 1;
			}

			final int[] particleNumberDistributionBottom = new int[particleTypes.size()];
			for (Particle p : particleListChamberBottom) {
				particleNumberDistributionBottom[p.typeID] += 1;
			}

			for (int n = 0; n < particleTypes.size(); n++) {
				numParticlesTop[n].registerValue(particleNumberDistributionTop[n]);
				numParticlesBottom[n].registerValue(particleNumberDistributionBottom[n]);
			}
		}
	}

	// returns the value of the engines current timer
	public int getCurrentStep() {
		return currentStep;
	}

	// returns whether the engine has reached the set end-time.
	public boolean isCompleted() {
		// Once true, nextStep does nothing and getSnapshot returns null.
		return currentStep >= totalNumberOfSteps;
	}

	/**
	 * Builds a fresh DataStorage: namespace_physics receives measured values, and namespace_scene
	 * starts as a copy of stage 0 and is overwritten with current dynamic values. Plain keys take
	 * a reporter's getValue and keys ending in _dt its getLastValue.
	 */
	public Snapshot getSnapshot() {
		if (currentStep < totalNumberOfSteps) {
			// create a full snapshot of the system
			DataStorage state = new DataStorage();

			// add and update necessary namespaces
			state.addNamespace("namespace_physics");
			// create all components in each namespace

			state.addComponent("namespace_physics", "chamber_top");
			// All four components are created even without a bottom chamber or connector; they
			// receive values only where the matching blocks below run.
			state.addComponent("namespace_physics", "chamber_bottom");
			state.addComponent("namespace_physics", "connector");
			state.addComponent("namespace_physics", "physics_global");

			// Receives the simulation rate, elapsed time and too-far count near the end of this
			// method.
			state.addComponent("namespace_physics", "properties_performance");

			// copy all relevant information from the first stage into the namespace
			state.duplicateNamespace(expDef.getInitialState(),
					DataStorage.getNamespaceStage(0), "namespace_scene");
			// set up the global properties that provide required data the visual engine
			// statically

			state.addComponent("namespace_scene", "properties_global");
			// connector properties are only reported when a connector exists

			if (hasConnector) {
				// The connector's y is reported from the top box's Y_MAX, which follows the middle
				// piston.
				state.setProperty("namespace_scene", "connector", "y",
						chamberTopGeometry[Y_MAX]);
				state.setProperty("namespace_scene", "connector", "heat_exchange",
						heatTransitionReporter.getValue());
				state.setProperty("namespace_scene", "connector", "heat_exchange_dt",
						heatTransitionReporter.getLastValue());
				// permabilityFactorGen and conductivityFactorGen are created whenever hasConnector
				// is true, so these reads find them set.
				state.setProperty("namespace_scene", "connector", "generalPermeability",
						permabilityFactorGen.getValue(currentStep));
				state.setProperty("namespace_scene", "connector", "conductivity",
						conductivityFactorGen.getValue(currentStep));
				state.setProperty("namespace_scene", "connector", "depth",
						depthReporter.getValue());

				if (expDef.hasMiddlePiston()) {
					// Middle piston speed is reported only when both a connector and a middle
					// piston exist.
					state.setProperty("namespace_physics", "connector", "piston_speed",
							pistonMiddleVelocityReporter.getValue());
					state.setProperty("namespace_physics", "connector", "piston_speed_dt",
							pistonMiddleVelocityReporter.getLastValue());
				}
			}

			state.setProperty("namespace_scene", "properties_global", "num_particle_types",
					particleTypes.size());
			// This setting has to be stored as an Integer.
			int visualizationInterval = (int) expDef.getInitialState().getProperty(
					"namespace_properties", "properties_visualization",
					"property_visualization_interval");
			// The num_particle_cells key receives stepDeltaT × visualization interval, the
			// simulated time between visualized snapshots.
			state.setProperty("namespace_scene", "properties_global", "num_particle_cells",
					stepDeltaT * visualizationInterval);
			// Integer division: 10000 steps with interval 30 give 333.
			state.setProperty("namespace_scene", "properties_global", "num_snapshots",
					(double) (totalNumberOfSteps / visualizationInterval));

			// set temperature data
			final double topChamberParticleTemperature = (avgParticleKinEnergyTopReporter
					.getValue()) * 2 / 3 / Constants.kB;

			// set temperature data (the deltaT of the delta)
			final double topChamberParticleTmpTemperature = (avgParticleKinEnergyTopReporter
					.getLastValue()) * 2 / 3 / Constants.kB;

			// set system properties
			state.setProperty("namespace_scene", "chamber_top", "external_temperature",
					externalTemperatureTopGen.getValue(currentStep));
			state.setProperty("namespace_scene", "chamber_top", "heat_exchange",
					heatExchangeTopGen.getValue(currentStep));
			state.setProperty("namespace_scene", "chamber_top", "depth",
					depthReporter.getValue());

			// particle properties
			state.setProperty("namespace_physics", "chamber_top", "number_of_particles",
					numParticlesTopReporter.getValue());
			state.setProperty("namespace_physics", "chamber_top", "number_of_particles_dt",
					numParticlesTopReporter.getLastValue());
			state.setProperty("namespace_physics", "chamber_top", "particle_temperature",
					topChamberParticleTemperature);

			state.setProperty("namespace_physics", "chamber_top",
					"particle_temperature_dt", topChamberParticleTmpTemperature);

			// set property for top chamber volume
			state.setProperty("namespace_physics", "chamber_top", "property_volume",
					volumeTopReporter.getValue());
			state.setProperty("namespace_physics", "chamber_top", "property_volume_dt",
					volumeTopReporter.getLastValue());

			// set heat exchange and pressure properties of the top chamber
			state.setProperty("namespace_scene", "chamber_top", "heat_exchange",
					heatExchangeTopGen.getValue(currentStep));
			state.setProperty("namespace_physics", "chamber_top", "internal_pressure",
					pressureTopReporter.getValue());
			state.setProperty("namespace_physics", "chamber_top", "internal_pressure_dt",
					pressureTopReporter.getLastValue());

			// set energy properties (internal energy)
			state.setProperty("namespace_physics", "chamber_top", "internal_energy",
					internalEnergyTopReporter.getValue());
			state.setProperty("namespace_physics", "chamber_top", "internal_energy_dt",
					internalEnergyTopReporter.getLastValue());
			state.setProperty("namespace_physics", "chamber_top", "internal_energy_x",
					internalEnergyXTopReporter.getValue());
			state.setProperty("namespace_physics", "chamber_top", "internal_energy_x_dt",
					internalEnergyXTopReporter.getLastValue());
			state.setProperty("namespace_physics", "chamber_top", "internal_energy_y",
					internalEnergyYTopReporter.getValue());
			state.setProperty("namespace_physics", "chamber_top", "internal_energy_y_dt",
					internalEnergyYTopReporter.getLastValue());
			state.setProperty("namespace_physics", "chamber_top", "internal_energy_z",
					internalEnergyZTopReporter.getValue());
			state.setProperty("namespace_physics", "chamber_top", "internal_energy_z_dt",
					internalEnergyZTopReporter.getLastValue());
			state.setProperty("namespace_physics", "chamber_top", "heat_transfer",
					heatExchangeTopReporter.getValue());
			state.setProperty("namespace_physics", "chamber_top", "heat_transfer_dt",
					heatExchangeTopReporter.getLastValue());
			state.setProperty("namespace_physics", "chamber_top", "heat_transfer_total",
					totalHeatExchangeTopReporter.getValue());
			// Q_OVER_T divides the cumulative heat by the current top temperature; the _dt variant
			// divides the same total by the temperature from getLastValue.
			state.setProperty("namespace_physics", "chamber_top", "Q_OVER_T",
					totalHeatExchangeTopReporter.getValue() / topChamberParticleTemperature);
			state.setProperty("namespace_physics", "chamber_top", "Q_OVER_T_dt",
					totalHeatExchangeTopReporter.getValue()
							/ topChamberParticleTmpTemperature);

			state.setProperty("namespace_physics", "chamber_top", "spatial_entropy",
					entropySpatialTopReporter.getValue());
			state.setProperty("namespace_physics", "chamber_top", "spatial_entropy_dt",
					entropySpatialTopReporter.getLastValue());
			state.setProperty("namespace_physics", "chamber_top", "energetic_entropy",
					entropyEnergyTopReporter.getValue());
			state.setProperty("namespace_physics", "chamber_top", "energetic_entropy_dt",
					entropyEnergyTopReporter.getLastValue());
			state.setProperty("namespace_physics", "chamber_top", "sum_entropy",
					entropySumTopReporter.getValue());
			state.setProperty("namespace_physics", "chamber_top", "sum_entropy_dt",
					entropySumTopReporter.getLastValue());
			// The momentum_entropy keys read the entropyEnergyLogarithmic reporters, which hold
			// momentum entropy while mode_entropy is 2.
			state.setProperty("namespace_physics", "chamber_top", "momentum_entropy",
					entropyEnergyLogarithmicTopReporter.getValue());
			state.setProperty("namespace_physics", "chamber_top", "momentum_entropy_dt",
					entropyEnergyLogarithmicTopReporter.getLastValue());

			state.setProperty("namespace_physics", "chamber_top", "ideality",
					idealityTopReporter.getValue());
			state.setProperty("namespace_physics", "chamber_top", "ideality_dt",
					idealityTopReporter.getLastValue());
			state.setProperty("namespace_physics", "chamber_top", "num_moles",
					numMolesTopReporter.getValue());
			state.setProperty("namespace_physics", "chamber_top", "num_moles_dt",
					numMolesTopReporter.getLastValue());

			// Per-type values are that type's particle count divided by particlesPerMole, i.e. its
			// moles in this chamber.
			for (int n = 0; n < particleTypes.size(); n++) {
				state.setProperty("namespace_physics", "chamber_top",
						DataStorage.getParticleTypeName(n),
						numParticlesTop[n].getValue() / particlesPerMole);
				state.setProperty("namespace_physics", "chamber_top",
						DataStorage.getParticleTypeName(n) + "_dt",
						numParticlesTop[n].getLastValue() / particlesPerMole);
				state.setProperty("namespace_physics", "chamber_top",
						DataStorage.getEntropyByParticleTypeName(n),
						entropyPerTypeTop[n].getValue());
				state.setProperty("namespace_physics", "chamber_top",
						DataStorage.getEntropyByParticleTypeName(n) + "_dt",
						entropyPerTypeTop[n].getLastValue());
				state.setProperty("namespace_physics", "chamber_top",
						DataStorage.getEntropyEByParticleTypeName(n),
						entropyEPerTypeTop[n].getValue());
				state.setProperty("namespace_physics", "chamber_top",
						DataStorage.getEntropyEByParticleTypeName(n) + "_dt",
						entropyEPerTypeTop[n].getLastValue());
				state.setProperty("namespace_physics", "chamber_top",
						DataStorage.getEntropyELByParticleTypeName(n),
						entropyELPerTypeTop[n].getValue());
				state.setProperty("namespace_physics", "chamber_top",
						DataStorage.getEntropyELByParticleTypeName(n) + "_dt",
						entropyELPerTypeTop[n].getLastValue());
			}

			// Piston data is written only when the experiment has a top piston; the position comes
			// from the top box's Y_MIN.
			if (expDef.hasTopPiston()) {
				state.setProperty("namespace_scene", "chamber_top", "pistonPosition",
						chamberTopGeometry[Y_MIN]);
				state.setProperty("namespace_scene", "chamber_top", "external_pressure",
						externalPressureTopGen.getValue(currentStep));
				state.setProperty("namespace_physics", "chamber_top", "pistonPosition",
						chamberTopGeometry[Y_MIN]);
				state.setProperty("namespace_physics", "chamber_top", "piston_speed",
						pistonTopVelocityReporter.getValue());
				state.setProperty("namespace_physics", "chamber_top", "piston_speed_dt",
						pistonTopVelocityReporter.getLastValue());
				state.setProperty("namespace_physics", "chamber_top", "work",
						pistonTopWorkReporter.getValue());
				state.setProperty("namespace_physics", "chamber_top", "work_dt",
						pistonTopWorkReporter.getLastValue());
				state.setProperty("namespace_physics", "chamber_top", "work_total",
						pistonTopTotalWorkReporter.getValue());
			}

			// Bottom-chamber values mirror the top block and are written only with a bottom
			// chamber.
			if (hasBottomChamber) {
				final double bottomChamberParticleTemperature = (avgParticleKinEnergyBottomReporter
						.getValue()) * 2 / 3 / Constants.kB;
				final double bottomChamberParticleTemperatureTmp = (avgParticleKinEnergyBottomReporter
						.getLastValue()) * 2 / 3 / Constants.kB;

				// set chamber properties
				state.setProperty("namespace_scene", "chamber_bottom", "external_temperature",
						externalTemperatureBottomGen.getValue(currentStep));
				state.setProperty("namespace_scene", "chamber_bottom", "heat_exchange",
						heatExchangeBottomGen.getValue(currentStep));
				state.setProperty("namespace_scene", "chamber_bottom", "depth",
						depthReporter.getValue());

				// particle properties in the bottom region
				state.setProperty("namespace_physics", "chamber_bottom",
						"number_of_particles", numParticlesBottomReporter.getValue());
				state.setProperty("namespace_physics", "chamber_bottom",
						"number_of_particles_dt", numParticlesBottomReporter.getLastValue());
				state.setProperty("namespace_physics", "chamber_bottom",
						"particle_temperature", bottomChamberParticleTemperature);
				state.setProperty("namespace_physics", "chamber_bottom",
						"particle_temperature_dt", bottomChamberParticleTemperatureTmp);

				// set property for bottom chamber volume
				state.setProperty("namespace_physics", "chamber_bottom", "property_volume",
						volumeBottomReporter.getValue());
				state.setProperty("namespace_physics", "chamber_bottom", "property_volume_dt",
						volumeBottomReporter.getLastValue());

				state.setProperty("namespace_physics", "chamber_bottom", "internal_pressure",
						pressureBottomReporter.getValue());
				state.setProperty("namespace_physics", "chamber_bottom",
						"internal_pressure_dt", pressureBottomReporter.getLastValue());

				// set energy properties (internal energy)
				state.setProperty("namespace_physics", "chamber_bottom", "internal_energy",
						internalEnergyBottomReporter.getValue());
				state.setProperty("namespace_physics", "chamber_bottom", "internal_energy_dt",
						internalEnergyBottomReporter.getLastValue());
				state.setProperty("namespace_physics", "chamber_bottom", "internal_energy_x",
						internalEnergyXBottomReporter.getValue());
				state.setProperty("namespace_physics", "chamber_bottom",
						"internal_energy_x_dt", internalEnergyXBottomReporter.getLastValue());
				state.setProperty("namespace_physics", "chamber_bottom", "internal_energy_y",
						internalEnergyYBottomReporter.getValue());
				state.setProperty("namespace_physics", "chamber_bottom",
						"internal_energy_y_dt", internalEnergyYBottomReporter.getLastValue());
				state.setProperty("namespace_physics", "chamber_bottom", "internal_energy_z",
						internalEnergyZBottomReporter.getValue());
				state.setProperty("namespace_physics", "chamber_bottom",
						"internal_energy_z_dt", internalEnergyZBottomReporter.getLastValue());
				state.setProperty("namespace_physics", "chamber_bottom", "heat_transfer",
						heatExchangeBottomReporter.getValue());
				state.setProperty("namespace_physics", "chamber_bottom", "heat_transfer_dt",
						heatExchangeBottomReporter.getLastValue());
				state.setProperty("namespace_physics", "chamber_bottom",
						"heat_transfer_total", totalHeatExchangeBottomReporter.getValue());
				state.setProperty("namespace_physics", "chamber_bottom", "Q_OVER_T",
						totalHeatExchangeBottomReporter.getValue()
								/ bottomChamberParticleTemperature);
				state.setProperty("namespace_physics", "chamber_bottom", "Q_OVER_T_dt",
						totalHeatExchangeBottomReporter.getValue()
								/ bottomChamberParticleTemperatureTmp);

				state.setProperty("namespace_physics", "chamber_bottom", "spatial_entropy",
						entropySpatialBottomReporter.getValue());
				state.setProperty("namespace_physics", "chamber_bottom", "spatial_entropy_dt",
						entropySpatialBottomReporter.getLastValue());
				state.setProperty("namespace_physics", "chamber_bottom", "energetic_entropy",
						entropyEnergyBottomReporter.getValue());
				state.setProperty("namespace_physics", "chamber_bottom",
						"energetic_entropy_dt", entropyEnergyBottomReporter.getLastValue());
				state.setProperty("namespace_physics", "chamber_bottom", "sum_entropy",
						entropySumBottomReporter.getValue());
				state.setProperty("namespace_physics", "chamber_bottom", "sum_entropy_dt",
						entropySumBottomReporter.getLastValue());
				state.setProperty("namespace_physics", "chamber_bottom", "momentum_entropy",
						entropyEnergyLogarithmicBottomReporter.getValue());
				state.setProperty("namespace_physics", "chamber_bottom",
						"momentum_entropy_dt", entropyEnergyLogarithmicBottomReporter.getLastValue());

				state.setProperty("namespace_physics", "chamber_bottom", "ideality",
						idealityBottomReporter.getValue());
				state.setProperty("namespace_physics", "chamber_bottom", "ideality_dt",
						idealityBottomReporter.getLastValue());
				state.setProperty("namespace_physics", "chamber_bottom", "num_moles",
						numMolesBottomReporter.getValue());
				state.setProperty("namespace_physics", "chamber_bottom", "num_moles_dt",
						numMolesBottomReporter.getLastValue());
				for (int n = 0; n < particleTypes.size(); n++) {
					state.setProperty("namespace_physics", "chamber_bottom",
							DataStorage.getParticleTypeName(n),
							numParticlesBottom[n].getValue() / particlesPerMole);
					state.setProperty("namespace_physics", "chamber_bottom",
							DataStorage.getParticleTypeName(n) + "_dt",
							numParticlesBottom[n].getLastValue() / particlesPerMole);

					state.setProperty("namespace_physics", "chamber_bottom",
							DataStorage.getEntropyByParticleTypeName(n),
							entropyPerTypeBottom[n].getValue());
					state.setProperty("namespace_physics", "chamber_bottom",
							DataStorage.getEntropyByParticleTypeName(n) + "_dt",
							entropyPerTypeBottom[n].getLastValue());
					state.setProperty("namespace_physics", "chamber_bottom",
							DataStorage.getEntropyEByParticleTypeName(n),
							entropyEPerTypeBottom[n].getValue());
					state.setProperty("namespace_physics", "chamber_bottom",
							DataStorage.getEntropyEByParticleTypeName(n) + "_dt",
							entropyEPerTypeBottom[n].getLastValue());
					state.setProperty("namespace_physics", "chamber_bottom",
							DataStorage.getEntropyELByParticleTypeName(n),
							entropyELPerTypeBottom[n].getValue());
					state.setProperty("namespace_physics", "chamber_bottom",
							DataStorage.getEntropyELByParticleTypeName(n) + "_dt",
							entropyELPerTypeBottom[n].getLastValue());
				}
				// The bottom piston's position is the bottom box's Y_MAX.
				if (expDef.hasBottomPiston()) {
					state.setProperty("namespace_scene", "chamber_bottom",
							"pistonPosition", chamberBottomGeometry[Y_MAX]);
					state.setProperty("namespace_scene", "chamber_bottom",
							"external_pressure", externalPressureBottomGen.getValue(currentStep));
					state.setProperty("namespace_physics", "chamber_bottom",
							"pistonPosition", chamberBottomGeometry[Y_MAX]);

					state.setProperty("namespace_physics", "chamber_bottom", "piston_speed",
							pistonBottomVelocityReporter.getValue());
					state.setProperty("namespace_physics", "chamber_bottom",
							"piston_speed_dt", pistonBottomVelocityReporter.getLastValue());
					state.setProperty("namespace_physics", "chamber_bottom", "work",
							pistonBottomWorkReporter.getValue());
					state.setProperty("namespace_physics", "chamber_bottom", "work_dt",
							pistonBottomWorkReporter.getLastValue());
					state.setProperty("namespace_physics", "chamber_bottom", "work_total",
							pistonBottomTotalWorkReporter.getValue());

				}
			}

			// Type property maps go into the scene so each snapshot carries them.
			for (int n = 0; n < particleTypes.size(); n++) {
				state.setComponentProperties("namespace_scene",
						DataStorage.getParticleTypeName(n), particleTypes.get(n));
			}

			// Global totals are written only when a bottom chamber exists.
			if (hasBottomChamber) {
				final double globalParticleTemperature = (avgParticleKinEnergyReporter
						.getValue()) * 2 / 3 / Constants.kB;

				final double globalParticleTemperatureTmp = (avgParticleKinEnergyReporter
						.getLastValue()) * 2 / 3 / Constants.kB;

				// set the global properties (general properties, but also ensemble properties
				// like mixing of particles)
				state.setProperty("namespace_physics", "physics_global", "property_volume",
						volumeReporter.getValue());
				state.setProperty("namespace_physics", "physics_global",
						"property_volume_dt", volumeReporter.getLastValue());

				state.setProperty("namespace_physics", "physics_global",
						"particle_temperature", globalParticleTemperature);
				state.setProperty("namespace_physics", "physics_global",
						"particle_temperature_dt", globalParticleTemperatureTmp);

				state.setProperty("namespace_physics", "physics_global", "internal_pressure",
						pressureReporter.getValue());
				state.setProperty("namespace_physics", "physics_global",
						"internal_pressure_dt", pressureReporter.getLastValue());

				state.setProperty("namespace_physics", "physics_global", "internal_energy",
						internalEnergyReporter.getValue());
				state.setProperty("namespace_physics", "physics_global",
						"internal_energy_dt", internalEnergyReporter.getLastValue());
				state.setProperty("namespace_physics", "physics_global", "internal_energy_x",
						internalEnergyXReporter.getValue());
				state.setProperty("namespace_physics", "physics_global",
						"internal_energy_x_dt", internalEnergyXReporter.getLastValue());
				state.setProperty("namespace_physics", "physics_global", "internal_energy_y",
						internalEnergyYReporter.getValue());
				state.setProperty("namespace_physics", "physics_global",
						"internal_energy_y_dt", internalEnergyYReporter.getLastValue());
				state.setProperty("namespace_physics", "physics_global", "internal_energy_z",
						internalEnergyZReporter.getValue());
				state.setProperty("namespace_physics", "physics_global",
						"internal_energy_z_dt", internalEnergyZReporter.getLastValue());

				state.setProperty("namespace_physics", "physics_global", "heat_transfer_total",
						totalHeatExchangeReporter.getValue());

				state.setProperty("namespace_physics", "physics_global", "work",
						pistonWorkReporter.getValue());
				state.setProperty("namespace_physics", "physics_global", "work_dt",
						pistonWorkReporter.getLastValue());
				state.setProperty("namespace_physics", "physics_global", "work_total",
						pistonTotalWorkReporter.getValue());

				state.setProperty("namespace_physics", "physics_global", "Q_OVER_T",
						totalHeatExchangeReporter.getValue() / globalParticleTemperature);
				state.setProperty("namespace_physics", "physics_global", "Q_OVER_T_dt",
						totalHeatExchangeReporter.getValue()
								/ globalParticleTemperatureTmp);

				state.setProperty("namespace_physics", "physics_global", "spatial_entropy",
						entropySpatialReporter.getValue());
				state.setProperty("namespace_physics", "physics_global",
						"spatial_entropy_dt", entropySpatialReporter.getLastValue());

				state.setProperty("namespace_physics", "physics_global", "energetic_entropy",
						entropyEnergyReporter.getValue());
				state.setProperty("namespace_physics", "physics_global",
						"energetic_entropy_dt", entropyEnergyReporter.getLastValue());

				state.setProperty("namespace_physics", "physics_global", "sum_entropy",
						entropySumReporter.getValue());
				state.setProperty("namespace_physics", "physics_global", "sum_entropy_dt",
						entropySumReporter.getLastValue());

				state.setProperty("namespace_physics", "physics_global", "momentum_entropy",
						entropyEnergyLogarithmicReporter.getValue());
				state.setProperty("namespace_physics", "physics_global",
						"momentum_entropy_dt", entropyEnergyLogarithmicReporter.getLastValue());

				// Counts the current particleList, not the sum of the chamber lists.
				state.setProperty("namespace_physics", "physics_global",
						"number_of_particles", (double) particleList.size());
				// Per-type global values add the top and bottom reporters.
				for (int n = 0; n < particleTypes.size(); n++) {
					state.setComponentProperties("namespace_scene",
							DataStorage.getParticleTypeName(n), particleTypes.get(n));

					state.setProperty("namespace_physics", "physics_global",
							DataStorage.getParticleTypeName(n),
							(numParticlesBottom[n].getValue() + numParticlesTop[n].getValue())
									/ particlesPerMole);
					state.setProperty("namespace_physics", "physics_global",
							DataStorage.getParticleTypeName(n) + "_dt",
							(numParticlesBottom[n].getLastValue()
									+ numParticlesTop[n].getLastValue())
									/ particlesPerMole);
					state.setProperty("namespace_physics", "physics_global",
							DataStorage.getEntropyByParticleTypeName(n),
							entropyPerTypeTop[n].getValue() + entropyPerTypeBottom[n].getValue());
					state.setProperty("namespace_physics", "physics_global",
							DataStorage.getEntropyByParticleTypeName(n) + "_dt",
							entropyPerTypeTop[n].getLastValue()
									+ entropyPerTypeBottom[n].getLastValue());
					state.setProperty("namespace_physics", "physics_global",
							DataStorage.getEntropyEByParticleTypeName(n),
							entropyEPerTypeTop[n].getValue() + entropyEPerTypeBottom[n].getValue());
					state.setProperty("namespace_physics", "physics_global",
							DataStorage.getEntropyEByParticleTypeName(n) + "_dt",
							entropyEPerTypeTop[n].getLastValue()
									+ entropyEPerTypeBottom[n].getLastValue());
					state.setProperty("namespace_physics", "physics_global",
							DataStorage.getEntropyELByParticleTypeName(n),
							entropyELPerTypeTop[n].getValue() + entropyELPerTypeBottom[n].getValue());
					state.setProperty("namespace_physics", "physics_global",
							DataStorage.getEntropyELByParticleTypeName(n) + "_dt",
							entropyELPerTypeTop[n].getLastValue()
									+ entropyELPerTypeBottom[n].getLastValue());
				}
			}

			// update the expected simulation cycles per second
			state.setProperty("namespace_physics", "properties_performance",
					"simulation_fps", currentStep / (System.currentTimeMillis() - timeStart)
							* 1000);

			// simulation_fps above is steps per elapsed millisecond times 1000, so 500 steps in
			// 2000 ms give 250; total_cpu_time is the elapsed wall-clock time in seconds.
			state.setProperty("namespace_physics", "properties_performance",
					"total_cpu_time", (System.currentTimeMillis() - timeStart) / 1000);

			state.setProperty("namespace_physics", "properties_performance",
					"particles_too_far", (double) ntoofar);

			// gather the particle data required for visualization
			final double particlesToVis[][] = new double[numVisualizedParticles][10];
			// take a set interval of the full particleList to reduce the amount of data to
			// be send.
			final double visInterval = (double) particleList.size()
					/ (double) numVisualizedParticles;
			// Rows sample particleList at stride size / numVisualizedParticles, truncated: 1000
			// particles and 100 rows take indices 0, 10, …, 990. Each row holds position (0–2),
			// velocity (3–5), emitter, type, state and a chamber flag.
			for (int pID = 0; pID < numVisualizedParticles; pID++) {
				// get every n^th particle
				Particle p = particleList.get((int) (pID * visInterval));
				double[] data = p.data;
				particlesToVis[pID][0] = data[0];
				particlesToVis[pID][1] = data[1];
				particlesToVis[pID][2] = data[2];
				particlesToVis[pID][3] = data[3];
				particlesToVis[pID][4] = data[4];
				particlesToVis[pID][5] = data[5];
				particlesToVis[pID][6] = p.emitterID;
				particlesToVis[pID][7] = p.typeID;
				particlesToVis[pID][8] = p.state;
				// 1 for the top chamber and 2 for the bottom, judged from the box's Y_MAX as in
				// nextStep.
				particlesToVis[pID][9] = p.boundaries[Y_MAX] <= chamberTopGeometry[Y_MAX] ? 1 : 2;
			}
			return new Snapshot(state, particlesToVis);

		} else {
			return null;
		}
	}

}
