import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Decompressor extends Canvas implements Runnable {

    public static Decompressor instance;

    public static int dayField = 0;
    public static int scoreMax3 = 3;
    public static int countA = 38;
    /**
     * The event ids share the high part 0x80000, and callers mask with 0xffff to keep only the low
     * id. For example, eventReset is 524301 and 524301 & 0xffff is 13.
     */
    public static int eventBase = 524288;
    public static int eventReset = 524301;
    public static int eventOpenDoor = 524302;
    public static int eventTrade = 524303;
    public static int eventClaim = 524304;
    public static int eventPayA = 524305;
    public static int eventPayB = 524306;
    public static int eventGuard = 524307;
    public static int eventSeal = 524308;
    public static int eventMark = 524309;
    public static int eventRelease = 524310;
    public static int eventRestock = 524311;
    public static int eventFee = 524313;
    public static int eventCall = 524314;
    public static int eventReturn = 524317;
    public static int eventStart = 524321;
    public static int eventSignalA = 524325;
    public static int anchorBottomRight = 524326;
    public static int eventSignalC = 524327;
    public static int eventAlarm = 524328;
    public static int eventBeaconA = 524331;
    public static int eventBeaconB = 524332;
    public static int eventRoute = 524335;
    public static int eventHold = 524336;
    public static int eventLink = 524337;
    public static int eventOrder = 524338;
    public static int eventNotice = 524339;
    public static int eventSupply = 524340;
    public static int eventBuild = 524341;
    public static int eventDeliver = 524342;
    public static int eventInspect = 524343;
    public static int eventReport = 524344;
    public static int eventDispatch = 524345;
    public static int eventSlotA = 524402;
    public static int eventSlotB = 524410;
    public static int eventSlotC = 524418;
    public static int eventSlotD = 524426;
    public static int eventSlotE = 524434;
    public static int eventSlotF = 524442;
    public static int eventSlotG = 524450;
    public static int eventTimer = 524473;
    public static int eventSlotH = 524475;
    public static int eventSlotI = 524504;
    public static int eventTickA = 589958;
    public static int backKeyMask = 589964;
    private static int[] dialValues = new int[5];
    private static boolean isHidden;
    public static final boolean[] actionAllowed =
      {true, false, true, false, false,
       false, true, false, false, false,
       false, true, true, false, false,
       false, false, false, false, true,
       true, true, true, false, false,
       false, false, false, false, true,
       false, false, false, false, false,
       true, false, false, false};
    public static long totalTime = 0L;
    private static int[] stateStack2 = new int[8];
    private static int stackTop = 0;
    public static byte[] stepOffsetsA = {0, 30, 65, 125};
    public static byte[] bytePalette = {0, 30, 65, 125};
    public static byte[] gridOffsets = {0, 0, 1, 2};
    public static byte[] stepIndexB = {0, 3, 4, 5};
    public static String[] labelNames;
    public static String[] menuLabels = new String[9];
    public static byte[] characterGroups[];
    public static String[] actionNames;
    public static byte[] bufferBytes;
    private static byte[] cardOwner;
    private static String[] iconNames;
    private static byte[] animData;
    private static Image backgroundImage;
    private static int[] cursorPos;
    public static short[] costShorts;
    public static short[][] entryPointsA;
    public static byte dayCount;
    public static byte difficulty2;
    private static boolean[] flagsSet = new boolean[8];
    public Image backBuffer;
    public Sprite infoPanel;
    public static boolean banner;
    public static byte currentAction;
    public static boolean flagAo;
    private static Sprite activeSession;
    private static int cacheCount;
    private static int targetSlot;
    private static String statusText;
    private static char keyChar;
    private static boolean flagAa;
    private static short animFrame;
    private static byte[] hpTable;
    public static boolean flagJ;
    public static boolean flagI;
    private static boolean hideHud = false;
    private static int counterDh;
    private static boolean flagAv;
    private static boolean flagAg = false;
    public static Fonts actors[];
    public static byte currentMessage[];
    public static int currentEvent;
    public static long baseMillis;
    /**
     * Each row is {type, arg, slot, extra...}, and the extra fields depend on the type. eventTimes
     * at the same index holds the time at which the row becomes due. There is room for 80 rows.
     */
    private static short pendingEvents[][] = new short[80][];
    private static long eventTimes[] = new long[80];
    private static int counter;
    private static byte doneFlags[] = new byte[42];
    private static short stockCounts[] = new short[5];
    private static short score2;
    private static byte doneFlagsB[] = new byte[4];
    private static byte rankBytes[] = new byte[9];
    private static byte slotDone[] = new byte[9];
    private static byte currentSlot;
    /**
     * bonusA, bonusB and pendingData are parallel arrays that form one queue of at most 40
     * entries, and an entry uses the same index in all three.
     */
    public static short bonusA[] = new short[40];
    public static short bonusB[] = new short[40];
    public static short pendingData[][] = new short[40][];
    public static int pendingCount = 0;
    public static boolean finished2;
    public static byte currentStage;
    public static byte attemptCount;
    public static byte currentLane;
    /**
     * Column 2 stays -1 until a result is known. Types 10, 22 and 48 poll it and do nothing until
     * it changes.
     */
    public static short entryStats[][] = new short[30][4];
    public static int entryTotal;

    // Runs the scheduled event at idx once its time has come.
    public static void processEvent(int idx) {
        // The row is read before the time check, so idx must index a filled row even when the
        // event is not due yet.
        if (counter == 0) return;
        short ev[] = pendingEvents[idx];
        short type = ev[0];
        short arg = ev[1];
        short slot = ev[2];
        if (baseMillis < eventTimes[idx]) return;

        // while the HUD is hidden only these event types are processed
        switch (type) {
        // Except for type 0, the always-allowed types 39 to 43 keep their row queued until their
        // condition holds. That lets them fire after the HUD returns.
        case 0: case 39: case 40: case 41: case 42: case 43: break;
        default: if (hideHud) return;
        }

        switch (type) {
        case 2:
            if (countPendingSchedules() == 0) {
                removeEventAt(idx);
                doneFlags[0] = 1;
                if (arg != -1) displayMessage(arg & 0xffff);
            }
            break;

        case 3:
            if (countPendingSchedules() == 0) {
                removeEventAt(idx);
                short[] arr = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
                // 92 is the character code of the backslash. Strings with two or more backslashes
                // go through scheduleAction instead.
                int pos = instance.countChar(stringAt(arg), 92);
                if (pos >= 2)
                    scheduleAction(arg, currentSlot, arg, -1, arr);
                else
                    scheduleEventWithArgs(arg, currentSlot, arr);
                // This chains a new type-3 event with arg+1 until arg reaches the low id of
                // eventSlotI, which is 216.
                if (arg < (eventSlotI & 0xffff))
                    pushEvent(3, baseMillis, new short[]{(short)(arg+1), (short)currentSlot});
            }
            break;

        case 6:
            removeEventAt(idx);
            scheduleEvent(arg, slot);
            break;

        case 44:
            int points = ev[3];
            removeEventAt(idx);
            scheduleEvent(arg, currentSlot);
            // The score is capped at 9999. The points come from ev[3] of the row.
            if ((score2 += points) > 9999) score2 = 9999;
            break;

        case 9:
            removeEventAt(idx);
            scheduleAction(eventCall + difficulty2 - 1, currentSlot, eventReturn - 1, -1, null);
            // ev[3] records entryTotal-1, the row the scheduling call just added, so type 10 can
            // wait for that row's result.
            pushEvent(10, baseMillis, new short[]{-2, -1, (short)(entryTotal-1)});
            break;

        case 10:
            short first = entryStats[ev[3]][2];
            if (first != -1) {
                removeEventAt(idx);
                pushEvent(11, baseMillis, new short[]{-1, -1, first});
            }
            break;

        case 17:
            removeEventAt(idx);
            scheduleEventAt(eventBuild, (int)slot, 6, (short[])null);
            pushEvent(18, baseMillis, new short[]{-1, -1});
            break;

        case 18:
            // Only stocks 0 to 3 are checked here; stock 4 does not count. difficulty2 then rises
            // by one.
            if (stockCounts[1] >= 45 && stockCounts[3] >= 45 && stockCounts[2] >= 45 && stockCounts[0] >= 45 && countPendingSchedules() == 0) {
                removeEventAt(idx);
                doneFlags[6] = 1;
                if (eventDeliver != -1) displayMessage(eventDeliver & 0xffff);
                // difficulty2 indexes stepOffsetsA, bytePalette, gridOffsets and stepIndexB, which
                // have 4 entries each, so it must stay within 0 to 3.
                doneFlagsB[1] = 1; difficulty2++;
                pushEvent(9, toMillis(0,0,10), new short[]{-1, -1});
            }
            break;

        case 19:
            removeEventAt(idx);
            scheduleEventAt(eventInspect, (int)slot, 7, (short[])null);
            pushEvent(20, baseMillis, new short[]{-1, -1});
            break;

        case 20:
            boolean ok = true;
            // Rank 0 is skipped; only slots 1 to 8 must reach 0x30 (48).
            for (int s = 1; s < 9; s++)
                if (rankBytes[s] < 0x30) { ok = false; break; }
            if (ok && countPendingSchedules() == 0) {
                removeEventAt(idx);
                doneFlags[7] = 1;
                if (eventReport != -1) displayMessage(eventReport & 0xffff);
                doneFlagsB[2] = 1; difficulty2++;
                pushEvent(9, toMillis(0,0,10), new short[]{-1, -1});
            }
            break;

        case 21:
            removeEventAt(idx);
            scheduleAction((difficulty2 == 1 ? eventSlotA : eventSlotD) + currentStage - 1, currentStage, eventSlotB - 1, -1, null);
            pushEvent(22, baseMillis, new short[]{-2, -1, (short)(entryTotal-1)});
            break;

        case 22:
            int res = entryStats[ev[3]][2];
            if (res != -1) {
                removeEventAt(idx);
                int off = 0;
                switch(difficulty2) {
                    case 1: off = res==0 ? eventSlotB : eventSlotC; break;
                    default: off = res==0 ? eventSlotE : eventSlotF; break;
                }
                scheduleEvent(off + currentStage - 1, currentStage);
                // Answering this prompt lowers the rank of the current stage by 20.
                setStatValue(currentStage, rankBytes[currentStage] - 20);
                if (difficulty2 == 1) pushEvent(17, baseMillis, new short[]{-1, (short)currentStage});
                else if (difficulty2 == 2) pushEvent(19, baseMillis, new short[]{-1, (short)currentStage});
            }
            break;

        case 23:
            removeEventAt(idx);
            java.lang.System.out.println("trigger date");
            int gid = ev[3] + 1;
            scheduleEventWithArgs(gid, currentStage, new short[]{ev[8]});
            break;

        case 24:
            if (currentEvent == ev[6]) Fonts.sprites[currentStage].setFlag(256, true);
            // The timeout checks run before the success check. Once 30 seconds have passed while
            // the slot is selected, the attempt is treated as missed even if the stock target is
            // met.
            if (baseMillis > eventTimes[idx] + durationMillis(0,0,30) && isCurrentSelected()) {
                removeEventAt(idx);
                // After two misses the lane advances. Lane 2 never advances, so it retries without
                // limit.
                if (++attemptCount >= 2 && currentLane != 2) {
                    currentLane++; attemptCount = 0;
                    pushEvent(26, computeScore(0,1), new short[]{-1, -1});
                } else {
                    long when = clockToMillis(1,18,0);
                    enqueueAndTrack(ev[3] + 5, currentStage, ev[5],
                        new short[]{(short)(when>>>48), (short)(when>>>32), (short)(when>>>16), (short)when, (short)(stockCounts[ev[4]] + 10), rollDamage()});
                    // The type-25 row carries the stock target, current stock plus 10, in ev[8].
                    // That target becomes the success threshold of the next type-24 round.
                    pushEvent(25, baseMillis, new short[]{-1, -1, ev[3], ev[4], ev[5], ev[6], ev[7], (short)(stockCounts[ev[4]]+10)});
                }
            } else if (baseMillis > eventTimes[idx] + durationMillis(0,5,0)) {
                removeEventAt(idx);
                if (++attemptCount >= 2 && currentLane != 2) {
                    currentLane++; attemptCount = 0;
                    pushEvent(26, computeScore(0,1), new short[]{-1, -1});
                } else {
                    long t1 = clockToMillis(1,18,0);
                    scheduleEventAt(ev[3]+4, currentStage, ev[5],
                        new short[]{(short)(t1>>>48), (short)(t1>>>32), (short)(t1>>>16), (short)t1, (short)(stockCounts[ev[4]]+10), rollDamage()});
                    pushEvent(25, baseMillis, new short[]{-1, -1, ev[3], ev[4], ev[5], ev[6], ev[7], (short)(stockCounts[ev[4]]+10)});
                }
            } else if (currentEvent == ev[6] && isCurrentSelected()) {
                removeEventAt(idx);
                if (stockCounts[ev[4]] >= ev[8]) {
                    doneFlags[ev[5]] = 1;
                    queueEvent(ev[3]+2, currentStage);
                    enqueue(eventDispatch, currentStage, new short[]{ev[7]});
                    pushEvent(27, toMillis(0,0,15), new short[]{(short)(ev[3]+6), -1});
                    flagI = true;
                    if (difficulty2 == 1 && currentLane == 0)
                        pushEvent(6, computeScore(0,30), new short[]{(short)(eventSupply&0xffff), (short)currentStage});
                    // Lanes run 0 to 2. Success past lane 2 ends the series through type 21 and
                    // resets both Fonts timers.
                    if (++currentLane > 2) {
                        pushEvent(21, computeScore(0,30), new short[]{-1, -1});
                        Fonts.lastTimeA = 0L; Fonts.lastTimeB = 0L;
                    } else {
                        attemptCount = 0;
                        pushEvent(26, computeScore(0,1), new short[]{-1, -1});
                    }
                } else if (++attemptCount >= 2 && currentLane != 2) {
                    // Before moving on, this removes the newest entryStats row whose column 3 is
                    // set.
                    for (int k = entryTotal-1; k >= 0; k--)
                        if (entryStats[k][3] != -1) { removeSchedule(k); break; }
                    currentLane++; attemptCount = 0;
                    pushEvent(26, computeScore(0,1), new short[]{-1, -1});
                } else {
                    long t2 = clockToMillis(1,18,0);
                    enqueueAndTrack(ev[3]+3, currentStage, ev[5],
                        new short[]{(short)(t2>>>48), (short)(t2>>>32), (short)(t2>>>16), (short)t2, (short)(stockCounts[ev[4]]+10), rollDamage()});
                    pushEvent(25, baseMillis, new short[]{-1, -1, ev[3], ev[4], ev[5], ev[6], ev[7], (short)(stockCounts[ev[4]]+10)});
                }
            }
            break;

        case 25:
            removeEventAt(idx);
            // Type 23 is due at an earlier clock offset than type 24, so its message comes before
            // the next attempt window.
            pushEvent(24, clockToMillis(1,18,0), new short[]{-1, -1, ev[3], ev[4], ev[5], ev[6], ev[7], ev[8]});
            pushEvent(23, clockToMillis(1,14,0), new short[]{-1, -1, ev[3], ev[4], ev[5], ev[6], ev[7], ev[8]});
            syncTimers();
            break;

        case 26:
            removeEventAt(idx);
            playStage();
            break;

        case 27:
            if (isCurrentSelected()) {
                removeEventAt(idx);
                queueEvent(arg, currentStage);
                setStatValue(currentStage, rankBytes[currentStage] + 10);
            } else if (baseMillis > eventTimes[idx] + durationMillis(0,2,0)) {
                removeEventAt(idx);
                scheduleEvent(arg, currentStage);
                setStatValue(currentStage, rankBytes[currentStage] + 10);
            }
            break;

        case 30:
            int key = ev[3];
            // While the top of stateStack2 is 12, the row is kept and retried on a later pass.
            if (stateStack2[stackTop] == 12) break;
            removeEventAt(idx);
            // The reminder is dropped if its doneFlags entry was set in the meantime. Fields from
            // ev[4] onward are passed through as arguments.
            if (doneFlags[key] == 0) {
                short[] sub = new short[ev.length - 4];
                System.arraycopy(ev, 4, sub, 0, sub.length);
                scheduleEventWithArgs(arg, currentSlot, sub);
            }
            break;

        case 31:
            int z = ev[3];
            removeEventAt(idx);
            if (doneFlags[z] == 0) flagJ = false;
            break;

        case 33:
            if (Fonts.sprites[currentSlot].isReady(currentEvent)) {
                removeEventAt(idx);
                doneFlags[12] = 1;
                if (eventClaim != -1) displayMessage(eventClaim & 0xffff);
            }
            break;

        case 32:
            removeEventAt(idx);
            scheduleEventAt(eventOpenDoor, (int)currentSlot, 12, (short[])null);
            pushEvent(33, baseMillis, new short[]{-1, -1});
            pushEvent(30, clockToMillis(1,12,0), new short[]{(short)(eventTrade&0xffff), -1, 12});
            break;

        case 48:
            int res2 = entryStats[ev[3]][2];
            if (res2 != -1) {
                removeEventAt(idx);
                if (res2 == 1) flagAg = true;
                else banner = false;
                removePendingOf(30);
                removePendingOf(12);
                removePendingOf(14);
                int total = menuLabelCount();
                // This walks the schedules from the highest menu index down to 1 and skips rows
                // whose column 0 is 2.
                for (int kk = total; kk > 0; kk--) {
                    int si = findActiveSchedule(kk);
                    if (entryStats[si][3] != -1 && entryStats[si][0] != 2)
                        removeSchedule(kk);
                }
                // A failed save is only logged, and the event is already removed, so it is not
                // retried.
                try { saveGame(1); } catch (Exception ex) { java.lang.System.out.println("recordstore save 2 exception"); }
            }
            break;

        case 7:
            removeEventAt(idx);
            setActorsFlag(true);
            queueEvent(arg, slot);
            currentMessage = new byte[]{0,0,0};
            Fonts.sprites[Fonts.spriteIndex].insertIntoSlot(3);
            break;

        case 0:
            int target = ev[3];
            byte need = animData[target];
            // Rank and stock must both reach animData[target]. Each success queues the next
            // target, until the last index of animData.
            if (rankBytes[slot] >= need && stockCounts[cardOwner[slot]] >= need && isSelected(slot)) {
                removeEventAt(idx);
                queueEvent((short)((eventBase & 0xffff)+target), slot);
                if (target < animData.length - 1)
                    pushEvent(0, baseMillis, new short[]{-2, slot, (short)(target+1)});
            }
            break;

        case 45:
            if (stockCounts[cardOwner[slot]] >= 0x1e) {
                removeEventAt(idx);
                // slotDone keeps the slot messages from being queued a second time for the same
                // slot.
                if (slotDone[slot] != 1) {
                    slotDone[slot] = 1;
                    queueEvent((eventSlotG - 1) + slot, slot);
                    queueEvent(eventSlotH, slot);
                }
            }
            break;

        case 39:
            if (isSelected(currentSlot)) {
                removeEventAt(idx);
                queueEvent(dayCount == 40 ? eventPayA : eventPayB, currentSlot);
                queueEvent(eventSlotH, currentSlot);
            }
            break;

        case 40:
            if (score2 < 50) {
                removeEventAt(idx);
                queueEvent(eventRestock, 0);
                if (rankBytes[currentSlot] <= 0x1c)
                    queueEvent(eventFee, 0);
            }
            break;

        case 41:
            if (isSelected(currentSlot) && cacheCount==6 && activeSession.sequenceIndex==40) {
                removeEventAt(idx);
                enqueueAndTrack(eventGuard, (int)currentSlot, 13, (short[])null);
                pushEvent(34, baseMillis, new short[]{-1, -1});
            }
            break;

        case 42:
            if (cacheCount==6 && activeSession.sequenceIndex==41) {
                removeEventAt(idx);
                queueEvent(eventRelease & 0xffff, targetSlot);
            }
            break;

        case 34:
            if (rankBytes[currentSlot] >= 0x1c) {
                removeEventAt(idx);
                queueEvent(eventMark & 0xffff, currentSlot);
                doneFlags[13] = 1;
                if (eventSeal != -1) displayMessage(eventSeal & 0xffff);
                doneFlagsB[0] = 1;
                pushEvent(35, baseMillis, new short[]{-1, -1});
            }
            break;

        case 35:
            if (stateStack2[stackTop] == 11 && currentAction == 13) {
                removeEventAt(idx);
                pushEvent(9, baseMillis, new short[]{-1, -1});
            }
            break;

        case 43:
            if (stateStack2[stackTop] != 11) break;
            short action = currentAction;
            // The reset fires only when the top state is 11, flagAo is set, and the current action
            // is not in this list.
            if (action==2 || action==28 || action==0 || action==13 || action==17 ||
                action==24 || action==7 || action==8 || action==1 || !flagAo) break;
            removeEventAt(idx);
            queueEvent(eventReset, 0);
            break;

        case 8:
            // raises the stored threshold in place until it exceeds the current stock
            if (stockCounts[4] >= ev[3]) {
                finished2 = true;
                // ev[3] is changed inside the queued row, and the row is never removed, so the
                // raised threshold applies to the next pass. For example, stock 100 with threshold
                // 96 gives 96 + 14 = 110. Stock 50 with threshold 40 gives 52.
                while (stockCounts[4] - ev[3] >= 0) {
                    if (stockCounts[4] >= 0x60 && stockCounts[4] < 0x6b) ev[3] += 0xe;
                    else if (stockCounts[4] >= 0x6e && stockCounts[4] < 0x7d) ev[3] = 0x7d;
                    else ev[3] += 0xc;
                }
            }
            break;

        case 11:
            int id = ev[3];
            findSlot(id);
            removeEventAt(idx);
            short slot2 = (short)gridOffsets[difficulty2];
            int entry2;
            // + binds tighter than &, so this is (eventStart + id) & 0xffff.
            if (difficulty2 == 3) entry2 = eventStart + id & 0xffff;
            else entry2 = eventReturn + id & 0xffff;
            scheduleEventAt(entry2, (int)currentSlot, slot2, new short[]{(short)stepOffsetsA[difficulty2]});
            flagAv = true;
            counterDh = 0;
            pushEvent(12, baseMillis, new short[]{-1, -1, (short)id});
            // Six type-30 reminders and one closing type-31 are spread over increasing offsets.
            // Each reminder is dropped if its doneFlags entry is already set when it comes due.
            pushEvent(30, toMillis(0,12,0), new short[]{(short)(eventSignalA&0xffff), -1, slot2, (short)id, (short)stepOffsetsA[difficulty2]});
            pushEvent(30, toMillis(1,0,0), new short[]{(short)(eventSignalA&0xffff), -1, slot2, (short)id, (short)stepOffsetsA[difficulty2]});
            pushEvent(30, toMillis(1,12,0), new short[]{(short)(anchorBottomRight&0xffff), -1, slot2, (short)id, (short)stepOffsetsA[difficulty2]});
            pushEvent(30, toMillis(2,0,0), new short[]{(short)(anchorBottomRight&0xffff), -1, slot2, (short)id, (short)stepOffsetsA[difficulty2]});
            pushEvent(30, toMillis(2,12,0), new short[]{(short)(eventSignalC&0xffff), -1, slot2, (short)id, (short)stepOffsetsA[difficulty2]});
            pushEvent(30, toMillis(3,0,0), new short[]{(short)(eventSignalC&0xffff), -1, slot2, (short)id, (short)stepOffsetsA[difficulty2]});
            pushEvent(31, toMillis(4,0,0), new short[]{(short)(eventBeaconA&0xffff), -1, slot2});
            break;

        case 12:
            int el = ev[3];
            // The threshold depends on difficulty2. For example, with difficulty2 = 2 the stock
            // must reach bytePalette[2], which is 65.
            if (stockCounts[el] >= bytePalette[difficulty2]) {
                removeEventAt(idx);
                short slim = findSlot(el);
                currentStage = (byte)slim;
                doneFlags[gridOffsets[difficulty2]] = 1;
                if (eventAlarm + difficulty2 - 1 != -1)
                    displayMessage(eventAlarm + difficulty2 - 1 & 0xffff);
                if (slotDone[slim] != 1) {
                    slotDone[slim] = 1;
                    queueEvent(eventSlotG + slim - 1, currentStage);
                    queueEvent(eventSlotH, currentStage);
                }
                short off2 = (short)stepIndexB[difficulty2];
                scheduleEventAt(eventBeaconB + difficulty2 - 1, currentSlot, off2,
                    new short[]{slim, slim, slim, (short)bytePalette[difficulty2], slim});
                pushEvent(14, baseMillis, new short[]{-1, -1, slim});
                pushEvent(30, toMillis(0,12,0), new short[]{(short)(eventRoute&0xffff), -1, off2, slim, (short)bytePalette[difficulty2]});
                pushEvent(30, toMillis(1,0,0), new short[]{(short)(eventRoute&0xffff), -1, off2, slim, (short)bytePalette[difficulty2]});
                pushEvent(30, toMillis(1,12,0), new short[]{(short)(eventHold&0xffff), -1, off2, slim, (short)bytePalette[difficulty2]});
                pushEvent(30, toMillis(2,0,0), new short[]{(short)(eventHold&0xffff), -1, off2, slim, (short)bytePalette[difficulty2]});
                pushEvent(30, toMillis(2,12,0), new short[]{(short)(eventLink&0xffff), -1, off2, slim, (short)bytePalette[difficulty2]});
                pushEvent(30, toMillis(3,0,0), new short[]{(short)(eventLink&0xffff), -1, off2, slim, (short)bytePalette[difficulty2]});
                pushEvent(31, toMillis(4,0,0), new short[]{(short)(eventNotice&0xffff), -1, off2});
            }
            break;

        case 14:
            int tr = ev[3];
            if (rankBytes[tr] >= bytePalette[difficulty2] && countPendingSchedules() == 0) {
                removeEventAt(idx);
                doneFlags[stepIndexB[difficulty2]] = 1;
                if (eventOrder != -1) displayMessage(eventOrder & 0xffff);
                attemptCount = 0; currentLane = 0;
                // At difficulty2 3 no new stage round is started.
                if (difficulty2 < 3)
                    pushEvent(26, toMillis(0,0,2), new short[]{-1, -1});
            }
            break;

        case 5:
            // The row is never removed, so every pass with no pending schedules adds 1 to ranks 1
            // to 8 again.
            if (countPendingSchedules() == 0) {
                doneFlagsB[2] = 1;
                for (int w = 1; w < 9; w++) setStatValue(w, rankBytes[w] + 1);
            }
            break;
        }
    }

    /**
     * The loop counts down from the count taken at the start. If one event throws, it is logged
     * and the loop continues, and a row not yet removed is tried again on the next pass.
     */
    public static void processEvents() {
        int i = counter;
        while (--i >= 0) {
            try {
                processEvent(i);
            } catch (Exception e) {
                e.printStackTrace();
                java.lang.System.out.println("12 error description:" + e);
            }
        }
    }

    public static void queueEvent(int p1, int p2) {
        enqueue(p1, p2, (short[])null);
    }

    public static void enqueue(int p1, int p2, short[] p3) {
        // When 40 entries are queued, further entries are silently dropped.
        if (pendingCount >= 40) return;
        // p2 is cut to a byte before widening, so only values from -128 to 127 survive; 200 is
        // stored as -56. p1 keeps only its low 16 bits, so 524301 is stored as 13.
        bonusA[pendingCount] = (short)(byte)p2;
        bonusB[pendingCount] = (short)p1;
        pendingData[pendingCount] = p3;
        pendingCount++;
    }

    public static void enqueueAndTrack(int p1, int p2, int p3, short[] p4) {
        enqueue(p1, p2, p4);
        scheduleEventAt(p1, p2, p3, p4);
        // This reads the last entryStats row and relies on scheduleEventAt having just appended
        // it. The row's column 0 changes from 0 to 1, and other values are left as they are.
        if (entryStats[entryTotal-1][0] == 0) entryStats[entryTotal-1][0] = 1;
    }

    public static int findPendingCode(int id) {
        // This matches against the value stored from p2, not p1, and returns the first, oldest
        // match.
        for (int i = 0; i < pendingCount; i++)
            if (bonusA[i] == id) return i;
        return -1;
    }

    public static void removePending(int idx) {
        // Later entries shift down one place and keep their order. idx must be between 0 and
        // pendingCount-1, because pendingCount is decremented unconditionally.
        for (int i = idx+1; i < pendingCount; i++) {
            bonusA[i-1] = bonusA[i];
            pendingData[i-1] = pendingData[i];
            bonusB[i-1] = bonusB[i];
        }
        pendingCount--;
    }
}
