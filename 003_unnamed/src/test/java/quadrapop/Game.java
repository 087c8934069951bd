package quadrapop;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.midlet.MIDlet;

import harness.Emulator;

/** Drives the puzzle in headless MicroEmulator: its keys, its screens and its state. */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, RIGHT_SOFT = -7, DELETE = -8,
            LEAVE = -11;
    static final int MAIN_MENU = 1, SCORES = 2, RESET = 3, SETTINGS = 4, INSTRUCTIONS = 5, CONTROLS = 6,
            GAME_OVER = 7, NAME_ENTRY = 8, SPLASH = 9, HELP = 10, LANGUAGE = 11, WRONG_SIZE = 12;
    /** The piece colours of images.bin, frames 0 to 4. */
    static final int[] COLOURS = { 0xDC2828, 0x28AA3C, 0x325AE6, 0xF0D228, 0xAA3CC8 };

    static MIDlet midlet;
    static Class q, sm, gs, enemy;

    private Game() {
    }

    static void start(String jad, String... options) throws Exception {
        bind(Emulator.start(jad, options));
    }

    /** Reaches the classes of this running MIDlet. */
    static void bind(MIDlet running) throws Exception {
        midlet = running;
        q = Emulator.type(midlet, "eltanor.QuadraPop");
        sm = Emulator.type(midlet, "unnamed.SaveManager");
        gs = Emulator.type(midlet, "unnamed.GameScreen");
        enemy = Emulator.type(midlet, "unnamed.Enemy");
    }

    static Object get(String name) throws Exception {
        return Emulator.get(q, name);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Emulator.set(q, name, value);
    }

    static Object call(String name, Object... args) throws Exception {
        return Emulator.call(q, name, args);
    }

    static String text(int id) throws Exception {
        return (String) Emulator.call(sm, "getString", id);
    }

    static int screen() throws Exception {
        return num("screen");
    }

    static void waitScreen(final int screen) throws Exception {
        Emulator.waitFor("screen " + screen, 15000, () -> screen() == screen);
        Thread.sleep(200); // a few frames, for the page to set itself up as it is first drawn
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            Emulator.key(code);
        }
    }

    /** Steps down the main menu to the item with this string, and selects it. */
    static void choose(int id) throws Exception {
        for (int i = 0; i < 6 && !text(id).equals(get("selectedItem")); i++) {
            Emulator.key(DOWN);
        }
        assertTrue("menu item " + text(id), text(id).equals(get("selectedItem")));
        Emulator.key(SELECT);
    }

    /** A coloured piece (colour 0..4) or a neutral one (-1) at a board cell, as the board holds them. */
    static Object piece(int colour, int column, int row) throws Exception {
        Object piece = enemy.getConstructor(int.class, int.class).newInstance(colour < 0 ? 1 : 0, 0);
        if (colour >= 0) {
            Emulator.set(piece, "frame", colour);
        } else {
            Emulator.call(piece, "setType", 1);
        }
        Emulator.call(piece, "setX", num("boardX") + column * num("cellSize"));
        Emulator.call(piece, "setY", num("spawnY") + row * num("cellSize"));
        return piece;
    }

    static Object[] board() throws Exception {
        return (Object[]) get("board");
    }

    static Object cell(int column, int row) throws Exception {
        return board()[column * 11 + row];
    }

    static void put(int colour, int column, int row) throws Exception {
        board()[column * 11 + row] = piece(colour, column, row);
    }

    static void clearBoard() throws Exception {
        java.util.Arrays.fill(board(), null);
    }

    /** Puts a new pair of these colours at the spawn cells, as spawnPiece does. */
    static void newPair(int colourA, int colourB) throws Exception {
        set("cursorA", piece(colourA, 2, 0));
        set("cursorB", piece(colourB, 3, 0));
        set("swapState", 0);
        set("hasCursorPiece", true);
        set("chainLevel", 1);
        set("lastChainLevel", 0);
        set("fallingCount", 0);
        set("fallSpeed", ((int[]) get("speedTable"))[num("speedLevel")]);
    }

    static int column(Object piece) throws Exception {
        return ((Integer) call("columnOf", piece)).intValue();
    }

    static int row(Object piece) throws Exception {
        return ((Integer) call("rowOf", piece)).intValue();
    }

    /** Presses left or right until the pair's first piece stands in this column. */
    static void moveTo(final int target) throws Exception {
        while (column(get("cursorA")) != target) {
            final int from = column(get("cursorA"));
            Emulator.key(from > target ? LEFT : RIGHT);
            Emulator.waitFor("a move", 3000, () -> column(get("cursorA")) != from);
        }
    }

    static Object sound(int index) throws Exception {
        return ((Object[]) Emulator.get(gs, "sounds"))[index];
    }

    /** True when the picture holds this colour (within a small tolerance) inside the rectangle. */
    static boolean shows(BufferedImage image, int rgb, int x0, int y0, int w, int h) {
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                int p = image.getRGB(x, y);
                if (Math.abs((p >> 16 & 255) - (rgb >> 16 & 255)) < 9 && Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) < 9
                        && Math.abs((p & 255) - (rgb & 255)) < 9) {
                    return true;
                }
            }
        }
        return false;
    }
}
