package vtl2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import vtl2.backend.ui_controllers.windows.builder.ExperimentBuilder;
import vtl2.backend.ui_controllers.windows.viewer.ExperimentViewer;
import vtl2.backend.utils.VTLUtilsSettings;

/**
 * Base of the window tests: starts the JavaFX toolkit once (under Xvfb in CI), runs code on its
 * thread, and fails a test whose run printed a stack trace, since the program catches and prints
 * most of its failures.
 */
public abstract class FxTest {

    /**
     * The real stderr, captured once. Each test echoes to it and restores it afterwards.
     */
    private static final PrintStream ERR = System.err;
    private final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    @BeforeAll
    static void startToolkit() {
        try {
            // The toolkit starts only once per JVM, so later test classes land in the catch.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test class
        }
        // Otherwise hiding the last window after a test would end the toolkit, and later fx calls
        // would wait until they time out.
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void recordErrors() {
        // Autoflush sends every printed line into the buffer before the check runs.
        System.setErr(new PrintStream(new TeeStream(ERR, errors), true));
    }

    @AfterEach
    void closeWindowsAndCheckErrors() throws Exception {
        fx(() -> {
            for (ExperimentViewer viewer : VTLUtilsSettings.viewerList) {
                viewer.shutdown(false);
            }
            // The windows are copied first, because hiding a window changes the live window list.
            for (Window window : Window.getWindows().toArray(new Window[0])) {
                window.hide();
            }
            // The shared static state is cleared so the next test starts with no builder or
            // viewers.
            VTLUtilsSettings.viewerList.clear();
            VTLUtilsSettings.builder = null;
        });
        // Stderr is restored before the assertion, so a failing test does not leave it redirected.
        System.setErr(ERR);
        // Any printed text containing "Exception" fails the test, not only full stack traces.
        assertTrue(!errors.toString().contains("Exception"), "no stack trace printed:\n" + errors);
    }

    /**
     * For a test that provokes a failure which the program prints: forgets what was printed so far.
     */
    protected void forgetPrintedErrors() {
        errors.reset();
    }

    /**
     * Runs the code on the JavaFX thread and waits for it, passing on what it throws.
     */
    public static <T> T fx(Callable<T> code) throws Exception {
        // The code runs inline here, because waiting on the FX thread for a task queued to that
        // same thread would never finish.
        if (Platform.isFxApplicationThread()) {
            return code.call();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(code.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // After 60 s this throws TimeoutException. An exception thrown by the code arrives wrapped
        // in an ExecutionException.
        return result.get(60, TimeUnit.SECONDS);
    }

    public static void fx(ThrowingRunnable code) throws Exception {
        fx(() -> {
            code.run();
            return null;
        });
    }

    /**
     * Waits, letting the JavaFX thread work, until the condition (checked on that thread) holds.
     */
    public static void waitFor(String what, BooleanSupplier condition, long seconds) throws Exception {
        // The condition is polled every 100 ms, so a 5 s limit gives about 50 checks.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!fx(condition::getAsBoolean)) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    /**
     * Starts the builder window as a user does, through Main_builder.start.
     */
    public static ExperimentBuilder startBuilder() throws Exception {
        return fx(() -> {
            Main_builder main = new Main_builder();
            main.start(new Stage());
            return main.controller;
        });
    }

    /**
     * The shown window whose title holds the given text.
     */
    public static Stage window(String titlePart) throws Exception {
        return fx(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof Stage && ((Stage) window).getTitle() != null && ((Stage) window).getTitle().contains(titlePart)) {
                    return (Stage) window;
                }
            }
            return null;
        });
    }

    /**
     * Answers the next native file dialog as a user does: once it is shown, focuses it, types the
     * path and presses Enter (xdotool, from Debian's package of that name). Start it before the
     * action that opens the dialog.
     */
    public static CompletableFuture<Void> answerFileDialog(File file) throws Exception {
        // The window list is taken before the action, so the dialog is the one new window.
        List<String> before = visibleWindows();
        return CompletableFuture.runAsync(() -> {
            try {
                long end = System.currentTimeMillis() + 30000;
                String dialog = null;
                while (dialog == null && System.currentTimeMillis() < end) {
                    Thread.sleep(200);
                    for (String window : visibleWindows()) {
                        String geometry = xdotool("getwindowgeometry", window);
                        java.util.regex.Matcher size = java.util.regex.Pattern.compile("Geometry: (\\d+)x(\\d+)").matcher(geometry);
                        // Only new windows larger than 300x200 pixels count, which passes over
                        // small windows that open alongside the dialog.
                        if (!before.contains(window) && size.find() && Integer.parseInt(size.group(1)) > 300 && Integer.parseInt(size.group(2)) > 200) {
                            dialog = window;
                        }
                    }
                }
                if (dialog == null) {
                    throw new IllegalStateException("no file dialog opened");
                }
                Thread.sleep(500);
                xdotool("windowfocus", "--sync", dialog);
                xdotool("type", "--delay", "20", file.getAbsolutePath());
                Thread.sleep(300);
                xdotool("key", "Return");
            } catch (Exception e) {
                // The failure reaches the caller when it joins the returned future.
                throw new RuntimeException(e);
            }
        });
    }

    private static List<String> visibleWindows() throws Exception {
        return List.of(xdotool("search", "--onlyvisible", "--name", "").split("\\s+"));
    }

    private static String xdotool(String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(args));
        // Stderr is merged into the text, and the output is read to its end before waitFor, so a
        // full pipe cannot stall the process.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out.trim();
    }

    /**
     * Reads a field, also a private one of a superclass.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object object, String name) throws Exception {
        // The search walks up from the runtime class. The first match wins, so a subclass field
        // hides a superclass field of the same name.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                // The cast is unchecked: a wrong T fails at the caller with a ClassCastException.
                return (T) field.get(object);
            } catch (NoSuchFieldException notHere) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    /**
     * Every write goes both to the real stderr and to the buffer, so output stays visible while it
     * is checked.
     */
    private static final class TeeStream extends java.io.OutputStream {
        private final PrintStream first;
        private final ByteArrayOutputStream second;

        TeeStream(PrintStream first, ByteArrayOutputStream second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public void write(int b) {
            first.write(b);
            second.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            first.write(b, off, len);
            second.write(b, off, len);
        }
    }
}
