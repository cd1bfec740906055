/*
 * Holds an experiment's state as a three-level map from namespace to component to property to an
 * arbitrary value, and turns those same three keys into labels, descriptions, units and display
 * modes for a JavaFX interface. Instance methods create namespaces and components, copy a whole
 * namespace from another storage, and read or write single properties; most of them reach the
 * nested maps through getNamespace, which throws for an unknown namespace. The static lookups join
 * namespace, component and property into one string and try the humanReadable table first. On a
 * miss they parse an index out of indexed names such as particle_type_N or emitter_N, and build
 * text from a shared template entry or from the particle's name in the experiment's initial state.
 * Properties carrying a _dt suffix are resolved by stripping the suffix and recursing, and two
 * comparators order menu items and plain labels by their category prefix.
 */
package vtl2.backend.core.data_structures;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.MenuItem;

import vtl2.backend.core.ExperimentDefinition;

/**
 * Nested key-value storage: namespace -> component -> property -> value.
 */
public class DataStorage {
    /**
     * Top-level namespace keys of stateTree; the scene and physics namespaces are also the first
     * part of every humanReadable key, and NAMESPACE_PROPERTIES is where the lookups below read
     * particle names from the initial state.
     */
    public static final String NAMESPACE_SCENE = "namespace_scene";
    public static final String NAMESPACE_PHYSICS = "namespace_physics";
    public static final String NAMESPACE_PROPERTIES = "namespace_properties";
    /**
     * Component names inside a namespace; they form the middle part of a humanReadable key and are
     * matched exactly by getHumanReadableSubNameSpace.
     */
    public static final String PHYSICS_GLOBAL = "physics_global";
    public static final String PROPERTIES_GLOBAL = "properties_global";
    public static final String PROPERTIES_VISUALIZATION = "properties_visualization";
    public static final String PROPERTIES_PERFORMANCE = "properties_performance";
    public static final String CHAMBER_TOP = "chamber_top";
    public static final String CHAMBER_BOTTOM = "chamber_bottom";
    public static final String CONNECTOR = "connector";
    public static final String STAGE = "stage";
    // properties
    public static final String NAME = "name";
    /**
     * The stored key is this exact string, so any code reading or writing the flag must go through
     * the constant rather than retyping the text.
     */
    public static final String CUSTOM_DEPTH_ON = "costum_depth_on";
    public static final String DEPTH = "depth";
    public static final String TOTAL_SIMULATION_TIME = "total_simulation_time";
    public static final String TOTAL_SIMULATION_STEPS = "total_simulation_steps";
    /**
     * Several property keys carry a "property_" prefix in their string value while others do not;
     * only the string value matters for lookups, so compare constants, not their names.
     */
    public static final String TIME_STEP = "property_time_step";
    public static final String VOLUME = "property_volume";
    public static final String VISUALIZATION_INTERVAL = "property_visualization_interval";
    public static final String TOTAL_VISUALIZATION_STEPS = "property_total_visualization_steps";
    public static final String NUM_VISUALIZED_PARTICLES = "num_visualized_particles";
    public static final String PARTICLES_PER_MOLE = "particles_per_mole";
    public static final String VISUALIZE_ALL = "visualize_all_particles";
    public static final String VISUALIZATION_PER_100 = "visualization_per_100";
    public static final String COMMENT = "comment";
    /**
     * Property keys below are plain strings joined straight onto namespace and component names
     * when building lookup keys, so a value that happened to end another key's prefix could
     * collide; keep them distinct.
     */
    public static final String R_MIX = "r_mix";
    public static final String HEAT_BATH_SIZE = "heat_bath_size";
    public static final String CLASS_PATH = "class_path";
    // commonly used properties
    public static final String X = "x";
    public static final String Y = "y";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String NUM_PARTICLES = "number_of_particles";
    public static final String MASS = "mass";
    // particle properties
    public static final String PARTICLE_NAME = "particle_name";
    public static final String PERMEABILITY_FACTOR = "permeability_factor";
    /**
     * Its string differs from PERMEABILITY_FACTOR, so the two address separate properties; the
     * connector table entry is keyed by this one.
     */
    public static final String GENERAL_PERMEABILITY_FACTOR = "generalPermeability";
    public static final String CONDUCTIVITY = "conductivity";
    public static final String PARTICLE_COLOR = "particle_color";
    public static final String CONDUCTIVITY_ON = "conductivity_on";
    public static final String PERMEABILITY_ON = "permeability_on";
    public static final String UNIQUE_ID = "unique_id";
    public static final String DENSITY = "density";
    public static final String MOLAR_ENTHALPY = "molar_enthalpy";
    public static final String COLOR = "color";
    // reaction properties
    public static final String STOICHIOMETRY = "stoichiometry";
    public static final String REACTION_RATE = "reaction_rate";
    public static final String REACTION_ENERGY = "reaction_energy";

    // emitter properties
    public static final String RANDOM_VELOCITIES = "random_velocities";
    public static final String RANDOM_POSITIONS = "random_positions";
    public static final String COLLISIONS = "collisions";
    // chamber properties
    public static final String PISTON_X = "pistonX";
    public static final String PISTON_Y = "pistonY";
    public static final String PISTON_POSITION = "pistonPosition";
    public static final String EXTERNAL_TEMPERATURE = "external_temperature";
    public static final String EXTERNAL_PRESSURE = "external_pressure";
    public static final String HEAT_EXCHANGE = "heat_exchange";
    public static final String HEAT_TRANSFER = "heat_transfer";
    public static final String HEAT_TRANSFER_TOTAL = "heat_transfer_total";
    public static final String TEMPERATURE_TRANSITION = "temperature_transition";
    public static final String PRESSURE_TRANSITION = "pressure_transition";
    public static final String WORK = "work";
    public static final String WORK_TOTAL = "work_total";
    public static final String HEATER_RATE = "heater_rate";
    public static final String PISTON_MODE = "piston_mode";
    public static final String PISTON_SPEED = "piston_speed";
    public static final String NUM_MOLES = "num_moles";
    // stage properties

    public static final String TIME_START = "time_start";
    public static final String TIME_END = "time_end";
    /**
     * Used both as a stored stage property and, with the "stage" component prefix, as a
     * humanReadable template key.
     */
    public static final String DURATION = "property_duration";
    public static final String RECORD_HEAT = "record_heat";
    public static final String RECORD_WORK = "record_work";
    public static final String REACTIONS_ON = "reactions_on";

    // add here all moving values
    public static final String AVG_KINETIC_ENERGY = "avg_kinetic_energy";

    // performance properties
    public static final String SIMULATION_FPS = "simulation_fps";

    // chamber calculations
    public static final String PARTICLE_AVG_KIN_E = "particle_avg_kin_E";
    public static final String PARTICLE_TEMPERATURE = "particle_temperature";
    public static final String INTERNAL_PRESSURE = "internal_pressure";
    public static final String INTERNAL_ENERGY = "internal_energy";
    public static final String INTERNAL_ENERGY_X = "internal_energy_x";
    public static final String INTERNAL_ENERGY_Y = "internal_energy_y";
    public static final String INTERNAL_ENERGY_Z = "internal_energy_z";
    public static final String IDEALITY = "ideality";
    /**
     * Upper-case string value, unlike its neighbours; key lookups are case sensitive, so it must
     * be used exactly as given.
     */
    public static final String Q_OVER_T = "Q_OVER_T";
    public static final String ENTROPY_SPATIAL = "spatial_entropy";
    public static final String ENTROPY_ENERGY = "energetic_entropy";
    public static final String ENTROPY_SUM = "sum_entropy";
    public static final String ENTROPY_MOMENTUM = "momentum_entropy";
    public static final String NUM_PARTICLES_TYPES = "num_particle_types";
    /**
     * ENTROPY_CELLS and SNAPSHOT_INTERVAL below hold the same string, so both constants read and
     * write one and the same property; the table entry for this string is labelled as a snapshot
     * interval.
     */
    public static final String ENTROPY_CELLS = "num_particle_cells";

    public static final String TOTAL_CPU_TIME = "total_cpu_time";

    /**
     * Equal to ENTROPY_CELLS as a string, so a value stored under either constant is found under
     * the other.
     */
    public static final String SNAPSHOT_INTERVAL = "num_particle_cells";
    public static final String NUM_SNAPSHOTS = "num_snapshots";
    public static final String SNAPSHOT_INTERVAL_SECONDS = "snapshot_interval_seconds";

    public static final String PARTICLES_TOO_FAR = "particles_too_far";

    // save properties
    public static final String SAVE_FILE = "save_file";
    public static final String FILE_PATH = "file_path";

    // key values
    public static final String FREE_MOVEMENT = "Free movement";
    /**
     * Fixed text values rather than property names; they are compared by string equality wherever
     * they are stored as property values.
     */
    public static final String FIXED_POSITION = "Fixed position";
    public static final String FIXED_CURRENT_POSITION = "Fix at current position";
    /**
     * The three display modes form the fourth column of every humanReadable entry and are what
     * getDisplayMode returns; DISPLAY_MODE_ALWAYS is also its fallback for unknown keys.
     */
    public static final String DISPLAY_MODE_NEVER = "never";
    public static final String DISPLAY_MODE_SOMETIMES = "sometimes";
    public static final String DISPLAY_MODE_ALWAYS = "always";
    public static final String TRANSITION_SHARP = "Sharp transition";
    public static final String TRANSITION_SMOOTH = "Smooth transition";


    // indexed component names
    public static String getNamespaceStage(int index) {
        // Builds per-stage namespace names, e.g. index 3 gives "namespace_stage_3"; these live
        // beside the scene and physics namespaces in stateTree.
        return "namespace_stage_" + index;
    }
    /**
     * Index 0 gives "emitter_0"; the long-description and sub-namespace lookups parse this index
     * back out and show it plus one, so emitter_0 is labelled "Emitter 1".
     */
    public static String getEmitterName(int index) {
        return "emitter_" + index;
    }
    /**
     * Index 2 gives "particle_type_2"; the description lookups parse the index back out and use
     * this name to read the particle's PARTICLE_NAME from NAMESPACE_PROPERTIES of the initial
     * state.
     */
    public static String getParticleTypeName(int index) {
        return "particle_type_" + index;
    }
    /**
     * These three prefixes are what the description and unit lookups search for; index 1 gives
     * "entropy_particle_type_1", "entropy_e_particle_type_1" and "entropy_el_particle_type_1",
     * which they label as spatial, energetic and momentum entropy respectively.
     */
    public static String getEntropyByParticleTypeName(int index) { return "entropy_particle_type_" + index; }
    public static String getEntropyEByParticleTypeName(int index) { return "entropy_e_particle_type_" + index; }
    public static String getEntropyELByParticleTypeName(int index) { return "entropy_el_particle_type_" + index; }
    /**
     * Index 0 gives "reaction_0"; none of the lookups in this class give reaction names special
     * handling, so they fall through to their defaults.
     */
    public static String getReactionName(int index) {
        return "reaction_" + index;
    }


    // labels and description
    private static final HashMap<String, String[]> humanReadable = new HashMap<String, String[]>() {{
            // label; long description; units; display mode
            // namespace_physics, chamber_top

        put(NAMESPACE_PHYSICS + CHAMBER_TOP + NUM_PARTICLES, new String[] {"Simulation: Particle number", "Top: Number of simulated particles", "-", DISPLAY_MODE_ALWAYS});
        // Every entry's key is namespace + component + property joined with no separator, e.g.
        // "namespace_physicschamber_topparticle_temperature"; its value holds label, long
        // description, unit and display mode at indexes 0 to 3. The label's text before the colon
        // is the category that the comparators rank.
        put(NAMESPACE_PHYSICS + CHAMBER_TOP + PARTICLE_TEMPERATURE, new String[] {"Ideal Gas: Particle temperature", "Top: Average particle temperature", "K", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_TOP + VOLUME, new String[] {"Ideal Gas: Volume", "Top: Volume", "m\u00B3", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_TOP + INTERNAL_PRESSURE, new String[] {"Ideal Gas: Internal pressure", "Top: Internal pressure", "Pa", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_TOP + PARTICLE_AVG_KIN_E, new String[] {"Energy: Kinetic particle energy", "Top: Average kinetic particle energy", "J/mol", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_TOP + INTERNAL_ENERGY, new String[] {"Energy: Internal energy", "Top: Average internal particle energy", "J", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_TOP + INTERNAL_ENERGY_X, new String[] {"Energy: Internal energy (x)", "Top: X-component of average particle kinetic energy", "J", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_TOP + INTERNAL_ENERGY_Y, new String[] {"Energy: Internal energy (y)", "Top: Y-component of average particle kinetic energy", "J", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_TOP + INTERNAL_ENERGY_Z, new String[] {"Energy: Internal energy (z)", "Top: Z-component of average particle kinetic energy", "J", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_TOP + HEAT_TRANSFER, new String[] {"Energy: Heat transfer", "Top: Heat change in this stage", "J", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_TOP + HEAT_TRANSFER_TOTAL, new String[] {"Energy: Total heat transfer", "Top: Heat change in all stages", "J", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_TOP + Q_OVER_T, new String[] {"Entropy: dQ over T", "Top: Sum of dQ/T over all stages", "J/K", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_TOP + ENTROPY_SPATIAL, new String[] {"Entropy: Spatial entropy", "Top: Entropy of spatial distribution", "J/K", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_TOP + ENTROPY_ENERGY, new String[] {"Entropy: Energetic entropy", "Top: Entropy of energy distribution", "J/K", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_TOP + ENTROPY_SUM, new String[] {"Entropy: Sum of entropies", "Top: Sum of spatial and momentum entropy", "J/K", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_TOP + ENTROPY_MOMENTUM, new String[] {"Entropy: Momentum entropy", "Top: Entropy of momentum distribution", "J/K", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_TOP + PISTON_POSITION, new String[] {"Piston: Piston position", "Top: Vertical position of piston", "m", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_TOP + PISTON_SPEED, new String[] {"Piston: Piston speed", "Top: Speed of piston", "m/s", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_TOP + WORK, new String[] {"Energy: Work", "Top: Work by piston in this stage", "J", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_TOP + WORK_TOTAL, new String[] {"Energy: Total work", "Top: Work by piston in all stages", "J", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_TOP + IDEALITY, new String[] {"Ideal Gas: Ideality (pV/nRT)", "Top: Ideality (pV/nRT)", "-", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_TOP + NUM_MOLES, new String[] {"Ideal Gas: Number of moles", "Top: Particle amount", "mol", DISPLAY_MODE_ALWAYS});

            // namespace_physics, chamber_bottom

        put(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + NUM_PARTICLES, new String[] {"Simulation: Particle number", "Bottom: Number of simulated particles", "-", DISPLAY_MODE_ALWAYS});
        // Bottom-chamber entries mirror the top ones with a "Bottom: " description prefix; only
        // "Top: " is stripped for single-chamber experiments, so these keep their prefix.
        put(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + PARTICLE_TEMPERATURE, new String[] {"Ideal Gas: Particle temperature", "Bottom: Average particle temperature", "K", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + VOLUME, new String[] {"Ideal Gas: Volume", "Bottom: Volume", "m\u00B3", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + INTERNAL_PRESSURE, new String[] {"Ideal Gas: Internal pressure", "Bottom: Internal pressure", "Pa", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + PARTICLE_AVG_KIN_E, new String[] {"Energy: Kinetic particle energy", "Bottom: Average kinetic particle energy", "J/mol", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + INTERNAL_ENERGY, new String[] {"Energy: Internal energy", "Bottom: Average internal particle energy", "J", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + INTERNAL_ENERGY_X, new String[] {"Energy: Internal energy (x)", "Bottom: X-component of average particle kinetic energy", "J", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + INTERNAL_ENERGY_Y, new String[] {"Energy: Internal energy (y)", "Bottom: Y-component of average particle kinetic energy", "J", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + INTERNAL_ENERGY_Z, new String[] {"Energy: Internal energy (z)", "Bottom: Z-component of average particle kinetic energy", "J", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + HEAT_TRANSFER, new String[] {"Energy: Heat transfer", "Bottom: Heat change in this stage", "J", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + HEAT_TRANSFER_TOTAL, new String[] {"Energy: Total heat transfer", "Bottom: Heat change in all stages", "J", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + Q_OVER_T, new String[] {"Entropy: dQ over T", "Bottom: Sum of dQ/T over all stages", "J/K", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + ENTROPY_SPATIAL, new String[] {"Entropy: Spatial entropy", "Bottom: Entropy of spatial distribution", "J/K", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + ENTROPY_ENERGY, new String[] {"Entropy: Energetic entropy", "Bottom: Entropy of energy distribution", "J/K", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + ENTROPY_SUM, new String[] {"Entropy: Sum of entropies", "Bottom: Sum of spatial and momentum entropy", "J/K", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + ENTROPY_MOMENTUM, new String[] {"Entropy: Momentum entropy", "Bottom: Entropy of momentum distribution", "J/K", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + PISTON_POSITION, new String[] {"Piston: Piston position", "Bottom: Vertical position of piston", "m", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + PISTON_SPEED, new String[] {"Piston: Piston speed", "Bottom: Speed of piston", "m/s", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + WORK, new String[] {"Energy: Work", "Bottom: Work by piston in this stage", "J", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + WORK_TOTAL, new String[] {"Energy: Total work", "Bottom: Work by piston in all stages", "J", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + IDEALITY, new String[] {"Ideal Gas: Ideality (pV/nRT)", "Bottom: Ideality (pV/nRT)", "-", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + NUM_MOLES, new String[] {"Ideal Gas: Number of moles", "Bottom: Particle amount", "mol", DISPLAY_MODE_ALWAYS});


        // namespace_physics, physics_global

        put(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + NUM_PARTICLES, new String[] {"Simulation: Particle number", "Total: Number of simulated particles", "-", DISPLAY_MODE_ALWAYS});
        // Aggregates over both chambers use the "Total: " description prefix; the set of entries
        // here is smaller than for a single chamber, so missing properties fall through to the
        // lookups' defaults.
        put(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + PARTICLE_TEMPERATURE, new String[] {"Ideal Gas: Particle temperature", "Total: Average particle temperature", "K", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + VOLUME, new String[] {"Ideal Gas: Volume", "Total: Volume", "m3", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + INTERNAL_PRESSURE, new String[] {"Ideal Gas: Internal pressure", "Total: Internal pressure", "Pa", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + PARTICLE_AVG_KIN_E, new String[] {"Energy: Kinetic particle energy", "Total: Average kinetic particle energy", "J/mol", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + INTERNAL_ENERGY, new String[] {"Energy: Internal energy", "Total: Average internal particle energy", "J", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + INTERNAL_ENERGY_X, new String[] {"Energy: Internal energy (x)", "Total: X-component of average particle kinetic energy", "J", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + INTERNAL_ENERGY_Y, new String[] {"Energy: Internal energy (y)", "Total: Y-component of average particle kinetic energy", "J", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + INTERNAL_ENERGY_Z, new String[] {"Energy: Internal energy (z)", "Total: Z-component of average particle kinetic energy", "J", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + HEAT_TRANSFER, new String[] {"Energy: Heat transfer", "Total: Heat change during this stage", "J", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + HEAT_TRANSFER_TOTAL, new String[] {"Energy: Total heat transfer", "Total: Heat change during all stages", "J", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + Q_OVER_T, new String[] {"Entropy: dQ over T", "Total: Sum of dQ/T over all stages", "J/K", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + ENTROPY_SPATIAL, new String[] {"Entropy: Spatial entropy", "Total: Entropy of spatial distribution", "J/K", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + ENTROPY_ENERGY, new String[] {"Entropy: Energetic entropy", "Total: Entropy of energy distribution", "J/K", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + ENTROPY_SUM, new String[] {"Entropy: Sum of entropies", "Total: Sum of spatial and momentum entropy", "J/K", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + ENTROPY_MOMENTUM, new String[] {"Entropy: Momentum entropy", "Total: Entropy of momentum distribution", "J/K", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + PISTON_POSITION, new String[] {"Piston: Piston position", "Total: Vertical position of piston", "m", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + PISTON_SPEED, new String[] {"Piston: Piston speed", "Total: Speed of piston", "m/s", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + WORK, new String[] {"Energy: Work", "Total: Work by pistons in this stage", "J", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + WORK_TOTAL, new String[] {"Energy: Total work", "Total: Work by pistons in all stages", "J", DISPLAY_MODE_ALWAYS});


        // namespace_physics, properties_performance
        put(NAMESPACE_PHYSICS + PROPERTIES_PERFORMANCE + SIMULATION_FPS, new String[] {"Physics steps per second", "Simulation steps per second", "-", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + PROPERTIES_PERFORMANCE + TOTAL_CPU_TIME, new String[] {"Total CPU time", "CPU-seconds for simulation", "s", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + PROPERTIES_PERFORMANCE + PARTICLES_TOO_FAR, new String[] {"Escaped particles", "Number of particles that moved too far", "-", DISPLAY_MODE_ALWAYS});


        // namespace_physics, connector
        put(NAMESPACE_PHYSICS + CONNECTOR + Y, new String[] {"Vertical Position", "Vertical position of connector", "m", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CONNECTOR + HEAT_EXCHANGE, new String[] {"Heat exchange", "Heat exchange through connector", "J", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_PHYSICS + CONNECTOR + PISTON_SPEED, new String[] {"Speed", "Speed of connector", "m/s", DISPLAY_MODE_ALWAYS});


        // namespace_scene, particle_
        put(NAMESPACE_SCENE + "particle_" + NAME + MASS, new String[] {"Mass", "Atomic mass of particles", "u", DISPLAY_MODE_SOMETIMES});
        // units of density are missing
        put(NAMESPACE_SCENE + "particle_" + NAME + DENSITY, new String[] {"Density", "Density of particle in liquid state", "MISSING", DISPLAY_MODE_NEVER});
        // Entries keyed with the literal "particle_" + NAME are templates shared by every
        // particle_type_N component of the scene namespace; the lookups fall back to them after
        // failing the exact key.
        put(NAMESPACE_SCENE + "particle_" + NAME + PERMEABILITY_FACTOR, new String[] {"Permeability factor", "Permeability factor of particle", "-", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + "particle_" + NAME + MOLAR_ENTHALPY, new String[] {"Molar enthalpy", "Molar enthalpy of vaporization", "J/mol", DISPLAY_MODE_NEVER});

        // namespace_scene, chamber_top
        put(NAMESPACE_SCENE + CHAMBER_TOP + EXTERNAL_TEMPERATURE, new String[] {"Heater: Heat-bath temperature", "Top: Heat-bath temperature", "K", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_SCENE + CHAMBER_TOP + HEATER_RATE, new String[] {"Heater: Heater rate", "Top: Heater rate of chamber heat bath", "1/s", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_SCENE + CHAMBER_TOP + HEAT_EXCHANGE, new String[] {"Heater: Heat exchange", "Top: Heater mode (0 = off, 1 = on)", "-", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_SCENE + CHAMBER_TOP + EXTERNAL_PRESSURE, new String[] {"Piston: External pressure", "Top: External pressure on piston", "Pa", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_SCENE + CHAMBER_TOP + PISTON_POSITION, new String[] {"Piston: Initial position", "Top: Piston position at start of stage", "m", DISPLAY_MODE_NEVER});
        put(NAMESPACE_SCENE + CHAMBER_TOP + MASS, new String[] {"Piston: Mass", "Top: Mass of piston", "kg", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + CHAMBER_TOP + WIDTH, new String[] {"Chamber: Width", "Top: Width of chamber", "m", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + CHAMBER_TOP + HEIGHT, new String[] {"Chamber: Height", "Top: Height of chamber", "m", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + CHAMBER_TOP + DEPTH, new String[] {"Chamber: Depth", "Top: Depth of chamber", "m", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + CHAMBER_TOP + X, new String[] {"Chamber: X", "Top: X-coordinate of chamber (top left)", "m", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + CHAMBER_TOP + Y, new String[] {"Chamber: Y", "Top: Y-coordinate of chamber (top left)", "m", DISPLAY_MODE_SOMETIMES});
        // "side" and "mode" are literal property names with no constant, so they must be spelled
        // exactly like this wherever they are stored.
        put(NAMESPACE_SCENE + CHAMBER_TOP + "side", new String[] {"Misc: Chamber side", "Top: Chamber side (1=top, 2=bottom)", "-", DISPLAY_MODE_NEVER});
        put(NAMESPACE_SCENE + CHAMBER_TOP + "mode", new String[] {"Misc: Chamber mode", "Top: Chamber mode (0=one, 1=two, 2=two & connector)", "-", DISPLAY_MODE_NEVER});

        // namespace_scene, chamber_bottom
        put(NAMESPACE_SCENE + CHAMBER_BOTTOM + EXTERNAL_TEMPERATURE, new String[] {"Heater: Heat-bath temperature", "Bottom: Heat-bath temperature", "K", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_SCENE + CHAMBER_BOTTOM + HEATER_RATE, new String[] {"Heater: Heater rate", "Bottom: Heater rate of chamber heat bath", "1/s", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_SCENE + CHAMBER_BOTTOM + HEAT_EXCHANGE, new String[] {"Heater: Heater exchange", "Bottom: Heater mode (0 = off, 1 = on)", "-", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_SCENE + CHAMBER_BOTTOM + EXTERNAL_PRESSURE, new String[] {"Piston: External pressure", "Bottom: External pressure on piston", "Pa", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_SCENE + CHAMBER_BOTTOM + PISTON_POSITION, new String[] {"Piston: Initial position", "Bottom: Piston position at start of stage", "m", DISPLAY_MODE_NEVER});
        put(NAMESPACE_SCENE + CHAMBER_BOTTOM + MASS, new String[] {"Piston: Mass", "Bottom: Mass of piston", "kg", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + CHAMBER_BOTTOM + WIDTH, new String[] {"Chamber: Width", "Bottom: Width of chamber", "m", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + CHAMBER_BOTTOM + HEIGHT, new String[] {"Chamber: Height", "Bottom: Height of chamber", "m", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + CHAMBER_BOTTOM + DEPTH, new String[] {"Chamber: Depth", "Bottom: Depth of chamber", "m", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + CHAMBER_BOTTOM + X, new String[] {"Chamber: X", "Bottom: X-coordinate of chamber (top left)", "m", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + CHAMBER_BOTTOM + Y, new String[] {"Chamber: Y", "Bottom: Y-coordinate of chamber (top left)", "m", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + CHAMBER_BOTTOM + "side", new String[] {"Misc: Chamber side", "Bottom: Chamber side (1=top, 2=bottom)", "-", DISPLAY_MODE_NEVER});
        put(NAMESPACE_SCENE + CHAMBER_BOTTOM + "mode", new String[] {"Misc: Chamber mode", "Bottom: Chamber mode (0=one, 1=two, 2=two & connector)", "-", DISPLAY_MODE_NEVER});

        // namespace_scene, properties_global
        put(NAMESPACE_SCENE + PROPERTIES_GLOBAL + DEPTH, new String[] {"Chamber depth", "Depth of chambers, if not equal the width", "m", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + PROPERTIES_GLOBAL + PARTICLES_PER_MOLE, new String[] {"Particles per mole", "Number of particles simulated per mol", "-", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + PROPERTIES_GLOBAL + TIME_STEP, new String[] {"Time-step", "Time per physical simulation step", "s", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + PROPERTIES_GLOBAL + TOTAL_SIMULATION_STEPS, new String[] {"Total simulation steps", "Total number of steps simulated", "-", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + PROPERTIES_GLOBAL + TOTAL_SIMULATION_TIME, new String[] {"Total duration", "Total duration of the experiment", "s", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + PROPERTIES_GLOBAL + VISUALIZATION_PER_100, new String[] {"Percentage particles visualized", "Percentage of particles visualized", "%", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + PROPERTIES_GLOBAL + NUM_PARTICLES_TYPES, new String[] {"Misc: Number of particle types", "Number of particle types", "-", DISPLAY_MODE_NEVER});
        // Keyed through ENTROPY_CELLS, whose string equals SNAPSHOT_INTERVAL, which is why an
        // entropy-named constant carries a snapshot label.
        put(NAMESPACE_SCENE + PROPERTIES_GLOBAL + ENTROPY_CELLS, new String[] {"Misc: Snapshot interval", "Simulation steps per visual snapshot", "-", DISPLAY_MODE_SOMETIMES});

        // namespace_scene, properties_visualization
        put(NAMESPACE_SCENE + PROPERTIES_VISUALIZATION + VISUALIZATION_PER_100, new String[] {"Percentage particles visualized", "Percentage of simulated particles visualized", "%", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + PROPERTIES_VISUALIZATION + NUM_VISUALIZED_PARTICLES, new String[] {"Number of particles visualized", "Total number of visualized particles", "-", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + PROPERTIES_VISUALIZATION + VISUALIZATION_INTERVAL, new String[] {"Visualization interval", "Physical simulation steps per frame", "-", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + PROPERTIES_VISUALIZATION + TOTAL_VISUALIZATION_STEPS, new String[] {"Visualization steps", "Total number of visualization steps", "-", DISPLAY_MODE_SOMETIMES});

        // namespace_scene, connector
        put(NAMESPACE_SCENE + CONNECTOR + MASS, new String[] {"Connector: Mass", "Connector: Mass of piston", "kg", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + CONNECTOR + WIDTH, new String[] {"Connector: Width", "Connector: Width of piston", "m", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + CONNECTOR + HEIGHT, new String[] {"Connector: Height", "Connector: Height of piston", "m", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + CONNECTOR + DEPTH, new String[] {"Connector: Depth", "Connector: Depth of piston", "m", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + CONNECTOR + X, new String[] {"Connector: X", "Connector: Initial X-coordinate of piston (top left)", "m", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + CONNECTOR + Y, new String[] {"Connector: Y", "Connector: Initial Y-coordinate of piston (top left)", "m", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + CONNECTOR + CONDUCTIVITY, new String[] {"Connector: Conductivity", "Connector: Conductivity for heat energy", "1/s", DISPLAY_MODE_ALWAYS});
        put(NAMESPACE_SCENE + CONNECTOR + GENERAL_PERMEABILITY_FACTOR, new String[] {"Connector: Permeability", "Connector: Permeability for particles", "-", DISPLAY_MODE_ALWAYS});

        // namespace_scene, emitter_#
        put(NAMESPACE_SCENE + "emitter_" + NUM_MOLES, new String[] {"Number of moles", "Number of moles emitted", "-", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + "emitter_" + DENSITY, new String[] {"Density", "placeholder", "MISSING", DISPLAY_MODE_NEVER});
        put(NAMESPACE_SCENE + "emitter_" + MOLAR_ENTHALPY, new String[] {"Molar enthalpy", "Molar enthalpy of vaporization", "J/mol", DISPLAY_MODE_NEVER});
        put(NAMESPACE_SCENE + "emitter_" + PARTICLE_TEMPERATURE, new String[] {"Initial particle temperature", "Initial particle temperature", "K", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + "emitter_" + X, new String[] {"X-Position", "X-coordinate", "m", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + "emitter_" + Y, new String[] {"Y-Position", "Y-coordinate", "m", DISPLAY_MODE_SOMETIMES});

        // namespace_scene, stage (general)
        put(NAMESPACE_SCENE + "stage" + TIME_START, new String[] {"Start-time", "Start-time", "s", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + "stage" + TIME_END, new String[] {"End-time", "End-time", "s", DISPLAY_MODE_SOMETIMES});
        put(NAMESPACE_SCENE + "stage" + DURATION, new String[] {"Duration", "Duration", "s", DISPLAY_MODE_SOMETIMES});


    // keys: <namespace_scene / namespace_physics> <target_name> <target_property>


    }};

    /**
     * Orders menu items by category prefix of their text: Ideal Gas 0, Energy 1, Entropy 2, Piston
     * 3, Simulation 4. If both items are ranked the difference decides, e.g. "Energy: Work" (1)
     * against "Ideal Gas: Volume" (0) gives 1, so the Ideal Gas item sorts first. Otherwise plain
     * String.compareTo decides.
     */
    public static final Comparator<MenuItem> comparator = (o1, o2) -> {
        ArrayList<String> stringArray = new ArrayList<>();
        stringArray.add("Ideal Gas");
        stringArray.add("Energy");
        stringArray.add("Entropy");
        stringArray.add("Piston");
        stringArray.add("Simulation");
        // A CustomMenuItem compares equal to anything, on either side, so the comparator alone
        // never moves it relative to other items.
        if (o1 instanceof CustomMenuItem) {
            return 0;
        }
        if (o2 instanceof CustomMenuItem) {
            return 0;
        }
        String name = o1.getText();
        int nameIndex = -1;
        String name2 = o2.getText();
        int name2Index = -1;
        // None of the five prefixes is a prefix of another, so each label matches at most one and
        // the index found is that prefix's rank.
        for (String string : stringArray) {
            if (name.startsWith(string)) {
                nameIndex = stringArray.indexOf(string);
            }
            if (name2.startsWith(string)) {
                name2Index = stringArray.indexOf(string);
            }
        }
        // Both labels must be ranked; if only one is, e.g. "Heater: Heater rate" against "Energy:
        // Work", the lexical comparison applies and "Energy..." comes first because 'E' precedes
        // 'H'.
        if (nameIndex != -1 && name2Index != -1) {
            return nameIndex - name2Index;
        }
        return name.compareTo(name2);
    };

    /**
     * Same ranking as the menu comparator applied to raw label strings, with no CustomMenuItem
     * special case; "Piston: Mass" against "Entropy: Spatial entropy" gives 3 - 2 = 1.
     */
    public static final Comparator<String> comparatorString = (o1, o2) -> {
        ArrayList<String> stringArray = new ArrayList<>();
        stringArray.add("Ideal Gas");
        stringArray.add("Energy");
        stringArray.add("Entropy");
        stringArray.add("Piston");
        stringArray.add("Simulation");
        String name = o1;
        int nameIndex = -1;
        String name2 = o2;
        int name2Index = -1;
        for (String string : stringArray) {
            if (name.startsWith(string)) {
                nameIndex = stringArray.indexOf(string);
            }
            if (name2.startsWith(string)) {
                name2Index = stringArray.indexOf(string);
            }
        }
        if (nameIndex != -1 && name2Index != -1) {
            return nameIndex - name2Index;
        }
        return name.compareTo(name2);
    };



    /**
     * The storage itself: namespace name to component name to property name to value, with all
     * three levels plain HashMaps and values of any type.
     */
    private HashMap<String, HashMap<String, HashMap<String, Object>>> stateTree = new HashMap<>();

    /**
     * Copies a namespace under the same name from another storage.
     */
    public void duplicateNamespace(DataStorage ds, String namespace) {
        duplicateNamespace(ds, namespace, namespace);
    }

    /**
     * Creates the target namespace if needed, then copies each source component. A missing source
     * namespace throws from getNamespaceKeys. Components already in the target with the same names
     * are replaced, while others stay untouched.
     */
    public void duplicateNamespace(DataStorage ds, String sourceNamespace, String targetNamespace) {
        addNamespace(targetNamespace);
        for (String componentName : ds.getNamespaceKeys(sourceNamespace)) {
            // The HashMap copy constructor copies the mappings, so this storage gets its own
            // property map, but the value objects are shared with the source storage.
            HashMap<String, Object> component = new HashMap<String, Object>(ds.getComponentProperties(sourceNamespace, componentName));
            setComponentProperties(targetNamespace, componentName, component);
        }
    }

    /**
     * Returns true only when the namespace was new; an existing namespace is kept with its
     * components, and false is returned.
     */
    public boolean addNamespace(String namespaceName) {
        if (!stateTree.containsKey(namespaceName)) {
            stateTree.put(namespaceName, new HashMap<>());
            return true;
        }
        return false;
    }

    /**
     * HashMap.keySet is a live view, so removing a name through it removes that namespace and its
     * contents from the storage.
     */
    public Set<String> getNamespaces() {
        return stateTree.keySet();
    }

    /**
     * Returns the live component-name view of the namespace; an unknown namespace throws a
     * RuntimeException naming it instead of returning an empty set.
     */
    public Set<String> getNamespaceKeys(String namespace) {
        if (stateTree.containsKey(namespace)) {
            return stateTree.get(namespace).keySet();
        } else {
            throw new RuntimeException("Namespace " + namespace + " does not exist.");
        }
    }

    /**
     * The returned map is the stored one, not a copy, so callers that modify it change the storage
     * directly.
     */
    public HashMap<String, HashMap<String, Object>> getNamespace(String namespace) {
        if (stateTree.containsKey(namespace)) {
            return stateTree.get(namespace);
        } else {
            throw new RuntimeException("Namespace " + namespace + " does not exist.");
        }
    }

    /**
     * Returns null when the namespace exists but has no such component; an unknown namespace
     * throws through getNamespace.
     */
    public HashMap<String, Object> getComponentProperties(String namespace, String name) {
        return getNamespace(namespace).get(name);
    }

    /**
     * Overwrites any existing component of that name with an empty map, discarding its properties.
     */
    public void addComponent(String namespace, String componentName) {
        getNamespace(namespace).put(componentName, new HashMap<>());
    }

    /**
     * Stores the caller's map itself, so later changes to that map show up here; passing a new map
     * replaces all properties of the component.
     */
    public void setComponentProperties(String namespace, String name, HashMap<String, Object> values) {
        getNamespace(namespace).put(name, values);
    }

    /**
     * Merges into the existing properties, overwriting equal keys; the component must already
     * exist, otherwise get returns null and putAll throws a NullPointerException.
     */
    public void addComponentProperties(String namespace, String name, HashMap<String, Object> values) {
        getNamespace(namespace).get(name).putAll(values);
    }

    /**
     * Like addComponentProperties for a single value: the component must exist, while the property
     * may be new or overwritten.
     */
    public void setProperty(String namespace, String name, String property, Object value) {
        getNamespace(namespace).get(name).put(property, value);
    }

    /**
     * Any failure on the path, an unknown namespace or a missing component, becomes a
     * RuntimeException whose message is the path, e.g. "namespace_scene\chamber_top\mass". A
     * missing property on an existing component is not an error and returns null.
     */
    public Object getProperty(String namespace, String name, String property) {
        try {
            return getNamespace(namespace).get(name).get(property);
        } catch (Exception e) {
            throw new RuntimeException("Property path: " + namespace + "\\" + name + "\\" + property);
        }
    }

    /**
     * Never throws: an unknown namespace or missing component yields false, the same as a missing
     * property.
     */
    public boolean hasProperty(String namespace, String name, String property) {
        try {
            return getNamespace(namespace).get(name).containsKey(property);
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Returns the short label. An exact table hit wins; otherwise the checks below run in order,
     * and the first substring match decides. Keys that match nothing come back as the bare
     * property name.
     */
    public static String getHumanReadableShortDescription(String namespace, String name, String property, ExperimentDefinition experimentDefinition) {
        String key = namespace + name + property;
        if (humanReadable.containsKey(key)) {
            return humanReadable.get(key)[0];
        }
        // Per-type mole counts use the property name "particle_type_N". The physics prefix
        // includes the component, so "...chamber_topentropy_particle_type_1" does not match here
        // and the branch order against the entropy checks does not matter. _dt keys are skipped
        // and handled at the end.
        if (key.contains(NAMESPACE_PHYSICS + CHAMBER_TOP + "particle_type_") && !key.contains("_dt")) {
            // Removing the prefix must leave only digits; e.g.
            // "namespace_physicschamber_topparticle_type_2" becomes "2", and the label uses
            // particle_type_2's PARTICLE_NAME from the initial state. Anything else left over
            // makes parseInt throw a NumberFormatException.
            int number = Integer.parseInt(key.replace(NAMESPACE_PHYSICS + CHAMBER_TOP + "particle_type_", ""));
            return "Ideal Gas: Number of moles of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\"";
        }
        if (key.contains(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + "particle_type_") && !key.contains("_dt")) {
            int number = Integer.parseInt(key.replace(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + "particle_type_", ""));
            return "Ideal Gas: Number of moles of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\"";
        }
        if (key.contains(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + "particle_type_") && !key.contains("_dt")) {
            int number = Integer.parseInt(key.replace(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + "particle_type_", ""));
            return "Ideal Gas: Number of moles of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\"";
        }

        // Spatial entropy per particle type, for property names produced by
        // getEntropyByParticleTypeName; the top, bottom and global variants give the same short
        // label.
        if (key.contains(NAMESPACE_PHYSICS + CHAMBER_TOP + "entropy_particle_type_") && !key.contains("_dt")) {
            int number = Integer.parseInt(key.replace(NAMESPACE_PHYSICS + CHAMBER_TOP + "entropy_particle_type_", ""));
            return "Entropy: Spatial entropy of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\" particles";
        }
        if (key.contains(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + "entropy_particle_type_") && !key.contains("_dt")) {
            int number = Integer.parseInt(key.replace(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + "entropy_particle_type_", ""));
            return "Entropy: Spatial entropy of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\" particles";
        }
        if (key.contains(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + "entropy_particle_type_") && !key.contains("_dt")) {
            int number = Integer.parseInt(key.replace(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + "entropy_particle_type_", ""));
            return "Entropy: Spatial entropy of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\" particles";
        }

        // Energetic entropy per particle type, for getEntropyEByParticleTypeName names; the prefix
        // "entropy_e_particle_type_" does not contain "entropy_particle_type_", so these keys
        // never reach the spatial branch.
        if (key.contains(NAMESPACE_PHYSICS + CHAMBER_TOP + "entropy_e_particle_type_") && !key.contains("_dt")) {
            int number = Integer.parseInt(key.replace(NAMESPACE_PHYSICS + CHAMBER_TOP + "entropy_e_particle_type_", ""));
            return "Entropy: Energetic entropy of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\" particles";
        }
        if (key.contains(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + "entropy_e_particle_type_") && !key.contains("_dt")) {
            int number = Integer.parseInt(key.replace(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + "entropy_e_particle_type_", ""));
            return "Entropy: Energetic entropy of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\" particles";
        }
        if (key.contains(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + "entropy_e_particle_type_") && !key.contains("_dt")) {
            int number = Integer.parseInt(key.replace(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + "entropy_e_particle_type_", ""));
            return "Entropy: Energetic entropy of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\" particles";
        }

        // Momentum entropy per particle type, for getEntropyELByParticleTypeName names, again
        // without any top or bottom marker in the short label.
        if (key.contains(NAMESPACE_PHYSICS + CHAMBER_TOP + "entropy_el_particle_type_") && !key.contains("_dt")) {
            int number = Integer.parseInt(key.replace(NAMESPACE_PHYSICS + CHAMBER_TOP + "entropy_el_particle_type_", ""));
            return "Entropy: Momentum entropy of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\" particles";
        }
        if (key.contains(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + "entropy_el_particle_type_") && !key.contains("_dt")) {
            int number = Integer.parseInt(key.replace(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + "entropy_el_particle_type_", ""));
            return "Entropy: Momentum entropy of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\" particles";
        }
        if (key.contains(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + "entropy_el_particle_type_") && !key.contains("_dt")) {
            int number = Integer.parseInt(key.replace(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + "entropy_el_particle_type_", ""));
            return "Entropy: Momentum entropy of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\" particles";
        }
        // Scene settings of any particle_type_N component use the shared particle template for the
        // same property; if no template exists for that property, get returns null and the
        // indexing throws a NullPointerException.
        if (key.contains(NAMESPACE_SCENE + "particle_type_")) {
            return humanReadable.get(NAMESPACE_SCENE + "particle_" + NAME + property)[0];
        }
        // Any emitter_N component falls back to the index-free emitter template, so every emitter
        // shows the same short label.
        if (key.contains(NAMESPACE_SCENE + "emitter_")) {
            return humanReadable.get(NAMESPACE_SCENE + "emitter_" + property)[0];
        }
        // Matches scene components whose names contain "stage" and uses the stage template for the
        // property.
        if (key.contains(NAMESPACE_SCENE + "stage")) {
            return humanReadable.get(NAMESPACE_SCENE + "stage" + property)[0];
        }
        // Reached only after all earlier branches fail. The suffix is removed and the lookup
        // repeated, e.g. property "work_dt" on chamber_top yields "Energy: Work, not smoothed".
        // replace drops every "_dt" in the property, not only a trailing one.
        if (key.contains("_dt")) {
            return getHumanReadableShortDescription(namespace, name, property.replace("_dt", ""), experimentDefinition) + ", not smoothed";
        }
        // Unknown keys fall back to the raw property name, so any property still gets some label.
        return property;
    }

    /**
     * Returns one of the three display-mode strings. There are no per-type, entropy or _dt
     * branches here, so those keys and anything else unknown get DISPLAY_MODE_ALWAYS.
     */
    public static String getDisplayMode(String namespace, String name, String property) {
        String key = namespace + name + property;
        if (humanReadable.containsKey(key)) {
            return humanReadable.get(key)[3];
        }
        // Uses the shared particle template's mode; a property without a template entry makes the
        // indexing throw a NullPointerException.
        if (key.contains(NAMESPACE_SCENE + "particle_type_")) {
            return humanReadable.get(NAMESPACE_SCENE + "particle_" + NAME + property)[3];
        }
        if (key.contains(NAMESPACE_SCENE + "emitter_")) {
            return humanReadable.get(NAMESPACE_SCENE + "emitter_" + property)[3];
        }
        if (key.contains(NAMESPACE_SCENE + "stage")) {
            return humanReadable.get(NAMESPACE_SCENE + "stage" + property)[3];
        }
        // Defaulting to always means an unlisted quantity is shown, never hidden.
        return DISPLAY_MODE_ALWAYS;
    }

    /**
     * Returns the long description in the same branch order as the short one. Single-chamber
     * experiments drop the "Top: " marker, and bottom or total quantities keep their markers. An
     * unmatched key returns the property name.
     */
    public static String getHumanReadableLongDescription(String namespace, String name, String property, ExperimentDefinition experimentDefinition) {
        String key = namespace + name + property;
        if (humanReadable.containsKey(key)) {
            // Only descriptions that start with "Top: " are rewritten, and only when
            // hasBottomChamber is false, e.g. "Top: Internal pressure" becomes "Internal
            // pressure"; "Bottom: " and "Total: " entries are returned unchanged.
            if (!experimentDefinition.hasBottomChamber() && humanReadable.get(key)[1].startsWith("Top: ")) {
                return humanReadable.get(key)[1].replaceFirst("Top: ", "");
            } else {
                return humanReadable.get(key)[1];
            }
        }

        // The top-chamber mole count is the only per-type case whose marker depends on the chamber
        // layout, matching the "Top: " stripping above.
        if (key.contains(NAMESPACE_PHYSICS + CHAMBER_TOP + "particle_type_") && !key.contains("_dt")) {
            int number = Integer.parseInt(key.replace(NAMESPACE_PHYSICS + CHAMBER_TOP + "particle_type_", ""));
            return experimentDefinition.hasBottomChamber() ? "Top: Number of moles of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\"" : "Number of moles of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\"";
        }
        // A bottom-chamber key is only described with its marker; no layout check is made here.
        if (key.contains(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + "particle_type_") && !key.contains("_dt")) {
            int number = Integer.parseInt(key.replace(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + "particle_type_", ""));
            return "Bottom: Number of moles of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\"";
        }
        // Totals always carry "Total: ", whatever the chamber layout.
        if (key.contains(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + "particle_type_") && !key.contains("_dt")) {
            int number = Integer.parseInt(key.replace(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + "particle_type_", ""));
            return "Total: Number of moles of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\"";
        }

        // Spatial entropy per type; as with mole counts, only the top-chamber variant drops its
        // marker when there is no bottom chamber.
        if (key.contains(NAMESPACE_PHYSICS + CHAMBER_TOP + "entropy_particle_type_") && !key.contains("_dt")) {
            int number = Integer.parseInt(key.replace(NAMESPACE_PHYSICS + CHAMBER_TOP + "entropy_particle_type_", ""));
            return experimentDefinition.hasBottomChamber() ? "Top: Entropy of spatial distribution of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\" particles" : "Entropy of spatial distribution of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\" particles";
        }
        if (key.contains(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + "entropy_particle_type_") && !key.contains("_dt")) {
            int number = Integer.parseInt(key.replace(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + "entropy_particle_type_", ""));
            return "Bottom: Entropy of spatial distribution of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\" particles";
        }
        if (key.contains(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + "entropy_particle_type_") && !key.contains("_dt")) {
            int number = Integer.parseInt(key.replace(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + "entropy_particle_type_", ""));
            return "Total: Entropy of spatial distribution of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\" particles";
        }

        // Energetic entropy per type, same marker rule: only the top variant depends on
        // hasBottomChamber.
        if (key.contains(NAMESPACE_PHYSICS + CHAMBER_TOP + "entropy_e_particle_type_") && !key.contains("_dt")) {
            int number = Integer.parseInt(key.replace(NAMESPACE_PHYSICS + CHAMBER_TOP + "entropy_e_particle_type_", ""));
            return experimentDefinition.hasBottomChamber() ? "Top: Entropy of energy distribution of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\" particles" : "Entropy of energy distribution of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\" particles";
        }
        if (key.contains(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + "entropy_e_particle_type_") && !key.contains("_dt")) {
            int number = Integer.parseInt(key.replace(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + "entropy_e_particle_type_", ""));
            return "Bottom: Entropy of energy distribution of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\" particles";
        }
        if (key.contains(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + "entropy_e_particle_type_") && !key.contains("_dt")) {
            int number = Integer.parseInt(key.replace(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + "entropy_e_particle_type_", ""));
            return "Total: Entropy of energy distribution of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\" particles";
        }

        // Momentum entropy per type, same marker rule as the other per-type entropy branches.
        if (key.contains(NAMESPACE_PHYSICS + CHAMBER_TOP + "entropy_el_particle_type_") && !key.contains("_dt")) {
            int number = Integer.parseInt(key.replace(NAMESPACE_PHYSICS + CHAMBER_TOP + "entropy_el_particle_type_", ""));
            return experimentDefinition.hasBottomChamber() ? "Top: Entropy of momentum distribution of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\" particles" : "Entropy of momentum distribution of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\" particles";
        }
        if (key.contains(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + "entropy_el_particle_type_") && !key.contains("_dt")) {
            int number = Integer.parseInt(key.replace(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + "entropy_el_particle_type_", ""));
            return "Bottom: Entropy of momentum distribution of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\" particles";
        }
        if (key.contains(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + "entropy_el_particle_type_") && !key.contains("_dt")) {
            int number = Integer.parseInt(key.replace(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + "entropy_el_particle_type_", ""));
            return "Total: Entropy of momentum distribution of \"" + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + "\" particles";
        }

        // Long descriptions of particle settings are prefixed with the particle's own name, e.g.
        // "Argon: Atomic mass of particles" for a mass property.
        if (key.contains(NAMESPACE_SCENE + "particle_type_")) {
            // The index is parsed from namespace + name only, so the property cannot disturb it;
            // "namespace_sceneparticle_type_2" leaves "2". A component name with other text around
            // the index makes parseInt throw.
            int number = Integer.parseInt((namespace + name).replace(NAMESPACE_SCENE + "particle_type_", ""));
            return experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME) + ": " + humanReadable.get(NAMESPACE_SCENE + "particle_" + NAME + property)[1];
        }
        // Emitter settings get a numbered prefix with the parsed index.
        if (key.contains(NAMESPACE_SCENE + "emitter_")) {
            int number = Integer.parseInt((namespace + name).replace(NAMESPACE_SCENE + "emitter_", ""));
            // Indexes start at 0 but the prefix counts from 1, so emitter_0 becomes "Emitter 1:
            // Number of moles emitted".
            return "Emitter " + (number + 1) + ": " + humanReadable.get(NAMESPACE_SCENE + "emitter_" + property)[1];
        }
        // All stage settings are described relative to the current stage, whatever the stage
        // component's name.
        if (key.contains(NAMESPACE_SCENE + "stage")) {
            return "Current stage: " + humanReadable.get(NAMESPACE_SCENE + "stage" + property)[1];
        }
        // As in the short form, the suffix is stripped and the lookup repeated, but here the
        // marker is appended in parentheses: "Top: Work by piston in this stage (not smoothed)".
        if (key.contains("_dt")) {
            return getHumanReadableLongDescription(namespace, name, property.replace("_dt", ""), experimentDefinition) + " (not smoothed)";
        }
        return property;
    }

    /**
     * Returns the unit string; exact table hits win. Unlike the other lookups, the fallback for an
     * unknown key is an empty string rather than the property name.
     */
    public static String getHumanReadableUnits(String namespace, String name, String property, ExperimentDefinition experimentDefinition) {
        String key = namespace + name + property;
        if (humanReadable.containsKey(key)) {
            return humanReadable.get(key)[2];
        }

        // Per-type mole counts report "-", and these checks have no _dt exclusion, so
        // "particle_type_1_dt" also gets "-" without reaching the _dt branch.
        if (key.contains(NAMESPACE_PHYSICS + CHAMBER_TOP + "particle_type_")) {
            return "-";
        } else if (key.contains(NAMESPACE_PHYSICS + CHAMBER_BOTTOM + "particle_type_")) {
            return "-";
        } else if (key.contains(NAMESPACE_PHYSICS + PHYSICS_GLOBAL + "particle_type_")) {
            return "-";
        } else if (key.contains("entropy_particle_type_") || key.contains("entropy_e_particle_type_") || key.contains("entropy_el_particle_type_")) {
            return "J/K";
        } else if (key.contains(NAMESPACE_SCENE + "particle_type_")) {
            return humanReadable.get(NAMESPACE_SCENE + "particle_" + NAME + property)[2];
        } else if (key.contains(NAMESPACE_SCENE + "emitter_")) {
            return humanReadable.get(NAMESPACE_SCENE + "emitter_" + property)[2];
        } else if (key.contains(NAMESPACE_SCENE + "stage")) {
            return humanReadable.get(NAMESPACE_SCENE + "stage" + property)[2];
        } else if (key.contains("_dt")) {
            return getHumanReadableUnits(namespace, name, property.replace("_dt", ""), experimentDefinition);
        } else {
            return "";
        }
    }

    /**
     * Only the physics and scene namespaces have display names; stage and properties namespaces
     * come back unchanged.
     */
    public static String getHumanReadableNameSpace(String namespace) {
        if (namespace.equals(NAMESPACE_PHYSICS)) {
            return "Physical quantities";
        }
        if (namespace.equals(NAMESPACE_SCENE)) {
            return "Settings";
        }
        return namespace;
    }

    /**
     * Maps a component name to a heading; the checks are exact equality first, then substring
     * checks in order, so the first match decides.
     */
    public static String getHumanReadableSubNameSpace(String namespace, String name, ExperimentDefinition experimentDefinition) {
        if (name.equals(CHAMBER_TOP)) {
            // With only one chamber the top chamber is shown simply as "Chamber", in line with the
            // "Top: " stripping in the long descriptions.
            if (experimentDefinition.hasBottomChamber()) {
                return "Chamber 1 (top)";
            } else {
                return "Chamber";
            }
        }
        if (name.equals(CHAMBER_BOTTOM)) {
            return "Chamber 2 (bottom)";
        }
        if (name.equals(CONNECTOR)) {
            return "Connector";
        }
        if (name.equals(PHYSICS_GLOBAL)) {
            return "Chambers (all)";
        }
        if (name.equals(PROPERTIES_PERFORMANCE)) {
            return "Simulation performance";
        }
        if (name.equals(PROPERTIES_GLOBAL)) {
            return "Global";
        }
        // The name must be exactly "particle_type_" followed by digits; a name like
        // "entropy_particle_type_1" also contains the prefix but would leave "entropy_1" and make
        // parseInt throw a NumberFormatException.
        if (name.contains("particle_type_")) {
            int number = Integer.parseInt(name.replace("particle_type_", ""));
            return "Particles: " + experimentDefinition.getInitialState().getProperty(NAMESPACE_PROPERTIES, DataStorage.getParticleTypeName(number), PARTICLE_NAME);
        }
        // Displayed numbers count from 1, so "emitter_2" becomes "Emitter 3".
        if (name.contains("emitter_")) {
            int number = Integer.parseInt(name.replace("emitter_", ""));
            return "Emitter " + (number + 1);
        }
        // Any component whose name contains "stage" and did not match earlier is shown as the
        // current stage.
        if (name.contains("stage")) {
            return "Current stage";
        }
        // Components with no mapping, such as properties_visualization or reaction_N, are shown by
        // their raw name.
        return name;
    }
}
