/*
 * Makes a copy of the suite whose JAD and manifest both set MIDlet-GameTheme to ROBOTIC, then
 * starts that copy. It checks that the theme field is 2 and that the menu shows the ROBOTIC panel
 * colour. It then opens play from the menu and leaves back to the main menu.
 */
package quadrapop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static quadrapop.Game.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import org.junit.Test;

import harness.Emulator;

/** The suite's MIDlet-GameTheme (JAD and manifest) picks the theme, its colour and its play layout. */
public class ThemeTest {

    @Test
    public void q13TheThemeComesFromTheJad() throws Exception {
        File jad = new File(System.getProperty("suite.jad"));
        File robotic = new File(jad.getParentFile(), "QuadraPop-robotic.jad");
        // The copied JAD names the copied JAR, so the emulator loads the rewritten manifest.
        Files.write(robotic.toPath(), robotic(jad.toPath()).replace("QuadraPop.jar", "QuadraPop-robotic.jar")
                .getBytes(StandardCharsets.UTF_8));
        // MicroEmulator takes the manifest's attributes over the JAD's, so the JAR's manifest names the theme too.
        Path jar = new File(jad.getParentFile(), "QuadraPop-robotic.jar").toPath();
        Files.copy(new File(jad.getParentFile(), "QuadraPop.jar").toPath(), jar, StandardCopyOption.REPLACE_EXISTING);
        // The zip file system edits the manifest inside the JAR; closing it writes the change
        // back. The null cast picks the newFileSystem(Path, ClassLoader) overload.
        try (FileSystem zip = FileSystems.newFileSystem(jar, (ClassLoader) null)) {
            Path manifest = zip.getPath("META-INF/MANIFEST.MF");
            Files.write(manifest, robotic(manifest).getBytes(StandardCharsets.UTF_8));
        }
        // The English locale is set before start, as in RulesTest.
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

    /**
     * \w+ matches whatever theme name is there; a file without that line is returned unchanged.
     */
    private static String robotic(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replaceAll("MIDlet-GameTheme: \\w+",
                "MIDlet-GameTheme: ROBOTIC");
    }
}
