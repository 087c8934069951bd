/*
 * Plays the main-menu jobs one after another in a single emulator run, so every test inherits the
 * board, scores, settings and menu position the one before it left. The fixed name order keeps
 * that chain intact, and each test must finish back in the main menu for the next to start there.
 * The tests reach into the MIDlet's fields through Game's reflective helpers, set up boards by
 * hand, press keys and then poll fields or screen pixels. Renaming or reordering a test can break
 * the tests after it.
 */
package quadrapop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static quadrapop.Game.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Locale;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Emulator;

/**
 * The jobs a user reaches from the main menu, played in one run of the
 * suite in the order of their names; each starts and ends in the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    @BeforeClass
    public static void startSuite() throws Exception {
        // The English default locale matches a shipped language, so the first start skips the
        // language menu that FirstRunLanguageTest covers.
        Locale.setDefault(Locale.ENGLISH);
        start(System.getProperty("suite.jad"));
    }

    @Test
    public void q01StartShowsTheSplashLoadsAndOpensTheMenu() throws Exception {
        // The first test runs straight after start-up, while the splash is still up, before
        // waiting for the menu.
        assertEquals(SPLASH, screen());
        assertEquals("en", get("savedLanguage"));
        Emulator.waitFor("the splash image", 5000, () -> shows(Emulator.screen(), COLOURS[2], 0, 0, 176, 220));
        waitScreen(MAIN_MENU);
        for (int i = 0; i < 6; i++) {
            assertNotNull("sound " + i, sound(i));
        }
        assertTrue((Boolean) Emulator.call(sm, "hasHighScores"));
        assertArrayEquals(new Object[] { null, "New game", "High scores", "Settings", "Help" },
                (Object[]) get("menuItems"));
        // A resource stream may give fewer bytes than asked for in one read, as a JAR's often does.
        byte[] bin = (byte[]) Emulator.call(gs, "readResource", "/images.bin");
        // Skips the first two bytes of the file and caps every read at 64 bytes, so readImage gets
        // the image only if it keeps reading until it has all it needs.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bin, 2, bin.length - 2) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 64));
            }
        });
        assertNotNull("the background read in pieces", call("readImage", in));
    }

    @Test
    public void q03MainMenuStepsAndWraps() throws Exception {
        assertEquals("New game", get("selectedItem"));
        keys(DOWN);
        assertEquals("High scores", get("selectedItem"));
        keys(UP, UP);
        assertEquals("Help", get("selectedItem"));
        keys(DOWN);
        assertEquals("New game", get("selectedItem"));
        assertTrue("the menu panel", shows(Emulator.screen(), 0x66984D, 40, 60, 100, 80));
    }

    @Test
    public void q04PlayMovesTurnsDropsAndShowsTheNextPair() throws Exception {
        // String 25 is the "New game" item, as the German check in q08 shows.
        choose(25);
        Emulator.waitFor("play", 3000, () -> (Boolean) get("inGame"));
        final Object a = get("cursorA");
        Object b = get("cursorB");
        assertEquals(2, column(a));
        moveTo(1);
        keys(UP);
        // Pressing UP with the second piece to the right of the first turns the pair so that piece
        // moves to column 1, stacked with the first.
        Emulator.waitFor("a turn", 3000, () -> num("swapState") == 1);
        assertEquals(1, column(b));
        Object next = ((Object[]) get("cursorPieces"))[0];
        int colour = COLOURS[((Integer) Emulator.get(next, "frame")).intValue()];
        Emulator.waitFor("the preview", 3000, () -> shows(Emulator.screen(), colour, 134, 39, 12, 12));
        keys(DOWN);
        // After DOWN, fallSpeed is expected to equal entry 0 of speedTable.
        Emulator.waitFor("the drop", 3000, () -> num("fallSpeed") == ((int[]) get("speedTable"))[0]);
        Emulator.waitFor("the next pair", 10000, () -> get("cursorA") != a || !(Boolean) get("hasCursorPiece"));
        // The board is column-major with 11 rows per column, and row 10 is the bottom, so the
        // turned pair lands with b below a in column 1.
        assertSame(b, cell(1, 10));
        assertSame(a, cell(1, 9));
        keys(LEAVE);
        waitScreen(MAIN_MENU);
    }

    @Test
    public void q05GroupsClearWithNeutralsAndScore() throws Exception {
        clearBoard();
        // The pair starts in columns 2 and 3. After moveTo(0) it drops to (0,8) and (1,9), joining
        // the two colour-0 pieces in column 0. Four colour-0 pieces then touch, and the neutral
        // piece at (1,10) is cleared with them, which the null checks below confirm.
        put(0, 0, 10);
        put(0, 0, 9);
        put(-1, 1, 10);
        newPair(0, 0);
        set("score", 0);
        // With a game kept from q04, SELECT on the main menu resumes it, and the pair set by
        // newPair is played.
        keys(SELECT);
        Emulator.waitFor("play", 3000, () -> (Boolean) get("inGame"));
        moveTo(0);
        keys(DOWN);
        Emulator.waitFor("the clear", 10000, () -> num("score") > 0);
        assertEquals(10 * 4 + 15, num("score"));
        assertNull(cell(0, 10));
        assertNull(cell(1, 10));
        assertNull(cell(1, 9));
        assertNull(cell(0, 8));
        Emulator.waitFor("the chain effect", 3000, () -> Emulator.get(gs, "currentSound") == sound(0));
        keys(LEAVE);
        waitScreen(MAIN_MENU);
    }

    /** Fills columns 2 and 3 below the spawn cells with pieces that make no group. */
    private static void fillSpawnColumns() throws Exception {
        clearBoard();
        // Column 2 alternates colours 1 and 2 and column 3 alternates 3 and 4, so no two
        // neighbours match. Rows 1 to 10 are full, and the new pair in row 0 cannot fall.
        for (int row = 1; row <= 10; row++) {
            put(1 + row % 2, 2, row);
            put(3 + row % 2, 3, row);
        }
        newPair(0, 0);
    }

    @Test
    public void q06GameOverLeadsToNameEntryOrTheGameOverPage() throws Exception {
        fillSpawnColumns();
        keys(SELECT);
        waitScreen(NAME_ENTRY);
        // Enters a one-letter name in the name-entry keyboard, then confirms it with the right
        // soft key.
        keys(SELECT, RIGHT, SELECT, DELETE, RIGHT_SOFT);
        waitScreen(SCORES);
        // 55 is the score left over from q05, which is why that test has to run first.
        assertEquals(55, ((int[]) Emulator.get(sm, "scores"))[0]);
        assertEquals("A", ((String[]) Emulator.get(sm, "names"))[0]);
        keys(RIGHT_SOFT);
        waitScreen(MAIN_MENU);

        // Starting and leaving a new game resets the score, so the next game over goes to the
        // game-over page instead of name entry.
        choose(25);
        keys(LEAVE);
        waitScreen(MAIN_MENU);
        fillSpawnColumns();
        keys(SELECT);
        waitScreen(GAME_OVER);
        keys(SELECT);
        waitScreen(MAIN_MENU);
        assertEquals("New game", get("selectedItem"));
    }

    @Test
    public void q07HighScoresResetOnlyWhenConfirmed() throws Exception {
        ((int[]) Emulator.get(sm, "scores"))[0] = 70;
        choose(13);
        waitScreen(SCORES);
        keys(SELECT);
        waitScreen(RESET);
        keys(RIGHT_SOFT);
        waitScreen(SCORES);
        assertEquals(70, ((int[]) Emulator.get(sm, "scores"))[0]);
        keys(SELECT, SELECT);
        waitScreen(SCORES);
        // Reloading from storage proves the reset was saved, not only applied in memory.
        Emulator.call(sm, "loadHighScores");
        assertArrayEquals(new int[5], (int[]) Emulator.get(sm, "scores"));
        keys(RIGHT_SOFT);
        waitScreen(MAIN_MENU);
    }

    @Test
    public void q08SettingsChangeLevelSoundAndLanguage() throws Exception {
        // String 41 is the Settings item.
        choose(41);
        waitScreen(SETTINGS);
        keys(RIGHT);
        // Each level change is saved at once. The level wraps: from 1, RIGHT gives 2, LEFT twice
        // gives 1 and then 9, and RIGHT wraps back to 1.
        assertEquals(2, ((Integer) Emulator.call(sm, "loadLevel")).intValue());
        keys(LEFT, LEFT);
        assertEquals(9, ((Integer) Emulator.call(sm, "loadLevel")).intValue());
        keys(RIGHT);
        assertEquals(1, ((Integer) Emulator.call(sm, "loadLevel")).intValue());
        // Sound mode steps the same way: RIGHT from 1 gives 2, LEFT twice reaches 0, and the RIGHT
        // below returns it to 1, as checked at the end.
        keys(DOWN, RIGHT);
        assertEquals(2, ((Integer) Emulator.call(sm, "loadSoundMode")).intValue());
        keys(LEFT, LEFT);
        assertEquals(0, num("soundMode"));
        keys(RIGHT, DOWN, SELECT);
        waitScreen(LANGUAGE);
        keys(DOWN, SELECT);
        waitScreen(SETTINGS);
        Emulator.waitFor("German", 3000, () -> "de".equals(Emulator.call(sm, "loadLanguage")));
        assertEquals("Neues Spiel", text(25));
        keys(UP, SELECT, DOWN, SELECT);
        Emulator.waitFor("English", 3000, () -> "en".equals(Emulator.call(sm, "loadLanguage")));
        assertEquals("New game", text(25));
        keys(RIGHT_SOFT);
        waitScreen(MAIN_MENU);
        assertEquals(1, num("soundMode"));
    }

    @Test
    public void q09HelpShowsInstructionsThatScrollAndTheControls() throws Exception {
        // String 12 is the Help item.
        choose(12);
        waitScreen(HELP);
        keys(SELECT);
        waitScreen(INSTRUCTIONS);
        // Scrolling can only be tested if there are more help lines than fit on one page.
        assertTrue(((java.util.Vector) get("helpLines")).size() > num("helpPageSize"));
        keys(DOWN, DOWN);
        assertEquals(2, num("helpScroll"));
        keys(UP);
        assertEquals(1, num("helpScroll"));
        keys(RIGHT_SOFT);
        waitScreen(HELP);
        keys(DOWN, SELECT);
        waitScreen(CONTROLS);
        keys(RIGHT_SOFT);
        waitScreen(HELP);
        keys(RIGHT_SOFT);
        waitScreen(MAIN_MENU);
    }

    @Test
    public void q10LeavingPlayOrAnInterruptionKeepsTheGameToContinue() throws Exception {
        choose(25);
        Emulator.waitFor("play", 3000, () -> (Boolean) get("inGame"));
        moveTo(4);
        Object a = get("cursorA");
        keys(LEAVE);
        waitScreen(MAIN_MENU);
        assertEquals("Continue", get("selectedItem"));
        keys(SELECT);
        Emulator.waitFor("play", 3000, () -> (Boolean) get("inGame"));
        assertSame(a, get("cursorA"));
        assertEquals(4, column(a));

        // Showing another Displayable hides the game canvas, as an incoming call would. The game
        // has to pause to the main menu and keep its game thread alive for when the canvas comes
        // back.
        Display display = Display.getDisplay(midlet);
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("call"));
        Emulator.waitFor("the pause", 3000, () -> !(Boolean) get("inGame") && screen() == MAIN_MENU);
        display.setCurrent(canvas);
        Emulator.settle();
        Thread thread = (Thread) get("gameThread");
        assertTrue(thread != null && thread.isAlive());
        keys(SELECT);
        Emulator.waitFor("play", 3000, () -> (Boolean) get("inGame"));
        assertSame(a, get("cursorA"));
        keys(LEAVE);
        waitScreen(MAIN_MENU);
    }

    @Test
    public void q14MusicPlaysInTheMenuAndInPlay() throws Exception {
        // Sound 5 plays in the menu and sound 4 in play. SELECT resumes the game kept from q10.
        Emulator.waitFor("menu music", 3000, () -> Emulator.get(gs, "currentSound") == sound(5));
        keys(SELECT);
        Emulator.waitFor("play music", 3000, () -> Emulator.get(gs, "currentSound") == sound(4));
        keys(LEAVE);
        Emulator.waitFor("menu music", 3000, () -> Emulator.get(gs, "currentSound") == sound(5));
        assertFalse((Boolean) get("inGame"));
    }
}
