import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Decompressor extends Canvas implements Runnable {

    public static int difficulty3 = 3;
    public static int keyUp = 524300;
    public static int anchorBottomRight = 524326;
    public static int keyLeft = 524451;
    public static int keyRight = 524452;
    public static int keyFire = 524453;
    public static int keySoftLeft = 524454;
    public static int keySoftRight = 524456;
    public static int keyNum1 = 524457;
    public static int eventSlotH = 524475;
    public static int keyNum3 = 524484;
    public static int clipFlags = 589884;
    public static int anchorCenter = 589887;
    public static int keyMenu = 589951;
    public static int eventTickA = 589958;
    public static int clearKeyMask = 589987;
    public static int heldKeys;
    public static int pressedKeys;
    private static boolean isHidden;
    public static long elapsedMillis = 0L;
    private Graphics graphics;
    public static final boolean[] actionAllowed = new boolean[] {
        true, false, true, false, false, false, true, false, false, false,
        false, true, true, false, false, false, false, false, false, true,
        true, true, true, false, false, false, false, false, false, true,
        false, false, false, false, false, true, false, false, false
    };
    public static long clock = 0L;
    private static int[] stateStack2 = new int[8];
    private static int stackTop = 0;
    public static byte[] bufferBytes;
    private static byte[] cardOwner;
    private static byte[] levelTable;
    private static String[] buttonLabels;
    private static int menuIndex;
    private static Sprite iconRenderer;
    private static int[] cursorPos;
    public static short[][] shortTable;
    public static byte dayCount;
    public static byte difficulty2;
    private static boolean[] flagsSet = new boolean[8];
    private static byte[] cooldowns = new byte[8];
    private static String entryDate;
    private static Sprite cardRenderer;
    private static Sprite bgSprite;
    private static Sprite headerPanel;
    private static boolean blinkVisible;
    public static boolean resetStats;
    public static boolean shopOpen;
    public static boolean banner;
    public static boolean cantAct;
    private static boolean busy3;
    private static int lastSelected2 = -1;
    private static int targetSlot;
    private static int cursorIndex;
    private static String statusText;
    private static char keyChar;
    private static boolean flagAa;
    private static short animFrame;
    private static byte[] hpTable;
    private static boolean hideHud = false;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Task[] actors;
    public static long baseMillis;
    private static int topLabelIndex = -1;
    private static int bottomLabelIndex = -1;
    private static int idleTicks = 0;
    private static int listX;
    private static int listY;
    private static int listWidth;
    public static boolean[] enabledItems2;
    public static byte scrollOffset;
    public static String[] lastItems = null;
    public static byte textOffset;
    public static byte scrollDir = -1;
    public static long scrollStamp;
    public static boolean showBadge = false;
    private static Sprite textPanel;
    private static Sprite blackFont;
    private static Sprite bannerSprite;
    private static Sprite grayFont;
    private static short[] stockCounts = new short[5];
    private static short[] fundsPeak = new short[5];
    private static short score2;
    private static byte[] doneFlagsB = new byte[4];
    private static byte[] rankBytes = new byte[9];
    private static byte[] idleCounts = new byte[9];
    private static byte[] slotDone = new byte[9];
    private static byte currentSlot;
    private static byte slotB;
    private static byte slotC;
    private static byte slotD;
    private static byte slotE;
    private static byte slotF;
    private static byte slotG;
    private static byte slotH;
    private static byte[] recordData;
    public static byte currentStage;
    public static byte currentLane;
    private static boolean allUnlocked;
    public static short[][][] stageTable = {{{0, 7, 1}, {6, 3, 2}, {1, 4, 7}, {3, 6, 5}},
            {{3, 2, 5}, {1, 4, 0}, {5, 6, 2}, {4, 0, 7}}, {{3, 2, 5}, {1, 4, 0}, {5, 6, 2}, {2, 0, 7}}};

    /**
     * Percent is truncated and each cell covers 5 percent plus one starter cell, so 3 of 10 gives
     * 30% and 7 filled cells. At 100% filled reaches 21, but only 20 cells are drawn. total must
     * be non-zero or the division throws.
     */
    public void drawProgress(int current, int total, String label, int x, int y) {
        int percent = current * 100 / total;
        int filled = 1 + percent / 5;
        // Leaves the bar fully empty when nothing is done, instead of showing the starter cell.
        if (filled == 1 && current == 0) {
            filled = 0;
        }
        for (int cell = 0; cell < 20; cell++) {
            if (filled != 0) {
                graphics.fillRect(x + cell * 5, y, 4, 4);
                filled--;
            } else {
                graphics.drawRect(x + cell * 5, y, 3, 3);
            }
        }
        // A null label draws no text, and an empty label draws the percentage alone.
        if (label != null) {
            if (label.length() == 0) {
                bannerSprite.drawText(graphics, new StringBuffer().append(percent).append("%").toString(), 64, y + 12, 12, 1);
            } else {
                bannerSprite.drawText(graphics, new StringBuffer().append(label).append(" : ").append(percent).append("%").toString(), 64, y + 12, 12, 1);
            }
        }
    }

    public void drawLabels(Sprite font, int first, int second) {
        // The two subtractions swap the arguments: the left label gets second and the right gets
        // first, so (3, 5) gives left 5 and right 3. Int wrap-around cancels, so any values work.
        int sum = first + second;
        int rightIndex = sum - second;
        int leftIndex = sum - rightIndex;
        topLabelIndex = leftIndex;
        bottomLabelIndex = rightIndex;
        // An index of -1 leaves that side blank.
        if (leftIndex != -1) {
            font.drawText(graphics, buttonLabels[leftIndex], 10, 159, 0, 20);
        }
        if (rightIndex != -1) {
            font.drawText(graphics, buttonLabels[rightIndex], 120, 159, 0, 24);
        }
    }

    public void fillRoundBox(int x, int y, int width, int height, int flags, int color) {
        graphics.setColor(color);
        graphics.fillRoundRect(x, y, width, height, 18, 18);
    }

    /**
     * The border is drawn one pixel smaller because drawRect covers width+1 by height+1 pixels,
     * which keeps it inside the filled area.
     */
    public void drawPanel(int x, int y, int width, int height, boolean highlighted) {
        graphics.setColor(16777215);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(highlighted ? 16359170 : 4812199);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    public void drawList(String[] items, int selection, int x, int y, int width, boolean sideArrows, boolean extra) {
        drawListFull(items, selection, x, y, width, true, sideArrows, extra);
    }

    // selection packs the number of visible rows in its high 16 bits and the selected row in its low 16 bits
    public void drawListFull(String[] items, int selection, int x, int y, int width, boolean bullets, boolean sideArrows, boolean extra) {
        // Scrolling resets only when the first item's text changes, so items must not be empty.
        if (lastItems == null || lastItems[0].compareTo(items[0]) != 0) {
            scrollOffset = (byte) 0;
            lastItems = items;
        }
        // For example, (4 << 16) | 2 shows 4 rows with row 2 selected. A row count of 0 shows
        // every item with no scrolling.
        int visibleRows = selection >> 16;
        selection &= 65535;
        int topY = y;
        // Each row is 9 pixels high, with 10 pixels added below the last one.
        int bottomY = y + items.length * 9 + 10;
        int end;
        if (visibleRows == 0) {
            end = items.length;
            scrollOffset = (byte) 0;
        } else {
            // Scrolls one row per call so the selection stays at least one row away from the top
            // or bottom edge while more items lie beyond it.
            if (scrollOffset > 0 && selection - scrollOffset < 1) {
                scrollOffset--;
            }
            if (scrollOffset < items.length - visibleRows && scrollOffset + visibleRows - selection < 2) {
                scrollOffset++;
            }
            end = scrollOffset + visibleRows;
            bottomY = y + visibleRows * 9 + 10;
        }
        if (end > items.length) {
            end = items.length;
        }
        if (cardRenderer == null) {
            cardRenderer = new Sprite(968);
        }
        if (visibleRows != 0) {
            if (scrollOffset + visibleRows < items.length) {
                cardRenderer.paintFrame(graphics, 101, 64, bottomY, 0);
            }
            if (scrollOffset != 0) {
                cardRenderer.paintFrame(graphics, 102, 64, topY, 0);
            }
        }
        int row = scrollOffset;
        // idleTicks holds the previous selection. When the selection changes, the marquee
        // restarts. The stamp is set 2000 ms back so the first step happens without waiting.
        if (idleTicks != selection) {
            textOffset = (byte) 0;
            scrollDir = (byte) -1;
            scrollStamp = System.currentTimeMillis() - 2000L;
        }
        for (/**/; row < end; row++) {
            if (row == selection) {
                graphics.setColor(16359170);
            } else {
                graphics.setColor(0);
            }
            if (sideArrows && row == selection) {
                cardRenderer.paintFrame(graphics, 103, x + 1, y + 11, 0);
                cardRenderer.paintFrame(graphics, 104, x + width - 4, y + 11, 0);
            } else if (bullets) {
                graphics.drawLine(x + 4, y + 3, x + 6, y + 5);
                graphics.drawLine(x + 6, y + 5, x + 4, y + 7);
            }
            int maxWidth = width - 13;
            if (row == selection) {
                graphics.drawRect(x + 9 - 1, y + 1, maxWidth, 8);
                idleTicks = row;
            } else {
                graphics.setColor(16777215);
                graphics.drawRect(x + 9 - 1, y + 1, maxWidth, 8);
            }
            Sprite font = textPanel;
            // When set, enabledItems2 must be at least as long as items. Disabled rows use the
            // gray font.
            if (enabledItems2 != null && !enabledItems2[row]) {
                font = grayFont;
            }
            // The clip keeps scrolled text inside its row. It is reset afterwards to the full
            // 128x160 screen.
            graphics.setClip(x + 9 - 1, y, width - 12, 12);
            int textWidth = font.textWidth(items[row]);
            if (row == selection && textWidth >= maxWidth) {
                // text too wide for the row: scroll it back and forth, pausing at each end
                if (System.currentTimeMillis() - scrollStamp >= 2000L) {
                    textOffset += scrollDir;
                    // The offset turns at the far end, where the text's right edge meets the row.
                    // With maxWidth 90 and text 120 wide, it reverses below -31, then pauses 2000
                    // ms at each end.
                    if (textOffset < maxWidth - textWidth - 1) {
                        scrollDir = (byte) 1;
                        scrollStamp = System.currentTimeMillis();
                    }
                    if (textOffset >= 0) {
                        scrollDir = (byte) -1;
                        scrollStamp = System.currentTimeMillis();
                    }
                }
                font.drawText(graphics, items[row], x + 9 + textOffset, y + 9, 0, 0);
            } else {
                font.drawText(graphics, items[row], x + 9 + textOffset, y + 9, 0, 0);
            }
            graphics.setClip(0, 0, 128, 160);
            y += 9;
        }
        idleTicks = selection;
    }

    public void drawListAt(String[] items, int selection) {
        drawList(items, selection, listX, listY, listWidth, false, false);
    }

    public void drawListOpts(String[] items, int selection, boolean sideArrows, boolean extra) {
        drawList(items, selection, listX, listY, listWidth, sideArrows, extra);
    }

    public int countChar(String string, int ch) {
        int count = 0;
        for (int i = 0; i < string.length(); i++) {
            if (string.charAt(i) == ch) {
                count++;
            }
        }
        return count;
    }

    public void drawDialog(String title, String[] items, int selection, int x, int y, int height, int listGap, boolean sideArrows) {
        // One title line per occurrence of char 124, plus one. Each line takes 8 pixels, plus 5,
        // so a one-line title is 13 high.
        int titleLines = title != null ? countChar(title, 124) + 1 : 0;
        int titleHeight = titleLines * 8 + 5;
        if (height < 0) {
            // Default height for a one-line title and 3 items is 3*8 + 13 + 27 = 64.
            height = items.length * 8 + titleHeight + 27;
        }
        if (x < 0) {
            x = 3;
        }
        if (y < 0) {
            // Shift binds looser than minus, so this centres the dialog: (160 - 64) >> 1 = 48.
            y = 160 - height >> 1;
        }
        drawTitleBox((String) null, x, y, 128 - 2 * x, height);
        int bottomMargin;
        // Long lists in state 12 get the smaller bottom margin.
        if (items != null && items.length >= 9 && stateStack2[stackTop] == 12) {
            bottomMargin = 8;
        } else {
            bottomMargin = 10;
        }
        drawPanel(x + 5, y + titleHeight, 128 - 2 * (x + 5), height - titleHeight - bottomMargin, false);
        y += 8;
        if (title != null) {
            bannerSprite.drawText(graphics, title, 69, y + 3, 8, 1);
            y += 9 * titleLines;
        }
        y += listGap;
        // These are stored so that drawListAt and drawListOpts later draw into the same dialog.
        listX = x + 6;
        listY = y;
        listWidth = 128 - 2 * (x + 8);
        if (items != null) {
            drawList(items, selection, listX, listY, listWidth, sideArrows, true);
        }
    }

    // returns the chosen index, -1 on cancel, -2 while nothing is chosen
    public int pollSelection(int count) {
        int upMask;
        if (stateStack2[stackTop] == 37 || stateStack2[stackTop] == 12) {
            upMask = 393374;
        } else {
            upMask = 131086;
        }
        int downMask;
        if (stateStack2[stackTop] == 37 || stateStack2[stackTop] == 12) {
            downMask = 1573832;
        } else {
            downMask = 1049472;
        }
        // pressedKeys and not heldKeys keeps only keys newly pressed. At most one action happens
        // per call: up, then down, then confirm, then cancel.
        if ((pressedKeys & (heldKeys ^ 0xffffffff) & upMask) != 0) {
            menuIndex--;
            // The index wraps at both ends of the count.
            if (menuIndex < 0) {
                menuIndex = count - 1;
            }
            playSound(16, true);
        } else if ((pressedKeys & (heldKeys ^ 0xffffffff) & downMask) != 0) {
            menuIndex++;
            if (menuIndex >= count) {
                menuIndex = 0;
            }
            playSound(16, true);
        } else {
            if ((pressedKeys & (heldKeys ^ 0xffffffff) & 2099200) != 0) {
                // Confirming in state 12 is silent.
                if (stateStack2[stackTop] != 12) {
                    playSound(15, true);
                }
                return menuIndex;
            }
            if ((pressedKeys & (heldKeys ^ 0xffffffff) & 16384) != 0) {
                return -1;
            }
        }
        return -2;
    }

    private final void drawArrows(boolean showTop, boolean showBottom) {
        if (showTop) {
            cardRenderer.paintFrame(graphics, 102, 64, 35, 0);
        }
        if (showBottom) {
            cardRenderer.paintFrame(graphics, 101, 64, 148, 0);
        }
    }

    private final void drawButtons(Sprite font) {
        drawButtonsFull(font, true, true, true, true);
    }

    private final void drawButtonsFull(Sprite font, boolean drawHeader, boolean drawShop, boolean drawBanner, boolean drawHeadPanel) {
        if (drawHeader) {
            bannerSprite.drawText(graphics, formatTime(0L), 5, 158, 4, 20);
            if (showBadge) {
                int icon = 0;
                if (font == blackFont) {
                    if (getCalendarField(0L, 9) == 0) {
                        icon = 19;
                    } else {
                        icon = 20;
                    }
                } else if (font == bannerSprite) {
                    if (getCalendarField(0L, 9) == 0) {
                        icon = 17;
                    } else {
                        icon = 18;
                    }
                }
                iconRenderer.paintFrame(graphics, icon, 31, 156, 0);
            }
        }
        if (drawShop && !shopOpen) {
        }
        if (drawBanner && blinkVisible) {
            iconRenderer.paintFrame(graphics, 7, 71, 160, 0);
            bannerSprite.drawText(graphics, padFourDigits(score2), 83, 158, 4, 20);
        }
        if (drawHeadPanel && !banner && stateStack2[stackTop] != 3 && !hideHud) {
            // The header's sequence switches only on a transition, so the sound plays once when
            // pending schedules appear, not every frame.
            if (stateStack2[stackTop] != 8 && stateStack2[stackTop] != 37 && Task.tasks[Task.currentIndex].frameIndex != Task.tasks[Task.currentIndex].layerIndices && !hideHud) {
                if (countPendingSchedules() != 0 && headerPanel.sequenceIndex == 0 && !cantAct) {
                    headerPanel.setSequence(1);
                    playSound(17, true);
                } else if (countPendingSchedules() == 0 && headerPanel.sequenceIndex == 1) {
                    headerPanel.setSequence(0);
                }
            } else {
                headerPanel.setSequence(0);
            }

            headerPanel.paint(graphics);
            headerPanel.tick();
        }
    }

    private final void drawStatusBar(int y) {
        graphics.setColor(18568);
        graphics.drawRect(0, y, 127, 27);
        graphics.setColor(6724044);
        graphics.fillRect(1, y + 1, 126, 26);
        graphics.setColor(18568);
        graphics.drawLine(2, y + 1, 2, y + 27 - 1);
        graphics.drawLine(4, y + 1, 4, y + 27 - 1);
        graphics.drawLine(123, y + 1, 123, y + 27 - 1);
        graphics.drawLine(125, y + 1, 125, y + 27 - 1);
        int x = 11;
        for (int slot = 0; slot < 5; slot++) {
            // This is true only for the slot equal to lastSelected2, which draws its highlighted
            // frame instead.
            if (lastSelected2 + 8 == 8 + slot) {
                iconRenderer.paintFrame(graphics, lastSelected2 + 2, x, y + 14, 0);
            } else {
                iconRenderer.paintFrame(graphics, 8 + slot, x, y + 14, 0);
            }
            // The literal "999" is used when both the value and the peak have hit the cap.
            if (stockCounts[slot] == 999 && fundsPeak[slot] == 999) {
                bannerSprite.drawText(graphics, "999", x + 2, y + 23, 0, 4);
            } else {
                int shift = 0;
                // Two-digit values move 2 pixels left to stay centred. Slots sit 24 pixels apart,
                // starting at x = 11.
                if (stockCounts[slot] > 9) {
                    shift = 2;
                }
                bannerSprite.drawText(graphics, new StringBuffer().append("").append(stockCounts[slot]).toString(), x + 2 - shift, y + 23, 0, 4);
            }
            x += 24;
        }
    }

    private static void initFonts() {
        bannerSprite = new Sprite();
        bannerSprite.setLayerFlags(11636, 2);
        bannerSprite.sequenceIndex = 16777215;
        textPanel = new Sprite();
        textPanel.setLayerFlags(11636, 1);
        textPanel.sequenceIndex = 3229035;
        blackFont = new Sprite();
        blackFont.setLayerFlags(11636, 0);
        blackFont.sequenceIndex = 0;
        grayFont = new Sprite();
        grayFont.setLayerFlags(11636, 3);
        grayFont.sequenceIndex = 12367285;
    }

    public static void initSlots() {
        // Mode 0 and the other mode swap each pair (1/6, 4/8, 7/3, 2/5), so the eight fields
        // always cover slots 1 to 8 once each.
        currentSlot = (byte) (Task.mode == 0 ? 1 : 6);
        slotB = (byte) (Task.mode == 0 ? 6 : 1);
        slotC = (byte) (Task.mode == 0 ? 4 : 8);
        slotE = (byte) (Task.mode == 0 ? 8 : 4);
        slotD = (byte) (Task.mode == 0 ? 7 : 3);
        slotH = (byte) (Task.mode == 0 ? 3 : 7);
        slotF = (byte) (Task.mode == 0 ? 2 : 5);
        slotG = (byte) (Task.mode == 0 ? 5 : 2);
        // Resource 104 is acquired before its bytes are read and released afterwards.
        acquire(104);
        refresh();
        recordData = (byte[]) getBytes(104);
        release(104);
        refresh();
    }

    public static void playStage() {

        byte accessor = cardOwner[currentStage];
        // difficulty2 must be 1 to 3, cardOwner[currentStage] must be 0 to 3, and currentLane must
        // be 0 to 2, to index stageTable.
        short[] entry = entryPointsA[stageTable[difficulty2 - 1][accessor][currentLane]];

        short stringId1 = entry[0];
        short slot = entry[1];
        System.out.println("string_id=" + stringId1);

        // Each difficulty level above 1 shifts the script id by 8, so difficulty 2 adds 8.
        short scriptId = (short) (entry[2] + ((difficulty2 - 1) * 8));
        short duration = entry[3];
        short type = entry[4];
        short itemId = (short) (stockCounts[slot] + 10);

        scheduleEventAt(
                entry[0],
                currentStage,
                scriptId,
                new short[]{

                        (short) ((clockToMillis(1, 18, 0) >>> 48) & 0xFFFF),
                        (short) ((clockToMillis(1, 18, 0) >>> 32) & 0xFFFF),
                        (short) ((clockToMillis(1, 18, 0) >>> 16) & 0xFFFF),
                        (short) (clockToMillis(1, 18, 0) & 0xFFFF),
                        itemId,
                        rollDamage()
                });

        pushEvent(24, clockToMillis(1, 18, 0), new short[]{
                -1,
                -1,
                stringId1,
                slot,
                scriptId,
                duration,
                type,
                itemId
        });

        pushEvent(23, clockToMillis(1, 14, 0), new short[]{
                -1,
                -1,
                stringId1,
                slot,
                scriptId,
                duration,
                type,
                itemId
        });

        syncTimers();
    }

    public static void syncTimers() {
        Task.startTime = clockToMillis(1, 18, 0);
        Task.endTime = clockToMillis(1, 18, 0) + toMillis(0, 5, 0);
    }

    public static short rollDamage() {
        return (short) (getCalendarField(clockToMillis(1, 18, 0), 7) - 1);
    }

    public static long computeScore(int minute, int second) {
        // Hours 0 to 11 use first argument 0 and the rest use 1, with the minute and second offset
        // added to either.
        int hour = getCalendarField(0L, 11);
        long offset = toMillis(0, minute, second);
        if (hour >= 0 && hour < 12) {
            return clockToMillis(0, 12, 0) + offset;
        }
        return clockToMillis(1, 12, 0) + offset;
    }

    /**
     * Reads the slot fields, so initSlots must run first.
     */
    public static void resetGame() {
        dayCount = (byte) 40;
        resetStats = true;
        difficulty2 = (byte) 1;
        currentStage = (byte) 0;
        allUnlocked = false;
        Task.endTime = 0L;
        Task.startTime = 0L;
        // Slots are 1 to 8, and index 0 is never used. Each setStatValue call also recomputes the
        // average kept in stockCounts[4].
        for (byte i = 1; i < 9; i++) {
            idleCounts[i] = (byte) 0;
            setStatValue(i, 0);
        }
        for (byte i = 0; i < 8; i++) {
            cooldowns[i] = (byte) 0;
        }
        setStatValue(currentSlot, rankBytes[currentSlot] + 10);
        score2 = (short) 0x96;
        // Every peak starts equal to its current value.
        System.arraycopy(stockCounts, 0, fundsPeak, 0, stockCounts.length);
        for (short i = 1; i < 9; i++) {
            pushEvent(0, baseMillis, new short[]{-2, i, 0});
        }
        pushEvent(8, baseMillis, new short[]{-2, -1, 12});
        pushEvent(7, clockToMillis(0, 12, 1), new short[]{(short) (keyUp & 0xffff), 0});
        pushEvent(32, clockToMillis(0, 12, 1), new short[]{-1, -1});
        pushEvent(39, baseMillis, new short[]{-1, -1});
        pushEvent(40, baseMillis, new short[]{-1, -1});
        pushEvent(41, baseMillis, new short[]{-1, -1});
        pushEvent(42, baseMillis, new short[]{-1, -1});
        pushEvent(43, baseMillis, new short[]{-1, -1});
        // Takes the first four bytes of bufferBytes, then always clears flag 0.
        System.arraycopy(bufferBytes, 0, doneFlagsB, 0, doneFlagsB.length);
        doneFlagsB[0] = (byte) 0;
        slotDone[slotB] = (byte) 0;
        slotDone[slotE] = (byte) 0;
        slotDone[slotD] = (byte) 0;
        slotDone[slotG] = (byte) 0;
        slotDone[currentSlot] = (byte) 1;
        slotDone[slotC] = (byte) 1;
        slotDone[slotH] = (byte) 1;
        slotDone[slotF] = (byte) 1;
        if (Task.mode == 0) {
            queueEvent(keyFire, 4);
            queueEvent(keyRight, 3);
            queueEvent(keyLeft, 2);
        } else {
            queueEvent(keyNum1, 8);
            queueEvent(keySoftRight, 7);
            queueEvent(keySoftLeft, 5);
        }
        queueEvent(eventSlotH, slotC);
        queueEvent(eventSlotH, slotH);
        queueEvent(eventSlotH, slotF);
        // This holds one price per item and must keep 12 entries to match the loop below.
        short[] prices = new short[]{100, 50, 100, 100, 20, 500, 200, 75, 50, 25, 15, 30};
        short[] taken = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < 12; i++) {
            // pick a random day not used by an earlier item
            int j;
            // Redraws until an unused day turns up, so the 12 items land on distinct days. The
            // random range must offer at least 12 days or this never ends.
            for (j = randomRange(0x27); taken[j] != 0; j = randomRange(0x27)) {
            }
            taken[j] = 1;
            pushEvent(44, offsetTime(j, randomRange(0x17), randomRange(0x3b)), new short[]{(short) ((keyNum3 + i) & 0xffff), -1, prices[i]});
        }
        for (short i = 1; i < 9; i++) {
            pushEvent(45, baseMillis, new short[]{-1, i});
        }
    }

    public static void setStat(int index, int value) {
        // Clamped to 0 to 999, so 1200 becomes 999 and -5 becomes 0. The peak only rises.
        stockCounts[index] = (short) (Math.min(Math.max(value, 0), 999));
        fundsPeak[index] = (short) (Math.max(stockCounts[index], fundsPeak[index]));
    }

    public static void setStatValue(int slot, int value) {
        // Clamped to 0 to 125, and the peak only rises.
        rankBytes[slot] = (byte) (Math.min(Math.max(value, 0), 125));
        idleCounts[slot] = (byte) (Math.max(rankBytes[slot], idleCounts[slot]));
        // While doneFlagsB[2] is 0, a requested value above 94 forces both the value and its peak
        // to 94, even if the peak was higher.
        if (value > 94 && doneFlagsB[2] == 0) {
            rankBytes[slot] = (byte) (idleCounts[slot] = (byte) 94);
        }
        int total = 0;
        for (int i = 1; i < 9; i++) {
            total += rankBytes[i];
        }
        // Slot 4 holds the truncated average of slots 1 to 8, so a total of 403 gives 50.
        stockCounts[4] = (short) (total / 8);
        fundsPeak[4] = (short) (Math.max(stockCounts[4], fundsPeak[4]));
    }

    /**
     * Counts every threshold the rank reaches, minus one, so -1 means below all of them. With {0,
     * 20, 50} and rank 30, the result is 1. The table need not be sorted.
     */
    private static int findStatLevel(int slot) {
        int level = -1;
        for (int i = 0; i < levelTable.length; i++) {
            if (rankBytes[slot] >= levelTable[i]) {
                level++;
            }
        }
        return level;
    }

    private static short findSlot(int owner) {
        short count = 0;
        short slot;
        // Scans four slots from 5 when flag 16 is set, otherwise from 1. Returns 0 when no owner
        // matches.
        for (slot = (short) (Task.tasks[Task.currentIndex].hasFlag(16) ? 5 : 1); count < 4; slot++) {
            if (cardOwner[slot] == owner) {
                return slot;
            }
            count++;
        }
        return (short) 0;
    }

    /**
     * Only true in state 12.
     */
    public static boolean isSelected(int slot) {
        return stateStack2[stackTop] == 12 && targetSlot == slot;
    }

    private static boolean isCurrentSelected() {
        return stateStack2[stackTop] == 12 && targetSlot == currentStage;
    }
}
