package quadrapop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static quadrapop.Game.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;

import harness.Emulator;

/** Q13: the JAD's MIDlet-GameTheme picks the theme, its colour and its play layout. */
public class ThemeTest {

    @Test
    public void q13TheThemeComesFromTheJad() throws Exception {
        File jad = new File(System.getProperty("suite.jad"));
        String text = new String(Files.readAllBytes(jad.toPath()), StandardCharsets.UTF_8);
        File robotic = new File(jad.getParentFile(), "QuadraPop-robotic.jad");
        Files.write(robotic.toPath(), text.replaceAll("MIDlet-GameTheme: \\w+", "MIDlet-GameTheme: ROBOTIC")
                .getBytes(StandardCharsets.UTF_8));
        Locale.setDefault(Locale.ENGLISH);
        start(robotic.getPath());
        assertEquals(2, ((Number) get("theme")).intValue());
        waitScreen(MAIN_MENU);
        assertTrue("the ROBOTIC panel colour", shows(Emulator.screen(), 0xC2C6D1, 40, 60, 100, 80));
        choose(25);
        Emulator.waitFor("play", 3000, () -> (Boolean) get("inGame"));
        moveTo(0);
        keys(LEAVE);
        waitScreen(MAIN_MENU);
    }
}
