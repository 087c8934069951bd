import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Emulator;

/** The splash while loading, then the first-run language choice: one run, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void w01SplashShowsProgressWhileLoadingThenTheClock() throws Exception {
        // From the JAR alone, as a phone may install it: the app properties come from its manifest.
        Clock.midlet = Emulator.start(System.getProperty("suite.jad").replace(".jad", ".jar"), "--appclassloader", "delegating");
        Object splash = Emulator.current();
        assertEquals("GlobeSplashCanvas", splash.getClass().getName());
        assertTrue(Clock.commands().contains("Cancel"));
        // The host builds the MIDlet on its own thread (in the window, the one that paints and
        // delivers commands): loading must not hold it, or the splash never shows.
        assertEquals(Boolean.FALSE, Emulator.get(Clock.midlet, "started"));
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (int i = 0; i < stack.length; i++) {
                assertFalse(stack[i].getClassName().equals("WorldClock3D") && stack[i].getMethodName().equals("<init>"));
            }
        }
        int before = ((Integer) Emulator.get(splash, "progress")).intValue();
        Thread.sleep(300);
        assertTrue("the bar grows", ((Integer) Emulator.get(splash, "progress")).intValue() > before);
        assertTrue("the bar is drawn", Clock.pixels(0x022091) > 0);
        Clock.shown();
    }

    @Test
    public void w02FirstRunLanguageChoiceThenTheGlobe() throws Exception {
        assertEquals(10, Clock.state());
        Emulator.screen();
        Vector names = (Vector) Emulator.get(Clock.midlet, "localeDisplayNames");
        assertEquals(5, names.size());
        assertEquals("Deutsch", names.elementAt(2));
        assertTrue(Clock.commands().contains("Cancel"));
        Emulator.key(Clock.DOWN);
        Emulator.key(Clock.DOWN);
        Emulator.key(Clock.SELECT);
        assertEquals(1, Clock.state());
        assertEquals("de-DE", Emulator.get(Clock.midlet, "currentLocale"));
        Vector commands = Clock.commands();
        assertTrue(commands.toString(), commands.contains("Ansicht") && commands.contains("Men\u00fc"));
        assertTrue(!commands.contains("Cancel"));
    }
}
