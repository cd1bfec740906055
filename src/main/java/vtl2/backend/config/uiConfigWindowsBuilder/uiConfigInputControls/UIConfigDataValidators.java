/*
 * Defines the validation rules and help text for the numeric inputs of the simulation setup, as
 * static DataValidatorDefinition constants grouped by scene, particles, stage, chamber, piston
 * chamber, emitter, connector and data export. Each constant is built from four parts: a
 * four-entry bounds array, a ToolTipVTL whose text is joined with System.lineSeparator(), a sign
 * rule and a number category, the last two imported from VTLUtilsDataValidators. All are created
 * once, in declaration order, when the class is first initialised. The chamber width and height
 * entries read UIConfigModules.CHAMBER_MIN_SIZE at that moment. None of the fields are final, so
 * each can be replaced or have its array edited at runtime.
 */
package vtl2.backend.config.uiConfigWindowsBuilder.uiConfigInputControls;

import vtl2.backend.config.uiConfigModules.UIConfigModules;
import vtl2.backend.ui_components.special.ToolTipVTL;

import static vtl2.backend.utils.VTLUtilsDataValidators.POSITIVES_AND_NEGATIVES;
import static vtl2.backend.utils.VTLUtilsDataValidators.POSITIVES_INCLUDING_ZERO;
import static vtl2.backend.utils.VTLUtilsDataValidators.STRICTLY_POSITIVES;
import static vtl2.backend.utils.VTLUtilsDataValidators.VALID_ONLY_INTEGERS;
import static vtl2.backend.utils.VTLUtilsDataValidators.VALID_ONLY_NUMBERS;

/**
 * Holds static data validator definitions for the input controls
 */
public class UIConfigDataValidators {

    // SCENE

    public static DataValidatorDefinition SCENE_SIMULATION_STEPS = new DataValidatorDefinition(
            new double[]{5e-6, 1e-4, 12345, 12345},
            new ToolTipVTL("The duration of each simulation step of the physics simulation." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: 5.0E-5 s" + "  " + " - " + "  " +  "1.0E-4 s." + System.lineSeparator() +
                    "Min/Max: >0." + System.lineSeparator() +
                    "Units: [s]." + System.lineSeparator() + System.lineSeparator() +
                    "Note: If you are experiencing large particle loss, consider lowering this value. If simulation time is very high, consider raising it."
            )
            , STRICTLY_POSITIVES, VALID_ONLY_NUMBERS);

    /**
     * The first two bounds, 0.001 and 0.05, are the numbers printed after Recommended. The
     * concatenation "  " + " - " + "  " puts three spaces on each side of the dash, giving
     * "Recommended: 0.001 s   -   0.05 s.". The tooltip asks for a value bigger than the
     * simulation step, but this definition holds only fixed numbers and no reference to
     * SCENE_SIMULATION_STEPS.
     */
    public static DataValidatorDefinition SCENE_SNAPSHOT_INTERVAL = new DataValidatorDefinition(
            new double[]{0.001, 0.05, 12345, 12345},
            new ToolTipVTL("The time between snapshots (image and data collection in physics simulation). Needs to be bigger than simulation step. The actual interval might vary if the physics time step does not neatly divide into it." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: 0.001 s" + "  " + " - " + "  "  +  "0.05 s." + System.lineSeparator() +
                    "Min/Max: >0." + System.lineSeparator() +
                    "Units: [s]."
            ), STRICTLY_POSITIVES, VALID_ONLY_NUMBERS );

    /**
     * Takes VALID_ONLY_INTEGERS as its number category, like SCENE_PARTICLES_PER_MOLE and
     * PARTICLES_REACTION_STOICHIOMETRY. Its bounds still live in a double array, because that is
     * the type the constructor takes for every definition. Whole numbers such as 100 and 10000 are
     * stored exactly in a double, so nothing is lost there.
     */
    public static DataValidatorDefinition SCENE_RESERVOIR_SIZE = new DataValidatorDefinition(
            new double[]{100, 10000, 12345, 12345},
            new ToolTipVTL("The number of particles simulated for the heat bath." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: 100 s" + "  " + " - " + "  " +  "10000." + System.lineSeparator() +
                    "Min/Max: >0." + System.lineSeparator() +
                    "Units: [-] (integer)"
            ), STRICTLY_POSITIVES, VALID_ONLY_INTEGERS);

    /**
     * Holds the same bound values {0.001, 0.05, 12345, 12345} as SCENE_SNAPSHOT_INTERVAL, but each
     * new double[] literal is a separate array, so editing an entry here leaves the snapshot
     * interval unchanged. Its tooltip is likewise a separate ToolTipVTL instance. The sign and
     * number constants after the closing parenthesis sit on their own line only for layout.
     */
    public static DataValidatorDefinition SCENE_SMOOTHER_TIME = new DataValidatorDefinition(
            new double[]{0.001, 0.05, 12345, 12345},
            new ToolTipVTL("The duration of each simulation step of the physics simulation." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: 5.0E-5 s" + "  " + " - " + "  " +  "1.0E-4 s." + System.lineSeparator() +
                    "Min/Max: >0." + System.lineSeparator() +
                    "Units: [s]." + System.lineSeparator() + System.lineSeparator() +
                    "Note: If you are experiencing large particle loss, consider lowering this value. If simulation time is very high, consider raising it."
            )
            , STRICTLY_POSITIVES, VALID_ONLY_NUMBERS);

    /**
     * In this array the first two values match the "Recommended" range in the tooltip, and the
     * 12345 entries set no hard limit.
     */
    public static DataValidatorDefinition SCENE_CUSTOM_DEPTH = new DataValidatorDefinition(
            new double[]{0.1, 100, 12345, 12345},
            new ToolTipVTL("The depth of the chambers, if custom depth is selected. Otherwise the depth is set to be equal to the width of the chambers." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: 0.1 m" + "  " + " - " + "  " +  "100 m." + System.lineSeparator() +
                    "Min/Max: >0." + System.lineSeparator() +
                    "Units: [m]." + System.lineSeparator() + System.lineSeparator() +
                    "Note: If you are experiencing large particle loss, consider increasing this value."
            ), STRICTLY_POSITIVES, VALID_ONLY_NUMBERS);

    /**
     * The tooltip's particle total is this value times the moles added. For example, 1000 per mole
     * with an emitter set to 10 mol, the top of PARTICLE_EMITTER_NUMBER_OF_MOLES' recommended
     * range, gives 10000 particles, which lies inside the "thousands to 10s of thousands" guide.
     * The first two bounds, 1000 and 100000, equal the Recommended range in the text, and
     * VALID_ONLY_INTEGERS matches the "(integer)" unit.
     */
    public static DataValidatorDefinition SCENE_PARTICLES_PER_MOLE = new DataValidatorDefinition(
            new double[]{1000, 100000, 12345, 12345},
            new ToolTipVTL("The number of particles simulated per mol of substance. For example, if this equals 1'000 and you add 1 mol of nitrogen gas to the system, 1'000 nitrogen molecules will be simulated." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: 1000"  + "  " + " - " + "  "  +  "100000." + System.lineSeparator() +
                    "Min/Max: >0." + System.lineSeparator() +
                    "Units: [-] (integer)." + System.lineSeparator() + System.lineSeparator() +
                    "Note: Sensible values of this parameter depend a lot on the number of moles added to the system. The total number of particles in the system, ie this parameter multiplied by the number of moles added, should be in the order of thousands to 10s of thousands." + System.lineSeparator() +
                    "Note: Note: If you are experiencing large noise in thermodynamic values, consider increasing this value. If simulation time is very high, consider lowering it."
            ), STRICTLY_POSITIVES, VALID_ONLY_INTEGERS);

    /**
     * In {0, 100, 12345, 100}, the first pair is the Recommended range. The fourth entry, 100,
     * matches the upper Min/Max of 100 % printed in the tooltip. It is the only scene entry whose
     * fourth value is not 12345. Values are percentages, so 50 means half of the simulated
     * particles are drawn.
     */
    public static DataValidatorDefinition SCENE_PERCENTAGE_VISUALIZED = new DataValidatorDefinition(
            new double[]{0, 100, 12345, 100},
            new ToolTipVTL("The percentage of simulated particles visualized. This is a purely visual parameter: If you have a high particle density in the system, you might find it useful to lower this value." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: >0 %"  + "  " + " - " + "  "  +  "100 %." + System.lineSeparator() +
                    "Min/Max: >0 %"  + "  " + " - " + "  "  +  "100 %." + System.lineSeparator() +
                    "Units: [%]."
            ), STRICTLY_POSITIVES, VALID_ONLY_NUMBERS);

    // PARTICLES
    public static DataValidatorDefinition PARTICLES_PARTICLE_TYPE_MASS = new DataValidatorDefinition(
            new double[]{1, 12345, 0, 12345},
            new ToolTipVTL("The atomic mass of the particles."+ System.lineSeparator() + System.lineSeparator() +
                    "Recommended: 1 u" + "  " + " - " + "  " + "100 u." + System.lineSeparator() +
                    "Min/Max: >0 u." + System.lineSeparator() +
                    "Units: [u] (equivalent to g/mol)."
            ), STRICTLY_POSITIVES, VALID_ONLY_NUMBERS);

    /**
     * Both pairs in {0, 1, 0, 1} equal the 0 to 1 range printed on both the Recommended and the
     * Min/Max lines. POSITIVES_INCLUDING_ZERO matches the tooltip's lower limit of 0. Because this
     * factor is multiplied by a connector permeability that also lies in 0 to 1, the product stays
     * in 0 to 1: for example, 1 × 0.3 = 0.3.
     */
    public static DataValidatorDefinition PARTICLES_PARTICLE_TYPE_PERMEABILITY_FACTOR = new DataValidatorDefinition(
            new double[]{0, 1, 0, 1},
            new ToolTipVTL("The intrinsic ability of this particle type to pass membranes. This parameter is relevant if you have a connector in the system that allows particles to permeate. " + System.lineSeparator() +
                    "The chance of a particle to pass the connector on collision is the connectors permeability times the particle permeability factor." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: 0" + "  " + " - " + "  " +  "1." + System.lineSeparator() +
                    "Min/Max: 0" + "  " + " - " + "  "  + "1." + System.lineSeparator() +
                    "Units: [-]."
            ), POSITIVES_INCLUDING_ZERO, VALID_ONLY_NUMBERS);

    /**
     * Sign flag 2 allows negative values, because a negative factor marks a reactant and a
     * positive factor marks a product. The hard lower limit is -12345; the upper 12345 sets no
     * limit.
     */
    public static DataValidatorDefinition PARTICLES_REACTION_STOICHIOMETRY = new DataValidatorDefinition(
            new double[]{-2, 2, -12345, 12345},
            new ToolTipVTL("The stoichiometric factor for this particle type and this reaction. " + System.lineSeparator() +
                            "A value smaller than zero means, this particle type is a reactant. " + System.lineSeparator() +
                            "A value larger than zero means, this particle type is a product." + System.lineSeparator() + System.lineSeparator() +
                            "Recommended: -2" + "   " + "s -" + "   " +  "2 s." + System.lineSeparator() +
                            "Min/Max: -." + System.lineSeparator() +
                            "Units: [-] (integer)."
            ), POSITIVES_AND_NEGATIVES, VALID_ONLY_INTEGERS);

    /**
     * Uses the same {0, 1, 0, 1} layout as the permeability entries because the value is a
     * probability. POSITIVES_INCLUDING_ZERO fits the tooltip's note that 0 means no reaction. The
     * tooltip describes this as a per-volume probability, with the volume being 1/1000 of the
     * system volume, so the macroscopic rate also depends on how many reactants are present.
     */
    public static DataValidatorDefinition PARTICLES_REACTION_RATE = new DataValidatorDefinition(
            new double[]{0, 1, 0, 1},
            new ToolTipVTL("This is the probability, that if enough reactants are present in a given volume (1/1000 of the total system volume), they react to form the products. The observed (macroscopic) reaction rate depends on this probability and the number of reactants." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: 0" + "  " + " - " + "  " +  "1." + System.lineSeparator() +
                    "Recommended: 0" + "  " + " - " + "  " +  "1 (0 means no reaction)." + System.lineSeparator() +
                    "Units: [-] (probability)."
            ), POSITIVES_INCLUDING_ZERO, VALID_ONLY_NUMBERS);

    /**
     * POSITIVES_AND_NEGATIVES lets the value carry either sign, matching the tooltip's statement
     * that products may lose or gain kinetic energy. The Recommended range -100 to 100 J/mol is
     * symmetric around zero, and those two numbers are the first two entries of the array.
     */
    public static DataValidatorDefinition PARTICLE_REACTION_ENERGY = new DataValidatorDefinition(
            new double[]{-100, 100, 12345, 12345},
            new ToolTipVTL("The reaction energy. The products of the reaction will loose (or gain) kinetic energy based on this value." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: -100 J/mol"  + "  " + " - " + "  "  +  "100J/mol." + System.lineSeparator() +
                    "Min/Max: -." + System.lineSeparator() +
                    "Units: [J/mol]."
            ), POSITIVES_AND_NEGATIVES, VALID_ONLY_NUMBERS);

    /**
     * Bounds {0, 1000, 0, 12345} put the Recommended range of 0 to 1000 1/s in the first two
     * entries and 0 in the third. This is the same layout as CHAMBER_HEAT_BATH_RATE and
     * CONNECTOR_PISTON_CONDUCTIVITY, which are also rates in 1/s.
     */
    public static DataValidatorDefinition PARTICLE_EXCHANGE_RATE = new DataValidatorDefinition(
            new double[]{0, 1000, 0, 12345},
            new ToolTipVTL("The energy exchange rate between particles. This is necessary to allow particles to reach equilibrium energy distributions." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: 0 1/s" + "  " + " - " + "  " + "1000 1/s" + System.lineSeparator() +
                    "Min/Max: >0 1/s." + System.lineSeparator() +
                    "Units: [1/s]."
            ), STRICTLY_POSITIVES, VALID_ONLY_NUMBERS);

    // STAGE SETTINGS

    public static DataValidatorDefinition STAGE_DURATION = new DataValidatorDefinition(
            new double[]{0.01, 1, 12345, 12345},
            new ToolTipVTL("The duration of this stage. The total experiment lasts as long as the sum of the stage durations." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: 0.01 s" + "  " + " - " + "  " + "1 s." + System.lineSeparator() +
                    "Min/Max: >0 s."  + System.lineSeparator() +
                    "Units: [s]." + System.lineSeparator() + System.lineSeparator() +
                    "If simulation time is very high, consider lowering this value."
            ), STRICTLY_POSITIVES, VALID_ONLY_NUMBERS);

    // CHAMBER

    public static DataValidatorDefinition CHAMBER_POSITION_X = new DataValidatorDefinition(
            new double[]{0, 10, 12345, 12345},
            new ToolTipVTL("The x position of the top left corner of the chamber's internal volume." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: 0 m" + "  " + " - " + "  " + "10 m." + System.lineSeparator() +
                    "Min/Max: -." + System.lineSeparator() +
                    "Units: [m]."
            ), POSITIVES_AND_NEGATIVES, VALID_ONLY_NUMBERS);

    /**
     * Mirrors CHAMBER_POSITION_X value for value, but with its own array and tooltip.
     * POSITIVES_AND_NEGATIVES allows negative coordinates. The 0 to 10 m figures describe only the
     * Recommended range, and the Min/Max line prints "-".
     */
    public static DataValidatorDefinition CHAMBER_POSITION_Y = new DataValidatorDefinition(
            new double[]{0, 10,12345, 12345},
            new ToolTipVTL("The y position of the top left corner of the chamber's internal volume." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: 0 m" + "  " + " - " + "  " + "10 m." + System.lineSeparator() +
                    "Min/Max: -." + System.lineSeparator() +
                    "Units: [m]."
            ), POSITIVES_AND_NEGATIVES, VALID_ONLY_NUMBERS);

    /**
     * UIConfigModules.CHAMBER_MIN_SIZE.get() is read three times during class initialisation: once
     * into bounds[0], and twice into the tooltip text. These reads copy the value at that moment,
     * so a later change to CHAMBER_MIN_SIZE updates neither the array nor the already built
     * string. Reading it here also starts UIConfigModules' own static initialisation, if that has
     * not run yet.
     */
    public static DataValidatorDefinition CHAMBER_POSITION_WIDTH = new DataValidatorDefinition(
            new double[]{UIConfigModules.CHAMBER_MIN_SIZE.get(), 10, 0, 12345},
            new ToolTipVTL("The width of the chamber's internal volume." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: "+ UIConfigModules.CHAMBER_MIN_SIZE.get() + " m" + "  " + " - " + "  " + "10 m." + System.lineSeparator() +
                    "Min/Max: >"+ UIConfigModules.CHAMBER_MIN_SIZE.get() + " m." + System.lineSeparator() +
                    "Units: [m]."
            ), STRICTLY_POSITIVES, VALID_ONLY_NUMBERS);

    /**
     * Built exactly like CHAMBER_POSITION_WIDTH, with the minimum read from CHAMBER_MIN_SIZE at
     * class initialisation. Width and height therefore share the same minimum and the same {min,
     * 10, 0, 12345} layout, but they are separate arrays, so changing one entry does not affect
     * the other dimension.
     */
    public static DataValidatorDefinition CHAMBER_POSITION_HEIGHT = new DataValidatorDefinition(
            new double[]{UIConfigModules.CHAMBER_MIN_SIZE.get(), 10, 0, 12345},
            new ToolTipVTL("The height of the chamber's internal volume." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: "+ UIConfigModules.CHAMBER_MIN_SIZE.get() + " m" + "  " + " - " + "  " + "10 m." + System.lineSeparator() +
                    "Min/Max: >" + UIConfigModules.CHAMBER_MIN_SIZE.get() + " m." + System.lineSeparator() +
                    "Units: [m]."
            ), STRICTLY_POSITIVES, VALID_ONLY_NUMBERS);


    /**
     * The upper Recommended value of 800 K is the same number used as the initial value of
     * UIConfigMainWindow.MAXIMUM_TEMPERATURE_DISPLAYED. The two are independent literals, so
     * changing either one leaves the other at 800. The tooltip says the temperature stays constant
     * during a stage, so one value applies per stage.
     */
    public static DataValidatorDefinition CHAMBER_HEAT_BATH_TEMPERATURE = new DataValidatorDefinition(
            new double[]{0, 800, 0, 12345},
            new ToolTipVTL("The temperature of the chamber heat bath. It remains constant during the stage." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: 0 K" + "  " + " - " + "  " + "800 K." + System.lineSeparator() +
                    "Min/Max: >0 K." + System.lineSeparator() +
                    "Units: [K]." + System.lineSeparator() + System.lineSeparator() +
                    "Note: If you are experiencing large particle loss, consider lowering this value."
            ), STRICTLY_POSITIVES, VALID_ONLY_NUMBERS);

    /**
     * The tooltip's "≥0" fits the POSITIVES_INCLUDING_ZERO rule, whereas entries printed as ">0"
     * are paired with STRICTLY_POSITIVES. A rate of 0 is described as no heating. The blank line
     * before the closing parenthesis is only whitespace inside the argument list and adds nothing
     * to the text.
     */
    public static DataValidatorDefinition CHAMBER_HEAT_BATH_RATE = new DataValidatorDefinition(
            new double[]{0, 1000, 0, 12345},
            new ToolTipVTL("The rate at which the heat bath heats the particles within the chamber. This value is used to calculate a distance from the particle wall. Particles within this distance will have their heat equilibrated with the heat bath (according to a Boltzmann distribution)." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: 0 1/s" + "  " + " - " + "  " + "1000" +"1/s."+System.lineSeparator()  +
                    "Min/Max: ≥0 1/s (0 means no heating)." + System.lineSeparator() +
                    "Units: [1/s]."

            ), POSITIVES_INCLUDING_ZERO, VALID_ONLY_NUMBERS);

    // PISTON CHAMBER

    public static DataValidatorDefinition CHAMBER_PISTON_MASS = new DataValidatorDefinition(
            new double[]{0.01, 1000, 0, 12345},
            new ToolTipVTL("The mass of the piston." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: 0.01 kg" + "  " + " - " + "  " + "1000" +"kg."+System.lineSeparator()  +
                    "Min/Max: >0 kg." + System.lineSeparator() +
                    "Units: [kg]."+ System.lineSeparator() + System.lineSeparator() +
                    "Note: If you are experiencing large noise in thermodynamic values, consider increasing this value."
            ), STRICTLY_POSITIVES, VALID_ONLY_NUMBERS);

    /**
     * The array holds the upper Recommended bound as 1e6, while the tooltip prints the same number
     * as the literal text "1000000". They are separate values, so editing one does not update the
     * other. The tooltip says this outside pressure stays constant during a stage and is balanced
     * by the particles' internal pressure.
     */
    public static DataValidatorDefinition CHAMBER_PISTON_PRESSURE = new DataValidatorDefinition(
            new double[]{0, 1e6, 0, 12345},
            new ToolTipVTL("The pressure acting on the piston from outside. It remains constant during the stage and is counteracted by the internal pressure exerted by the particles." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: 0 Pa" + "  " + " - " + "  " + "1000000" +"Pa."+System.lineSeparator()  +
                    "Min/Max: ≥0 Pa." + System.lineSeparator() +
                    "Units: [Pa]."+ System.lineSeparator() + System.lineSeparator() +
                    "Note: If you are experiencing large particle loss, consider lowering this value."
            ), POSITIVES_AND_NEGATIVES, VALID_ONLY_NUMBERS);

    /**
     * The recommended bounds are ±1e6 and the hard bounds of 12345 set no limit, with flag 2. The
     * real limit, inside the chamber, is not expressed in these values.
     */
    public static DataValidatorDefinition CHAMBER_PISTON_POSITION = new DataValidatorDefinition(
            new double[]{-1e6, 1e6, 12345, 12345},
            new ToolTipVTL("The position of the piston. In the first stage, it defines the initial position. In later stages it can only be set if the piston mode is set to \"Fixed position\". In that case the piston is forced to position within the first 3/4 of the stage duration." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: For the first stage, set this such that pV/nRT = 1 to minimise piston oscillation." + System.lineSeparator() +
                    "Min/Max: Within its chamber." + System.lineSeparator() +
                    "Units: [m]."  + System.lineSeparator() + System.lineSeparator() +
                    "Note: If you are experiencing large particle loss, consider increasing the initial chamber size."

            ), POSITIVES_AND_NEGATIVES, VALID_ONLY_NUMBERS);

    /**
     * The tooltip gives no numeric range and prints "-" for both Recommended and Min/Max. The only
     * figures carried are the bounds {0, 12345, 0, 12345}, which equal CHAMBER_VOLUME_START's
     * values but sit in a separate array. Units are cubic metres.
     */
    public static DataValidatorDefinition CHAMBER_VOLUME = new DataValidatorDefinition(
            new double[]{0, 12345, 0, 12345},
            new ToolTipVTL("The maximum volume of the chamber." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: -." + System.lineSeparator() +
                    "Min/Max: -." + System.lineSeparator() +
                    "Units: [m³]."+ System.lineSeparator() + System.lineSeparator() +
                    "Note: If you are experiencing large particle loss, consider increasing the chamber size."


            ), STRICTLY_POSITIVES, VALID_ONLY_NUMBERS);

    /**
     * Differs from CHAMBER_VOLUME only in its text. It describes the volume with the piston at its
     * current position, not the maximum volume. The sign rule and bounds are the same as
     * CHAMBER_VOLUME, so both volumes go through identical checks.
     */
    public static DataValidatorDefinition CHAMBER_VOLUME_START = new DataValidatorDefinition(
            new double[]{0, 12345, 0, 12345},
            new ToolTipVTL("The volume of the chamber with the piston at its current position." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: -." + System.lineSeparator() +
                    "Min/Max: -." + System.lineSeparator() +
                    "Units: [m³]."+ System.lineSeparator() + System.lineSeparator() +
                    "Note: If you are experiencing large particle loss, consider increasing the initial chamber size."


            ), STRICTLY_POSITIVES, VALID_ONLY_NUMBERS);

    /**
     * The tooltip says the top-left corner decides which chamber receives the particles. Its
     * Min/Max rule, "Within a chamber", is expressed only as text: the bounds {0, 10, 12345,
     * 12345} are the same numbers as CHAMBER_POSITION_X, so the recommended emitter range covers
     * the recommended chamber placement range.
     */
    public static DataValidatorDefinition PARTICLE_EMITTER_POSITION_X = new DataValidatorDefinition(
            new double[]{0, 10, 12345, 12345},
            new ToolTipVTL("The x position of the top left corner of the emitter's position. This corner defines which chamber the particles will be emitted in." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: 0 m" + "  " + " - " + "  " + "10 m." + System.lineSeparator() +
                    "Min/Max: Within a chamber." + System.lineSeparator() +
                    "Units: [m]."
            ), POSITIVES_AND_NEGATIVES, VALID_ONLY_NUMBERS);

    /**
     * Mirrors PARTICLE_EMITTER_POSITION_X for the vertical coordinate, with its own array and
     * tooltip. Like the chamber coordinates, it accepts either sign under POSITIVES_AND_NEGATIVES,
     * while 0 to 10 m is only the recommended span.
     */
    public static DataValidatorDefinition PARTICLE_EMITTER_POSITION_Y = new DataValidatorDefinition(
            new double[]{0, 10, 12345, 12345},
            new ToolTipVTL("The y position of the top left corner of the emitter's position. This corner defines which chamber the particles will be emitted in." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: 0 m" + "  " + " - " + "  " + "10 m." + System.lineSeparator() +
                    "Min/Max: Within a chamber." + System.lineSeparator() +
                    "Units: [m]."
            ), POSITIVES_AND_NEGATIVES, VALID_ONLY_NUMBERS);

    /**
     * Shares the 0 to 800 K Recommended range with CHAMBER_HEAT_BATH_TEMPERATURE, but its third
     * entry is 12345 where the heat bath's is 0. The value sets only the initial temperature of
     * emitted particles; the heat bath temperature is instead held constant over a stage.
     */
    public static DataValidatorDefinition PARTICLE_EMITTER_TEMPERATURE = new DataValidatorDefinition(
            new double[]{0, 800, 12345, 12345},
            new ToolTipVTL("The initial temperature of particles emitted by the particle emitter." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: 0 K" + "  " + " - " + "  " + "800 K." + System.lineSeparator() +
                    "Min/Max: >0 K." + System.lineSeparator() +
                    "Units: [K]."  + System.lineSeparator() + System.lineSeparator() +
                    "Note: If you are experiencing large particle loss, consider lowering this value."


            ), STRICTLY_POSITIVES, VALID_ONLY_NUMBERS);

    /**
     * Flag 1 accepts 0, which emits no particles. The number of particles emitted is this value
     * times particles per mole, for example 2 mol × 1000 = 2000.
     */
    public static DataValidatorDefinition PARTICLE_EMITTER_NUMBER_OF_MOLES = new DataValidatorDefinition(
            new double[]{0, 10, 0, 12345},
            new ToolTipVTL("The number of moles emitted by this particle emitter. The number of simulated particles emitted equals this number times the \"particles per mole\" setting in the scene-tab." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: 0.1 mol" + "  " + " - " + "  " + "10 mol." + System.lineSeparator() +
                    "Min/Max: ≥0 (0 means no particles are emitted)." + System.lineSeparator() +
                    "Units: [mol]."  + System.lineSeparator() + System.lineSeparator() +
                    "Note: Sensible values of this parameter depend a lot on the number of particles per mole added to the system. The total number of particles in the system should be in the order of thousands to 10s of thousands."
            ), POSITIVES_INCLUDING_ZERO, VALID_ONLY_NUMBERS);

    // CONNECTOR

    public static DataValidatorDefinition CONNECTOR_PISTON_MASS = new DataValidatorDefinition(
            new double[]{0.01, 1000, 0, 12345},
            new ToolTipVTL("The mass of the piston." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: 0.01 kg" + "  " + " - " + "  " + "1000" +"kg."+System.lineSeparator()  +
                    "Min/Max: >0 kg." + System.lineSeparator() +
                    "Units: [kg]."+ System.lineSeparator() + System.lineSeparator() +
                    "Note: If you are experiencing large noise in thermodynamic values, consider increasing this value."
            ), STRICTLY_POSITIVES, VALID_ONLY_NUMBERS);

    /**
     * Uses the same bounds {-1e6, 1e6, 12345, 12345} as CHAMBER_PISTON_POSITION, and its limits
     * are given as text. The tooltip's pV/nRT = 1 advice follows the ideal gas law. For example,
     * with 1 mol at 300 K, nRT ≈ 8.314 × 300 ≈ 2494 J, so at p = 1e5 Pa each chamber needs V ≈
     * 0.0249 m³ on its side of the piston.
     */
    public static DataValidatorDefinition CONNECTOR_PISTON_POSITION = new DataValidatorDefinition(
            new double[]{-1e6, 1e6, 12345, 12345},
            new ToolTipVTL("The position of the piston, which defines the initial border between the chambers." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: For the first stage, set this such that pV/nRT = 1 for both chambers, to minimise piston oscillation." + System.lineSeparator() +
                    "Min/Max: Within the chamber-system." + System.lineSeparator() +
                    "Units: [m]."  + System.lineSeparator() + System.lineSeparator() +
                    "Note: If you are experiencing large particle loss, consider increasing the initial chamber sizes."
            ), POSITIVES_AND_NEGATIVES, VALID_ONLY_NUMBERS);

    /**
     * The tooltip says the rate is turned into a volume in both chambers, from which particle
     * pairs exchange energy. A value of 0 means no conduction, which fits
     * POSITIVES_INCLUDING_ZERO. The layout {0, 1000, 0, 12345} matches the other 1/s rates.
     */
    public static DataValidatorDefinition CONNECTOR_PISTON_CONDUCTIVITY = new DataValidatorDefinition(
            new double[]{0, 1000, 0, 12345},
            new ToolTipVTL("This value determines the rate at which the piston conducts energy. This value is used to calculate a volume in both chambers, from which particle pairs are selected to have their energies exchanged." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: 0 1/s" + "  " + " - " + "  " + "1000" +"1/s."+System.lineSeparator()  +
                    "Min/Max: ≥0 1/s (0 means no conduction)." + System.lineSeparator() +
                    "Units: [1/s]."

                    ), POSITIVES_INCLUDING_ZERO, VALID_ONLY_NUMBERS);

    /**
     * This probability is multiplied by PARTICLES_PARTICLE_TYPE_PERMEABILITY_FACTOR to get the
     * chance that a colliding particle tunnels through. For example, a connector value of 0.8 and
     * a particle factor of 0.25 give 0.8 × 0.25 = 0.2. Both pairs in {0, 1, 0, 1} are the 0 to 1
     * probability range, so the product also stays within 0 to 1.
     */
    public static DataValidatorDefinition CONNECTOR_PISTON_PERMEABILITY = new DataValidatorDefinition(
            new double[]{0, 1, 0, 1},
            new ToolTipVTL("The transfer-probability for particles that collide with the piston. This, multiplied by the particle types individual permeability factor, is the probability that a particle of a given type will tunnel through the connector instead of colliding with it." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: 0" + "  " + " - " + "  " +  "1." + System.lineSeparator() +
                    "Recommended: 0" + "  " + " - " + "  " +  "1 (0 means no conduction)." + System.lineSeparator() +
                    "Units: [-] (probability)."
            ), POSITIVES_INCLUDING_ZERO, VALID_ONLY_NUMBERS);


    // DATA TAB

    public static DataValidatorDefinition TIME_EXPORT_PDF = new DataValidatorDefinition(
            new double[]{0, 0.05, 0, 12345},
            new ToolTipVTL("The time point at which to extract the selected data." + System.lineSeparator() + System.lineSeparator() +
                    "Recommended: 0 s" + "  " + " - " + "  " + "(duration of experiment) s."+System.lineSeparator()  +
                    "Min/Max: >0." + System.lineSeparator() +
                    "Units: [s]." + System.lineSeparator() + System.lineSeparator() +
                    "Note: If you input values outside the experiment duration, the closest legal time will be used."
            ), POSITIVES_INCLUDING_ZERO, VALID_ONLY_NUMBERS);


}
