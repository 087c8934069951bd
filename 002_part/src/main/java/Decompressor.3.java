import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Canvas that drives the program through a stack of state ids. run repaints once per frame, and
 * each paint sends update (0) and paint (1) to the top state.
 */
public final class Decompressor extends Canvas implements Runnable {

    /**
     * Indexed by state id, as are the next two tables; 39 entries cover ids 0 to 38, so all three
     * must grow together. For ids marked true, run stretches each frame to at least 111 ms.
     */
    public static final boolean[] actionAllowed = {
        true,
        false,
        true,
        false,
        false,
        false,
        true,
        false,
        false,
        false,
        false,
        true,
        true,
        false,
        false,
        false,
        false,
        false,
        false,
        true,
        true,
        true,
        true,
        false,
        false,
        false,
        false,
        false,
        false,
        true,
        false,
        false,
        false,
        false,
        false,
        true,
        false,
        false,
        false
    };
    /**
     * States marked here get forceRedraw when hidden, so paint sends them the resume event (4)
     * before each update while the flag stays set.
     */
    public static final boolean[] enabledItems = {
        false,
        false,
        false,
        false,
        false,
        false,
        true,
        false,
        false,
        true,
        false,
        true,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        true,
        false,
        false,
        false
    };
    /**
     * For states marked here, run stops repainting once 5000 ms have passed since totalTime was
     * last set. Unmarked states and hideNotify keep resetting totalTime to the current clock.
     */
    public static final boolean[] cardFlags = {
            false,
            true,
            true,
            true,
            true,
            true,
            false,
            false,
            true,
            false,
            false,
            false,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            true,
            false,
            false,
            true,
            true
        };

    /**
     * Both name tables are indexed by bank and must stay the same length. languageNames.length
     * also bounds the menu's selection and the saved-bank check.
     */
    public static final String[] languageNames = { "ENGLISH", "FRENCH", "GERMAN", "ITALIAN", "SPANISH" };
    public static final String[] languageNamesAccented = { "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPAG\u00d1OL" };

    private Player player = null;
    private static boolean soundEnabled;

    public static final String[] dateFormats = {
        "%m/%D", "%D/%m", "%D.%m", "%D/%m", "%D/%m"
    };

    public static byte bytePalette[] = { 0, 0x1E, 0x41, 0x7D };
    public static byte gridOffsets[] = { 0, 0, 1, 2 };

    public static long totalTime = 0;
    public static long clock = 0;

    public static byte[] tileMap;
    public static byte[] levelData;
    public static byte mapRows[][];

    private static int[] palette = {
            12697256,
            14740188,
            13938572,
            13749922,
            13749922
        };
    public static byte[] bufferBytes;

    public static String labelNames[];
    public static String cardNames[];
    public static String actionNames[];
    public static String itemNames[];
    public static String itemDescs[];
    public static String itemNames2[];
    private static String buttonLabels[];
    public static String helpStrings[];
    private static String iconNames[];
    private static String nameTable[];

    private static String hintTexts[];
    public static String[] menuLabels = new String[9];
    private static String[] extraTexts;

    /**
     * Counts down by frame time. After every 2000 ms of it, one pass sleeps 45 ms instead of 10.
     */
    private static int idleCounter = 2000;
    public static boolean hidden;

    public static int heldKeys;
    public static int pressedKeys;
    public static int keyCode;

    public static boolean forceRedraw = false;

    public static boolean running;
    public static boolean soundEnabled2 = false;
    private static boolean isHidden;
    private static boolean painting = false;

    public static long elapsedMillis = 0L;
    public static int frameDelta = 0;
    public static int frameCount;

    public static byte[][] frameData;
    public String labelStrings[];

    private static int menuIndex;
    private static int gameState;

    public static int selectMenuKey = 0;
    public static int backMenuKey = 1;
    public static int screenId = 2;
    public static int cmdStart = 4;
    public static int stringsResKey = 5;
    public static int gameMode = 6;
    public static int creditsMenuKey = 7;
    public static int tableResKey = 8;
    public static int keyBack = 9;

    public static int actionConfirm = 0x10005;
    public static int actionCancel = 0x20000;
    public static int groupSixResourceId = 0x60001;

    // Ids packed as resource group << 16 | index; group 8 holds the texts read by stringAt
    public static int textId38 = 0x80026;
    public static int textId47 = 0x8002F;
    public static int textId115 = 0x80073;
    public static int textId131 = 0x80083;
    public static int textId176 = 0x800B0;
    public static int textId182 = 0x800B6;
    public static int textId185 = 0x800B9;
    public static int textId215 = 0x800D7;

    /**
     * Same packing as above, with group 9. stringAt keeps only the low 16 bits, so 0x9001C and
     * 0x8001C would both read frameData[28].
     */
    public static int tableTextId28 = 0x9001C;
    public static int tableTextId29 = 0x9001D;
    public static int tableTextId41 = 0x90029;
    public static int tableTextId48 = 0x90030;
    public static int tableTextId63 = 0x9003F;
    public static int tableTextId97 = 0x90061;
    public static int tableTextId127 = 0x9007F;
    public static int tableTextId135 = 0x90087;
    public static int tableTextId140 = 0x9008C;
    public static int tableTextId163 = 0x900A3;

    public static int difficulty3 = 3;
    public static int dayField = 0;
    public static int monthField = 1;
    public static int deckSize = 38;

    /**
     * Holds at most eight levels (0..7). Pushing past level 7 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int[] stateStack2 = new int[8];
    private static int stackTop = 0;
    private boolean exitRequested3 = false;
    /**
     * A push or replace makes the next paint skip the paint event once. A pop makes the next two
     * paints skip it. So a state pushed during an update gets its enter event and one more update
     * before it is first drawn.
     */
    private boolean popPending = false;

    public static int selectedIndex = -1;
    private Graphics graphics;

    public static int prevLangIndex = -1;
    public static int transitionTimer = 0;
    public static boolean exitRequested2 = false;
    public static boolean compactLayout = false;
    public boolean overlayOpen = false;

    public static long stateTimer2;

    public static boolean menuReady;
    private static Sprite mainSprite;
    private static Sprite menuSprite;

    public static int bank = 0;

    public int menuY;
    private static String choiceLabels[];
    private static Image bgImage;
    private static boolean needsRedraw;
    private static int drawnCursor;

    private static Sprite iconRenderer;
    private static Sprite bannerSprite;

    private static byte slotCaps[];
    public static short costShorts[];

    public static byte charTable[];
    private static byte cardFrames[];
    private static byte actionCosts[];
    private static byte actionValues[];

    private static byte cardOwner[];
    public static byte actionTypes[];
    private static byte bonusTable[];
    private static byte animData[];
    private static byte levelTable[];

    public static byte buffer[];
    public static byte cardDataE[];
    public static byte cardDataA[];
    public static byte cardDataB[];
    public static byte actionHooks[];
    public static byte cardDataD[];

    public Image backBuffer;
    public Graphics backGraphics;

    private static int cacheCount;

    private static Sprite bgSprite;
    private static boolean costChecked;

    public static Sprite actors2[];

    public static int[][][] levelData2;
    public static int[][][] boardGrid;
    public static byte characterGroups[][];

    private short angleTable[];

    private static long[] longTable;
    private static int[] intSlots = new int[5];
    public static Random random = new Random();
    public static Calendar calendar = Calendar.getInstance();

    /**
     * Makes paint return early and run skip its frame work. totalTime = clock restarts the 5000 ms
     * window of cardFlags states. Requires a state to have been dispatched, since selectedIndex -1
     * is not a valid index into enabledItems.
     */
    public void hideNotify() {
        isHidden = true;
        if (enabledItems[selectedIndex]) {
            forceRedraw = true;
        }
        hidden = true;
        totalTime = clock;
        
        stopAudio();
        closePlayer();
        closePlayer();
    }

    public void paint(Graphics g) {
        // Stops a paint that arrives while one is running, and any drawing while hidden.
        if (painting || isHidden) {
            return;
        }
        try {
            painting = true;

            // Below 10000 free bytes (0x2710), a collection is requested before the frame's work.
            if (Runtime.getRuntime().freeMemory() < 0x2710) {
                System.gc();
            }

            try {
                if (forceRedraw) {
                    // The resume event runs before the update, so a state can restore what it lost
                    // while hidden.
                    dispatchOp(stackTop, stateStack2[stackTop], 4, null);
                }

                frameCount++;

                pollKeys(true);

                Sprite.clearAll();

                dispatchOp(stackTop, stateStack2[stackTop], 0, null);
            } catch (Exception e2) {
                e2.printStackTrace();
                System.out.println("16 error description:" + e2);
            }

            // Only the paint event sees this frame's Graphics. Events sent during the update step,
            // including enter events from pushScreen, still see the previous frame's Graphics, or
            // null on the very first paint.
            graphics = g;
            try {
                if (popPending) {
                    popPending = false;
                    exitRequested3 = true;
                } else if (exitRequested3) {
                    exitRequested3 = false;
                } else {
                    dispatchOp(stackTop, stateStack2[stackTop], 1, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("17 error description:" + e);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.out.println("18 error description:" + e);
        }
        // Exceptions and OutOfMemoryError are caught above, so after them this is still reached
        // and the next paint can run.
        painting = false;
    }

    /**
     * One frame per pass: measure time, throttle if the state asks, repaint, wait for paint to
     * end, then sleep.
     */
    public void run() {
        running = true;
        hidden = false;
        elapsedMillis = System.currentTimeMillis();
        while (running) {
            clock = System.currentTimeMillis();

            try {
                Thread.yield();
            } catch (Exception e) {}

            if (isHidden) {
                try {
                    Thread.yield();
                } catch (Exception e) {}
                continue;
            }
            try {
                // While selectedIndex is still -1 this throws, and the catch skips the pause check
                // for that pass.
                if (!cardFlags[selectedIndex]) {
                    totalTime = clock;
                }
                if (clock - totalTime > 5000L && cardFlags[selectedIndex]) {
                    try {
                        Thread.yield();
                    } catch (Exception e) {
                    }
                    continue;
                }
            } catch (Exception e) {
            }
            // Clamped to 40 ms, so frame timers advance at least that much each frame.
            frameDelta = (int) (clock - elapsedMillis);

            if (frameDelta < 40) {
                frameDelta = 40;
            }

            try {
                // Pads a throttled state's frame to 111 ms: a 60 ms frame sleeps 51 ms. The 40 ms
                // floor caps the sleep at 71 ms.
                if (111 - frameDelta > 0 && selectedIndex != -1 && actionAllowed[selectedIndex]) {
                    Thread.sleep(111 - frameDelta);
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("19 error description:" + e);
            }

            elapsedMillis = clock;
            repaint();
            // Waits until paint has finished, so the next pass never overlaps a paint. Skipped
            // while not shown, since paint may then never run.
            if (isShown()) {
                while (painting) {
                    try {
                        Thread.yield();
                    } catch (Exception e) {}
                }
            }
            long delay = 10L;
            idleCounter -= frameDelta;
            if (idleCounter <= 0) {
                idleCounter = 2000;
                delay = 45L;
            }
            try {
                Thread.sleep(delay);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("20 error description:" + e);
            }
        }
    }

    private final void refreshAudio() {
        Frame.closeAll();
    }

    // Sends an event (0 update, 1 paint, 2 enter, 3 leave, 4 resume) to the handler
    // of the state stored at the given stack level.
    private final void dispatchOp(int i, int j, int k, int[] args) {
        if (i < 0 || i > stackTop) {
            return;
        }
        selectedIndex = stateStack2[i];
        switch (stateStack2[i]) {
        case 34: // '"'
            quitGame(k, i, args);
            break;

        case 31: // '\037'
            runMenuState(k, i, args);
            break;

        case 10: // '\n'
            runLoadStage(k, i, args);
            break;

        case 1: // '\001'
            handleGameState(k, i, args);
            break;

        case 4: // '\004'
            handleMenuEvent(k, i, args);
            break;

        case 20: // '\024'
            handleMenuEvent2(k, i, args);
            break;

        case 12: // '\f'
            dispatchState(k, i, args);
            break;

        case 14: // '\016'
            handleListEvent(k, i, args);
            break;

        case 18: // '\022'
            handleEntryInput(k, i, args);
            break;

        case 17: // '\021'
            runDetailStage(k, i, args);
            break;

        case 16: // '\020'
            handleEditEvent(k, i, args);
            break;

        case 15: // '\017'
            runStage(k, i, args);
            break;

        case 0: // '\0'
            runTitleState(k, i, args);
            break;

        case 11: // '\013'
            updateScene(k, i, args);
            break;

        case 13: // '\r'
            handleAction(k, i, args);
            break;

        case 6: // '\006'
            runGameStage(k, i, args);
            break;

        case 30: // '\036'
            onLoadEvent(k, i, args);
            break;

        case 38: // '&'
            onNameEvent(k, i, args);
            break;

        case 29: // '\035'
            onStatsEvent(k, i, args);
            break;

        case 21: // '\025'
            switchPhase(k, i, args);
            break;

        case 32: // '\040'
            handleMainMenu(k, i, args);
            break;

        case 27: // '\033'
            onCommand(k, i, args);
            break;

        case 3: // '\003'
            runOptionsStage(k, i, args);
            break;

        case 19: // '\023'
            onPhase(k, i, args);
            break;

        case 9: // '\t'
            onCycle(k, i, args);
            break;

        case 37: // '%'
            onMapEvent(k, i, args);
            break;

        case 2: // '\002'
            handleLockScreen(k, i, args);
            break;
        }
    }

    public void openScreen(int i) {
        pushScreen(i, null);
    }

    /**
     * The new state receives enter (2) with args at the new top level.
     */
    private final void pushScreen(int i, int[] args) {
        stateStack2[++stackTop] = i;
        dispatchOp(stackTop, stateStack2[stackTop], 2, args);
        exitRequested3 = true;
    }

    /**
     * Requires stackTop >= 1: at level 0 the decrement makes stateStack2[-1] throw before
     * dispatch. With flag set the leaving state gets event 3. The uncovered state always gets
     * event 4, so it must handle a resume without a fresh enter.
     */
    private final void popScreen(boolean flag) {
        if (flag) {
            dispatchOp(stackTop, stateStack2[stackTop], 3, null);
        }
        stackTop--;
        dispatchOp(stackTop, stateStack2[stackTop], 4, null);
        popPending = true;
    }

    /**
     * Level 0 never gets a leave event here. Leaves go from the top down, and the stack restarts
     * at level 1 with the new state.
     */
    private final void resetStack(int i, boolean flag, int[] args) {
        if (flag) {
            for (int j = stackTop; j >= 1; j--) {
                dispatchOp(j, stateStack2[j], 3, null);
            }
        }
        stackTop = 0;
        pushScreen(i, args);
    }

    /**
     * Replaces the top state in place, so depth is unchanged. With flag set, the old state gets
     * leave first.
     */
    private final void replaceScreen(int i, boolean flag, int[] args) {
        if (flag) {
            dispatchOp(stackTop, stateStack2[stackTop], 3, null);
        }
        stateStack2[stackTop] = i;
        dispatchOp(stackTop, stateStack2[stackTop], 2, args);
        exitRequested3 = true;
    }

    /**
     * Resource 103 is read in a fixed order through the shared cursor pos: six int arrays for
     * boardGrid ([0][0], [0][1], [0][2], [1][0]...), six for levelData2, then eight byte arrays.
     * boardGrid must exist before the title state's enter event reads it.
     */
    private final void loadTables() {
        acquire(103);
        refresh();
        byte data[] = (byte[]) getBytes(103);
        int pos[] = new int[1];
        boardGrid = new int[2][3][];
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 3; y++) {
                boardGrid[x][y] = readIntArray(data, pos);
            }
        }
        levelData2 = new int[2][3][];
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 3; y++) {
                levelData2[x][y] = readIntArray(data, pos);
            }
        }
        characterGroups = new byte[8][];
        for (int k = 0; k < 8; k++) {
            characterGroups[k] = readByteArray(data, pos);
        }
        release(103);
        refresh();
    }

    /**
     * Reads 169 strings from keyBack in this exact order (29+65+12+7+7+8+18+9+6+4+4). The counts
     * must match the resource, or every later table shifts.
     */
    public void loadStrings(int lang) {
        frameData = (byte[][]) getObject(tableResKey);
        byte[][] strings = (byte[][]) getObject(stringsResKey);
        itemNames2 = new String[strings.length];
        for (int y = 0; y < strings.length; y++) {
            itemNames2[y] = new String(strings[y]);
        }
        byte[][] data = (byte[][]) getObject(keyBack);
        int[] r = new int[1];
        r[0] = 0;
        labelNames = readStringArray(data, r, 29);
        cardNames = readStringArray(data, r, 65);
        actionNames = readStringArray(data, r, 12);
        itemNames = readStringArray(data, r, 7);
        itemDescs = readStringArray(data, r, 7);
        buttonLabels = readStringArray(data, r, 8);
        helpStrings = readStringArray(data, r, 18);
        labelStrings = readStringArray(data, r, 9);
        iconNames = readStringArray(data, r, 6);
        nameTable = readStringArray(data, r, 4);
        hintTexts = readStringArray(data, r, 4);
        // Overwrites cardNames from index 38 on, so charTable (from loadGraphics) and costShorts
        // must already be loaded, and charTable may hold at most 27 entries. The price shown is
        // twice the negated cost: a costShorts value of -15 gives " ($30)".
        for (int y = 0; y < charTable.length; y++) {
            cardNames[38 + y] = labelNames[charTable[y]] + " ($" + (2 * (-costShorts[charTable[y]])) + ")";
        }
    }

    /**
     * Resource 105 is read strictly in sequence through r. Each table is located only by the
     * lengths of those before it, so order here and in the data must agree.
     */
    public void loadGraphics() {
        acquire(105);
        refresh();
        acquire(107);
        refresh();
        byte[] data = (byte[]) getBytes(105);
        int[] r = new int[1];

        tileMap = readByteArray(data, r);
        levelData = readByteArray(data, r);

        mapRows = new byte[7][];
        for (byte l = 0; l < mapRows.length; l = (byte) (l + 1)) {
            mapRows[l] = readByteArray(data, r);
        }

        int[] offsets = new int[7];
        // three int tables that are read past and not kept
        for (byte l = 0; l < 3; l = (byte) (l + 1)) {
            readIntArray(data, r);
        }
        Fonts.fontData = new byte[7][];
        for (byte l = 0; l < Fonts.fontData.length; l = (byte) (l + 1)) {
            Fonts.fontData[l] = readByteArray(data, r);
            // Only odd-indexed bytes are shifted, by +23 for font 1 and +10 for the others, with
            // byte wrap. A 5 becomes 28 in font 1 and 15 elsewhere.
            for (byte h = 1; h < Fonts.fontData[l].length; h = (byte) (h + 2)) {
                if (l == 1) {
                    Fonts.fontData[l][h] = (byte) (Fonts.fontData[l][h] + 23);
                } else {
                    Fonts.fontData[l][h] = (byte) (Fonts.fontData[l][h] + 10);
                }
            }
        }
        bufferBytes = readByteArray(data, r);

        actionCosts = readByteArray(data, r);
        actionValues = readByteArray(data, r);
        cardOwner = readByteArray(data, r);
        actionTypes = readByteArray(data, r);
        bonusTable = readByteArray(data, r);
        animData = readByteArray(data, r);
        levelTable = readByteArray(data, r);
        charTable = readByteArray(data, r);
        cardFrames = readByteArray(data, r);
        slotCaps = readByteArray(data, r);
        cardDataE = readByteArray(data, r);
        cardDataA = readByteArray(data, r);
        cardDataB = readByteArray(data, r);
        actionHooks = readByteArray(data, r);
        cardDataD = readByteArray(data, r);
        System.gc();
        byte[] data2 = (byte[]) getBytes(107);
        // The cursor restarts at 0 for the second resource.
        r[0] = 0;
        angleTable = readShortArray(data2, r);

        release(107);
        release(105);
        release(tableResKey);
        release(stringsResKey);
        release(keyBack);
        refresh();
    }

    /**
     * Only the low 16 bits index frameData, so textId38 (0x80026) reads frameData[38]. Needs
     * loadStrings to have set frameData. Bytes are decoded with the platform default charset.
     */
    public static String stringAt(int idx) {
        byte[] data = frameData[idx & 0xffff];
        return new String(data);
    }

    /**
     * Title and loading screen (state 0). Update runs one loading step per frame, so the progress
     * bar is redrawn between steps.
     */
    private final void runTitleState(int key, int screen, int[] args) {
        if (key == 0) {
            if ((heldKeys & ~pressedKeys & 0x1000000) != 0) {
                pushScreen(34, args);
            }
            switch (gameState) {
            case 0:
                stateTimer2 -= frameDelta;
                if (stateTimer2 <= 0L) {
                    stateTimer2 = 70L;
                    mainSprite.tick();
                    mainSprite.posX += 5;
                    if (mainSprite.posX > 158) {
                        gameState++;
                        System.gc();
                    }
                }
                break;

            case 1:
                initFonts();
                refreshAudio();
                gameState++;
                break;

            case 2:
                initFontTable();
                gameState++;
                break;

            case 3:
                loadSounds();
                clearPlaying();
                gameState++;
                break;

            case 4:
                loadOptions();
                soundEnabled = false;
                gameState++;
                break;

            case 5:
                mainSprite.release();
                mainSprite = null;
                System.gc();
                loadLevelData2();
                gameState++;
                break;

            case 6:
                loadGraphics();
                gameState++;
                break;

            case 7:
                iconRenderer = new Sprite(696);
                gameState++;
                break;

            case 8:
                menuSprite.release();
                menuSprite = null;
                System.gc();
                choiceLabels = (new String[]{
                    "Yeah", "Nope"
                });
                loadLanguage();
                // A bank outside 0..4 counts as no language chosen. A valid one arms the 12-frame
                // countdown that state 31 runs on entry.
                if (bank > -1 && bank < languageNames.length) {
                    transitionTimer = 12;
                    overlayOpen = true;
                } else {
                    bank = -1;
                    overlayOpen = false;
                }
                replaceScreen(31, true, args);
                break;
            }
        } else if (key == 1) {
            graphics.setClip(0, 0, 128, 160);
            graphics.drawImage(bgImage, 0, 0, 20);
            if (gameState > 0) {
                graphics.setColor(0x496DA7);
                // Progress is out of 20. Loading reaches step 8, and the language menu's countdown
                // resumes at 20 - 12 = 8.
                drawProgress(gameState, 20, null, 15, 145);
            }
            switch (gameState) {
            case 0:
                graphics.fillRect(mainSprite.posX, mainSprite.posY - 50, 128, 100);
                mainSprite.paint(graphics);
                break;

            default:
                if (bannerSprite != null) {
                }
                break;
            }
        } else if (key == 2) {
            // The back buffer is built once and kept across re-entries.
            if (backBuffer == null) {
                backBuffer = Image.createImage(128, 160);
                backGraphics = backBuffer.getGraphics();
                backGraphics.setColor(0xff000000);
                backGraphics.fillRect(0, 0, 128, 160);
            }
            bgImage = loadImage(1048580);
            menuSprite = new Sprite(3380);
            refreshAudio();
            menuSprite.posX = 64;
            menuSprite.posY = 80;
            menuSprite.setSequence(0);
            menuSprite.tick();

            // Math.abs(Integer.MIN_VALUE) stays negative but is a multiple of 8, so r is always
            // 0..7. r < 4 picks boardGrid[0], otherwise boardGrid[1], and r then moves to the
            // other half: 6 becomes 2, 1 becomes 5.
            int r = (Math.abs(random.nextInt()) % 8);
            boolean b = (r < 4);
            int k = r;
            int l = 0;
            int[] r2 = {boardGrid[b ? 0 : 1][0][l], boardGrid[b ? 0 : 1][1][l], boardGrid[b ? 0 : 1][2][0]};
            r = b ? r + 4 : r - 4;

            int rounded = r;
            int xOff = 0;
            switch (k) {
            case 4:
                xOff = -7;
                break;
            case 7:
                xOff = 1;
                break;
            }
            // Each pick's offsets are subtracted from the shifted r. For k = 4 (r = 0) the three
            // bytes come out as 7, 6 and 2.
            int xPos = r - xOff;
            int yOff = 0;
            switch (k) {
            case 4:
                yOff = -6;
                break;
            case 5:
                yOff = -5;
                break;
            case 6:
                yOff = 1;
                break;
            case 7:
                yOff = 3;
                break;
            }
            int yPos = rounded - yOff;
            int zOff = 0;
            switch (k) {
            case 4:
                zOff = -2;
                break;
            case 5:
                zOff = -6;
                break;
            case 7:
                zOff = 1;
                break;
            }
            byte[] r3 = new byte[]{(byte) xPos, (byte) yPos, (byte) (r - zOff)};
            mainSprite = new Sprite();
            mainSprite.load(16548, r2, null, r3, 0);

            mainSprite.setSequence(4);
            mainSprite.posX = -15;
            menuReady = false;
            mainSprite.posY = 98;
            refreshAudio();
            gameState = 1;
        }
    }

    public void initFontTable() {
    	Fonts.fontTable = null;
    	Fonts.fontTable = new int[4];
    	Fonts.fontTable[0] = 524872;
    	Fonts.fontTable[1] = 131086;
    	Fonts.fontTable[2] = 262290;
    	Fonts.fontTable[3] = 1049472;
    }

    /**
     * Language menu (state 31). Update acts only while this state is on top.
     */
    private final void runMenuState(int key, int screen, int[] args) {
        if (key == 0) {
            if (screen == stackTop) {
                if ((heldKeys & ~pressedKeys & 0x1000000) != 0) {
                    if (!exitRequested2) {
                        pushScreen(34, args);
                    } else {
                        popScreen(true);
                    }
                }
                // Countdown from 12. Frames 12 down to 4 each unload one resource, 3 only
                // refreshes, 2 saves the language, and 1 loads strings and leaves. The drawn
                // progress runs from 8 to 19 over it.
                if (transitionTimer > 0) {
                    if (transitionTimer > 2) {
                        if (transitionTimer == 12) {
                            unload(selectMenuKey);
                        }
                        if (transitionTimer == 11) {
                            unload(backMenuKey);
                        }
                        if (transitionTimer == 10) {
                            unload(screenId);
                        }
                        if (transitionTimer == 9) {
                            unload(cmdStart);
                        }
                        if (transitionTimer == 8) {
                            unload(stringsResKey);
                        }
                        if (transitionTimer == 7) {
                            unload(gameMode);
                        }
                        if (transitionTimer == 6) {
                            unload(creditsMenuKey);
                        }
                        if (transitionTimer == 5) {
                            unload(tableResKey);
                        }
                        if (transitionTimer == 4) {
                            unload(keyBack);
                        }
                        refresh();
                    } else if (transitionTimer > 1) {
                        saveLanguage();
                    } else {
                        loadStrings(bank);
                        choiceLabels = new String[]{
                            getText(dayField), getText(monthField)
                        };
                        // exitRequested2 marks a menu opened over another state, which returns by
                        // popping. Otherwise the menu replaces itself with state 1, or with 32
                        // when no options store exists yet.
                        if (!exitRequested2) {
                            if (optionsStoreExists()) {
                                loadOptions();
                                replaceScreen(1, true, args);
                            } else {
                                replaceScreen(32, true, args);
                            }
                        } else {
                            popScreen(true);
                            buildMenuItems();
                            if (compactLayout) {
                                buildVisibleLabels();
                            }
                        }
                        // menuLabels[0] survives resetMenuLabels.
                        String r = menuLabels[0];
                        resetMenuLabels();
                        if (r != null) {
                            menuLabels[0] = r;
                        }
                    }
                    transitionTimer--;
                } else {
                    int r = pollSelection(languageNames.length);
                    if (r >= 0) {
                        prevLangIndex = bank;
                        bank = r;
                        // Picking the language already loaded skips the unload countdown and loads
                        // strings directly. On the first pick bank is -1, so the countdown always
                        // runs. The direct path enters state 1 without the options store check.
                        if (prevLangIndex != bank) {
                            transitionTimer = 12;
                        } else {
                            loadStrings(bank);
                            choiceLabels = new String[]{
                                getText(dayField), getText(monthField)
                            };
                            if (!exitRequested2) {
                                replaceScreen(1, true, args);
                            } else {
                                popScreen(true);
                                buildMenuItems();
                                if (compactLayout) {
                                    buildVisibleLabels();
                                }
                            }
                        }
                    }
                }
            }
        } else if (key == 1) {
            // Full redraw only after enter. Afterwards only a cursor move redraws the dialog, and
            // drawnCursor = -1 forces the first one.
            if (needsRedraw) {
                if (!compactLayout) {
                    if (bgImage != null) {
                        graphics.drawImage(bgImage, 0, 0, 20);
                        backBuffer.getGraphics().drawImage(bgImage, 0, 0, 20);
                    }
                } else {
                    graphics.setClip(0, 0, 128, 160);
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 128, 160);
                }
                // While overlayOpen the list is not drawn; only the countdown's progress bar
                // shows.
                if (!overlayOpen) {
                    drawDialog(bank > -1 ? languageNamesAccented[bank] : "", languageNamesAccented, menuIndex | 0x80000, -1, menuY, 80, 0, false);
                    bannerSprite.drawText(graphics, "OK", 10, 159, 0, 20);
                }
                needsRedraw = false;
            } else if (menuIndex != drawnCursor && !overlayOpen) {
                drawDialog(bank > -1 ? languageNamesAccented[bank] : "", languageNamesAccented, menuIndex | 0x80000, -1, menuY, 80, 0, false);
                drawnCursor = menuIndex;
            }
            if (transitionTimer > 0) {
                graphics.setColor(0x496DA7);
                drawProgress(20 - transitionTimer, 20, null, 15, 145);
            }
        } else if (key == 2) {
            menuY = compactLayout ? 40 : 56;
            graphics.setClip(0, 0, 128, 160);
            // A countdown armed by the title screen (overlayOpen) is kept. Otherwise it is
            // cleared, so the menu waits for a pick.
            if (!overlayOpen) {
                transitionTimer = 0;
            }
            soundEnabled2 = false;
            if (bank == -1) {
                menuIndex = 0;
            } else {
                menuIndex = bank;
            }
            drawnCursor = -1;
            needsRedraw = true;
        } else if (key == 3) {
            if (bgImage == null) {
                bgImage = loadImage(1048580);
            }
            menuIndex = 0;
            drawnCursor = -1;
            soundEnabled2 = true;
            overlayOpen = false;
        }
    }

}
