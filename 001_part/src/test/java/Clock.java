import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import harness.Emulator;

/** Starts the world clock in headless MicroEmulator and reads its state, for the tests of 001. */
final class Clock {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SAVE_AND_EXIT = -11;

    static MIDlet midlet;

    private Clock() {
    }

    /** Starts the suite; Micro3D is the phone's, so classes not in the JAR come from the host. */
    static MIDlet start() throws Exception {
        midlet = Emulator.startSuite("--appclassloader", "delegating");
        return midlet;
    }

    /** Waits until loading is done and the clock is on the screen. */
    static Object shown() throws Exception {
        Emulator.waitFor("the clock on the screen", 20000,
                () -> Emulator.get(midlet, "clock") != null && Emulator.current() == Emulator.get(midlet, "clock"));
        Emulator.settle();
        return canvas();
    }

    /** Starts on an empty store, picks the language at this row of the first-run list, and waits for the globe. */
    static Object startAndPick(int row) throws Exception {
        start();
        shown();
        Emulator.screen();
        for (int i = 0; i < row; i++) {
            Emulator.key(DOWN);
        }
        Emulator.key(SELECT);
        return canvas();
    }

    static Object canvas() throws Exception {
        return Emulator.get(midlet, "clock");
    }

    static Object get(String field) throws Exception {
        return Emulator.get(canvas(), field);
    }

    static int state() throws Exception {
        return ((Integer) get("screenState")).intValue();
    }

    static Object catalog() throws Exception {
        return get("zoneCatalog");
    }

    /** The city at this place of the name-sorted list. */
    static Object city(int index) throws Exception {
        return ((Vector) Emulator.get(catalog(), "cities")).elementAt(index);
    }

    static String selectedCity() throws Exception {
        return (String) Emulator.get(city(((Integer) get("selectedIndex")).intValue()), "name");
    }

    /** Holds a key down for a while, so that the clock's ticks see it in the key states. */
    static void hold(int key, long millis) throws Exception {
        Emulator.press(key);
        Thread.sleep(millis);
        Emulator.release(key);
        Thread.sleep(200);
    }

    /** Lets the 50 ms timer run a few ticks and paints. */
    static void ticks() throws Exception {
        Thread.sleep(600);
        Emulator.settle();
    }

    /** Opens the menu, moves to the item and selects it. */
    static void menu(int item) throws Exception {
        // A user sees each screen before pressing on, and the screens act on what they last drew.
        Emulator.screen();
        Emulator.command(label("menuLabel"));
        Emulator.screen();
        for (int i = 0; i < 5 && ((Integer) get("menuIndex")).intValue() != item; i++) {
            Emulator.key(DOWN);
        }
        Emulator.key(SELECT);
    }

    /** From the globe, list or pointer: opens Settings and selects the option at this row. */
    static void settings(int option) throws Exception {
        menu(2);
        Emulator.screen();
        for (int i = 0; i < 4 && ((Integer) get("optionIndex")).intValue() != option; i++) {
            Emulator.key(DOWN);
        }
        Emulator.key(SELECT);
    }

    /** A label of the current language, by its field in WorldClockData. */
    static String label(String field) throws Exception {
        return (String) Emulator.get(get("strings"), field);
    }

    /** The labels of the commands the screen shows. */
    static Vector commands() throws Exception {
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(Emulator.current());
        Vector labels = new Vector();
        for (int i = 0; i < commands.size(); i++) {
            labels.addElement(((Command) commands.elementAt(i)).getLabel());
        }
        return labels;
    }

    /** How many pixels of the screen have this colour. */
    static int pixels(int rgb) {
        BufferedImage screen = Emulator.screen();
        int count = 0;
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                if ((screen.getRGB(x, y) & 0xFFFFFF) == rgb) {
                    count++;
                }
            }
        }
        return count;
    }
}
