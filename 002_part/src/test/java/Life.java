import java.awt.image.BufferedImage;

import javax.microedition.midlet.MIDlet;

import org.junit.Assert;

import harness.Emulator;

/** Starts the life simulation in headless MicroEmulator and reads its state, for the tests of 002. */
final class Life {

    static final int UP = -1, DOWN = -2, SELECT = -5, LEFT_SOFT = -6;

    static MIDlet midlet;
    static Class canvas;

    private Life() {
    }

    static MIDlet start() throws Exception {
        midlet = Emulator.startSuite();
        canvas = Emulator.type(midlet, "Decompressor");
        return midlet;
    }

    /** Starts the suite, answers the language menu (English) and the sound prompt (No). */
    static void toMainMenu() throws Exception {
        start();
        waitForState(31);
        tap(SELECT);
        waitForState(32);
        tap(DOWN);
        tap(SELECT);
        waitForState(1);
    }

    /** From the main menu: a new game with the default character, into the first place. */
    static void newGame() throws Exception {
        toMainMenu();
        tap(SELECT);                 // New game
        defaultCharacter();
    }

    /** From the new-game question: No, the default character, then through the intro into play. */
    static void defaultCharacter() throws Exception {
        tap(DOWN);
        tap(SELECT);                 // No: the default character
        waitForState(2);
        tap(SELECT);                 // the first closing page turns to the second, in every game
        Assert.assertEquals(2, state());
        for (int k = 0; k < 10 && state() == 2; k++) {
            tap(SELECT);
        }
        waitForState(9);
    }

    static int num(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    static Object get(String field) throws Exception {
        return Emulator.get(canvas, field);
    }

    static void set(String field, Object value) throws Exception {
        Emulator.set(canvas, field, value);
    }

    static Class type(String name) throws Exception {
        return Emulator.type(midlet, name);
    }

    static Object call(String method, Object... args) throws Exception {
        return Emulator.call(canvas, method, args);
    }

    /** The state on top of the canvas's state stack. */
    static int state() throws Exception {
        int top = ((Integer) get("stackTop")).intValue();
        return ((int[]) get("stateStack2"))[top];
    }

    static void waitForState(final int state) throws Exception {
        Emulator.waitFor("state " + state, 20000, () -> state() == state);
        Thread.sleep(400);
    }

    /** Presses a key for two frames, as a finger does: a press and release inside one frame cancel out. */
    static void tap(int code) throws Exception {
        Emulator.press(code);
        Thread.sleep(250);
        Emulator.release(code);
        Thread.sleep(250);
    }

    /** Pixels of the screen in this colour. */
    static int pixels(int rgb) {
        BufferedImage shot = Emulator.screen();
        int n = 0;
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                if ((shot.getRGB(x, y) & 0xffffff) == rgb) n++;
            }
        }
        return n;
    }
}
