import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Holds game state in static fields, along with the event log, the schedule queue, record-store
 * saving and loading, and message formatting.
 */
public final class Decompressor extends Canvas implements Runnable {
    public static int baseCount = 3;
    public static int dateFormat = 11;
    public static int deckSize = 38;
    public static int textBank2First = 131072;
    public static int textBank6Item34 = 393250;
    public static int eventRoute = 524335;
    public static int textBank8Item115 = 524403;
    public static int flagOnText = 524505;
    public static int flagOffText = 524506;
    public static int groupOneText = 524509;
    public static int groupTwoText = 524510;
    public static int groupThreeText = 524511;
    public static int groupOtherText = 524512;
    public static int textBank9Item29 = 589853;
    public static int anchorCenter = 589887;
    public static int backKeyMask = 589964;
    public static boolean loading = false;
    public static final boolean[] enabledItems = {false, false, false, false, false, false, true, false, false, true, false,
            true, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, true, false, false, false};
    public static final boolean[] actionAllowed = {true, false, true, false, false, false, true, false, false, false, false, true,
            true, false, false, false, false, false, false, true, true, true, true, false, false, false, false, false,
            false, true, false, false, false, false, false, true, false, false, false};
    public static int actionCode;
    public static int currentEvent;
    public static int bank = 0;
    public static int dayField = 0;

    public static byte[] stepThresholds = {0, 30, 65, 125};

    private static byte costMultiplier = 1;
    private static byte difficulty = 2;
    public static byte difficulty2;

    public static byte dayCount;
    public static boolean gameReady;

    public static byte currentStage;
    public static byte attemptCount;
    public static byte currentLane;

    private static byte[] cooldowns = new byte[8];
    public static boolean hasEvent1;
    private static boolean finished;
    private static boolean allUnlocked;

    private static boolean soundEnabled;
    private static boolean autoPlay;

    private static String[] hintTexts;
    private static short score2;

    // Event log: up to 80 events
    private static short[][] pendingEvents = new short[80][];
    private static long[] eventTimes = new long[80];
    private static int counter;

    private static byte[] doneFlags = new byte[42];

    public static long baseMillis;
    public static Calendar calendar = Calendar.getInstance();
    public static Date currentDate = calendar.getTime();

    // Schedule queue: up to 30 entries
    public static short[][] entryData = new short[30][];
    /**
     * Each row holds state, subType, -1 and owner id, in that order.
     */
    public static short[][] entryStats = new short[30][4];
    /**
     * Stores baseMillis as it was when the entry was added.
     */
    public static long[] entryTimes = new long[30];
    public static int entryTotal;

    private static short[] stockCounts = new short[5];
    private static short[] fundsPeak = new short[5];
    private static byte[] rankBytes = new byte[9];
    private static byte[] idleCounts = new byte[9];
    private static byte[] slotDone = new byte[9];
    private static byte[] doneFlagsB = new byte[4];

    // Up to 40 entries
    public static short[] bonusA = new short[40];
    public static short[] bonusB = new short[40];
    public static short[][] pendingData = new short[40][];
    public static int pendingCount = 0;

    private static byte[][] flagTable = new byte[9][38];

    public static byte[] buffer;
    public static byte[] actionCounts;
    public static byte[][] itemTable;
    public static Sprite[] actors2;

    public static byte[][] frameData;
    public static String[] actionNames;
    public static String[] itemNames;
    public static String[] itemNames2;
    public static String[] itemDescs;
    public static String[] menuLabels = new String[9];
    private static byte[] cardOwner;
    public static int[][][] boardGrid;
    public static int[][][] levelData2;
    public static byte[][] characterGroups;

    public Image backBuffer;
    private static Image backgroundImage;

    private boolean exitRequested3 = false;

    /**
     * Stores the type in element 0, with any data after it. When all 80 slots are used, the event
     * is dropped silently.
     */
    public static void pushEvent(int eventType, long deliveryTime, short[] data) {
        if (counter >= 80) {
            return;
        }
        if (data != null) {
            pendingEvents[counter] = new short[data.length + 1];
            System.arraycopy(data, 0, pendingEvents[counter], 1, data.length);
        } else {
            pendingEvents[counter] = new short[1];
        }
        pendingEvents[counter][0] = (short)(eventType);
        eventTimes[counter] = deliveryTime;
        counter++;
    }

    public static void removeEventsOfType(int eventType) {
        int counter2 = counter;
        int i;
        // Walks downward, so the entry swapped in from the end has always been checked already.
        // Survivors are not kept in their original order.
        while ((i = --counter2) >= 0) {
            if (pendingEvents[i][0] == eventType) {
                pendingEvents[i] = pendingEvents[--counter];
                eventTimes[i] = eventTimes[counter];
            }
        }
    }

    /**
     * Moves the last event into the freed slot, so order is not kept. The slot must be below
     * counter.
     */
    public static void removeEventAt(int slot) {
        pendingEvents[slot] = pendingEvents[--counter];
        eventTimes[slot] = eventTimes[counter];
    }

    public static void scheduleEvent(int eventType, int baseTime) {
        addSchedule(eventType, baseTime, -1, -1, null);
    }

    public static void scheduleEventWithArgs(int eventType, int baseTime, short[] data) {
        // schedule with additional data
        addSchedule(eventType, baseTime, -1, -1, data);
    }

    public static void scheduleEventAt(int eventType, int itemId, int slot, short[] data) {
        // cancel existing schedules owned by the slot, then schedule one owned by it
        cancelSchedulesFor(slot);
        // itemId becomes record[1], and slot becomes the owner that cancelSchedulesFor matches.
        addSchedule(eventType, itemId, -1, slot, data);
    }

    public static void addSchedule(int type, int slotId, int subType, int itemId, short[] data) {
        // Evict the oldest entry when the queue is full
        if (entryTotal >= 30) {
            // Removal shifts entries and keeps their order, so index 0 always holds the oldest.
            removeSchedule(0);
        }

        int index = entryTotal;

        // Copy any provided data into the schedule record
        short[] record = new short[(data == null ? 0 : data.length) + 2];
        if (data != null) {
            System.arraycopy(data, 0, record, 2, data.length);
        }
        // Only 16 bits are kept; for example, 65537 is stored as 1.
        record[0] = (short) (type & 0xFFFF);
        record[1] = (short) slotId;

        entryData[index] = record;
        // State 0 means not yet ready and is what countPendingSchedules counts. An owner of -1
        // means the entry has no owner.
        entryStats[index][0] = 0;
        entryStats[index][1] = (short)(subType & 0xFFFF);
        entryStats[index][2] = -1;
        entryStats[index][3] = (short)itemId;
        entryTimes[index] = baseMillis;
        entryTotal++;
    }

    /**
     * Walks from the end so the shift in removeSchedule cannot skip an entry. Because of the -1
     * test, an id of -1 cancels nothing.
     */
    public static void cancelSchedulesFor(int id) {
        // remove any schedule whose owner id matches
        for (int i = entryTotal - 1; i >= 0; i--) {
            if (entryStats[i][3] != -1 && entryStats[i][3] == id) {
                removeSchedule(i);
            }
        }
    }

    public static void removeSchedule(int index) {
        for (int i = index + 1; i < entryTotal; i++) {
            entryData[i - 1] = entryData[i];
            entryStats[i - 1] = entryStats[i];
            entryTimes[i - 1] = entryTimes[i];
        }

        // Rows are shifted by reference, so after the loop the last two slots share one array. A
        // fresh row breaks that link, because addSchedule writes the stats into the row in place
        // and would otherwise overwrite the entry below it.
        entryStats[entryTotal - 1] = new short[4];
        entryTotal--;
    }

    /**
     * Returns the index of the count-th owned entry, counting from the newest. When there are
     * fewer, it returns how many were found instead of an index.
     */
    public static int findActiveSchedule(int count) {
        int found = 0;
        for (int i = entryTotal - 1; i >= 0; i--) {
            if (entryStats[i][3] != -1) {
                if (found == count) return i;
                found++;
            }
        }

        return found;
    }

    public static int countPendingSchedules() {
        int cnt = 0;
        for (int i = 0; i < entryTotal; i++) {
            if (entryStats[i][0] == 0) cnt++;
        }

        return cnt;
    }

    public static int countActiveSchedules() {
        int cnt = 0;
        for (int i = 0; i < entryTotal; i++) {
            if (entryStats[i][3] != -1) cnt++;
        }

        return cnt;
    }

    /**
     * The owner id indexes doneFlags, so this only works for entries with an owner from 0 to 41;
     * an entry with owner -1 throws. States 1 and 2 both mark the entry ready (state 2), and other
     * values leave it unchanged.
     */
    public static void markScheduleReady(int entryIndex) {
        switch (doneFlags[entryStats[entryIndex][3]]) {
            case 1:
                entryStats[entryIndex][0] = 2;
                break;

            case 2:
                entryStats[entryIndex][0] = 2;
                break;

            default:
                // ignore unknown states
        }
    }

    /**
     * Element 0 of the record is the template id, element 1 the character index, and the arguments
     * start at element 2.
     */
    public static final String getMessage(int index) {
        short[] data = entryData[index];
        String template = stringAt(entryData[index][0]);
        int charData = data[1];
        return formatMessage(template, charData, entryData[index], 2);
    }

    /**
     * Expands a template. "[A:B]" yields A when the active character has flag 16, otherwise B; ']'
     * closes the block. "<A:B>" yields A only when both the active character and the given
     * character have flag 16; '>' closes it. Blocks do not nest, because only one closing
     * character is held at a time.
     */
    public static String formatMessage(String s, int pCharacterIndex, short[] pFnArgs, int pFnArgIndex) {
        StringBuffer result = new StringBuffer();
        int sourceStartIndex = 0;

        int specialArgIndex = pFnArgIndex;
        int terminator = 0;
        boolean inBlock = false;

        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            String res;

            if (!(ch == '[')) {
                if (ch == '<') {
                    result.append(s.substring(sourceStartIndex, i));
                    i = PlayerProfile.characters[PlayerProfile.activeCharacter].hasFlag(16) && PlayerProfile.characters[pCharacterIndex].hasFlag(16) ? i : s.indexOf(':', i);
                    sourceStartIndex = i + 1;
                    inBlock = true;
                    terminator = 62;
                } else if ((ch == ':' && inBlock) || ch == terminator) {
                    result.append(s.substring(sourceStartIndex, i));
                    i = s.indexOf(terminator, i);
                    sourceStartIndex = i + 1;
                    inBlock = false;
                } else if (ch == '%') {
                    result.append(s.substring(sourceStartIndex, i));

                    // Reads the code character after '%', so a template must not end in a lone
                    // '%'.
                    ch = s.charAt(++i);

                    switch (ch) {
                        case 't':
                            try {
                                // Takes four arguments as one long, most significant first.
                                // Masking stops a negative short from filling the high bits; for
                                // example {0, 0, 1, 2} gives 65538.
                                long date = ((long)(pFnArgs[specialArgIndex++] & 0xFFFF) << 48) |
                                             ((long)(pFnArgs[specialArgIndex++] & 0xFFFF) << 32) |
                                             ((long)(pFnArgs[specialArgIndex++] & 0xFFFF) << 16) |
                                             ((long)(pFnArgs[specialArgIndex++] & 0xFFFF));
                                result.append(formatLongDate(date));
                            } catch (Exception e) {
                                result.append("???");
                            }
                            break;
                        case 'z':
                            // Uses one argument: 1 selects the on text and any other value the off
                            // text. The chosen text is expanded with no arguments, so it may only
                            // use codes that take none.
                            res = stringAt(pFnArgs[specialArgIndex++] == 1 ? flagOnText : flagOffText);
                            res = formatMessage(res, 0, null, 0);
                            result.append(res);
                            break;
                        case 'c':
                            try {
                                result.append(menuLabels[pCharacterIndex]);
                            } catch (Exception ex) {
                                System.out.println("character_id=" + pCharacterIndex);
                                System.out.println("pCharacterNames.length=" + menuLabels.length);
                                for (int j = 0; j < menuLabels.length; j++) {
                                    System.out.println(j + " pCharacterNames[l]=" + menuLabels[j]);
                                }
                                result.append("???");
                            }
                            break;
                        case 'f':
                        case 'g':
                        case 'h':
                        case 'i':
                        case 'j':
                            // 'f' through 'j' map to indices 2 through 6. These codes, like
                            // 'o'-'r', '1'-'8', 'm' and 'Q', are not guarded, so a missing entry
                            // throws to the caller.
                            result.append(itemNames2[ch - 100]);
                            break;
                        case 'n':
                            try {
                                int v = pFnArgs[specialArgIndex++];
                                int count = menuLabels.length;
                                int index = (int)(bank * count) + (v % count);
                                // A negative argument gives a negative remainder, which is caught
                                // and shown as "???".
                                index = v % count;
                                result.append(menuLabels[index]);
                            } catch (Exception ex) {
                                result.append("???");
                            }
                            break;
                        case 's':
                            try {
                                result.append(hintTexts[pFnArgs[specialArgIndex++]]);
                            } catch (Exception ex) {
                                result.append("???");
                            }
                            break;
                        case 'b':
                            try {
                                result.append(hintTexts[cardOwner[pCharacterIndex]]);
                            } catch (Exception ex) {
                                result.append("???");
                            }
                            break;
                        case 'q':
                        case 'o':
                        case 'p':
                        case 'r':
                            // 'o', 'p', 'q' and 'r' map to indices 0 to 3.
                            result.append(hintTexts[ch - 111]);
                            break;
                        case 'd':
                            try {
                                result.append(pFnArgs[specialArgIndex++]);
                            } catch (Exception ex) {
                                result.append("???");
                            }
                            break;
                        case 'D':
                            try {
                                result.append(itemNames[pFnArgs[specialArgIndex++]]);
                            } catch (Exception ex) {
                                result.append("???");
                            }
                            break;
                        case 'm':
                            result.append(PlayerProfile.playerName);
                            break;
                        case 'l':
                          try {
                              int i1 = pFnArgs[specialArgIndex++];
                              result.append(itemNames2[i1]);
                          } catch (Exception ex) {
                              result.append("???");
                          }
                          break;
                        case 'G':
                            res = "''";
                            result.append(res);
                            break;
                        case '-':
                            result.append("------------");
                            break;
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                            // '1' through '8' map to labels 1 to 8. Label 0 is reached only
                            // through %c or %n.
                            result.append(menuLabels[ch - 48]);
                            break;
                        case 'Q':
                            result.append(getString(dateFormat));
                            break;
                        case 'L':
                            // 1 and 6, 2 and 5, and 3 and 7 each share a text; any other value
                            // uses the fallback text.
                            int l = pFnArgs[specialArgIndex++];
                            switch (l) {
                                case 1:
                                case 6:
                                    l = groupOneText;
                                    break;
                                case 2:
                                case 5:
                                    l = groupTwoText;
                                    break;
                                case 3:
                                case 7:
                                    l = groupThreeText;
                                    break;
                                default:
                                    l = groupOtherText;
                                    break;
                            }

                            try {
                                res = stringAt(l);
                                result.append(formatMessage(res, 0, null, 0));
                            } catch (Exception ex) {
                                result.append("???");
                            }
                        default:
                          break;
                    }

                    // Resumes copying after the code character, so an unrecognised code is dropped
                    // together with its '%'.
                    sourceStartIndex = i + 1;
                }
             } else {
                result.append(s.substring(sourceStartIndex, i));
                // A '[' with no ':' after it keeps its text whether or not the flag is set.
                int endIndex = s.indexOf(':', i);
                if (endIndex == -1) {
                    endIndex = i;
                }

                i = PlayerProfile.characters[PlayerProfile.activeCharacter].hasFlag(16) ? i : endIndex;
                sourceStartIndex = i + 1;
                inBlock = true;
                terminator = 93;
            }
        }

        result.append(s.substring(sourceStartIndex, s.length()));
        return result.toString();
    }

    /**
     * Returns null on failure. Callers that use the result without checking fall into their own
     * catch blocks.
     */
    public static final RecordStore openStore(String name, boolean create) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, create);
            return store;
        } catch (Exception ex) {
            System.out.println("recordstore exception " + ex);
        }

        return null;
    }

    /**
     * A null store is tolerated, because the resulting exception is caught and logged.
     */
    public static final void closeStore(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("close recordstore exception" + ex);
        }
    }

    /**
     * Reads only the first two fields of slot 1, the time and allUnlocked, which saveGame writes
     * first. Returns null when the slot is missing or unreadable.
     */
    public static long[] readSlotSummary() {
        try {
            RecordStore store = openStore("NYNights1", false);
            byte[] data = store.getRecord(1);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            long[] slotData = new long[2];
            slotData[0] = stream.readLong();
            slotData[1] = stream.readBoolean() ? 1L : 0L;
            closeStore(store);
            return slotData;
        } catch (Exception ex) {
            System.out.println("recordstore 1 exception" + ex);
            return null;
        }
    }

    /**
     * The reads must follow the exact order and sizes that saveGame writes. Any change to one
     * needs the same change to the other.
     */
    public static void loadGame(int slot) throws Exception {
        loading = false;

        RecordStore store = openStore("NYNights" + slot, false);
        byte[] data = store.getRecord(1);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

        baseMillis = stream.readLong();
        currentDate.setTime(baseMillis);
        calendar.setTime(currentDate);

        allUnlocked = stream.readBoolean();

        currentEvent = stream.readInt();

        costMultiplier = stream.readByte();
        difficulty = stream.readByte();
        dayCount = stream.readByte();
        difficulty2 = stream.readByte();

        currentStage = stream.readByte();
        attemptCount = stream.readByte();
        currentLane = stream.readByte();

        gameReady = stream.readBoolean();
        hasEvent1 = stream.readBoolean();
        finished = stream.readBoolean();

        stream.read(cooldowns);

        // Runs before the names are read, so menuLabels[0] set below wins over anything it puts
        // there.
        loadStrings();
        // All stored names must be read to keep the stream in position, but only the first is
        // kept.
        for (int slotId1 = 0; slotId1 < menuLabels.length; slotId1++) {
            if (slotId1 == 0) {
                menuLabels[0] = stream.readUTF();
            } else {
                stream.readUTF();
            }
        }

        PlayerProfile.styleIndices = new byte[3];
        stream.read(PlayerProfile.styleIndices);
        PlayerProfile.primaryColors = new int[3];
        PlayerProfile.secondaryColors = new int[4];

        PlayerProfile.extraStyles = new byte[3];
        stream.read(PlayerProfile.extraStyles);
        PlayerProfile.groupIndex = stream.readInt();
        PlayerProfile.groupData = characterGroups[PlayerProfile.groupIndex];
        PlayerProfile.paletteIndex = stream.readInt();
        PlayerProfile.playerName = stream.readUTF();

        // Only the palette and style indices are stored. The colours are rebuilt from boardGrid
        // and levelData2, which must already be filled, as must characterGroups above.
        PlayerProfile.primaryColors = new int[]{boardGrid[PlayerProfile.paletteIndex][0][PlayerProfile.styleIndices[0]], boardGrid[PlayerProfile.paletteIndex][1][PlayerProfile.styleIndices[1]], boardGrid[PlayerProfile.paletteIndex][2][PlayerProfile.styleIndices[2]]};
        PlayerProfile.secondaryColors = new int[]{levelData2[PlayerProfile.paletteIndex][0][PlayerProfile.styleIndices[0]], levelData2[PlayerProfile.paletteIndex][1][PlayerProfile.styleIndices[1]], levelData2[PlayerProfile.paletteIndex][2][PlayerProfile.styleIndices[2]], 4224336};

        PlayerProfile.firstTotal = stream.readLong();
        PlayerProfile.secondTotal = stream.readLong();

        readShorts(stream, stockCounts);
        readShorts(stream, fundsPeak);

        score2 = stream.readShort();
        stream.read(doneFlagsB);
        stream.read(rankBytes);
        stream.read(idleCounts);
        stream.read(slotDone);
        // actionCounts must already be allocated with the length it had when saved, since read
        // fills exactly that many bytes.
        stream.read(actionCounts);

        for (int slotId1 = 0; slotId1 < flagTable.length; slotId1++) {
            stream.read(flagTable[slotId1]);
        }

        // All 80 slots are stored whatever the count, with empty slots stored as null.
        counter = stream.readInt();
        readLongs(stream, eventTimes);

        for (int slotId1 = 0; slotId1 < pendingEvents.length; slotId1++) {
            pendingEvents[slotId1] = readNullableShorts(stream);
        }

        stream.read(doneFlags);
        for (int slotId1 = 0; slotId1 < entryData.length; slotId1++) {
            entryData[slotId1] = readNullableShorts(stream);
        }

        for (int slotId1 = 0; slotId1 < entryStats.length; slotId1++) {
            readShorts(stream, entryStats[slotId1]);
        }

        readLongs(stream, entryTimes);
        entryTotal = stream.readInt();
        readShorts(stream, bonusA);
        readShorts(stream, bonusB);

        for (int slotId1 = 0; slotId1 < pendingData.length; slotId1++) {
            pendingData[slotId1] = readNullableShorts(stream);
        }

        pendingCount = stream.readInt();
        closeStore(store);
    }

    public static void saveGame(int slot) throws Exception {
    boolean deleted = false;
        // Deletes repeatedly until deletion fails, so the store is always created fresh and its
        // single record gets id 1, which is the id loadGame and readSlotSummary read.
        do {
            deleted = false;

            try {
                RecordStore.deleteRecordStore("NYNights" + slot);
                deleted = true;
            } catch (Exception ex) { }
        } while (deleted);

        ByteArrayOutputStream baos = new ByteArrayOutputStream(5000);
        DataOutputStream stream = new DataOutputStream(baos);

        stream.writeLong(baseMillis);
        stream.writeBoolean(allUnlocked);

        stream.writeInt(actionCode);

        stream.writeByte(costMultiplier);
        stream.writeByte(difficulty);
        stream.writeByte(dayCount);
        stream.writeByte(difficulty2);

        stream.writeByte(currentStage);
        stream.writeByte(attemptCount);
        stream.writeByte(currentLane);

        stream.writeBoolean(gameReady);
        stream.writeBoolean(hasEvent1);
        stream.writeBoolean(finished);

        stream.write(cooldowns);

        for (int slotId1 = 0; slotId1 < menuLabels.length; slotId1++) {
            stream.writeUTF(menuLabels[slotId1]);
        }

        stream.write(PlayerProfile.styleIndices);
        stream.write(PlayerProfile.extraStyles);

        stream.writeInt(PlayerProfile.groupIndex);
        stream.writeInt(PlayerProfile.paletteIndex);

        stream.writeUTF(PlayerProfile.playerName);

        stream.writeLong(PlayerProfile.firstTotal);
        stream.writeLong(PlayerProfile.secondTotal);

        writeShorts(stream, stockCounts);
        writeShorts(stream, fundsPeak);

        stream.writeShort(score2);

        stream.write(doneFlagsB);
        stream.write(rankBytes);
        stream.write(idleCounts);
        stream.write(slotDone);
        stream.write(actionCounts);

        for (int slotId1 = 0; slotId1 < flagTable.length; slotId1++) {
            stream.write(flagTable[slotId1]);
        }

        stream.writeInt(counter);
        writeLongs(stream, eventTimes);

        for (int slotId1 = 0; slotId1 < pendingEvents.length; slotId1++) {
            writeNullableShorts(stream, pendingEvents[slotId1]);
        }

        stream.write(doneFlags);
        for (int slotId1 = 0; slotId1 < entryData.length; slotId1++) {
            short[] dataCopy = null;
            if (entryData[slotId1] != null) {
                dataCopy = new short[entryData[slotId1].length];
                System.arraycopy(entryData[slotId1], 0, dataCopy, 0, entryData[slotId1].length);
            }

            writeNullableShorts(stream, dataCopy);
        }

        for (int slotId1 = 0; slotId1 < entryStats.length; slotId1++) {
            writeShorts(stream, entryStats[slotId1]);
        }

        writeLongs(stream, entryTimes);
        stream.writeInt(entryTotal);
        writeShorts(stream, bonusA);
        writeShorts(stream, bonusB);

        for (int slotId1 = 0; slotId1 < pendingData.length; slotId1++) {
            writeNullableShorts(stream, pendingData[slotId1]);
        }

        stream.writeInt(pendingCount);

        stream.flush();
        stream.close();

        byte[] data = baos.toByteArray();
        baos.close();

        RecordStore store = null;
        try {
            // Errors from here on are only logged and do not reach the caller; the slot's earlier
            // store was already deleted above.
            store = openStore("NYNights" + slot, true);
            store.addRecord(data, 0, data.length);
        } catch (Exception ex) {
            System.out.println("ex=" + ex);
        } finally {
            closeStore(store);
            baos = null;
            data = null;
            System.gc();
        }
    }

    public static void loadLanguage() {
        try {
            RecordStore store = openStore("NYNightsLangauge", false);
            byte[] data = store.getRecord(1);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            // An empty record gives -1, the same value used when no language store can be read.
            bank = stream.read();
            stream.close();
            closeStore(store);
            data = null;
            System.gc();
        } catch (Exception ex) {
            System.out.println("recordstore 4 exception" + ex);
            bank = -1;
        }
    }

    public static void saveLanguage() {
        try {
            RecordStore.deleteRecordStore("NYNightsLangauge");
        } catch (Exception ex) { }

        try {
            RecordStore store = openStore("NYNightsLangauge", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(baos);
            // Only the low 8 bits are written, so the stored range is 0 to 255. A bank of -1 would
            // come back as 255.
            stream.write(bank);
            stream.flush();
            stream.close();
            byte[] bytes = baos.toByteArray();
            store.addRecord(bytes, 0, bytes.length);
            closeStore(store);
            bytes = null;
            System.gc();
        } catch (Exception ex) {
            System.out.println("recordstore 5 exception" + ex);
        }
    }

    /**
     * Opening without create throws when the store is absent, which gives false here.
     */
    public static final boolean optionsStoreExists() {
        boolean result = false;

        try {
            closeStore(RecordStore.openRecordStore("NYNightsOptions", false));
            result = true;
        } catch (Exception ex) { }

        return result;
    }

    /**
     * If the store is missing, the current values are kept.
     */
    public static void loadOptions() {
        try {
            RecordStore store = openStore("NYNightsOptions", false);
            byte[] data = store.getRecord(1);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            soundEnabled = stream.readBoolean();
            autoPlay = stream.readBoolean();
            closeStore(store);
        } catch (Exception ex) {
            System.out.println("recordstore 3 exception" + ex);
        }
    }

    public static void saveOptions() {
        try {
            RecordStore.deleteRecordStore("NYNightsOptions");
        } catch (Exception ex) { }

        try {
            RecordStore store = openStore("NYNightsOptions", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(baos);
            stream.writeBoolean(soundEnabled);
            stream.writeBoolean(autoPlay);
            stream.flush();
            stream.close();
            byte[] bytes = baos.toByteArray();
            store.addRecord(bytes, 0, bytes.length);
            closeStore(store);
            bytes = null;
            System.gc();
        } catch (Exception ex) {
            System.out.println("recordstore 4 exception" + ex);
        }
    }

    public static void writeShorts(DataOutputStream stream, short[] array) throws Exception {
        for (int i = 0; i < array.length; i++) {
            stream.writeShort(array[i]);
        }
    }

    /**
     * The array's length sets how many values are read, so it must match the length that was
     * written.
     */
    public static void readShorts(DataInputStream stream, short[] array) throws Exception {
        for (int i = 0; i < array.length; i++) {
            array[i] = stream.readShort();
        }
    }

    public static void writeLongs(DataOutputStream stream, long[] array) throws Exception {
        for (int i = 0; i < array.length; i++) {
            stream.writeLong(array[i]);
        }
    }

    public static void readLongs(DataInputStream stream, long[] array) throws Exception {
        for (int i = 0; i < array.length; i++) {
            array[i] = stream.readLong();
        }
    }

    // A null array is written as length -1
    public static void writeNullableShorts(DataOutputStream stream, short[] array) throws Exception {
        if (array == null) {
            stream.writeInt(-1);
            return;
        }

        stream.writeInt(array.length);
        writeShorts(stream, array);
    }

    /**
     * A length of 0 gives an empty array, not null; only -1 gives null.
     */
    public static short[] readNullableShorts(DataInputStream stream) throws Exception {
        int length = stream.readInt();
        if (length == -1) {
            return null;
        }

        short[] array = new short[length];
        readShorts(stream, array);
        return array;
    }
}
