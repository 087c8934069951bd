import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.microedition.rms.RecordStore;

import harness.Emulator;

/**
 * The life in play: talking to a person, a first talk making a contact, activities, saving and
 * Continue, the status screen, the story engine, the ending. One game,
 * default character.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    @BeforeClass
    public static void intoTheWorld() throws Exception {
        Life.newGame();
    }

    /** Stands by what starts this activity (person or object) and presses OK. */
    static void use(int activity, int person) throws Exception {
        Life.set("messageData", new byte[] { (byte) activity, 0, (byte) person });
        Life.tap(Life.SELECT);
    }

    /** Reads the person's queued lines until the wheel shows; leaves the contacts a first talk opens. */
    static void toTheWheel() throws Exception {
        Emulator.waitFor("the wheel", 20000, () -> {
            if (Life.state() == 16) {
                Life.tap(-7);
            } else if (Life.num("talkStep") == 1) {
                Life.tap(Life.SELECT);
            }
            return Life.num("talkStep") == 3;
        });
    }

    @Test
    public void e11TalksToAPersonThroughTheWheel() throws Exception {
        int slot = Life.num("currentSlot");         // the one person the story opens at the start
        use(0, slot);
        Life.waitForState(12);
        toTheWheel();
        assertEquals(slot, Life.num("targetSlot"));
        short money = ((Short) Life.get("funds")).shortValue();
        Life.tap(Life.SELECT);                 // the first topic group
        Life.tap(Life.SELECT);                 // its first entry: played, then scored
        Emulator.waitFor("the outcome", 20000, () -> {
            if (Life.num("talkStep") == 3) {
                Life.tap(Life.SELECT);
            }
            return Life.num("talkStep") == 6;
        });
        int outcome = ((Integer) Emulator.get(Life.get("activeSession"), "sequenceIndex")).intValue();
        assertTrue("an outcome icon", outcome >= 40 && outcome <= 43);
        toTheWheel();
        assertTrue("what the action costs", ((Short) Life.get("funds")).shortValue() <= money);
        Emulator.waitFor("back in the place", 20000, () -> {
            Life.tap(-7);                      // back: out of the group, then out of the talk
            return Life.state() == 9;
        });
    }

    @Test
    public void f11TheRelationshipStopsAt94UntilItsFlag() throws Exception {
        byte[] flags = (byte[]) Life.get("doneFlagsB");
        flags[2] = 0;
        Life.call("setStatValue", 3, 110);
        assertEquals(94, ((byte[]) Life.get("rankBytes"))[3]);
        flags[2] = 1;
        Life.call("setStatValue", 3, 110);
        assertEquals(110, ((byte[]) Life.get("rankBytes"))[3]);
        Life.call("setStatValue", 3, 200);
        assertEquals(125, ((byte[]) Life.get("rankBytes"))[3]);
        flags[2] = 0;
        Life.call("setStatValue", 3, 0);
    }

    @Test
    public void f12AnOutingOnTheWheelCostsItsPriceAndIsRefusedWithoutMoney() throws Exception {
        Life.call("setClockTime", Short.valueOf((short) 19), Short.valueOf((short) 0));
        use(0, Life.num("currentSlot"));
        Life.waitForState(12);
        toTheWheel();
        for (int k = 0; k < 8 && ((byte[]) Life.get("menuOrder"))[Life.num("menuIndex")] != 63; k++) {
            Life.tap(-3);                      // Left turns the wheel to the outings' group
        }
        Life.tap(Life.SELECT);
        Life.tap(Life.SELECT);                 // its first place: entries 38..41
        byte outing = ((byte[]) Life.get("charTable"))[0];
        int price = -2 * ((short[]) Life.get("gameCosts"))[outing];
        assertTrue(((String[]) Life.get("cardNames"))[38].endsWith(" ($" + price + ")"));
        Life.set("funds", Short.valueOf((short) (price - 1)));
        Life.tap(Life.SELECT);                 // too little money: the entry is blocked
        assertEquals(3, Life.num("talkStep"));
        assertEquals(price - 1, Life.num("funds"));
        Life.set("funds", Short.valueOf((short) 100));
        Life.tap(Life.SELECT);                 // played, the person agrees, then the outing's place
        Emulator.waitFor("the outing", 30000, () -> Life.state() == 11 && Life.num("activity") == outing);
        assertTrue((Boolean) Life.get("doubleMode"));
        leaveTheActivity();
        assertEquals(100 - ((byte[]) Life.get("actionCosts"))[28] - price, Life.num("funds"));
        assertTrue("the outing is over", !(Boolean) Life.get("doubleMode"));
    }

    static int minutes() throws Exception {
        return ((Integer) Life.call("currentMinutesOfDay")).intValue();
    }

    static void leaveTheActivity() throws Exception {
        Emulator.waitFor("the place", 20000, () -> {
            if (Life.state() != 9) {           // the panel, then the player's own queued lines
                Life.tap(Life.SELECT);
            }
            return Life.state() == 9;
        });
    }

    @Test
    public void a10UsingAnObjectCostsMoneyAndTimeAndChangesTheStats() throws Exception {
        Life.call("setClockTime", Short.valueOf((short) 8), Short.valueOf((short) 0));
        short[] stats = (short[]) Life.get("stockCounts");
        stats[0] = stats[1] = 20;
        Life.set("funds", Short.valueOf((short) 100));
        use(4, 0);                             // activity 4: one hour, $10, stat 0 +25, stat 1 -1
        Life.waitForState(11);
        Emulator.waitFor("the result panel counted", 30000,
                () -> (Boolean) Life.get("messageVisible") && Life.num("statIndex") == 4);
        assertEquals(90, Life.num("funds"));
        assertEquals(45, stats[0]);
        assertEquals(19, stats[1]);
        assertTrue("an hour passed", minutes() >= 9 * 60 && minutes() < 9 * 60 + 5);
        leaveTheActivity();
        assertEquals(45, stats[0]);
    }

    @Test
    public void b10AnActivityIsRefusedWithoutMoney() throws Exception {
        short[] stats = (short[]) Life.get("stockCounts");
        int stat = stats[0], time = minutes();
        Life.set("funds", Short.valueOf((short) 5));
        use(4, 0);
        Emulator.waitFor("the refusal", 20000, () -> (Boolean) Life.get("messageVisible"));
        assertEquals(Life.call("getString", Life.get("textNotEnoughMoney")), Life.get("message"));
        leaveTheActivity();
        assertEquals(5, Life.num("funds"));
        assertEquals(stat, stats[0]);
        assertTrue(minutes() - time < 5);
    }

    static short savedMoney;

    @Test
    public void c10SleepEndsTheDayAndSaves() throws Exception {
        int days = Life.num("dayCount");
        Life.set("funds", Short.valueOf((short) 100));
        use(2, 0);                             // from about 9:00 the clock runs on to 12:00
        Life.waitForState(27);
        assertEquals(days - 1, Life.num("dayCount"));
        assertEquals(12 * 60, minutes());
        savedMoney = ((Short) Life.get("funds")).shortValue();
        Life.tap(Life.SELECT);                 // save and continue
        Life.waitForState(9);
    }

    @Test
    public void d24TheFirstMessagesArriveAtTheirTime() throws Exception {
        Emulator.waitFor("the message icon", 10000, () -> ((Boolean) Life.get("alertActive")).booleanValue());
        assertTrue("12:01", minutes() >= 12 * 60 + 1);
        Life.waitForState(17);                 // the alert opens the inbox and the message
        Emulator.waitFor("every message read", 60000, () -> {
            if (Life.state() != 9) {
                Life.tap(-7);
            }
            return Life.state() == 9 && ((Integer) Life.call("countPendingSchedules")).intValue() == 0;
        });
    }

    @Test
    public void g19TheStatusScreenShowsTheStatsAsTheyAre() throws Exception {
        short[] stats = (short[]) Life.get("stockCounts");
        ((short[]) Life.get("fundsPeak"))[2] = 90;
        stats[2] = 30;
        stats[4] = 100;                        // the people's average passes the rank's threshold
        Life.waitForState(29);
        Thread.sleep(500);
        assertEquals("painting keeps the current stat", 30, stats[2]);
        Life.tap(Life.LEFT_SOFT);
        Life.waitForState(9);
    }

    /** '*', the quit prompt (activity 28), then OK through the player's own queued lines. */
    static void quit() throws Exception {
        Life.tap(42);
        Emulator.waitFor("the main menu", 20000, () -> {
            if (Life.state() != 1) {
                Life.tap(Life.SELECT);
            }
            return Life.state() == 1;
        });
        Thread.sleep(400);
    }

    @Test
    public void h18ContinueLoadsTheDaysSave() throws Exception {
        int days = Life.num("dayCount");
        Life.set("funds", Short.valueOf((short) 1));
        quit();
        assertEquals(1, ((byte[]) Life.get("menuActions"))[0]);
        byte[] plays = (byte[]) Life.get("playCounts");
        byte used = plays[4];
        plays[4] = 0;
        Life.tap(Life.SELECT);                 // Continue
        Emulator.waitFor("the saved place", 20000, () -> Life.state() == 9 && (Boolean) Life.get("loaded"));
        assertEquals(days, Life.num("dayCount"));
        assertEquals(savedMoney, Life.num("funds"));
        assertEquals(0, Life.num("currentEvent"));
        assertEquals("the save keeps how often activity 4 was done", 1, used);
        assertEquals(used, ((byte[]) Life.get("playCounts"))[4]);
        assertTrue(minutes() >= 12 * 60 && minutes() < 12 * 60 + 10);
    }

    @Test
    public void i15TheFirstTalkMakesAContactWhoIsRenamed() throws Exception {
        int person = 8;                        // one of the people the story opens at the start
        assertEquals("not met yet", 0, ((byte[]) Life.get("cooldowns"))[person - 1]);
        use(0, person);
        Emulator.waitFor("the contacts", 20000, () -> {
            if (Life.state() == 12 && Life.num("talkStep") == 1) {
                Life.tap(Life.SELECT);         // the first line, then the one that opens the contacts
            }
            return Life.state() == 16;
        });
        assertEquals(1, ((byte[]) Life.get("cooldowns"))[person - 1]);
        assertEquals(person - 1, Life.num("selectedItem"));
        Life.tap(Life.SELECT);
        Life.waitForState(38);
        assertEquals("Person 8", Life.get("nameText"));
        for (int i = 0; i < 8; i++) {
            Life.tap(-3);
        }
        Life.tap('2');
        Thread.sleep(1600);
        Life.tap('5');
        Thread.sleep(1600);
        // A press in a frame where the caret blinks is not seen as OK: press until it is.
        for (int i = 0; i < 5 && Life.state() == 38; i++) {
            Life.tap(Life.SELECT);
        }
        Life.waitForState(16);
        assertEquals("AJ", ((String[]) Life.get("menuLabels"))[person]);
        // The new name goes into the save.
        Life.call("saveGame", Integer.valueOf(1));
        RecordStore store = RecordStore.openRecordStore("NYNights1", false);
        String saved = new String(store.getRecord(1), "ISO-8859-1");
        store.closeRecordStore();
        assertTrue(saved.contains("\u0000\u0002AJ"));
        byte[] ranks = (byte[]) Life.get("rankBytes");
        byte rank = ranks[3];
        ranks[3] = 80;
        assertEquals("Good friend", Life.call("formatMessage", ((String[]) Life.get("labelNames"))[(Integer) Life.call("itemLabelIndex", 3)], 3, null, 0));
        ranks[3] = rank;
        Life.tap(-7);
        Life.waitForState(12);
        toTheWheel();
        Emulator.waitFor("back in the place", 20000, () -> {
            Life.tap(-7);
            return Life.state() == 9;
        });
    }

    @Test
    public void i25TheEndingUnlocksTheExtras() throws Exception {
        Life.call("setClockTime", Short.valueOf((short) 14), Short.valueOf((short) 0));
        int slot = Life.num("currentSlot");
        ((byte[]) Life.get("doneFlagsB"))[2] = 1;
        Life.call("setStatValue", slot, 125);
        ((short[]) Life.get("stockCounts"))[((byte[]) Life.get("cardOwner"))[slot]] = 125;
        use(0, slot);
        Life.waitForState(12);
        toTheWheel();
        Emulator.waitFor("the last group", 20000, () -> {
            if (Life.num("menuIndex") != 6) Life.tap(Life.UP);
            return Life.num("menuIndex") == 6;
        });
        Emulator.waitFor("its entries", 20000, () -> {
            if (((java.util.Stack) Life.get("stateStack")).size() == 1) Life.tap(Life.SELECT);
            return ((java.util.Stack) Life.get("stateStack")).size() == 2;
        });
        Emulator.waitFor("entry 37", 20000, () -> {
            if (Life.num("menuIndex") != 3) Life.tap(Life.DOWN);
            return Life.num("menuIndex") == 3;
        });
        Emulator.waitFor("the ending", 20000, () -> {
            if (Life.num("talkStep") == 3) Life.tap(Life.SELECT);
            return Life.num("talkStep") == 10;
        });
        Life.set("timer", 0);                  // instead of its 20 s
        Emulator.waitFor("the end confirmed", 20000, () -> {
            Life.tap(Life.LEFT_SOFT);
            return (Boolean) Life.get("allUnlocked");
        });
        Emulator.waitFor("back in the place", 20000, () -> {
            if (Life.state() != 9) {
                Life.tap(Life.LEFT_SOFT);      // the ending's rank rise shows the status screen
            }
            return Life.state() == 9;
        });
        // The story's last questions (the ending's, and the days' end it sets): answered, the
        // story saves the game (event 48).
        Emulator.waitFor("answered and saved", 60000, () -> {
            Life.tap(Life.state() == 17 && Life.get("answers") != null ? Life.SELECT : -7);
            return Life.state() == 9 && StoryEventsTest.first(48) < 0;
        });
        short[][] rows = (short[][]) Life.get("entryStats");
        for (int r = 0; r < Life.num("entryTotal"); r++) {
            assertTrue("the tasks left are done", rows[r][3] == -1 || rows[r][0] == 2);
        }
        quit();
        byte[] menu = (byte[]) Life.get("menuActions");
        assertEquals("Extras", 2, menu[3]);
        // A new game after this one counts no activity played.
        assertTrue(((byte[]) Life.get("playCounts"))[4] > 0);
        for (int k = 0; k < menu.length && menu[Life.num("menuIndex")] != 0; k++) {
            Life.tap(Life.DOWN);
        }
        Life.tap(Life.SELECT);                 // New game: overwrite the save? Yes
        Life.tap(Life.UP);
        Life.tap(Life.SELECT);
        Life.defaultCharacter();
        for (byte plays : (byte[]) Life.get("playCounts")) {
            assertEquals(0, plays);
        }
    }
}
