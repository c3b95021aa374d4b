package unnamed;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.PrintStream;

/**
 * Test run listener (pom.xml): each test starts with the JVM's own System.err. Robolectric creates SVApp anew for
 * every test and Logger.init wraps System.err each time, as a process does once; around each other, the wrappers let
 * an earlier app's thread and the next app's main thread take two streams' locks in opposite orders, and the suite hung.
 */
public class StderrPerTest extends RunListener {
    private static final PrintStream ORIGINAL = System.err;

    @Override
    public void testStarted(Description description) {
        System.setErr(ORIGINAL);
    }
}
