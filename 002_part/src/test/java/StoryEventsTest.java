import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Emulator;

/**
 * The story engine in play: scheduled events wait for their time, then a task, a message,
 * money and a quest's question arrive; a person the story keeps closed opens once the stat they
 * care about reaches 30. One new game, default character (mode 1, person 6 is the first one met).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryEventsTest {

    @BeforeClass
    public static void intoTheWorld() throws Exception {
        Life.newGame();
    }

    static short[][] rows() throws Exception {
        return (short[][]) Life.get("pendingEvents");
    }

    /** The queued event of this type (and key in column 3, when not -1) due first, or -1. */
    static int first(int type, int key) throws Exception {
        long[] times = (long[]) Life.get("eventTimes");
        int found = -1;
        for (int i = 0; i < Life.num("counter"); i++) {
            short[] row = rows()[i];
            if (row[0] == type && (key < 0 || row[3] == key) && (found < 0 || times[i] < times[found])) found = i;
        }
        return found;
    }

    static int first(int type) throws Exception {
        return first(type, -1);
    }

    static int count(String method) throws Exception {
        return ((Integer) Life.call(method)).intValue();
    }

    /** Moves the clock to this many minutes from the event's time. */
    static void clockTo(long due, int minutes) throws Exception {
        long now = ((Long) Life.get("baseMillis")).longValue();
        Life.call("setDate", 0, 0, (int) Math.floorDiv(due - now, 60000L) + minutes);
    }

    /** Reads every new message (the alert opens it) and dismisses banners, back to the place. */
    static void readAll() throws Exception {
        Emulator.waitFor("every message read", 60000, () -> {
            Life.tap(-7);
            return Life.state() == 9 && count("countPendingSchedules") == 0 && !(Boolean) Life.get("hideHud");
        });
    }

    @Test
    public void a24TheFirstTaskArrivesAtItsTimeAndNotBefore() throws Exception {
        Life.call("setClockTime", Short.valueOf((short) 11), Short.valueOf((short) 0));
        Thread.sleep(1500);
        assertEquals("no task before 12:01", 0, count("countActiveSchedules"));
        assertTrue(first(32) >= 0);
        Life.call("setClockTime", Short.valueOf((short) 12), Short.valueOf((short) 2));
        Emulator.waitFor("the task", 10000, () -> count("countActiveSchedules") == 1);
        int row = ((Integer) Life.call("findActiveSchedule", 0)).intValue();
        assertEquals(Life.num("eventOpenDoor") & 0xffff, ((short[][]) Life.get("entryData"))[row][0]);
        assertEquals("Tasks list it under its owner", 12, ((short[][]) Life.get("entryStats"))[row][3]);
        readAll();
    }

    @Test
    public void b24MoneyArrivesOnItsDayWithItsMessage() throws Exception {
        int i = first(44);
        long due = ((long[]) Life.get("eventTimes"))[i];
        short[] row = rows()[i];
        int money = Life.num("funds"), messages = Life.num("entryTotal");
        clockTo(due, -10);
        Thread.sleep(1500);
        assertEquals("not before its time", due, ((long[]) Life.get("eventTimes"))[first(44)]);
        assertEquals(money, Life.num("funds"));
        clockTo(due, 2);
        Emulator.waitFor("the pay", 10000, () -> first(44) < 0 || ((long[]) Life.get("eventTimes"))[first(44)] != due);
        assertEquals(Math.min(money + row[3], 9999), Life.num("funds"));
        boolean told = false;                  // (a reminder that came due on the way may come too)
        for (int k = messages; k < Life.num("entryTotal"); k++) {
            told |= ((short[][]) Life.get("entryData"))[k][0] == row[1];
        }
        assertTrue("its message", told);
        readAll();
    }

    @Test
    public void c24TheQuestAsksAndFollowsTheAnswer() throws Exception {
        int messages = Life.num("entryTotal");
        Life.call("pushEvent", 9, Life.get("baseMillis"), new short[] { -1, -1 });  // the step after the memory game
        Emulator.waitFor("the question", 20000, () -> {
            if (Life.state() == 9 && Life.num("entryTotal") > messages) Life.tap(-7);
            return Life.state() == 17;
        });
        assertEquals(4, ((String[]) Life.get("answers")).length);
        Life.tap(Life.DOWN);
        Life.tap(Life.SELECT);                 // Fitness (stat 1)
        assertEquals(1, ((short[][]) Life.get("entryStats"))[messages][2]);
        readAll();                             // the story runs on beneath the place
        Emulator.waitFor("the quest", 10000, () -> first(12) >= 0);
        assertEquals(1, rows()[first(12)][3]);
        long reminder = ((long[]) Life.get("eventTimes"))[first(30, 0)];
        long now = ((Long) Life.get("baseMillis")).longValue();
        assertTrue("the first reminder in 12 hours", Math.abs(reminder - now - 12 * 3600000L) < 600000L);
        ((short[]) Life.get("stockCounts"))[1] = 30;   // the quest's stat reached
        Emulator.waitFor("the quest done", 10000, () -> first(12) < 0);
        assertEquals(1, ((byte[]) Life.get("doneFlags"))[0]);
        assertTrue("the next step waits for a rank", first(14) >= 0);
        readAll();
    }

    static int day() throws Exception {
        return ((Integer) Life.call("getCalendarField", 0L, 6)).intValue();   // day of the year
    }

    static int minutes() throws Exception {
        return ((Integer) Life.call("currentMinutesOfDay")).intValue();
    }

    @Test
    public void e10SleepAndActivitiesRunPastMidnight() throws Exception {
        Life.set("funds", Short.valueOf((short) 100));
        Life.call("setClockTime", Short.valueOf((short) 20), Short.valueOf((short) 0));
        int today = day();
        StoryTest.use(2, 0);                   // sleep in the evening: to the next day's noon
        Life.waitForState(27);
        assertEquals(today + 1, day());
        assertEquals(12 * 60, minutes());
        Life.tap(Life.SELECT);
        Life.waitForState(9);
        Life.call("setClockTime", Short.valueOf((short) 23), Short.valueOf((short) 30));
        StoryTest.use(4, 0);                   // an hour from 23:30
        Life.waitForState(11);
        Emulator.waitFor("the activity's end", 30000, () -> (Boolean) Life.get("messageVisible"));
        assertEquals(today + 2, day());
        assertTrue("00:30", minutes() >= 30 && minutes() < 40);
        StoryTest.leaveTheActivity();
    }

    @Test
    public void d24APersonOpensOnceTheirStatReaches30() throws Exception {
        byte[] open = (byte[]) Life.get("slotDone");
        assertEquals("person 3 (Style) kept closed", 0, open[3]);
        short[] stats = (short[]) Life.get("stockCounts");
        stats[3] = 20;
        Life.set("funds", Short.valueOf((short) 100));
        StoryTest.use(7, 0);                   // activity 7: Style +25
        Life.waitForState(11);
        Emulator.waitFor("person 3 opens", 30000, () -> open[3] == 1);
        assertTrue(stats[3] >= 30);
        StoryTest.leaveTheActivity();
        StoryTest.use(0, 3);
        Life.waitForState(12);
        StoryTest.toTheWheel();                // the talk goes on to the wheel
        Emulator.waitFor("back in the place", 20000, () -> {
            Life.tap(-7);
            return Life.state() == 9;
        });
    }
}
