package talrivio;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Base of the tests: drives the updater's windows as a user would, and traps the System.exit
 * that ends each of its paths. Each test class runs in a JVM of its own (see pom.xml).
 */
public abstract class DialogDriver {

    private static volatile Integer exitStatus;

    /** Thrown in place of leaving the JVM; the thread that called System.exit ends quietly. */
    private static class ExitTrapped extends SecurityException {
    }

    @BeforeClass
    @SuppressWarnings("removal")
    public static void trapExit() {
        // An ExitTrapped ends the thread that called System.exit, often the event dispatch thread,
        // without a stack trace; any other uncaught exception still prints.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (!(e instanceof ExitTrapped)) {
                e.printStackTrace();
            }
        });
        System.setSecurityManager(new SecurityManager() {
            // Every permission is granted, so only exits are stopped, and releaseExit may remove
            // this manager again.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // The status is stored before the throw so that awaitExit can see it.
                exitStatus = status;
                throw new ExitTrapped();
            }
        });
    }

    @Before
    public void forgetExit() {
        // Cleared before each test, so an earlier exit cannot satisfy awaitExit.
        exitStatus = null;
    }

    @AfterClass
    @SuppressWarnings("removal")
    public static void releaseExit() {
        System.setSecurityManager(null);
    }

    static void await(String what, BooleanSupplier condition, int seconds) throws InterruptedException {
        // The seconds are widened to long first: 3 * 1_000_000_000 as an int would overflow
        // Integer.MAX_VALUE (2,147,483,647).
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        // The condition is polled every 10 ms on the test thread, not the event dispatch thread.
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static void awaitExit() throws InterruptedException {
        await("System.exit", () -> exitStatus != null, 5);
        // Any status other than 0 fails the test.
        assertEquals(0, exitStatus.intValue());
    }

    /** Starts the updater as its main() does and waits until it shows the stand-in's version. */
    static void openWithDevice() throws InterruptedException {
        TalriVio.main(new String[0]);
        await("the device's version", () -> shows("Current Version: Ver. 1.05"), 10);
    }

    /** The showing components of a type, in all windows. */
    static <T extends Component> List<T> find(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            collect(window, type, found);
        }
        return found;
    }

    private static <T extends Component> void collect(Component component, Class<T> type, List<T> found) {
        // A hidden component and everything inside it are skipped, so a removed progress bar
        // counts as gone.
        if (!component.isShowing()) {
            return;
        }
        if (type.isInstance(component)) {
            found.add(type.cast(component));
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                collect(child, type, found);
            }
        }
    }

    /** A label with this text, or a message box that holds it, is showing. */
    static boolean shows(String text) {
        // A label must match the whole text, but a message box only needs to contain it.
        return find(JLabel.class).stream().anyMatch(label -> text.equals(label.getText()))
                || find(JOptionPane.class).stream().anyMatch(pane -> String.valueOf(pane.getMessage()).contains(text));
    }

    static AbstractButton button(String text) {
        return find(AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElse(null);
    }

    static void click(String text) throws InterruptedException {
        await("the button " + text, () -> button(text) != null, 5);
        AbstractButton button = button(text);
        // The click is queued and this returns at once; callers wait for its effect.
        EventQueue.invokeLater(button::doClick);
    }
}
