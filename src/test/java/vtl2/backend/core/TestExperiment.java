/*
 * Assembles, in the DataStorage of a fresh ExperimentDefinition, the stage, chamber, piston,
 * connector, particle type, emitter, reaction and global entries that a physics test needs, then
 * drives a Physics one snapshot at a time. The constructor comes first: it creates one stage
 * namespace per duration and the properties namespace, and sums the durations into
 * total_simulation_time. The chained methods write into that shared storage. connector reads the
 * top chamber's width, so it needs chamber to have run before it. build goes last, because it
 * derives the step counts from the stored total time and from the tuning fields. snapshot and
 * physicsValue then run the steps and read numbers back out of the resulting snapshots.
 */
package vtl2.backend.core;

import java.util.HashMap;

import vtl2.backend.core.data_structures.DataStorage;
import vtl2.backend.core.data_structures.Snapshot;

/**
 * Builds an ExperimentDefinition with the namespaces, keys and value types that
 * ExperimentBuilder.handleRunExperiment writes (positions in meters, relative to the origin one
 * wall thickness, 0.02 m, up and left of the top chamber), and runs Physics on it the way the
 * viewer's PhysicsWorker does.
 */
class TestExperiment {

    /**
     * Prefix joined with a chamber class name to form a class_path value, as in CHAMBERS +
     * "ChamberWithPiston".
     */
    static final String CHAMBERS = "vtl2.backend.ui_components.modules.modules.moduleChambers.";
    /**
     * Used as the x of every chamber and of the connector, so they sit one wall thickness right of
     * the origin.
     */
    static final double WALL = 0.02;

    final ExperimentDefinition definition = new ExperimentDefinition();
    /**
     * Every builder method writes into this storage taken from definition, and build returns
     * definition itself.
     */
    final DataStorage state = definition.getInitialState();
    private final int stages;
    /**
     * Counters that number emitters, particle types and reactions in call order, starting at 0.
     */
    private int emitters = 0;
    private int particleTypes = 0;
    private int reactions = 0;
    /**
     * These three are read only by build, so change them before calling it; with the defaults,
     * 1e-5 s times 10 steps gives a snapshot interval of 1e-4 s.
     */
    double timeStep = 1e-5;
    int particlesPerMole = 2000;
    int stepsPerSnapshot = 10;

    /**
     * @param durations the duration of each stage in seconds
     */
    TestExperiment(double... durations) {
        // Fixes the number of stages; every per-stage loop below runs over exactly this count.
        stages = durations.length;
        double time = 0;
        for (int n = 0; n < stages; n++) {
            HashMap<String, Object> stage = new HashMap<>();
            stage.put("name", "Stage " + (n + 1));
            stage.put("property_duration", durations[n]);
            stage.put("record_heat", true);
            stage.put("record_work", true);
            stage.put("reactions_on", true);
            // Start and end times accumulate: durations 0.1 and 0.2 give stage 0 from 0 to 0.1 and
            // stage 1 from 0.1 to 0.3.
            stage.put("time_start", time);
            stage.put("time_end", time + durations[n]);
            time += durations[n];
            // The stage namespace is created before its component is written into it.
            state.addNamespace(DataStorage.getNamespaceStage(n));
            state.setComponentProperties(DataStorage.getNamespaceStage(n), "stage", stage);
        }
        state.addNamespace("namespace_properties");
        state.setComponentProperties("namespace_properties", "properties_global", new HashMap<>());
        // The summed duration, 0.3 in the example above, is what build later divides by the time
        // step.
        state.setProperty("namespace_properties", "properties_global", "total_simulation_time", time);
    }

    /**
     * A chamber of the given class in every stage; side 1 is the top chamber, 2 the bottom one.
     */
    TestExperiment chamber(String className, int side, double y, double width, double height) {
        for (int n = 0; n < stages; n++) {
            HashMap<String, Object> chamber = new HashMap<>();
            chamber.put("x", WALL);
            chamber.put("y", y);
            chamber.put("width", width);
            chamber.put("height", height);
            chamber.put("side", side);
            chamber.put("mode", 0);
            chamber.put("external_temperature", 300.0);
            chamber.put("temperature_transition", "Sharp transition");
            chamber.put("heat_exchange", 0.0);
            chamber.put("heater_rate", 100.0);
            chamber.put("class_path", CHAMBERS + className);
            // Only side 1 names chamber_top; any other side value is written as chamber_bottom.
            state.setComponentProperties(DataStorage.getNamespaceStage(n), side == 1 ? "chamber_top" : "chamber_bottom", chamber);
        }
        return this;
    }

    /**
     * Adds the piston keys that ChamberWithPistonProperties writes; pistonPosition is the
     * absolute y of the piston face.
     */
    TestExperiment piston(String component, double pistonPosition, String mode, double pressure, double mass) {
        // Keys are added one by one through set rather than by replacing the map, so width, height
        // and the other chamber keys stay; class_path is overwritten with ChamberWithPiston
        // whatever class chamber gave.
        for (int n = 0; n < stages; n++) {
            set(n, component, "pistonPosition", pistonPosition);
            set(n, component, "piston_mode", mode);
            set(n, component, "external_pressure", pressure);
            set(n, component, "mass", mass);
            set(n, component, "pressure_transition", "Smooth transition");
            set(n, component, "class_path", CHAMBERS + "ChamberWithPiston");
        }
        return this;
    }

    TestExperiment connector(double y, double height, String mode, double mass) {
        for (int n = 0; n < stages; n++) {
            HashMap<String, Object> connector = new HashMap<>();
            connector.put("x", WALL);
            connector.put("y", y);
            // Copies the width of chamber_top in the same stage, so the top chamber must be added
            // before the connector.
            connector.put("width", state.getProperty(DataStorage.getNamespaceStage(n), "chamber_top", "width"));
            connector.put("height", height);
            connector.put("piston_mode", mode);
            connector.put("mass", mass);
            connector.put("conductivity", 100.0);
            connector.put("conductivity_on", false);
            connector.put("generalPermeability", 1.0);
            connector.put("permeability_on", false);
            connector.put("class_path", "vtl2.backend.ui_components.modules.modules.moduleConnectors.ConnectorComplete");
            state.setComponentProperties(DataStorage.getNamespaceStage(n), "connector", connector);
        }
        return this;
    }

    TestExperiment particleType(String name, double mass) {
        HashMap<String, Object> type = new HashMap<>();
        type.put("particle_name", name);
        type.put("mass", mass);
        type.put("density", 100.0);
        type.put("molar_enthalpy", 40000.0);
        type.put("permeability_factor", 1.0);
        type.put("particle_color", "0.0;0.0;1.0;1.0");
        // Post-increment names the types with indices 0, 1, 2 and so on, in call order.
        state.setComponentProperties("namespace_properties", DataStorage.getParticleTypeName(particleTypes++), type);
        return this;
    }

    /**
     * An emitter exists in the first stage only, as the builder writes it.
     */
    TestExperiment emitter(String particleName, double x, double y, double temperature, double moles) {
        HashMap<String, Object> emitter = new HashMap<>();
        emitter.put("x", x);
        emitter.put("y", y);
        emitter.put("particle_temperature", temperature);
        emitter.put("num_moles", moles);
        emitter.put("class_path", "vtl2.backend.ui_components.modules.modules.moduleParticleEmitter.ParticleEmitter");
        emitter.put("density", 100.);
        emitter.put("molar_enthalpy", 4E4);
        emitter.put("particle_name", particleName);
        // Written into the stage 0 namespace only, with the emitter index taken in call order.
        state.setComponentProperties(DataStorage.getNamespaceStage(0), DataStorage.getEmitterName(emitters++), emitter);
        return this;
    }

    /**
     * A reaction as ParticleTabController.Reaction.getState writes it: one name and coefficient
     * per particle type, in the order of the types.
     */
    TestExperiment reaction(double rate, double energy, String[] names, int[] coefficients) {
        HashMap<String, Object> reaction = new HashMap<>();
        reaction.put("reaction_rate", rate);
        reaction.put("reaction_energy", energy);
        // Names and coefficients are paired by index, so coefficients must have at least as many
        // entries as names.
        for (int n = 0; n < names.length; n++) {
            reaction.put("particle_name_" + n, names[n]);
            reaction.put("stoichiometryparticle_name_" + n, coefficients[n]);
        }
        state.setComponentProperties("namespace_properties", DataStorage.getReactionName(reactions++), reaction);
        return this;
    }

    TestExperiment set(int stage, String component, String key, Object value) {
        state.setProperty(DataStorage.getNamespaceStage(stage), component, key, value);
        return this;
    }

    /**
     * Writes the global and visualisation properties as handleRunExperiment does last.
     */
    ExperimentDefinition build() {
        // The cast works because the constructor stored the total as a double.
        double time = (double) state.getProperty("namespace_properties", "properties_global", "total_simulation_time");
        // Rounding guards against floating error in the division: 0.3 s / 1e-5 s gives 30000
        // steps, where truncation could give 29999.
        int totalSteps = (int) Math.round(time / timeStep);
        HashMap<String, Object> global = new HashMap<>();
        global.put("property_time_step", timeStep);
        global.put("costum_depth_on", false);
        global.put("depth", 1.0);
        global.put("particles_per_mole", particlesPerMole);
        global.put("visualize_all_particles", true);
        global.put("visualization_per_100", 100);
        global.put("num_particle_cells", 100);
        // With the defaults this is 1e-5 * 10 = 1e-4 s per snapshot.
        global.put("snapshot_interval_seconds", timeStep * stepsPerSnapshot);
        global.put("heat_bath_size", 200);
        global.put("total_simulation_steps", totalSteps);
        global.put("save_file", "");
        global.put("file_path", null);
        global.put("r_mix", 0.0);
        state.addComponentProperties("namespace_properties", "properties_global", global);
        HashMap<String, Object> visualization = new HashMap<>();
        visualization.put("num_visualized_particles", 100);
        visualization.put("visualization_per_100", 100);
        visualization.put("visualize_all_particles", true);
        visualization.put("property_visualization_interval", stepsPerSnapshot);
        // Integer division drops any remainder: 30000 steps / 10 gives 3000 visualization steps.
        visualization.put("property_total_visualization_steps", totalSteps / stepsPerSnapshot);
        visualization.put("comment", "");
        state.setComponentProperties("namespace_properties", "properties_visualization", visualization);
        return definition;
    }

    /**
     * Runs one snapshot interval as the viewer's PhysicsWorker does and returns its snapshot.
     */
    static Snapshot snapshot(Physics physics, int stepsPerSnapshot) {
        // All but the last step of an interval pass true as the second argument, and the last
        // passes false; with 10 steps per snapshot that is 9 calls and then 1, after which the
        // snapshot is read.
        for (int n = 0; n < stepsPerSnapshot - 1; n++) {
            physics.nextStep(false, true);
        }
        physics.nextStep(false, false);
        return physics.getSnapshot();
    }

    static double physicsValue(Snapshot snapshot, String component, String key) {
        // Casting to Number accepts a value stored as Integer as well as Double before converting
        // it to double.
        return ((Number) snapshot.getDataStorage().getProperty("namespace_physics", component, key)).doubleValue();
    }
}
