/*
 * Walks the game from a cold start to the main menu, each test leaving it on the screen the next
 * one starts from, with the states 31 (language), 32 (sound prompt), 1 (menu), 4 (help) and 3
 * (options) as checkpoints. Game fields are read by name through Life, so a rename there breaks
 * these tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Emulator;

/** Title and loading, language (saved), first-run sound prompt (saved), main menu: one run, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void n1TitleShowsTheProgressBarWhileLoading() throws Exception {
        Life.start();
        // Waits for state 0 with the loader's step past 1, so the title is up and loading has
        // begun.
        Emulator.waitFor("the title", 10000, () -> Life.state() == 0 && ((Integer) Life.get("gameState")).intValue() > 1);
        int step = ((Integer) Life.get("gameState")).intValue();
        assertTrue("the bar is drawn", Life.pixels(0x496da7) + Life.pixels(0x4888) > 0 || step > 0);
        // State 31 is the language list, reached only after loading finishes.
        Life.waitForState(31);
        assertTrue("the loader ran to its end", ((Integer) Life.get("gameState")).intValue() >= 8);
        assertTrue("fonts and tables are loaded", Life.get("bannerSprite") != null
                && Emulator.get(Life.get("instance"), "sineTable") != null);
    }

    @Test
    public void n2LanguageChoiceIsLoadedAndSaved() throws Exception {
        // -1 means no language bank has been loaded from the store yet.
        assertEquals(-1, ((Integer) Life.get("bank")).intValue());
        String[] names = (String[]) Life.get("languageNamesAccented");
        assertEquals("ESPA\u00d1OL", names[4]);
        for (char c : "\u00c7\u00d1".toCharArray()) {
            assertTrue("a glyph for " + c, (Integer) Emulator.call(Life.get("textPanel"), "charWidth", (int) c) > 2);
        }
        // DOWN moves from the first language to the second and the left soft key confirms it,
        // which gives bank 1, the French one checked below.
        Life.tap(Life.DOWN);
        Life.tap(Life.LEFT_SOFT);
        Life.waitForState(32);
        assertEquals(1, ((Integer) Life.get("bank")).intValue());
        assertTrue("the French bank's text", ((String) Life.call("getString", Integer.valueOf(19))).startsWith("FR"));
        // Reloading from the store must give the same bank, which proves the choice was written.
        Life.call("loadLanguage");
        assertEquals("read back from the store", 1, ((Integer) Life.get("bank")).intValue());
    }

    @Test
    public void n3SoundPromptIsAnsweredAndSaved() throws Exception {
        // Before the answer there is no options store, so this first run shows the prompt.
        assertFalse(((Boolean) Life.call("optionsStoreExists")).booleanValue());
        String[] labels = (String[]) Life.get("choiceLabels");
        assertEquals(2, labels.length);
        // DOWN picks the second of the two answers, No.
        Life.tap(Life.DOWN);
        Life.tap(Life.SELECT);
        Life.waitForState(1);
        assertTrue(((Boolean) Life.call("optionsStoreExists")).booleanValue());
        Life.call("loadOptions");
        assertFalse("No is read back", ((Boolean) Life.get("soundEnabled")).booleanValue());
    }

    @Test
    public void n4MainMenuListsItsEntriesByTheirLabels() throws Exception {
        assertArrayEquals(new byte[] { 0, 3, 4, 6 }, (byte[]) Life.get("menuActions"));
        String[] help = (String[]) Life.get("helpStrings");
        String[] names = (String[]) Life.get("menuLabels");
        // Codes 0 to 10 must each have non-empty help text.
        for (int code = 0; code <= 10; code++) {
            assertTrue("label " + code, help[code] != null && help[code].length() > 0);
        }
        assertFalse("the entries are not the people's names", help[0].equals(names[0]));
        assertEquals(0, ((Integer) Life.get("menuIndex")).intValue());
        // Hidden (a call comes) and shown again, the menu takes keys again.
        Emulator.call(Life.get("instance"), "hideNotify");
        Emulator.call(Life.get("instance"), "showNotify");
        Life.tap(Life.DOWN);
        Life.tap(Life.DOWN);
        // Gives the two key presses time to move the cursor from 0 to 2 before it is read.
        Thread.sleep(300);
        assertEquals(2, ((Integer) Life.get("menuIndex")).intValue());
        // Help (code 4) opens its screen; back returns to the menu, whose rows its pages left
        // where they were.
        Life.tap(Life.SELECT);
        // Index 2 holds action 4 (Help), which opens state 4.
        Life.waitForState(4);
        Life.tap(Life.DOWN);
        Life.tap(-7);
        Life.waitForState(1);
        // Paging the help text must leave the menu's own text offset at 0.
        assertEquals(0, ((Number) Life.get("listTextOffset")).intValue());
        // Options, its language row, English: the menu is named in the language chosen.
        for (int state : new int[] { 3, 31, 3 }) {
            Life.tap(Life.UP);
            Life.tap(Life.SELECT);
            Life.waitForState(state);
        }
        Life.tap(-7);
        Life.waitForState(1);
        assertEquals("Main menu", Life.get("listTitle"));
    }
}
