/*
 * Gives builder tests the actions a user takes: pressing component buttons found by field name,
 * typing into property tabs and pressing Enter, firing mouse and key events, pressing Run and
 * finding stage buttons. Each step that touches nodes is passed to the inherited fx helper.
 * Lookups by text or id return null when nothing matches, so callers that chain on the result fail
 * with a NullPointerException.
 */
package vtl2.backend.ui_controllers.windows.builder;

import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;

import vtl2.FxTest;
import vtl2.backend.ui_components.buttons.regularButtons.specialButtons.StageButton;
import vtl2.backend.ui_components.buttons.specialButtons.specialButtons2.ComponentButton;
import vtl2.backend.ui_controllers.windows.viewer.ExperimentViewer;
import vtl2.backend.utils.VTLUtilsSettings;

/**
 * Drives the builder as a user does: tool bar buttons, property fields, mouse and keys.
 */
public abstract class BuilderTestSupport extends FxTest {

    /**
     * Presses one of the builder's component buttons, named by its field (e.g.
     * "addChamberWithPistonButton1", "addSimplePistonButton", "addParticleEmitterButton").
     */
    public static void press(ExperimentBuilder builder, String button) throws Exception {
        // The inherited get reads the builder's field by the given name. The component button is a
        // wrapper, and the inner button is what gets fired.
        ComponentButton componentButton = get(builder, button);
        fx(() -> componentButton.getButton().fire());
    }

    public static Tab tab(ExperimentBuilder builder, String text) throws Exception {
        // Returns the first tab whose text matches exactly, or null. type and node then fail on
        // getContent for a missing tab.
        return fx(() -> builder.propertiesTabPane.getTabs().stream().filter(t -> t.getText().equals(text)).findFirst().orElse(null));
    }

    /**
     * Types a value into a field of a property tab and presses Enter.
     */
    public static void type(ExperimentBuilder builder, String tabText, String fieldId, String text) throws Exception {
        Tab tab = tab(builder, tabText);
        fx(() -> {
            // The id is looked up as a CSS selector inside the tab's content, and the cast assumes
            // that node is a TextField.
            TextField field = (TextField) tab.getContent().lookup("#" + fieldId);
            field.setText(text);
            // The Enter press comes after setText, so any key handler on the field reads the new
            // text.
            Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
    }

    public static <T extends Node> T node(ExperimentBuilder builder, String tabText, String id) throws Exception {
        Tab tab = tab(builder, tabText);
        return fx(() -> {
            // The cast is unchecked, so a wrong T shows up only as a ClassCastException at the
            // caller's assignment.
            @SuppressWarnings("unchecked")
            T found = (T) tab.getContent().lookup("#" + id);
            return found;
        });
    }

    /**
     * A mouse event on the builder's canvas at canvas coordinates, as if it hit the given node.
     */
    public static void mouse(ExperimentBuilder builder, javafx.event.EventType<MouseEvent> type, Node hit, double x, double y, boolean shift) throws Exception {
        fx(() -> {
            // Canvas coordinates are turned into scene coordinates, and the same pair is used as
            // both the scene and the screen position.
            Point2D scene = builder.canvas.localToScene(x, y);
            // The PickResult makes hit the event's picked node, although the event is fired at the
            // canvas, so handlers can tell which part was grabbed.
            Event.fireEvent(builder.canvas, new MouseEvent(type, scene.getX(), scene.getY(), scene.getX(), scene.getY(), MouseButton.PRIMARY, 1,
                    shift, false, false, false, true, false, false, false, false, false, new PickResult(hit, scene.getX(), scene.getY())));
        });
    }

    /**
     * Presses on a node, drags by (dx, dy) in steps of at most 12 px, and releases.
     */
    public static void drag(ExperimentBuilder builder, Node hit, double x, double y, double dx, double dy) throws Exception {
        mouse(builder, MouseEvent.MOUSE_PRESSED, hit, x, y, false);
        // The largest axis sets the count. For dx = 30 it is ceil(2.5) = 3 drags, at 10, 20 and 30
        // px. A zero move gives no drag events, only the press and the release.
        int steps = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)) / 12);
        for (int n = 1; n <= steps; n++) {
            // Step n of steps lands at the fraction n / steps of the move, so the last drag
            // reaches exactly (x + dx, y + dy).
            mouse(builder, MouseEvent.MOUSE_DRAGGED, hit, x + dx * n / steps, y + dy * n / steps, false);
        }
        mouse(builder, MouseEvent.MOUSE_RELEASED, hit, x + dx, y + dy, false);
    }

    public static void key(ExperimentBuilder builder, KeyCode code, boolean control) throws Exception {
        // The key goes to the builder's window, not to a node, and control sets the Ctrl modifier.
        fx(() -> Event.fireEvent(builder.stage, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, control, false, false)));
    }

    /**
     * Presses the builder's Run and returns the viewer it opens.
     */
    public static ExperimentViewer run(ExperimentBuilder builder) throws Exception {
        // The count is taken before Run, and the new viewer is then read at that index. This
        // assumes viewers are only appended to the list.
        int viewers = fx(() -> VTLUtilsSettings.viewerList.size());
        fx(() -> builder.buttonRunProject.fire());
        waitFor("a viewer", () -> VTLUtilsSettings.viewerList.size() == viewers + 1, 20);
        return fx(() -> VTLUtilsSettings.viewerList.get(viewers));
    }

    public static StageButton stageButton(ExperimentBuilder builder, int id) throws Exception {
        // Only StageButton children of the stage pane are searched, matched by stageID, with null
        // when none has that id.
        return fx(() -> builder.timeViewer.stagesPane.getChildren().stream().filter(StageButton.class::isInstance).map(StageButton.class::cast)
                .filter(b -> b.stageID.get() == id).findFirst().orElse(null));
    }

    public static void click(Node node) throws Exception {
        // No pick result is given, so handlers see the node as the event's source and target, at
        // position 0, 0.
        fx(() -> Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null)));
    }

    public static Node child(Parent parent, Class<?> type) {
        // Only the direct children are searched. The first instance of the type is returned, or
        // null.
        return parent.getChildrenUnmodifiable().stream().filter(type::isInstance).findFirst().orElse(null);
    }
}
