import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Decompressor extends Canvas implements Runnable {

    public static int selectedIndex = -1;
    public static int difficulty3 = 3;
    public static int screenId = 2;
    public static int anchorCenterMiddle = 393217;
    public static int questionTextId = 393221;
    public static int dialogTextId = 393247;
    public static int keypadImageId = 524297;
    public static int anchorBottomRight = 524326;
    public static int levelTextId = 524422;
    public static int scoreTextId = 524444;
    public static int eventTimer = 524473;
    public static int anchorCenter = 589887;
    public static int bannerTextId = 589906;
    public static int promptTextId = 589918;
    public static int answerTextId = 589919;
    public static int okKeyMask = 589943;
    public static int keyMenu = 589951;
    public static int spareKeyId = 589959;
    public static int idleTextId = 589980;
    public static int clearKeyMask = 589987;
    public byte[][] codeTables;
    public static int releasedKeys;
    public static int pressedKeys;
    private static String[] fontNames;
    private static long baseTime;
    public static int frameDelta = 0;
    public static boolean forceRedraw = false;
    private Graphics graphics;
    public static final boolean[] enabledItems = {
        false, false, false, false, false,
        false, true, false, false, true,
        false, true, false, false, false,
        false, false, false, false, false,
        false, false, false, false, false,
        false, false, false, false, false,
        false, false, false, false, false,
        true, false, false, false
    };
    public static boolean soundEnabled2 = false;
    private static int stackTop = 0;
    public static String[] labelNames;
    public static byte[] levelData;
    public static long stateTimer2;
    public static boolean hardMode2;
    private static boolean dialogueShown;
    private static Sprite iconRenderer;
    private static byte[] dialSymbols;
    private static int[] dataValues;
    private static Sprite bgSprite;
    public static boolean active;
    public static short savedScore;
    private static Random random2;
    private static int timeLimit;
    private static Image[] imageCache;
    private static byte visibleCount;
    private static short firstVisible;
    private static byte[][] itemTable2;
    private static short spawnTimer;
    private static short fallSpeed;
    private static byte difficulty4;
    private static short stateTimer;
    private static short pauseTimer;
    private static short itemCount2;
    private static byte gameState2;
    private static short score;
    private static short bestScore;
    private static short scoreTimer;
    public static Sprite bigSprite;
    private static boolean needsClear;
    public static boolean hintShown;
    public static boolean deathShown;
    private static byte operandA;
    private static byte operandB;
    private static byte operatorIndex;
    private static short correctAnswer;
    private static byte answerLength;
    private static byte inputLength;
    private static String inputText;
    private static String[] menuTexts;
    private static String hintText;
    private static char keyChar;
    private static boolean newQuestion;
    private static boolean inputError;
    private static boolean inputClear;
    private static boolean blinkOn;
    private static boolean scoreAwarded;
    private static short animFrame;
    private static short flashFrame;
    private static Sprite background;
    private static boolean hitPending;
    private static boolean labelDrawn;
    private static byte spawnInterval;
    private static byte livesLeft;
    private static byte wave;
    private static int bonusTimer;
    private static boolean dirtyName;
    public static Calendar calendar = Calendar.getInstance();
    private static Sprite textPanel;
    private static Sprite bannerSprite;
    private static short[] stockCounts = new short[5];

    public boolean updateGameState() {
        // A key counts as newly pressed when its bit is in pressedKeys but not in releasedKeys.
        // 0x4000 quits, and it clears active only before a round has started.
        if ((pressedKeys & ~releasedKeys & 0x4000) != 0) {
            if (gameState2 < 3) {
                active = false;
            }

            return true;
        } else {
            switch (gameState2) {
            case 0:
                if ((pressedKeys & ~releasedKeys) != 0) {
                    gameState2 = 1;
                }

                break;
            case 1:
                // Stays in this state until platformKeyIndex returns something other than -1,
                // which then becomes the difficulty.
                difficulty4 = platformKeyIndex();
                if (difficulty4 != -1) {
                    inputError = false;
                    inputClear = false;
                    newQuestion = true;
                    inputText = "";
                    score = 0;
                    bestScore = -1;
                    scoreTimer = 0;
                    timeLimit = 30000;
                    stateTimer = 1000;
                    gameState2 = 3;
                    clearKeyState();
                }

                break;
            case 3:
                handleIdle();
                if ((pressedKeys & ~releasedKeys) != 0) {
                    // inputLength is counted up before the key is decoded. The branches below take
                    // it back when the key was not a digit or was a backspace.
                    ++inputLength;
                    appendKeyDigit();
                    if (inputError) {
                        --inputLength;
                    } else if (inputClear && inputText == "") {
                        inputLength = 0;
                        inputClear = false;
                    } else if (inputClear) {
                        if (inputText.length() == 1) {
                            inputText = "";
                            inputLength = 0;
                        } else if (inputText.length() == 2) {
                            inputText = new StringBuffer()
                                    .append("")
                                    .append(inputText.charAt(0))
                                    .toString();

                            inputLength = 1;
                        }

                        inputClear = false;
                    } else if (inputLength == answerLength) {
                        if (correctAnswer
                                == Integer.valueOf(inputText).intValue()) {

                            scoreAwarded = false;
                            gameState2 = 5;
                            playSound(23, true);
                        } else {
                            gameState2 = 6;
                            playSound(22, true);
                        }

                        inputLength = 0;
                    }
                }

                break;
            case 4:
                if (!deathShown) {
                    playSound(25, true);
                    deathShown = true;
                }

                pauseTimer =
                        (short) (pauseTimer - frameDelta);

                if ((pressedKeys & ~releasedKeys & 0x4000) != 0
                        || (pressedKeys & ~releasedKeys & 0x8000) != 0) {

                    clearKeyState();
                    return true;
                }

                break;
            case 5:
                handleIdle();
                // scoreAwarded ensures the points for a correct answer are added once, even though
                // this state runs for every frame of the 1000 ms display.
                if (!scoreAwarded) {
                    switch (difficulty4) {
                    case 0:
                        score = (short) (score + 5);
                        break;
                    case 1:
                        score = (short) (score + 20);
                        break;
                    case 2:
                        score = (short) (score + 30);
                    }

                    scoreAwarded = true;
                }

                stateTimer = (short) (stateTimer
                        - frameDelta);

                if (stateTimer <= 0) {
                    clearKeyState();
                    stateTimer = 1000;
                    gameState2 = 3;
                    inputText = "";
                    newQuestion = true;
                }

                break;
            case 6:
                handleIdle();
                stateTimer = (short) (stateTimer
                        - frameDelta);

                // Unlike the correct-answer path, newQuestion stays false, so the same question is
                // asked again.
                if (stateTimer <= 0) {
                    clearKeyState();
                    stateTimer = 1000;
                    gameState2 = 3;
                    inputText = "";
                }
            }

            return false;
        }
    }

    public void drawKeypad2() {
        fillRoundBox(10, 16, 105, 118, 10074060, 10074060);
        graphics.setColor(0);
        graphics.fillRect(15, 21, 96, 65);
        graphics.setColor(4488366);

        // Digit keys 1-9 laid out in a 3x3 grid
        byte digit = 1;
        short row = 0;
        short rowOffset = 0;
        while (row < 3) {
            short col = 0;
            short colOffset = 0;
            while (col < 3) {
                graphics.fillRect(19 + colOffset, 89 + rowOffset, 11, 9);
                bannerSprite.drawText(graphics, "" + digit, 22 + colOffset, 97 + rowOffset, 12, 4);
                digit++;
                col++;
                colOffset += 18;
            }
            row++;
            rowOffset += 11;
        }

        graphics.fillRect(37, 123, 11, 9);
        bannerSprite.drawText(graphics, "0", 40, 131, 12, 4);
        graphics.fillRect(72, 89, 22, 42);
        graphics.setColor(16777215);
        graphics.drawLine(86, 102, 86, 124);
        graphics.drawLine(86, 124, 77, 124);
        graphics.drawLine(77, 124, 80, 121);
        graphics.drawLine(77, 124, 80, 127);
        graphics.setColor(4488366);

        // Operator keys column
        byte key = 0;
        byte keyOffset = 0;
        while (key < 4) {
            graphics.fillRect(97, 89 + keyOffset, 11, 9);
            key++;
            keyOffset += 11;
        }

        bannerSprite.drawText(graphics, "/", 100, 96, 12, 4);
        bannerSprite.drawText(graphics, "*", 100, 106, 12, 4);
        bannerSprite.drawText(graphics, "+", 101, 118, 12, 4);
        bannerSprite.drawText(graphics, "-", 101, 130, 12, 4);
        drawTimeRemaining((short) 88, (short) 30, bannerSprite);
        drawCounter(81, 84, bannerSprite);
        // The question is generated lazily on the first paint after newQuestion is set, so an
        // update that sets the flag must be followed by a draw before answers are checked.
        if (newQuestion) {
            this.generateQuestion();
            newQuestion = false;
        }

        inputError = false;
        bannerSprite.drawText(graphics, menuTexts[1], 23, 51, 12, 4);
        bannerSprite.drawText(graphics, menuTexts[0], 54, 40, 12, 8);
        bannerSprite.drawText(graphics, menuTexts[2], 54, 53, 12, 8);
        graphics.setColor(16777215);
        graphics.drawLine(32, 57, 54, 57);
        graphics.drawRect(32, 63, 22, 12);
    }

    /**
     * Also sets the placeholder shown for unanswered digits. For example, 45 gives 2 and "??".
     * Answers here stay between 1 and 202, so three digits is the maximum.
     */
    public int getAnswerLength(int value) {
        if (value < 10) {
            hintText = "?";
            return 1;
        } else if (value > 9 && value < 100) {
            hintText = "??";
            return 2;
        } else {
            hintText = "???";
            return 3;
        }
    }

    public void generateQuestion() {
        switch (difficulty4) {
        case 0:
            this.randomizeOperands(10);
            // Only the first two operators, + and -, are possible at this level.
            this.pickOperator(2);
            break;
        case 1:
            this.randomizeOperands(10);
            this.pickOperator(4);
            break;
        case 2:
            this.randomizeOperands(100);
            this.pickOperator(4);
        }

        switch (operatorIndex) {
        case 0:
            correctAnswer = (short) (operandA + operandB);
            keyChar = '+';
            break;
        case 1:
            // Operands are redrawn until A exceeds B, so the difference is at least 1 and never
            // negative.
            while (operandA <= operandB) {
                if (difficulty4 == 1) {
                    this.randomizeOperands(100);
                } else {
                    this.randomizeOperands(10);
                }
            }

            correctAnswer = (short) (operandA - operandB);
            keyChar = '-';
            break;
        case 2:
            // Redraws from 2..13 until both are at most 12, capping the product at 144 and the
            // answer at three digits.
            while (operandA > 12 || operandB > 12) {
                this.randomizeOperands(12);
            }

            correctAnswer = (short) (operandA * operandB);
            keyChar = '*';
            break;
        case 3:
            // operandB is at least 2, so the modulo never divides by zero. Requiring an exact
            // multiple other than B itself gives a whole quotient of at least 2, for example 8 / 4
            // = 2.
            while (operandA % operandB != 0 || operandA == operandB) {
                if (difficulty4 == 2) {
                    this.randomizeOperands(100);
                } else {
                    this.randomizeOperands(10);
                }
            }

            correctAnswer = (short) (operandA / operandB);
            keyChar = '/';
        }

        menuTexts[0] = new StringBuffer().append("").append(operandA).toString();
        menuTexts[1] = new StringBuffer().append(" ").append(keyChar).toString();
        menuTexts[2] = new StringBuffer().append("").append(operandB).toString();
        answerLength = (byte) this.getAnswerLength(correctAnswer);
    }

    public void randomizeOperands(int range) {
        // The mask keeps the value non-negative, so operands fall in 2 .. range + 1. For example,
        // range 10 gives 2..11 and range 100 gives 2..101, which still fits a byte.
        operandA = (byte) (2 + (random2.nextInt() & 0x7ffffff) % range);
        operandB = (byte) (2 + (random2.nextInt() & 0x7ffffff) % range);
    }

    public void pickOperator(int count) {
        operatorIndex = (byte) ((random2.nextInt() & Integer.MAX_VALUE) % count);
    }

    public void appendKeyDigit() {
        // Digit keys are bits 0 to 9 of the key mask, so a key of 1 << d appends digit d. For
        // example, key 8 is bit 3 and appends "3". The loop shifts bit before comparing, which is
        // why key is shifted once too.
        int key = lowestPressedBit();
        int shifted = key << 1;
        int bit = 1;
        inputClear = false;
        switch (key) {
        // This key resets the score instead of typing. The three keys below act as a one-character
        // backspace, handled by the caller.
        case 16384:
            score = 0;
            break;
        case 262144:
        case 4194304:
        case 8388608:
            inputClear = true;
            break;
        default:
            inputError = false;

            int digit;
            for (digit = 0; digit < 10; ++digit) {
                bit <<= 1;
                if (shifted == bit) {
                    inputText = new StringBuffer()
                            .append(inputText)
                            .append(digit)
                            .toString();

                    break;
                }
            }

            // The loop only runs out at 10 when no digit bit matched, so any other key sets
            // inputError and the caller undoes its inputLength increment.
            if (digit == 10) {
                inputError = true;
            }
        }
    }

    public void drawAnswerField(int mode) {
        switch (mode) {
        case 0:
            bannerSprite.drawText(graphics, inputText, 52, 73, 12, 8);
            break;
        case 1:
            // Blinks "?" placeholders for the digits still to be typed. The typed text shifts left
            // so that the last typed digit lines up with the placeholder.
            if (answerLength != 2 && (answerLength != 3 || inputLength != 2)) {
                if (answerLength == 3 && inputLength == 1) {
                    bannerSprite.drawText(graphics, inputText, 38, 73, 12, 8);
                    if (blinkOn) {
                        bannerSprite.drawText(graphics, "??", 52, 73, 12, 8);
                    }
                }
            } else {
                bannerSprite.drawText(graphics, inputText, 45, 73, 12, 8);
                if (blinkOn) {
                    bannerSprite.drawText(graphics, "?", 52, 73, 12, 8);
                }
            }
        }

    }

    public void handleIdle() {
        // When tickTimer reports the time is up, the game moves to the game-over state with a 4000
        // ms pause, whatever state it was in.
        if (!this.tickTimer()) {
            pauseTimer = 4000;
            gameState2 = 4;
        }
    }

    // Phase 0 updates, 1 paints, 2 sets up and 3 tears down the mini game
    private final void switchPhase(int phase, int depth, int[] params) {
        if (phase == 0) {
            boolean finished = this.updateLevel();
            // Updates only take effect while this screen is on top of the stack. A finished game
            // saves its score before popping.
            if (depth == stackTop) {
                if (finished) {
                    savedScore = score;
                    this.popScreen(true);
                }

                if (forceRedraw) {
                    forceRedraw = false;
                    // Opening screen 13 sets needsClear so the whole 128x160 screen is wiped on
                    // the next paint after returning.
                    if (enabledItems[selectedIndex] && soundEnabled2) {
                        needsClear = true;
                        this.pushScreen(13, params);
                        return;
                    }
                }
            }
        } else if (phase == 1) {
            if (needsClear) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
            }

            // Every state except active play repaints over a freshly cleared screen on the
            // following frame.
            needsClear = gameState2 != 3;
            this.drawLabels(bannerSprite, gameState2 == 4 ? -1 : 1, gameState2 == 4 ? 0 : -1);
            switch (gameState2) {
            case 0:
                this.drawCenteredLabel(getString(anchorCenterMiddle), 3, 30, 122, 85);
                break;
            case 1:
                if (dialogueShown) {
                    hintShown = true;
                    this.drawCenteredLabel(getString(questionTextId), 3, 35, 122, 85);
                }
                break;
            case 2:
            default:
                break;
            case 3:
                this.drawRound();
                break;
            case 4:
                if (!dialogueShown) {
                    this.drawDialogBox(getString(dialogTextId), 9, 30, 113, 100);
                    textPanel.drawText(graphics, new StringBuffer().append("")
                            .append(wave).toString(), 58, 71, 12, 8);

                    graphics.setColor(16711680);
                    graphics.fillArc(64, 61, 12, 12, 0, 360);
                    graphics.setColor(255);
                    graphics.fillArc(79, 61, 12, 12, 0, 360);
                    textPanel.drawText(graphics, new StringBuffer().append("X  ")
                            .append(stockCounts[4]).toString(), 58, 91, 12, 8);

                    iconRenderer.paintFrame(graphics, 6, 69, 91, 0);
                    graphics.setColor(0);
                    graphics.drawLine(24, 96, 64, 96);
                    graphics.drawRect(24, 101, 40, 14);
                    textPanel.drawText(graphics,
                            new StringBuffer().append("").append(wave * stockCounts[4]).toString(),
                            56, 111, 12, 8);
                }
                break;
            case 5:
                this.drawRound();
                bigSprite.paintFrame(graphics, 0, 31, 62, 0);
                break;
            case 6:
                this.drawRound();
                bigSprite.paintFrame(graphics, 1, 31, 62, 0);
                break;
            case 7:
                if (!dialogueShown) {
                    // The result is computed only when dialogueShown is false. A positive value
                    // selects panel 2 and anything else selects panel 3.
                    bestScore = score = (short) (wave * stockCounts[4]);
                }

                if (bestScore > 0) {
                    this.drawPanel(2, textPanel);
                } else {
                    this.drawPanel(3, textPanel);
                }
            }
        } else if (phase == 2) {
            random2 = new Random(System.currentTimeMillis());
            score = 0;
            bestScore = -1;
            livesLeft = 3;
            animFrame = 0;
            flashFrame = 0;
            scoreTimer = 0;
            wave = 0;
            bonusTimer = 1000;
            stateTimer2 = 400L;
            this.createBuffer();
            background = new Sprite(11156);
            hitPending = false;
            labelDrawn = false;
            needsClear = true;
            difficulty4 = -1;
            // The font sprites are loaded once and shared; phase 3 only resets their format.
            if (Fonts.sprites == null) {
                Fonts.load(102, screenId);
            }

            Fonts.sprites[Fonts.currentIndex].setFormat(1);
            Fonts.sprites[Fonts.currentIndex].animation.posX = 80;
            Fonts.sprites[Fonts.currentIndex].animation.posY = 75;
            Fonts.sprites[Fonts.currentIndex].animation.setSequence(16);
            acquire(109);
            acquire(110);
            refresh();
            // When dialogueShown is set, the intro screen is skipped and play starts at difficulty
            // selection.
            gameState2 = dialogueShown ? (byte) 1 : 0;
            hintShown = false;
        } else if (phase == 3) {
            random2 = null;
            imageCache = null;
            this.freeBuffer();
            background.release();
            background = null;
            itemTable2 = (byte[][]) null;
            Fonts.sprites[Fonts.currentIndex].setFormat(0);
            release(109);
            release(110);
            refresh();
        }

    }

    public boolean updateLevel() {
        // The quit key is ignored on the game-over screen so it cannot skip past the results.
        // Before play starts (state below 3) it also clears active.
        if ((pressedKeys & ~releasedKeys & 0x4000) != 0
                && gameState2 != 4) {
            if (gameState2 < 3) {
                active = false;
            }

            return true;
        } else {
            switch (gameState2) {
            case 0:
                if ((pressedKeys & ~releasedKeys) != 0) {
                    gameState2 = 1;
                }
                break;
            case 1:
                difficulty4 = platformKeyIndex();
                if (difficulty4 != -1) {
                    gameState2 = 3;
                    firstVisible = 0;
                    timeLimit = 30000;
                    visibleCount = 1;
                    stateTimer = 200;
                    this.configureDifficulty();
                    this.loadLevelData();
                }
                break;
            case 2:
            default:
                break;
            case 3:
                handleIdle();
                this.scrollItems();
                if ((pressedKeys & ~releasedKeys) != 0 && visibleCount > 0) {
                    this.processHit();
                }
                break;
            case 4:
                if (!deathShown) {
                    playSound(25, true);
                    deathShown = true;
                }

                bonusTimer -= frameDelta;
                // && binds tighter than ||. Leaving the game-over screen needs the bonus timer to
                // have run out plus a press of one of the 0xc020 keys, unless dialogueShown skips
                // straight to results.
                if (bonusTimer <= 0
                        && (pressedKeys & ~releasedKeys & 0xc020) != 0
                        || dialogueShown) {

                    gameState2 = 7;
                }
                break;
            case 5:
                handleIdle();
                this.scrollItems();
                stateTimer = (short) (stateTimer - frameDelta);
                if (stateTimer <= 0) {
                    gameState2 = 3;
                    stateTimer = 200;
                    if (dialogueShown) {
                        // The bonus applies only when dialogueShown is set. For example,
                        // difficulty 2 adds (2 + 1) × 8 = 24.
                        score += (difficulty4 + 1) * 8;
                    }

                    ++wave;
                }
                break;
            case 6:
                handleIdle();
                this.scrollItems();
                stateTimer -= frameDelta;
                if (stateTimer <= 0) {
                    gameState2 = 3;
                    stateTimer = 200;
                    // Each miss costs a life once its 200 ms display ends. At zero lives the game
                    // switches to the game-over screen with a 4000 ms pause.
                    --livesLeft;
                    if (livesLeft == 0) {
                        pauseTimer = 4000;
                        gameState2 = 4;
                    }
                }
                break;
            case 7:
                pauseTimer -= frameDelta;
                if ((pressedKeys & ~releasedKeys & 0x4000) != 0
                        || (pressedKeys & ~releasedKeys & 0x8000) != 0) {

                    clearKeyState();
                    itemTable2 = (byte[][]) null;
                    return true;
                }
            }

            return false;
        }
    }

    public void drawRound() {
        graphics.setColor(4812199);
        graphics.fillRect(9, 25, 108, 93);
        graphics.setColor(18568);
        graphics.fillRect(10, 26, 106, 89);
        graphics.setColor(12124160);
        graphics.fillRect(15, 36, 96, 16);
        graphics.setColor(15534848);
        graphics.fillRect(15, 52, 96, 6);
        graphics.setColor(3342848);
        graphics.fillRect(15, 58, 96, 24);
        graphics.setColor(5832960);
        graphics.fillRect(15, 82, 96, 14);
        graphics.setColor(11928832);
        graphics.fillRect(15, 96, 96, 1);
        graphics.setColor(8717056);
        graphics.fillRect(15, 97, 96, 3);
        graphics.setColor(4812199);
        graphics.drawRect(15, 35, 96, 65);
        bigSprite.paintFrame(graphics, 4, 5, 22, 0);
        graphics.setColor(5832960);
        graphics.fillArc(32, 63, 13, 12, 0, 360);
        graphics.setColor(15566592);
        graphics.drawArc(31, 62, 14, 13, 0, 360);
        drawTimeRemaining((short) 87, (short) 33, bannerSprite);
        if (dialogueShown) {
            drawCounter(85, 111, bannerSprite);
        }

        int end = firstVisible + visibleCount;
        short start = firstVisible;
        String redLabel = "5";
        // These labels name the keys that processHit accepts: bit 5 for red, and bit 6 or 8 for
        // blue depending on hardMode2.
        String blueLabel = hardMode2 ? "6" : "8";

        // Items live in a ring buffer; wrap around at the end of the table
        for (int i = start; i < end; ++i) {
            if (i == itemCount2) {
                i = 0;
                end = visibleCount - (itemCount2 - start);
            }

            // Items already hit (flag 1) are not drawn. Only the first unhit item's number is
            // printed, and labelDrawn is reset after the loop for the next frame.
            if (itemTable2[i][3] == 0) {
                String label;
                switch (itemTable2[i][1]) {
                case 0:
                    graphics.setColor(16711680);
                    label = redLabel;
                    break;
                case 1:
                    graphics.setColor(255);
                    label = blueLabel;
                    break;
                default:
                    graphics.setColor(16711680);
                    label = redLabel;
                }

                if (!labelDrawn) {
                    bannerSprite.drawText(graphics, label, 36, 73, 12, 4);
                    labelDrawn = true;
                }

                graphics.fillArc(15 + itemTable2[i][0], 63, 12, 12, 0, 360);
            }
        }

        labelDrawn = false;
        if (firstVisible == itemCount2) {
            firstVisible = 0;
        }

        background.paintFrame(graphics, 0, 65, 91, 0);
        if (hitPending) {
            Fonts.sprites[Fonts.currentIndex].animation.frameIndex = 1;
            Fonts.sprites[Fonts.currentIndex].animation.paint(graphics);
            Fonts.sprites[Fonts.currentIndex].animation.setSequence(15 + flashFrame % 2);
            ++flashFrame;
            hitPending = false;
        } else {
            Fonts.sprites[Fonts.currentIndex].animation.paint(graphics);
        }

        // The lives icons alternate between frames 2 and 3 every 400 ms.
        stateTimer2 -= (long) frameDelta;
        if (stateTimer2 <= 0L) {
            ++animFrame;
            stateTimer2 = 400L;
        }

        byte lifeOffset = 18;

        for (int life = 0; life < livesLeft; ++life) {
            bigSprite.paintFrame(graphics, 2 + animFrame % 2, 15 + lifeOffset, 100, 0);
            lifeOffset += 31;
        }

    }

    public void scrollItems() {
        short end = (short) (firstVisible + visibleCount);
        short start = firstVisible;
        // The spawn countdown shrinks by fallSpeed each frame. On expiry it restarts at
        // spawnInterval × (delay + 1) of the next item, for example 30 × (1 + 1) = 60, and one
        // more item becomes visible.
        spawnTimer -= fallSpeed;
        if (spawnTimer <= 0) {
            spawnTimer = (short) (spawnInterval * (itemTable2[end][2] + 1));
            ++visibleCount;
        }

        for (int i = start; i < end; ++i) {
            if (i == itemCount2) {
                i = 0;
                end = (short) (visibleCount - (itemCount2 - start));
            }

            // An item that reaches the left edge is rewound to x = 86 and dropped from the front
            // of the visible window.
            if (itemTable2[i][0] <= 0) {
                itemTable2[i][0] = 86;
                if (itemTable2[i][3] == 1) {
                    itemTable2[i][3] = 0;
                }

                --visibleCount;
                ++firstVisible;
            } else {
                itemTable2[i][0] -= fallSpeed;
            }
        }

    }

    public void loadLevelData() {
        int offset = 0;
        byte[] data = null;
        switch (difficulty4) {
        case 0:
            // Easy uses resource 110 and the other levels use 109. Both are acquired in phase 2
            // and released in phase 3.
            data = getBytes(110);
            break;
        case 1:
        case 2:
            data = getBytes(109);
        }

        // The level layout is one count byte followed by two bytes per item: its colour (0 red, 1
        // blue) and its spawn delay multiplier.
        itemCount2 = (short) (byte) readUnsignedByte(data, offset++);
        itemTable2 = new byte[itemCount2][];

        for (int i = 0; i < itemCount2; ++i) {
            itemTable2[i] = new byte[4];
            itemTable2[i][0] = 86;
            itemTable2[i][1] = (byte) readUnsignedByte(data, offset++);
            itemTable2[i][2] = (byte) readUnsignedByte(data, offset++);
            itemTable2[i][3] = 0;
        }

        spawnTimer = (short) (spawnInterval * (itemTable2[0][2] + 1));
    }

    public void processHit() {
        short end = (short) (firstVisible + visibleCount);
        short start = firstVisible;

        for (int i = firstVisible; i < firstVisible + visibleCount; ++i) {
            if (i == itemCount2) {
                i = 0;
                short wrappedEnd = (short) (visibleCount - (itemCount2 - start));
            }

            // The hit window is x in 6..22. Only the first item inside it is judged, and a press
            // with no item in the window counts as a miss.
            if (itemTable2[i][0] <= 22 && itemTable2[i][0] >= 6) {
                if ((pressedKeys & ~releasedKeys & 0x20) != 0
                        && itemTable2[i][1] == 0) {
                    playSound(30, true);
                } else if ((pressedKeys & ~releasedKeys & (hardMode2 ? 64 : 256)) != 0
                        && itemTable2[i][1] == 1) {
                    playSound(33, true);
                } else {
                    playSound(22, true);
                    gameState2 = 6;
                    return;
                }

                // Marking the item as hit hides it until it scrolls off. scrollItems then clears
                // the flag so the slot can be reused.
                itemTable2[i][3] = 1;
                gameState2 = 5;
                hitPending = true;
                return;
            }
        }

        gameState2 = 6;
        playSound(22, true);
    }

    public void configureDifficulty() {
        switch (difficulty4) {
        case 0:
            spawnInterval = 30;
            fallSpeed = 2;
            break;
        case 1:
            spawnInterval = 20;
            fallSpeed = 3;
            break;
        case 2:
            spawnInterval = 12;
            fallSpeed = 4;
            break;
        // An unknown difficulty sets only fallSpeed and leaves spawnInterval at its previous
        // value.
        default:
            fallSpeed = 3;
        }

    }
}
