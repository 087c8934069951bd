import java.util.Calendar;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Decompressor extends Canvas implements Runnable {
    public static boolean miniGameShown = false;
    public static int difficulty = 3;
    public static int maxNameLength = 21;
    public static int textId0603 = 393219;
    public static int textNotEnoughMoney = 393227;
    public static int textPlayedTooOften = 393229;
    public static int textId0622 = 393250;
    public static int textId08B9 = 524473;
    public static int textStatTooLow = 524476;
    public static int textStatBelowMinimum = 524480;
    public static int textId08CE = 524494;
    public static int textId0929 = 589865;
    public static int textId0930 = 589872;
    public static int textId0935 = 589877;
    public static int textId093A = 589882;
    public static int textId09A3 = 589987;
    public static final String[] dateFormats = {"%m/%D", "%D/%m", "%D.%m", "%D/%m", "%D/%m"};
    public static int lastKeyState;
    public static int keyState;
    public static int pressedKey;
    public static int[] scratchValues = new int[16];
    private static int[] slotValues = new int[5];
    public static int frameDelta = 0;
    private Graphics graphics;
    public static Random random = new Random();
    public static final boolean[] flagDefaults = {false, false, false, false, false, false, true, false, false, true, false,
            true, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, true, false, false, false};
    /**
     * The state stack holds at most 8 states, and stateDepth is the top index.
     */
    private static int[] stateStack = new int[8];
    private static int stateDepth = 0;
    public static byte[] stageThresholds = {0, 30, 65, 125};
    public static int[][][] frameData;
    public static String[] texts;
    public static byte[][] tableData;
    private static byte[] requiredStat;
    private static String[] statLabels;
    private static byte[] statOrder;
    private static String[] menuLabels;
    private static String[] softKeyLabels;
    private static byte[] keyMap;
    public static long animTimer;
    public static boolean paused;
    private static Image backgroundImage;
    private static Image overlayImage;
    private static boolean cursorEnabled;
    private static Sprite miniGameSprite;
    private static int cursorColumn;
    private static int[] colorTable;
    private static int cursorRow;
    public static byte[] playCounts;
    public static short[] gameDurations;
    public static short[] gameCosts;
    public static byte[] stat1Gain;
    public static byte[] stat0Gain;
    public static byte[] stat3Gain;
    public static byte[] stat2Gain;
    public static byte daysLeft;
    public static byte stage;
    private static boolean[] activeFlags = new boolean[8];
    private static boolean activityRunning;
    private static boolean dayEnded;
    private static boolean bonusShown;
    private static boolean redrawAll;
    public static boolean needsRepaint;
    public static boolean autoSave;
    public static boolean canGoOut;
    public static boolean timeAdvanced;
    public static boolean activityFinished;
    public static int nextScene;
    public static int nextSceneX;
    public static int nextSceneY;
    private static int speedFactor = 2;
    private static boolean messageVisible;
    private static boolean canAfford;
    private static boolean skipResult;
    private static boolean menuOpen;
    private static boolean restFinished;
    private static boolean started;
    private static boolean resultShown;
    private static boolean affordChecked;
    private static boolean messageSliding;
    private static boolean gainSoundPlayed;
    private static boolean screenDark;
    private static boolean firstFrame;
    private static boolean resultPending;
    private static boolean closePending;
    public static byte activity;
    private static byte panelOffset;
    private static byte statStep;
    private static short remainingTicks;
    private static short statTimer;
    private static short slideTimer;
    private static short blinkTimer;
    private static short statIndex;
    private static short resultLine;
    private static short[] statsBefore;
    private static short[] statDeltas;
    private static int startTime;
    private static int highlightedStat = -1;
    private static Sprite partnerSprite;
    private static long endTime;
    private static String message;
    private static Sprite friendSprite;
    private static byte[] deltaSteps;
    private static boolean repeatAllowed;
    public static boolean interrupted;
    public static boolean finished;
    public static boolean countingEnabled;
    public static boolean showHeader;
    public static short bonus;
    public static byte[] activityAnimLoops;
    public static byte[] activityAnims;
    public static byte[] partnerAnims;
    public static byte[] activityAnimStarts;
    private static Actor companion;
    private static boolean failSoundPlayed;
    private static Stack screenStack = new Stack<>();
    private static int menuSelection;
    /**
     * Per-day records, nine rows of 38, replaced with a fresh array when a day ends.
     */
    private static byte[][] dailyRecords = new byte[9][38];
    public static boolean sceneReady;
    public static boolean exitRequested;
    public static boolean withFriend;
    public static boolean freeActivity;
    public static Sprite[] sprites;
    public static byte[] activityParams;
    public static boolean sceneChangePending;
    public static Calendar calendar = Calendar.getInstance();
    public static long currentTime;
    private static Sprite font;
    private static short[] stats = new short[5];
    private static short money;
    private static byte[] itemUnlocked = new byte[9];
    public static byte selectedItem;

    // phase 0: update, 1: paint, 2: enter, 3: leave
    private final void handleActivity(int phase, int depth, int[] args) {
        if (phase == 0) {
            // The state below in the stack is updated first, so screens underneath keep running.
            // The rest of the update only acts when this state is on top (depth == stateDepth).
            callState(depth - 1, stateStack[depth - 1], 0, args);
            setActivityMode(true);
            // The clock only advances while the activity is really in progress. That means it is
            // affordable, not skipped, interrupted or closing, and not yet past endTime.
            if (!finished && canAfford && !skipResult && !interrupted && !closePending && currentTime < endTime) {
                switch (activity) {
                    // These activities run at half the clock speed. speedFactor also sets the
                    // blink period in the paint phase.
                    case 6:
                    case 12:
                    case 18:
                    case 20:
                    case 25:
                        speedFactor = 1;
                        break;
                    default:
                        speedFactor = 2;
                        break;
                }
                // The duration is split per 80: the whole part scales the third argument and the
                // remainder scales the fourth by 60/80. With duration 200 and speedFactor 2 that
                // gives 2*(200/80) = 4 and 2*(40*60)/80 = 60. Multiplying before dividing by 80
                // keeps the remainder from truncating to 0.
                advanceClock(0, 0, speedFactor * (gameDurations[activity] / 80), speedFactor * (gameDurations[activity] % 80 * 60) / 80);
            }
            if (depth == stateDepth) {
                if (!finished) {
                    activityRunning = true;
                    // Money is checked once per entry, because phase 2 clears affordChecked. A
                    // failed check sets finished, which routes later frames to the closing
                    // branches.
                    if (!affordChecked) {
                        canAfford = checkMoney();
                        affordChecked = true;
                    }
                    if (canAfford && !skipResult) {
                        switch (activity) {
                            case 0:
                                {
                                    // stageThresholds has four entries, so stage must be 0..3.
                                    byte threshold = stageThresholds[stage];
                                    byte stat = requiredStat[selectedItem];
                                    // The selected item is blocked only when it is the one this
                                    // activity points at, it is unlocked, and its required stat is
                                    // below the stage threshold.
                                    if (activityParams[2] == selectedItem && stats[stat] < threshold && itemUnlocked[selectedItem] == 1) {
                                        // Text ids are offset by the stat index, so the messages
                                        // for each stat follow each other.
                                        showMessage(textStatTooLow + stat, 0);
                                        showPopup();
                                        return;
                                    }
                                    menuSelection = activityParams[2];
                                    changeState(12, args);
                                    return;
                                }
                            case 1:
                                nextScene = activityParams[3];
                                // The & 0xff turns signed bytes into coordinates 0..255.
                                nextSceneX = activityParams[4] & 0xff;
                                nextSceneY = activityParams[5] & 0xff;
                                sceneChangePending = true;
                                finished = true;
                                sceneReady = false;
                                return;
                            case 2:
                                {
                                    int animStart = 3;
                                    int animLoops = 1;
                                    if (withFriend) {
                                        animStart = 1;
                                        animLoops = 12;
                                    }
                                    if (!playAnimation(-1, animStart, animLoops)) {
                                        if (!restFinished) {
                                            timeAdvanced = true;
                                            if (withFriend && remainingTicks == 72) {
                                                screenDark = true;
                                            }
                                            // Each frame of rest skips time until 720 minutes is
                                            // reached. 720 is 12*60, matching the setTime(12, 0)
                                            // that clamps an overshoot.
                                            skipTime(0, 0, 9);
                                            if (getTimeField(0L, 11) * 60 + getTimeField(0L, 12) >= 720) {
                                                setTime((short) 12, (short) 0);
                                                endActivity();
                                                message = "";
                                                dayEnded = true;
                                                screenDark = false;
                                                Actor.passedDawn = false;
                                                autoSave = true;
                                                canGoOut = true;
                                                refreshStatus();
                                                // The day ends: daily records are replaced with
                                                // empty ones, one day is used up, and state 27
                                                // follows.
                                                dailyRecords = new byte[9][38];
                                                daysLeft--;
                                                Actor currentActor = Actor.actors[Actor.current];
                                                Actor.morningFlag = false;
                                                changeState(27, new int[]{1, 0});
                                            }
                                            return;
                                        }
                                        if (withFriend && remainingTicks == 72) {
                                            screenDark = true;
                                        }
                                        if (currentTime >= endTime) {
                                            endActivity();
                                            screenDark = false;
                                            message = "";
                                            return;
                                        }
                                    }
                                    return;
                                }
                            case 3:
                            case 7:
                            case 9:
                            case 10:
                            case 11:
                            case 14:
                            case 16:
                            case 18:
                            case 20:
                            case 21:
                            case 25:
                                break;
                            case 4:
                            case 5:
                            case 15:
                            case 19:
                                {
                                    // These activities clear canGoOut and then fall through to the
                                    // shared end check below.
                                    canGoOut = false;
                                    Actor currentActor = Actor.actors[Actor.current];
                                    Actor.wantsToPlay = false;
                                    break;
                                }
                            case 6:
                                if (!isAnimating()) {
                                    // remainingTicks starts at 80 on entry, so as it falls the
                                    // partner animations run at 72, 64, 18 and 10.
                                    switch (remainingTicks) {
                                        case 10:
                                            {
                                                partnerSprite.setAnimation(0);
                                                Actor.actors[Actor.current].sprite.setFlag(1, false);
                                                int animation = 1;
                                                if (!Actor.actors[Actor.current].hasFlag(16)) {
                                                    // The current actor uses animation 4 instead of 1
                                                    // when it lacks flag 16.
                                                    animation += 3;
                                                }
                                                Actor.actors[Actor.current].sprite.setAnimation(animation);
                                                return;
                                            }
                                        case 18:
                                            partnerSprite.setAnimation(3);
                                            return;
                                        case 64:
                                            partnerSprite.setAnimation(2);
                                            return;
                                        case 72:
                                            partnerSprite.setAnimation(1);
                                            Actor.actors[Actor.current].sprite.setFlag(1, true);
                                            return;
                                        default:
                                            if (remainingTicks <= 0) {
                                                endActivity();
                                            }
                                            return;
                                    }
                                }
                                return;
                            case 8:
                                if (isAnimating()) {
                                    if (activity == 8) {
                                        Actor.actors[Actor.current].sprite.setFlag(1, true);
                                    }
                                    started = true;
                                    message = "";
                                    cursorColumn = 0;
                                    cursorRow = 0;
                                    menuOpen = false;
                                    playCounts[activity]++;
                                    miniGameSprite.x = 50;
                                    miniGameSprite.y = 137;
                                    miniGameSprite.setAnimation(7);
                                }
                                return;
                            case 12:
                                if (!isAnimating()) {
                                    resultShown = true;
                                    // Reactions fire at 72 and 18, mirroring the milestones of
                                    // other activities.
                                    if (remainingTicks == 72) {
                                        showReaction(true);
                                    } else if (remainingTicks == 18) {
                                        showReaction(false);
                                    }
                                    if (currentTime >= endTime) {
                                        endActivity();
                                    }
                                    return;
                                }
                                if (!withFriend) {
                                    resultShown = true;
                                }
                                return;
                            case 13:
                                if (!eventTriggered(0) && eventAvailable()) {
                                    changeState(19, args);
                                }
                                return;
                            case 17:
                                if (!eventTriggered(1)) {
                                    int anyLow = 0;
                                    // All four stats must be at least 45. Each low stat queues its
                                    // own message before the single popup.
                                    for (int stat = 0; stat < 4; stat++) {
                                        if (stats[stat] < 45) {
                                            showMessage(textStatBelowMinimum + stat, 0);
                                            anyLow = 1;
                                        }
                                    }
                                    if (anyLow != 0) {
                                        showPopup();
                                        return;
                                    }
                                    if (eventAvailable()) {
                                        changeState(20, args);
                                        return;
                                    }
                                }
                                return;
                            case 22:
                                if (!isAnimating()) {
                                    switch (remainingTicks) {
                                        case 8:
                                            partnerSprite.setAnimation(0);
                                            Actor.actors[Actor.current].sprite.setFlag(1, false);
                                            return;
                                        case 72:
                                            partnerSprite.setAnimation(1);
                                            Actor.actors[Actor.current].sprite.setFlag(1, true);
                                            return;
                                        default:
                                            if (remainingTicks <= 0) {
                                                endActivity();
                                            }
                                            return;
                                    }
                                }
                                return;
                            case 23:
                                if (!isAnimating() && remainingTicks == 44) {
                                    Actor.actors[Actor.current].sprite.setAnimation(12);
                                    byte partnerAnimation = partnerAnims[activity];
                                    if (partnerAnimation != -1) {
                                        partnerSprite.setAnimation(partnerAnimation);
                                    }
                                }
                                if (currentTime >= endTime) {
                                    endActivity();
                                }
                                return;
                            case 24:
                                if (!eventTriggered(2) && eventAvailable()) {
                                    changeState(21, args);
                                }
                                return;
                            case 26:
                            case 27:
                                if (!isAnimating()) {
                                    // Activity 27 uses partner animations 2 and 3, and activity 26
                                    // uses 0 and 1, switching at 72 and 50.
                                    if (remainingTicks == 72) {
                                        Actor.actors[Actor.current].sprite.setFlag(1, true);
                                        if (withFriend) {
                                            friendSprite.setFlag(1, true);
                                        }
                                        partnerSprite.setAnimation(activity == 27 ? 2 : 0);
                                        return;
                                    }
                                    if (remainingTicks == 50) {
                                        partnerSprite.setAnimation(activity == 27 ? 3 : 1);
                                        return;
                                    }
                                    if (currentTime >= endTime) {
                                        Actor.actors[Actor.current].sprite.setFlag(1, false);
                                        if (withFriend) {
                                            friendSprite.setFlag(1, false);
                                        }
                                        endActivity();
                                    }
                                    return;
                                }
                                resultShown = true;
                                return;
                            case 28:
                                exitRequested = true;
                                finished = true;
                                return;
                            default:
                                return;
                        }
                        // This is the shared end for activities that broke out of the switch. They
                        // finish only after their animation stops and the clock passes endTime.
                        if (!isAnimating() && currentTime >= endTime) {
                            endActivity();
                        }
                    }
                } else if (closePending) {
                    endActivity();
                    message = "";
                    closePending = false;
                } else if (!messageVisible) {
                    if (pendingEvent(0) != -1) {
                        menuSelection = 0;
                        changeState(12, args);
                        return;
                    }
                    leaveActivity(true);
                }
            }
        } else if (phase == 1) {
            callState(depth - 1, stateStack[depth - 1], 1, args);
            if (screenDark) {
                // -16777216 is opaque black (0xFF000000), filling the whole 128x160 area.
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 128, 160);
                font.drawString(graphics, ". . .", 56, 80, 0, 20);
            } else if (started) {
                blinkTimer -= frameDelta;
                if (blinkTimer <= 0) {
                    // The blink period depends on speedFactor: 14000/(30*2) = 233 at factor 2, and
                    // 14000/30 = 466 at factor 1.
                    blinkTimer = (short) (14000 / (30 * speedFactor));
                    Actor.actors[Actor.current].sprite.nextFrame();
                }
                if (withFriend) {
                    friendSprite.nextFrame();
                    friendSprite.draw(graphics);
                    if (activity == 11) {
                        for (byte index = 0; index < sprites.length; index++) {
                            if (sprites[index].type == 23) {
                                sprites[index].draw(graphics);
                            }
                        }
                    }
                }
                if (activity == 3) {
                    for (byte index = 0; index < sprites.length; index++) {
                        if (sprites[index].type == 11) {
                            sprites[index].draw(graphics);
                            break;
                        }
                    }
                }
            }
            if (depth == stateDepth) {
                switch (activity) {
                    case 8:
                        miniGameShown = true;
                        drawMiniGameScreen(menuOpen, !menuOpen);
                        drawMiniGame();
                        // keyState & ~lastKeyState: keys pressed since the last frame
                        if (!menuOpen) {
                            updateMiniGame();
                            // The menu opens on a new press in 0x8000 or 0x20. Bits 0x100380 open
                            // it only in column 2 with the cursor enabled. Otherwise a new press
                            // in 0x4000 triggers the mini game action.
                            if ((keyState & ~lastKeyState & 0x8000) == 0 && (keyState & ~lastKeyState & 0x20) == 0
                                    && ((keyState & ~lastKeyState & 0x100380) == 0 || cursorColumn != 2 || !cursorEnabled)) {
                                if ((keyState & ~lastKeyState & 0x4000) != 0) {
                                    miniGameAction();
                                }
                            } else {
                                menuOpen = true;
                            }
                        } else {
                            updateMenu();
                            if ((keyState & ~lastKeyState & 0x4000) != 0) {
                                menuOpen = false;
                            } else if ((keyState & ~lastKeyState & 0x208020) != 0) {
                                miniGameAction();
                            } else if ((keyState & ~lastKeyState & 0x8000) != 0 && menuOpen || (keyState & ~lastKeyState & 0x2000e) != 0 && cursorRow == 0 && cursorEnabled) {
                                menuOpen = false;
                            }
                        }
                        // The mini game sprite advances one frame each time 100 units of
                        // frameDelta have passed.
                        animTimer -= (long) frameDelta;
                        if (animTimer <= 0L) {
                            miniGameSprite.nextFrame();
                            animTimer = 100L;
                        }
                        needsRepaint = true;
                        break;
                    default:
                        break;
                }
                if (messageVisible) {
                    // The panel starts sliding out only when both hold. First, a key was newly
                    // pressed, or there is no message, or the activity is free. Second, stat
                    // counting is done (statIndex 4), or there was nothing to count. message is
                    // compared with == against the "" literal, so it must be set to that literal
                    // to count as empty.
                    if (((keyState & ~lastKeyState) != 0 || message == "" || freeActivity) && (statIndex == 4 || !canAfford || skipResult || message == "" || freeActivity)) {
                        messageSliding = false;
                        slideTimer = 100;
                    }
                    // the message panel slides in, stays, then slides out
                    if (messageSliding) {
                        slideTimer -= frameDelta;
                        if (slideTimer <= 0) {
                            // The panel moves in steps of 14, capped at 27, so panelOffset goes 0,
                            // 14, 27. It is drawn at y = -27 + offset, which is -27, -13 and then
                            // 0. The text appears only once the panel is fully in.
                            panelOffset = (byte) Math.min(panelOffset + 14, 27);
                            slideTimer = 100;
                        }
                        drawMessagePanel(-27 + panelOffset);
                        if (panelOffset >= 27) {
                            drawMessage();
                        }
                    } else if (panelOffset > 0) {
                        slideTimer -= frameDelta;
                        if (slideTimer <= 0) {
                            // Sliding out goes 27, 13, -1. The branch stops once panelOffset is no
                            // longer above 0, and messageVisible is then cleared.
                            panelOffset -= 14;
                            slideTimer = 100;
                        }
                        drawMessagePanel(-27 + panelOffset);
                    } else {
                        messageVisible = false;
                    }
                }
            }
        } else if (phase == 2) {
            // Entry resets all per-activity flags and timers. Stale values from the last activity
            // would otherwise skip or repeat steps.
            countingEnabled = true;
            messageSliding = true;
            showHeader = true;
            finished = false;
            restFinished = false;
            gainSoundPlayed = false;
            affordChecked = false;
            skipResult = false;
            interrupted = false;
            closePending = false;
            cursorColumn = 0;
            cursorRow = 0;
            resultLine = 0;
            statIndex = 0;
            firstFrame = true;
            resultPending = true;
            remainingTicks = 80;
            animTimer = 100L;
            slideTimer = 100;
            statTimer = 100;
            endTime = 0L;
            statStep = 0;
            bonus = 0;
            message = "";
            // This uses the speedFactor left by the last update. That update only sets it while an
            // activity is running.
            blinkTimer = (short) (14000 / (30 * speedFactor));
            // Only the first four stats are snapshotted and counted, although stats holds five.
            statsBefore = new short[4];
            statDeltas = new short[4];
            for (byte stat = 0; stat < 4; stat++) {
                statsBefore[stat] = stats[stat];
            }
            activity = activityParams[0];
            // A partner comes from activityParams[2] only when activityParams[1] is 1. Activity 3
            // instead uses the first sprite of type 11.
            if (activityParams[1] == 1) {
                partnerSprite = sprites[activityParams[2]];
            }
            if (activity == 3) {
                for (byte index = 0; index < sprites.length; index++) {
                    if (sprites[index].type == 11) {
                        partnerSprite = sprites[index];
                        break;
                    }
                }
            }
            if (activity == 3 || activity == 27) {
                // Math.abs of nextInt() % 2 is 0 or 1. The coin decides whether activities 3 and
                // 27 raise stat 3 or stat 2. It writes the shared gain tables, so the choice stays
                // until the next entry.
                if ((byte) Math.abs(random.nextInt() % 2) == 0) {
                    stat3Gain[3] = 5;
                    stat2Gain[3] = 0;
                    stat3Gain[27] = 9;
                    stat2Gain[27] = 0;
                } else {
                    stat3Gain[3] = 0;
                    stat2Gain[3] = 6;
                    stat3Gain[27] = 0;
                    stat2Gain[27] = 8;
                }
            }
            bonusShown = false;
            needsRepaint = true;
            redrawAll = true;
            repeatAllowed = false;
            startTime = minutesOfDay();
            failSoundPlayed = false;
        } else if (phase == 3) {
            // Leaving before finishing cancels the activity, so partial runs are undone through
            // cancelActivity.
            if (!finished) {
                cancelActivity();
            }
            Actor.actors[Actor.current].setBusy(false);
            activityRunning = false;
            Actor.actors[Actor.current].sprite.setFlag(1, false);
            setActivityMode(false);
            partnerSprite = null;
            statsBefore = null;
            Actor.actors[Actor.current].refresh();
            needsRepaint = false;
            timeAdvanced = false;
            if (withFriend) {
                // The companion keeps flag 256 after a joint activity, except after activity 2
                // where it is cleared again. freeActivity is kept only for activity 0.
                companion.setFlag(256, true);
                withFriend = false;
                if (activity != 0) {
                    freeActivity = false;
                }
                if (activity == 2) {
                    companion.setFlag(256, false);
                }
                companion = null;
            }
            endTime = minutesOfDay();
            // The dawn flag is set only when the activity started before minute 360 (6*60) and
            // ended at or after it. A start of 0 and activity 2 never count.
            if (endTime >= 360L && startTime < 360 && startTime != 0 && activity != 2) {
                Actor.passedDawn = true;
            } else {
                Actor.passedDawn = false;
            }
            saveState();
            activityFinished = true;
        }
    }

    /**
     * This runs every time the message is drawn, so resultLine is reset on each call. Returning
     * false stops drawMessage from counting stats.
     */
    public boolean prepareResults() {
        resultLine = 0;
        if (activity == 19 && playCounts[activity] >= 2) {
            Actor currentActor = Actor.actors[Actor.current];
            Actor.bored = true;
        }
        // A fourth or later play is refused unless repeatAllowed is set. statIndex 4 makes
        // countStats treat counting as already done.
        if (playCounts[activity] > 2 && !repeatAllowed) {
            message = getText(textPlayedTooOften);
            statIndex = 4;
            return false;
        }
        if (freeActivity) {
            return false;
        }
        int shownStat1 = 0;
        int shownStat0 = 0;
        int shownStat3 = 0;
        int shownStat2 = 0;
        // The deltaSteps order decides the display order. For each step the first matching stat
        // with a nonzero gain for this activity is shown, and the break limits it to one stat per
        // step. Each stat is shown at most once, checked in the order 1, 0, 3, 2.
        for (byte step = 0; step < 4; step++) {
            for (byte stat = 0; stat < 4; stat++) {
                if (statDeltas[stat] == deltaSteps[step]) {
                    if (stat1Gain[activity] != 0 && stat == 1 && shownStat1 == 0) {
                        showStatChange(statLabels[1], 1);
                        shownStat1 = 1;
                        break;
                    }
                    if (stat0Gain[activity] != 0 && stat == 0 && shownStat0 == 0) {
                        showStatChange(statLabels[0], 0);
                        shownStat0 = 1;
                        break;
                    }
                    if (stat3Gain[activity] != 0 && stat == 3 && shownStat3 == 0) {
                        showStatChange(statLabels[3], 3);
                        shownStat3 = 1;
                        break;
                    }
                    if (stat2Gain[activity] != 0 && stat == 2 && shownStat2 == 0) {
                        showStatChange(statLabels[2], 2);
                        shownStat2 = 1;
                        break;
                    }
                }
            }
        }
        return true;
    }

    public void drawMessage() {
        if (message == "") {
            return;
        }
        drawBox(7, 60, 114, 36, 18568, 6724044);
        font.drawWrapped(graphics, message, 64, 64, 110, 50, 9, 1);
        if (canAfford && !skipResult) {
            // Results are applied once per entry, although the message is drawn every frame.
            if (resultPending) {
                applyResults();
                resultPending = false;
            }
            if (prepareResults()) {
                countStats();
            }
            font.drawString(graphics, softKeyLabels[0], 126, 158, 0, 24);
            return;
        }
        // The failure sound plays only once per entry.
        if (!failSoundPlayed) {
            playSound(29, true);
            failSoundPlayed = true;
        }
    }

    // moves the shown stats one step at a time towards their new values
    public void countStats() {
        statTimer -= frameDelta;
        // -10 clears the highlight unless stepStat sets it again in this call.
        highlightedStat = -10;
        if (statIndex == 4) {
            return;
        }
        short target = statDeltas[statIndex];
        if (statTimer <= 0) {
            if (statStep < target && countingEnabled) {
                stepStat(1);
            } else if (statStep > target && countingEnabled) {
                stepStat(-1);
            } else if (statIndex < 4) {
                statIndex++;
                statStep = 0;
            }
            statTimer = 100;
        }
    }

    public void stepStat(int amount) {
        setStat(statIndex, stats[statIndex] + amount);
        statStep += amount;
        highlightedStat = statIndex;
        // The gain sound plays once per activity, on the first upward step. Its id is the stat
        // index plus one.
        if (!gainSoundPlayed && amount > 0) {
            playSound(statIndex + 1, true);
            gainSoundPlayed = true;
        }
    }

    public boolean checkMoney() {
        if (freeActivity) {
            return true;
        }
        short cost = gameCosts[activity];
        // Costs are added, so a negative cost charges money. With money 50 and cost -80 the sum is
        // -30 and the activity is refused. The short values are added as int, so the sum cannot
        // wrap.
        if (money + cost < 0) {
            message = getText(textNotEnoughMoney);
            finished = true;
            messageVisible = true;
            return false;
        }
        return true;
    }

    /**
     * True while the activity's own animation is still playing, using the per-activity start, loop
     * and animation tables.
     */
    public boolean isAnimating() {
        return playAnimation(activityAnims[activity], activityAnimStarts[activity], activityAnimLoops[activity]);
    }
}
