import java.util.Calendar;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Decompressor extends Canvas implements Runnable {
    public static int STR_3 = 3;
    public static int STR_SAVE_CHOICE_1 = 27;
    public static int STR_SAVE_CHOICE_2 = 28;
    public static int STR_SAVE_CHOICE_3 = 29;
    public static int STR_SAVING = 30;
    public static int STR_SAVE_FAILED = 31;
    public static int STR_DAY_PREFIX = 32;
    public static int STR_DAY_SUFFIX = 33;
    public static int STR_LOADING = 34;
    public static int STR_38 = 38;
    public static int STR_NAME_TITLE = 40;
    public static int STR_G1_05 = 65541;
    public static int RES_TEXT_PACK = 2;
    public static int STR_G6_01 = 393217;
    public static int STR_STATS_TITLE = 393235;
    public static int STR_G8_26 = 524326;
    public static int STR_G8_83 = 524419;
    public static int STR_G9_27 = 589863;
    public static int STR_G9_30 = 589872;
    public static int STR_G9_3A = 589882;
    public static int STR_G9_3C = 589884;
    public static int STR_G9_3F = 589887;
    public static int STR_G9_4A = 589898;
    public static int STR_G9_61 = 589921;
    public static int STR_G9_7F = 589951;
    public static int STR_G9_8C = 589964;

    public static int heldKeys;
    public static int pressedKeys;
    private static StringBuffer inputBuffer;
    private static boolean upperCase;

    public static long elapsedMillis = 0L;
    public static int frameDelta = 0;
    public static boolean forceRedraw = false;

    private Graphics graphics;

    public static Random random = new Random();
    public static boolean soundEnabled2 = false;
    private static int[] stateStack2 = new int[8];
    private static int stackTop = 0;
    private boolean exitRequested3 = false;

    public static byte[] bytePalette = new byte[] {(byte)0, (byte)30, (byte)65, (byte)125};

    public static short[] stageIds = new short[] {111, 112, 113, 114, 115, 116, 117};
    public static String[] itemNames2;

    public static String[] menuLabels = new String[9];
    public static byte[] levelData;

    public static int[][][] levelData2;

    public static byte[][] mapRows;

    private static String[] nameTable;

    private static String[] buttonLabels;

    private static int menuIndex;
    private static String menuTitle;

    private static boolean needsRedraw;

    private static int lastSelected;

    private static Sprite iconRenderer;

    private static boolean caretVisible;

    public static short[] costShorts;
    public static byte[] buffer;

    public static byte dayCount;

    public Graphics backGraphics;
    private static Sprite bgSprite;

    private static boolean canvasActive;
    private static boolean bonusActive;
    private static boolean dragging;
    private static boolean blinkVisible;

    public static boolean resetStats;
    public static boolean banner;
    public static boolean freshGame;
    public static boolean gameReady;

    public static int actionCode;
    public static int heightBorder;

    public static int bonusLevel;

    private static Fonts focusActor;

    private static Stack stateStack = new Stack();

    private static int cursorIndex;
    private static byte[][] flagTable = new byte[9][38];

    private static int drawnCursor;

    public static boolean exitPending;

    public static boolean doubleMode;
    public static boolean backRequested;

    private static boolean busy = false;
    private static boolean hideHud = false;

    private static String message;

    private static int blockTimer;

    public static boolean finishPending;

    public static int selectedStage;
    public static int subState;
    public static int stepTimer;
    private static boolean cancelFlag;
    private static String[] menuItems2;
    public static boolean backFlag;

    private static Sprite boardSprite;
    private static Sprite cursorSprite;
    private static Sprite panelSprite;

    private static int lastNode;

    private static String[] nodeNames;
    private static byte hoverNode;

    private static int travelMinutes;

    private static boolean moveFlag;
    private static int initStep;

    private static String nameText;

    private static boolean dirtyName;

    private static int selectedSlot;
    private static String nameTitle;

    public static int clipX;
    public static int clipY2;
    public static int clipW;
    public static int clipH2;

    public static Fonts[] actors;

    public static byte[][] occupancyMap;
    public static Sprite[] actors2;
    public static int mapHeight;
    public static int mapWidth;

    public static int baseX;
    public static int baseY;

    public static int currentEvent;

    public static byte[] stageBytes;
    public static int readPos;

    public static boolean loadNeeded;

    public static boolean needsRedraw2;

    public static int dialogueIndex;

    public static int slotMask;

    private static boolean redrawPending;

    private static int[] palette = new int[] {12697256, 14740188, 13938572, 13749922, 13749922};
    private static Image[] images = new Image[3];

    public static Calendar calendar = Calendar.getInstance();

    private static Sprite textPanel;

    private static Sprite bannerSprite;

    private static int counter;

    private static byte[] doneFlags = new byte[42];

    private static short[] stockCounts = new short[5];
    private static short[] fundsPeak = new short[5];

    public static int pendingCount = 0;

    public static boolean finished2;
    public static int entryTotal;

    /**
     * -1 means there is no message to show.
     */
    private static void displayMessage(int messageId) {
        if (messageId == -1) {
            return;
        }
        hideHud = true;
        banner = true;
        blockTimer = 2000;

        message = formatMessage(stringAt(messageId), 0, null, 0);

        canvasActive = true;
    }

    public void drawResultDialog(int iconIndex, String label, int amount, String caption) {
        fillRoundBox(7, 60, 114, 36, 18568, 6724044);
        bannerSprite.drawTextWrapped(graphics, caption, 64, 60, 110, 50, 12, 17);
        // Icon frames start at 2, as in the stats list.
        iconRenderer.paintFrame(graphics, iconIndex + 2, 27, 87, 0);
        textPanel.drawText(graphics, new StringBuffer().append(label).append(" : - ").append(amount).toString(), 42, 85, 12, 4);
    }

    // Returns the neighbouring map node for a newly pressed direction key, or the given node otherwise.
    public byte translateByte(byte code) {
        byte result = code;
        // Masking with ~heldKeys keeps only keys that went down this frame, so holding a direction
        // moves one node, not one node per frame. The masks are tested in order, so when two
        // groups are newly pressed together the earlier test wins.
        if ((pressedKeys & ~heldKeys) != 0) {
            if ((pressedKeys & ~heldKeys & 0x40092) != 0) {
                // Columns 2 to 5 of a mapRows entry hold neighbour node indexes; columns 0 and 1
                // are the node's x and y, as used when the map is painted.
                result = mapRows[code][2];
            } else if ((pressedKeys & ~heldKeys & 0x2000e) != 0) {
                result = mapRows[code][3];
            } else if ((pressedKeys & ~heldKeys & 0x80248) != 0) {
                result = mapRows[code][4];
            } else if ((pressedKeys & ~heldKeys & 0x100380) != 0) {
                result = mapRows[code][5];
            }
        }
        return result;
    }

    private final void onCommand(int kind, int index, int[] args) {
        if (kind == 0) {
            if (index == stackTop) {

                // The timer only runs while this screen is on top.
                stepTimer -= frameDelta;
                switch (subState) {
                    case 0:
                        if (needsRedraw) {
                            dispatchOp(index - 1, stateStack2[index - 1], 0, args);
                        }

                        // -1 and choice 2 leave without saving. Choices 0 and 1 both go on to the
                        // save step, and menuIndex tells them apart once it is done.
                        switch (pollSelection(3)) {
                            case -1:
                            case 2:
                                popScreen(true);
                                break;
                            case 0:
                            case 1:
                                subState++;
                                break;
                        }
                        break;
                    case 1:
                        needsRedraw = true;

                        // Here the screen beneath receives the update only when it is not screen
                        // 13. State 0 passes it on whenever a redraw is pending.
                        if (stateStack2[stackTop - 1] != 13) {
                            dispatchOp(index - 1, stateStack2[index - 1], 0, args);
                        }

                        try {
                            saveGame(selectedStage);
                            RecordStore.listRecordStores();
                            playSound(0x0018, true);

                            subState++;
                        } catch (Exception e) {
                            System.out.println("recordstore save 1 exception");

                            // Any exception from saving lands here. State 3 paints the failure
                            // text instead of the saving box.
                            subState = 3;
                        }
                        // This is set on both paths, so the success and failure messages each stay
                        // up for 2500 units of frameDelta before case 2/3 acts.
                        stepTimer = 2500;
                        break;
                    case 2:
                    case 3:
                        if (stepTimer <= 0) {
                            if (menuIndex == 1) {
                                cancelFlag = true;
                                // cancelFlag stops the paint side of states 1 and 2 from drawing
                                // the saving box again once the next screen is pushed.
                                pushScreen(34, args);
                            } else {
                                popScreen(true);
                            }
                        }
                        break;
                }
            }
        } else if (kind == 4) {
            // The screen closes when backFlag is set, or once the save has finished or failed.
            if (backFlag || subState == 3 || subState == 2) {

                popScreen(true);
            }

        } else if (kind == 1) {
            switch (subState) {
                case 0:
                    if (needsRedraw) {
                        dispatchOp(index - 1, stateStack2[index - 1], 1, args);
                        // A negative dayCount is shown as the prefix followed by its magnitude, so
                        // -3 shows the prefix and " 3". Zero and positive values show the number
                        // followed by the suffix.
                        drawMenu(dayCount < 0
                                ? new StringBuffer().append(getString(STR_DAY_PREFIX)).append(" ").append(-dayCount).toString()
                                : new StringBuffer().append(dayCount).append(getString(STR_DAY_SUFFIX)).toString(),
                                menuItems2, menuIndex, -1, -1, -1, 0, false);

                        needsRedraw = false;
                        drawnCursor = menuIndex;
                        lastSelected = menuIndex;
                    } else if (menuIndex != drawnCursor) {
                        drawListAt(menuItems2, menuIndex);
                        drawnCursor = menuIndex;
                    }
                    break;
                case 1:
                case 2:
                    if (!cancelFlag && needsRedraw) {
                        if (stateStack2[stackTop - 1] != 13) {
                            dispatchOp(index - 1, stateStack2[index - 1], 1, args);
                        }
                        forceRedraw = false;
                        fillRoundBox(8, 64, 112, 33, 18568, 6724044);
                        bannerSprite.drawText(graphics, getString(STR_SAVING), 64, 76, 12, 1);
                        needsRedraw = false;
                        drawnCursor = menuIndex;
                        lastSelected = menuIndex;
                        break;
                    }
                    break;
                case 3:
                    if (needsRedraw) {
                        if (stateStack2[stackTop - 1] != 13) {
                            dispatchOp(index - 1, stateStack2[index - 1], 1, args);
                        }
                        drawCenteredLabel(getString(STR_SAVE_FAILED), 64, 112, 48);

                        needsRedraw = false;
                        drawnCursor = menuIndex;
                        lastSelected = menuIndex;
                        break;
                    }
                    break;
            }
        } else if (kind == 2) {
            soundEnabled2 = false;

            menuItems2 = new String[]{getString(STR_SAVE_CHOICE_1), getString(STR_SAVE_CHOICE_2), getString(STR_SAVE_CHOICE_3)};

            selectedStage = args[0];
            // The starting state comes from the caller, so args[1] = 1 goes straight to the save
            // step and skips the menu. args must hold at least two values.
            subState = args[1];
            menuIndex = 0;
            cancelFlag = false;
            backFlag = false;
            needsRedraw = true;
            drawnCursor = menuIndex;

            refreshAudio();
        } else if (kind == 3) {
            soundEnabled2 = true;
        }
    }

    private final void onMapEvent(int kind, int index, int[] args) {
        if (kind == 0) {
            if (index == stackTop) {
                hoverNode = translateByte(hoverNode);
                if ((pressedKeys & ~heldKeys & 0x4400) != 0) {
                    pushScreen(13, args);
                } else if ((pressedKeys & ~heldKeys & 0x208020) != 0) {
                    // Confirming the node already occupied closes the map without moving or
                    // advancing the clock.
                    if (hoverNode == currentEvent) {
                        closeScreen();
                    } else {
                        // travelMinutes is the value worked out by the last full paint, so it
                        // belongs to the node that was drawn then.
                        setDate(0, 0, travelMinutes);
                        actionCode = hoverNode;
                        closeScreen();
                        replaceScreen(9, true, args);
                    }
                }
            }
        } else if (kind == 4) {
            moveFlag = true;
        } else if (kind == 1) {
            if (index == stackTop) {
                // With the node unchanged, only the 15x15 box around the cursor is repainted to
                // animate it, and the clip is then widened back to the whole 128x160 screen.
                if (hoverNode == lastNode && !needsRedraw) {
                    graphics.setClip(cursorSprite.posX - 6, cursorSprite.posY - 6, 15, 15);
                    boardSprite.tick();
                    boardSprite.paint(graphics);
                    graphics.setClip(0, 0, 128, 160);
                } else {
                    playSound(0x0022, true);
                    lastNode = hoverNode;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);
                    boardSprite.tick();
                    boardSprite.paint(graphics);

                    cursorSprite.setPosition(mapRows[hoverNode][0] - 2, mapRows[hoverNode][1] + 12);
                    cursorSprite.tick();
                    cursorSprite.paint(graphics);

                    int dx = mapRows[hoverNode][0] - mapRows[currentEvent][0];
                    int dy = mapRows[hoverNode][1] - mapRows[currentEvent][1];
                    // Travel time is the Manhattan distance in pixels divided by 4, rounded down:
                    // dx = 10 and dy = -7 give (10 + 7) / 4 = 4.
                    travelMinutes = (Math.abs(dx) + Math.abs(dy)) / 4;

                    String text = new StringBuffer().append(", ").append(travelMinutes).append("min").toString();

                    panelSprite.paintFrame(graphics, 103, 3, 14, 4);
                    panelSprite.paintFrame(graphics, 104, 118, 14, 8);

                    bannerSprite.drawText(graphics, new StringBuffer().append(nodeNames[hoverNode]).append(text).toString(), 64, 11, 10, 1);
                    drawButtons(bannerSprite);
                    needsRedraw = false;
                }
                if (moveFlag) {
                    moveFlag = false;
                }
                cursorSprite.paint(graphics);
                cursorSprite.tick();
            }
        } else if (kind == 2) {
            soundEnabled2 = false;
            boardSprite = new Sprite(652);
            boardSprite.setSequence(0);
            boardSprite.setPosition(64, 80);

            cursorSprite = new Sprite(652);
            cursorSprite.setSequence(1);

            panelSprite = new Sprite(968);

            // Node 1 is handled as node 0 here, and currentEvent itself is changed, not just the
            // cursor start.
            if (currentEvent == 1) {
                currentEvent = 0;
            }
            // -1 never equals a node index, so the first paint always takes the full-redraw path.
            lastNode = -1;

            hoverNode = (byte) currentEvent;
            nodeNames = new String[7];
            for (byte b = 0; b < 7; b++) {
                nodeNames[b] = itemNames2[b];
            }

            moveFlag = false;

            refreshAudio();
        } else if (kind == 3) {
            // Each sprite is released and its reference dropped before the collection request, so
            // its memory can be reclaimed.
            boardSprite.release();
            boardSprite = null;
            System.gc();

            cursorSprite.release();
            cursorSprite = null;
            System.gc();

            panelSprite.release();
            panelSprite = null;
            System.gc();

            forceRedraw = false;

            soundEnabled2 = true;
        }
    }

    public void closeScreen() {
        exitPending = false;
        popScreen(true);
    }

    private final void onLoadEvent(int kind, int index, int[] args) {
        if (kind == 0) {
            // One step runs per update call, so the loading text can be painted between steps.
            switch (initStep) {
                case 0:
                    entryTotal = 0;
                    pendingCount = 0;

                    bonusActive = false;
                    counter = 0;
                    for (int j = 0; j < 42; j++) {
                        doneFlags[j] = 0;
                    }
                    flagTable = new byte[9][38];
                    initStep++;
                    break;
                case 1:
                    // -1 starts a new game; any other value is the slot to load.
                    if (dialogueIndex == -1) {
                        loadStrings();
                        initCalendarDefaults();
                        initSlots();
                        resetGame();
                        clearFlags();
                        actionCode = 0;
                        freshGame = true;
                        gameReady = true;
                    } else {
                        try {
                            loadGame(dialogueIndex);
                            initSlots();
                        } catch (Exception e) {
                            System.out.println(new StringBuffer().append("small shitty problem ").append(e).toString());
                            // initStep is not advanced, so this step, including the load, is tried
                            // again on the next call.
                            return;
                        }
                    }
                    initStep++;
                    break;
                case 2:
                    blinkVisible = true;
                    dragging = false;

                    Fonts.switchTo(102, RES_TEXT_PACK);

                    initStep++;
                    break;
                case 3:
                    // This runs one step after Fonts.switchTo, so the links use the entries that
                    // call set up.
                    if (Fonts.mode == 1) {
                        Fonts.entries[1].linkTo(Fonts.entries[6]);
                        Fonts.entries[4].linkTo(Fonts.entries[8]);
                        Fonts.entries[3].linkTo(Fonts.entries[7]);
                        Fonts.entries[2].linkTo(Fonts.entries[5]);
                    }
                    // The saved state is applied last, after the fonts and their links exist.
                    if (dialogueIndex != -1) {
                        applySavedGame();
                    }
                    initStep++;
                    break;
                case 4:
                    // initStep is not advanced, so this step repeats on every call until the
                    // screen is replaced.
                    replaceScreen(6, true, args);
                    break;
            }
        } else if (kind == 1) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            bannerSprite.drawText(graphics, getString(STR_LOADING), 64, 80, 0, 1);
        } else if (kind == 2) {
            // Entering always restarts the sequence from step 0.
            initStep = 0;
        }
    }

    private final void onKeyPress(int kind, int index, int[] args) {
        if (kind == 2) {
            exitRequested3 = true;
            try {
                Midlet.instance.destroyApp(true);
            } catch (Exception e) {
            }
        }
    }

    private final void onStatsEvent(int kind, int index, int[] args) {
        if (kind == 0) {
            if (index == stackTop) {
                // This is set on every update while the screen is on top, and cleared on exit.
                backRequested = true;
                if ((pressedKeys & ~heldKeys & 0x8020) != 0) {
                    closePlayer();

                    popScreen(true);
                }
            }
        } else if (kind == 2) {
            // The current entry switches to format 1 for this screen and back to format 0 on exit.
            Fonts.entries[Fonts.currentSprite].setFormat(1);

            Fonts.entries[Fonts.currentSprite].frame.setPosition(23, 64);

            Fonts.entries[Fonts.currentSprite].frame.setSequence(20);

            needsRedraw = true;
        } else if (kind == 3) {
            Fonts.entries[Fonts.currentSprite].setFormat(0);
            finished2 = false;

            backRequested = false;
        } else if (kind == 1) {
            if (index == stackTop) {
                graphics.setClip(0, 0, 128, 160);

                graphics.setColor(4812199);
                // Between full redraws only the bands around the animated frame are refilled with
                // the background colour. This wipes its previous frame without touching the text.
                if (!needsRedraw) {
                    graphics.fillRect(0, 0, 128, 18);
                    graphics.fillRect(0, 127, 128, 33);
                    graphics.fillRect(20, 55, 26, 72);
                }
                // The animation is clipped to rows 0 to 148, leaving the bottom 11 rows untouched.
                graphics.setClip(0, 0, 128, 149);

                Fonts.entries[Fonts.currentSprite].frame.tick();
                Fonts.entries[Fonts.currentSprite].frame.paint(graphics);

                graphics.setClip(0, 0, 128, 160);
                if (needsRedraw) {
                    graphics.setColor(4812199);
                    graphics.fillRect(0, 0, 128, 160);

                    bannerSprite.drawText(graphics, getString(STR_STATS_TITLE), 64, 26, 9, 1);
                    // The line under the title is the string STR_STATS_TITLE + stockCounts[4] /
                    // 12. For example, 30 gives an offset of 2, which is id 393237.
                    bannerSprite.drawText(graphics, getString(STR_STATS_TITLE + stockCounts[4] / 12), 64, 53, 0, 1);
                    int j = 0, y = 67;
                    while (j < 4) {
                        // Painting copies fundsPeak into stockCounts for entries 0 to 3; entry 4
                        // is left as it is.
                        stockCounts[j] = fundsPeak[j];

                        bannerSprite.drawText(graphics, new StringBuffer().append(nameTable[0 + j]).append(":").toString(), 49, y, 0, 4);
                        iconRenderer.paintFrame(graphics, 2 + j, 94, y + 2, 0);

                        bannerSprite.drawText(graphics, new StringBuffer().append("").append(stockCounts[j]).toString(), 127, y, 0, 8);
                        j++;
                        // Rows are 17 pixels apart: 67, 84, 101, 118.
                        y += 17;
                    }
                    drawLabels(bannerSprite, -1, 0);
                    needsRedraw = false;
                }
                drawLabels(bannerSprite, -1, 0);
            }
        }
    }

    private final void onNameEvent(int kind, int index, int[] args) {
        if (kind == 0) {
            // The screen beneath gets every update, even when another screen lies on top of this
            // one.
            dispatchOp(index - 1, stateStack2[index - 1], 0, args);

            if (index == stackTop) {
                if (hasEvent1()) {
                    nameText = updateTextInput();
                    dirtyName = true;
                } else if ((pressedKeys & ~heldKeys & 0x208000) != 0) {
                    // Confirming an empty input keeps the old label, so confirming never stores an
                    // empty label.
                    if (inputBuffer.length() == 0) {
                        nameText = menuLabels[selectedSlot];
                        setInputText(nameText);
                    }
                    menuLabels[selectedSlot] = nameText;
                    needsRedraw = true;
                    popScreen(true);
                } else if ((pressedKeys & ~heldKeys & 0x4000) != 0) {
                    needsRedraw = true;
                    popScreen(true);
                }
            }
        } else if (kind == 1) {
            if (needsRedraw) {
                dispatchOp(index - 1, stateStack2[index - 1], 1, args);

                dirtyName = true;
                needsRedraw = false;
            }
            if (dirtyName) {
                graphics.setClip(0, 0, 128, 160);
                drawNameBox(nameTitle, nameText, upperCase ? "#(ABC)" : "#(abc)");
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 148, 128, 12);

                drawLabels(textPanel, 1, 6);
                dirtyName = false;
            }
        } else if (kind == 2) {
            // This is paired with initKeyLetters on exit.
            clearKeyLetters();
            selectedSlot = args[0];

            // Slot 0 edits the player name. It is copied in here and written back to
            // Fonts.playerName on exit, even after a cancel, when it is unchanged.
            if (selectedSlot == 0) {
                menuLabels[0] = Fonts.playerName;
                nameTitle = getString(STR_NAME_TITLE);
            } else {
                nameTitle = buttonLabels[5];
            }
            nameText = menuLabels[selectedSlot];
            setInputText(nameText);
            dirtyName = true;
            upperCase = true;

        } else if (kind == 3) {
            if (selectedSlot == 0) {
                Fonts.playerName = menuLabels[0];
            }
            initKeyLetters();
            needsRedraw = true;
        }
    }

    public void drawNameBox(String name, String text, String label) {
        // Titles longer than 13 characters are cut to 13 plus "...", so a 20-character title
        // becomes 16 characters.
        if (name.length() > 13) {
            name = new StringBuffer().append(name.substring(0, 13)).append("...").toString();
        }
        drawTitleBox(name, 11, 50, 106, 35);
        // -1 hides the caret; otherwise it sits after the last typed character.
        drawProgressBar(text, caretVisible ? inputBuffer.length() : -1, 16, 65, 68);
        bannerSprite.drawText(graphics, label, 114, 73, 0, 8);
    }

    /**
     * There is only one shared set of fields, so saves do not nest: a second saveClip overwrites
     * the first.
     */
    public static void saveClip(Graphics gfx) {
        clipX = gfx.getClipX();
        clipY2 = gfx.getClipY();
        clipW = gfx.getClipWidth();
        clipH2 = gfx.getClipHeight();
    }

    public static void restoreClip(Graphics gfx) {
        gfx.setClip(clipX, clipY2, clipW, clipH2);
    }

    /**
     * Claims the lowest free slot of the three in slotMask and returns its index, or -1 when all
     * three are taken. loadStage resets the mask to 0.
     */
    public static int allocSlot() {
        for (int i = 0; i < 3; i++) {
            if (((slotMask & 1 << i) != 0) == false) {
                slotMask |= 1 << i;
                return i;
            }
        }
        return -1;
    }

    /**
     * Freeing a slot that is already free has no effect.
     */
    public static void freeSlot(int slot) {
        slotMask &= ~(1 << slot);
    }

    public static void loadStrings() {
        acquire(RES_TEXT_PACK);
        refresh();
        byte[][] strings = (byte[][]) getObject(RES_TEXT_PACK);
        // The pack must hold no more than 9 strings, the size of menuLabels.
        for (int i = 0; i < strings.length; i++) {
            menuLabels[i] = new String(strings[i]);
        }
        release(RES_TEXT_PACK);
        refresh();
    }

    // Loads a stage one step per call; returns true once the last step is done.
    private boolean loadStage(int stage, int kind) {
        if (kind == 0) {
            currentEvent = stage;
            slotMask = 0;

            acquire(stageIds[stage]);
            refresh();

            stageBytes = (byte[]) getBytes(stageIds[stage]);
            release(stageIds[stage]);

            readPos = 0;
            // Header bytes are read as unsigned, so each is 0 to 255.
            mapHeight = stageBytes[readPos++] & 0xff;
            mapWidth = stageBytes[readPos++] & 0xff;

            baseX = stageBytes[readPos++] & 0xff;
            baseY = stageBytes[readPos++] & 0xff;

            // The same +10, plus 13 more on stage 1, is added to every actor's posY below, keeping
            // the actors aligned with the frame.
            baseY += 10;
            if (stage == 1) {
                baseY += 13;
            }

            // These two bytes are always consumed, because skipping them would shift every later
            // read. They only set bonusLevel and heightBorder when no reset, finish or pending
            // load applies. Only the reset path clears resetStats; finishPending stays set.
            if (!finishPending && !resetStats) {
                if (!loadNeeded) {
                    bonusLevel = stageBytes[readPos++] & 0xff;
                    heightBorder = stageBytes[readPos++] & 0xff;
                } else {
                    readPos += 2;
                }
                loadNeeded = false;
            } else {
                bonusLevel = 5;
                heightBorder = 5;
                readPos += 2;
                resetStats = false;
            }
        } else if (kind == 1) {
            // There are three records, each a flag byte and a 4-byte value. Flag 0 means a colour
            // for palette[j]; any other flag means an image to load. readPos moves by 4 either
            // way.
            for (int j = 0; j < 3; j++) {
                if ((byte) readUnsignedByte(stageBytes, readPos++) == 0) {
                    palette[j] = readInt(stageBytes, readPos);
                    images[j] = null;
                } else {
                    images[j] = loadImage(readInt(stageBytes, readPos));
                }
                readPos += 4;
            }

            occupancyMap = new byte[mapWidth][mapHeight];
            for (int row = 0; row < occupancyMap.length; row++) {
                for (int col = 0; col < occupancyMap[row].length; col++) {
                    // -1 marks a cell that no actor covers.
                    occupancyMap[row][col] = -1;
                }
            }
        } else if (kind == 2) {
            drawFrame(backGraphics, baseX, baseY - 48 - 2 - 6, mapWidth, mapHeight);
            // The count byte decides how many later calls, kinds 3 up to 3 + count - 1, each read
            // one actor.
            actors2 = new Sprite[readUnsignedByte(stageBytes, readPos++)];
        } else if (kind >= 3 && kind < 3 + actors2.length) {
            int i1 = kind - 3;
            actors2[i1] = new Sprite();
            Sprite sprite = actors2[i1];
            try {
                readPos = sprite.readFromBytes(stageBytes, readPos);
                // Priority steps by 64 per actor, so actor 2 gets 192.
                sprite.priority = (i1 << 6) + 64;
                sprite.posY += 10;
                if (stage == 1) {
                    sprite.posY += 13;
                }
                byte byte0 = stageBytes[readPos++];
                sprite.setFlag(512, byte0 != 0);

                // A nonzero byte means the frame is drawn into the background buffer. The value 1
                // also sets flag 1 and releases the sprite after drawing.
                if (byte0 != 0) {
                    int sprIndex = stageBytes[readPos++] & 0xff;
                    // Flags 32 and 64 add 1 and 2 to the transform, so both together give 3.
                    sprite.paintFrame(backGraphics, sprIndex, sprite.posX, sprite.posY, (sprite.hasFlag(32) ? 1 : 0) + (sprite.hasFlag(64) ? 2 : 0));
                    if (byte0 == 1) {
                        sprite.setFlag(1, true);
                        sprite.release();
                    }
                }
            } catch (Exception e) {
                System.out.println(e);
            }
            sprite.currentIndex = stageBytes[readPos++];
            sprite.scratch = stageBytes[readPos++];
            sprite.reserved = stageBytes[readPos++];
            if (stageBytes[readPos++] != 0) {
                byte byte1 = stageBytes[readPos++];
                // The record holds 1 + levelData[id] bytes with the id first, so levelData[id] = 3
                // gives 4 bytes.
                byte abyte5[] = new byte[1 + levelData[byte1]];
                abyte5[0] = byte1;
                for (int p = 1; p < abyte5.length; p++) {
                    abyte5[p] = stageBytes[readPos++];
                }
                sprite.auxData = abyte5;
            }
            sprite.setFlag(256, readUnsignedByte(stageBytes, readPos++) != 0);
            sprite.extraData = new byte[4];
            sprite.extraData[0] = stageBytes[readPos++];
            sprite.extraData[1] = stageBytes[readPos++];
            sprite.extraData[2] = stageBytes[readPos++];
            sprite.extraData[3] = stageBytes[readPos++];

            int startX = sprite.extraData[0] & 0xff;
            int startY = sprite.extraData[1] & 0xff;
            int width = sprite.extraData[2] & 0xff;
            int height = sprite.extraData[3] & 0xff;
            // Cells in the actor's rectangle get its index, and a later actor overwrites an
            // earlier one where they overlap. The rectangle must lie inside the map.
            for (int dy = 0; dy < height; dy++) {
                for (int dx = 0; dx < width; dx++) {
                    occupancyMap[startY + dy][startX + dx] = (byte) i1;
                }
            }
        } else {
            int slotCount = 2;
            release(stageIds[stage]);

            refresh();
            actors = new Fonts[Fonts.entries.length];
            for (int idx = 0; idx < Fonts.entries.length; idx++) {
                Fonts lc = Fonts.entries[idx];
                // Every entry except the current one gets slot idx % 2.
                if (slotCount > 0 && Fonts.entries[Fonts.currentSprite] != lc) {
                    lc.setSlot(idx % slotCount);
                }
            }
            needsRedraw2 = true;
            redrawPending = false;
            busy = false;
            for (int idx = 0; idx < Fonts.entries.length; idx++) {
                Fonts.entries[idx].phase = 0;
                Fonts.entries[idx].setPhase(2);
            }
            if (doubleMode) {
                focusActor.setFlag(256, true);
                focusActor.refocus();
            }
            // The stage data is dropped once all steps are done, so another load has to start
            // again at kind 0.
            stageBytes = null;

            return true;
        }
        return false;
    }
}
