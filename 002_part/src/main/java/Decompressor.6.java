import java.util.Calendar;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Nearly all state is static and shared through instance. The methods here drive one timed action:
 * onKeyPress starts it, applyAction or skipAction scores it, and refreshPanels restores the base
 * pose.
 */
public final class Decompressor extends Canvas implements Runnable
{
    public static boolean compactLayout = false;
    public static Decompressor instance;
    public static int difficulty3 = 3;
    public static int actionConfirm = 0x10005;
    public static int keyUpMask = 0x60003;
    public static int dateTextId = 0x60008;
    public static int failTextId = 0x6000c;
    public static int actionMenuId = 0x60011;
    public static int flagA = 0x60022;
    public static int pointsIndex = 0x800ce;
    public static int mapIdV = 0x90011;
    public static int clearKeyMask = 0x900a3;
    public static final String dateFormats[] = {
        "%m/%D", "%D/%m", "%D.%m", "%D/%m", "%D/%m"
    };
    private Player player = null;
    public static int counter;
    private static long crcTable[];
    private static int dialValues[] = new int[5];
    private Graphics graphics;
    public static Random random = new Random();
    public static final boolean enabledItems[] = {
        false, false, false, false, false, false, true, false, false, true, 
        false, true, false, false, false, false, false, false, false, false, 
        false, false, false, false, false, false, false, false, false, false, 
        false, false, false, false, false, true, false, false, false
    };
    public static final boolean actionAllowed[] = {
        true, false, true, false, false, false, true, false, false, false, 
        false, true, true, false, false, false, false, false, false, true, 
        true, true, true, false, false, false, false, false, false, true, 
        false, false, false, false, false, true, false, false, false
    };
    private static int stateStack2[] = new int[8];
    private static int stackTop = 0;
    public static int boardGrid[][][];
    public static String actionNames[];
    public static byte bufferBytes[];
    private static byte cardFrames[];
    private static int menuIndex;
    private static Image backgroundImage;
    private static Sprite iconRenderer;
    private static Sprite idleState;
    public static byte actionCounts[];
    public static short entryCodes[];
    public static short costShorts[];
    public static byte entryKinds[];
    public static byte entryFlagsA[];
    public static byte buffer[];
    public static byte entryFlagsC[];
    public static short entryPointsA[][];
    public static short entryPointsB[][];
    private static boolean blinkActive;
    private static int blinkTimer2;
    private static int blinkRemaining;
    private static boolean busy2;
    private static boolean failed;
    private static boolean forcedExit;
    private static boolean actionPending;
    private static boolean rollback;
    private static boolean facingRight;
    public static byte currentAction;
    private static short actionTimer;
    private static short lineOffset;
    private static short deltas[];
    private static int minuteOfDay;
    private static int savedX2;
    private static int savedY2;
    private static Sprite actionPanel;
    private static long elapsedTicks2;
    private static String messageText;
    private static Sprite secondaryActor;
    private static byte keyMap[];
    private static boolean initDone;
    public static boolean flagAo;
    public static boolean canNavigate;
    public static boolean active;
    public static short savedScore;
    public static byte actionHooks[];
    private static byte nonZeroCount;
    private static Fonts focusActor;
    private static Stack stateStack = new Stack();
    private static String menuLabels2[];
    private static int stackPositions[] = new int[4];
    private static int targetSlot;
    private static int cooldown;
    public static boolean doubleMode;
    public static boolean flagI;
    public static boolean finishPending;
    public static Sprite actors2[];
    public static int currentEvent;
    public static Calendar calendar = Calendar.getInstance();
    private static Sprite textPanel;
    private static short stockCounts[] = new short[5];
    private static short fundsPeak[] = new short[5];
    private static short score2;
    private static byte costMultiplier = 1;
    private static byte doneFlagsB[] = new byte[4];
    private static byte currentSlot;

    public boolean onKeyPress(int key, int j, int k)
    {
        // An action starts only when actionTimer is exactly 80. Any other value just counts the
        // timer down and returns false, so later calls never restart it.
        if(actionTimer == 80)
        {
            // A key of -1 leaves the action panel untouched, which undoLastAction relies on.
            if(key != -1)
            {
                if(actionPanel.spriteData == null)
                    actionPanel.reload();
                if(currentAction == 27)
                    actionPanel.setFlag(32, true);
                actionPanel.setSequence(key);
            }
            Fonts.instances[Fonts.activeIndex].setFormat(j);
            Fonts.instances[Fonts.activeIndex].current.posX = entryPointsA[currentAction][0];
            Fonts.instances[Fonts.activeIndex].current.posY = entryPointsA[currentAction][1];
            // Every actor is placed 10 below its entry point, and 13 further when currentEvent is
            // 1; the three placements must stay in step.
            Fonts.instances[Fonts.activeIndex].current.posY += 10;
            if(currentEvent == 1)
                Fonts.instances[Fonts.activeIndex].current.posY += 13;
            // The base position is saved before it is overwritten with the entry point, and
            // refreshPanels restores it, so this save must come first.
            savedX2 = Fonts.instances[Fonts.activeIndex].baseX;
            savedY2 = Fonts.instances[Fonts.activeIndex].baseY;
            Fonts.instances[Fonts.activeIndex].baseX = entryPointsA[currentAction][0];
            Fonts.instances[Fonts.activeIndex].baseY = entryPointsA[currentAction][1];
            if(currentAction == 17)
                Fonts.instances[Fonts.activeIndex].current.setFlag(32, true);
            Fonts.instances[Fonts.activeIndex].baseY += 10;
            if(currentEvent == 1)
                Fonts.instances[Fonts.activeIndex].baseY += 13;
            if(currentAction == 14)
                notifyPanels(true);
            // When j is 2, sequences for actors without flag 16 sit 3 higher. This matches
            // applyOffset's choice of 1 or 4.
            if(!Fonts.instances[Fonts.activeIndex].hasFlag(16) && j == 2)
                k += 3;
            Fonts.instances[Fonts.activeIndex].current.setSequence(k);
            actionPending = true;
            elapsedTicks2 = offsetTime(0, 0, entryCodes[currentAction]);
            // The bounds are exclusive: 721 to 1438 trigger this, while 720 and 1439 do not.
            if(minuteOfDay < 1439 && minuteOfDay > 720 && currentAction == 2)
                forcedExit = true;
            // Moving the timer off 80 sends every later call into the countdown branch.
            actionTimer--;
            Fonts.instances[Fonts.activeIndex].current.setFlag(1, false);
            if(doubleMode)
            {
                if(Fonts.instances[Fonts.activeIndex].current == Fonts.instances[Fonts.activeIndex].primaryPose)
                {
                    secondaryActor = new Sprite();
                    secondaryActor.load(15588, null, null, null, focusActor.variant);
                } else
                if(Fonts.instances[Fonts.activeIndex].current == Fonts.instances[Fonts.activeIndex].secondaryPose)
                {
                    int colors[] = {
                        focusActor.hasFlag(16) ? 0x208388 : 0x208b4c, 0x407550, 0x205d14
                    };
                    secondaryActor = new Sprite();
                    secondaryActor.load(16300, colors, null, null, focusActor.variant);
                } else
                {
                    secondaryActor = focusActor.createSprite();
                }
                secondaryActor.setFlag(1, false);
                secondaryActor.posX = entryPointsB[currentAction][0];
                secondaryActor.posY = entryPointsB[currentAction][1];
                secondaryActor.posY += 10;
                if(currentEvent == 1)
                    secondaryActor.posY += 13;
                switch(currentAction)
                {
                case 4:
                case 5:
                case 11:
                case 15:
                case 16:
                case 18:
                    secondaryActor.setFlag(32, true);
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 12:
                case 13:
                case 14:
                case 17:
                default:
                    break;
                }
                if(currentAction == 2)
                {
                    Fonts.instances[Fonts.activeIndex].current.posX += 2;
                    Fonts.instances[Fonts.activeIndex].current.posY -= 6;
                }
                // k already carries the +3 added for the primary actor; this removes or re-adds it
                // so the secondary's sequence follows its own flag 16. Example: primary without
                // the flag, focus with it, k goes 5 to 8 to 5.
                if(focusActor.hasFlag(16) && !Fonts.instances[Fonts.activeIndex].hasFlag(16) && j == 2)
                    k -= 3;
                else
                if(!focusActor.hasFlag(16) && Fonts.instances[Fonts.activeIndex].hasFlag(16) && j == 2)
                    k += 3;
                if(currentAction == 3)
                    secondaryActor.setSequence(7);
                else
                    secondaryActor.setSequence(k);
                if(focusActor.getEvent() == currentEvent)
                    focusActor.current.setFlag(1, true);
            }
            switch(currentAction)
            {
            case 2:
                playSound(28, true);
                break;

            case 3:
                playSound(5, true);
                break;

            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 21:
            case 22:
            case 23:
            case 24:
            default:
                break;

            case 18:
            case 20:
                // secondaryActor is only assigned in doubleMode, so it can be null here.
                if(secondaryActor != null)
                {
                    secondaryActor.setFlag(32, true);
                    secondaryActor.posX += 15;
                }
                playSound(6, true);
                break;

            case 25:
                playSound(27, true);
                break;
            }
            return true;
        } else
        {
            actionTimer--;
            return false;
        }
    }

    /**
     * Expects onKeyPress to have started the action. In doubleMode secondaryActor is released
     * without a null check, so it must already be set.
     */
    public final void applyAction()
    {
        flagAo = true;
        refreshPanels();
        busy2 = true;
        actionPending = false;
        rollback = false;
        finishPending = false;
        messageText = " ";
        actionCounts[currentAction]++;
        if(!flagI && !facingRight)
        {
            // Scoring is skipped when flagI or facingRight is set. Otherwise the cost is doubled
            // in doubleMode and the total is capped at 9999; for example, a cost of 40 in
            // doubleMode adds 80.
            score2 += (doubleMode ? 2 : 1) * costShorts[currentAction];
            if(score2 > 9999)
                score2 = 9999;
        }
        if(currentAction == 13 || currentAction == 17 || currentAction == 24)
        {
            if(!canNavigate)
            {
                messageText = getString(dateTextId);
                savedScore = 0;
            }
            initDone = true;
        }
        if(currentAction == 14)
            notifyPanels(false);
        blinkActive = true;
        blinkTimer2 = 50;
        blinkRemaining = 2000;
        if(doubleMode)
        {
            secondaryActor.release();
            secondaryActor = null;
            if(focusActor.getEvent() == currentEvent)
                focusActor.current.setFlag(1, false);
        }
    }

    /**
     * Returns true and sets the failure message only when doneFlagsB[i] is 0; i must be 0 to 3.
     */
    public boolean tryUnlock(int i)
    {
        if(doneFlagsB[i] == 0)
        {
            flagAo = true;
            busy2 = true;
            messageText = getString(failTextId);
            failed = true;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * The first call at timer 80 only consumes the start tick. Later calls credit savedScore,
     * which holds the last unscaled total left by gainScore.
     */
    public boolean skipAction()
    {
        if(actionTimer == 80)
        {
            actionTimer--;
            return true;
        }
        flagAo = true;
        busy2 = true;
        messageText = "";
        actionCounts[currentAction]++;
        score2 += savedScore;
        if(score2 > 9999)
            score2 = 9999;
        if(active)
            setDate(0, entryCodes[currentAction] / 60, entryCodes[currentAction] % 60);
        busy2 = false;
        return false;
    }

    public void applyMove(boolean enabled)
    {
        Fonts.instances[Fonts.activeIndex].current.setFlag(1, enabled);
        if(doubleMode)
            secondaryActor.setFlag(1, enabled);
        if(enabled)
        {
            actionPanel.setSequence(2);
        } else
        {
            // Returning to idle picks sequence 1 or 4 by flag 16, for both actors.
            applyOffset(Fonts.instances[Fonts.activeIndex], Fonts.instances[Fonts.activeIndex].current);
            if(doubleMode)
                applyOffset(focusActor, secondaryActor);
            actionPanel.setSequence(1);
        }
    }

    public void applyOffset(Fonts fonts, Sprite sprite)
    {
        int j = 1;
        if(!fonts.hasFlag(16))
            j += 3;
        sprite.setSequence(j);
    }

    public void resetState()
    {
        // Zeroing actionTimer stops onKeyPress from starting an action until the timer is set back
        // to 80.
        Fonts.instances[Fonts.activeIndex].current = Fonts.instances[Fonts.activeIndex].baseSprite = idleState;
        actionTimer = 0;
        flagAo = true;
        busy2 = true;
        Fonts.instances[Fonts.activeIndex].current.setFlag(1, false);
        Fonts.instances[Fonts.activeIndex].setFormat(0);
        exportSelection();
        Fonts.instances[Fonts.activeIndex].overlaySprite.load(13268, Fonts.overlayColors, null, Fonts.frameData, 0);
        refreshPanels();
    }

    public void loadDeltas()
    {
        // The calls run in slot order 1, 0, 3, 2, so savedScore ends up holding slot 2's unscaled
        // total.
        deltas[1] = gainScore(entryKinds[currentAction], 1);
        deltas[0] = gainScore(entryFlagsA[currentAction], 0);
        deltas[3] = gainScore(buffer[currentAction], 3);
        deltas[2] = gainScore(entryFlagsC[currentAction], 2);
        keyMap = new byte[4];
        nonZeroCount = 0;
        // copy the deltas and keep them sorted in descending order
        label0:
        for(byte slot = 0; slot < 4; slot++)
        {
            // Only the values are kept, narrowed to byte; after sorting, keyMap no longer tells
            // which stat a value came from.
            keyMap[slot] = (byte)deltas[slot];
            if(keyMap[slot] != 0)
                nonZeroCount++;
            byte idx = 0;
            do
            {
                if(idx >= slot)
                    continue label0;
                if(keyMap[idx] < keyMap[slot])
                {
                    byte tmp = keyMap[idx];
                    keyMap[idx] = keyMap[slot];
                    keyMap[slot] = tmp;
                }
                idx++;
            } while(true);
        }

    }

    /**
     * Each positive unit adds 2 while stockCounts[i] plus the running total is below fundsPeak[i],
     * then 1. Example: stock 8, peak 10, amount 3 gives 2 + 1 + 1 = 4. Negative amounts pass
     * through unchanged, and zero gives 0.
     */
    public short gainScore(byte amount, int i)
    {
        short total = 0;
        savedScore = total;
        if(amount > 0)
        {
            int idx = 0;
            do
            {
                if(idx >= amount)
                    break;
                int j = 2;
                if(stockCounts[i] + total >= fundsPeak[i])
                    j = 1;
                total += j;
                idx++;
                savedScore = total;
            } while(true);
        } else
        if(amount < 0)
            total += amount;
        savedScore = total;
        if(!flagI)
            total = (short)(savedScore * (doubleMode ? 2 : 1) * costMultiplier);
        else
            total = 0;
        return total;
    }

    public void drawStat(String s, int i)
    {
        iconRenderer.paintFrame(graphics, i + 2, 27, 77 + lineOffset, 0);
        if(!canNavigate)
            s = (new StringBuffer()).append(s).append(": + 0").toString();
        else
            s = (new StringBuffer()).append(s).append(deltas[i] <= 0 ? ": - " : ": + ").append(Math.abs(deltas[i])).toString();
        textPanel.drawText(graphics, s, 42, (77 + lineOffset) - 2, 12, 4);
        // Each call moves the next row down 15 pixels; lineOffset is only ever increased here.
        lineOffset += 15;
    }

    public void undoLastAction()
    {
        // onKeyPress moves the actor to the entry point, so the position is saved and put back to
        // change only the pose.
        int i = Fonts.instances[Fonts.activeIndex].current.posX;
        int j = Fonts.instances[Fonts.activeIndex].current.posY;
        onKeyPress(-1, 1, 22);
        Fonts.instances[Fonts.activeIndex].current.setPosition(i, j);
        targetSlot = 0;
        cooldown = currentSlot;
        instance.openScreen(12);
        facingRight = true;
    }

    public void refreshPanels()
    {
        // Skipped while 13 is on top of stateStack2; a hook of -1 means no panel sequence.
        if(stateStack2[stackTop] != 13)
        {
            byte hook = actionHooks[currentAction];
            if(hook != -1)
                actionPanel.setSequence(hook);
        }
        Fonts.instances[Fonts.activeIndex].current.setFlag(1, false);
        Fonts.instances[Fonts.activeIndex].current.setFlag(32, false);
        Fonts.instances[Fonts.activeIndex].setFormat(0);
        Fonts.instances[Fonts.activeIndex].baseSprite.load(16548, Fonts.baseColors, null, Fonts.frameData, 0);
        Fonts.instances[Fonts.activeIndex].baseSprite.setMode(Fonts.defaultMode);
        Fonts.instances[Fonts.activeIndex].baseX = savedX2;
        Fonts.instances[Fonts.activeIndex].baseY = savedY2;
    }

    public static void notifyPanels(boolean enabled)
    {
        for(byte idx = 0; idx < actors2.length; idx++)
            if(actors2[idx].currentIndex == 52)
                actors2[idx].setFlag(1, enabled);

    }

    public void setMenuLabels(String labels[])
    {
        menuLabels2 = labels;
        // Clearing the stack leaves menuIndex and stackPositions as they are.
        stateStack.removeAllElements();
    }

    /**
     * stackPositions has four slots, so at most four pushes may be outstanding. Each push saves
     * menuIndex and starts the new level at 0.
     */
    public void pushStack(byte entries[])
    {
        stackPositions[stateStack.size()] = menuIndex;
        menuIndex = 0;
        stateStack.push(entries);
    }

    /**
     * Popping an empty stack does nothing; otherwise the parent level's menuIndex comes back.
     */
    public void popStack()
    {
        if(!stateStack.isEmpty())
        {
            menuIndex = stackPositions[stateStack.size() - 1];
            stateStack.pop();
        }
    }

}
