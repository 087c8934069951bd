import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Decompressor extends Canvas implements Runnable {
    public static boolean compactLayout = false;
    public static boolean exitRequested2 = false;
    public static int dayField = 0;
    public static int difficulty3 = 3;
    public static int deckSize = 38;
    public static int actionMenuId = 393233;
    public static int actionBaseId = 524467;
    public static int actionRetreatId = 524470;
    public static int actionLeftId = 524496;
    public static int actionTargetId = 524497;
    public static int actionSkipId = 524503;
    public static int actionSpecialId = 524507;
    public static int actionEndId = 524508;
    public static int actionMaxId = 589872;
    public static int heldKeys;
    public static int pressedKeys;
    public static long elapsedMillis = 0L;
    public static int frameDelta = 0;
    private Graphics graphics;
    public static final boolean[] cardFlags = {false, true, true, true, true, true, false, false, true, false, false, false,
            true, true, true, true, true, true, true, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, true, false, false, true, true};
    private static int[] stateStack2 = new int[8];
    private static int stackTop = 0;
    private boolean exitRequested = false;
    public static String[] menuLabels = new String[9];
    public static String[] actionNames;
    public static String[] cardNames;
    private static byte[] actionCosts;
    private static byte[] actionValues;
    private static byte[] cardOwner;
    public static byte[] actionTypes;
    private static byte[] bonusTable;
    private static byte[] levelTable;
    private static String[] rankNames;
    private static String[] buttonLabels;
    private static byte[] cardFrames;
    private static int menuIndex;
    private static boolean needsRedraw;
    private static byte[] handTypes;
    public static byte dayCount;
    private static int pendingStack;
    private static boolean[] flagsSet = new boolean[8];
    private static byte[] cooldowns = new byte[8];
    private static GameSprite cardRenderer;
    private static GameSprite bgSprite;
    private static boolean canvasActive;
    private static boolean resultShown;
    public static boolean banner;
    public static int actionCode;
    public static boolean leaveRequested;
    private static Fonts focusActor;
    private static Stack stateStack = new Stack<>();
    private static String[] iconNames;
    private static int[] stackPositions = new int[4];
    private static int animTimer = 0;
    private static int pendingCard;
    private static byte[] menuOrder;
    private static byte[] startOrder;
    private static byte[] actionOrder;
    private static byte[] soldierOrder;
    private static byte[] spellOrder;
    private static byte[] buildingOrder;
    private static byte[] defenseOrder;
    private static byte[] healOrder;
    private static byte[][] stackStateBytes;
    private static GameSprite panelSprite2;
    private static GameSprite activeSession;
    private static int savedX;
    private static int savedY;
    private static int cacheCount;
    private static byte[] currentOrder;
    private static int targetSlot;
    private static int timer;
    private static int phaseTimer2;
    private static int blinkTimer;
    private static int flashTimer;
    private static boolean flashOn;
    private static boolean finishing;
    private static short selectedValue;
    private static int cursorIndex;
    private static byte[][] flagTable = new byte[9][38];
    private static String currentText;
    private static String statusText;
    private static String labelText;
    private static int textOffset2;
    private static int hoverIndex;
    private static short[] historyStack;
    private static short historySize;
    private static boolean returnToMenu;
    private static int cooldown;
    private static boolean needsMenuRedraw;
    private static boolean hasBuffer;
    private static int lastPhase = 0;
    private static String displayText;
    private static boolean fullRedraw = true;
    private static byte[] hpTable;
    public static boolean doubleMode;
    public static boolean endFlag;
    private static boolean hideHud = false;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int currentEvent;
    public static long baseMillis;
    private static int idleTicks = 0;
    private static GameSprite blackFont;
    private static GameSprite bannerSprite;
    private static short[] stockCounts = new short[5];
    private static short score2;
    private static byte costMultiplier = 1;
    private static byte[] doneFlagsB = new byte[4];
    private static byte[] rankBytes = new byte[9];
    private static byte[] idleCounts = new byte[9];
    private static byte[] slotDone = new byte[9];
    private static byte currentSlot;
    private static byte[] recordData;
    private static boolean allUnlocked;
    public static int entryTotal;

    /**
     * Card menu screen. Phase 0 updates, 1 paints, 2 enters, 3 leaves and 4 resets the screen.
     */
    private final void dispatchState(int phase, int level, int[] args) {
        if (phase == 0) {
            // The screen below is updated first, so this screen runs on top of it. Only the
            // topmost level runs the logic below.
            dispatchOp(level - 1, stateStack2[level - 1], 0, args);
            if (level == stackTop) {
                if ((pressedKeys & ~heldKeys & 0x400) != 0 && stateStack2[stackTop] != 38) {}
                timer -= frameDelta;
                // States 1, 3 and 10 manage the redraw flag themselves. Every other state repaints
                // each frame.
                if (cacheCount != 3 && cacheCount != 1 && cacheCount != 10) {
                    needsRedraw = true;
                }
                switch (cacheCount) {
                    case 0:
                        animTimer = 40;
                        if (targetSlot != 0 && slotDone[targetSlot] != 1) {
                            // The event for a slot is queued only until that slot's slotDone entry
                            // becomes 1.
                            queueEvent(actionBaseId + targetSlot - 1, targetSlot);
                        }
                        currentText = Fonts.slots[targetSlot].getText();
                        if (currentText != null) {
                            // ">>>n" jumps straight to entry n
                            if (currentText.startsWith(">>>")) {
                                cursorIndex = Integer.parseInt(currentText.substring(3));
                                actionCode = currentEvent;
                                cacheCount = 11;
                                break;
                            }
                            // "@" text closes the whole screen when dismissed instead of returning
                            // to the menu.
                            if (currentText.startsWith("@")) {
                                currentText = currentText.substring(1, currentText.length());
                                returnToMenu = true;
                            } else if (currentText.startsWith("#")) {
                                pendingStack = targetSlot - 1;
                                cooldowns[pendingStack] = 1;
                                needsRedraw = true;
                                enterScreen(16, args);
                                return;
                            }
                            updateStatusText();
                            historySize = 0;
                            textOffset2 = 0;
                            timer = 50;
                            cacheCount = 1;
                            break;
                        }
                        // A slot with no text goes to the menu, except slot 0, which leaves.
                        if (targetSlot == 0) {
                            leaveRequested = true;
                            popScreen(true);
                            break;
                        }
                        cacheCount = 3;
                        hasBuffer = true;
                        break;
                    case 1:
                        // Input is ignored until the 50-unit delay after a page change has run
                        // out.
                        if (timer <= 0) {
                            // Only bits set in pressedKeys but not in heldKeys count, so a key
                            // must be newly pressed rather than held.
                            if ((pressedKeys & ~heldKeys & 0x3883e8) != 0) {
                                animTimer = 40;
                                needsMenuRedraw = true;
                                // drawWrappedText returned -1 on the last paint, meaning the whole
                                // text fits. Advancing then leaves the text instead of paging.
                                if (hoverIndex == -1) {
                                    if (returnToMenu) {
                                        returnToMenu = false;
                                        leaveRequested = true;
                                        popScreen(true);
                                        exitRequested = false;
                                        return;
                                    }
                                    cacheCount--;
                                } else {
                                    // The history holds 10 offsets. When it is full, historySize
                                    // is stepped back so the newest offset overwrites the last
                                    // slot and the nine oldest are kept.
                                    historyStack[historySize++] = (short) textOffset2;
                                    if (historySize == 10) {
                                        historySize--;
                                    }
                                    textOffset2 = hoverIndex;
                                    timer = 50;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if ((pressedKeys & ~heldKeys & 0x44092) != 0) {
                                if (returnToMenu) {
                                    returnToMenu = false;
                                    leaveRequested = true;
                                    popScreen(true);
                                    exitRequested = false;
                                    return;
                                }
                                cacheCount--;
                                break;
                            }
                            if ((pressedKeys & ~heldKeys & 0x2000e) != 0) {
                                animTimer = 40;
                                needsMenuRedraw = true;
                                // This goes back one page if any history is stored.
                                if (historySize - 1 >= 0) {
                                    textOffset2 = historyStack[--historySize];
                                    timer = 50;
                                }
                                needsRedraw = true;
                            }
                        }
                        break;
                    case 3:
                        {
                            // Calendar fields 11 and 12 are hour of day and minute. From 06:00
                            // (360) up to 12:00 (720) the screen is left, but the rest of this
                            // frame still runs.
                            int minutes = getCalendarField(0L, 11) * 60 + getCalendarField(0L, 12);
                            if (minutes >= 360 && minutes < 720) {
                                leaveRequested = true;
                                popScreen(true);
                            }
                            int previousIndex = menuIndex;
                            int selection = pollSelection(((byte[]) stateStack.peek()).length);
                            lastPhase = menuIndex;
                            if (previousIndex != menuIndex) {
                                needsRedraw = true;
                                animTimer = 40;
                            }
                            handled: {
                                if (selection >= 0) {
                                    animTimer = 40;
                                    if (!isBlocked(menuIndex)) {
                                        idleTicks = 0;
                                        // Root entries 58 to 64 show their own name and the 28 to
                                        // 33 submenus share entry 63's name. For entries 34 to 56,
                                        // displayText keeps its previous value.
                                        if (((byte[]) stateStack.peek())[menuIndex] >= 58 && ((byte[]) stateStack.peek())[menuIndex] <= 64) {
                                            displayText = cardNames[((byte[]) stateStack.peek())[menuIndex]];
                                        } else if (((byte[]) stateStack.peek())[menuIndex] >= 28 && ((byte[]) stateStack.peek())[menuIndex] <= 33) {
                                            displayText = cardNames[63];
                                        } else if (((byte[]) stateStack.peek())[menuIndex] < 0 || ((byte[]) stateStack.peek())[menuIndex] > 56) {
                                            displayText = "";
                                        }
                                        switch (((byte[]) stateStack.peek())[menuIndex]) {
                                            case 28:
                                            case 29:
                                            case 30:
                                            case 31:
                                            case 32:
                                            case 33:
                                                // Ids 28 to 33 index the six submenus in
                                                // stackStateBytes. cacheCount++ moves to state 4,
                                                // which pushes currentOrder.
                                                currentOrder = stackStateBytes[((byte[]) stateStack.peek())[menuIndex] - 28];
                                                cacheCount++;
                                                break handled;
                                            case 37:
                                                // When both rank and owner stock have reached the
                                                // 125 maximum shown in the header, entry 37 starts
                                                // the ending sequence instead of acting.
                                                if (rankBytes[targetSlot] >= 125 && stockCounts[cardOwner[targetSlot]] >= 125) {
                                                    cacheCount = 9;
                                                    break handled;
                                                }
                                                break;
                                            case 57:
                                                // 57 is the back entry at the end of every order
                                                // array. A null order makes state 4 pop.
                                                currentOrder = null;
                                                cacheCount++;
                                                break handled;
                                            case 58:
                                                currentOrder = startOrder;
                                                cacheCount++;
                                                break handled;
                                            case 59:
                                                currentOrder = soldierOrder;
                                                cacheCount++;
                                                break handled;
                                            case 60:
                                                currentOrder = actionOrder;
                                                cacheCount++;
                                                break handled;
                                            case 61:
                                                currentOrder = spellOrder;
                                                cacheCount++;
                                                break handled;
                                            case 62:
                                                currentOrder = buildingOrder;
                                                cacheCount++;
                                                break handled;
                                            case 63:
                                                currentOrder = defenseOrder;
                                                cacheCount++;
                                                break handled;
                                            case 64:
                                                currentOrder = healOrder;
                                                cacheCount++;
                                                break handled;
                                            default:
                                                break;
                                        }
                                        // This is the action path. The card plays for 2000 units
                                        // before state 5 scores it.
                                        timer = 2000;
                                        pendingCard = ((byte[]) stateStack.peek())[menuIndex];
                                        cardRenderer.setImageIndex(cardFrames[((byte[]) stateStack.peek())[menuIndex]]);
                                        cacheCount = 5;
                                        playSound(18, true);
                                    }
                                } else if ((pressedKeys & ~heldKeys & 0x4000) != 0) {
                                    animTimer = 40;
                                    currentOrder = null;
                                    displayText = "";
                                    hasBuffer = true;
                                    cacheCount++;
                                }
                            }
                            cardRenderer.setImageIndex(cardFrames[((byte[]) stateStack.peek())[menuIndex]]);
                            cardRenderer.update();
                            panelSprite2.update();
                            needsRedraw = true;
                            break;
                        }
                    case 4:
                        if (currentOrder != null) {
                            pushStack(currentOrder);
                            cacheCount = 3;
                        } else if (stateStack.size() > 1) {
                            popStack();
                            cacheCount = 3;
                        } else {
                            leaveRequested = true;
                            popScreen(true);
                            exitRequested = false;
                        }
                        needsRedraw = true;
                        hasBuffer = true;
                        break;
                    case 5:
                        cardRenderer.update();
                        if (timer <= 0) {
                            int score = scoreAction(targetSlot, pendingCard);
                            // The overlay image shows the outcome: 43 for a repeated action, 40
                            // for a gain, 41 for a loss, and 42 for no change.
                            if (score == -100) {
                                activeSession.setImageIndex(43);
                                playSound(21, true);
                            } else if (score > 0) {
                                activeSession.setImageIndex(40);
                                playSound(19, true);
                            } else if (score < 0) {
                                activeSession.setImageIndex(41);
                                playSound(20, true);
                            } else {
                                activeSession.setImageIndex(42);
                                playSound(21, true);
                            }
                            timer = 2000;
                            cacheCount++;
                        }
                        break;
                    case 6:
                        activeSession.update();
                        flashTimer -= frameDelta;
                        // The rank display blinks every 250 units while the pending value differs
                        // from the stored rank.
                        if (flashTimer <= 0 && selectedValue != rankBytes[targetSlot]) {
                            flashOn = !flashOn;
                            flashTimer = 250;
                        }
                        if (timer <= 0) {
                            int levelBefore = findStatLevel(targetSlot);
                            if (selectedValue > 94 && doneFlagsB[2] == 0) {
                                selectedValue = 94;
                                queueEvent(actionLeftId, targetSlot);
                            }
                            setStatValue(targetSlot, selectedValue);
                            updateStatusText();
                            flashOn = true;
                            // A gain on entries 38 to 56 leaves for screen 10 with the chosen
                            // entry. Everything else returns to state 0.
                            if (((byte[]) stateStack.peek())[menuIndex] >= 38 && ((byte[]) stateStack.peek())[menuIndex] < 57 && activeSession.imageIndex == 40) {
                                cursorIndex = ((byte[]) stateStack.peek())[menuIndex] - 38;
                                actionCode = currentLevel();
                                cacheCount = 8;
                            } else {
                                cacheCount = 0;
                            }
                            int levelAfter = findStatLevel(targetSlot);
                            short stock = stockCounts[cardOwner[targetSlot]];
                            // The threshold comes from the root-menu entry recorded for the
                            // current stack depth. Root entries 58 to 64 map to bonusTable indices
                            // 0 to 6.
                            byte threshold = bonusTable[menuOrder[stackPositions[stateStack.size() - 1]] - 58];
                            // falling below the current menu's requirement returns to the top menu
                            if (levelAfter < levelBefore && rankBytes[targetSlot] < threshold || stockCounts[cardOwner[targetSlot]] < threshold) {
                                stateStack.removeAllElements();
                                pushStack(menuOrder);
                                // The loop starts at length-2 to skip the trailing back entry and
                                // picks the last unblocked item. If every item is blocked,
                                // menuIndex keeps its old value.
                                for (int i = ((byte[]) stateStack.peek()).length - 2; i >= 0; i--) {
                                    if (!isBlocked(i)) {
                                        menuIndex = i;
                                        break;
                                    }
                                }
                                break;
                            }
                            // Rising a level with enough owner stock for the new level also resets
                            // to the root menu.
                            if (levelAfter > levelBefore && stock >= levelTable[levelAfter]) {
                                stateStack.removeAllElements();
                                pushStack(menuOrder);
                                for (int i = ((byte[]) stateStack.peek()).length - 2; i >= 0; i--) {
                                    if (!isBlocked(i)) {
                                        menuIndex = i;
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    case 8:
                    case 11:
                        releaseTiles();
                        leaveRequested = true;
                        popScreen(true);
                        replaceScreen(10, true, args);
                        doubleMode = true;
                        focusActor = Fonts.slots[targetSlot];
                        break;
                    case 9:
                        fullRedraw = true;
                        Fonts.slots[Fonts.activeSlot].icon.setPosition(64, 110);
                        Fonts.slots[Fonts.activeSlot].icon.setImageIndex(19);
                        // This saves the sprite position so state 10 can restore it after the
                        // ending.
                        savedX = Fonts.slots[targetSlot].sprite.posX;
                        savedY = Fonts.slots[targetSlot].sprite.posY;
                        Fonts.slots[targetSlot].sprite.setPosition(64, 108);
                        if (Fonts.slots[targetSlot].sprite.hasFlag(32)) {
                            Fonts.slots[targetSlot].sprite.setFlag(32, false);
                        }
                        Fonts.locked = true;
                        // The ending waits 20000 units before input is accepted, unless it has
                        // been seen before or endFlag is set. A timer of 0 lets the paint enable
                        // input on the next frame.
                        timer = !allUnlocked && !endFlag ? 20000 : 0;
                        resultShown = true;
                        labelText = formatText(textAt(actionTargetId + targetSlot - 1), 0, null, 0);
                        phaseTimer2 = 300;
                        blinkTimer = 150;
                        showDialog(null, labelText);
                        cacheCount++;
                        break;
                    case 10:
                        updateUndoStack();
                        phaseTimer2 -= frameDelta;
                        if (phaseTimer2 <= 0) {
                            // blinkTimer drops by 2 every 300 units. It reaches 144 on the third
                            // drop (150, 148, 146, 144), which plays the sound once.
                            blinkTimer -= 2;
                            phaseTimer2 = 300;
                            if (blinkTimer == 144) {
                                playSound(0, true);
                            }
                        }
                        if (finishing && (pressedKeys & ~heldKeys & 0xc020) != 0) {
                            animTimer = 40;
                            // The unlock, the schedule and the event are issued only the first
                            // time the ending is confirmed.
                            if (!allUnlocked && !endFlag) {
                                allUnlocked = true;
                                dayCount = 0;
                                addSchedule(actionSpecialId, currentSlot, actionEndId - 1, -1, new short[]{0});
                                pushEvent(48, baseMillis, new short[]{-2, -1, (short) (entryTotal - 1)});
                            }
                            Fonts.slots[targetSlot].sprite.posX = savedX;
                            Fonts.slots[targetSlot].sprite.posY = savedY;
                            Fonts.locked = false;
                            resultShown = false;
                            releaseTiles();
                            leaveRequested = true;
                            popScreen(true);
                            replaceScreen(10, true, args);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (phase == 4) {
            needsRedraw = true;
            menuIndex = 0;
            fullRedraw = true;
        } else if (phase == 1) {
            // Without a pending change, painting is skipped, except in state 10, which animates
            // every frame.
            if (!needsRedraw && cacheCount != 10) {
                return;
            }
            dispatchOp(level - 1, stateStack2[level - 1], 1, args);
            if (targetSlot != 0) {
                graphics.setColor(4812199);
                graphics.fillRect(1, 1, 127, 27);
                graphics.setColor(16777215);
                graphics.drawRect(0, 0, 127, 28);
                bannerSprite.drawString(graphics, menuLabels[targetSlot], 22, 9, 0, 4);
                cardRenderer.drawFrame(graphics, 88 + targetSlot - 1, 11, 13, 0);
                if (flashOn) {
                    graphics.setColor(16777215);
                    // Rank is shown out of a fixed maximum of 125.
                    drawProgress(rankBytes[targetSlot], 125, null, 22, 11);
                    bannerSprite.drawString(graphics, String.valueOf(rankBytes[targetSlot]) + "/" + 125 + " " + statusText, 22, 25, 0, 4);
                }
            }
            switch (cacheCount) {
                case 0:
                case 8:
                case 11:
                    break;
                case 1:
                    {
                        needsMenuRedraw = false;
                        int width = 123;
                        int x = 0;
                        graphics.setColor(16777215);
                        graphics.fillRoundRect(x + 1, 102, width + 3, 46, 12, 12);
                        graphics.setColor(0);
                        graphics.drawRoundRect(x, 102, width + 5 - 0, 45, 12, 12);
                        if (cooldown > 0) {
                            cardRenderer.drawFrame(graphics, 88 + cooldown - 1, x + 14, 116, 0);
                            x += 22;
                            width -= 22;
                        }
                        hoverIndex = blackFont.drawWrappedText(graphics, currentText, textOffset2, currentText.length(), x + 4, 104, width - 2, 41, 10, 0);
                        if (hoverIndex != -1) {
                            cardRenderer.drawFrame(graphics, 101, 49, 158, 0);
                        }
                        if (textOffset2 > 0) {
                            cardRenderer.drawFrame(graphics, 102, 61, 158, 0);
                        }
                        bannerSprite.drawString(graphics, buttonLabels[0], 126, 158, 0, 24);
                        break;
                    }
                case 5:
                case 6:
                    {
                        Fonts actor = cacheCount == 5 ? Fonts.slots[Fonts.activeSlot] : Fonts.slots[targetSlot];
                        GameSprite overlay = cacheCount == 5 ? cardRenderer : activeSession;
                        int originalX = actor.sprite.posX;
                        // This clamps the actor's own position to 20..108, and the clamp persists
                        // after the paint.
                        actor.sprite.posX = Math.max(20, Math.min(actor.sprite.posX, 108));
                        // The bubble x is kept within 16..112 of the 128-wide screen. For example,
                        // x 5 becomes 16, and x 120 becomes 120-(120-128+16) = 112.
                        int shiftedX = originalX + (originalX < 16 ? 16 - originalX : 0);
                        int x = shiftedX - (shiftedX > 112 ? shiftedX - 128 + 16 : 0);
                        // The bubble frame sits 40 above the actor and the overlay sits 50 above
                        // it.
                        int y = actor.sprite.posY - 50 + 10;
                        if (currentOrder == actionOrder && cacheCount == 5) {
                            y -= 2;
                        }
                        cardRenderer.drawFrame(graphics, 80, x, y, 0);
                        overlay.posX = x;
                        overlay.posY = actor.sprite.posY - 50;
                        overlay.paint(graphics);
                        break;
                    }
                case 10:
                    // Colors are packed 0xRRGGBB, and 16777215 is white.
                    graphics.setClip(0, 0, 128, 160);
                    graphics.setColor(3158064);
                    if (fullRedraw) {
                        graphics.fillRect(0, 0, 128, 160);
                        fullRedraw = true;
                        needsRedraw = true;
                    } else {
                        graphics.fillRect(53, 30, 29, 75);
                    }
                    // Text entry is drawn only until the ending has been unlocked.
                    if (!allUnlocked && !endFlag && needsRedraw) {
                        graphics.fillRect(0, 117, 128, 43);
                        drawTextEntry();
                    }
                    Fonts.slots[targetSlot].sprite.update();
                    Fonts.slots[targetSlot].sprite.paint(graphics);
                    Fonts.slots[Fonts.activeSlot].icon.update();
                    Fonts.slots[Fonts.activeSlot].icon.paint(graphics);
                    // The paint, not the update, switches the ending to accept input once its
                    // timer expires.
                    if (timer <= 0) {
                        finishing = true;
                        phaseTimer2 = 300;
                        blinkTimer = 150;
                        timer = 20000;
                    }
                    if (finishing) {
                        drawLabels(bannerSprite, 1, 0);
                    }
                    break;
                default:
                    {
                        // menu items laid out on a circle around the selection
                        byte[] items = (byte[]) stateStack.peek();
                        int step = 360 / items.length;
                        // Item i is drawn at 90 + (menuIndex - i) * step degrees, so the selected
                        // item always sits at the top. For example, with 8 items the step is 45
                        // degrees.
                        int angle = 90 + menuIndex * step;
                        int itemIndex = 0;
                        panelSprite2.paint(graphics);
                        try {
                            int drawn = 0;
                            while (drawn < items.length) {
                                GameSprite itemSprite = cardRenderer;
                                if (isBlocked(itemIndex)) {
                                    // A blocked item is drawn with the alternate sprite on the
                                    // same image, so it looks different from selectable items.
                                    itemSprite = bgSprite;
                                    itemSprite.imageIndex = cardRenderer.imageIndex;
                                }
                                // The cosine and sine are fixed point scaled by 2^14, hence the
                                // >>14. Items sit on a radius-40 circle centred at (64,98). y is
                                // subtracted because screen y grows downward.
                                itemSprite.setPosition(64 + (40 * cosDegrees(angle) >> 14), 98 - (40 * sinDegrees(angle) >> 14));
                                itemSprite.imageIndex = cardFrames[items[itemIndex]];
                                // Only the selected item keeps animating. All other items are
                                // reset to frame 0 every paint.
                                if (drawn != menuIndex) {
                                    itemSprite.frameIndex = 0;
                                }
                                itemSprite.paint(graphics);
                                drawn++;
                                angle -= step;
                                itemIndex++;
                            }
                        } catch (Exception ignored) {}
                        // animTimer counts painted frames. Setting it to 40 elsewhere shows the
                        // tooltip for the next 40 repaints of the menu.
                        animTimer--;
                        if (animTimer > 0) {
                            drawTooltip(iconNames[items[menuIndex]], 30, -1, 15);
                        }
                        break;
                    }
            }
            needsRedraw = false;
        } else if (phase == 2) {
            cacheCount = 0;
            lastPhase = 0;
            // The order arrays are built once and kept for later entries to the screen. Each one
            // ends in the back entry 57.
            if (menuOrder == null) {
                menuOrder = new byte[]{58, 59, 60, 61, 62, 63, 64, 57};
                startOrder = new byte[]{0, 1, 2, 3, 4, 5, 6, 57};
                soldierOrder = new byte[]{7, 8, 9, 57};
                actionOrder = new byte[]{10, 12, 16, 14, 13, 11, 17, 15, 57};
                spellOrder = new byte[]{18, 19, 20, 57};
                buildingOrder = new byte[]{21, 22, 23, 24, 25, 26, 27, 57};
                defenseOrder = new byte[]{28, 29, 30, 31, 33, 57};
                healOrder = new byte[]{34, 35, 36, 37, 57};
                // Submenu index 4 holds only the back entry.
                stackStateBytes = new byte[][]{{38, 39, 40, 41, 57}, {42, 43, 44, 57}, {45, 46, 47, 57}, {48, 49, 50, 57}, {57},
                        {54, 55, 56, 57}};
            }
            // The sprites are created only on the first entry.
            if (activeSession == null) {
                panelSprite2 = new GameSprite(968);
                panelSprite2.setImageIndex(39);
                panelSprite2.setPosition(64, 64);
                activeSession = new GameSprite(968);
                refreshAudio();
            }
            fillMenuTexts();
            setMenuLabels(cardNames);
            pushStack(menuOrder);
            menuIndex = 0;
            flashOn = true;
            flashOn = true;
            updateStatusText();
            if (targetSlot != 0) {
                Fonts.slots[Fonts.activeSlot].attach(Fonts.slots[targetSlot]);
            }
            canvasActive = true;
            hideHud = false;
            banner = true;
            displayText = "";
            fullRedraw = true;
            finishing = false;
            // Ten entries match the history cap applied while paging.
            historyStack = new short[10];
            needsRedraw = true;
            needsMenuRedraw = true;
            hasBuffer = true;
            idleTicks = 0;
        } else if (phase == 3) {
            statusText = null;
            Fonts.slots[Fonts.activeSlot].setFlag(128, false);
            canvasActive = false;
            banner = false;
            // The history is released on leaving, and a new one is made on entry.
            historyStack = null;
            cooldown = 0;
        }
    }

    /**
     * The status text names the rank level the slot currently has.
     */
    private static void updateStatusText() {
        statusText = formatText(rankNames[findStatLevel(targetSlot)], targetSlot, null, 0);
    }

    /**
     * Applies an action to a slot and returns the rank change, or -100 when a repeated action earns nothing.
     */
    private static int scoreAction(int slot, int action) {
        if (action >= 38 && action <= 56) {
            byte level = currentLevel();
            // Entries 38 to 56 all score as one action picked by the current level. For example,
            // level 0 gives 28 and level 3 gives 30.
            action = 28 + level + (level == 0 ? 0 : -1);
        } else {
            setDate(0, 0, 15);
        }
        // The action's cost is taken whatever the outcome.
        score2 -= actionCosts[action];
        flagTable[slot][action]++;
        byte rank = rankBytes[slot];
        // recordData holds two bytes per action, 38 actions per slot, and slots start at 1. For
        // example, slot 2 and action 5 read indices 86 (required rank) and 87 (required stock).
        int requiredRank = recordData[(slot - 1) * 38 * 2 + action * 2 + 0];
        int requiredStock = recordData[(slot - 1) * 38 * 2 + action * 2 + 1];
        // 127 marks an unreachable requirement
        if (requiredRank == 127) {
            requiredRank = 999;
        }
        if (requiredStock == 127) {
            requiredStock = 999;
        }
        byte owner = cardOwner[slot];
        short stock = stockCounts[owner];
        int delta = 0;
        if (action == 20) {
            delta = -actionValues[action];
            // Action 20 always loses its value, whatever the requirements.
            idleCounts[targetSlot] = 0;
        } else if (rank >= requiredRank && stock >= requiredStock) {
            // This is the full gain when both requirements are met. For example, a value of 2 with
            // multiplier 1 gives (3*2-1)*1 = 5.
            delta = (3 * actionValues[action] - 1) * costMultiplier;
            byte typeBonus = bonusTable[actionTypes[action]];
            byte reachedBonus = 0;
            // reachedBonus ends as the last of the seven bonus tiers that both the rank and the
            // stock meet. An action whose own tier is below that earns only 2*costMultiplier.
            for (int i = 0; i < 7; i++) {
                if (rankBytes[targetSlot] >= bonusTable[i] && stock >= bonusTable[i]) {
                    reachedBonus = bonusTable[i];
                }
            }
            if (typeBonus < reachedBonus) {
                delta = 2 * costMultiplier;
            }
        } else if (rank < requiredRank && stock < requiredStock) {
            if (rank < requiredRank && stock < requiredStock) {
                byte type = actionTypes[action];
                // The penalty grows with the action type. Type 3 instead loses the action's own
                // value, and that loss is not multiplied.
                switch (type) {
                    case 0:
                        delta = -1;
                        break;
                    case 1:
                        delta = -2;
                        break;
                    case 2:
                        delta = -3;
                        break;
                    case 4:
                        delta = -4;
                        break;
                    case 5:
                        delta = -5;
                        break;
                    case 6:
                        delta = -5;
                        break;
                    default:
                        break;
                }
                delta *= costMultiplier;
                if (type == 3) {
                    delta = -actionValues[action];
                }
            }
        } else {
            delta = 0;
        }
        int repeated = 0;
        // flagTable has already been incremented for this use, so this checks the current use.
        // From the fourth use on, the action always costs 1. The third use of an action that would
        // have gained is flattened to 0 and reported as -100.
        if (flagTable[slot][action] >= 4) {
            delta = -1;
        } else if (flagTable[slot][action] >= 3 && delta > 0) {
            delta = 0;
            repeated = 1;
        }
        // The new rank is only stored here. State 6 applies it after its display delay, and caps
        // it at 94 first unless doneFlagsB[2] is set.
        selectedValue = (short) Math.max(rank + delta, 0);
        return repeated != 0 ? -100 : delta;
    }
}
