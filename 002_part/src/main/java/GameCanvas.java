import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Each handle method switches on callingObj: 2 sets the screen up, 3 releases it, 0 updates only
 * when cmd equals updateEvent, and 1 paints. Where present, 4 restores cursor or redraw state.
 * Screen state lives in static fields shared between screens.
 */
public final class GameCanvas extends Canvas implements Runnable {
  public static boolean editMode = false;
  public static boolean overwriteSave = false;
  public static int textOn = 0;
  public static int textOff = 1;
  public static int textBank0Id3 = 3;
  public static int pageTitleKey = 9;
  public static int textMainMenu = 10;
  public static int textSoundPrompt = 19;
  public static int textVersion = 24;
  public static int textFooter = 26;
  public static int textLoading = 37;
  /**
   * Text ids pack the bank in the upper 16 bits and the entry in the lower 16. For example, 65541
   * is 1 << 16 | 5, and 393231 is 6 << 16 | 15, which is in bank 6 (menuTextBank).
   */
  public static int textBank1Id5 = 65541;
  public static int menuTextBank = 6;
  public static int textNewGamePrompt = 393231;
  public static int textOverwritePrompt = 393232;
  public static int textYes = 393233;
  public static int textNo = 393234;
  public static int textPointsLeft = 393246;
  public static int creationTextBank = 7;
  public static int textCodeA = 458752;
  public static int textCodeB = 458753;
  public static int textHelp = 458754;
  public static int textSettings = 458755;
  public static int textStatsTitle = 458756;
  public static int textCase = 458757;
  public static int textOptionA = 458758;
  public static int textOptionB = 458759;
  public static int textReset = 458760;
  public static int textAttempts = 458761;
  public static int textBank8Id38 = 524326;
  public static int textBank8Id47 = 524335;
  public static int textBank8Id131 = 524419;
  public static int textBank8Id176 = 524464;
  public static int textBank8Id215 = 524503;
  public static int extraTextBank = 9;
  public static int textBank9Id17 = 589841;
  public static int textBank9Id19 = 589843;
  public static int textBank9Id48 = 589872;
  public static int textBank9Id53 = 589877;
  public static int textBank9Id63 = 589887;
  public static int textBank9Id74 = 589898;
  public static int textBank9Id127 = 589951;
  public static int textBest = 589953;
  public static int textBank9Id135 = 589959;
  public static int textScoreLabel = 589963;
  private static boolean soundOn;
  private static boolean soundEnabled;
  private Player musicPlayer = null;
  public static int heldKeys;
  public static int pressedKeys;
  private static StringBuffer inputBuffer;
  private static String[] textLines;
  private static boolean upperCase;
  private static int[] slotValues = new int[5];
  public static long tickTime = 0L;
  public static int frameTime = 0;
  public static boolean cardRendererVisible = false;
  private Graphics graphic;
  public static Random random = new Random();
  public static boolean gameRunning = false;
  public static long totalTime = 0L;
  private static int updateEvent = 0;
  public static int[][][] boardGrid;
  private static String[] statNames;
  public static long lockTimer;
  private static int menuIndex;
  public static boolean menuReady;
  private static String dialogueId;
  private static String[] menuTexts;
  public static String[] menuLabels;
  private static int lockState;
  private static byte[] menuActions;
  private static byte[] dialogueActions;
  private static String listTitle;
  private static byte[] menuActionsBase;
  private static byte[] menuActionsExtra;
  private static Image backgroundImage;
  private static Image bgImage;
  private static int fadeLevel;
  private static boolean needsRedraw;
  private static String version;
  private static String footerText;
  private static byte[] versionBytes;
  private static int nameLength;
  private static int lastMenuCursor;
  private static int lastSelected;
  private static boolean dialogueShown;
  private static boolean caretVisible;
  private static int creationStep;
  private static boolean lockSelectHigh;
  private static boolean hardMode;
  private static boolean holdFlag = false;
  private static String nameB;
  private static boolean prevLockSelect;
  private static String nameA;
  private static int[] cursorPos;
  private static Sprite idleState;
  private static int comboCount;
  private static byte[] dialSymbols;
  private static int[] dataValues;
  private static int dialSelected;
  private static int lastMsgIndex;
  public static boolean startedFlag;
  private static int hintCount;
  private static Sprite iconSprite;
  private static int selectedRow;
  private static int pointsLeft;
  private static int repeatDelay;
  private static boolean keyRepeating;
  public Image screenBuffer;
  private static Sprite menuSprite;
  private static int drawnIndex;
  public static Font largeFont = Font.getFont(0, 1, 16);
  public static Font smallFont = Font.getFont(0, 0, 8);
  public static byte[][] resourceData;
  public static int startMode;
  public static Calendar calendar = Calendar.getInstance();
  private static Sprite textRenderer;
  private static Sprite wheelRenderer;
  private static short[] statValues = new short[5];
  private static short transitionTimer;

  private final void handleMainMenu(int callingObj, int cmd, int[] param) {
    switch (callingObj) {
      case 2:

        // bgImage is shared with the game-state screen and is loaded only when absent.
        if (bgImage == null) {
          bgImage = loadImage(1048580);
        }
        gameRunning = false;
        dialogueId = getString(textSoundPrompt);
        menuIndex = 0;
        drawnIndex = -1;
        menuReady = false;
        needsRedraw = true;

        break;

      case 3:

        saveOptions();

        return;

      case 0:

        if (cmd != updateEvent) {
          return;
        }

        int choice = pollSelection(menuTexts.length);

        // menuReady is tested before this frame's choice is read, so the screen change comes one
        // update after the choice, and the paint in between shows the loading line.
        if (menuReady) {
          replaceScreen(1, true, param);
        }

        if (choice >= 0) {
          releaseAll();
          clearPlaying();
          // Entry 0 of the prompt turns sound on, and any other entry turns it off.
          soundEnabled = soundOn = (choice == 0);
          menuReady = true;
        }

        return;

      case 1:

        if (needsRedraw) {
          graphic.drawImage(bgImage, 0, 0, 20);
          screenBuffer.getGraphics().drawImage(bgImage, 0, 0, 20);
          drawDialog(dialogueId, menuTexts, menuIndex, -1, 54, -1, 0, false);
          drawLabels(wheelRenderer, -1, 0);
          needsRedraw = false;
        } else {
          if (menuIndex != drawnIndex) {
            drawListAt(menuTexts, menuIndex);
            drawnIndex = menuIndex;
          }
        }

        if (menuReady) {
          wheelRenderer.drawText(graphic, new StringBuffer().append(getString(textLoading)).append("...").toString(), 0x40, 0x96, 0xc, 1);
        }

        return;

      default:

        return;
    }

  }

  private final void handleGameState(int callingObj, int cmd, int[] param) {

    switch (callingObj) {
      case 2:

        refresh();

        if (menuSprite == null) {
          menuSprite = new Sprite(968);
        }

        lockState = 1;
        lockTimer = 50L;

        if (bgImage == null) {
          bgImage = loadImage(1048580);
        }

        fadeLevel = 30;
        needsRedraw = true;
        drawnIndex = -1;
        version = getString(textVersion);

        versionBytes = new byte[version.length()];
        // For example, a 5-character version gives 17.
        nameLength = versionBytes.length + 12;
        footerText = getString(textFooter);
        loadTextBank(menuTextBank);
        loadTextBank(extraTextBank);
        compactMemory();

        long[] saveInfo = loadSaveInfo();

        // Entries are action codes, which also index menuLabels when painted. Code 1 appears only
        // when a save exists, and code 2 only when saveInfo[1] is non-zero.
        if (saveInfo == null) {
          menuActionsBase = new byte[] { 0, 3, 4, 6 };
        } else {
          if (saveInfo[1] == 0L) {
            menuActionsBase = new byte[] { 1, 0, 3, 4, 6 };
          } else {
            menuActionsBase = new byte[] { 1, 0, 3, 2, 4, 6 };
          }

          // The label becomes the best text plus the date from saveInfo[0], and case 4 rebuilds it
          // the same way.
          menuLabels[1] = new StringBuffer().append(getString(textBest)).append(" ").append(formatNumericDate(saveInfo[0])).toString();
        }

        menuActionsExtra = new byte[] { 7, 8, 9 };
        dialogueShown = false;
        refreshAudio();
        refresh();
        playSound(0, true);
        totalTime = System.currentTimeMillis();
        break;

      case 3:

        bgImage = (backgroundImage = null);
        version = (footerText = null);
        versionBytes = null;
        menuActionsBase = (menuActions = (menuActionsExtra = null));
        release(menuTextBank);
        compactMemory();
        refreshAudio();
        break;

      case 0:

        if (cmd != updateEvent) {
          return;
        }

        boolean chosen = false;
        lockTimer -= (long) frameTime;
        // lockState 1 fades in, 2 shows the list, 3 asks the new-game question, and 4 asks whether
        // to overwrite the save.
        switch (lockState) {
          case 1:

            // fadeLevel starts at 30 and drops 5 for every 50 ms of frame time, so the list opens
            // after six steps, about 300 ms.
            if (lockTimer <= 0L) {
              fadeLevel = Math.max(fadeLevel - 5, 0);
              lockTimer = 50L;
              if (fadeLevel <= 0) {
                setDialogue(menuActionsBase, null, getString(textMainMenu));
              }
            }

            break;

          case 2: {

            int pollResult = pollSelection(menuActions.length);
            // -1 means back: inside a submenu (dialogueActions set) it returns to the base list,
            // otherwise it acts like action 6. Any other negative result means nothing was chosen
            // this frame.
            if (pollResult == -1) {
              if (dialogueActions != null) {
                setDialogue(menuActionsBase, null, getString(textMainMenu));
                break;
              }

              pushScreen(34, param);
              break;
            }

            if (pollResult >= 0) {
              chosen = true;
              needsRedraw = true;
            }
            break;
          }

          case 3: {

            int pollResult = pollSelection(2);
            if (pollResult == -1) {
              lockState = 2;
              menuIndex = lastMenuCursor;
              needsRedraw = true;
              break;
            }

            if (pollResult >= 0) {
              // Both answers open the creation screen, but only the first sets startedFlag.
              // Without it, handleLockScreen jumps straight to its last page.
              startedFlag = pollResult == 0;
              pushScreen(2, param);
            }
            break;
          }

          case 4: {

            int pollResult = pollSelection(2);
            // Yes (0) sets overwriteSave and moves on to the new-game question. No (1) and back
            // (-1) return to the list at the saved cursor, and other values wait.
            if (pollResult != -1 && pollResult != 1) {
              if (pollResult == 0) {
                overwriteSave = true;
                needsRedraw = true;
                lockState = 3;
              }
              break;
            }

            lockState = 2;
            menuIndex = lastMenuCursor;
            needsRedraw = true;
            break;
          }

          default:
            break;
        }

        if (chosen) {
          lastMenuCursor = menuIndex;
          switch (menuActions[menuIndex]) {
            case 0:

              // With a save the overwrite question comes first, and its cursor starts on No (index
              // 1).
              menuIndex = (loadSaveInfo() != null ? 1 : 0);
              lockState = (loadSaveInfo() != null ? 4 : 3);
              break;

            case 1:

              startMode = 1;
              resetStack(30, true, param);
              break;

            case 2:

              // Passing the base list as dialogueActions marks this as a submenu, so back returns
              // to it. menuIndex is then reset to 0, because setDialogue restored lastMenuCursor.
              setDialogue(menuActionsExtra, menuActionsBase, menuLabels[2]);
              menuIndex = 0;
              break;

            case 3:

              editMode = false;
              pushScreen(3, param);
              break;

            case 4:

              pushScreen(4, param);
              break;

            case 6:

              pushScreen(34, param);
              break;

            case 7:

              dialogueShown = true;
              pushScreen(21, param);
              break;

            case 8:

              dialogueShown = true;
              pushScreen(20, param);
              break;

            case 9:

              dialogueShown = true;
              pushScreen(19, param);
              break;

            case 10:

              pushScreen(22, param);
              break;

            default:
              break;
          }
        }

        return;

      case 4:

        menuIndex = lastSelected;
        needsRedraw = true;
        drawnIndex = -1;
        cardRendererVisible = false;

        long[] info = loadSaveInfo();

        if (info != null) {
          menuLabels[1] = new StringBuffer().append(getString(textBest)).append(" ").append(formatNumericDate(info[0])).toString();
        }

        return;

      case 1:

        graphic.setClip(0, 0, 128, 160);
        if (needsRedraw) {
          graphic.drawImage(screenBuffer, 0, 0, 0);
        }

        if (needsRedraw) {
          graphic.drawImage(bgImage, 0, 0, 20);
          screenBuffer.getGraphics().drawImage(bgImage, 0, 0, 20);
        }

        switch (lockState) {
          case 2: {

            String[] labels = new String[menuActions.length];
            for (int i = 0; i < menuActions.length; i++) {
              // Each action code is also the index of its label.
              labels[i] = menuLabels[menuActions[i]];
            }

            if (needsRedraw) {
              drawDialog(listTitle, labels, menuIndex, -1, 56, -1, 0, false);
              needsRedraw = false;
              drawnIndex = menuIndex;
              lastSelected = menuIndex;
            } else {
              if (drawnIndex != menuIndex) {
                drawListAt(labels, menuIndex);
                drawnIndex = menuIndex;
                lastSelected = menuIndex;
              }
            }

            drawLabels(wheelRenderer, dialogueActions != null ? 1 : -1, 0);

            break;
          }

          case 3:
          case 4: {

            String text = lockState == 3 ? getString(textNewGamePrompt) : getString(textOverwritePrompt);
            String[] labels = new String[] { getString(textYes), getString(textNo) };

            if (needsRedraw) {
              drawDialog(text, labels, menuIndex, -1, 56, -1, 0, false);
              drawLabels(wheelRenderer, 1, 0);
              needsRedraw = false;
              break;
            }

            if (drawnIndex != menuIndex) {
              drawListAt(labels, menuIndex);
              drawnIndex = menuIndex;
            }

            break;
          }

          default:
            break;
        }
        break;

      default:
        break;
    }

  }

  private static void setDialogue(byte[] menuList, byte[] dialogueList, String title) {
    // Every list change restarts from lockState 2 at lastMenuCursor, with the fade cleared.
    menuIndex = lastMenuCursor;
    listTitle = title;
    dialogueActions = dialogueList;
    menuActions = menuList;
    lockTimer = 50L;
    fadeLevel = 0;
    lockState = 2;
    needsRedraw = true;
  }

  private static String buildStatusText() {
    return new StringBuffer().append(getString(textScoreLabel)).append(" ").append(getString(soundOn ? textOn : textOff)).toString();
  }

  private final void handleLockScreen(int callingObj, int cmd, int[] param) {

    switch (callingObj) {
      case 2:

        editMode = false;
        loadTextBank(creationTextBank);
        compactMemory();
        prevLockSelect = true;
        lockSelectHigh = startedFlag;
        nameA = getString(textCodeA);
        nameB = getString(textCodeB);
        initKeyLetters();
        initLockDials();
        iconSprite = new Sprite(696);
        pointsLeft = 20;
        lastMsgIndex = -1;
        creationStep = 0;
        // The preview sprite first ticks after 500 ms and then every 100 ms.
        lockTimer = 500L;

        for (byte b = 0; b < 5; b++) {
          statValues[b] = 0;
        }

        return;

      case 0:

        if (cmd != updateEvent) {
          break;
        }

        lockTimer -= (long) frameTime;
        if (lockTimer <= 0L) {
          idleState.tick();
          lockTimer = 100L;
        }

        // creationStep 0 and 1 last one update each, 2 picks option A or B, 3 edits the name, 4
        // picks parts, 5 picks colours, 6 spends stat points, and 7 shows the closing pages.
        // Without startedFlag the flow goes from 0 straight to 7.
        switch (creationStep) {
          case 0:

            creationStep++;
            needsRedraw = true;
            if (!startedFlag) {
              creationStep = 7;
            }
            break;

          case 1:

            creationStep++;
            needsRedraw = true;

            break;

          case 2:

            // A bit set in pressedKeys but not in heldKeys is a key newly down, so these masks
            // react to fresh presses rather than keys already held.
            if ((pressedKeys & ~heldKeys & 0x40092) != 0) {
              lockSelectHigh = true;
              needsRedraw = true;
              // Rebuilding the dials only when the option changed keeps the part and colour picks
              // made for the same option.
              if (creationStep == 2 && prevLockSelect != lockSelectHigh) {
                initLockDials();
              }
              prevLockSelect = lockSelectHigh;
              break;
            }

            if ((pressedKeys & ~heldKeys & 0x80248) != 0) {
              lockSelectHigh = false;
              needsRedraw = true;
              if (creationStep == 2 && prevLockSelect != lockSelectHigh) {
                initLockDials();
              }
              prevLockSelect = lockSelectHigh;
            }
            break;

          case 3:

            if (handleTextInput()) {
              if (lockSelectHigh) {
                nameA = getInputText();
              } else {
                nameB = getInputText();
              }
              needsRedraw = true;
            }
            break;

          case 4:

            needsRedraw = true;
            updateLockDials();

            break;

          case 5:

            needsRedraw = true;
            updateColorDials();

            break;

          case 6:

            if (pressedKeys == 0) {
              keyRepeating = false;
              repeatDelay = 500;
              refresh();
            } else if ((pressedKeys & ~heldKeys & 0x2000e) != 0) {
              selectedRow = Math.max(selectedRow - 1, 0);
              repeatDelay = 500;
              needsRedraw = true;
            } else if ((pressedKeys & ~heldKeys & 0x100380) != 0) {
              selectedRow = Math.min(selectedRow + 1, 3);
              repeatDelay = 500;
              needsRedraw = true;
            }

            adjustStat(524872, 1);
            adjustStat(262290, -1);

            // Leaving the stat page needs all 20 points spent. Setting step 7 here also keeps the
            // shared advance test below from firing, since that test needs a step below 6.
            if (pointsLeft == 0 && (pressedKeys & ~heldKeys & 0x208020) != 0) {
              creationStep = 7;
              needsRedraw = true;
              transitionTimer = 150;
            }
            break;

          case 7:

            if ((pressedKeys & ~heldKeys & 0x208020) != 0) {
              // The first confirm turns to the second page (hintCount 1), and the second confirm
              // builds the character.
              if (hintCount < 1) {
                ++hintCount;
                needsRedraw = true;
                break;
              }

              if (!startedFlag) {
                // Skipped creation gives 5 to each of the four stats, the same 20 points the stat
                // page hands out.
                statValues[0] = 5;
                statValues[1] = 5;
                statValues[2] = 5;
                statValues[3] = 5;
                transitionTimer = 150;
                creationStep++;
              }

              applyCharacter();
              startMode = -1;
              resetStack(30, true, param);
            }

            break;

          default:
            break;
        }

        // move on to the next step
        if (((pressedKeys & ~heldKeys & 0x208020) != 0 && creationStep != 3 || (pressedKeys & ~heldKeys & 0x208000) != 0 && creationStep == 3
            || creationStep == 3 && (pressedKeys & ~heldKeys & 0x100000) != 0 || (pressedKeys & ~heldKeys & 0x100380) != 0
            && (creationStep == 2 || creationStep == 4 && comboCount == 2 && hardMode || creationStep == 5
                && dialSelected == 3 && hardMode))
            && creationStep < 6 && creationStep > 1) {
          // Reached from steps 2 to 5 on confirm, but step 3 uses a narrower confirm mask without
          // 0x20 and also accepts 0x100000. The down mask advances from step 2, and from steps 4
          // and 5 only after a press on the last row has set hardMode.
          needsRedraw = true;
          holdFlag = true;

          if (creationStep == 2 && prevLockSelect != lockSelectHigh) {
            initLockDials();
          }
          prevLockSelect = lockSelectHigh;

          ++creationStep;
          // Leaving the name step with an empty buffer restores the default name of the chosen
          // option. Entering the step loads the current name into the buffer.
          if (creationStep == 3 && inputBuffer.length() == 0 || creationStep == 4 && inputBuffer.length() == 0) {
            if (lockSelectHigh) {
              nameA = getString(textCodeA);
              setInputText(nameA);
            } else {
              nameB = getString(textCodeB);
              setInputText(nameB);
            }
          } else {
            if (creationStep == 3) {
              setInputText(lockSelectHigh ? nameA : nameB);
            }
          }
        // go back to the previous step
        } else if (((pressedKeys & ~heldKeys & 0x4000) != 0 || creationStep == 3 && (pressedKeys & ~heldKeys & 0x20000) != 0
            || (pressedKeys & ~heldKeys & 0x2000e) != 0 && (creationStep == 4 && comboCount == 0 && hardMode || creationStep == 5
                && dialSelected == 0 && hardMode))
            && creationStep >= 2) {
          // This stepwise back only runs with startedFlag set. Without it only step 7 reacts,
          // first unwinding hint pages and then leaving the screen.
          if (startedFlag) {
            needsRedraw = true;
            holdFlag = true;

            if (creationStep <= 2) {
              --creationStep;
              popScreen(true);
            } else if (creationStep == 3) {
              --creationStep;
              setInputText(lockSelectHigh ? nameA : nameB);
            } else if (creationStep == 4) {
              --creationStep;
            } else if (creationStep == 5) {
              --creationStep;
            } else if (creationStep == 6) {
              // From the stat page, back goes to step 5 with the row reset to 0.
              --creationStep;
              creationStep = 5;
              selectedRow = 0;
              if (hintCount > 0) {
                --hintCount;
                ++creationStep;
              }
            } else if (hintCount > 0) {
              --hintCount;
              needsRedraw = true;
            } else {
              --creationStep;
              needsRedraw = true;
            }
          } else {
            if (creationStep == 7) {
              if (hintCount > 0) {
                --hintCount;
                needsRedraw = true;
              } else {
                if (!startedFlag) {
                  popScreen(true);
                }
              }
            }
          }
        }

        break;

      case 4:

        // Keeps updateLockDials from clearing needsRedraw, so the form is painted in full.
        holdFlag = true;
        break;

      case 1:
        graphic.setClip(0, 0, 128, 160);

        switch (creationStep) {
          case 1:

            drawMainMenu();
            break;

          case 6:

            if (needsRedraw) {
              drawBeveledBoxStub(getString(textStatsTitle), 0, 0, 128, 160);
              textRenderer.drawText(graphic, getString(textPointsLeft), 64, 0x19, 0, 1);

              graphic.setFont(largeFont);
              graphic.setColor(18568);
              graphic.drawString(new StringBuffer().append("").append(pointsLeft).toString(), 64, 28, 17);
              graphic.setFont(smallFont);

              // Four stat rows are drawn 20 px apart, and selectedRow is clamped to 0..3 to match.
              for (int i = 0; i < 4; i++) {
                textRenderer.drawText(graphic, statNames[0 + i], 18, 0x3c + i * 20, 0, 0);
                iconSprite.paintFrame(graphic, 8 + i, 62, 0x3e + i * 20, 0);
                drawHandle(selectedRow == i, 78, 0x33 + i * 20, 30);
                textRenderer.drawText(graphic, new StringBuffer().append("").append(statValues[i]).toString(), 0x5f, 0x3b + i * 20, 0, 1);
              }

              // The tab shows as active only when no points are left, matching the confirm rule.
              drawLabelTab(getString(pageTitleKey), pointsLeft == 0, 0xa, 0x95, 38);
              drawLabels(wheelRenderer, 1, -1);

              needsRedraw = false;
            }
            break;

          case 7:

            if (needsRedraw) {
              if (screenBuffer != null) {
                graphic.drawImage(screenBuffer, 0, 0, 0);
              }
              drawBeveledBoxStub(getString(textReset), 0, 0, 128, 160);

              // textAttempts + hintCount picks consecutive entries of bank 7, so hintCount 0 shows
              // entry 9 and hintCount 1 shows entry 10.
              textRenderer.drawTextWrapped(graphic, getString(textAttempts + hintCount), 9, 20, 110, 160, 10, 0);

              drawLabelTab(getString(pageTitleKey), true, 0xa, 0x95, 38);
              drawLabels(wheelRenderer, 1, -1);
              needsRedraw = false;
            }
            break;

          default:
            break;
        }

        // Steps below 6 share one form holding the option, name and dial panels, each highlighted
        // while its step is active.
        if (needsRedraw && creationStep < 6) {
          if (screenBuffer != null) {
            graphic.drawImage(screenBuffer, 0, 0, 0);
          }
          drawMainMenu();
          graphic.setColor(18568);
          graphic.fillRect(4, 4, 119, 145);
          wheelRenderer.drawText(graphic, getString(textHelp), 0x78, 0xa, 0, 8);
          drawPanel(8, 13, 112, 22, creationStep == 2);
          drawRadioButton(getString(textOptionA), 14, 17, lockSelectHigh, creationStep == 2);
          drawRadioButton(getString(textOptionB), 73, 17, !lockSelectHigh, creationStep == 2);

          wheelRenderer.drawText(graphic, new StringBuffer().append(getString(textCase)).append(upperCase ? " (#ABC)" : " (#abc)").toString(), 0x78, 0x2c, 0, 8);
          drawPanel(8, 47, 112, 22, creationStep == 3);
          // The caret sits at the end of the buffer and shows only while editing the name with
          // caretVisible set; -1 hides it.
          drawProgressBar(lockSelectHigh ? nameA : nameB, ((creationStep == 3 && caretVisible) ? inputBuffer.length() : -1), 12, 51, 104);
          wheelRenderer.drawText(graphic, getString(textSettings), 0x78, 0x4f, 0, 8);
          drawOptions(creationStep == 5, creationStep == 4);
        }

        if (creationStep < 6) {
          drawCursor();
        }
        needsRedraw = false;

        if (creationStep != 6) {
          drawLabelTab(getString(pageTitleKey), true, 0xa, 0x95, 38);
        }

        break;

      case 3:

        // Releases what case 2 loaded.
        clearKeyLetters();
        iconSprite.release();
        iconSprite = null;
        System.gc();
        release(creationTextBank);
        compactMemory();

        break;

      default:

    }
  }

  public void drawOptions(boolean colorsActive, boolean partsActive) {
    int k;
    int y;
    int n;
    int h;
    // These are the start y values of the colour and part rows. editMode moves both up by 40 px
    // and makes the panel 73 px tall instead of 63.
    int i = 93, i2 = 98;

    if (editMode) {
      drawPanel(8, 43, 112, 73, colorsActive || partsActive);
      drawLabelTab(getString(pageTitleKey), colorsActive, 10, 103, 38);
      i = 53;
      i2 = 58;
    } else {
      drawPanel(8, 83, 112, 63, colorsActive || partsActive);
    }
    y = i;
    k = 0;
    while (k < 4) {

      graphic.setColor(dataValues[k]);
      // drawRect(93, y, 8, 8) covers 9 by 9 pixels, so a 7 by 7 fill at +1 fills exactly its
      // inside.
      graphic.fillRect(93 + 1, y + 1, 12 - 5, 12 - 5);
      graphic.setColor(10074060);
      graphic.drawRect(93, y, 12 - 4, 12 - 4);

      graphic.drawLine(93 - 8, y + 4, 48, y + 4);

      drawHandle(colorsActive && k == dialSelected, 84, y, 22);
      k++;
      y += 11;
    }
    n = i2;
    h = 0;
    while (h < 3) {
      drawHandle(partsActive && h == comboCount, 25, n, 39);
      h++;
      n += 11;
    }
  }

  public static void initLockDials() {
    int[][] dialWheelData;

    cursorPos = new int[3];
    // Both options start on entry 4 of the first two wheels. The third wheel starts on 1 for
    // option A and on 0 for option B.
    cursorPos[0] = (lockSelectHigh ? 4 : 4);
    cursorPos[1] = (lockSelectHigh ? 4 : 4);
    cursorPos[2] = (lockSelectHigh ? 1 : 0);

    // boardGrid[option][wheel][index] gives the part id, with option 0 for A and 1 for B.
    dialWheelData = boardGrid[lockSelectHigh ? 0 : 1];

    int[] tI;
    byte[] selected;

    // Index 1 is the base colour passed to setPart. Indices 0, 2 and 3 are the three colours
    // handed to assemble, in the order restoreLockDials reads them from Hero.
    dialSymbols = new byte[] { 4, 1, 1, 2 };
    dialSymbols[2] = (byte) (lockSelectHigh ? 7 : 1);
    dialSymbols[3] = (byte) (lockSelectHigh ? 4 : 2);

    idleState = new Sprite();

    tI = new int[3];
    tI[0] = dialWheelData[0][cursorPos[0]];
    tI[1] = dialWheelData[1][cursorPos[1]];
    tI[2] = dialWheelData[2][cursorPos[2]];

    selected = new byte[3];
    selected[0] = dialSymbols[0];
    selected[1] = dialSymbols[2];
    selected[2] = dialSymbols[3];

    idleState.assemble(16548, tI, null, selected, 0);

    setupLockDials();
  }

  public static void restoreLockDials() {
    // Gender 0 maps to option A.
    lockSelectHigh = Hero.gender == 0;

    loadTextBank(creationTextBank);

    compactMemory();

    if (lockSelectHigh) {
      nameA = Hero.name;
      nameB = getString(textCodeB);
    } else {
      nameB = Hero.name;
      nameA = getString(textCodeA);
    }

    idleState = Hero.party[Hero.leader].sprite;

    cursorPos = new int[3];
    cursorPos[0] = Hero.parts[0];
    cursorPos[1] = Hero.parts[1];
    cursorPos[2] = Hero.parts[2];

    dialSymbols = new byte[4];
    dialSymbols[0] = Hero.colors[0];
    dialSymbols[1] = (byte) Hero.baseColor;
    dialSymbols[2] = Hero.colors[1];
    dialSymbols[3] = Hero.colors[2];

    setupLockDials();
  }

  public static void setupLockDials() {
    idleState.x = 43;
    idleState.y = 133;
    idleState.setAction(7);
    // Holds one slot per colour swatch drawn by drawOptions.
    dataValues = new int[4];
    refreshPreview(0);
    refreshPreview(1);
    refreshPreview(2);
    updateColorSlot();
  }

  public void updateLockDials() {

    int[] dialWheel = boardGrid[lockSelectHigh ? 0 : 1][comboCount];
    boolean doWork = false;

    if ((pressedKeys & ~heldKeys & 0x2000e) != 0) {

      // hardMode is true only when this press hit the top row, or below, the bottom row.
      // handleLockScreen reads it in the same update to leave the step.
      hardMode = false;
      if (comboCount == 0) {
        hardMode = true;
      }
      comboCount = Math.max(comboCount - 1, 0);

    } else {
      if ((pressedKeys & ~heldKeys & 0x100380) != 0) {

        hardMode = false;
        if (comboCount == 2) {
          hardMode = true;
        }
        comboCount = Math.min(++comboCount, 2);

      } else {
        if ((pressedKeys & ~heldKeys & 0x40092) != 0) {

          cursorPos[comboCount]--;
          if (cursorPos[comboCount] < 0) {
            // wrap to the last distinct entry of the wheel
            cursorPos[comboCount] = dialWheel.length - 1;
            // Each repeat is compared with the entry before it. For example, a wheel {3, 5, 8, 8,
            // 8} wraps from index 0 to index 2.
            while (dialWheel[cursorPos[comboCount]] == dialWheel[cursorPos[comboCount] - 1]) {
              cursorPos[comboCount]--;
            }
          }
          doWork = true;

        } else {
          if ((pressedKeys & ~heldKeys & 0x80248) != 0) {

            cursorPos[comboCount]++;
            if (cursorPos[comboCount] >= dialWheel.length) {
              cursorPos[comboCount] = 0;
            }
            doWork = true;

          } else {
            // With nothing changed and holdFlag clear, this drops the redraw that handleLockScreen
            // requested this update.
            if ((pressedKeys & 0xc000) == 0 && !holdFlag) {
              needsRedraw = false;
            }
          }
        }
      }
    }

    if (!doWork) {
      return;
    }

    // Every part is coloured with the base colour dialSymbols[1].
    idleState.setPart(comboCount, dialWheel[cursorPos[comboCount]], dialSymbols[1]);
    refreshPreview(comboCount);
  }
}
