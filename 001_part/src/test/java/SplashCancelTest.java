/*
 * Starts the clock, cancels on the splash, and checks that the launcher is still current once
 * loading has had time to finish, and that the clock's record store is empty.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

import harness.Emulator;

/** Cancel on the splash leaves for the host's launcher at once, and nothing is saved. */
public class SplashCancelTest {

    @Test
    public void cancelOnTheSplashExitsWithoutSaving() throws Exception {
        Clock.start();
        assertEquals("GlobeSplashCanvas", Emulator.current().getClass().getName());
        Emulator.command("Cancel");
        Emulator.waitFor("the launcher", 3000, () -> MIDletBridge.getCurrentMIDlet() != Clock.midlet);
        // The pause gives loading time to finish, so a late switch to the clock screen would be
        // caught.
        Thread.sleep(1500);
        assertEquals("loading went on but showed nothing", "org.microemu.app.launcher.Launcher",
                MIDletBridge.getCurrentMIDlet().getClass().getName());
        assertEquals(0, MIDletBridge.getRecordStoreManager().openRecordStore("wc3d200", true).getNumRecords());
    }
}
