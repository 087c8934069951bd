/*
 * Runs one session through the in-game menu. start opens the main menu and queues three entries
 * through addSchedule. It then calls pushScreen for state 13 on the display's event thread through
 * callSerially and waits until state 13 is on top. The tests run in name order and share that
 * state. Each test goes back to state 13 with back(), n16 leaves the bank at 1 for later tests,
 * and n26 ends the MIDlet, so it has to come last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Emulator;

/**
 * The in-game menu, messages, tasks, options, help and exit: one run, in order.
 * Play is reached by pushing state 13 through the game's own pushScreen, on the display's event
 * thread, over the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * The key code that closes a screen and returns to the one below it.
     */
    static final int BACK = -7;

    /** Story text 8:0, 8:1, 8:2 (bank 8 starts at id 524288). */
    static final int TEXT0 = 524288;

    @BeforeClass
    public static void start() throws Exception {
        Life.toMainMenu();
        // Two messages (persons 1 and 2) and a task of person 3 (owner 6), oldest first.
        schedule(TEXT0, 1, -1);
        schedule(TEXT0 + 1, 2, -1);
        schedule(TEXT0 + 2, 3, 6);
        final Object game = Life.get("instance");
        // callSerially runs pushScreen on the event thread instead of the test thread, which holds
        // no display lock.
        Emulator.display().getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    Emulator.call(game, "pushScreen", Integer.valueOf(13), null);
                } catch (Exception e) {
                    // run() cannot throw checked exceptions, so a failure is rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }
        });
        Life.waitForState(13);
    }

    static void schedule(int text, int person, int owner) throws Exception {
        Life.call("addSchedule", Integer.valueOf(text), Integer.valueOf(person), Integer.valueOf(-1), Integer.valueOf(owner), null);
    }

    static int integer(String field) throws Exception {
        return ((Number) Life.get(field)).intValue();
    }

    /** Moves the in-game menu's cursor to entry row and opens it. */
    static void open(int row, int state) throws Exception {
        // Only moves down; the cursor must already be at or above row, otherwise no tap happens
        // and the assertion fails.
        for (int i = integer("menuIndex"); i < row; i++) {
            Life.tap(Life.DOWN);
        }
        assertEquals(row, integer("menuIndex"));
        Life.tap(Life.SELECT);
        Life.waitForState(state);
        // needsRedraw cleared means the new screen has been drawn; state 34, quitting, is exempt
        // because the MIDlet ends there.
        assertFalse("the screen is drawn", state != 34 && ((Boolean) Life.get("needsRedraw")).booleanValue());
    }

    static void back(int state) throws Exception {
        Life.tap(BACK);
        Life.waitForState(state);
    }

    @Test
    public void n12MenuListsTheVisibleSlotsByTheirLabels() throws Exception {
        // Slots 3 and 6 are hidden, so menu rows count the visible entries: row 6 is slot 8, Quit.
        assertArrayEquals(new byte[] { 0, 1, 2, 4, 5, 7, 8 }, (byte[]) Life.get("visibleSlots"));
        String[] labels = (String[]) Life.get("visibleLabels");
        assertEquals("Messages", labels[0]);
        assertEquals("Quit", labels[6]);
        assertFalse("date, money and stats are drawn", ((Boolean) Life.get("needsRedraw")).booleanValue());
    }

    @Test
    public void n13MessagesNewestFirstAndReadPageByPage() throws Exception {
        open(0, 14);
        // The list holds all three entries, the task among them.
        assertEquals(3, integer("listCount"));
        // The list starts on the oldest unread message, the last row.
        assertEquals(2, integer("listSelection"));
        Life.tap(Life.SELECT);
        Life.waitForState(17);
        assertTrue(((String) Life.get("infoText")).startsWith("Story text 8-0."));
        // The first entry's first stat becomes 1 once it is read.
        assertEquals("read", 1, ((short[][]) Life.get("entryStats"))[0][0]);
        assertEquals(0, integer("textOffset"));
        Life.tap(Life.DOWN);
        assertTrue("the next page", integer("textOffset") > 0);
        // After the second page nextOffset is -1, meaning there is no further page.
        assertEquals("8:0 fills two pages", -1, integer("nextOffset"));
        Life.tap(Life.UP);
        assertEquals(0, integer("textOffset"));
        back(14);
        // Up from the last row reaches the row above, which holds the newer 8:1.
        Life.tap(Life.UP);
        Life.tap(Life.SELECT);
        Life.waitForState(17);
        assertTrue(((String) Life.get("infoText")).startsWith("Story text 8-1"));
        back(14);
        back(13);
    }

    @Test
    public void n14TasksListOnlyEntriesWithAnOwner() throws Exception {
        open(1, 15);
        assertEquals(1, integer("listCount"));
        assertEquals(0, integer("listSelection"));
        Life.tap(Life.SELECT);
        Life.waitForState(17);
        assertTrue(((String) Life.get("infoText")).startsWith("Story text 8-2"));
        back(15);
        back(13);
    }

    @Test
    public void n16OptionsSwitchSoundPlaceTunesAndLanguageAndAreSaved() throws Exception {
        // Row 3 opens the options (state 3); compactLayout marks that they were opened from play.
        open(3, 3);
        assertTrue("opened from the game", ((Boolean) Life.get("compactLayout")).booleanValue());
        assertFalse(((Boolean) Life.get("soundEnabled")).booleanValue());
        Life.tap(Life.SELECT);
        assertTrue(((Boolean) Life.get("soundEnabled")).booleanValue());
        // Each select toggles the switch under the cursor: first sound, then, one row down, the
        // place tunes.
        Life.tap(Life.DOWN);
        Life.tap(Life.SELECT);
        assertTrue(((Boolean) Life.get("autoPlay")).booleanValue());
        Life.tap(Life.DOWN);
        Life.tap(Life.SELECT);
        Life.waitForState(31);
        // Down then select chooses the second language, and bank becomes 1.
        Life.tap(Life.DOWN);
        Life.tap(Life.SELECT);
        Life.waitForState(3);
        assertEquals(1, integer("bank"));
        back(13);
        assertEquals("the menu in the new language", "FR Messages", ((String[]) Life.get("visibleLabels"))[0]);
        // Leaving wrote the options record: both switches are read back.
        Life.set("soundEnabled", Boolean.FALSE);
        // Clearing both in memory shows that loadOptions reads them back from the saved record and
        // not from the fields.
        Life.set("autoPlay", Boolean.FALSE);
        Life.call("loadOptions");
        assertTrue(((Boolean) Life.get("soundEnabled")).booleanValue());
        assertTrue(((Boolean) Life.get("autoPlay")).booleanValue());
    }

    @Test
    public void n17HelpScrolls() throws Exception {
        open(4, 4);
        assertNotNull(Life.get("helpText"));
        Life.tap(Life.DOWN);
        assertTrue("the next page", integer("textOffset") > 0);
        back(13);
    }

    @Test
    public void n26QuitEndsTheMidlet() throws Exception {
        // Row 6, Quit, moves to state 34, after which running turns false.
        open(6, 34);
        Emulator.waitFor("the MIDlet ends", 5000, () -> !((Boolean) Life.get("running")).booleanValue());
    }
}
