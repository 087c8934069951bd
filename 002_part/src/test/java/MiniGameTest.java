/*
 * Plays the three mini-games from the main menu's Extras in one run. a0 starts the suite and
 * writes a summary record before the main menu is built, so Extras is offered, then opens that
 * submenu. The later tests run in name order, open an entry of the submenu, play a win and a loss,
 * and check the savedScore handed back at state 1. Waits poll fields through waitUntil with a
 * 15-second limit, and the tests rely on each previous one ending back in the submenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Emulator;

/**
 * Memory, mental arithmetic and rhythm, each played from the main menu's Extras (a save
 * whose allUnlocked flag is set), won and lost, in one run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest {

    static final int BACK = -7;

    static int num(String field) throws Exception {
        return ((Number) Life.get(field)).intValue();
    }

    static void waitUntil(String what, Emulator.Condition condition) throws Exception {
        Emulator.waitFor(what, 15000, condition);
    }

    /**
     * Taps each decimal digit of the number as its character; for example, 47 taps '4' then '7'.
     */
    static void type(int digits) throws Exception {
        for (char c : String.valueOf(digits).toCharArray()) {
            Life.tap(c);
        }
    }

    /** Opens entry i of the Extras submenu (0 rhythm, 1 arithmetic, 2 memory). */
    static void openExtra(int i, int state) throws Exception {
        // At most six taps, each one moving toward entry i from above or from below.
        for (int k = 0; k < 6 && num("menuIndex") != i; k++) {
            Life.tap(num("menuIndex") < i ? Life.DOWN : Life.UP);
        }
        assertEquals(i, num("menuIndex"));
        Life.tap(Life.SELECT);
        Life.waitForState(state);
    }

    @Test
    public void a0ExtrasAppearOnceTheSaveHasAllUnlocked() throws Exception {
        Life.start();
        Life.waitForState(31);
        // The record is written while the language screen is still up, before the main menu reads
        // the save.
        RecordStore store = (RecordStore) Life.call("openStore", "NYNights1", Boolean.TRUE);
        byte[] summary = { 0, 0, 1, 0, 0, 0, 0, 0, 1 };
        store.addRecord(summary, 0, summary.length);
        Life.call("closeStore", store);
        Life.tap(Life.SELECT);
        Life.waitForState(32);
        Life.tap(Life.DOWN);
        Life.tap(Life.SELECT);
        Life.waitForState(1);
        byte[] actions = (byte[]) Life.get("menuActions");
        // Action 2 in the fourth entry opens Extras.
        assertEquals("Extras is the fourth entry", 2, actions[3]);
        for (int k = 0; k < 3; k++) {
            Life.tap(Life.DOWN);
        }
        Life.tap(Life.SELECT);
        Thread.sleep(300);
        // Three downs reach Extras; after select, the list holds the submenu, whose first entry
        // has action 7.
        assertEquals(7, ((byte[]) Life.get("menuActions"))[0]);
    }

    @Test
    public void n20MemoryGrowsTheSequenceAndTwoWrongPadsEndIt() throws Exception {
        openExtra(2, 19);
        assertEquals("from Extras the level is asked first", 2, num("memoryState"));
        // '1' answers the level question, and that level starts with a sequence of three.
        Life.tap('1');
        waitUntil("the player's turn", () -> num("memoryState") == 5);
        assertEquals(3, num("sequenceLength"));
        byte[] sequence = (byte[]) Life.get("sequence");
        int[] pads = { '1', '3', '7', '9' };
        for (int i = 0; i < 3; i++) {
            Life.tap(pads[sequence[i]]);
        }
        // The three right pads complete the round, so the sequence grows to 4.
        waitUntil("the next round", () -> num("sequenceLength") == 4);
        assertEquals("a round pays 25", 25, num("score"));
        assertEquals(2, num("lives"));
        waitUntil("the player's turn", () -> num("memoryState") == 5);
        // (sequence[0] + 1) % 4 is always a different pad from the first one in the sequence, so
        // the press is a miss.
        Life.tap(pads[(sequence[0] + 1) % 4]);
        waitUntil("a life lost", () -> num("lives") == 1);
        // A miss costs a life but keeps the same round length.
        assertEquals("the sequence stays", 4, num("sequenceLength"));
        waitUntil("the player's turn", () -> num("memoryState") == 5);
        Life.tap(pads[(sequence[0] + 1) % 4]);
        waitUntil("the end panel with a score", () -> num("memoryState") == 10);
        Life.tap(Life.LEFT_SOFT);
        Life.waitForState(1);
        // Back at the main menu, the 25 earned in round one is handed back.
        assertEquals("the score is handed back", 25, num("savedScore"));
    }

    @Test
    public void n21ArithmeticChecksTheTypedAnswerAndEndsAfterThirtySeconds() throws Exception {
        openExtra(1, 20);
        assertEquals(1, num("gameState2"));
        // '2' picks level 2, which shows up as difficulty4 = 1.
        Life.tap('2');
        // newQuestion must be cleared as well, so the answer is typed into a fully prepared
        // question.
        waitUntil("a question", () -> num("gameState2") == 3 && num("answerLength") > 0 && !((Boolean) Life.get("newQuestion")));
        assertEquals(1, num("difficulty4"));
        assertTrue(num("timeLimit") > 25000);
        type(num("correctAnswer"));
        waitUntil("right", () -> num("gameState2") == 5);
        waitUntil("the next question", () -> num("gameState2") == 3 && !((Boolean) Life.get("newQuestion")));
        assertEquals("level 2 pays 20 an answer", 20, num("score"));
        int right = num("correctAnswer");
        // Changes only the last digit: 47 becomes 47 - 7 + 8 = 48, and 49 becomes 40 - 0 + 0 = 40.
        type(right - right % 10 + (right + 1) % 10);      // the last digit off by one
        waitUntil("wrong", () -> num("gameState2") == 6);
        assertEquals(20, num("score"));
        // Cutting the limit to 300 ends the round without waiting the full thirty seconds.
        Life.set("timeLimit", Integer.valueOf(300));
        waitUntil("time up", () -> num("gameState2") == 4);
        Life.tap(Life.LEFT_SOFT);
        Life.waitForState(1);
        assertEquals(20, num("savedScore"));
    }

    @Test
    public void n22RhythmScoresAHitAndThreeMissesEndIt() throws Exception {
        openExtra(0, 21);
        Life.tap('1');
        waitUntil("play", () -> num("gameState2") == 3);
        // A press with no ball at the ring, or with a key of neither colour, is a miss.
        Life.tap('0');
        // The stray '0' takes livesLeft from 3 to 2.
        waitUntil("a life lost", () -> num("livesLeft") == 2);
        waitUntil("a ball at the ring", () -> {
            byte[][] balls = (byte[][]) Life.get("itemTable2");
            int first = num("firstVisible") % balls.length;
            return num("gameState2") == 3 && balls[first][0] <= 22 && balls[first][0] >= 14 && balls[first][3] == 0;
        });
        byte[][] balls = (byte[][]) Life.get("itemTable2");
        // The ball's second byte chooses the key: 0 is answered with '5', anything else with '8'.
        Life.tap(balls[num("firstVisible") % balls.length][1] == 0 ? '5' : '8');
        // One hit scores 8.
        waitUntil("the hit is scored", () -> num("score") == 8);
        waitUntil("play", () -> num("gameState2") == 3);
        Life.tap('0');
        // The second miss leaves one life.
        waitUntil("play", () -> num("gameState2") == 3 && num("livesLeft") == 1);
        Life.tap('0');
        // The third miss ends the game and shows the results (state 7) with no lives left.
        waitUntil("the results", () -> num("gameState2") == 7);
        assertEquals(0, num("livesLeft"));
        Life.tap(Life.LEFT_SOFT);
        Life.waitForState(1);
        // The 8 scored from the single hit is handed back to the main menu.
        assertEquals(8, num("savedScore"));
    }
}
