/*
 * Checks the builder's rules end to end. Each test starts a fresh builder with the inherited
 * startBuilder, adds parts with press and edits property fields with type. It then either inspects
 * the live components, read by field name, or presses Run and reads the ExperimentDefinition of
 * the viewer that opens. Definition values are addressed by stage namespace, component name and
 * property name. Moves go through handleDrag with a function code and a flag that is false for a
 * typed move and true for a mouse drag.
 */
package vtl2.backend.ui_controllers.windows.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;

import vtl2.backend.core.ExperimentDefinition;
import vtl2.backend.core.Particle;
import vtl2.backend.core.Physics;
import vtl2.backend.core.data_structures.DataStorage;
import vtl2.backend.ui_components.modules.ComponentSelectable;
import vtl2.backend.ui_components.modules.modules.moduleChambers.Chamber;

/**
 * The rules the builder's jobs rest on: legality, snapping, stages, and the definition its Run
 * hands to the physics.
 */
class BuilderRulesTest extends BuilderTestSupport {

    /**
     * Stage values in a definition live under this namespace, so every stage-0 lookup below shares
     * it.
     */
    private static final String STAGE_0 = DataStorage.getNamespaceStage(0);

    @Test
    void runAtAnyZoomPutsTheTopChamberOneWallFromTheOrigin() throws Exception {
        ExperimentBuilder builder = startBuilder();
        press(builder, "addChamberButton1");
        press(builder, "addParticleEmitterButton");
        ExperimentDefinition atFull = run(builder).getExperimentDefinition();
        // Ctrl with the keypad plus zooms the builder's canvas, the variable naming the result the
        // doubled zoom. Run is pressed again afterwards, so the second definition is made at the
        // new zoom.
        key(builder, KeyCode.ADD, true);
        ExperimentDefinition atDouble = run(builder).getExperimentDefinition();
        for (ExperimentDefinition definition : new ExperimentDefinition[] {atFull, atDouble}) {
            // Both definitions must hold the same metre values. A position still in zoomed pixels
            // would come out twice as large in the second one.
            assertEquals(0.02, (double) definition.get(STAGE_0, "chamber_top", "x"), 1e-9);
            assertEquals(0.02, (double) definition.get(STAGE_0, "chamber_top", "y"), 1e-9);
            // For the first definition this compares the value with itself; the check bites on the
            // zoomed run, whose emitter must not move.
            assertEquals((double) atFull.get(STAGE_0, "emitter_0", "x"), (double) definition.get(STAGE_0, "emitter_0", "x"), 1e-9);
        }
    }

    @Test
    void pistonPositionReachesThePhysicsInTheSameFrameAsTheChamber() throws Exception {
        ExperimentBuilder builder = startBuilder();
        press(builder, "addChamberWithPistonButton1");
        press(builder, "addParticleEmitterButton");
        ExperimentDefinition definition = run(builder).getExperimentDefinition();
        double y = (double) definition.get(STAGE_0, "chamber_top", "y");
        double height = (double) definition.get(STAGE_0, "chamber_top", "height");
        double piston = (double) definition.get(STAGE_0, "chamber_top", "pistonPosition");
        // A new piston stands at half the height, measured up from the chamber's bottom.
        assertEquals(y + height / 2, piston, 1e-9);
        // Physics places the particles from the definition alone. Every particle landing between
        // the piston and y + height shows that the piston value and the chamber's frame were
        // written together.
        Physics physics = new Physics(definition);
        for (Particle p : physics.particleList) {
            assertTrue(p.data[1] >= piston && p.data[1] <= y + height);
        }
    }

    @Test
    void snapshotIntervalIsRoundedToTheNearestDivisorOfTheSteps() throws Exception {
        ExperimentBuilder builder = startBuilder();
        press(builder, "addChamberButton1");
        press(builder, "addParticleEmitterButton");
        // 0.01 s at 1e-5 s is 1000 steps, whose divisors around 30 and 38 are 25 and 40.
        type(builder, "Stage 1", "tfDuration", "0.01");
        // The duration is typed first, so the 1000-step count is fixed before any interval is
        // rounded against it.
        type(builder, "Scene", "tfSnapshotInterval", "0.0003");
        // Each Run reads the fields as they stand when it is pressed, so the three definitions
        // differ only in the interval.
        ExperimentDefinition nearerBelow = run(builder).getExperimentDefinition();
        type(builder, "Scene", "tfSnapshotInterval", "0.00038");
        ExperimentDefinition nearerAbove = run(builder).getExperimentDefinition();
        // An interval longer than the run gives one snapshot interval over the whole run.
        type(builder, "Scene", "tfSnapshotInterval", "0.05");
        ExperimentDefinition longer = run(builder).getExperimentDefinition();
        // 0.05 s is 5000 steps, more than the 1000 in the run, so the interval becomes the whole
        // run: 1000 steps and a single visualization step.
        assertEquals(1000, longer.get("namespace_properties", "properties_visualization", "property_visualization_interval"));
        assertEquals(1, longer.get("namespace_properties", "properties_visualization", "property_total_visualization_steps"));
        // 0.0003 s is 30 steps. 25 lies 5 away and 40 lies 10 away, so 25 wins.
        assertEquals(25, nearerBelow.get("namespace_properties", "properties_visualization", "property_visualization_interval"));
        assertEquals(40, nearerAbove.get("namespace_properties", "properties_visualization", "property_visualization_interval"));
        // 0.00038 s is 38 steps and 40 is nearest, which leaves 1000 / 40 = 25 snapshot intervals.
        assertEquals(25, nearerAbove.get("namespace_properties", "properties_visualization", "property_total_visualization_steps"));
    }

    @Test
    void movesThatBreakTheLayoutAreUndone() throws Exception {
        ExperimentBuilder builder = startBuilder();
        press(builder, "addChamberButton1");
        press(builder, "addChamberButton2");
        Chamber top = get(builder, "chamber1");
        Chamber bottom = get(builder, "chamber2");
        // The coordinates are taken before the moves, so each assertion below proves that a
        // rejected move was rolled back, not just clamped.
        double x = top.getX();
        double height = top.getH();
        double bottomY = bottom.getY();
        // Past the canvas origin, a top edge below the minimum height, a bottom chamber into the top one.
        fx(() -> builder.handleDrag(-1000, 0, ComponentSelectable.FUNCTION_MOVE_CHAMBER, false));
        fx(() -> builder.handleDrag(0, height, ComponentSelectable.FUNCTION_SCALE_TOP, false));
        fx(() -> builder.handleDrag(0, -height, ComponentSelectable.FUNCTION_WIDTH_TOP + 1, false));
        assertEquals(x, top.getX(), 1e-6);
        assertEquals(height, top.getH(), 1e-6);
        assertEquals(bottomY, bottom.getY(), 1e-6);
        // After three rejected moves the layout must still pass the global check, so the rollback
        // left no part half-moved.
        assertTrue(builder.checkGlobalLegality());
    }

    @Test
    void snappingRoundsToTheGridAndADragStaysWithThePointer() throws Exception {
        ExperimentBuilder builder = startBuilder();
        press(builder, "addChamberButton1");
        Chamber chamber = get(builder, "chamber1");
        double x = chamber.getX();
        // A typed move rounds to whole 0.01 m cells (6 px at 100%): 4 px gives one cell, 2 px none.
        fx(() -> builder.handleDrag(4, 0, ComponentSelectable.FUNCTION_MOVE_CHAMBER, false));
        assertEquals(x + 6, chamber.getX(), 1e-6);
        // 2 px is a third of a cell and rounds to none, so the chamber stays at x + 6.
        fx(() -> builder.handleDrag(2, 0, ComponentSelectable.FUNCTION_MOVE_CHAMBER, false));
        assertEquals(x + 6, chamber.getX(), 1e-6);
        // A drag of six 10 px mouse moves keeps the part within one cell of the pointer.
        for (int n = 0; n < 6; n++) {
            fx(() -> builder.handleDrag(10, 0, ComponentSelectable.FUNCTION_MOVE_CHAMBER, true));
        }
        // Six 10 px moves add 60 px to the earlier x + 6, so the target is x + 66. The tolerance
        // of 6 px allows the snapped part to trail the pointer by up to one cell.
        assertEquals(x + 66, chamber.getX(), 6);
    }

    @Test
    void removingAStageRenumbersTheLaterOnesWithTheirValues() throws Exception {
        ExperimentBuilder builder = startBuilder();
        press(builder, "addChamberButton1");
        // Two presses of the add button give three stages, so closing stage 2 leaves a later stage
        // that must be renumbered.
        fx(() -> builder.timeViewer.addStageButton.fire());
        fx(() -> builder.timeViewer.addStageButton.fire());
        type(builder, "Stage 3", "tfName", "Last");
        // The temperature is typed while stage 3 is being edited. It should later come back under
        // the renumbered stage 2.
        type(builder, "Chamber 1", "tfTemperature", "450");
        fx(() -> stageButton(builder, 2).buttonClose.fire());
        // The former stage 3 stays selected as stage 2, also after the next part is added.
        press(builder, "addParticleEmitterButton");
        assertTrue(stageButton(builder, 2).selected.get());
        assertNotNull(tab(builder, "Stage 2"));
        assertEquals("Last", stageButton(builder, 2).stage.get());
        assertEquals(null, stageButton(builder, 3));
        click(stageButton(builder, 2));
        // Clicking the renumbered button loads its stage, and the chamber must then show the 450
        // typed under the old stage 3.
        assertEquals(450, ((vtl2.backend.ui_components.modules.modules.moduleChambers.ChamberSimple) get(builder, "chamber1")).temperatureProperty().get(), 1e-9);
    }

    @Test
    void aOneDimensionalChamberTakesOneEmitterAndNoBottomChamber() throws Exception {
        ExperimentBuilder builder = startBuilder();
        press(builder, "addChamber1DButton1");
        press(builder, "addParticleEmitterButton");
        press(builder, "addParticleEmitterButton");
        // The second press added nothing, because the emitter list read from the builder's field
        // holds a single entry.
        assertEquals(1, ((List<?>) get(builder, "particleEmitters")).size());
        assertTrue(fx(() -> ((Node) get(builder, "addParticleEmitterButton")).isDisabled()));
        assertTrue(fx(() -> builder.componentMenuButtonBottom.isDisabled()));
    }
}
