package quadrapop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static quadrapop.Game.*;

import java.util.Locale;

import org.junit.Test;
import org.microemu.app.util.MIDletSystemProperties;

import harness.Emulator;

/** With a device locale that matches no shipped language, or with none, the first start asks for one. */
public class FirstRunLanguageTest {

    @Test
    public void q02TheLanguageMenuListsTheJadLanguagesAndTheChoiceIsSaved() throws Exception {
        Locale.setDefault(Locale.FRENCH);
        start(System.getProperty("suite.jad"));
        waitScreen(LANGUAGE);
        assertArrayEquals(new int[] { 44, 45 }, (int[]) Emulator.get(sm, "languageNameIds"));
        assertEquals("English", text(44));
        assertEquals("Deutsch", text(45));
        assertEquals("en", get("selectedLanguage"));
        // A device may report no locale at all: then too nothing is saved and the menu asks.
        MIDletSystemProperties.setProperty("microedition.locale", null);
        sm.getConstructor().newInstance();
        assertNull(Emulator.call(sm, "loadLanguage"));
        keys(UP);
        assertEquals("de", get("selectedLanguage"));
        keys(DOWN, DOWN);
        assertEquals("de", get("selectedLanguage"));
        keys(RIGHT_SOFT);
        assertEquals(LANGUAGE, screen());
        keys(SELECT);
        waitScreen(MAIN_MENU);
        assertEquals("de", Emulator.call(sm, "loadLanguage"));
        assertEquals("Neues Spiel", get("selectedItem"));
    }
}
