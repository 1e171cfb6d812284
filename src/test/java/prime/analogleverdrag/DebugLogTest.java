/*
 * Turns on debug logging for the mod, then checks that a press and a release on a lever write the
 * session start and stop lines to System.err.
 */
package prime.analogleverdrag;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DebugLogTest extends HostTestBase {
    @BeforeAll
    static void boot() throws Exception {
        // Debug logging on for the mod's logger, before the host starts anything that logs.
        System.setProperty("org.slf4j.simpleLogger.log.analogleverdrag", "debug");
        // This static boot hides the base class's boot, so JUnit runs only this one and the host
        // must be started here.
        HostTestBase.boot();
    }

    @Test
    void aSessionWritesItsStartAndStopLines() {
        place("create:analog_lever", 0);
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The old stream is restored in finally, so a failing press cannot leave System.err
        // redirected for the tests that follow.
        System.setErr(new PrintStream(captured, true));
        try {
            press();
            release();
        } finally {
            System.setErr(err);
        }
        String log = captured.toString();
        assertTrue(log.contains("[ALD-DEBUG] DRAG START source=InputEvent.MouseButton.Pre PRESS"), log);
        assertTrue(log.contains("[ALD-DEBUG] DRAG STOP reason=Use mouse button release event"), log);
    }
}
