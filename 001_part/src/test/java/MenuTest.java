/*
 * Runs the menu, settings and help screens in one emulator session started in English. JUnit runs
 * the tests in name order, so each builds on what the last one left: a favourite, a language, DST
 * switches. Clock.menu and Clock.settings pick items by index, and back leaves by the current
 * language's Back label, so navigation keeps working after the language changes. The states
 * checked are 1 globe, 2 list, 3 pointer, 4 menu, 5 settings, 6 help, 7 reset question, 8 DST
 * settings and 9 time format.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Emulator;

/** The menu, its settings and help. One run, in order; each test ends on a view. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void startInEnglish() throws Exception {
        Clock.startAndPick(0);
    }

    /**
     * Uses the current language's label, so it still works after w10 and w14 switch to French and
     * Spanish.
     */
    private static void back(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Emulator.command(Clock.label("backLabel"));
        }
    }

    /**
     * Finds the city object itself in the catalog's list; the tests expect this place to change
     * when French names are loaded.
     */
    private static int index(Object city) throws Exception {
        return ((Vector) Emulator.get(Clock.catalog(), "cities")).indexOf(city);
    }

    @Test
    public void w09SetAsFavouriteFromTheGlobeThenGoBackToIt() throws Exception {
        Clock.hold(Clock.LEFT, 300);
        Clock.menu(0);
        assertEquals(1, Clock.state());
        int yaw = ((Integer) Clock.get("yaw")).intValue();
        // A favourite set from the globe is stored as the view number, yaw and tilt joined by
        // semicolons; for example, yaw 3096 gives 1;3096; followed by the tilt.
        assertEquals("1;" + yaw + ";" + Clock.get("tilt"), Emulator.get(Clock.catalog(), "favourite"));
        Emulator.press(Clock.RIGHT);
        // RIGHT is held until yaw changes, so Go to favourite has something to undo: it must
        // return to state 1 and the saved yaw.
        Emulator.waitFor("the globe turning", 5000, () -> yaw != ((Integer) Clock.get("yaw")).intValue());
        Emulator.release(Clock.RIGHT);
        Thread.sleep(200);
        Clock.menu(1);
        assertEquals(1, Clock.state());
        assertEquals(yaw, ((Integer) Clock.get("yaw")).intValue());
    }

    @Test
    public void w10GoToFavouriteOpensTheSameCityAfterALanguageChange() throws Exception {
        Emulator.command("View");
        // Two presses of 8 must land on Vancouver. The city object is kept rather than its index,
        // since the index moves with the language.
        Emulator.key('8');
        Emulator.key('8');
        Object city = Clock.city(((Integer) Clock.get("selectedIndex")).intValue());
        assertEquals("Vancouver", Emulator.get(city, "name"));
        int place = index(city);
        Clock.menu(0);
        assertEquals(2, Clock.state());
        // Settings row 3 is the language list; one DOWN from the current row selects French.
        Clock.settings(3);
        Emulator.key(Clock.DOWN);
        Emulator.key(Clock.SELECT);
        assertEquals("fr-FR", Emulator.get(Clock.midlet, "currentLocale"));
        assertTrue("the French names sort it elsewhere", index(city) != place);
        // Back twice closes settings and the menu, and SELECT goes on to the pointer. Go to
        // favourite must then show the pointer with the same city selected at its French-sorted
        // place.
        back(2);
        Emulator.key(Clock.SELECT);
        Clock.menu(1);
        assertEquals(3, Clock.state());
        assertEquals(index(city), ((Integer) Clock.get("selectedIndex")).intValue());
    }

    @Test
    public void w11TimeFormatTwelveAndTwentyFourHours() throws Exception {
        // The label object is fetched once and checked after each choice, so the setting must be
        // written into that object.
        Object strings = Clock.get("strings");
        Clock.settings(0);
        assertEquals(9, Clock.state());
        Emulator.key(Clock.UP);
        Emulator.key(Clock.SELECT);
        assertEquals(5, Clock.state());
        assertEquals(Boolean.TRUE, Emulator.get(strings, "twelveHourClock"));
        // Formatted with the fr-FR locale string, the time must still end in AM or PM, so the hour
        // mode applies whatever the language.
        String time = (String) Emulator.call(Clock.catalog(), "formatTime", new java.util.Date(), "fr-FR");
        assertTrue(time, time.endsWith(" AM") || time.endsWith(" PM"));
        // SELECT reopens the time format option from settings; DOWN then SELECT switches back to
        // twenty-four hours.
        Emulator.key(Clock.SELECT);
        Emulator.key(Clock.DOWN);
        Emulator.key(Clock.SELECT);
        assertEquals(Boolean.FALSE, Emulator.get(strings, "twelveHourClock"));
        back(2);
    }

    @Test
    public void w12DstSettingsForACityAndForTheZoneBand() throws Exception {
        // From the pointer, two View commands, labelled in French here, go through the globe to
        // the list.
        Emulator.command(Clock.label("viewLabel"));
        Emulator.command(Clock.label("viewLabel"));
        assertEquals(2, Clock.state());
        Emulator.key('7');
        Object city = Clock.city(((Integer) Clock.get("selectedIndex")).intValue());
        assertEquals("Paris", Emulator.get(city, "name"));
        // In DST settings (8), one DOWN then SELECT forces DST on the selected city, Paris.
        Clock.settings(1);
        assertEquals(8, Clock.state());
        Emulator.key(Clock.DOWN);
        Emulator.key(Clock.SELECT);
        assertEquals(Boolean.TRUE, Emulator.get(city, "forcedDst"));
        back(2);
        Clock.ticks();
        assertTrue("the city's time in yellow", Clock.pixels(0xFFFF00) > 0);
        Emulator.key(Clock.SELECT);
        Emulator.key(Clock.SELECT);
        Object zone = Emulator.call(Clock.catalog(), "getTimeMap", Clock.get("zoneIndex"));
        // Holds RIGHT in short steps, at most 30 times, until the zone under the view has a DST
        // rule, so that switching its DST off has an effect.
        for (int i = 0; i < 30 && !((Boolean) Emulator.get(zone, "hasDst")).booleanValue(); i++) {
            Clock.hold(Clock.RIGHT, 150);
            zone = Emulator.call(Clock.catalog(), "getTimeMap", Clock.get("zoneIndex"));
        }
        // Two DOWNs pick the row that turns DST off for the whole zone band.
        Clock.settings(1);
        assertEquals(8, Clock.state());
        Emulator.key(Clock.DOWN);
        Emulator.key(Clock.DOWN);
        Emulator.key(Clock.SELECT);
        assertEquals(Boolean.TRUE, Emulator.get(zone, "dstDisabled"));
        back(2);
    }

    @Test
    public void w13ResetDstSettingsAsksYesOrNo() throws Exception {
        // The zone is read before the reset; it is still the one w12 turned off.
        Object zone = Emulator.call(Clock.catalog(), "getTimeMap", Clock.get("zoneIndex"));
        Clock.settings(2);
        assertEquals(7, Clock.state());
        // No on the reset question (7) returns to settings and leaves the switch on. Yes also
        // returns there, but clears the zone's switch and every city's forced DST.
        Emulator.command(Clock.label("noLabel"));
        assertEquals(5, Clock.state());
        assertEquals(Boolean.TRUE, Emulator.get(zone, "dstDisabled"));
        Emulator.key(Clock.SELECT);
        Emulator.command(Clock.label("yesLabel"));
        assertEquals(5, Clock.state());
        assertEquals(Boolean.FALSE, Emulator.get(zone, "dstDisabled"));
        Vector cities = (Vector) Emulator.get(Clock.catalog(), "cities");
        for (int i = 0; i < cities.size(); i++) {
            assertEquals(Boolean.FALSE, Emulator.get(cities.elementAt(i), "forcedDst"));
        }
        back(2);
    }

    @Test
    public void w14LanguageRelocalisesEveryLabelAndCommand() throws Exception {
        Clock.settings(3);
        // Four DOWNs from the current language row reach Spanish.
        for (int i = 0; i < 4; i++) {
            Emulator.key(Clock.DOWN);
        }
        Emulator.key(Clock.SELECT);
        assertEquals("es-ES", Emulator.get(Clock.midlet, "currentLocale"));
        assertEquals(5, Clock.state());
        // Option items, menu items, commands and labels are all checked in Spanish, so each must
        // have been rebuilt from the new strings. The Back label read by back is Spanish too.
        assertTrue(((Vector) Clock.get("optionItems")).contains("Formato de hora"));
        assertTrue(((Vector) Clock.get("menuItems")).contains("Salir"));
        Vector commands = Clock.commands();
        assertTrue(commands.toString(), commands.contains("Atr\u00e1s") && commands.contains("Selecc."));
        assertEquals("Autom\u00e1ticos", Clock.label("automaticLabel"));
        back(2);
        assertTrue(Clock.commands().contains("Men\u00fa"));
    }

    @Test
    public void w15GeneralInfoHasFourHelpPages() throws Exception {
        // Menu row 3 opens help (6), which has no Select command.
        Clock.menu(3);
        assertEquals(6, Clock.state());
        assertFalse(Clock.commands().contains(Clock.label("selectLabel")));
        Emulator.screen();
        // DOWN scrolls the text by one line. Four RIGHTs and one LEFT then check that page turns
        // go both ways.
        Emulator.key(Clock.DOWN);
        assertEquals(1, ((Integer) Clock.get("scrollOffset")).intValue());
        for (int i = 0; i < 4; i++) {
            Emulator.key(Clock.RIGHT);
        }
        assertEquals(4, ((Integer) Clock.get("helpPage")).intValue());
        Emulator.key(Clock.LEFT);
        assertEquals(3, ((Integer) Clock.get("helpPage")).intValue());
        // Back from help returns to the menu (4), which shows Select again; the second Back closes
        // it.
        back(1);
        assertEquals(4, Clock.state());
        assertTrue(Clock.commands().contains(Clock.label("selectLabel")));
        back(1);
    }
}
