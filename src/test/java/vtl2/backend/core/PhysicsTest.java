/*
 * Runs the 2D and 1D engines on small experiments built with TestExperiment and checks the physics
 * through their snapshots: walls and pistons keeping the gas in, ideal-gas pressure, reactions,
 * heat baths, connector conduction and permeability, and piston work against internal energy. Each
 * test builds a definition, constructs Physics or Physics1D from it, and advances the engine by
 * calling snapshot repeatedly, reading chamber values back with physicsValue. The first argument
 * of set picks the stage, 0 or 1, so a stage-1 value tests how the engine handles a stage change.
 * In these tests an emitter amount of 1 yields 2000 particles, 0.05 yields 100 and 0.02 yields 40.
 */
package vtl2.backend.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vtl2.backend.core.TestExperiment.WALL;
import static vtl2.backend.core.TestExperiment.physicsValue;
import static vtl2.backend.core.TestExperiment.snapshot;

import org.junit.jupiter.api.Test;

import vtl2.backend.core.data_structures.Snapshot;

/**
 * The 2D engine on definitions shaped as the builder's Run writes them.
 */
class PhysicsTest {

    /**
     * Molar gas constant in J/(mol K), used for the ideal-gas pressure p = nRT/V.
     */
    private static final double R = 8.314462618;

    @Test
    void oneChamberKeepsItsParticlesInsideAtTheEmittersTemperatureAndIdealPressure() {
        // A 0.5 by 0.5 chamber whose walls start at WALL on both axes, as the bounds checks below
        // assume, filled by one emitter at 300 K with amount 1.
        ExperimentDefinition definition = new TestExperiment(0.002)
                .chamber("ChamberSimple", 1, WALL, 0.5, 0.5)
                .particleType("Nitrogen gas", 28)
                .emitter("Nitrogen gas", 0.2, 0.2, 300, 1)
                .build();
        Physics physics = new Physics(definition);
        Snapshot last = null;
        // Containment is checked after each of the 20 snapshots, not only the last, so a particle
        // found outside at any of these checks fails the test.
        for (int n = 0; n < 20; n++) {
            last = snapshot(physics, 10);
            for (Particle p : physics.particleList) {
                assertTrue(p.data[0] >= WALL && p.data[0] <= WALL + 0.5, "x inside the walls");
                assertTrue(p.data[1] >= WALL && p.data[1] <= WALL + 0.5, "y inside the walls");
            }
        }
        assertEquals(2000, physics.particleList.size());
        assertEquals(2000, physicsValue(last, "chamber_top", "number_of_particles"), 1e-9);
        // The temperature may stray 30 K from the emitter's 300 K; the pressure below expects
        // 8.314 * 300 / 0.125, about 19955 Pa, within 20 percent.
        assertEquals(300, physicsValue(last, "chamber_top", "particle_temperature"), 30);
        // Depth equals the width when no custom depth is set: V = 0.5 * 0.5 * 0.5.
        assertEquals(R * 300 / 0.125, physicsValue(last, "chamber_top", "internal_pressure"), R * 300 / 0.125 * 0.2);
    }

    @Test
    void topPistonPositionBoundsTheGasFromAbove() {
        // The piston face lies 0.3 below the top wall, leaving 0.2 of the 0.5 height for gas, so
        // the expected volume is 0.5 * 0.5 * 0.2 = 0.05.
        double piston = WALL + 0.3;
        ExperimentDefinition definition = new TestExperiment(0.002)
                .chamber("ChamberWithPiston", 1, WALL, 0.5, 0.5)
                .piston("chamber_top", piston, "Fixed position", 1000, 2)
                .particleType("Nitrogen gas", 28)
                .emitter("Nitrogen gas", 0.2, 0.4, 300, 1)
                .build();
        Physics physics = new Physics(definition);
        Snapshot last = null;
        for (int n = 0; n < 10; n++) {
            last = snapshot(physics, 10);
        }
        // Gas may only lie between the piston face and the bottom wall at WALL + 0.5; y grows
        // downwards, so the face is the lower bound.
        for (Particle p : physics.particleList) {
            assertTrue(p.data[1] >= piston && p.data[1] <= WALL + 0.5, "gas between piston and bottom wall");
        }
        // In "Fixed position" mode the piston must stay exactly where it was placed, hence the
        // 1e-9 tolerance.
        assertEquals(piston, physicsValue(last, "chamber_top", "pistonPosition"), 1e-9);
        assertEquals(0.5 * 0.5 * 0.2, physicsValue(last, "chamber_top", "property_volume"), 1e-6);
    }

    @Test
    void reactionTurnsReagentsIntoProductsAndKeepsTheMoles() {
        // Stoichiometry -1 for A and +1 for B turns one A into one B, so the total amount stays
        // the emitter's 1.
        ExperimentDefinition definition = new TestExperiment(0.001)
                .chamber("ChamberSimple", 1, WALL, 0.5, 0.5)
                .particleType("A", 28)
                .particleType("B", 28)
                .emitter("A", 0.2, 0.2, 300, 1)
                .reaction(1, 0, new String[] {"A", "B"}, new int[] {-1, 1})
                .build();
        Physics physics = new Physics(definition);
        Snapshot last = null;
        for (int n = 0; n < 10; n++) {
            last = snapshot(physics, 10);
        }
        double a = physicsValue(last, "chamber_top", "particle_type_0");
        double b = physicsValue(last, "chamber_top", "particle_type_1");
        assertTrue(b > 0.1, "some A turned into B: " + b);
        // A plus B must still sum to 1 within 1e-9, while b above 0.1 shows the reaction ran
        // during the 100 steps.
        assertEquals(1, a + b, 1e-9);
    }

    @Test
    void bottomPistonPressureFollowsTheBottomChambersOwnTransition() {
        // The top chamber spans WALL to WALL + 0.3 and the bottom one 0.36 to 0.66, with its
        // piston face at 0.56 closing it from below; stage 1 asks for 5000 Pa outside the bottom
        // piston.
        TestExperiment experiment = new TestExperiment(0.001, 0.001)
                .chamber("ChamberSimple", 1, WALL, 0.5, 0.3)
                .chamber("ChamberWithPiston", 2, 0.36, 0.5, 0.3)
                .piston("chamber_bottom", 0.56, "Fixed position", 1000, 2)
                .set(1, "chamber_bottom", "external_pressure", 5000.0)
                .particleType("Nitrogen gas", 28)
                .emitter("Nitrogen gas", 0.2, 0.1, 300, 0.5)
                .emitter("Nitrogen gas", 0.2, 0.45, 300, 0.5);
        Physics physics = new Physics(experiment.build());
        Snapshot snapshot = null;
        for (int n = 0; n < 11; n++) {
            snapshot = snapshot(physics, 10);
        }
        // Read straight from the scene namespace of the data storage; the 25 kPa starting point is
        // 0.5 * 8.314 * 300 / (0.5 * 0.5 * 0.2), about 24943 Pa.
        double pressure = (double) snapshot.getDataStorage().getProperty("namespace_scene", "chamber_bottom", "external_pressure");
        // A smooth stage change starts from the gas pressure (about 25 kPa) and eases towards
        // 5000 Pa over three quarters of the stage; a sharp one would give 5000 Pa at once.
        assertTrue(pressure > 6000, "still ramping towards 5000 Pa: " + pressure);
        for (Particle p : physics.particleList) {
            // Either inside the top chamber, or between the bottom chamber's top at 0.36 and its
            // piston face at 0.56.
            assertTrue(p.data[1] < WALL + 0.3 || (p.data[1] >= 0.36 && p.data[1] <= 0.56), "each gas in its own chamber");
        }
    }

    @Test
    void oneDimensionalEngineKeepsParticlesBetweenItsWalls() {
        TestExperiment experiment = new TestExperiment(0.002)
                .chamber("Chamber1D", 1, WALL, 0.5, 0.02)
                .particleType("Nitrogen gas", 28)
                .particleType("Argon", 40)
                .emitter("Nitrogen gas", 0.2, 0.03, 300, 0.05);
        // The 1D chamber is 0.5 long; start positions are random, velocities are not, and
        // collisions are switched on.
        experiment.set(0, "chamber_top", "random_velocities", false);
        experiment.set(0, "chamber_top", "random_positions", true);
        experiment.set(0, "chamber_top", "collisions", true);
        Physics1D physics = new Physics1D(experiment.build());
        Snapshot last = null;
        for (int n = 0; n < 19; n++) {
            last = snapshot(physics, 10);
            for (Particle p : physics.particleList) {
                assertTrue(p.data[0] >= WALL && p.data[0] <= WALL + 0.5, "x inside the walls: " + p.data[0]);
            }
        }
        // Amount 0.05 yields 100 particles, all of type 0, which reads back as 0.05.
        assertEquals(100, physics.particleList.size());
        assertEquals(100, physicsValue(last, "chamber_top", "number_of_particles"), 1e-9);
        assertEquals(0.05, physicsValue(last, "chamber_top", "particle_type_0"), 1e-9);
        // Each type's entropy counts its own particles: all of them for nitrogen, none for argon.
        assertEquals(physicsValue(last, "chamber_top", "spatial_entropy"), physicsValue(last, "chamber_top", "entropy_particle_type_0"), 1e-12);
        // No argon was emitted, so its entropy is 0.
        assertEquals(0, physicsValue(last, "chamber_top", "entropy_particle_type_1"), 1e-12);
        // 40 particles under 100 visualized ones: each snapshot still holds 100 rows, as the 2D engine's do.
        TestExperiment fewer = new TestExperiment(0.002).chamber("Chamber1D", 1, WALL, 0.5, 0.02)
                .particleType("Nitrogen gas", 28).emitter("Nitrogen gas", 0.2, 0.03, 300, 0.02)
                .set(0, "chamber_top", "random_positions", true).set(0, "chamber_top", "collisions", true);
        // Amount 0.02 gives only 40 particles, yet the snapshot's particle array must still hold
        // 100 rows.
        Physics1D few = new Physics1D(fewer.build());
        assertEquals(100, snapshot(few, 10).getParticleArray().length);
    }

    @Test
    void freePistonIsPushedInByAHigherOutsidePressure() {
        // The gas fills the 0.25 below the piston: V = 0.0625, so 1 mol at 300 K gives 8.314 * 300
        // / 0.0625, about 39909 Pa, far below the 200000 Pa outside.
        double piston = WALL + 0.25;
        ExperimentDefinition definition = new TestExperiment(0.004, 0.002)
                .chamber("ChamberWithPiston", 1, WALL, 0.5, 0.5)
                .piston("chamber_top", piston, "Free movement", 200000, 2)
                .set(1, "chamber_top", "piston_mode", "Fix at current position")
                .particleType("Nitrogen gas", 28)
                .emitter("Nitrogen gas", 0.2, 0.4, 300, 1)
                .build();
        Physics physics = new Physics(definition);
        // This first snapshot is the baseline for the energy balance; the two loops that follow
        // add 39 and then 19 more snapshots.
        Snapshot first = snapshot(physics, 10);
        Snapshot last = null;
        for (int n = 1; n < 40; n++) {
            last = snapshot(physics, 10);
        }
        // About 40 kPa inside against 200 kPa outside: the piston moves down and compresses the gas.
        assertTrue(physicsValue(last, "chamber_top", "pistonPosition") > piston + 0.05);
        // The volume must fall below 90 percent of 0.5 * 0.5 * 0.25 = 0.0625, that is below
        // 0.05625.
        assertTrue(physicsValue(last, "chamber_top", "property_volume") < 0.5 * 0.5 * 0.25 * 0.9);
        assertTrue(physicsValue(last, "chamber_top", "internal_pressure") > 60000);
        // First law without heat, through the free stroke and the held second stage: W = -dU.
        for (int n = 0; n < 19; n++) {
            last = snapshot(physics, 10);
        }
        // With no heat exchange, the fall in internal energy from the first snapshot to the last
        // must equal the change in total work over the same span, within 1.
        assertEquals(physicsValue(first, "chamber_top", "internal_energy_dt") - physicsValue(last, "chamber_top", "internal_energy_dt"),
                physicsValue(last, "chamber_top", "work_total") - physicsValue(first, "chamber_top", "work_total"), 1);
    }

    @Test
    void heatBathDrawsTheGasTowardsItsTemperature() {
        TestExperiment experiment = new TestExperiment(0.005)
                .chamber("ChamberSimple", 1, WALL, 0.5, 0.5)
                .particleType("Nitrogen gas", 28)
                .emitter("Nitrogen gas", 0.2, 0.2, 300, 1);
        // Heat exchange is on from stage 0 with a bath at 600 K, twice the emitter's 300 K.
        experiment.set(0, "chamber_top", "heat_exchange", 1.0);
        experiment.set(0, "chamber_top", "external_temperature", 600.0);
        Physics physics = new Physics(experiment.build());
        Snapshot last = null;
        for (int n = 0; n < 40; n++) {
            last = snapshot(physics, 10);
        }
        double temperature = physicsValue(last, "chamber_top", "particle_temperature");
        // Above 330 K means the gas has warmed by more than 30 K, and below 600 K means it has not
        // reached the bath temperature.
        assertTrue(temperature > 330 && temperature < 600, "warming towards 600 K: " + temperature);
    }

    @Test
    void connectorConductsHeatAndItsPermeabilityLetsParticlesThrough() {
        // Runs the setup twice: first closed but conducting, with gas at 600 K above and 300 K
        // below, then permeable but not conducting, with gas only above.
        for (boolean permeable : new boolean[] {false, true}) {
            TestExperiment experiment = new TestExperiment(0.005)
                    .chamber("ChamberSimple", 1, WALL, 0.5, 0.3)
                    .chamber("ChamberSimple", 2, 0.36, 0.5, 0.3)
                    .connector(0.32, 0.04, "Fixed position", 2)
                    .particleType("Nitrogen gas", 28)
                    .emitter("Nitrogen gas", 0.2, 0.1, 600, 0.5);
            if (!permeable) {
                experiment.emitter("Nitrogen gas", 0.2, 0.45, 300, 0.5);
            }
            experiment.set(0, "connector", "conductivity", 1000.0);
            experiment.set(0, "connector", "conductivity_on", !permeable);
            experiment.set(0, "connector", "permeability_on", permeable);
            // Smoothing over one snapshot's 10 steps, as the viewer sets it: 10 times the connector's heat is the snapshot's.
            int buffer = PhysicsSubroutines.BUFFER_SIZE;
            PhysicsSubroutines.BUFFER_SIZE = 10;
            Physics physics = new Physics(experiment.build());
            PhysicsSubroutines.BUFFER_SIZE = buffer;
            Snapshot first = snapshot(physics, 10);
            Snapshot last = null;
            double heat = 0;
            for (int n = 1; n < 40; n++) {
                last = snapshot(physics, 10);
                // Each snapshot's connector heat_exchange is multiplied by the 10 steps that
                // snapshot covers and summed over the 39 snapshots after the first.
                heat += 10 * (double) last.getDataStorage().getProperty("namespace_scene", "connector", "heat_exchange");
            }
            double top = physicsValue(last, "chamber_top", "number_of_particles");
            if (permeable) {
                // All gas starts in the top chamber; some of it passes into the empty bottom one.
                assertTrue(top < 995 && physicsValue(last, "chamber_bottom", "number_of_particles") > 5, "particles crossed: " + top);
            } else {
                // Without permeability, all 1000 particles emitted into the top chamber (amount
                // 0.5) must stay there.
                assertEquals(1000, top, 1e-9);
                double gap = physicsValue(last, "chamber_top", "particle_temperature") - physicsValue(last, "chamber_bottom", "particle_temperature");
                // The temperature gap starts near 300 K and must stay positive yet shrink below
                // 290 K.
                assertTrue(gap > 0 && gap < 290, "the 300 K gap narrows: " + gap);
                // Over the snapshots after the first, the connector's heat is what the top chamber lost.
                assertEquals(physicsValue(last, "chamber_top", "internal_energy_dt") - physicsValue(first, "chamber_top", "internal_energy_dt"), heat, 1);
            }
        }
    }
}
