/*
 * Drives the experiment builder through its own window to check each job: starting, loading,
 * adding and removing chambers, connectors, emitters, particle types, reactions and stages,
 * editing property fields, dragging and zooming, saving and reopening, running, and closing. Each
 * test starts a fresh builder with startBuilder. It then presses toolbar buttons by field name and
 * types into fields looked up by tab title and id. Reads and actions on JavaFX nodes are wrapped
 * in fx, and work that completes later is awaited with waitFor, which takes a condition and a time
 * limit in seconds. Private fields are read by name through get. The static helpers at the end
 * select a chamber by clicking its wall, parse a numeric field and strip a saved file's header
 * lines.
 */
package vtl2.backend.ui_controllers.windows.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vtl2.backend.ui_components.buttons.regularButtons.specialButtons.StageButton;
import vtl2.backend.ui_components.buttons.specialButtons.specialButtons1.ButtonMouseDrag;
import vtl2.backend.ui_components.modules.modules.moduleChambers.Chamber;
import vtl2.backend.ui_components.modules.modules.moduleChambers.ChamberSimple;
import vtl2.backend.ui_components.modules.modules.moduleChambers.ChamberWithPiston;
import vtl2.backend.ui_components.modules.modules.moduleParticleEmitter.ParticleEmitter;
import vtl2.backend.ui_components.modules.modules.subcomponents.WallHeater;
import vtl2.backend.ui_components.special.Ruler;
import vtl2.backend.ui_controllers.panes.builder.propertyControllers.general.SceneProperties;
import vtl2.backend.utils.VTLUtilsSettings;

/**
 * One test for each job of the builder, driven through its own window, buttons and fields.
 */
class BuilderJobsTest extends BuilderTestSupport {

    @Test
    void startShowsMenusToolsRulersPropertyTabsAndTheFirstStage() throws Exception {
        ExperimentBuilder builder = startBuilder();
        assertTrue(fx(() -> builder.stage.isShowing()));
        // Tab order at start: Scene, Particles, a tab with empty text, then one tab per stage
        // beginning with Stage 1.
        assertEquals(List.of("Scene", "Particles", "", "Stage 1"), fx(() -> builder.propertiesTabPane.getTabs().stream().map(t -> t.getText()).collect(Collectors.toList())));
        assertEquals(4, fx(() -> builder.toolBar.getItems().size()));
        // Both rulers must be in place, one on top of the canvas border pane and one on its left.
        assertTrue(fx(() -> builder.borderPaneOfScrollPaneOfCanvas.getTop() instanceof Ruler && builder.borderPaneOfScrollPaneOfCanvas.getLeft() instanceof Ruler));
        // Only StageButton children are counted, so other nodes in the pane do not change the
        // expected count of 1.
        assertEquals(1, fx(() -> builder.timeViewer.stagesPane.getChildren().stream().filter(StageButton.class::isInstance).count()));
        assertTrue(fx(() -> builder.menuItemRunExperiment.getAccelerator() != null && builder.topToolBar.getChildren().size() > 0));
    }

    @Test
    void loadOptionOpensTheExampleExperiment() throws Exception {
        ExperimentBuilder builder = startBuilder();
        // Main_builder.start hands --load=NAME on as examples/NAME.vtl.
        fx(() -> builder.loadFromTxt(new File("examples/piston_example.vtl")));
        // The example holds a piston chamber on top, exactly one emitter and at least a second
        // stage.
        assertTrue(get(builder, "chamber1") instanceof ChamberWithPiston);
        assertEquals(1, ((List<?>) get(builder, "particleEmitters")).size());
        assertNotNull(stageButton(builder, 2));
    }

    @Test
    void topChamberOfEachKindGetsItsPropertyTabAndItsCloseButtonRemovesIt() throws Exception {
        ExperimentBuilder builder = startBuilder();
        // Each pair is a top-chamber button and a field id that only that chamber kind's tab is
        // expected to carry.
        String[][] kinds = {{"addChamberButton1", "tfHeight"}, {"addChamberWithPistonButton1", "tfPistonYCoordinate"}, {"addChamber1DButton1", "cbCollisions"}};
        for (String[] kind : kinds) {
            press(builder, kind[0]);
            // The button name is the failure message, so a failing kind can be told apart.
            assertNotNull(node(builder, "Chamber 1", kind[1]), kind[0]);
            Chamber chamber = get(builder, "chamber1");
            assertTrue(fx(() -> builder.canvas.getChildren().contains(chamber)));
            // The chamber is selected before its close button is fired.
            select(builder, chamber);
            fx(() -> chamber.buttonClose.fire());
            // Removal is awaited, for up to 5 seconds, rather than checked at once.
            waitFor("the chamber to go", () -> !builder.canvas.getChildren().contains(chamber), 5);
            // The tab goes with the chamber, so the Chamber 1 tab found on the next pass belongs
            // to the next kind.
            assertNull(tab(builder, "Chamber 1"));
        }
    }

    @Test
    void bottomChambersFollowATopChamberAndAConnectorJoinsThem() throws Exception {
        ExperimentBuilder builder = startBuilder();
        // The bottom menu stays disabled until a top chamber exists.
        assertTrue(fx(() -> builder.componentMenuButtonBottom.isDisabled()));
        // Their panes are built in a locale that writes numbers with a decimal comma.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            press(builder, "addChamberButton1");
            press(builder, "addChamberWithPistonButton2");
        } finally {
            // Restored in finally so that a failing press cannot leave the German locale in place
            // for later tests.
            Locale.setDefault(locale);
        }
        Chamber top = get(builder, "chamber1");
        Chamber bottom = get(builder, "chamber2");
        assertTrue(bottom instanceof ChamberWithPiston);
        // The bottom chamber lies wholly below the top one: its y is beyond the top chamber's y
        // plus its height.
        assertTrue(bottom.getY() > top.getY() + top.getH());
        assertNotNull(node(builder, "Chamber 2", "tfPistonPressure"));
        // Without custom depth a volume is width x width x height, below the piston for a piston chamber.
        double width = number(builder, "Chamber 1", "tfWidth");
        // For example, a width of 0.1 and a height of 0.2 give 0.1 * 0.1 * 0.2 = 0.002.
        assertEquals(width * width * number(builder, "Chamber 1", "tfHeight"), number(builder, "Chamber 1", "tfVolume"), 1e-9);
        width = number(builder, "Chamber 2", "tfWidth");
        // The piston chamber's volume uses the piston position in place of the height.
        assertEquals(width * width * number(builder, "Chamber 2", "tfPistonYCoordinate"), number(builder, "Chamber 2", "tfVolumePiston"), 1e-9);
        press(builder, "addSimplePistonButton");
        assertNotNull(get(builder, "connector"));
        assertNotNull(node(builder, "Connector", "tfPermeability"));
        // After one connector exists, its add button is disabled.
        assertTrue(fx(() -> ((Node) get(builder, "addSimplePistonButton")).isDisabled()), "one connector at most");
        assertTrue(builder.checkGlobalLegality());
    }

    @Test
    void emitterIsPlacedInTheChamberWithItsOwnTab() throws Exception {
        ExperimentBuilder builder = startBuilder();
        // A 1D chamber takes one emitter; a new project takes emitters again.
        press(builder, "addChamber1DButton1");
        press(builder, "addParticleEmitterButton");
        fx(() -> builder.menuItemNewProject.fire());
        press(builder, "addChamberButton1");
        press(builder, "addParticleEmitterButton");
        // The unchecked cast is what get returns for the emitters list.
        ParticleEmitter emitter = ((List<ParticleEmitter>) get(builder, "particleEmitters")).get(0);
        Chamber chamber = get(builder, "chamber1");
        assertTrue(fx(() -> builder.canvas.getChildren().contains(emitter)));
        // The emitter's top-left point lies right of and below the chamber's top-left point.
        assertTrue(emitter.getX() > chamber.getX() && emitter.getY() > chamber.getY());
        assertNotNull(node(builder, "Particle emitter 1", "tfMoleNumber"));
    }

    @Test
    void propertyValuesReachThePartsAndAWrongValueIsMarked() throws Exception {
        ExperimentBuilder builder = startBuilder();
        press(builder, "addChamberWithPistonButton1");
        press(builder, "addParticleEmitterButton");
        ChamberWithPiston chamber = get(builder, "chamber1");
        // A negative temperature marks the tab; the check looks for the red colour 255, 0, 0 in
        // the tab style.
        type(builder, "Chamber 1", "tfTemperature", "-5");
        assertTrue(fx(() -> tab(builder, "Chamber 1").getStyle().contains("255, 0, 0")), "tab marked red");
        // Valid values for both fields clear the mark and reach the chamber's own properties.
        type(builder, "Chamber 1", "tfTemperature", "350");
        type(builder, "Chamber 1", "tfPistonMass", "5");
        assertFalse(fx(() -> tab(builder, "Chamber 1").getStyle().contains("255, 0, 0")));
        assertEquals(350, chamber.temperatureProperty().get(), 1e-9);
        assertEquals(5, chamber.pistonMassProperty().get(), 1e-9);
        // The checkbox is set directly rather than clicked, and the chamber's property still
        // follows it.
        fx(() -> ((CheckBox) node(builder, "Chamber 1", "cbHeatingOn")).setSelected(true));
        assertTrue(chamber.heatingOnProperty().get());
        ParticleEmitter emitter = ((List<ParticleEmitter>) get(builder, "particleEmitters")).get(0);
        type(builder, "Particle emitter 1", "tfTemperature", "500");
        assertEquals(500, emitter.temperatureProperty().get(), 1e-9);
        type(builder, "Particle emitter 1", "tfMoleNumber", "0");
        // Zero moles leaves the emitter tab unmarked.
        assertFalse(fx(() -> tab(builder, "Particle emitter 1").getStyle().contains("255, 0, 0")), "0 mol is allowed");
    }

    @Test
    void mouseMovesAndResizesPartsZoomsAndDeleteRemoves() throws Exception {
        ExperimentBuilder builder = startBuilder();
        press(builder, "addChamberWithPistonButton1");
        ChamberWithPiston chamber = get(builder, "chamber1");
        select(builder, chamber);
        double x = chamber.getX();
        double y = chamber.getY();
        ButtonMouseDrag center = get(chamber, "dragButtonCenter");
        // Drags go in whole grid cells (0.01 m, 6 px at 100%), so the part follows exactly.
        drag(builder, center.getChildrenUnmodifiable().get(1), x + chamber.getW() / 2, y + chamber.getH() / 2, 36, 72);
        assertEquals(x + 36, chamber.getX(), 1e-6);
        assertEquals(y + 72, chamber.getY(), 1e-6);
        ButtonMouseDrag corner = get(chamber, "dragButtonBottomRight");
        double width = chamber.getW();
        // Dragging the bottom-right handle 60 px, which is 10 cells, widens the chamber by exactly
        // 60.
        drag(builder, corner.getChildrenUnmodifiable().get(1), chamber.getX() + width, chamber.getY() + chamber.getH(), 60, 0);
        assertEquals(width + 60, chamber.getW(), 1e-6);
        ButtonMouseDrag piston = get(chamber, "dragButtonPiston");
        double pistonY = chamber.pistonYProperty().get();
        // Dragging the piston handle 30 px, or 5 cells, moves the piston by exactly that much.
        drag(builder, piston.getChildrenUnmodifiable().get(1), chamber.getX() + chamber.getW() / 4, pistonY, 0, 30);
        assertEquals(pistonY + 30, chamber.pistonYProperty().get(), 1e-6);

        width = chamber.getW();
        // One press of ADD with the flag set doubles the zoom from 100% to 200%, and the chamber's
        // width in pixels doubles with it.
        key(builder, KeyCode.ADD, true);
        assertEquals("200.0", fx(() -> builder.zoomValue.getValue()));
        assertEquals(2 * width, chamber.getW(), 1e-6);
        fx(() -> {
            // The canvas reaches one zoomed wall thickness past the chamber.
            assertEquals(Math.max(builder.scrollPaneOfCanvas.getViewportBounds().getWidth(), chamber.getX() + chamber.getW() + 24), builder.canvas.getMinWidth(), 1e-6);
            assertEquals(Math.max(builder.scrollPaneOfCanvas.getViewportBounds().getHeight(), chamber.getY() + chamber.getH() + 24), builder.canvas.getMinHeight(), 1e-6);
        });

        // Delete removes the chamber that was selected earlier in this test.
        key(builder, KeyCode.DELETE, false);
        assertNull(get(builder, "chamber1"));
        assertFalse(fx(() -> builder.canvas.getChildren().contains(chamber)));
    }

    @Test
    void sceneValuesAreTakenFromTheSceneTab() throws Exception {
        ExperimentBuilder builder = startBuilder();
        type(builder, "Scene", "tfTimeStep", "0.00002");
        type(builder, "Scene", "tfParticlesPerMole", "5000");
        type(builder, "Scene", "tfSnapshotInterval", "0.002");
        type(builder, "Scene", "tfHeatBathSize", "300");
        fx(() -> builder.sceneProperties.taComment.setText("a comment"));
        SceneProperties scene = builder.sceneProperties;
        // The state holds the time step and snapshot interval as doubles, and the per-mole and
        // heat-bath counts as Integer values equal to the typed numbers.
        assertEquals(0.00002, (double) scene.getState().get("property_time_step"), 1e-12);
        assertEquals(5000, scene.getState().get("particles_per_mole"));
        assertEquals(0.002, (double) scene.getState().get("snapshot_interval_seconds"), 1e-12);
        assertEquals(300, scene.getState().get("heat_bath_size"));
        // None of the four typed values sets the scene's error flag.
        assertFalse(scene.error.get());
    }

    @Test
    void particleTypesAndReactionsAreAddedAndRemovedInTheParticlesTab() throws Exception {
        ExperimentBuilder builder = startBuilder();
        var particles = builder.particlesProperties;
        // A new project starts with exactly one particle type.
        assertEquals(1, particles.particleTypesList.size());
        fx(() -> ((Button) node(builder, "Particles", "buttonAddParticleType")).fire());
        assertEquals(2, particles.particleTypesList.size());
        // The added type gets a name that differs from the first one.
        assertFalse(particles.particleTypesList.get(0).getState().get("particle_name").equals(particles.particleTypesList.get(1).getState().get("particle_name")));
        for (int n = 0; n < 3; n++) {
            fx(() -> ((Button) node(builder, "Particles", "buttonAddReaction")).fire());
        }
        assertEquals(3, particles.reactionsList.size());
        assertTrue(fx(() -> tab(builder, "Particles").getStyle().contains("255, 0, 0")), "a new reaction has no reactants yet");
        // Each reaction carries one stoichiometry entry per particle type, so 2 types give 2
        // entries.
        assertEquals(2, ((List<?>) get(particles.reactionsList.get(0), "stoichiometryList")).size());
        type(builder, "Particles", "tfParticleExchangeRate", "5");
        // The exchange rate typed in the Particles tab is kept as r_mix.
        assertEquals(5.0, (double) particles.getState().get("r_mix"), 1e-9);
        fx(() -> {
            javafx.scene.control.TableView<?> table = node(builder, "Particles", "tvParticleTypes");
            // Selecting row 1 removes the second type, and every reaction's stoichiometry list
            // shrinks to 1 entry.
            table.getSelectionModel().select(1);
            ((Button) node(builder, "Particles", "buttonRemoveParticleType")).fire();
        });
        assertEquals(1, particles.particleTypesList.size());
        assertEquals(1, ((List<?>) get(particles.reactionsList.get(0), "stoichiometryList")).size());
        fx(() -> {
            javafx.scene.control.TreeView<?> tree = node(builder, "Particles", "ttvReactions");
            // Selecting every reaction removes all 3 in one press, which also clears the red mark.
            tree.getSelectionModel().selectAll();
            ((Button) node(builder, "Particles", "buttonRemoveReaction")).fire();
        });
        assertEquals(0, particles.reactionsList.size());
        assertFalse(fx(() -> tab(builder, "Particles").getStyle().contains("255, 0, 0")), "no invalid reaction is left");
    }

    @Test
    void stagesAreAddedRenamedSelectedAndRemovedWithTheirOwnValues() throws Exception {
        ExperimentBuilder builder = startBuilder();
        press(builder, "addChamberWithPistonButton1");
        ChamberWithPiston chamber = get(builder, "chamber1");
        fx(() -> builder.timeViewer.addStageButton.fire());
        assertNotNull(tab(builder, "Stage 2"));
        // With a second stage present, the piston field's label reads as the position from the
        // bottom.
        assertEquals("Piston position from bottom [m]", fx(() -> ((Label) node(builder, "Chamber 1", "labelPistonYCoordinate")).getText()));
        type(builder, "Stage 2", "tfName", "Heating");
        type(builder, "Stage 2", "tfDuration", "0.3");
        // The temperature is typed while Stage 2 is current, so it belongs to stage 2 only.
        type(builder, "Chamber 1", "tfTemperature", "400");
        StageButton first = stageButton(builder, 1);
        StageButton second = stageButton(builder, 2);
        assertEquals("Heating", second.stage.get());
        // Clicking the first stage button brings back stage 1's values, where the temperature is
        // still 300.
        click(first);
        assertNotNull(tab(builder, "Stage 1"));
        assertEquals(300, chamber.temperatureProperty().get(), 1e-9, "stage 1 keeps its own temperature");
        assertTrue(first.selected.get() && !second.selected.get());
        // Closing the second stage removes its button and leaves exactly one stage.
        fx(() -> second.buttonClose.fire());
        assertNull(stageButton(builder, 2));
        assertEquals(1, fx(() -> builder.timeViewer.stagesPane.getChildren().stream().filter(StageButton.class::isInstance).count()));
    }

    @Test
    void savedExperimentOpensAgainAsItWas(@TempDir Path dir) throws Exception {
        ExperimentBuilder builder = startBuilder();
        press(builder, "addChamberWithPistonButton1");
        press(builder, "addParticleEmitterButton");
        press(builder, "addParticleEmitterButton");
        // Removing emitter 1 leaves emitter 2, whose number the reload later continues from.
        List<ParticleEmitter> emitters = get(builder, "particleEmitters");
        fx(() -> emitters.get(0).buttonClose.fire());
        waitFor("emitter 1 to go", () -> emitters.size() == 1, 5);
        fx(() -> builder.timeViewer.addStageButton.fire());
        type(builder, "Chamber 1", "tfTemperature", "420");
        type(builder, "Chamber 1", "tfPistonPressure", "3000");
        fx(() -> builder.sceneProperties.taComment.setText("Task: compress the gas"));
        File first = dir.resolve("experiment.etd").toFile();
        // The builder writes to whatever file is set in builder.file when Save Project fires.
        builder.file = first;
        fx(() -> builder.menuItemSaveProject.fire());

        // A new project returns to the starting tabs, with no chamber and no second stage.
        fx(() -> builder.menuItemNewProject.fire());
        assertNull(get(builder, "chamber1"));
        assertNull(stageButton(builder, 2));
        assertEquals(List.of("Scene", "Particles", "", "Stage 1"), fx(() -> builder.propertiesTabPane.getTabs().stream().map(t -> t.getText()).collect(Collectors.toList())));

        fx(() -> builder.loadFromTxt(first));
        ChamberWithPiston chamber = get(builder, "chamber1");
        assertEquals(1, ((List<?>) get(builder, "particleEmitters")).size());
        assertNotNull(stageButton(builder, 2));
        assertEquals("Task: compress the gas", fx(() -> builder.sceneProperties.taComment.getText()));
        // Save As on Linux adds no extension.
        File second = dir.resolve("again").toFile();
        builder.file = second;
        fx(() -> builder.menuItemSaveProject.fire());
        // The two saves match line for line once the ### header lines, which name the file and the
        // time, are dropped.
        assertEquals(body(first), body(second));
        // The stage 2 values typed before saving come back after loading.
        click(stageButton(builder, 2));
        assertEquals(420, chamber.temperatureProperty().get(), 1e-9);
        assertEquals(3000, chamber.pistonPressureProperty().get(), 1e-9);
        // The next emitter is numbered 3 because the loaded emitter was number 2.
        press(builder, "addParticleEmitterButton");
        click(stageButton(builder, 1));
        assertNotNull(tab(builder, "Particle emitter 3"), "numbered after the loaded emitter 2");

        // An opened .vtl is saved as .etd, with the viewer setups it holds.
        File vtl = dir.resolve("old.vtl").toFile();
        // A one-line .vtl file holding a single viewer setup line.
        Files.writeString(vtl.toPath(), "#GraphViewerSetup ::: null ::: null ::: null ::: null ::: null ::: null\n");
        builder.file = vtl;
        fx(() -> builder.menuItemSaveProject.fire());
        // Saving old.vtl writes old.etd beside it, and the setup line is carried over.
        assertTrue(Files.readString(dir.resolve("old.etd")).contains("#GraphViewerSetup ::: "));

        // A save into a missing folder says so and leaves the builder's file as it was.
        File lost = dir.resolve("missing").resolve("lost.vtl").toFile();
        builder.file = lost;
        fx(() -> builder.menuItemSaveProject.fire());
        // The failed save is detected by a dialog window whose content text begins with the saving
        // error.
        waitFor("the error", () -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot() instanceof DialogPane
                && ((DialogPane) w.getScene().getRoot()).getContentText().startsWith("The experiment could not be saved")), 10);
        forgetPrintedErrors();
        // The builder's file is still the missing one after the failure.
        assertEquals(lost, builder.file);
    }

    @Test
    void runShowsTheErrorPopupWhenIncompleteAndOpensAViewerOtherwise() throws Exception {
        ExperimentBuilder builder = startBuilder();
        // An empty experiment cannot run: the error popup opens, its close button hides it and no
        // viewer is created.
        fx(() -> builder.buttonRunProject.fire());
        Stage popup = window(": error message");
        assertNotNull(popup);
        fx(() -> ((Button) popup.getScene().lookup("#buttonErrorClose")).fire());
        assertFalse(fx(popup::isShowing));
        assertTrue(VTLUtilsSettings.viewerList.isEmpty());

        press(builder, "addChamberButton1");
        press(builder, "addParticleEmitterButton");
        // With a chamber and an emitter in place, a viewer opens within 20 seconds.
        fx(() -> builder.menuItemRunExperiment.fire());
        waitFor("a viewer", () -> VTLUtilsSettings.viewerList.size() == 1, 20);
        // The experiment file that the run carries holds the particles once.
        String saved = (String) VTLUtilsSettings.viewerList.get(0).getExperimentDefinition().get("namespace_properties", "properties_global", "save_file");
        // The first and last positions of the tag agree, so the saved file holds it at most once.
        assertEquals(saved.indexOf("<ParticleProperties>"), saved.lastIndexOf("<ParticleProperties>"));
        vtl2.backend.core.SnapshotCollector snapshots = get(VTLUtilsSettings.viewerList.get(0), "snapshotCollector");
        // The viewer must collect more than 3 snapshots within 30 seconds.
        waitFor("snapshots", () -> snapshots.getNumSnapshots() > 3, 30);
    }

    @Test
    void aboutOpensAndClosingAsksFirst() throws Exception {
        ExperimentBuilder builder = startBuilder();
        // The window count before About is opened, to show that exactly one window is added.
        int windows = fx(() -> Window.getWindows().size());
        fx(() -> builder.menuItemAbout.fire());
        assertEquals(windows + 1, fx(() -> Window.getWindows().size()));
        assertTrue(fx(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot().lookupAll(".label").stream().anyMatch(l -> "The new way to learn thermodynamics.".equals(((Label) l).getText())))));

        // The close request is posted with runLater and the confirmation dialog is awaited.
        Platform.runLater(() -> builder.stage.fireEvent(new WindowEvent(builder.stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        waitFor("the confirmation", () -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot() instanceof DialogPane), 10);
        fx(() -> {
            DialogPane dialog = (DialogPane) Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane).findFirst().get().getScene().getRoot();
            ((Button) dialog.lookupButton(ButtonType.NO)).fire();
        });
        waitFor("the confirmation to close", () -> Window.getWindows().stream().noneMatch(w -> w.getScene().getRoot() instanceof DialogPane), 10);
        assertTrue(fx(() -> builder.stage.isShowing()), "No keeps the builder open");
    }

    /**
     * A click on a wall of the chamber selects it, which shows and enables its handles.
     */
    static void select(ExperimentBuilder builder, Chamber chamber) throws Exception {
        // The first child of the chamber's first WallHeater child, which the clicks below hit as a
        // wall.
        Node wall = fx(() -> ((javafx.scene.Parent) chamber.getChildrenUnmodifiable().stream().filter(n -> n instanceof WallHeater).findFirst().get()).getChildrenUnmodifiable().get(0));
        // A press and then a click, 3 px left of the chamber's x and 50 px below its top, select
        // it.
        mouse(builder, MouseEvent.MOUSE_PRESSED, wall, chamber.getX() - 3, chamber.getY() + 50, false);
        mouse(builder, MouseEvent.MOUSE_CLICKED, wall, chamber.getX() - 3, chamber.getY() + 50, false);
        assertTrue(chamber.isSelected());
    }

    static double number(ExperimentBuilder builder, String tabText, String fieldId) throws Exception {
        // Double.parseDouble accepts only a dot as the decimal separator, so a field showing a
        // decimal comma would throw here.
        return Double.parseDouble(fx(() -> ((TextField) node(builder, tabText, fieldId)).getText()));
    }

    /**
     * The file without its header lines, which name the file and the time it was written.
     */
    static List<String> body(File file) throws Exception {
        // Lines starting with ### are dropped, so two files saved from the same experiment compare
        // equal.
        return Files.readAllLines(file.toPath()).stream().filter(l -> !l.startsWith("###")).collect(Collectors.toList());
    }
}
