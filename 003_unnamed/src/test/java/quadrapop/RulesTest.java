/*
 * Checks the game's rules by reading and setting the running MIDlet's fields and calling its
 * methods by name through the Game and Emulator helpers, not through key presses. startSuite
 * launches the suite once for the class, stops its threads and makes the random source return 1.
 * newBoard then resets the board and counters before each test. Every test shares that one running
 * game, so each one's expected scores hold only because newBoard first sets score to 0 and the
 * chain level to 1.
 */
package quadrapop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static quadrapop.Game.*;

import java.util.Locale;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/**
 * The rules the jobs rest on, called in the running suite with its game and sound threads
 * stopped, so that nothing moves between the steps.
 */
public class RulesTest {
    /**
     * Piece types given to put; NEUTRAL pieces never form a group themselves.
     */
    private static final int RED = 0, BLUE = 2, NEUTRAL = -1;

    @BeforeClass
    public static void startSuite() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        start(System.getProperty("suite.jad"));
        waitScreen(MAIN_MENU);
        // With the threads stopped, only the tests' own calls change the game; the 200 ms pause
        // comes before any field is touched.
        call("stopThreads");
        Thread.sleep(200);
        // randomInt gives 1 from now on: no single falling pieces, sparks or fish to vary the runs
        set("random", new java.util.Random() {
            // Only the no-argument nextInt is replaced; Random.nextInt(int) draws through next(31)
            // and still varies.
            public int nextInt() {
                return 1;
            }
        });
    }

    /**
     * Runs before every test because all tests share one game; the counters go back to the values
     * the expected scores assume.
     */
    @Before
    public void newBoard() throws Exception {
        clearBoard();
        call("clearMarks");
        call("initPieces");
        set("inGame", true);
        set("score", 0);
        set("speedLevel", 1);
        set("chainLevel", 1);
        set("lastChainLevel", 1);
        set("scoreEventCount", 0);
    }

    @Test
    public void aGroupOfFourClearsAndThreeDoesNot() throws Exception {
        // Three reds in an L stay on the board and score nothing.
        put(RED, 0, 10);
        put(RED, 0, 9);
        put(RED, 1, 10);
        call("checkAllMatches");
        assertNotNull(cell(0, 10));
        assertEquals(0, num("score"));

        // The fourth red makes a group: 4 pieces × 10 at chain level 1 = 40, and the chain level
        // moves to 2.
        put(RED, 2, 10);
        call("checkAllMatches");
        assertNull(cell(0, 10));
        assertNull(cell(0, 9));
        assertNull(cell(1, 10));
        assertNull(cell(2, 10));
        assertEquals(40, num("score"));
        assertEquals(2, num("chainLevel"));
    }

    @Test
    public void neutralPiecesClearWithAGroupButDoNotCount() throws Exception {
        put(RED, 0, 10);
        put(RED, 0, 9);
        put(RED, 0, 8);
        // The neutrals touch the reds but do not count toward the four.
        put(NEUTRAL, 1, 10);
        put(NEUTRAL, 1, 9);
        call("checkAllMatches");
        assertNotNull(cell(1, 10));
        assertEquals(0, num("score"));

        // With four reds the touching neutrals clear too: 4 × 10 + 2 × 15 = 70.
        put(RED, 0, 7);
        call("checkAllMatches");
        assertNull(cell(1, 10));
        assertNull(cell(1, 9));
        assertNull(cell(0, 7));
        assertEquals(10 * 4 + 15 * 2, num("score"));
    }

    @Test
    public void aChainMultipliesTheScore() throws Exception {
        // Clearing the four reds drops the blue above them onto three blues: a second clear.
        put(BLUE, 0, 10);
        for (int row = 6; row <= 9; row++) {
            put(RED, 0, row);
        }
        put(BLUE, 0, 5);
        put(BLUE, 1, 10);
        put(BLUE, 1, 9);
        set("cursorA", cell(0, 6));
        set("cursorB", cell(0, 5));
        // The paint loop below stops once cursorA's alive flag is true again, so both cells start
        // false.
        Emulator.set(cell(0, 6), "alive", false);
        Emulator.set(cell(0, 5), "alive", false);
        set("hasCursorPiece", true);
        set("lastChainLevel", 0);
        // With the threads stopped, these paintGame calls on an off-screen 176×220 image are what
        // move play forward.
        Graphics g = Image.createImage(176, 220).getGraphics();
        // The 300-frame cap makes a chain that never ends fail the asserts instead of hanging.
        for (int frame = 0; frame < 300 && !(Boolean) Emulator.get(get("cursorA"), "alive"); frame++) {
            call("paintGame", g);
        }
        // The reds score 40 at chain 1; the blue from row 5 drops to row 9 beside three blues and
        // scores 40 × 2 = 80.
        assertEquals(40 * 1 + 40 * 2, num("score"));
        for (int row = 5; row <= 10; row++) {
            assertNull(cell(0, row));
            assertNull(cell(1, row));
        }
    }

    @Test
    public void theLevelRisesAtItsThresholds() throws Exception {
        // addScore(1, 0) adds 10 × speedLevel here. At level 1 a score of 789 reaches 799 and
        // stays, while 790 reaches 800 and rises to level 2.
        int[] thresholds = { 800, 2400, 4800, 7000, 11000, 15800, 21400, 28800 };
        for (int i = 0; i < thresholds.length; i++) {
            int level = i + 1;
            set("speedLevel", level);
            set("score", thresholds[i] - 10 * level - 1);
            call("addScore", 1, 0);
            set("scoreEventCount", 0);
            assertEquals("just below " + thresholds[i], level, num("speedLevel"));
            set("score", thresholds[i] - 10 * level);
            call("addScore", 1, 0);
            set("scoreEventCount", 0);
            assertEquals("at " + thresholds[i], level + 1, num("speedLevel"));
        }
        set("speedLevel", 5);
        set("score", 0);
        call("addScore", 1, 0);
        assertEquals("a level chosen in the settings stays", 5, num("speedLevel"));
    }

    @Test
    public void theGameIsOverWhenASpawnCellIsTaken() throws Exception {
        // A red in row 0 of column 2 or 3 makes spawnPiece end the game with no continue.
        for (int column = 2; column <= 3; column++) {
            clearBoard();
            set("inGame", true);
            set("noContinue", false);
            set("speedLevel", 1);
            put(RED, column, 0);
            call("spawnPiece");
            assertFalse((Boolean) get("inGame"));
            assertTrue((Boolean) get("noContinue"));
            assertEquals(GAME_OVER, screen());
        }
        clearBoard();
        set("inGame", true);
        // On an empty board, with pieces initialised as in newBoard, spawning keeps the game
        // running.
        call("initPieces");
        call("spawnPiece");
        assertTrue((Boolean) get("inGame"));
    }

    @Test
    public void aScoreEntersTheTableAtItsRank() throws Exception {
        int[] scores = (int[]) Emulator.get(sm, "scores");
        String[] names = (String[]) Emulator.get(sm, "names");
        // Pairs of new score and expected rank. 300 ties the old third and goes in below it at 4.
        // 150 beats only 100 and takes 5.
        int[][] cases = { { 350, 3 }, { 600, 1 }, { 300, 4 }, { 150, 5 } };
        for (int[] c : cases) {
            // Copying into the arrays keeps the objects sm holds, so the asserts see its table.
            System.arraycopy(new int[] { 500, 400, 300, 200, 100 }, 0, scores, 0, 5);
            System.arraycopy(new String[] { "A", "B", "C", "D", "E" }, 0, names, 0, 5);
            set("score", c[0]);
            set("playerName", "NEW");
            call("handleNameEntryKey", 1);
            assertEquals(c[1], num("newScoreRank"));
            assertEquals(c[0], scores[c[1] - 1]);
            assertEquals("NEW", names[c[1] - 1]);
            // The old 100 drops out; the old 200 becomes fifth unless the new score itself takes
            // fifth.
            assertEquals("the old fifth drops out", c[1] == 5 ? 150 : 200, scores[4]);
        }
        // Reading the store back gives the last case's table, so the name key saved it.
        Emulator.call(sm, "loadHighScores");
        assertArrayEquals(new int[] { 500, 400, 300, 200, 150 }, (int[]) Emulator.get(sm, "scores"));
    }

    @Test
    public void theSavedGameReadsBackToTheSameBoard() throws Exception {
        put(RED, 0, 10);
        put(BLUE, 0, 9);
        put(NEUTRAL, 5, 10);
        newPair(3, 4);
        call("moveCursorSwap", 0);
        set("swapState", 1);
        set("score", 1234);
        set("speedLevel", 4);
        set("noContinue", false);
        // falling is the live list, so clearing its first slot after saving also changes the game.
        Object[] falling = (Object[]) get("fallingList");
        falling[0] = piece(1, 4, 3);
        set("fallingCount", 1);
        Emulator.call(sm, "saveGame");

        // Snapshot taken after saving; loading must rebuild exactly this board, pair, falling
        // piece and counters.
        String before = describe();
        clearBoard();
        newPair(0, 0);
        falling[0] = null;
        set("score", 0);
        set("speedLevel", 1);
        Emulator.call(sm, "loadGame");
        assertEquals(before, describe());
    }

    @Test
    public void aNewGameStartsWithNothingFalling() throws Exception {
        Object[] falling = (Object[]) get("fallingList");
        falling[0] = piece(RED, 1, 3);
        set("fallingCount", 1);
        call("startGame");
        assertEquals(0, num("fallingCount"));
    }

    /**
     * Joins every board cell, both cursor pieces, the first falling slot and four counters into
     * one string. Two states give the same string only if all of these match.
     */
    private static String describe() throws Exception {
        StringBuilder s = new StringBuilder();
        for (Object piece : board()) {
            s.append(describe(piece));
        }
        s.append(describe(get("cursorA"))).append(describe(get("cursorB")));
        s.append(describe(((Object[]) get("fallingList"))[0]));
        return s.append(get("swapState")).append(' ').append(get("score")).append(' ').append(get("speedLevel"))
                .append(' ').append(get("fallingCount")).toString();
    }

    private static String describe(Object piece) throws Exception {
        // An empty slot gives "-", so gaps also count toward a match.
        if (piece == null) {
            return "-";
        }
        return "[" + Emulator.get(piece, "frame") + " " + Emulator.call(piece, "getType") + " "
                + Emulator.call(piece, "getX") + "," + Emulator.call(piece, "getY") + "]";
    }
}
