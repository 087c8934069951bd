import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Decompressor extends Canvas implements Runnable
{
    public static boolean compactLayout = false;

    // Text ids: the high 16 bits select a text block, the low bits the entry in it.
    public static int textPage = 2;

    /**
     * This and the other ids below 65536 are in block 0.
     */
    public static int textListTitle = 3;

    public static int textListEmpty = 6;

    public static int textFooterHint = 9;

    public static int textMenuTitle = 38;

    public static int itemsBlock = 1;

    /**
     * 65536 is 1 << 16, block 1 entry 0; item descriptions follow it as entries 0..7.
     */
    public static int textItemDescriptions = 65536;

    public static int textBlock1Entry5 = 65541;

    public static int textBlock2Entry0 = 131072;

    public static int helpBlock = 4;

    /**
     * 262144 is 4 << 16, block 4 (helpBlock) entry 0; the next two help texts are entries 1 and 2.
     */
    public static int textHelp1 = 262144;

    public static int textHelp2 = 262145;

    public static int textHelp3 = 262146;

    public static int textMenuOption1 = 393233;

    public static int textMenuOption2 = 393234;

    public static int textBlock8Entry38 = 524326;

    public static int textBlock8Entry176 = 524464;

    public static int textBlock8Entry182 = 524470;

    public static int textBlock9Entry17 = 589841;

    public static int textBlock9Entry53 = 589877;

    public static int textBlock9Entry58 = 589882;

    public static int textBlock9Entry63 = 589887;

    public static int textBlock9Entry127 = 589951;

    /**
     * 589956 is 9 << 16 plus 132, block 9 entry 132. Ids below 65536 are block 0.
     */
    public static int textHelpTitle = 589956;

    public static int textInfoTitle = 589957;

    public static int textItemsTitle = 589972;

    public static int keysHeld;

    public static int keysPressed;

    private static String[] loadedTexts;

    public static int frameTime = 0;

    public static boolean forceRepaint = false;

    private Graphics g;

    private static int[] screenStack = new int[8];

    private static int screenDepth = 0;

    public static String[] itemNames = new String[9];

    public static int[][][] partIdTable;

    public static int[][][] partPaletteTable;

    public static byte[][] skinPalettes;

    private static String[] itemLabels;

    private static int menuSelection;

    private static boolean needsRedraw;

    private static SpriteSheet iconSprite;

    private static boolean useFirstSet;

    private static boolean atRowEdge;

    private static boolean holdRedraw = false;

    private static String secondSetName;

    private static String firstSetName;

    private static int[] partSelection;

    private static SpriteSheet previewSprite;

    private static byte[] colorSelection;

    private static int[] previewColors;

    private static int editRow;

    private static byte[] colorSlots;

    public static byte[] progressFlags;

    public static short[] recordCode;

    public static short[] recordValue;

    public static byte[] recordKind;

    public static byte[] recordGroup;

    public static byte[] recordLevel;

    public static byte[] recordFlags;

    public static short[][] recordRangeFrom;

    public static short[][] recordRangeTo;

    private static int transferSlot;

    private static int transferPool;

    private static int repeatTimer;

    private static boolean repeatActive;

    private static String infoText;

    private static String infoTitle;

    private static String helpText;

    private static int selectedItem;

    private static short[] pageStack;

    private static short pageDepth;

    private static int textOffset;

    private static int nextOffset;

    private static boolean menuOpen;

    private static boolean[] itemHighlights = new boolean[8];

    private static byte[] itemOwned = new byte[8];

    private static int listSelection;

    private static SpriteSheet listIcons;

    private static boolean listHeaderDirty;

    private static int listPage;

    private static int listCount;

    private static boolean listFiltered;

    private static int initialListSelection;

    public Image backBuffer;

    private static SpriteSheet uiSprite;

    private static SpriteSheet extraSprite;

    private static boolean ready;

    private static int highlightedItem;

    private static int drawnSelection;

    public static Font smallFont = Font.getFont(0, 0, 8);

    public static Calendar calendar = Calendar.getInstance();

    private static int previousSelection = 0;

    public static boolean showAmPm = false;

    private static SpriteSheet bodyFont;

    private static SpriteSheet labelFont;

    private static short[] slotValues = new short[5];

    private static byte[] itemLevels = new byte[9];

    public static short[][] recordData = new short[30][];

    public static short[][] recordInfo = new short[30][4];

    public static long[] recordTimes = new long[30];

    public static int recordCount;

    // Up/down change the edited row, left/right cycle the color of that row.
    public boolean handleEditorKeys() {
        int changed = 0;
        boolean handled = false;
        // Masking with ~keysHeld keeps only keys that are not already held, so a held key acts
        // once rather than every frame.
        if ((keysPressed & ~keysHeld & 0x2000e) != 0) {
            atRowEdge = false;
            // atRowEdge records whether the move started on the first or last row.
            if (editRow == 0 || editRow == 3) {
                atRowEdge = true;
            }
            editRow = Math.max(editRow - 1, 0);
        } else if ((keysPressed & ~keysHeld & 0x100380) != 0) {
            atRowEdge = false;
            if (editRow == 0 || editRow == 3) {
                atRowEdge = true;
            }
            editRow = Math.min(editRow + 1, 3);
            handled = true;
        } else if ((keysPressed & ~keysHeld & 0x40092) != 0) {
            // Colors cycle through 0..7 in both directions.
            if (--colorSelection[editRow] < 0) {
                colorSelection[editRow] = 7;
            }
            changed = 1;
            handled = true;
        } else if ((keysPressed & ~keysHeld & 0x80248) != 0) {
            if (++colorSelection[editRow] >= 8) {
                colorSelection[editRow] = 0;
            }
            changed = 1;
            handled = true;
        } else if ((keysPressed & 0xc000) == 0 && !holdRedraw) {
            needsRedraw = false;
        }
        if (changed != 0) {
            // Row 1 is the skin color; the other rows are parts and map to part indices 0, 1 and 2
            // for rows 0, 2 and 3.
            if (editRow == 1) {
                previewSprite.setSkinColor(colorSelection[1]);
                updateSkinColor();
            } else {
                previewSprite.setPartColor(colorSlots[editRow], colorSelection[editRow], colorSelection[1]);
                updatePartColor(editRow < 1 ? editRow : editRow - 1);
            }
        }
        return handled;
    }

    public void applyAppearance() {
        // New arrays are built, so later edits to the selection do not change the profile.
        PlayerProfile.partIndices = new byte[]{(byte) partSelection[0], (byte) partSelection[1], (byte) partSelection[2]};
        // The first table index picks the model set: 0 when useFirstSet, otherwise 1.
        PlayerProfile.partIds = new int[]{partIdTable[useFirstSet ? 0 : 1][0][partSelection[0]],
                partIdTable[useFirstSet ? 0 : 1][1][partSelection[1]], partIdTable[useFirstSet ? 0 : 1][2][partSelection[2]]};
        PlayerProfile.paletteIds = new int[]{partPaletteTable[useFirstSet ? 0 : 1][0][partSelection[0]],
                partPaletteTable[useFirstSet ? 0 : 1][1][partSelection[1]],
                partPaletteTable[useFirstSet ? 0 : 1][2][partSelection[2]], 4224336};
        // Row 1 holds the skin color and is stored apart from the three part colors.
        PlayerProfile.colorIndices = new byte[]{colorSelection[0], colorSelection[2], colorSelection[3]};
        PlayerProfile.skinColor = colorSelection[1];
        PlayerProfile.skinPalette = skinPalettes[PlayerProfile.skinColor];
        PlayerProfile.modelSet = useFirstSet ? 0 : 1;
        PlayerProfile.modelName = useFirstSet ? firstSetName : secondSetName;
    }

    public static void clearProgressFlags() {
        // The loop bound matches the 29 entries allocated in loadRecordTable.
        for (int i = 0; i < 29; i++) {
            progressFlags[i] = 0;
        }
    }

    public static void loadRecordTable() {
        progressFlags = new byte[29];
        openBlock(101);
        flushBlocks();
        byte[] data = blockData(101);
        int offset = 0;
        // The count is read as a signed byte, so the table holds at most 127 records; a stored
        // count above 127 turns negative and the array allocations throw.
        byte count = (byte) readByte(data, offset++);
        recordCode = new short[count];
        recordValue = new short[count];
        recordKind = new byte[count];
        recordGroup = new byte[count];
        recordLevel = new byte[count];
        recordFlags = new byte[count];
        recordRangeFrom = new short[count][2];
        recordRangeTo = new short[count][2];
        // Each record is 16 bytes after the leading count byte: code and value as shorts, four
        // single bytes, then two from/to pairs of shorts.
        for (int i = 0; i < count; i++) {
            recordCode[i] = (short) readShort(data, offset);
            offset += 2;
            recordValue[i] = (short) readShort(data, offset);
            offset += 2;
            recordKind[i] = (byte) readByte(data, offset++);
            recordGroup[i] = (byte) readByte(data, offset++);
            recordLevel[i] = (byte) readByte(data, offset++);
            recordFlags[i] = (byte) readByte(data, offset++);
            recordRangeFrom[i][0] = (short) readShort(data, offset);
            offset += 2;
            recordRangeFrom[i][1] = (short) readShort(data, offset);
            offset += 2;
            recordRangeTo[i][0] = (short) readShort(data, offset);
            offset += 2;
            recordRangeTo[i][1] = (short) readShort(data, offset);
            offset += 2;
        }
        closeBlock(101);
        flushBlocks();
    }

    public void drawPreview() {
        g.setColor(10074060);
        if (compactLayout) {
            // The preview sits 39 px higher in the compact layout; the sprite is anchored 43 px
            // below the box top (52 + 43 = 95, 91 + 43 = 134).
            g.fillRect(37, 52, 18, 44);
            previewSprite.posY = 95;
        } else {
            g.fillRect(37, 91, 18, 44);
            previewSprite.posY = 134;
        }
        previewSprite.posX = 43;
        previewSprite.draw(g);
    }

    // Looks up the RGB color of the chosen palette for a body part.
    public static void updatePartColor(int part) {
        Asset partAsset = Asset.get(partIdTable[useFirstSet ? 0 : 1][part][partSelection[part]]);
        partAsset.load();
        byte[] partData = partAsset.data;
        int[] links = partAsset.links;
        // Color choice 0 maps to palette 7 and choice k to palette k - 1, so the eight choices
        // cover links 0..7; links must hold at least eight entries.
        int paletteIndex = colorSelection[part < 1 ? part : part + 1] - 1;
        if (paletteIndex < 0) {
            paletteIndex = 7;
        }
        Asset palette = Asset.get(links[paletteIndex]);
        palette.load();
        byte[] paletteData = palette.data;
        int colorIndex = 0;
        switch (part) {
            case 0:
                colorIndex = 13;
                break;
            case 1:
                colorIndex = 10;
                break;
            case 2:
                colorIndex = 13;
                break;
            default:
                break;
        }
        // Palette data is packed RGB triples, so entry 13 starts at byte 39 and entry 10 at byte
        // 30.
        int offset = colorIndex * 3;
        // Slot 1 of previewColors holds the skin color, so part 0 uses slot 0 and parts 1 and 2
        // use slots 2 and 3.
        int slot = part < 1 ? part : part + 1;
        // Each byte is masked with 0xff because Java bytes are signed; without it a component of
        // 0x80 or more would spill ones into the higher bits.
        previewColors[slot] = part == 0 && paletteIndex == 7 ? 32767
                : ((paletteData[offset] & 0xff) << 16) + ((paletteData[offset + 1] & 0xff) << 8) + (paletteData[offset + 2] & 0xff);
    }

    public static void updateSkinColor() {
        byte[] palette = skinPalettes[colorSelection[1]];
        // Offset 3 selects the second RGB triple of the skin palette.
        int offset = 3;
        previewColors[1] = (palette[offset] & 0xff) << 16 | (palette[offset + 1] & 0xff) << 8 | palette[offset + 2] & 0xff;
    }

    // Moves points between the selected slot and the shared pool, repeating while the key is held.
    public void adjustSlot(int keyMask, int step) {
        // The first press acts at once; while the key stays down the timer runs down by frameTime,
        // and once it reaches zero repeatActive lets each frame act without a fresh press.
        if ((keysPressed & keyMask) != 0) {
            repeatTimer -= frameTime;
            if (repeatTimer <= 0) {
                repeatActive = true;
            }
            if ((keysPressed & ~keysHeld & keyMask) != 0) {}
            if ((keysPressed & ~keysHeld & keyMask) != 0 || repeatActive) {
                // In this branch the step only moves points, so slot plus pool stays the same and
                // neither goes below zero; a negative step moves points back into the pool.
                if (slotValues[transferSlot] + step >= 0 && transferPool - step >= 0) {
                    slotValues[transferSlot] += step;
                    transferPool -= step;
                } else {
                    if (transferPool - step < 0) {
                        transferPool = slotValues[transferSlot];
                        slotValues[transferSlot] = 0;
                    }
                    if (slotValues[transferSlot] + step < 0) {
                        slotValues[transferSlot] = (short) transferPool;
                        transferPool = 0;
                    }
                }
                repeatTimer = 500;
                needsRedraw = true;
            }
        }
    }

    public void drawNotice() {
        clearScreen((String) null, 0, 0, 128, 160);
        drawSoftKeys(labelFont, 1, 0);
        drawCaption(getText(textFooterHint), true, 10, 149, 38);
    }

    private boolean scrollText() {
        if ((keysPressed & ~keysHeld & 0x2000e) != 0) {
            if (pageDepth - 1 >= 0) {
                textOffset = pageStack[--pageDepth];
            }
            needsRedraw = true;
        } else if ((keysPressed & ~keysHeld & 0x100380) != 0) {
            if (nextOffset != -1) {
                // The current offset is pushed so that "up" can return to it; nextOffset of -1
                // means the text ends on this page.
                pageStack[pageDepth++] = (short) textOffset;
                // The cap must equal the length of pageStack allocated in openInfo (20); at the
                // cap the top slot is reused, so only the newest back-step is kept there.
                if (pageDepth == 20) {
                    pageDepth--;
                }
                textOffset = nextOffset;
            }
            needsRedraw = true;
        }
        return needsRedraw;
    }

    private final void drawInfo() {
        if (needsRedraw || forceRepaint) {
            if (screenStack[screenDepth] != 12) {
                drawScreenHeader(-1, getText(textInfoTitle));
                drawSoftKeys(labelFont, 1, -1);
                // Screen 12 shows the text in a smaller label-font box with the arrows drawn at
                // the bottom.
                nextOffset = bodyFont.drawWrapped(g, infoText, textOffset, infoText.length(), 64, 33, 108, 100, 11, 1);
            } else {
                nextOffset = labelFont.drawWrapped(g, infoText, textOffset, infoText.length(), 64, 120, 108, 30, 9, 1);
            }
            needsRedraw = false;
        }
        if (screenStack[screenDepth] == 12) {
            if (nextOffset != -1) {
                uiSprite.drawFrame(g, 101, 59, 158, 0);
            }
            if (textOffset > 0) {
                uiSprite.drawFrame(g, 102, 69, 158, 0);
            }
        } else {
            drawScrollArrows(textOffset != 0, nextOffset != -1);
        }
    }

    private final void openInfo(String title, String text) {
        textOffset = 0;
        pageStack = new short[20];
        pageDepth = 0;
        infoTitle = title;
        if (screenStack[screenDepth] != 12) {
            // Trailing blanks let the last page scroll fully out.
            infoText = new StringBuffer().append(text).append("                              ").toString();
        } else {
            infoText = text;
        }
        needsRedraw = true;
    }

    // Screen handler phases: 0 input, 1 paint, 2 enter, 3 leave, 4 refresh.
    private final void helpScreen(int phase, int depth, int[] args) {
        if (phase == 0) {
            if (depth == screenDepth) {
                if ((keysPressed & ~keysHeld & 0x2000e) != 0) {
                    if (pageDepth - 1 >= 0) {
                        textOffset = pageStack[--pageDepth];
                    }
                    needsRedraw = true;
                } else if ((keysPressed & ~keysHeld & 0x100380) != 0) {
                    if (nextOffset != -1) {
                        pageStack[pageDepth++] = (short) textOffset;
                        // This cap matches the 25-entry pageStack made on entry.
                        if (pageDepth == 25) {
                            pageDepth--;
                        }
                        textOffset = nextOffset;
                    }
                    needsRedraw = true;
                }
                if ((keysPressed & ~keysHeld & 0x4000) != 0) {
                    closeScreen(true);
                }
            }
        } else if (phase == 4) {
            needsRedraw = true;
        } else if (phase == 1) {
            if (needsRedraw) {
                drawScreenHeader(-1, getText(textHelpTitle));
                nextOffset = bodyFont.drawWrapped(g, helpText, textOffset, helpText.length(), 9, 32, 110, 107, 10, 0);
                if (nextOffset != -1) {
                    uiSprite.drawFrame(g, 101, 64, 146, 0);
                }
                if (textOffset != 0) {
                    uiSprite.drawFrame(g, 102, 64, 34, 0);
                }
                drawSoftKeys(labelFont, 1, -1);
                needsRedraw = false;
            }
        } else if (phase == 2) {
            openBlock(helpBlock);
            flushBlocks();
            // The three help texts are joined while the block is open; the joined copy is used
            // after the block is closed.
            helpText = new StringBuffer().append(getText(textHelp1)).append(getText(textHelp2)).append(getText(textHelp3)).toString();
            closeBlock(helpBlock);
            flushBlocks();
            textOffset = 0;
            pageStack = new short[25];
            pageDepth = 0;
            needsRedraw = true;
            // The sprite sheet is made once and kept; leaving the screen does not release it.
            if (uiSprite == null) {
                uiSprite = new SpriteSheet(968);
            }
        } else if (phase == 3) {
            // Leaving drops the text and page stack so they can be collected; entering rebuilds
            // both.
            helpText = null;
            pageStack = null;
            needsRedraw = true;
        }
    }

    private final void itemsScreen(int phase, int depth, int[] args) {
        if (phase == 0) {
            // The screen below gets its input phase first, so it keeps running while this one is
            // on top; only the top screen reacts to keys.
            runScreen(depth - 1, screenStack[depth - 1], 0, args);
            if (depth == screenDepth && (keysPressed & ~keysHeld) != 0) {
                if ((keysPressed & ~keysHeld & 0x40092) != 0) {
                    // Item selection wraps within 0..7, and changing item restarts the description
                    // from its first page.
                    selectedItem = selectedItem - 1 < 0 ? 7 : selectedItem - 1;
                    pageDepth = 0;
                    textOffset = 0;
                    playSound(16, true);
                } else if ((keysPressed & ~keysHeld & 0x80248) != 0) {
                    selectedItem = selectedItem + 1 < 8 ? selectedItem + 1 : 0;
                    pageDepth = 0;
                    textOffset = 0;
                    playSound(16, true);
                } else if ((keysPressed & ~keysHeld & 0x2000e) != 0) {
                    if (pageDepth - 1 >= 0) {
                        textOffset = pageStack[--pageDepth];
                    }
                } else if ((keysPressed & ~keysHeld & 0x100380) != 0) {
                    if (nextOffset != -1) {
                        pageStack[pageDepth++] = (short) textOffset;
                        // This cap matches the 10-entry pageStack made on entry; raising one
                        // without the other overruns the array.
                        if (pageDepth == 10) {
                            pageDepth--;
                        }
                        textOffset = nextOffset;
                    }
                } else if ((keysPressed & ~keysHeld & 0x208000) != 0 && itemOwned[selectedItem] != 0) {
                    openScreen(38, new int[]{selectedItem + 1});
                    playSound(15, true);
                    pageDepth = 0;
                    textOffset = 0;
                } else if ((keysPressed & ~keysHeld & 0x4000) != 0) {
                    // highlightedItem is 1-based, with 0 meaning none.
                    if (highlightedItem != 0) {
                        itemHighlights[highlightedItem - 1] = false;
                        closeScreen(true);
                    } else {
                        closeScreen(true);
                    }
                }
                needsRedraw = true;
            }
        } else if (phase == 1) {
            if (needsRedraw) {
                g.setClip(0, 0, 128, 160);
                drawScreenHeader(-1, getText(textItemsTitle));
                int left = 7;
                int item = 0;
                int x = left;
                // Cells are 14 px apart from x 7, so the eighth starts at 105; the 15 px fill lets
                // neighbours share a border column.
                while (item < 8) {
                    if (itemOwned[item] != 0) {
                        uiSprite.drawFrame(g, 88 + item, x + 7, 37, 0);
                    } else {
                        g.setColor(3381708);
                        g.fillRect(x, 27, 15, 17);
                        bodyFont.drawString(g, "?", x + 7, 39, 0, 1);
                    }
                    g.setColor(18568);
                    g.drawRect(x, 27, 14, 16);
                    item++;
                    x += 14;
                }
                g.setColor(16359170);
                g.drawRect(selectedItem * 14 + left, 27, 14, 16);
                // A second, larger rectangle gives the selection a 2 px frame.
                g.drawRect(selectedItem * 14 + left - 1, 26, 16, 18);
                if (itemOwned[selectedItem] != 0) {
                    g.setColor(4877733);
                    g.fillRect(8, 45, 112, 26);
                    // itemNames and itemLevels are indexed by the 1-based item, so index 0 is not
                    // read here.
                    labelFont.drawString(g, itemNames[selectedItem + 1], 10, 53, 0, 0);
                    drawItemLevel(14, 56, selectedItem + 1);
                    // itemsBlock stays open from entry to leave, which keeps block 1 texts
                    // readable while painting; item 3 reads id 65539, block 1 entry 3.
                    String description = formatText(getText(textItemDescriptions + selectedItem), 0, null, 0);
                    nextOffset = bodyFont.drawWrapped(g, description, textOffset, description.length(), 8, 77, 112, 70, 10, 0);
                    if (nextOffset != -1) {
                        uiSprite.drawFrame(g, 101, 64, 150, 0);
                    }
                    if (textOffset != 0) {
                        uiSprite.drawFrame(g, 102, 64, 76, 0);
                    }
                }
                drawSoftKeys(labelFont, 1, itemOwned[selectedItem] != 0 ? 5 : -1);
                needsRedraw = false;
            }
            if (menuOpen) {
                String[] options = {getText(textMenuOption1), getText(textMenuOption2)};
                drawMenu(new StringBuffer().append("  ").append(getText(textMenuTitle)).toString(), options, menuSelection, -1, 80, -1, 0, false);
                drawSoftKeys(labelFont, 1, 0);
            }
        } else if (phase == 2) {
            needsRedraw = true;
            menuOpen = false;
            textOffset = 0;
            // The page stack is created here and dropped on leave, so scrolling is only valid
            // while the screen is active.
            pageStack = new short[10];
            pageDepth = 0;
            menuSelection = 1;
            openBlock(itemsBlock);
            flushBlocks();
        } else if (phase == 3) {
            pageStack = null;
            closeBlock(itemsBlock);
            flushBlocks();
        }
    }

    public void drawItemLevel(int x, int y, int item) {
        g.setColor(16777215);
        // The bar and the label both use 125 as the maximum, e.g. "42/125" followed by the label.
        drawBar(itemLevels[item], 125, null, x, y);
        String label = formatText(itemLabels[itemLabelIndex(item)], item, null, 0);
        labelFont.drawString(g,
                new StringBuffer().append("").append(itemLevels[item]).append("/").append(125).append(" ").append(label).toString(),
                x - 4, y + 12, 0, 4);
    }

    // List of saved records, six per page.
    private final void recordsScreen(int phase, int depth, int[] args) {
        if (phase == 0) {
            if (depth == screenDepth) {
                if ((keysPressed & ~keysHeld & 0x100380) != 0) {
                    listSelection = listSelection + 1 < listCount ? listSelection + 1 : 0;
                    playSound(16, true);
                } else if ((keysPressed & ~keysHeld & 0x2000e) != 0) {
                    listSelection = listSelection - 1 < 0 ? listCount - 1 : listSelection - 1;
                    playSound(16, true);
                } else if ((keysPressed & ~keysHeld & 0x4000) != 0) {
                    closeScreen(true);
                } else if ((keysPressed & ~keysHeld & 0x208020) != 0 && listCount > 0) {
                    needsRedraw = true;
                    playSound(15, true);
                    openScreen(17, args);
                }
            }
        } else if (phase == 4) {
            listHeaderDirty = true;
            needsRedraw = true;
            // Rows are listed newest first: display row r shows record recordCount - 1 - r.
            drawnSelection = listSelection - 6 * (listCount / 6);
        } else if (phase == 1) {
            if (listHeaderDirty) {
                drawListHeader();
                listHeaderDirty = false;
            }
            if (depth == screenDepth) {
                int page = listSelection / 6;
                if (page != listPage || needsRedraw) {
                    drawListHeader();
                    listPage = page;
                    needsRedraw = true;
                }
                // When the page has not changed, only the old and new highlight rectangles are
                // redrawn instead of the whole list.
                if (!needsRedraw && drawnSelection >= 0 && drawnSelection <= listCount) {
                    if (listSelection != drawnSelection && recordCount > 0) {
                        g.setColor(16777215);
                        // Row rectangles sit 17 px apart from y 28, so row 2 of a page is at y 62;
                        // this matches y - 14 in the full redraw.
                        g.drawRect(27, 28 + previousSelection % 6 * 17, 90, 11);
                        g.setColor(16359170);
                        g.drawRect(27, 28 + listSelection % 6 * 17, 90, 11);
                        previousSelection = listSelection;
                        drawnSelection = listSelection;
                    }
                } else {
                    int x = 15;
                    int y = 42;
                    int fullPages = listCount / 6;
                    // Page count rounds up: 13 records give 2 full pages plus 1, so 3 pages.
                    int pageCount = fullPages + (fullPages * 6 < listCount ? 1 : 0);
                    int first = page * 6;
                    int min = Math.min(first + 6, listCount);
                    int row = first;
                    while (row < min) {
                        int record = listFiltered ? filteredRecord(row) : recordCount - 1 - row;
                        // A record whose fourth info field is not -1 is refreshed before its icon
                        // and text are drawn.
                        if (recordInfo[record][3] != -1) {
                            refreshRecord(record);
                        }
                        listIcons.drawFrame(g, recordInfo[record][0], x - 4, y - 2, 0);
                        g.setColor(row == listSelection ? 16359170 : 16777215);
                        g.drawRect(27, y - 14, 90, 11);
                        bodyFont.drawString(g,
                                new StringBuffer().append("\u00a4").append(itemNames[recordData[record][1]]).append("\u00a4")
                                .toString(), x + 13, y - 5, 0, 0);
                        bodyFont.drawString(g, formatDate(recordTimes[record]), 88, y - 5, 0, 0);
                        if (pageCount > 1) {
                            uiSprite.drawFrame(g, 101, 60, 158, 0);
                            uiSprite.drawFrame(g, 102, 70, 158, 0);
                        }
                        row++;
                        y += 17;
                    }
                    // With an empty list the page count is 0, so the empty-list text is shown
                    // instead of a page number.
                    if (pageCount > 0) {
                        bodyFont.drawString(g,
                                new StringBuffer().append(getText(textPage)).append(" ").append(page + 1).append("/").append(pageCount)
                                .toString(), 64, 145, 0, 1);
                    } else if (listCount == 0) {
                        bodyFont.drawString(g, getText(textListEmpty), 64, 80, 0, 1);
                    }
                    drawSoftKeys(labelFont, 1, 0);
                    needsRedraw = false;
                    previousSelection = listSelection;
                }
            }
        } else {
            if (phase == 2) {
                // A nonzero first argument lists only the filtered records.
                listFiltered = args[0] != 0;
                listCount = listFiltered ? filteredRecordCount() : recordCount;
                listSelection = 0;
                drawnSelection = -1;
                listHeaderDirty = true;
                // The start row is the newest record whose first info field is 0, converted to its
                // display row; without one the list starts at the top.
                for (int i = 0; i < recordCount; i++) {
                    if (recordInfo[i][0] == 0) {
                        listSelection = recordCount - 1 - i;
                        break;
                    }
                }
                initialListSelection = listSelection;
                listIcons = new SpriteSheet(5243372);
                needsRedraw = true;
                return;
            }
            if (phase == 3) {
                // The icon sheet is released on leave and created again on the next entry.
                listIcons.release();
                listIcons = null;
                System.gc();
            }
        }
    }

    private final void drawListHeader() {
        drawScreenHeader(-1, getText(textListTitle));
        drawClock();
    }

    private final void drawClock() {
        labelFont.drawString(g, formatDate(0L), 76, 12, 0, 8);
        labelFont.drawString(g, formatTime(0L), 118, 12, 0, 8);
        if (showAmPm) {
            // Field 9 is Calendar.AM_PM.
            iconSprite.drawFrame(g, dateField(0L, 9) == 0 ? 17 : 18, 119, 12, 0);
        }
    }
}
