/*
 * Simulates a gas in one one-dimensional chamber and reports its state for visualization. The
 * constructor reads the experiment definition, creates particles for each emitter's share of moles
 * and picks a shuffled set of particle indices to draw. Each nextStep call moves the particles,
 * optionally reassigns sorted positions, folds particles that left the chamber back inside while
 * summing wall momentum, and feeds per-step quantities into reporters. getSnapshot reads those
 * reporters and the visualized particles into a Snapshot, so it reflects the latest nextStep. Call
 * resetClock before stepping so the counter starts at zero and the wall-clock start time is
 * recorded.
 */
package vtl2.backend.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import model.physics.Constants;

import vtl2.backend.core.data_structures.DataStorage;
import vtl2.backend.core.data_structures.Snapshot;
import vtl2.backend.math.MathParticle;
import vtl2.backend.math.MathRandom;

/**
 * 1-Dimensional physics simulation engine.
 *
 */
public class Physics1D extends Physics {

	/**
	 * Experiment definition.
	 *
	 * Injected during initialization.
	 */
	private ExperimentDefinition expDef;

	// ----
	private int currentStep = 0;
	/**
	 * Guards both nextStep and getSnapshot: once currentStep reaches it, stepping stops and
	 * snapshots are null.
	 */
	private int totalNumberOfSteps = -1;
	public double stepDeltaT = -1;
	/**
	 * Wall-clock milliseconds at step 0, used for the performance figures in getSnapshot.
	 */
	private double timeStart;
	private int numVisualizedParticles;
	// ----

	private int numberOfEmitters;
	private int numberOfParticleTypes;
	private int numberOfReactions;

	/**
	 * Number of particles to represent one mole of matter.
	 */
	private int particlesPerMole = 0;
	/**
	 * Sum of num_moles over every emitter the constructor processes.
	 */
	private double numMoles = 0;
	private int numEntropyCells;

	/**
	 * When true, each step reassigns sorted positions to the particles (see nextStep).
	 */
	boolean collisions;
	/**
	 * Indices into particleList of the particles sent to the visualizer, fixed at construction.
	 */
	Integer[] visualizedParticlesIndices;

	// ----
	private PhysicsSubroutines.ReporterSmoother avgParticleKinEnergyTopReporter = new PhysicsSubroutines.ReporterSmoother();
	private PhysicsSubroutines.ReporterSmoother internalEnergyTopReporter = new PhysicsSubroutines.ReporterSmoother();
	private PhysicsSubroutines.ReporterSmoother internalEnergyXTopReporter = new PhysicsSubroutines.ReporterSmoother();
	private PhysicsSubroutines.ReporterSmoother pressureTopReporter = new PhysicsSubroutines.ReporterSmoother();
	private PhysicsSubroutines.ReporterSmoother volumeTopReporter = new PhysicsSubroutines.ReporterSmoother();
	private PhysicsSubroutines.ReporterSmoother numParticlesTopReporter = new PhysicsSubroutines.ReporterSmoother();
	private PhysicsSubroutines.ReporterSmoother numMolesTopReporter = new PhysicsSubroutines.ReporterSmoother();
	private PhysicsSubroutines.ReporterSmoother entropySpatialTopReporter = new PhysicsSubroutines.ReporterSmoother();
	/**
	 * One entry per particle type, fed each step with the spatial entropy of that type's
	 * particles.
	 */
	private PhysicsSubroutines.ReporterSmoother[] entropyPerTypeTop;
	private PhysicsSubroutines.ReporterSmoother idealityTopReporter = new PhysicsSubroutines.ReporterSmoother();
	/**
	 * One entry per particle type, fed each step with that type's particle count.
	 */
	private PhysicsSubroutines.ReporterSmoother[] numParticlesTop;

	/**
	 * Gives the external temperature for a step from the per-stage values and the stage transition
	 * steps.
	 */
	private PhysicsSubroutines.PropertySmoother externalTemperatureTopGen;
	private PhysicsSubroutines.PropertySmoother heatExchangeTopGen;

	/**
	 * Holds the chamber's x extent as {xMin, xMax}; it is also passed to each Particle as its
	 * boundaries.
	 */
	private double[] chamberTopGeometry;
	/**
	 * Vertical centre of the chamber (y plus half the height), used as the y of every visualized
	 * particle.
	 */
	private double chamberTopY;

	public ArrayList<Particle> particleList = new ArrayList<>();
	public ArrayList<HashMap<String, Object>> particleTypes = new ArrayList<>();

	/**
	 * If true, the initial positions of particles are deterministic along $x$ axis.
	 */
	private boolean deterministicPositions;

	/**
	 * If true, the initial speeds of particles are deterministic along $x$ axis.
	 */
	private boolean deterministicSpeeds;


	/**
	 * Indices into a particle's boundaries array; X_MIN also selects the position slot of its data
	 * array.
	 */
	public static final int X_MIN = 0;
	public static final int X_MAX = 1;


	public double minSpaceBetweenPistons = 0;


	public Physics1D(ExperimentDefinition expDef) {
		this.expDef = expDef;

		this.totalNumberOfSteps = (int) expDef.get("namespace_properties", "properties_global", "total_simulation_steps");
		this.stepDeltaT = (double) expDef.get("namespace_properties", "properties_global", "property_time_step");

		numberOfEmitters = expDef.getNumberOfEmitters();
		numberOfParticleTypes = expDef.getNumberOfReactants();
		numberOfReactions = expDef.getNumberOfReactions();

		numEntropyCells = (int) expDef.get("namespace_properties", "properties_global", "num_particle_cells");
		particlesPerMole = (int) expDef.get("namespace_properties", "properties_global", "particles_per_mole");

		String namespace = DataStorage.getNamespaceStage(0);

		// Enabling random positions in the definition turns deterministic placement off; speeds
		// are always deterministic here.
		deterministicPositions = !((boolean) expDef.get(namespace, "chamber_top", "random_positions"));
		deterministicSpeeds = true;
		collisions = (boolean) expDef.get(namespace, "chamber_top", "collisions");
		chamberTopY = (double) expDef.get(DataStorage.getNamespaceStage(0), "chamber_top", "y") + (double) expDef.get(DataStorage.getNamespaceStage(0), "chamber_top", "height") / 2;

		double xMin = (double) expDef.get(namespace, "chamber_top", "x");
		double xMax = (double) expDef.get(namespace, "chamber_top", "x") + (double) expDef.get(namespace, "chamber_top", "width");

		// Pre-compute chamber shape for wall reflection.
		chamberTopGeometry = new double[]{xMin, xMax};

		ArrayList<String> tmp = new ArrayList<>();
		tmp.add("Smooth transition");
		tmp.add("Sharp transition");
		ArrayList<Integer> stageTransitionsList = expDef.getStageTransitions();
		// Temperature transitions follow the per-stage transition setting, chosen from the two
		// labels above. Heat exchange always switches with a step transition.
		externalTemperatureTopGen = new PhysicsSubroutines.PropertySmoother(stageTransitionsList, expDef.getPropertyEachStage("chamber_top", "external_temperature"), expDef.getStringPropertyEachStage("chamber_top", "temperature_transition", tmp));
		heatExchangeTopGen = new PhysicsSubroutines.PropertySmoother(stageTransitionsList, expDef.getPropertyEachStage("chamber_top", "heat_exchange"), PhysicsSubroutines.PropertySmoother.TRANSITION_STEP);

		// Collect the properties of each particle type.
		for (int particleID = 0; particleID < numberOfParticleTypes; particleID++) {
			HashMap<String, Object> particleProperties = expDef.getInitialState().getComponentProperties("namespace_properties", DataStorage.getParticleTypeName(particleID));
			particleTypes.add(particleProperties);
		}

		// ---------------------------
		// Initiate particle arrays.
		// ---------------------------
		for (int emitterID = 0; emitterID < numberOfEmitters; emitterID++) {

			HashMap<String, Object> emitterProperties = expDef.getInitialState().getComponentProperties(namespace, DataStorage.getEmitterName(emitterID));
			HashMap<String, Object> particleProperties = null;

			int particleTypeID = -1;
			// Matches the emitter to a particle type by particle_name. particleProperties is
			// reloaded on each pass, so after the break it holds the matched type's properties.
			for (int n = 0; n < particleTypes.size(); n++) {
				particleProperties = expDef.getInitialState().getComponentProperties("namespace_properties", DataStorage.getParticleTypeName(n));

				if (particleTypes.get(n).get("particle_name").equals(emitterProperties.get("particle_name"))) {
					particleTypeID = n;
					break;
				}
			}

			// With no matching type, the message is printed and the loop ends, so this emitter and
			// all later ones create no particles.
			if (particleTypeID == -1) {
				System.out.println("Error with particles and emitters in physics initiation.");
				break;
			}

			double emitterNumMoles = (double) emitterProperties.get("num_moles");
			// The particle count is truncated; for example, 1000 particles per mole and 0.25 moles
			// give 250 particles.
			int numParticles = (int) (particlesPerMole * emitterNumMoles);
			this.numMoles += emitterNumMoles;

			// Position of particles along vertical axis.
			double yCoordinate = (double) emitterProperties.get("y");

			// The particle mass below spreads the emitter's total mass over its particles. With
			// 0.25 moles and 250 particles, each weighs mAtomic·Na/1000. With zero particles none
			// are created, so that value goes unused.
			double mAtomic = (double) particleProperties.get("mass") * Constants.atomicUnit;

			double permeability_factor = (double) particleProperties.get("permeability_factor");

			// Mass of particle in kg
			double mParticle = mAtomic * Constants.Na * emitterNumMoles / numParticles;

			double temperature = (double) emitterProperties.get("particle_temperature");
			double density = (double) emitterProperties.get("density");
			double molar_enthalpy = (double) emitterProperties.get("molar_enthalpy");

			double[][] particlesTmp = PhysicsSubroutines.initializeParticles1D(numParticles, chamberTopGeometry, temperature, mAtomic, deterministicPositions, deterministicSpeeds);
			for (int particleID = 0; particleID < particlesTmp.length; particleID++) {
				// Each particle gets the molar enthalpy divided by particlesPerMole as its
				// per-particle share.
				particleList.add(new Particle(particlesTmp[particleID], chamberTopGeometry, mParticle, mAtomic, permeability_factor, emitterID, particleTypeID, Particle.GAS, density, molar_enthalpy / particlesPerMole));
			}
		}

		numVisualizedParticles = (int) expDef.get("namespace_properties", "properties_visualization", "num_visualized_particles");

		numParticlesTop = new PhysicsSubroutines.ReporterSmoother[particleTypes.size()];
		entropyPerTypeTop = new PhysicsSubroutines.ReporterSmoother[particleTypes.size()];
		for (int n = 0; n < particleTypes.size(); n++) {
			numParticlesTop[n] = new PhysicsSubroutines.ReporterSmoother();
			entropyPerTypeTop[n] = new PhysicsSubroutines.ReporterSmoother();
		}

		// ----
		// INFO: `numVisualizedParticles` indexes contain shuffled indexes (0 to particleList.size()-1).
		// ----
		Integer[] particlesIndices = new Integer[particleList.size()];
		visualizedParticlesIndices = new Integer[numVisualizedParticles];
		for (int n = 0; n < particlesIndices.length; n++) {
			particlesIndices[n] = n;
		}

		// A shuffled index list picks a random subset of particles to visualize. The first
		// numVisualizedParticles entries are taken, starting over when that count exceeds the
		// particle count, so particles repeat as in the 2D engine.
		Collections.shuffle(Arrays.asList(particlesIndices));

		for (int n = 0; n < visualizedParticlesIndices.length; n++) {
			visualizedParticlesIndices[n] = particlesIndices[n % particlesIndices.length];
		}
	}

	/**
	 * Resets current simulation step.
	 */
	@Override
	public void resetClock() {
		// Set to -1 so that the next nextStep increments it to 0 and records timeStart.
		this.currentStep = -1;
	}

	/**
	 * Advance physics simulation by one delta $T$.
	 */
	@Override
	public void nextStep() {
		nextStep(false, false);
	}

	/**
	 * A single simulation step: moves the particles, reflects them off the chamber walls
	 * and registers the reported quantities.
	 *
	 * @param prerun If true, physics is not moved, just calculated
	 * @param quickStep Unused
	 */
	@Override
	public void nextStep(boolean prerun, boolean quickStep) {
		// The increment happens before any work, so the first step after resetClock is numbered 0.
		if (this.currentStep < totalNumberOfSteps) {
			this.currentStep++;

			if (this.currentStep == 0) {
				this.timeStart = System.currentTimeMillis();
			}

			// During a prerun the positions stay put, but sorting, wall folding and all reporters
			// still run.
			if (!prerun) {

				MathParticle.move1D(particleList, stepDeltaT);
			}

			if (collisions) {
				// Copies the position and velocity pairs, sorts them by position and writes them
				// back in list order. The i-th particle in the list receives the i-th smallest
				// position together with the velocity that came with it, while mass, type and
				// emitter stay with the list slot.
				double[][] particleListTemp = new double[particleList.size()][2];

				for (int i = 0; i < particleList.size(); i++) {
					particleListTemp[i][0] = particleList.get(i).data[0];
					particleListTemp[i][1] = particleList.get(i).data[1];
				}
				Arrays.sort(particleListTemp, Comparator.comparingDouble(a -> a[0]));

				for (int i = 0; i < particleList.size(); i++) {
					particleList.get(i).data[0] = particleListTemp[i][0];
					particleList.get(i).data[1] = particleListTemp[i][1];
				}
			}


			double total_momentumTop = 0;
			// Walls are processed starting at a random particle and wrapping with the modulo, so
			// each particle is handled once per step.
			int idx_first = MathRandom.nextInt(particleList.size());
			// reflecting the particle off the walls
			for (int i = 0; i < particleList.size(); i++) {
				Particle p = particleList.get((idx_first + i) % particleList.size());

				double[] p_data = p.data;
				// A particle past the upper wall has its overshoot unfolded across the chamber.
				// With boundaries [0, 10], x = 12 gives zero extra crossings and margin 2, so x
				// becomes 8 and the velocity flips. x = 23 gives one crossing and margin 3, so x
				// becomes 3 and the velocity keeps its sign, as after two bounces.
				if (p_data[0] > p.boundaries[X_MAX]) {
					double dim_size = p.boundaries[X_MAX] - p.boundaries[X_MIN];
					int num_collisions = 0;
					// A zero-width chamber skips the folding: the position stays and only the
					// velocity flips.
					if (dim_size > 0) {
						num_collisions = (int)((p_data[X_MIN] - p.boundaries[X_MIN]) / dim_size) - 1;
						double collision_margin = p_data[X_MIN] - num_collisions * dim_size - p.boundaries[X_MAX];
						p_data[X_MIN] = num_collisions % 2 == 0 ? p.boundaries[X_MAX] - collision_margin : p.boundaries[X_MIN] + collision_margin;
					}
					// Each particle that crossed a wall adds 2·m·|v| to the wall momentum once,
					// however many bounces the fold represents.
					total_momentumTop += p.mParticle * Math.abs(2 * p_data[1]);
					p_data[1] = (num_collisions % 2 == 0) ? -p_data[1] : p_data[1];
				} else if (p_data[X_MIN] < p.boundaries[X_MIN]) {
					double dim_size = p.boundaries[X_MAX] - p.boundaries[X_MIN];
					int num_collisions = 0;
					if (dim_size > 0) {
						num_collisions = (int)((p.boundaries[X_MIN] - p_data[X_MIN]) / dim_size);
						double collision_margin = p.boundaries[X_MIN] - (p_data[X_MIN] + num_collisions * dim_size);
						p_data[X_MIN] = (num_collisions % 2 == 0) ? p.boundaries[X_MIN] + collision_margin : p.boundaries[X_MAX] - collision_margin;
					}
					total_momentumTop += p.mParticle * Math.abs(2 * p_data[1]);
					p_data[1] = (num_collisions % 2 == 0) ? -p_data[1] : p_data[1];
				}
			}

			// ---------------------
			// Calculate spatial entropy of the system.
			// ---------------------
			double entropyTop = PhysicsSubroutines.entropySpatialCalculator1D(particleList, chamberTopGeometry) / particlesPerMole;
			// Entropy is scaled from per particle to per mole by dividing by particlesPerMole.
			// With a single type, the whole-list entropy is that type's entropy, so the per-type
			// filtering pass is skipped.
			if (particleTypes.size() == 1) {
				entropyPerTypeTop[0].registerValue(entropyTop);
			} else {
				for (int n = 0; n < particleTypes.size(); n++) {
					// Each type gets its own particles, as in the 2D engine.
					ArrayList<Particle> tmpListTop = new ArrayList<>();
					for (Particle p : particleList) {
						if (p.typeID == n) {
							tmpListTop.add(p);
						}
					}
					final double tmpEntropyTop = PhysicsSubroutines.entropySpatialCalculator1D(tmpListTop, chamberTopGeometry) / particlesPerMole;
					entropyPerTypeTop[n].registerValue(tmpEntropyTop);
				}
			}

			// In one dimension the chamber length stands in for volume.
			double volumeTop = (chamberTopGeometry[1] - chamberTopGeometry[0]);
			volumeTopReporter.registerValue(volumeTop);

			numParticlesTopReporter.registerValue(particleList.size());
			double numMolesTop = (double)particleList.size() / particlesPerMole;
			numMolesTopReporter.registerValue(numMolesTop);

			double[] totalKinETop = MathParticle.getTotalKineticEnergy1D(particleList);
			// Uses the one-dimensional relation average kinetic energy = kB·T/2, so T =
			// 2·KEavg/kB.
			double particleTempTop = 2 * totalKinETop[0] / particleList.size() / Constants.kB;
			avgParticleKinEnergyTopReporter.registerValue(totalKinETop[0] / particleList.size());

			internalEnergyTopReporter.registerValue(totalKinETop[1]);
			// Both internal-energy reporters receive the same value, since x is the only direction
			// of motion.
			internalEnergyXTopReporter.registerValue(totalKinETop[1]);

			// Pressure is related to momentum distribution.
			double internalPressureTop = total_momentumTop / stepDeltaT / 2;
			// The pressure is the momentum handed to the walls during this step, divided by the
			// step length and halved.
			pressureTopReporter.registerValue(internalPressureTop);

			entropySpatialTopReporter.registerValue(entropyTop);

			// The ratio P·V/(n·R·T), which is 1 for an ideal gas.
			idealityTopReporter.registerValue((internalPressureTop * volumeTop) / (numMolesTop * Constants.R * particleTempTop));

			int[] particleNumberDistributionTop = new int[particleTypes.size()];
			// typeID comes from the constructor's type search, so it always indexes within this
			// array.
			for (Particle p : particleList) particleNumberDistributionTop[p.typeID] += 1;

			for (int n = 0; n < particleTypes.size(); n++) {
				numParticlesTop[n].registerValue(particleNumberDistributionTop[n]);
			}
		}
	}

	/**
	 * Returns current simulation step.
	 */
	@Override
	public int getCurrentStep() {
		return this.currentStep;
	}

	/**
	 * Returns snapshot of the current simulation step, or null once all steps are done.
	 */
	@Override
	public Snapshot getSnapshot() {
		// Returns null once currentStep has reached totalNumberOfSteps, matching where nextStep
		// stops.
		if (this.currentStep < totalNumberOfSteps) {
			DataStorage state = new DataStorage();

			state.addNamespace("namespace_physics");
			state.addComponent("namespace_physics", "chamber_top");
			state.addComponent("namespace_physics", "chamber_bottom");
			state.addComponent("namespace_physics", "connector");
			state.addComponent("namespace_physics", "physics_global");

			state.addComponent("namespace_physics", "properties_performance");

			// Copies the stage-0 scene namespace from the initial state as the base of the scene
			// data.
			state.duplicateNamespace(this.expDef.getInitialState(), DataStorage.getNamespaceStage(0), "namespace_scene");
			state.addComponent("namespace_scene", "properties_global");

			int visualizationInterval = (int) this.expDef.getInitialState().getProperty("namespace_properties", "properties_visualization", "property_visualization_interval");
			state.setProperty("namespace_scene", "properties_global", "num_particle_types", this.particleTypes.size());
			state.setProperty("namespace_scene", "properties_global", "num_particle_cells", stepDeltaT * (int) this.expDef.getInitialState().getProperty("namespace_properties", "properties_visualization", "property_visualization_interval"));
			// Uses integer division: 1000 steps with an interval of 30 give 33 snapshots.
			state.setProperty("namespace_scene", "properties_global", "num_snapshots", (double) (this.totalNumberOfSteps / visualizationInterval));

			// Converts the reported per-particle kinetic energy back to a temperature with the
			// same 1D relation used in nextStep.
			double topChamberParticleTemperature = (avgParticleKinEnergyTopReporter.getValue() * 2 / 1) / Constants.kB;

			state.setProperty("namespace_scene", "chamber_top", "external_temperature", externalTemperatureTopGen.getValue(this.currentStep));
			state.setProperty("namespace_scene", "chamber_top", "heat_exchange", heatExchangeTopGen.getValue(this.currentStep));
			state.setProperty("namespace_physics", "chamber_top", "number_of_particles", numParticlesTopReporter.getValue());
			// Multiplying by Na turns the per-particle energy into a per-mole figure.
			state.setProperty("namespace_physics", "chamber_top", "particle_avg_kin_E", avgParticleKinEnergyTopReporter.getValue() * Constants.Na);
			state.setProperty("namespace_physics", "chamber_top", "particle_temperature", topChamberParticleTemperature);
			state.setProperty("namespace_physics", "chamber_top", "property_volume", volumeTopReporter.getValue());

			state.setProperty("namespace_scene", "chamber_top", "heat_exchange", heatExchangeTopGen.getValue(this.currentStep));

			state.setProperty("namespace_physics", "chamber_top", "internal_pressure", pressureTopReporter.getValue());
			state.setProperty("namespace_physics", "chamber_top", "internal_energy", internalEnergyTopReporter.getValue());
			state.setProperty("namespace_physics", "chamber_top", "internal_energy_x", internalEnergyXTopReporter.getValue());
			state.setProperty("namespace_physics", "chamber_top", "spatial_entropy", entropySpatialTopReporter.getValue());
			state.setProperty("namespace_physics", "chamber_top", "ideality", idealityTopReporter.getValue());
			state.setProperty("namespace_physics", "chamber_top", "num_moles", numMolesTopReporter.getValue());

			for (int n = 0; n < particleTypes.size(); n++) {
				// Per-type particle counts are reported in moles by dividing by particlesPerMole.
				state.setProperty("namespace_physics", "chamber_top", DataStorage.getParticleTypeName(n), numParticlesTop[n].getValue() / particlesPerMole);
				state.setProperty("namespace_physics", "chamber_top", DataStorage.getEntropyByParticleTypeName(n), entropyPerTypeTop[n].getValue());
			}

			for (int n = 0; n < particleTypes.size(); n++) {
				state.setComponentProperties("namespace_scene", DataStorage.getParticleTypeName(n), particleTypes.get(n));
			}


			// Steps per elapsed millisecond times 1000 gives steps per second. Both figures depend
			// on timeStart having been set at step 0.
			state.setProperty("namespace_physics", "properties_performance", "simulation_fps", this.currentStep / (System.currentTimeMillis() - this.timeStart) * 1000);
			state.setProperty("namespace_physics", "properties_performance", "total_cpu_time", (System.currentTimeMillis() - this.timeStart) / 1000.0);
			double particlesTooFar = 0;
			state.setProperty("namespace_physics", "properties_performance", "particles_too_far", particlesTooFar);

			// Each row has ten values: the x position, the chamber's fixed centre y, the velocity
			// in slot 3, then emitter ID, type ID and state. The remaining slots hold constants.
			double[][] particlesToVis = new double[numVisualizedParticles][10];
			for (int pID = 0; pID < numVisualizedParticles; pID++) {
				// Indices repeat when more particles are visualized than exist, so one particle
				// may fill several rows.
				Particle p = particleList.get(visualizedParticlesIndices[pID]);

				double[] data = p.data;
				particlesToVis[pID][0] = data[0];
				particlesToVis[pID][1] = this.chamberTopY;
				particlesToVis[pID][2] = 0;
				particlesToVis[pID][3] = data[1];
				particlesToVis[pID][4] = 0;
				particlesToVis[pID][5] = 0;
				particlesToVis[pID][6] = p.emitterID;
				particlesToVis[pID][7] = p.typeID;
				particlesToVis[pID][8] = p.state;
				particlesToVis[pID][9] = 1;
			}

			return new Snapshot(state, particlesToVis);
		}

		return null;
	}
}
