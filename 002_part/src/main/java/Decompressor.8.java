import java.util.Calendar;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that keeps its screens as a stack of ids in stateStack2 up to stackTop. Each handler gets
 * a mode, its own stack index and an args array, and draws into a fixed 128×160 area.
 */
public final class Decompressor extends Canvas implements Runnable {
    public static boolean compactLayout = false;
    public static int selectedIndex = -1;
    public static int dayField = 0;
    public static int difficulty3 = 3;
    private static long cursorTimer;
    public static int titleLabelId = 20;
    public static int hintLabelId = 39;
    public static int actionCancel = 131072;
    public static int cmdStart = 4;
    public static int gameMode = 6;
    public static int titleTextId = 393216;
    public static int questionTextId = 393221;
    public static int promptTextId3 = 393223;
    public static int dateTextId = 393224;
    public static int totalTextId = 393225;
    public static int prevTextId = 393226;
    public static int dialogTextId = 393247;
    public static int eventTrade = 524303;
    public static int eventSeal = 524308;
    public static int anchorBottomRight = 524326;
    public static int eventAlarm = 524328;
    public static int eventNotice = 524329;
    public static int eventVisit = 524330;
    public static int eventOrder = 524338;
    public static int eventDeliver = 524342;
    public static int eventReport = 524344;
    public static int anchorTopCenter = 524419;
    public static int leftKeyMask = 589883;
    public static int anchorCenter = 589887;
    public static int downKeyMask = 589898;
    public static int keyX = 589921;
    public static int okKeyMask = 589943;
    public static int backKeyMask = 589964;
    public static int clearKeyMask = 589987;
    public byte[][] codeTables;
    public static int heldKeys;
    public static int pressedKeys;
    public static long elapsedMillis = 0L;
    public static int frameDelta = 0;
    public static boolean forceRedraw = false;
    private Graphics graphics;
    /**
     * Holds 39 entries read by selectedIndex, so selectedIndex must stay within 0–38 wherever it
     * is used to read this table.
     */
    public static final boolean[] enabledItems = {false, false, false, false, false, false, true, false, false, true, false,
            true, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, true, false, false, false};
    public static boolean soundEnabled2 = false;
    private static int[] stateStack2 = new int[8];
    private static int stackTop = 0;
    public static String[] menuLabels = new String[9];
    public static String[] actionNames;
    public static String[] cardNames;
    private static byte[] actionCosts;
    private static byte[] cardOwner;
    private static byte[] bonusTable;
    public static byte[] charTable;
    public static long stateTimer2;
    private static int menuIndex;
    public static boolean hardMode2;
    private static Image backgroundImage;
    private static boolean needsRedraw;
    private static byte[] handTypes;
    private static int lastSelected;
    private static boolean dialogueShown;
    private static Sprite iconRenderer;
    private static boolean caretVisible;
    private static byte[] dialSymbols;
    private static int[] dataValues;
    public static short[] costShorts;
    public static byte dayCount;
    private static byte[] cooldowns = new byte[8];
    public Sprite infoPanel;
    private static boolean busy3;
    public static short savedScore;
    /**
     * Holds byte arrays that isBlocked and currentLevel compare by identity with menuOrder,
     * buildingOrder, defenseOrder and stackStateBytes, not by content.
     */
    private static Stack stateStack = new Stack<>();
    private static byte[] menuOrder;
    private static byte[] buildingOrder;
    private static byte[] defenseOrder;
    private static byte[][] stackStateBytes;
    private static int targetSlot;
    private static boolean hasBuffer;
    public static byte[] cardDataE;
    public String[] labelStrings;
    private static byte[] visibleSlots;
    private static int frameCounter = 0;
    private static String[] visibleLabels;
    private static int drawnCursor;
    private static String codeInput;
    private static boolean inputChanged;
    private static int[] codeDigits;
    private static int codeStatus;
    private static Random random2;
    private static long lastTickMillis;
    private static long prevTickMillis;
    private static int timeLimit;
    private static Image[] imageCache;
    private static byte difficulty4;
    private static byte gameState2;
    private static String rewardText;
    private static short score;
    private static short bestScore;
    private static short scoreTimer;
    public static Sprite bigSprite;
    private static boolean needsClear;
    public static boolean hintShown;
    private static byte inputLength;
    private static String inputText;
    private static String[] menuTexts;
    private static String hintText;
    private static boolean inputError;
    private static boolean blinkOn;
    private static boolean roundFlag;
    private static int blinkTimer4;
    private static byte[] hpTable;
    private static int lastNode;
    private static boolean dirtyName;
    public static Calendar calendar = Calendar.getInstance();
    public static long baseMillis;
    public static boolean showBadge = false;
    private static Sprite textPanel;
    private static Sprite bannerSprite;
    private static short[] stockCounts = new short[5];
    private static short score2;
    private static byte costMultiplier = 1;
    private static byte difficulty = 2;
    private static byte[] doneFlagsB = new byte[4];
    private static byte[] rankBytes = new byte[9];
    private static byte[] slotDone = new byte[9];
    private static byte currentSlot;
    private static boolean allUnlocked;

    // Whether the entry at the given index of the current list can not be afforded.
    private static boolean isBlocked(int index) {
      byte[] entry;
      notBlocked: {
         entry = (byte[])stateStack.peek();
         // An entry of '9' is never blocked.
         if(entry[index] != '9') {
            if(entry == menuOrder) {
               // menuOrder entries are characters counted from ':', so ':' reads bonusTable[0].
               // The entry is affordable only when both the rank of targetSlot and the stock of
               // its owner reach the cost.
               byte cost = bonusTable[entry[index] - ':'];
               if(rankBytes[targetSlot] >= cost && stockCounts[cardOwner[targetSlot]] >= cost) {
                  break notBlocked;
               }

               return true;
            }

            // Entries of defenseOrder itself are never blocked.
            if(entry != defenseOrder) {
               // While defenseOrder is anywhere on the stack, the cost is minus twice a costShorts
               // value, found through charTable offset by '&'. For example, a costShorts value of
               // -50 needs score2 of at least 100.
               if(stateStack.contains(defenseOrder)) {
                  return score2 < -2 * costShorts[charTable[((byte[])stateStack.peek())[index] - '&']];
               }

               if(entry == buildingOrder) {
                  return score2 < actionCosts[buildingOrder[index]];
               }

               if(score2 < actionCosts[entry[index]]) {
                  return true;
               }
               break notBlocked;
            }
         }

         return false;
      }

      return false;
   }

   /**
    * Fills cardNames slots 10–17 from menuLabels 1–8 in a fixed, non-sequential order. cardNames
    * needs at least 18 entries.
    */
   private static void fillMenuTexts() {
      cardNames[10] = menuLabels[1];
      cardNames[11] = menuLabels[6];
      cardNames[12] = menuLabels[2];
      cardNames[13] = menuLabels[5];
      cardNames[14] = menuLabels[4];
      cardNames[15] = menuLabels[8];
      cardNames[16] = menuLabels[3];
      cardNames[17] = menuLabels[7];
   }

   /**
    * Returns -1 when the top of the stack is not one of the first defenseOrder.length entries of
    * stackStateBytes. Nonzero levels are raised by one, so 0 stays 0 and 2 becomes 3.
    */
   private static byte currentLevel() {
      byte[] current = (byte[])stateStack.peek();

      for(int i = 0; i < defenseOrder.length; ++i) {
         if(stackStateBytes[i] == current) {
            return cardDataE[i] != 0?(byte)(cardDataE[i] + 1):cardDataE[i];
         }
      }

      return (byte)-1;
   }

   public void buildVisibleLabels() {
      // Slots 3 and 6 are left out. The slot values both index labelStrings and act as the cases
      // of handleAction's switch.
      visibleSlots = new byte[]{(byte)0, (byte)1, (byte)2, (byte)4, (byte)5, (byte)7, (byte)8};
      visibleLabels = new String[visibleSlots.length];

      for(int i = 0; i < visibleSlots.length; ++i) {
         visibleLabels[i] = labelStrings[visibleSlots[i]];
      }

      needsRedraw = true;
   }

   /**
    * Mode 0 handles input, and only while this screen is on top. Mode 1 draws, 2 sets up, 3 tears
    * down, and 4 restores the cursor saved by the last full draw.
    */
   private final void handleAction(int mode, int stackIndex, int[] args) {
      if(mode == 0) {
         if(stackIndex == stackTop) {
            stateTimer2 -= (long)frameDelta;
            stateTimer2 -= (long)frameDelta;
            int selection = pollSelection(visibleSlots.length);
            boolean confirmed;
            // The screen is left on selection -1, or when key bit 1024 is in pressedKeys but not
            // in heldKeys.
            if(selection == -1 || (pressedKeys & ~heldKeys & 1024) != 0) {
               lastNode = -1;
               // hasBuffer is set before popping, and only when the screen below is 12.
               if(stateStack2[stackTop - 1] == 12) {
                  hasBuffer = true;
               }

               popScreen(true);
               confirmed = false;
            } else {
               confirmed = selection >= 0;
            }

            frameCounter = menuIndex;
            if(confirmed) {
               // The switch uses the slot value, not the cursor position, so reordering
               // visibleSlots needs no change here.
               switch(visibleSlots[menuIndex]) {
               case 0:
                  pushScreen(14, new int[]{0});
                  return;
               case 1:
                  pushScreen(15, new int[]{1});
                  return;
               case 2:
                  pushScreen(16, args);
                  return;
               case 4:
                  // compactLayout is set before screen 3 is pushed.
                  compactLayout = true;
                  pushScreen(3, args);
                  return;
               case 5:
                  pushScreen(4, args);
                  return;
               case 7:
                  pushScreen(27, new int[]{1, 1});
                  return;
               case 8:
                  pushScreen(34, args);
                  return;
               default:
                  return;
               }
            }
         }
      } else if(mode == 4) {
         needsRedraw = true;
         menuIndex = lastSelected;
      } else {
         if(mode == 1) {
            drawTimeScreen();
            return;
         }

         if(mode == 2) {
            menuIndex = 0;
            this.buildVisibleLabels();
            drawnCursor = -1;
            stateTimer2 = 100L;
            return;
         }

         if(mode == 3) {
            visibleSlots = null;
            return;
         }
      }

   }

   private final void drawHeader(int kind, String title) {
      graphics.setClip(0, 0, 128, 160);
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 128, 160);
      this.drawDialog("", (String[])null, -1, 0, 0, 160, 0, false);
      graphics.setColor(3368601);
      graphics.drawLine(10, 25, 118, 25);
      if(title != null) {
         textPanel.drawText(graphics, title, 64, 23, 0, 1);
      }

   }

   /**
    * Keeps the last four characters. 42 gives "0042", and 12345 gives "2345".
    */
   private String padFourDigits(int value) {
      String padded = new StringBuffer().append("0000").append(value).toString();
      return padded.substring(padded.length() - 4);
   }

   public void drawTimeScreen() {
      // A full redraw happens only when needsRedraw is set. Otherwise only the list is repainted,
      // and only after the cursor moves.
      if(needsRedraw) {
         graphics.setClip(0, 0, 128, 160);
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 128, 160);

         this.drawDialog(getString(titleLabelId), visibleLabels, menuIndex, 0, 0, 160, 34, false);
         iconRenderer.paintFrame(graphics, 13, 93, 12, 0);
         bannerSprite.drawText(graphics, padFourDigits(score2), 125, 11, 0, 24);
         this.drawLabels(bannerSprite, 1, 0);
         int lineY = 49;
         textPanel.drawText(graphics, new StringBuffer().append(formatShortDate(0L)).append(" - ").append(formatTime(0L)).toString(), 64, lineY, 0, 1);
         if(showBadge) {
            iconRenderer.paintFrame(graphics, getCalendarField(0L, 9) == 0 ? 19 : 20, 108, lineY, 0);
         }

         graphics.setColor(18568);
         graphics.drawLine(8, 50, 117, 50);
         this.drawStatusBar(13);
         needsRedraw = false;
         drawnCursor = menuIndex;
         // Saved so that mode 4 of handleAction can put the cursor back.
         lastSelected = menuIndex;
      } else if(visibleLabels != null && menuIndex != drawnCursor) {
         drawListAt(visibleLabels, menuIndex);
         drawnCursor = menuIndex;
      }

   }

   private final void handleEntryInput(int mode, int stackIndex, int[] args) {
      if(mode == 0) {
         if(stackIndex == stackTop) {
            // Submitting clears the input, but codeStatus is kept, so "Valid" or "Invalid" stays
            // on screen until the next key.
            if((pressedKeys & ~heldKeys & 2129920) != 0) {
               this.applyCodeEntry();
               codeInput = "";
               inputChanged = true;
               return;
            }

            if((pressedKeys & ~heldKeys & 16384) != 0) {
               popScreen(true);
               return;
            }

            // At 12 characters every key is ignored. Typing appends only below 11 characters, so
            // typing never goes past 11.
            if((pressedKeys & ~heldKeys) != 0 && codeInput.length() < 12) {
               // Delete with an empty input falls through to the append branch.
               if((pressedKeys & ~heldKeys & 2359296) != 0 && codeInput.length() > 0) {
                  codeInput = codeInput.substring(0, codeInput.length() - 1);
               } else if(codeInput.length() < 11) {
                  if((pressedKeys & ~heldKeys & 1024) != 0) {
                     codeInput = new StringBuffer().append(codeInput).append("#").toString();
                  } else if((pressedKeys & ~heldKeys & 2048) != 0) {
                     codeInput = new StringBuffer().append(codeInput).append("*").toString();
                  } else if(findBitIndex() != -1) {
                     codeInput = new StringBuffer().append(codeInput).append(findBitIndex()).toString();
                  }
               }

               inputChanged = true;
               // Any other key resets the status, so the typed text is shown again.
               codeStatus = 0;
               return;
            }
         }
      } else {
         if(mode == 1) {
            if(inputChanged || needsRedraw) {
               // On a full redraw the screen below is painted first, and the entry box is drawn
               // over it.
               if(needsRedraw) {
                  dispatchOp(stackIndex - 1, stateStack2[stackIndex - 1], 1, args);
                  needsRedraw = false;
               }

               graphics.setClip(0, 0, 128, 160);
               String shown;
               switch(codeStatus) {
               case 1:
                  shown = "Valid";
                  break;
               case 2:
                  shown = "Invalid";
                  break;
               default:
                  shown = codeInput;
               }

               this.drawNameBox(getString(hintLabelId), shown, "");
               graphics.setColor(16777215);
               graphics.fillRect(0, 148, 128, 12);
               this.drawLabels(textPanel, 1, 6);
               inputChanged = false;
            }

            return;
         }

         if(mode == 2) {
            codeInput = "";
            inputChanged = true;
            initKeyLetters();
            caretVisible = false;
            codeStatus = 0;
            return;
         }

         if(mode == 3) {
            clearKeyLetters();
            return;
         }
      }

   }

   // Parses a "#*#...#" code and applies its effect; codeStatus ends as 1 (valid) or 2 (invalid).
   public void applyCodeEntry() {
      codeStatus = 1;
      if(codeInput.length() < 8) {
         codeStatus = 2;
      } else if(!codeInput.substring(0, 3).equals("#*#") && !codeInput.substring(codeInput.length() - 1, codeInput.length()).equals("#")) {
         codeStatus = 2;
      } else {
         // Holds the characters between the three-character prefix and the last character.
         // "#*#100150#" has 10 characters and gives the digits 1,0,0,1,5,0.
         codeDigits = new int[codeInput.length() - 4];

         for(byte pos = 3; pos < codeInput.length() - 1; ++pos) {
            codeDigits[pos - 3] = Integer.parseInt(codeInput.substring(pos, pos + 1));
         }

         // This exact code is matched before any digit dispatch.
         if(codeInput.equals("#*#1492#")) {
            pushEvent(3, baseMillis, new short[]{0, (short)currentSlot});
            pushEvent(2, baseMillis, new short[]{(short)eventReport, -1});
            pushEvent(2, baseMillis, new short[]{(short)eventDeliver, -1});
            pushEvent(2, baseMillis, new short[]{(short)eventOrder, -1});
            pushEvent(2, baseMillis, new short[]{(short)eventVisit, -1});
            pushEvent(2, baseMillis, new short[]{(short)eventNotice, -1});
            pushEvent(2, baseMillis, new short[]{(short)eventAlarm, -1});
            pushEvent(2, baseMillis, new short[]{(short)eventSeal, -1});
            pushEvent(5, baseMillis, new short[]{-1, -1});
         } else {
            // The first digit picks the kind. isValidCodeStep also requires digits 1 and 2 to be 0
            // and digit 3 to be positive.
            switch(codeDigits[0]) {
            case 1:
               if(this.isValidCodeStep(codeDigits[3] < 5 && codeInput.length() == 10)) {
                  // Digit 3 is a 1-based stock index from 1 to 4, and digits 4–5 are the amount.
                  // "#*#100237#" adds 37 to stockCounts[1].
                  setStat(codeDigits[3] - 1, stockCounts[codeDigits[3] - 1] + (codeDigits[4] * 10 + codeDigits[5]));
                  return;
               } else {
                  // Digits 1, 1, 1 add 125 to each of the first four stocks.
                  if(codeDigits[1] == 1 && codeDigits[2] == 1 && codeDigits[3] == 1) {
                     for(int i = 0; i < 4; ++i) {
                        setStat(i, stockCounts[i] + 125);
                     }

                     return;
                  }

                  codeStatus = 2;
                  return;
               }
            case 2:
               if(this.isValidCodeStep(codeDigits[3] < 9) && codeInput.length() == 10) {
                  // Digit 3 indexes rankBytes directly, from 1 to 8. Index 0 is excluded by the
                  // positive check.
                  setStatValue(codeDigits[3], rankBytes[codeDigits[3]] + (codeDigits[4] * 10 + codeDigits[5]));
                  return;
               } else {
                  if(codeDigits[1] == 2 && codeDigits[2] == 2 && codeDigits[3] == 2) {
                     for(int i = 1; i < 9; ++i) {
                        setStatValue(i, rankBytes[i] + 125);
                     }

                     return;
                  }

                  codeStatus = 2;
                  return;
               }
            case 4:
               if(this.isValidCodeStep(codeDigits[3] <= 4)) {
                  doneFlagsB[codeDigits[3] - 1] = 1;
                  return;
               }

               codeStatus = 2;
               return;
            case 5:
               if(this.isValidCodeStep(codeDigits[3] < 6)) {
                  costMultiplier = (byte)codeDigits[3];
                  return;
               }

               codeStatus = 2;
               return;
            case 6:
               if(this.isValidCodeStep(codeDigits[3] < 3) && codeInput.length() == 11) {
                  // Takes 11 characters. Digit 3 set to 1 adds the three-digit amount, and 2
                  // subtracts it. "#*#6002250#" subtracts 250, and the result is kept within
                  // 0–9999.
                  score2 = (short)(score2 + (byte)(codeDigits[3] == 1?1: -1) * (codeDigits[4] * 100 + codeDigits[5] * 10 + codeDigits[6]));
                  if(score2 > 9999) {
                     score2 = 9999;
                  }

                  if(score2 < 0) {
                     score2 = 0;
                  }

                  return;
               }

               codeStatus = 2;
               return;
            case 7:
               if(this.isValidCodeStep(codeDigits[3] < 4) && codeInput.length() == 10) {
                  if(codeDigits[3] == 1 && codeDigits[4] <= 5) {
                     // The two-digit value is at most 59, because digit 4 is at most 5.
                     setDate(0, 0, codeDigits[4] * 10 + codeDigits[5]);
                     return;
                  }

                  if(codeDigits[3] == 2 && codeDigits[4] * 10 + codeDigits[5] <= 23) {
                     int dayBefore = getCalendarField(0L, 5);
                     int minutesBefore = currentMinutesOfDay();
                     setDate(0, codeDigits[4] * 10 + codeDigits[5], 0);
                     // 720 minutes is twelve hours. dayCount drops when the new hour lands past
                     // 720 after crossing a day, or moves from before 720 to after it.
                     if(dayBefore != getCalendarField(0L, 5) && currentMinutesOfDay() > 720 || currentMinutesOfDay() > 720 && minutesBefore < 720) {
                        --dayCount;
                     }

                     return;
                  }

                  if(codeDigits[3] == 3) {
                     // Advances one step per unit and runs processEvents after each step. dayCount
                     // is then reduced by the whole count.
                     for(int i = 0; i < codeDigits[4] * 10 + codeDigits[5]; ++i) {
                        setDate(1, 0, 0);
                        processEvents();
                     }

                     dayCount = (byte)(dayCount - (codeDigits[4] * 10 + codeDigits[5]));
                     return;
                  }

                  return;
               }

               codeStatus = 2;
               return;
            case 8:
               if(this.isValidCodeStep(codeDigits[3] < 6)) {
                  difficulty = (byte)codeDigits[3];
                  return;
               }

               codeStatus = 2;
               return;
            case 9:
               // Kind 9 does not go through isValidCodeStep. It needs digits 9, 9, 9, and it
               // raises every stock, rank, flag and cooldown at once.
               if(codeDigits[1] == 9 && codeDigits[2] == 9 && codeDigits[3] == 9) {
                  for(int i = 0; i < 4; ++i) {
                     doneFlagsB[0 + i] = 1;
                  }

                  for(int i = 0; i < 4; ++i) {
                     setStat(i, stockCounts[i] + 125);
                  }

                  for(int i = 1; i < 9; ++i) {
                     setStatValue(i, rankBytes[i] + 125);
                     slotDone[i] = 1;
                     cooldowns[i - 1] = 1;
                  }

                  allUnlocked = true;
                  return;
               }

               codeStatus = 2;
               return;
            }
         }

      }
   }

   public boolean isValidCodeStep(boolean condition) {
      return codeDigits[1] == 0 && codeDigits[2] == 0 && codeDigits[3] > 0 && condition;
   }

   // Index of the single set bit in lowestPressedBit() (0-9), or -1.
   public byte findBitIndex() {
      // 8 doubles to 16, which is the power reached at bit 3, so the result is 3. Zero, or values
      // above 512, give -1.
      int doubled = lowestPressedBit() << 1;
      int power = 1;
      byte index = -1;

      for(byte bit = 0; bit < 10; ++bit) {
         power *= 2;
         if(doubled == power) {
            index = bit;
            break;
         }
      }

      return index;
   }

   private final void drawPanel(int kind, Sprite panel) {
      switch(kind) {
      case 2:
         // A negative score is clamped to 0 before it is shown.
         if(score < 0) {
            score = 0;
         }

         drawDialogBox(getString(dialogTextId), 9, 42, 111, 77);
         panel.drawText(graphics, getString(promptTextId3), 64, 67, 10, 1);
         panel.drawText(graphics, new StringBuffer().append("").append(score).toString(), 64, 94, 10, 8);
         iconRenderer.paintFrame(graphics, 7, 72, 97, 0);
         this.drawLabels(bannerSprite, 1, 0);
         break;
      case 3:
         drawDialogBox(getString(dialogTextId), 9, 42, 111, 77);
         // The text depends on whether the top screen is 22.
         int textId = stateStack2[stackTop] == 22?prevTextId:dateTextId;
         panel.drawText(graphics, getString(textId), 64, 67, 10, 1);
         this.drawLabels(bannerSprite, 1, 0);
         break;
      case 5:
         drawDialogBox(getString(dialogTextId), 9, 42, 111, 99);
         panel.drawText(graphics, getString(promptTextId3), 64, 60, 10, 1);
         panel.drawText(graphics, new StringBuffer().append(getString(totalTextId)).append(rewardText).toString(), 64, 92, 10, 1);
      }

   }

   // Counts the shown score one step per tick towards the real score and draws it.
   private final void drawCounter(int x, int y, Sprite sprite) {
      scoreTimer -= frameDelta;
      if(scoreTimer <= 0) {
         if(bestScore < score) {
            ++bestScore;
         } else if(bestScore > score) {
            --bestScore;
            // Going below zero resets both the shown and the real score to 0.
            if(bestScore < 0) {
               bestScore = 0;
               score = 0;
            }
         }

         // Reset to 1, so the next step waits until frameDelta has drained it.
         scoreTimer = 1;
      }

      // Capped at 999 to fit the three drawn digits. For example, 7 becomes "0007", drawn from
      // index 1 as "007".
      if(bestScore > 999) {
         bestScore = 999;
      }

      String text = new StringBuffer().append("000").append(bestScore).toString();
      int start = text.length() - 3;
      sprite.drawTextLine(graphics, text, start, 3, x + 11, y - 1, 0, 0);
      iconRenderer.paintFrame(graphics, 13, x, y, 0);
   }

   private final void initSession() {
      acquire(gameMode);
      refresh();
      random2 = new Random(System.currentTimeMillis());
      score = 0;
      // -1 differs from score 0, and the timer is 0, so the counter steps on the very first tick.
      bestScore = -1;
      scoreTimer = 0;
      // The buffer is created last. endSession frees it, and freeBuffer needs bigSprite non-null,
      // so the two must stay paired.
      this.createBuffer();
   }

   private final void endSession() {
      random2 = null;
      imageCache = null;
      this.freeBuffer();
   }

   // Counts the time limit down by the real time passed; false once it has run out.
   public boolean tickTimer() {
      prevTickMillis = lastTickMillis;
      lastTickMillis = System.currentTimeMillis();
      long passed = lastTickMillis - prevTickMillis;
      // A single gap of a second or more counts as zero. This includes the first call, when
      // lastTickMillis is still 0.
      if(passed >= 1000L) {
         passed = 0L;
      }

      timeLimit = (int)((long)timeLimit - passed);
      if(timeLimit <= 0) {
         timeLimit = 0;
         return false;
      } else {
         return true;
      }
   }

   public void drawTimeRemaining(short x, short y, Sprite sprite) {
      // Only whole seconds follow "0:", with no minute split. 7500 ms shows "0:07", and 75000 ms
      // shows "0:75".
      short seconds = (short)(timeLimit / 1000);
      sprite.drawText(graphics, new StringBuffer().append("0:").append(seconds < 10?"0":"").append(seconds).toString(), x, y, 12, 20);
   }

   public void createBuffer() {
      bigSprite = new Sprite(16960);
   }

   public void freeBuffer() {
      bigSprite.release();
      bigSprite = null;
      System.gc();
   }

   private static byte platformKeyIndex() {
      // Without the dialogue the result is always 1. With it, bits 2, 4 and 8 map to 0, 1 and 2.
      if(!dialogueShown) {
         return 1;
      } else {
         switch(lowestPressedBit()) {
         case 2:
            return 0;
         case 4:
            return 1;
         case 8:
            return 2;
         default:
            return -1;
         }
      }
   }

   public void drawCenteredLabel(String text, int x, int y, int width, int height) {
      drawDialogBox(getString(dialogTextId), x, y, width, height);
      textPanel.drawTextWrapped(graphics, text, x, y, width - 20, 80, 10, 65537);
      textPanel.drawTextWrapped(graphics, text, 64, y + 15, width - 20, 80, 10, 1);
      this.drawLabels(bannerSprite, 1, 0);
   }

   private final void handleMenuEvent2(int mode, int stackIdx, int[] context) {
      if(mode == 0) {
         boolean finished = this.updateGameState();
         // blinkOn flips once each time 50 units of frameDelta have passed.
         if(blinkTimer4 <= 0) {
            blinkOn = !blinkOn;
            blinkTimer4 = 50;
         } else {
            blinkTimer4 -= frameDelta;
         }

         if(stackIdx == stackTop) {
            if(finished) {
               // The score is saved before the screen is popped.
               savedScore = score;
               popScreen(true);
            }

            if(forceRedraw) {
               forceRedraw = false;
               // selectedIndex must index enabledItems whenever forceRedraw is set.
               if(enabledItems[selectedIndex] && soundEnabled2) {
                  needsClear = true;
                  pushScreen(13, context);
                  return;
               }
            }
         }

      } else if(mode == 1) {
         if(needsClear) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
         }

         // The screen is cleared to black on the next draw in every state except 3.
         needsClear = gameState2 != 3;
         this.drawLabels(bannerSprite, 1, -1);
         switch(gameState2) {
         case 0:
            this.drawCenteredLabel(getString(titleTextId), 3, 35, 122, 85);
            break;
         case 1:
            if(dialogueShown) {
               hintShown = true;
               this.drawCenteredLabel(getString(questionTextId), 3, 35, 122, 85);
            }
            break;
         case 3:
            this.drawKeypad2();
            inputError = false;
            if(inputText == "" && blinkOn) {
               bannerSprite.drawText(graphics, hintText, 52, 73, 12, 8);
            } else {
               this.drawAnswerField(1);
            }
            break;
         case 4:
            // A positive shown count gives the score panel, and otherwise panel 3.
            if(bestScore > 0) {
               this.drawPanel(2, textPanel);
            } else {
               this.drawPanel(3, textPanel);
            }
            break;
         case 5:
            this.drawKeypad2();
            this.drawAnswerField(0);
            bigSprite.paintFrame(graphics, 0, 80, 44, 0);
            break;
         case 6:
            this.drawKeypad2();
            this.drawAnswerField(0);
            bigSprite.paintFrame(graphics, 1, 80, 44, 0);
         }

      } else if(mode == 2) {
         this.initSession();
         menuTexts = new String[3];
         // The game starts in state 1 when the dialogue is shown, and in state 0 otherwise.
         gameState2 = (byte)(dialogueShown?1:0);
         blinkOn = true;
         needsClear = true;
         blinkTimer4 = 50;
         difficulty4 = -1;
         roundFlag = false;
         inputLength = 0;
         hintShown = false;
      } else if(mode == 3) {
         this.endSession();
         menuTexts = null;
      }
   }

}
