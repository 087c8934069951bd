/*
 * Plays each activity's mini-game inside one new game, pressing keys in the headless emulator and
 * reading the canvas's fields by reflection through Life. The game starts once in intoTheWorld,
 * and name-ascending order runs the tests n20 to n23 one after another. Each test starts at state
 * 9 and ends with backToTheWorld, so the next test also starts at state 9. startActivity resets
 * the funds and writes the activity number into messageData before pressing select. The tests wait
 * on states and field values, and use fixed sleeps only where a field alone cannot show that the
 * game has moved on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Emulator;

/**
 * The mini-games reached from their activities in play (13 memory, 17 arithmetic, 24 rhythm):
 * what they pay goes into the money; the cursor game inside activity 8.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivityGameTest {

    /**
     * Runs once for the whole class, so the money, stats and queued events carry over from one
     * test to the next.
     */
    @BeforeClass
    public static void intoTheWorld() throws Exception {
        Life.newGame();
    }

    static void setStats(int value) throws Exception {
        short[] stats = (short[]) Life.get("stockCounts");
        // Only the first four entries of stockCounts are written; n21 sets them to 44, one below
        // the threshold, and then to 45.
        for (int i = 0; i < 4; i++) {
            stats[i] = (short) value;
        }
    }

    /** Stands by an object of this activity and presses OK, as runGameStage starts it. */
    static void startActivity(int activity) throws Exception {
        // The pay checks do not depend on this 100: each test reads funds again just before the
        // pay and compares against that.
        Life.set("funds", Short.valueOf((short) 100));
        // The first byte carries the activity number; the two zero bytes after it are the rest of
        // the message.
        Life.set("messageData", new byte[] { (byte) activity, 0, 0 });
        Life.tap(Life.SELECT);
    }

    /** Dismisses the activity's result; a person's queued event may open the wheel (12) on the way. */
    static void backToTheWorld() throws Exception {
        // Polled until state 9. State 11 is answered with select. Any other state except 9 gets
        // -7, the back key, which also closes the wheel of a queued event.
        Emulator.waitFor("the activity's end", 30000, () -> {
            if (Life.state() == 11) {
                Life.tap(Life.SELECT);
            } else if (Life.state() != 9) {
                Life.tap(-7);
            }
            return Life.state() == 9;
        });
    }

    @Test
    public void n20MemoryFromItsActivityPaysItsScore() throws Exception {
        startActivity(13);
        Life.waitForState(19);
        assertEquals("the intro first", 1, Life.num("memoryState"));
        Life.tap(Life.SELECT);
        // State 5 is the player's turn; state 1, the intro, needed the select above to move on.
        Emulator.waitFor("the player's turn", 15000, () -> Life.num("memoryState") == 5);
        // The array holds the whole game's sequence, but the first round only replays its first
        // three entries.
        assertEquals("the normal game's round", 6, ((byte[]) Life.get("sequence")).length);
        byte[] sequence = (byte[]) Life.get("sequence");
        // Sequence values 0 to 3 index these keys; for example, a value of 2 presses '7'.
        int[] pads = { '1', '3', '7', '9' };
        for (int i = 0; i < 3; i++) {
            Life.tap(pads[sequence[i]]);
        }
        // Three right pads move play to round two, whose sequence length is 4.
        Emulator.waitFor("the player's turn", 15000, () -> Life.num("memoryState") == 5 && Life.num("sequenceLength") == 4);
        for (int k = 0; k < 2; k++) {
            Emulator.waitFor("the player's turn", 15000, () -> Life.num("memoryState") == 5);
            // (sequence[0] + 1) % 4 never equals sequence[0], so the round's first press is always
            // wrong; for example, 3 gives 0, the '1' key.
            Life.tap(pads[(sequence[0] + 1) % 4]);
            // Gives the miss time to leave state 5, so the next wait does not see the turn this
            // press has just ended.
            Thread.sleep(300);
        }
        Emulator.waitFor("the end", 15000, () -> Life.num("memoryState") == 10);
        int money = Life.num("funds");
        Life.tap(Life.LEFT_SOFT);
        // The left soft key takes the pay: one round is worth 25 points, and funds rise by the
        // same 25.
        Emulator.waitFor("the pay", 5000, () -> Life.num("funds") == money + 25);
        backToTheWorld();
    }

    @Test
    public void n21ArithmeticNeedsAllFourStatsAt45() throws Exception {
        setStats(44);
        startActivity(17);
        Life.waitForState(11);
        Thread.sleep(1500);
        // After a second and a half the refused activity is still at its result in state 11, with
        // finished set.
        assertEquals("refused", 11, Life.state());
        assertTrue((Boolean) Life.get("finished"));
        backToTheWorld();
        setStats(45);
        startActivity(17);
        Life.waitForState(20);
        assertEquals("the intro first", 0, Life.num("gameState2"));
        Life.tap(Life.SELECT);
        Emulator.waitFor("a question", 15000, () -> Life.num("gameState2") == 3 && Life.num("answerLength") > 0);
        // The value 1 is what this test takes as level 2.
        assertEquals("the activity plays level 2", 1, Life.num("difficulty4"));
        int money = Life.num("funds");
        Life.tap(-7);                          // back: the game ends
        backToTheWorld();
        assertEquals("nothing scored, nothing paid", money, Life.num("funds"));
    }

    @Test
    public void n22RhythmFromItsActivityPaysTheWavesTimesTheAverageRelationship() throws Exception {
        ((short[]) Life.get("stockCounts"))[4] = 10;
        startActivity(24);
        Life.waitForState(21);
        Life.tap(Life.SELECT);
        Emulator.waitFor("a ball at the ring", 15000, () -> {
            byte[][] balls = (byte[][]) Life.get("itemTable2");
            int first = Life.num("firstVisible") % balls.length;
            // The ball is found through firstVisible modulo the table size. Its first byte must
            // lie within 14 to 22 and its fourth byte must be zero.
            return Life.num("gameState2") == 3 && balls[first][0] <= 22 && balls[first][0] >= 14 && balls[first][3] == 0;
        });
        byte[][] balls = (byte[][]) Life.get("itemTable2");
        // The ball's second byte chooses the key: 0 is answered with '5', anything else with '8'.
        Life.tap(balls[Life.num("firstVisible") % balls.length][1] == 0 ? '5' : '8');
        Emulator.waitFor("a wave", 15000, () -> Life.num("wave") == 1);
        for (int k = 0; k < 3; k++) {
            Emulator.waitFor("play", 15000, () -> Life.num("gameState2") == 3);
            // '0' belongs to neither colour, so each press is a miss, and three misses end the
            // game.
            Life.tap('0');
        }
        Emulator.waitFor("game over", 15000, () -> Life.num("gameState2") == 4);
        Thread.sleep(1200);
        Life.tap(Life.LEFT_SOFT);
        Emulator.waitFor("the results", 15000, () -> Life.num("gameState2") == 7);
        assertEquals("one wave x 10", 10, Life.num("score"));
        int money = Life.num("funds");
        Life.tap(Life.LEFT_SOFT);
        Emulator.waitFor("the pay", 5000, () -> Life.num("funds") == money + 10);
        backToTheWorld();
    }

    @Test
    public void n23CursorGameInActivity8PlaysTheChosenEntry() throws Exception {
        startActivity(8);
        Life.waitForState(11);
        Emulator.waitFor("the game", 15000, () -> (Boolean) Life.get("miniGameShown") && Life.num("remainingTicks") < 80);
        // Three presses of -4 move the bar.
        Life.tap(-4);
        Life.tap(-4);
        Life.tap(-4);
        assertEquals("the bar ends at column 2", 2, Life.num("cursorColumn"));
        Life.tap(Life.DOWN);
        assertTrue("down opens the menu of column 2", (Boolean) Life.get("menuOpen"));
        Life.tap(Life.DOWN);
        assertEquals(1, Life.num("cursorRow"));
        // The first up goes back to row 0; the second, on the first row, closes the menu.
        Life.tap(Life.UP);
        Life.tap(Life.UP);
        assertFalse("up on the first row closes it", (Boolean) Life.get("menuOpen"));
        Life.tap('5');
        assertTrue("5 opens it too", (Boolean) Life.get("menuOpen"));
        Life.tap(Life.SELECT);
        assertTrue("the entry ends the activity with its result", (Boolean) Life.get("finished"));
        Thread.sleep(1500);
        assertFalse("the first play is not refused as played too often",
                Life.call("getString", Life.get("textPlayedTooOften")).equals(Life.get("message")));
        backToTheWorld();
        // A second play of the same activity; back leaves it straight to state 9, without the
        // result handling of backToTheWorld.
        startActivity(8);
        Life.waitForState(11);
        Emulator.waitFor("the game", 15000, () -> Life.num("remainingTicks") < 80);
        Life.tap(-7);
        Life.waitForState(9);
    }
}
