package quadrapop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static quadrapop.Game.*;

import java.util.Locale;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import harness.Emulator;

/** A game left in progress is saved at exit and offered again at the next start. */
public class ResumeTest {

    @Test
    public void q11TheGameInProgressIsSavedAtExitAndResumed() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        start(System.getProperty("suite.jad").replace(".jad", ".jar")); // from the JAR alone, as a phone may install it
        waitScreen(MAIN_MENU);
        choose(25);
        Emulator.waitFor("play", 3000, () -> (Boolean) get("inGame"));
        moveTo(0);
        keys(LEAVE);
        waitScreen(MAIN_MENU);
        int frame = ((Integer) Emulator.get(get("cursorA"), "frame")).intValue();
        int y = ((Integer) Emulator.call(get("cursorA"), "getY")).intValue();
        keys(RIGHT_SOFT);

        // The emulator's launcher comes back; its Start command starts the suite afresh.
        final MIDlet first = midlet;
        Emulator.waitFor("the launcher", 5000, () -> MIDletBridge.getCurrentMIDlet() != first);
        Emulator.waitFor("the launcher's list", 5000, () -> Emulator.current() instanceof javax.microedition.lcdui.List);
        Emulator.command("Start");
        Emulator.waitFor("the second start", 10000,
                () -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("eltanor.QuadraPop"));
        bind(MIDletBridge.getCurrentMIDlet());
        assertNotSame(first.getClass(), q);
        Emulator.waitFor("the splash", 5000, () -> Emulator.current() == get("canvas"));
        keys(LEFT); // a key on the splash skips only what comes after loading
        waitScreen(MAIN_MENU);
        assertEquals("Continue", get("selectedItem"));
        keys(SELECT);
        Emulator.waitFor("play", 3000, () -> (Boolean) get("inGame"));
        assertEquals(0, column(get("cursorA")));
        assertEquals(frame, ((Integer) Emulator.get(get("cursorA"), "frame")).intValue());
        assertEquals(y, ((Integer) Emulator.call(get("cursorA"), "getY")).intValue(), 1);
    }
}
