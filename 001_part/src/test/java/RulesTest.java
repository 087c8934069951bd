/*
 * Checks the rules beneath the screens on one started clock: DST rules built from the label
 * object's tables, a zone's forced and disabled switches, cities sharing their zone's rule, note
 * wrapping, and time formatting in both hour modes. DstRule and WorldClockData are built through
 * Emulator.type from the MIDlet's own class loader. The format tests change twelveHourClock on the
 * shared label object, and the locale test puts the original labels back in finally.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/** The rules the jobs rest on: DST from the 2004-2014 tables, 12/24-hour time and wrapped notes. */
public class RulesTest {

    private static Object strings;

    /**
     * Waits only for the clock: the rules need the loaded label object and catalog, not any
     * particular view.
     */
    @BeforeClass
    public static void start() throws Exception {
        Clock.start();
        Clock.shown();
        strings = Clock.get("strings");
    }

    /**
     * The GMT calendar is cleared first, so unset fields such as milliseconds are zero and the
     * result does not depend on the host's zone.
     */
    private static Date utc(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        return calendar.getTime();
    }

    private static boolean inDst(Object rule, long millis) throws Exception {
        return ((Boolean) Emulator.call(rule, "isInDst", new Date(millis))).booleanValue();
    }

    @Test
    public void dstComesFromTheTablesYearByYearAndStaysAtTheLastYear2014() throws Exception {
        // Table entries are in units of 10000 ms. Entry 0 of table 0 must fall in the first table
        // year, and entries 20 and 21 in the last, where they are used as that year's start and
        // end.
        int[] table = ((int[][]) Emulator.get(strings, "dstTables"))[0];
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(new Date(table[0] * 10000L));
        assertEquals(2004, calendar.get(Calendar.YEAR));
        Object rule = Emulator.type(Clock.midlet, "DstRule").getConstructor(int[].class).newInstance(new Object[] {table});
        long start = table[20] * 10000L;
        long end = table[21] * 10000L;
        calendar.setTime(new Date(start));
        assertEquals(2014, calendar.get(Calendar.YEAR));
        // Both bounds are exclusive: one millisecond inside each counts as DST, the bound itself
        // does not, and a time beyond the last year gets none.
        assertFalse("bounds are exclusive", inDst(rule, start));
        assertTrue(inDst(rule, start + 1));
        assertTrue(inDst(rule, end - 1));
        assertFalse(inDst(rule, end));
        assertFalse("after 2014 no table applies", inDst(rule, utc(2026, Calendar.JULY, 1, 12, 0, 0).getTime()));
    }

    @Test
    public void aZoneIsInDstWhenForcedNeverWhenOffElseByItsRule() throws Exception {
        // Takes the first time map whose hasDst is set.
        Object[] maps = (Object[]) Emulator.get(Clock.catalog(), "timeMapIndex");
        Object map = null;
        for (int i = 0; map == null; i++) {
            if (((Boolean) Emulator.get(maps[i], "hasDst")).booleanValue()) {
                map = maps[i];
            }
        }
        Object rule = Emulator.get(map, "dstRule");
        long start = ((Long) Emulator.get(rule, "startMillis")).longValue();
        // One millisecond after and before the rule's start: forced gives true either way,
        // disabled gives false either way, and with both off the rule decides, true only after the
        // start. Each switch is turned off again before the next check.
        for (Date date : new Date[] {new Date(start + 1), new Date(start - 1)}) {
            Emulator.call(map, "setForcedDst", Boolean.TRUE);
            assertEquals(Boolean.TRUE, Emulator.call(map, "isDstAt", date));
            Emulator.call(map, "setForcedDst", Boolean.FALSE);
            Emulator.call(map, "setDstDisabled", Boolean.TRUE);
            assertEquals(Boolean.FALSE, Emulator.call(map, "isDstAt", date));
            Emulator.call(map, "setDstDisabled", Boolean.FALSE);
            assertEquals(Boolean.valueOf(date.getTime() > start), Emulator.call(map, "isDstAt", date));
        }
    }

    @Test
    public void aCityWithARuleOfItsOwnHasTheRuleOfItsZone() throws Exception {
        // Every city with a rule of its own that is marked to use its time map must have a rule
        // starting at the same millisecond as the zone's; the city name is the failure message.
        Vector cities = (Vector) Emulator.get(Clock.catalog(), "cities");
        for (int i = 0; i < cities.size(); i++) {
            Object city = cities.elementAt(i);
            Object rule = Emulator.get(city, "dstRule");
            if (rule != null && ((Boolean) Emulator.get(city, "useTimeMap")).booleanValue()) {
                Object zoneRule = Emulator.get(Emulator.get(city, "timeMap"), "dstRule");
                assertEquals((String) Emulator.get(city, "name"), Emulator.get(zoneRule, "startMillis"), Emulator.get(rule, "startMillis"));
            }
        }
    }

    /**
     * A separate French label object, built through the MIDlet's class loader, so the shared
     * strings stay as they are.
     */
    private static Object french() throws Exception {
        return Emulator.type(Clock.midlet, "WorldClockData").getConstructor(String.class).newInstance("fr-FR");
    }

    @Test
    public void aWordCutAcrossLinesKeepsAllItsLetters() throws Exception {
        Object french = french();
        String[] lines = (String[]) Emulator.get(french, "wrappedDstNote");
        // Spaces are removed on both sides, so wrapping may move spaces, but no other character
        // may be lost, added or reordered.
        assertEquals(((String) Emulator.get(french, "dstNote")).replace(" ", ""), String.join("", lines).replace(" ", ""));
    }

    /**
     * Sets the hour mode on the shared labels, then formats with the en-UK locale string.
     */
    private static String format(boolean twelveHours, Date time) throws Exception {
        Emulator.set(strings, "twelveHourClock", Boolean.valueOf(twelveHours));
        return (String) Emulator.call(Clock.catalog(), "formatTime", time, "en-UK");
    }

    @Test
    public void twelveHourTimeShowsTwelveOClockAndTheRightHalfOfTheDay() throws Exception {
        // Twelve-hour: hour 0 shows as 12 AM, 11 stays AM, 12 is PM, and 13 becomes 01 PM, with
        // the hour padded to two digits.
        assertEquals("1 Jul 12:26:10 AM", format(true, utc(2014, Calendar.JULY, 1, 0, 26, 10)));
        assertEquals("1 Jul 11:59:59 AM", format(true, utc(2014, Calendar.JULY, 1, 11, 59, 59)));
        assertEquals("1 Jul 12:05:00 PM", format(true, utc(2014, Calendar.JULY, 1, 12, 5, 0)));
        assertEquals("1 Jul 01:00:09 PM", format(true, utc(2014, Calendar.JULY, 1, 13, 0, 9)));
    }

    @Test
    public void twentyFourHourTimeRunsFromZero() throws Exception {
        // Twenty-four-hour: hour 0 shows as 00 and 23 stays 23.
        assertEquals("1 Jul 00:26:10", format(false, utc(2014, Calendar.JULY, 1, 0, 26, 10)));
        assertEquals("31 Dec 23:05:00", format(false, utc(2014, Calendar.DECEMBER, 31, 23, 5, 0)));
    }

    @Test
    public void timesAfterALocaleSwitchHaveItsMonthNames() throws Exception {
        // Month names come from the label object passed to setLocaleData, here the French one.
        Emulator.call(Clock.catalog(), "setLocaleData", french());
        try {
            assertEquals("31 D\u00e9c 23:05:00", Emulator.call(Clock.catalog(), "formatTime", utc(2014, Calendar.DECEMBER, 31, 23, 5, 0), "fr-FR"));
        } finally {
            Emulator.call(Clock.catalog(), "setLocaleData", strings);
        }
    }
}
