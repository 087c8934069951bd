import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class Decompressor extends Canvas implements Runnable {
    public static Decompressor instance;
    public static int selectedIndex = -1;
    public static int textId3 = 3;
    public static int pausedTextId = 37;
    public static int textId65538 = 65538;
    public static int memoryIntroTextId = 393218;
    public static int memoryIntroAltTextId = 393219;
    public static int memoryLevelTextId = 393221;
    public static int memoryNextRoundTextId = 393222;
    public static int firstHintTextId = 393248;
    public static int secondHintTextId = 393249;
    public static int memoryWatchTextId = 393251;
    public static int memoryRepeatTextId = 393252;
    public static int timeSuffixTextId = 393253;
    public static int textId524303 = 524303;
    public static int textId524316 = 524316;
    public static int textId524419 = 524419;
    public static int textId524470 = 524470;
    public static int eventTextId = 524508;
    public static int textId589883 = 589883;
    public static final String[] dateFormats = { "%m/%D", "%D/%m", "%D.%m", "%D/%m", "%D/%m" };
    private Player player = null;
    public static int previousKeys;
    public static int keysDown;
    private static long lastFrameTime;
    public static int frameDelta = 0;
    public static boolean finished = false;
    private Graphics gfx;
    public static final boolean[] screenPausable = {false, false, false, false, false, false, true, false, false, true, false,
            true, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, true, false, false, false};
    public static boolean pauseEnabled = false;
    public static final boolean[] secondaryScreenFlags = {true, false, true, false, false, false, true, false, false, false, false, true,
            true, false, false, false, false, false, false, true, true, true, true, false, false, false, false, false,
            false, true, false, false, false, false, false, true, false, false, false};
    public static long timerStart = 0L;
    public static final boolean[] tertiaryScreenFlags = {false, true, true, true, true, true, false, false, true, false, false, false,
            true, true, true, true, true, true, true, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, true, false, false, true, true};
    private static int[] screenStack = new int[8];
    private static int stackTop = 0;
    public static String[] messagePrefixes;
    public static String[] actorNames;
    public static String[] sceneNames = new String[9];
    public static int[][][] animationTables;
    public static String[] textTable;
    public static byte[][] resourceData;
    private static String[] hintTexts;
    private static byte[] savedState;
    private static String[] softKeyLabels;
    public static byte[] pendingItems;
    public static long remainingTime;
    public static boolean altKeyLayout;
    private static String[] optionLabels;
    private static Image primaryImage;
    private static Image secondaryImage;
    private static boolean extendedGame;
    private static Sprite hudSprite;
    private static int[] scratchValues;
    public static short[] messageTimes;
    public static short[] messageScores;
    public static byte energyLevel;
    public Sprite pointerSprite;
    private static boolean overlayActive;
    private static Sprite buttonSprite;
    public static int hintTimer;
    private static boolean sceneHidden;
    private static boolean hintVisible;
    public static boolean popupShowing;
    private static short volumeLevel;
    public static boolean gameInProgress;
    public static short lastScore;
    private static int itemCursor;
    private static Random random;
    private static short playerScore;
    private static short roundStartScore;
    public static Sprite feedbackSprite;
    private static boolean clearScreen;
    public static boolean levelPromptShown;
    public static boolean endSoundPlayed;
    private static int litPads;
    private static byte[] sequence;
    private static int sequenceLength;
    private static int sequencePos;
    private static int memoryState;
    private static long stateTimer;
    private static int flashDuration;
    private static int pointsPerRound;
    private static int level;
    private static int lives;
    private static Sprite padSprite;
    private static Sprite lifeSprite;
    public static boolean loaded;
    public static boolean introPending;
    public static boolean itemPending;
    public static boolean energyEventFired;
    public static boolean pauseTextHidden;
    private static boolean actorHighlighted = false;
    private static boolean eventPopup = false;
    private static String eventMessage;
    private static int eventTimer;
    private static int alertTimer;
    private static boolean alertActive;
    private static boolean pauseSoundPending;
    private static boolean resetPending = false;
    public static boolean tutorialActive;
    private static int highlightedActor;
    private static boolean eventSoundPlayed;
    private static int selection;
    public static String timeText = " ";
    public static String scoreText = " ";
    public static Sprite[] actors;
    public static byte[] message;
    public static Calendar calendar = Calendar.getInstance();
    public static long baseMillis;
    private static Sprite labelFont;
    private static Sprite digitFont;
    private static Sprite mainFont;
    private static int eventStep;
    private static byte eventArg;
    public static boolean pauseScreen;
    private static boolean energyEventBlocked;
    public static int eventIndex;

    private final void onPhase(int i, int index, int[] forward) {
        if (i == 0) {
            boolean completed = updateMemoryGame();
            // Results apply only when this screen is on top of the stack. The score is copied to
            // lastScore before the pop discards the game.
            if (index == stackTop) {
                if (completed) {
                    lastScore = playerScore;
                    popScreen(true);
                }
                if (finished) {
                    finished = false;
                    // selectedIndex must already hold a valid screen index when finished is
                    // raised, since its initial -1 would fail here. clearScreen forces a full
                    // redraw when the game shows again.
                    if (screenPausable[selectedIndex] && pauseEnabled) {
                        clearScreen = true;
                        pushScreen(13, forward);
                        return;
                    }
                }
            }
        } else if (i == 1) {
            // The clear uses the flag from the previous frame. The first keypad frame after a
            // panel state (1, 2, 8, 9, 10) is therefore still wiped before drawing.
            if (clearScreen) {
                gfx.setColor(0);
                gfx.fillRect(0, 0, 128, 160);
            }
            if (memoryState == 1 || memoryState == 2 || memoryState == 9 || memoryState == 10 || memoryState == 8) {
                clearScreen = true;
            } else {
                clearScreen = false;
            }
            drawPanel(mainFont, 1, -1);
            switch (memoryState) {
            case 1: {
                drawCenteredLabel(getString(altKeyLayout ? memoryIntroAltTextId : memoryIntroTextId), 3, 30, 122, 85);
                break;
            }
            case 2: {
                if (extendedGame) {
                    levelPromptShown = true;
                    drawCenteredLabel(getString(memoryLevelTextId), 3, 35, 122, 85);
                }
                break;
            }
            case 3: case 4: {
                drawKeypad();
                labelFont.drawString(gfx, getString(memoryWatchTextId), 25, 31, 12, 4);
                break;
            }
            case 5: {
                drawKeypad();
                labelFont.drawString(gfx, getString(memoryRepeatTextId), 25, 31, 12, 4);
                break;
            }
            case 6: {
                drawKeypad();
                feedbackSprite.paintFrame(gfx, 0, 57, 63, 0);
                break;
            }
            case 7: {
                drawKeypad();
                feedbackSprite.paintFrame(gfx, 1, 57, 63, 0);
                break;
            }
            case 8: {
                drawCenteredLabel(getString(memoryNextRoundTextId), 4, 56, 121, 48);
                break;
            }
            case 9: {
                drawPanel(3, labelFont);
                break;
            }
            case 10: {
                drawPanel(2, labelFont);
                break;
            }
            default:
                break;
            }
        } else if (i == 2) {
            prepareScreen();
            // The extended game skips the intro state and goes straight to the level choice.
            memoryState = (extendedGame ? 2 : 1);
            padSprite = new Sprite();
            // Both sprites load the same resource and differ only in the frame painted.
            padSprite.load(3408);
            lifeSprite = new Sprite();
            lifeSprite.load(3408);
            clearScreen = true;
            endSoundPlayed = false;
            levelPromptShown = false;
        } else if (i == 3) {
            disposeScreen();
            // The sequence is released on exit and rebuilt in state 2 of the next visit.
            sequence = null;
            padSprite = null;
            lifeSprite = null;
        }
    }

    private static void shuffleSequence() {
        byte last = -1;
        // sequence and random must both be non-null here. The array is refilled in place, so its
        // length never changes.
        for (int i = 0; i < sequence.length; i++) {
            // never repeat the same pad twice in a row
            do {
                // Values fall in 0..3, one per pad. Because last starts at -1, the first pick is
                // always kept.
                sequence[i] = (byte) ((random.nextInt() & 7) % 4);
            } while (sequence[i] == last);
            last = sequence[i];
        }
    }

    private final void drawKeypad() {
        gfx.setColor(16645605);
        gfx.fillRect(23, 21, 86, 100);

        gfx.setColor(13161727);
        // There are 15 ruled lines, 6 px apart, from y = 30 to y = 114.
        for (int i = 0, y = 0; i <= 14; i++, y += 6) {
            gfx.drawLine(26, 1 + 29 + y, 106, 1 + 29 + y);
        }

        // The labels follow altKeyLayout, the same switch that picks the key bits read in state 5.
        String topLeft = altKeyLayout ? "2" : "1";
        String topRight = altKeyLayout ? "9" : "3";
        String bottomLeft = altKeyLayout ? "4" : "7";
        String bottomRight = altKeyLayout ? "7" : "9";
        gfx.setColor(0);
        gfx.drawRect(30, 37, 25, 25);
        gfx.drawRect(75, 37, 25, 25);
        gfx.drawRect(30, 73, 25, 25);
        gfx.drawRect(75, 73, 25, 25);

        gfx.setColor((litPads & 1) != 0 ? 16711680 : 6356992);
        gfx.fillRect(31, 38, 24, 24);
        digitFont.drawString(gfx, topLeft, 42, 71, 12, 4);

        gfx.setColor((litPads & 2) != 0 ? 26367 : 10081);
        gfx.fillRect(76, 38, 24, 24);
        digitFont.drawString(gfx, topRight, 85, 71, 12, 4);

        gfx.setColor((litPads & 4) != 0 ? 16776960 : 6381824);
        gfx.fillRect(31, 74, 24, 24);
        digitFont.drawString(gfx, bottomLeft, 42, 107, 12, 4);

        gfx.setColor((litPads & 8) != 0 ? 65280 : 24832);
        gfx.fillRect(76, 74, 24, 24);
        digitFont.drawString(gfx, bottomRight, 85, 107, 12, 4);

        padSprite.paintFrame(gfx, 0, 35, 83, 0);

        // One icon is drawn per remaining life, so two lives show both and zero shows none.
        if (lives >= 2) {
            lifeSprite.paintFrame(gfx, 1, 93, 32, 0);
        }
        if (lives >= 1) {
            lifeSprite.paintFrame(gfx, 1, 101, 32, 0);
        }

        drawScore(30, 118, labelFont);
    }

    /**
     * Pads 0..3 play sounds 30..33. Any other value is silent.
     */
    private final void flashPad(int i) {
        switch (i) {
        case 0:
            playSound(30, true);
            break;

        case 1:
            playSound(31, true);
            break;

        case 2:
            playSound(32, true);
            break;

        case 3:
            playSound(33, true);
            break;

        default:
            break;
        }
    }

    private boolean updateMemoryGame() {
        // keysDown & ~previousKeys: keys pressed since the last frame
        if ((keysDown & ~previousKeys & 0x4000) != 0) {
            if (memoryState < 3) {
                gameInProgress = false;
            }
            return true;
        }
        // stateTimer can go below zero, so every state tests <= 0 rather than == 0.
        stateTimer -= (long) frameDelta;

        switch (memoryState) {
        case 1:
            if ((keysDown & ~previousKeys) != 0) {
                memoryState = 2;
            }
            break;
        case 2: {
            // A value of -1 means no level has been picked yet, so this state repeats. The normal
            // game starts at once with choice 0, which is level 1.
            byte choice = extendedGame ? pollLevelChoice() : (byte) 0;
            if (choice != -1) {
                litPads = 0;
                // sequencePos starts at -1 because state 4 increments it before the first flash,
                // so playback begins at index 0.
                sequenceLength = 3;
                sequencePos = -1;
                playerScore = 0;
                lives = 2;
                level = choice + 1;
                pointsPerRound = 25;
                // Level 3 starts with a faster flash: 200 ms instead of 300.
                flashDuration = (level == 3 ? 200 : 300);
                stateTimer = flashDuration;
                // The array length caps the round length: 6 in the normal game, 12 in the extended
                // one. sequenceLength grows from 3 until it passes this length.
                sequence = new byte[extendedGame ? 12 : 6];
                shuffleSequence();
                memoryState = 4;
            }
            break;
        }
        // Playback alternates two states. State 3 keeps a pad lit for flashDuration, and state 4
        // darkens it for 2 * flashDuration before the next pad. At 300 ms that is 300 lit and 600
        // dark.
        case 3:
            if (stateTimer <= 0L) {
                stateTimer = flashDuration;
                memoryState = 4;
            }
            // sequencePos is in range here because state 4 enters state 3 only after checking
            // sequencePos < sequenceLength. litPads is still set on the frame the timer expires.
            litPads = 1 << sequence[sequencePos];
            break;
        case 4:
            if (stateTimer <= 0L) {
                stateTimer = 2 * flashDuration;
                sequencePos++;
                if (sequencePos >= sequenceLength) {
                    sequencePos = 0;
                    memoryState = 5;
                } else {
                    memoryState = 3;
                    flashPad(sequence[sequencePos]);
                }
            }
            litPads = 0;
            break;
        case 5: {
            litPads = 0;
            // litPads mirrors the held keys so drawKeypad lights them. Pads 0 to 3 map to bits 1,
            // 2, 4 and 8, the same bits drawKeypad tests for the top-left, top-right, bottom-left
            // and bottom-right squares.
            litPads |= (keysDown & (altKeyLayout ? 4 : 2)) != 0 ? 1 : 0;
            litPads |= (keysDown & (altKeyLayout ? 512 : 8)) != 0 ? 2 : 0;
            litPads |= (keysDown & (altKeyLayout ? 16 : 128)) != 0 ? 4 : 0;
            litPads |= (keysDown & (altKeyLayout ? 128 : 512)) != 0 ? 8 : 0;

            int pressed;
            // Only the first newly pressed pad in this order plays its sound. Scoring waits for
            // the release below, so a press never counts on its own.
            if ((keysDown & ~previousKeys & (altKeyLayout ? 4 : 2)) != 0) {
                pressed = 0;
            } else if ((keysDown & ~previousKeys & (altKeyLayout ? 512 : 8)) != 0) {
                pressed = 1;
            } else if ((keysDown & ~previousKeys & (altKeyLayout ? 16 : 128)) != 0) {
                pressed = 2;
            } else if ((keysDown & ~previousKeys & (altKeyLayout ? 128 : 512)) != 0) {
                pressed = 3;
            } else {
                pressed = -1;
            }
            if (pressed != -1) {
                flashPad(pressed);
            }

            // a pad counts once its key is released
            int released;
            // (keysDown | ~previousKeys) has a pad's bit clear only when the key was held last
            // frame and is up now, so this detects a release edge. Only the first released pad in
            // this order counts in a frame.
            if (((keysDown | ~previousKeys) & (altKeyLayout ? 4 : 2)) == 0) {
                released = 0;
            } else if (((keysDown | ~previousKeys) & (altKeyLayout ? 512 : 8)) == 0) {
                released = 1;
            } else if (((keysDown | ~previousKeys) & (altKeyLayout ? 16 : 128)) == 0) {
                released = 2;
            } else if (((keysDown | ~previousKeys) & (altKeyLayout ? 128 : 512)) == 0) {
                released = 3;
            } else {
                released = -1;
            }
            if (released != -1) {
                // A correct release advances the position. Finishing the whole sequence adds
                // pointsPerRound (25), replays from the start and makes the next round one pad
                // longer. With a length-6 array, lengths run 3..6, and finishing 6 makes it 7,
                // which raises the level.
                if (released == sequence[sequencePos]) {
                    sequencePos++;
                    if (sequencePos >= sequenceLength) {
                        playSound(23, true);
                        playerScore += pointsPerRound;
                        sequencePos = -1;
                        sequenceLength++;
                        if (sequenceLength > sequence.length) {
                            level++;
                            playSound(26, true);
                            if (level == 2) {
                                // The flash shrinks only on reaching level 2, by integer math: 300
                                // becomes 200 and 200 becomes 133.
                                flashDuration = flashDuration * 2 / 3;
                            }
                            // The normal game gets one more round: level 2 restarts at length 3
                            // with a fresh sequence behind the next-round screen. Reaching level
                            // 3, or any level-up in the extended game, ends in state 10. The break
                            // skips the state-6 assignment below.
                            if (level <= 2 && !extendedGame) {
                                sequenceLength = 3;
                                stateTimer = 3000L;
                                shuffleSequence();
                                memoryState = 8;
                                break;
                            }
                            stateTimer = 3000L;
                            memoryState = 10;
                            break;
                        }
                        stateTimer = 1000L;
                        memoryState = 6;
                    }
                    break;
                }
                // A wrong pad costs a life and replays the same sequence from its first pad. The
                // sequence is not reshuffled and its length stays the same.
                playSound(22, true);
                lives--;
                sequencePos = -1;
                stateTimer = 1000L;
                memoryState = 7;
            }
            break;
        }
        case 6:
            if (stateTimer <= 0L) {
                memoryState = 4;
            }
            break;
        case 7:
            if (stateTimer <= 0L) {
                // lives starts at 2, so the second mistake ends the game. Any score leads to state
                // 10, a zero score to state 9.
                if (lives == 0) {
                    if (playerScore > 0) {
                        stateTimer = 3000L;
                        memoryState = 10;
                        break;
                    }
                    stateTimer = 3000L;
                    memoryState = 9;
                    break;
                }
                memoryState = 4;
            }
            break;
        case 8:
            // roundStartScore records the score as the next round begins, before playback restarts
            // in state 4.
            if ((keysDown & ~previousKeys & 0x208020) != 0) {
                roundStartScore = playerScore;
                stateTimer = flashDuration;
                memoryState = 4;
            }
            break;
        case 9:
        case 10:
            if (!endSoundPlayed) {
                playSound(25, true);
                endSoundPlayed = true;
            }
            // States 9 and 10 wait for a new press of 0x4000 or 0x8000. The end sound plays once
            // per entry because phase 2 resets endSoundPlayed.
            if ((keysDown & ~previousKeys & 0x4000) == 0 && (keysDown & ~previousKeys & 0x8000) == 0) {
                break;
            }
            return true;
        default:
            break;
        }

        return false;
    }

    private final void onCycle(int type, int index, int[] forward) {
        if (type == 0) {
            remainingTime -= (long) frameDelta;

            // The same phase runs first for the entry one slot lower in screenStack, so this
            // screen's logic and drawing come after it.
            dispatchOp(index - 1, screenStack[index - 1], 0, forward);

            if (loaded) {
                updateScene();
            }

            Sprite.tickAll();

            // Only the first matching branch runs per frame, in priority order: loading, intro,
            // tutorial, pending item, event popup, pending alert, new alert, then the 0x4400 keys.
            if (index == stackTop) {
                if (!loaded) {
                    pushScreen(10, forward);
                } else if (introPending && !tutorialActive) {
                    pushScreen(37, forward);
                } else if (tutorialActive && loaded) {
                    message = new byte[] { 2, 1, 0 };
                    Fonts.backgroundImage[Fonts.currentIndex].setState(3);
                } else if (itemPending) {
                    byte itemId = pendingItems[itemCursor];
                    byte actorIndex = 0;
                    // If no actor's first id matches the item, the message targets actor slot 0.
                    for (byte slot = 0; slot < actors.length; slot++) {
                        if (actors[slot].ids != null && actors[slot].ids[0] == itemId) {
                            actorIndex = slot;
                            break;
                        }
                    }
                    message = new byte[] { pendingItems[itemCursor], 1, actorIndex };
                    Fonts.backgroundImage[Fonts.currentIndex].setState(3);
                } else if (eventPopup) {
                    eventTimer -= frameDelta;

                    setActive(true);
                    Fonts.eventActive = true;
                    overlayActive = true;

                    if (!eventSoundPlayed) {
                        playSound(7, false);
                        eventSoundPlayed = true;
                    }

                    // The popup closes only once eventTimer has run out and a key is newly
                    // pressed, so it cannot be dismissed at once.
                    if ((keysDown & ~previousKeys) != 0 && eventTimer <= 0) {
                        eventPopup = false;
                        popupShowing = false;
                        eventSoundPlayed = false;
                        setActive(false);
                        Fonts.eventActive = false;
                        overlayActive = false;
                    }
                } else if (alertActive) {
                    alertTimer -= frameDelta;
                    // The alert fires after 5000 ms or on a 0x4000 press, but not while the scene
                    // is hidden. Screen 17 is pushed last and ends on top.
                    if ((alertTimer <= 0 || (keysDown & ~previousKeys & 0x4000) != 0) && !sceneHidden) {
                        pushScreen(13, forward);
                        pushScreen(14, new int[] { 0 });
                        pushScreen(17, forward);
                        alertActive = false;
                    }
                } else if (setScreen() != 0 && !alertActive) {
                    alertTimer = 5000;
                    alertActive = true;
                } else if ((keysDown & ~previousKeys & 0x4400) != 0) {
                    if (hintVisible) {
                        if (hintTimer <= 0) {
                            popupShowing = false;
                            hintVisible = false;
                            overlayActive = false;
                            setActive(false);
                            // Fonts.eventActive is cleared only when getMinuteOfDay() is below 360
                            // or at least 720, the same test used when the hint closes in drawing.
                            if (getMinuteOfDay() < 360 || getMinuteOfDay() >= 720) {
                                Fonts.eventActive = false;
                            }
                        }
                    } else {
                        pushScreen(13, forward);
                    }
                }

                if ((keysDown & ~previousKeys & 0x800) != 0) {
                    message = new byte[] { 28, 1, 0 };
                    Fonts.backgroundImage[Fonts.currentIndex].setState(3);
                }

                // Pausing takes two frames. The first plays sound 0, and the next pushes screen
                // 29. Phase 2 re-arms pauseSoundPending.
                if (pauseScreen && !itemPending) {
                    if (pauseSoundPending) {
                        playSound(0, true);
                        pauseSoundPending = false;
                    } else {
                        pushScreen(29, forward);
                    }
                }

                // energyEventFired keeps this from firing again on every frame while energy stays
                // at or below zero.
                if (energyLevel <= 0 && !energyEventFired && !energyEventBlocked) {
                    energyEventFired = true;
                    eventStep = 0;
                    startEvent(eventTextId, eventArg, eventTextId - 1, -1, null);
                    pushEvent(48, baseMillis, new short[] { -2, -1, (short) (eventIndex - 1) });
                }

                // The reset is handled last and returns, because resetStack replaces the stack
                // this method is working on.
                if (resetPending) {
                    resetPending = false;
                    resetStack(1, true, forward);
                    return;
                }
            }
        } else if (type == 1) {
            // While paused without an overlay, only the black screen and pause text are drawn.
            // Everything else returns early.
            if (pauseScreen && !overlayActive) {
                gfx.setColor(-16777216);
                gfx.fillRect(0, 0, 128, 160);
                if (!pauseTextHidden) {
                    mainFont.drawString(gfx, getString(pausedTextId), 64, 80, 0, 1);
                }
                return;
            }
            dispatchOp(index - 1, screenStack[index - 1], 1, forward);

            if (!sceneHidden) {
                Sprite.renderAll(gfx, 0);

                if (Fonts.backgroundImage[Fonts.currentIndex].bonusScene || Fonts.backgroundImage[Fonts.currentIndex].bonusTable || Fonts.backgroundImage[Fonts.currentIndex].levelData2) {
                    if (!Fonts.backgroundImage[Fonts.currentIndex].isLocked() && Fonts.backgroundImage[Fonts.currentIndex].highlightSprite != null) {
                        // + binds tighter than <<, so this is ((actors.length + 1) << 6) + 65,
                        // above every actor. With 3 actors it is 321.
                        Fonts.backgroundImage[Fonts.currentIndex].highlightSprite.priority = (actors.length + 1 << 6) + 64 + 1;

                        Fonts.backgroundImage[Fonts.currentIndex].highlightSprite.tick();

                        Fonts.backgroundImage[Fonts.currentIndex].highlightSprite.paint(gfx);
                    }
                }
                // The hint is not drawn over the event popup or when screen 12 is on top.
                if (hintVisible && !eventPopup && screenStack[stackTop] != 12) {
                    popupShowing = true;

                    mainFont.drawString(gfx, softKeyLabels[0], 126, 158, 0, 24);
                    if (Fonts.backgroundImage[Fonts.currentIndex].bonusScene) {
                        drawHint(0, hintTexts[0], 1, getString(firstHintTextId));
                    } else if (Fonts.backgroundImage[Fonts.currentIndex].bonusTable) {
                        drawHint(1, hintTexts[1], 2, getString(secondHintTextId));
                    }

                    hintTimer -= frameDelta;

                    if ((keysDown & ~previousKeys) != 0 && hintTimer <= 0) {
                        hintVisible = false;
                        overlayActive = false;
                        setActive(false);

                        if (getMinuteOfDay() < 360 || getMinuteOfDay() >= 720) {
                            Fonts.eventActive = false;
                        }
                    }
                }
            }
            if (hudSprite != null && buttonSprite != null) {
                drawButtons(mainFont);
            }

            if (index == stackTop) {
                if (eventPopup && !tutorialActive && !sceneHidden && eventMessage != null) {
                    int lineCount = mainFont.drawTextWrapped(gfx, eventMessage, 64, 60, 116, 80, 9, 65553);

                    // The first call's line count sizes the box, which then covers that text, so
                    // the text is drawn again 3 px lower on top. Each two lines beyond three lift
                    // the box by 10 px. For 5 lines it rises 10 px and is 55 px high.
                    fillRoundBox(3, 60 - (lineCount > 3 ? (lineCount - 3) / 2 * 10 : 0), 122, 10 + lineCount * 10 - 5, 18568, 6724044);

                    mainFont.drawTextWrapped(gfx, eventMessage, 64, 63 - (lineCount > 3 ? (lineCount - 3) / 2 * 10 : 0), 116, 80, 9, 17);

                    mainFont.drawString(gfx, softKeyLabels[0], 126, 158, 0, 24);
                } else if (!hintVisible && message != null && !tutorialActive && !sceneHidden && !hintVisible) {
                    drawMessage(gfx, 0);
                }

                if (message != null && !eventPopup && !hintVisible) {
                    pointerSprite.tick();

                    pointerSprite.paint(gfx);
                }
            }
        } else if (type == 2) {
            int mode = 1;
            Decompressor current = instance;
            loaded = false;
            introPending = false;
            tutorialActive = false;
            if (pointerSprite != null) {
                pointerSprite.setAction(1);
            }
            volumeLevel = 100;
            pauseTextHidden = false;
            pauseSoundPending = true;
            eventPopup = false;
            popupShowing = false;
            setActive(false);
            Fonts.eventActive = false;
            overlayActive = false;
            selection = -1;
        } else if (type == 3) {
            releaseTiles();

            introPending = false;
            alertActive = false;
            selection = -1;
        }
    }

    /**
     * message holds [kind, target, index]. Target 0 points at a scene background, and any other
     * value points at an actor.
     */
    private final void drawMessage(Graphics g, int index) {
        byte actIndex = message[2];
        String msgText = "";

        if (message[1] == 0) {
            Fonts scene = Fonts.backgroundImage[actIndex];

            switch (message[0]) {
            case 0:
                msgText = sceneNames[message[2]];
                break;
            default:
                break;
            }
            pointerSprite.posX = scene.posX + 0;

            pointerSprite.posY = scene.posY - 30;
        } else {
            // An actor index past the array falls back to actor 0.
            if (actIndex >= actors.length) {
                actIndex = 0;
            }
            Sprite actor = actors[actIndex];

            switch (message[0]) {
            case 1:
                msgText = actorNames[message[3]];
                break;
            default:
                break;
            }

            pointerSprite.posX = actor.posX + actor.anchorX;
            pointerSprite.posY = actor.posY + actor.anchorY;
        }
        pointerSprite.tick();

        pointerSprite.paint(g);
        // When the prefix and name are wider than 123 px, "|" joins them instead of a space.
        if (msgText.length() > 0) {
            int sw = labelFont.textWidth(messagePrefixes[message[0]] + " " + msgText);
            msgText = (sw > 123 ? "|" : " ") + msgText;
        }
        fillRoundBox(0, 0, 127, 27, 18568, 6724044);

        Sprite.countSegments(messagePrefixes[message[0]] + msgText);
        mainFont.drawString(gfx, messagePrefixes[message[0]] + msgText, 64, 12, 0, 17);

        // A highlight left by an earlier kind-1 message is undone as soon as another kind is
        // shown.
        if (message[0] != 1 && actorHighlighted) {
            actors[highlightedActor].setAction(0);
            Fonts.backgroundImage[Fonts.currentIndex].setMode(0);
            actorHighlighted = false;
        }
        if (message[0] == 1) {
            if (actors[message[2]].currentAction == 0) {
                if (!actorHighlighted) {
                    actorHighlighted = true;
                    actors[actIndex].setAction(1);
                } else {
                    actors[actIndex].setAction(1);
                }
                highlightedActor = actIndex;
            }
        } else {
            drawTimeAndScore(messageTimes[message[0]], messageScores[message[0]]);
        }
    }

    public void drawTimeAndScore(short time, short score) {
        // time is in minutes and prints as hours and minutes with two-digit padding: 125 gives
        // "02h05". A zero time prints nothing.
        int hr = time / 60;
        int min = time % 60;
        if ((hr != 0) || (min != 0)) {
            timeText = hr < 10 && min < 10 ? ("0" + hr + "h0" + min) : (hr < 10 ? "0" + hr + "h" + min : (min < 10 ? hr + "h0" + min : hr + "h" + min));
            // Field 11 matches Calendar.HOUR_OF_DAY. Kind 2 hides the time before noon.
            timeText = (message[0] == 2) && (getClockField(0L, 11) < 12) ? "" : timeText;
            int textHorizontalAlignment = 12;
            int textInitialAlignmentFlags = 4;

            // Kind 0 appends the suffix text and centers at x 64. A zero score also centers.
            // Otherwise the text starts at x 12, beside the score.
            if (message[0] == 0) {
                timeText = timeText + " " + getString(timeSuffixTextId);
                textHorizontalAlignment = 64;
                textInitialAlignmentFlags = 1;
            } else if (score == 0) {
                textHorizontalAlignment = 64;
                textInitialAlignmentFlags = 1;
            }
            gfx.setColor(16777215);
            mainFont.drawString(gfx, timeText, textHorizontalAlignment, 23, 0, textInitialAlignmentFlags | 0x10);
        }
        if (score != 0) {
            if (score > 0) {
                scoreText = "???";
            } else {
                // A negative score shows its magnitude padded to three digits: -7 gives "007" and
                // -42 gives "042".
                scoreText = Math.abs(score) < 10 ? "00" + Math.abs(score) : (Math.abs(score) < 100 ? "0" + Math.abs(score) : "" + Math.abs(score));
            }

            hudSprite.paintFrame(gfx, 7, 111, 26, 0);
            gfx.setColor(16777215);
            mainFont.drawString(gfx, scoreText, 111, 23, 0, 24);
        }
    }
}
