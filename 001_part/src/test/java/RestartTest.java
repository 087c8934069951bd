/*
 * Sets a language, the hour mode, a favourite and a zone's DST switch in a fresh session, saves
 * and exits with key -11, then reads the record store directly and starts again from the launcher
 * to check each value came back. A second round clears every zone's DST switch, so the zone record
 * is written with no bytes, and checks that the city record after it is still read.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import harness.Emulator;

/** Save and exit on key -11 writes the five settings records, and the next start restores them. */
public class RestartTest {

    @Test
    public void saveAndExitThenTheNextStartRestoresTheSettings() throws Exception {
        // Row 2 of the first-run list is German. Twelve-hour time, Paris as favourite from the
        // list, and DST off for Paris's zone follow.
        Clock.startAndPick(2);
        Clock.settings(0);
        Emulator.key(Clock.UP);
        Emulator.key(Clock.SELECT);
        Emulator.command(Clock.label("backLabel"));
        Emulator.command(Clock.label("backLabel"));
        Emulator.command(Clock.label("viewLabel"));
        Emulator.key('7');
        Clock.menu(0);
        Clock.settings(1);
        Emulator.key(Clock.DOWN);
        Emulator.key(Clock.DOWN);
        Emulator.key(Clock.SELECT);
        Emulator.command(Clock.label("backLabel"));
        Emulator.command(Clock.label("backLabel"));
        Object city = Clock.city(((Integer) Clock.get("selectedIndex")).intValue());
        assertEquals("Paris", Emulator.get(city, "name"));
        int place = ((Integer) Clock.get("selectedIndex")).intValue();

        Emulator.key(Clock.SAVE_AND_EXIT); // the first release after the menu closes only re-arms
        // After the first press the same MIDlet is still current; only the second one leaves for
        // the launcher.
        assertEquals(Clock.midlet, MIDletBridge.getCurrentMIDlet());
        Emulator.key(Clock.SAVE_AND_EXIT);
        Emulator.waitFor("the launcher", 3000, () -> MIDletBridge.getCurrentMIDlet() != Clock.midlet);

        RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("wc3d200", false);
        // Records 1 to 5 hold, in order: the language row, the hour mode, the favourite as view,
        // nameIndex and tilt, the zone states, and the city states as place and flag, each pair
        // ending in a semicolon.
        assertEquals(5, store.getNumRecords());
        assertEquals("2", new String(store.getRecord(1)));
        assertEquals("1", new String(store.getRecord(2)));
        assertEquals("3;" + Emulator.get(city, "nameIndex") + ";0", new String(store.getRecord(3)));
        assertEquals("0,0;1,0;12,0;24,0;", new String(store.getRecord(4)));
        assertEquals(place + ",0;", new String(store.getRecord(5)));

        // Start in the launcher builds a new MIDlet, so Clock.midlet must be replaced before any
        // field is read.
        Emulator.command("Start");
        Clock.midlet = MIDletBridge.getCurrentMIDlet();
        Clock.shown();
        assertEquals("de-DE", Emulator.get(Clock.midlet, "currentLocale"));
        assertEquals(Boolean.TRUE, Emulator.get(Clock.get("strings"), "twelveHourClock"));
        assertEquals("the favourite's screen", 3, Clock.state());
        assertEquals("Paris", Clock.selectedCity());
        assertEquals(Boolean.TRUE, Emulator.get(Clock.city(place), "dstDisabled"));

        // With no time map state, record 4 is saved empty; the city states after it still come back.
        Object[] maps = (Object[]) Emulator.get(Clock.catalog(), "timeMapIndex");
        for (int i = 0; i < maps.length; i++) {
            Emulator.set(maps[i], "dstDisabled", Boolean.FALSE);
        }
        Emulator.key(Clock.SAVE_AND_EXIT);
        Emulator.waitFor("the launcher", 3000, () -> MIDletBridge.getCurrentMIDlet() != Clock.midlet);
        store = MIDletBridge.getRecordStoreManager().openRecordStore("wc3d200", false);
        assertEquals(0, store.getRecordSize(4));
        Emulator.command("Start");
        Clock.midlet = MIDletBridge.getCurrentMIDlet();
        Clock.shown();
        assertEquals(Boolean.TRUE, Emulator.get(Clock.city(place), "dstDisabled"));
    }
}
