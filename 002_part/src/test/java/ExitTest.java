import org.junit.Test;

import harness.Emulator;

/** Releasing key -11 (the clear key) on the language screen ends the MIDlet. */
public class ExitTest {

    @Test
    public void clearKeyOnTheLanguageScreenEndsTheMidlet() throws Exception {
        Life.start();
        Life.waitForState(31);
        Life.tap(-11);
        Emulator.waitFor("the MIDlet ends", 5000, () -> !((Boolean) Life.get("running")).booleanValue());
    }
}
