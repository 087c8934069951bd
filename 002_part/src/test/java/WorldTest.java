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
 * New game and character creation, the start into the world, walking in a place, the place
 * loader, the town map and travel: one run, in order, by the keys a player presses.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

    static final int LEFT = -3, RIGHT = -4, KEY_2 = 50;

    static Class fonts, profile;

    @BeforeClass
    public static void start() throws Exception {
        Life.toMainMenu();
        fonts = Life.type("Fonts");
        profile = Life.type("PlayerProfile");
    }

    static int intOf(String field) throws Exception {
        return ((Number) Life.get(field)).intValue();
    }

    static void hold(int code, long millis) throws Exception {
        Emulator.press(code);
        Thread.sleep(millis);
        Emulator.release(code);
        Thread.sleep(300);
    }

    static Object player() throws Exception {
        Object[] all = (Object[]) Emulator.get(fonts, "instances");
        return all[((Integer) Emulator.get(fonts, "activeIndex")).intValue()];
    }

    /** The player's map cell, (col << 8) | row. */
    static int row() throws Exception {
        Object p = player();
        return ((Integer) Life.call("packCell", Emulator.get(p, "posX"), Emulator.get(p, "posY"))).intValue() & 255;
    }

    /** Holds a direction key until the condition holds. */
    static void walk(int code, Emulator.Condition until) throws Exception {
        Emulator.press(code);
        Emulator.waitFor("walked", 10000, until);
        Emulator.release(code);
        Thread.sleep(300);
    }

    static int playerX() throws Exception {
        return ((Integer) Emulator.get(player(), "posX")).intValue();
    }

    @Test
    public void n5CreatesTheCharacterFromOptionNamePartsColoursAndStats() throws Exception {
        Life.tap(Life.SELECT);                 // New game: no save, so the new-game question
        Life.tap(Life.SELECT);                 // Yes: the full editor
        Life.waitForState(2);
        Life.tap(RIGHT);                       // option B
        assertFalse((Boolean) Life.get("optionASelected"));
        Life.tap(Life.SELECT);                 // name
        Life.tap(KEY_2);
        Life.tap(KEY_2);
        Thread.sleep(1700);                    // the letter is committed
        String name = Life.call("getString", Life.get("textCodeB")) + "B";
        assertEquals(name, Life.call("getInputText"));
        Life.tap(Life.SELECT);                 // part wheels
        assertEquals(4, intOf("creationStep"));
        Life.tap(RIGHT);                       // next part on wheel 0
        assertEquals(0, ((int[]) Life.get("cursorPos"))[0]);
        Life.tap(Life.DOWN);
        Life.tap(Life.DOWN);
        Life.tap(Life.DOWN);                   // past the last wheel: colours
        assertEquals(5, intOf("creationStep"));
        Life.tap(RIGHT);                       // colour of row 0
        assertEquals(5, ((byte[]) Life.get("colorDials"))[0]);
        assertTrue("the swatch follows", ((int[]) Life.get("dataValues"))[0] != 0);
        Life.tap(Life.SELECT);                 // stats
        assertEquals(6, intOf("creationStep"));
        Life.tap(LEFT);                        // an empty stat gives nothing back
        assertEquals(20, intOf("pointsLeft"));
        Life.tap(Life.SELECT);                 // refused: points are left
        assertEquals(6, intOf("creationStep"));
        Emulator.press(RIGHT);                 // held, the key repeats; the last points one by one
        Emulator.waitFor("points spent", 20000, () -> intOf("pointsLeft") <= 10);
        Emulator.release(RIGHT);
        Thread.sleep(300);
        for (int k = 0; k < 20 && intOf("pointsLeft") > 0; k++) {
            Life.tap(RIGHT);
        }
        Life.tap(RIGHT);                       // no points left to add
        assertEquals(20, ((short[]) Life.get("statValues"))[0]);
        // The first intro page, the second, then the character is built: resetStack(30).
        for (int i = 0; i < 6 && Life.state() == 2; i++) {
            Life.tap(Life.SELECT);
        }
        Life.waitForState(9);
        assertEquals(1, ((Integer) Emulator.get(profile, "modelSet")).intValue());
        assertEquals(1, ((Integer) Emulator.get(fonts, "mode")).intValue());
        assertEquals(0, ((byte[]) Emulator.get(profile, "styleIndices"))[0]);
        assertEquals(name, Emulator.get(profile, "playerName"));
        assertEquals(20, ((short[]) Life.get("stockCounts"))[0]);
    }

    @Test
    public void n6StartsANewGameAndLoadsTheCast() throws Exception {
        int top = intOf("stackTop");
        assertEquals(6, ((int[]) Life.get("stateStack2"))[top - 1]);
        assertEquals(-1, intOf("dialogueIndex"));
        assertEquals(9, ((Object[]) Emulator.get(fonts, "instances")).length);
        assertEquals(40, intOf("dayCount"));
        int minutes = ((Integer) Life.call("currentMinutesOfDay")).intValue();
        assertTrue("1 July, 11:59", minutes == 11 * 60 + 59 || minutes == 12 * 60);
        // To the morning, so the first messages (12:01) come only in the alert's test.
        Life.call("setClockTime", Short.valueOf((short) 8), Short.valueOf((short) 0));
        Thread.sleep(2500);
        assertTrue("the clock runs", ((Integer) Life.call("currentMinutesOfDay")).intValue() > 8 * 60);
    }

    @Test
    public void n7aWalksThePlayerAndShowsWhoIsNear() throws Exception {
        int x = playerX();
        hold(LEFT, 1200);                      // up and to the left, towards person 1
        assertTrue(playerX() < x);
        byte[] near = (byte[]) Life.get("messageData");
        assertNotNull("person 1 is near", near);
        assertEquals(0, near[0]);              // activity 0: talk
        assertEquals(1, near[2]);
        assertTrue("people 1 and 8 and the player stand here", intOf("actorCount") == 3);
    }

    @Test
    public void n7aaOptionsFromThePlaceAfterTheEditorHaveTheirTitle() throws Exception {
        Life.tap('#');                         // the in-game menu
        Life.waitForState(13);
        for (int i = Life.num("menuIndex"); i < 3; i++) {
            Life.tap(Life.DOWN);
        }
        Life.tap(Life.SELECT);
        Life.waitForState(3);
        assertNotNull("bank 7, which the editor released", Life.call("getString", Life.get("textSettings")));
        Life.tap(-7);
        Life.waitForState(13);
        Life.tap(-7);
        Life.waitForState(9);
    }

    @Test
    public void n7bWalkingStopsAtWhatBlocksAndAtTheEdge() throws Exception {
        int baseX = intOf("baseX"), baseY = intOf("baseY");
        // Cell (col 7, row 3) holds the door; the floor's middle and (0, 0) are free.
        assertFalse((Boolean) Life.call("isPassableAt", baseX - 32, baseY + 44));
        assertTrue((Boolean) Life.call("isPassableAt", baseX, baseY + 36));
        assertTrue((Boolean) Life.call("isPassableAt", baseX, baseY + 4));
        assertFalse("outside the floor", (Boolean) Life.call("isPassableAt", baseX, baseY - 4));
        assertFalse("outside the screen", (Boolean) Life.call("isPassableAt", -1, 100));
    }

    @Test
    public void n8LoadedThePlaceFromItsStageRecord() throws Exception {
        assertTrue((Boolean) Life.get("loaded"));
        assertEquals(0, intOf("currentEvent"));
        assertEquals(8, intOf("mapWidth"));
        Object[] objects = (Object[]) Life.get("actors2");
        assertEquals(3, objects.length);        // the door, activity 4 and the bed (activity 2)
        byte[][] cells = (byte[][]) Life.get("occupancyMap");
        assertEquals(0, cells[7][3]);          // the door
        assertEquals(1, cells[2][6]);
        assertEquals(-1, cells[4][4]);
        byte[] aux = (byte[]) Emulator.get(objects[0], "auxData");
        assertEquals(1, aux[0]);               // activity 1 (a door) back into place 0
        assertEquals(0, aux[1]);
    }

    @Test
    public void n9bTheDoorLeadsWhereItsRecordSaysThenTheMapAndTravelTakesTime() throws Exception {
        walk(RIGHT, () -> (row() >= 4));       // past person 8 (5, 2), then down beside the door (7, 3)
        walk(Life.DOWN, () -> Life.get("messageData") != null && ((byte[]) Life.get("messageData"))[0] == 1);
        byte[] door = (byte[]) Life.get("messageData");
        Object object = ((Object[]) Life.get("actors2"))[door[2]], pointer = Emulator.get(Life.get("instance"), "pointerSprite");
        // The pop-up's pointer stands over the door, at the offset its stage record gives.
        assertEquals(((Integer) Emulator.get(object, "posX")).intValue() + ((Integer) Emulator.get(object, "scratch")).intValue(),
                ((Integer) Emulator.get(pointer, "posX")).intValue());
        assertEquals(((Integer) Emulator.get(object, "posY")).intValue() + ((Integer) Emulator.get(object, "mapIndex")).intValue(),
                ((Integer) Emulator.get(pointer, "posY")).intValue());
        door[3] = 2;                           // the door's place: 2; x, y: door[4], door[5]
        Life.tap(Life.SELECT);
        Life.waitForState(37);
        assertEquals(2, intOf("currentEvent"));
        assertEquals(door[4] & 255, playerX());
        assertEquals((door[5] & 255) + 10, ((Integer) Emulator.get(player(), "posY")).intValue());
        Life.tap(LEFT);                        // node 1: (64, 28) from node 2 (104, 28)
        Thread.sleep(300);
        assertEquals(10, intOf("travelMinutes"));
        int before = ((Integer) Life.call("currentMinutesOfDay")).intValue();
        Life.tap(Life.SELECT);
        Emulator.waitFor("place 1", 20000, () -> Life.state() == 9 && intOf("currentEvent") == 1 && (Boolean) Life.get("loaded"));
        int after = ((Integer) Life.call("currentMinutesOfDay")).intValue();
        assertTrue("10 minutes of travel", after - before >= 10 && after - before <= 11);
        assertEquals("person 2 and the player", 2, intOf("actorCount"));
    }

    @Test
    public void n9cStarQuitsToTheMenuAndContinueLoadsTheSaveInItsPlace() throws Exception {
        Life.call("saveGame", Integer.valueOf(1));
        int minutes = ((Integer) Life.call("currentMinutesOfDay")).intValue();
        Life.tap(42);                          // '*': the quit prompt (activity 28)
        assertEquals(28, ((byte[]) Life.get("messageData"))[0]);
        Life.tap(Life.SELECT);
        Life.waitForState(1);
        assertEquals(1, ((byte[]) Life.get("menuActions"))[0]);
        Life.tap(Life.SELECT);                 // Continue
        Emulator.waitFor("the saved place", 20000, () -> Life.state() == 9 && (Boolean) Life.get("loaded"));
        assertEquals(1, intOf("dialogueIndex"));
        assertEquals(1, intOf("currentEvent"));
        assertEquals(minutes, ((Integer) Life.call("currentMinutesOfDay")).intValue());
        assertEquals(Emulator.get(profile, "playerName"), Emulator.get(fonts, "playerName"));
    }

    @Test
    public void n9fClockRunsIntoTheNextDay() throws Exception {
        int day = ((Integer) Life.call("getCalendarField", Long.valueOf(0L), Integer.valueOf(5))).intValue();
        int minutes = ((Integer) Life.call("currentMinutesOfDay")).intValue();
        Life.call("setDate", Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(24 * 60 + 5 - minutes));
        assertEquals(day + 1, ((Integer) Life.call("getCalendarField", Long.valueOf(0L), Integer.valueOf(5))).intValue());
        assertEquals(5, ((Integer) Life.call("currentMinutesOfDay")).intValue());
    }

    @Test
    public void n9dARisingRankShowsTheStatusScreen() throws Exception {
        // 11:59, when the rank's event (set at the start) is due; the alert's test follows.
        Life.call("setClockTime", Short.valueOf((short) 11), Short.valueOf((short) 59));
        ((short[]) Life.get("stockCounts"))[4] = 20;   // the people's average passes 12
        Life.waitForState(29);
        assertTrue((Boolean) Life.get("finished2"));
        Life.tap(Life.LEFT_SOFT);              // the screen takes the soft key or 5
        Life.waitForState(9);
        assertFalse((Boolean) Life.get("finished2"));
    }

    @Test
    public void n9eANewMessageRaisesTheAlertAndOpensIt() throws Exception {
        Emulator.waitFor("the message icon", 10000, () -> ((Boolean) Life.get("alertActive")).booleanValue());
        Life.waitForState(17);                 // 5 s later: menu, inbox and the message
        int top = intOf("stackTop");
        assertEquals(9, ((int[]) Life.get("stateStack2"))[top - 3]);
    }
}
