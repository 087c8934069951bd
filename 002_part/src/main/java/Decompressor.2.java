import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Decompressor extends Canvas implements Runnable
{
    public Decompressor()
    {
        // instance is assigned before the thread starts, so run() on the new thread already sees
        // it.
        instance = this;
        new Thread(this).start();
    }

    public void initDisplay()
    {
        setFullScreenMode(true);
        init();
        for(int stage = 0; stage < 16; stage++)
            Frame.cacheData(stage);
        loadTables();
        openScreen(0);
    }

    public static Decompressor instance;
    
    public static boolean loading = false;
    
    public static int difficulty3 = 0x3;

    public static int keyBitAt = 0x10003;
    public static int keyBitQ = 0x20000;
    public static int anchorCenterMiddle = 0x60001;
    public static int flagA = 0x60022;
    
    public static int keyBitU = 0x8002F;
    public static int keyBitCx = 0x8003A;
    public static int keyBitEl = 0x80041;
    public static int keyBitHo = 0x80048;
    public static int keyBitEs = 0x8004F;
    public static int keyBitDc = 0x80056;
    public static int keyBitFq = 0x8005D;
    public static int keyBitKn = 0x80064;
    public static int keyBitIn = 0x8006B;
    public static int anchorTopCenter = 0x80083;
    public static int downKeyMask = 0x9004A;

    public static int keyX = 0x90061;
    public static int keyMenu = 0x9007F;
    public static int keyBitR = 0x90087;
    public static int clearKeyMask = 0x900A3;
    
    public static final String[] dateFormats =
	{
        "%m/%D",
        "%D/%m",
        "%D.%m",
        "%D/%m",
        "%D/%m",
    };
    
    private Player player = null;
	private boolean playing = false;
	private static boolean soundEnabled;
	private int soundIndex = -1;

    private static boolean menuActive;
    private static boolean textEntryActive;
    private static boolean confirmPending;
    private static boolean scrollEnabled;
    private static boolean blinkOn;
    private static boolean newRecord;
    private static boolean saveRequested;
    public static byte gameMode;
    private static byte menuDepth;
    private static byte menuState;
    private static short menuCursor;
    private static short menuScroll;
    private static short menuCount;
    private static short menuWidth;
    private static short menuHeight;
    private static short menuTop;
    private static short[] menuItems;
    private static short[] menuItemFlags;
    private static int screenId;
    private static int nextScreenId = -1;
    private static int screenTimer;
    private static int screenCounter;
    private static Entity screenEntity;
    private static long screenStartTime;
    private static String screenText;
    private static Entity backgroundEntity;
    private static byte[] screenData;
    private static boolean screenReady;
    public static boolean gameStarted;
    public static boolean gamePaused;
    public static boolean levelComplete;
    public static boolean gameFinished;
    public static short levelIndex;
    public static byte[] levelData;
    public static byte[] mapData;
    public static byte[] tileData;
    public static byte[] objectData;
    private static byte loadStep;
    private static Element activeElement;
    private static boolean stackActive;
    private static Stack screenStack = new Stack();
    private static String[] textLines;
    private static int[] rectBounds = new int[4];
    private static int textOffset = 0;
    private static int textLength;
    private static byte[] cellData;
    private static byte[] cellFlags;
    private static byte[] cellTypes;
    private static byte[] cellColors;
    private static byte[] cellOwners;
    private static byte[] cellValues;
    private static byte[] cellMarks;
    private static byte[] cellStates;
    private static byte[][] cellTable;
    private static Entity cursorEntity;
    private static Entity selectionEntity;
    private static int cursorX;
    private static int cursorY;
    private static int cursorIndex;
    private static byte[] cursorPath;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int scrollSpeed;
    private static boolean viewMoving;
    private static boolean viewLocked;
    private static short turnCount;
    private static int turnTimer;
    private static byte[][] playerStats = new byte[9][38];
    private static String playerName;
    private static String opponentName;
    private static String statusText;
    private static int score;
    private static int bestScore;
    private static short[] scoreTable;
    private static short scoreCount;
    private static boolean scoreChanged;
    private static int bonusPoints;
    private static boolean bonusActive;
    private static boolean timeBonus;
    private static int messageTimer = 0;
    private static String messageText;
    private static boolean showMessages = true;
    public static byte[] settingsData;
    public String[] textStrings;
    private static byte[] saveData;
    private static int saveSlot = 0;
    private static String[] saveNames;
    private static int selectedSlot;
    private static String loadedName;
    private static boolean saveExists;
    private static int[] randomSeeds;
    private static int seedIndex;
    private static long randomSeed;
    private static long lastTick;
    private static int tickCount;
    private static byte animFrame;
    private static short animTimer;
    private static byte[][] animFrames;
    private static short animX;
    private static short animY;
    private static byte animDirection;
    private static short animSpeed;
    private static short animDelay;
    private static short animLength;
    private static byte animType;
    private static String animLabel;
    private static short targetX;
    private static short targetY;
    private static short targetDistance;
    public static Entity playerEntity;
    public static boolean soundRequested;
    public static boolean vibrationEnabled;
    private static byte dialogType;
    private static byte dialogResult;
    private static byte dialogOption;
    private static short dialogTimer;
    private static byte dialogLines;
    private static byte dialogPage;
    private static String dialogTitle;
    private static String[] dialogOptions;
    private static String dialogText;
    private static char separatorChar;
    private static boolean dialogVisible;
    private static boolean dialogClosing;
    private static boolean dialogModal;
    private static boolean dialogAnimated;
    private static boolean dialogScroll;
    private static int dialogWidth;
    private static short popupX;
    private static short popupY;
    private static Entity popupEntity;
    private static boolean popupVisible;
    private static boolean popupClosing;
    private static byte hintIndex;
    private static byte hintType;
    private static byte hintState;
    private static int hintTimer;
    private static int hintDelay;
    private static byte[] hintData;
    private static int loadingProgress;
    private static int loadingTarget;
    private static int loadingStage;
    private static long loadingStart;
    private static int transitionTimer;
    private static int transitionType;
    private static int transitionStep;
    private static int transitionLength;
    private static Entity transitionEntity;
    private static Entity overlayEntity;
    public static boolean optionSound;
    public static boolean optionVibration;
    public static boolean optionHints;
    public static boolean optionAutoSave;
    public static boolean optionTutorial;
    public static boolean optionConfirm;
    public static boolean optionFastMode;
    private static boolean exitRequested = false;
    private static boolean restartRequested = false;
    private static String versionText;
    private static int creditsOffset;
    private static int creditsLength;
    private static boolean creditsDone;
    private static boolean splashDone;
    private static boolean splashShown = false;
    public static boolean firstRun;
    private static boolean needsLoad = true;
    private static int loadIndex;
    private static boolean loadFailed;
    private static int errorCode;
    public static String leftSoftLabel = " ";
    public static String rightSoftLabel = " ";
    public static int softKeyY;
    public static int softKeyHeight;
    public static int softKeyWidth;
    private static boolean softKeysVisible;
    private static String[] softKeyLabels;
    public static boolean softKeysChanged;
    private static Entity leftArrowEntity;
    private static Entity rightArrowEntity;
    private static Entity upArrowEntity;
    private static int listIndex;
    private static String[] listItems;
    private static byte listMode;
    private static int listScroll;
    private static boolean listWrap;
    private static int listCount;
    private static String listTitle;
    private static boolean listChanged;
    private static int listTimer;
    private static String helpText;
    /**
     * In MIDP constants these are system bold large and system plain small.
     */
    public static Font largeFont = Font.getFont(0, 1, 16);
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static Element[] elements;
    public static int elementCount;
    public static byte[][] textData;
    public static byte[][] nameData;
    public static byte[][] descriptionData;
    public static Entity[] entities;
    public static byte[] entityTypes;
    public static int entityCount;
    public static int entityIndex;
    public static int mapWidth;
    public static int mapHeight;
    public static int currentLevel;
    public static byte[] levelProgress;
    public static int unlockedLevels;
    public static boolean levelUnlocked;
    public static boolean levelRestart;
    public static int offsetX;
    public static int offsetY;
    private static boolean drawGrid;
    // (dx, dy) pairs for the eight neighbouring directions
    public static byte[] directionOffsets = {0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1};
    private static int[] backgroundColors = {12697256, 14740188, 13938572, 13749922, 13749922};
    private static Image[] iconImages = new Image[3];
    public static boolean dateValid = false;
    public static Calendar calendar = Calendar.getInstance();
    public static Date currentDate = calendar.getTime();
    public static long currentTime;
    public static Calendar compareCalendar = Calendar.getInstance();
    public static Date compareDate = new Date();
    private static StringBuffer dateBuffer = new StringBuffer();
    /**
     * Index 0 is January, as in Calendar.MONTH. February is always 28 here; leap days are not in
     * the table.
     */
    public static int[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private static final short[] emptyShorts = new short[0];
    private short[] localValues;
    private static int selectedRow = -1;
    private static int selectedColumn = -1;
    private static int selectionCount = 0;
    private static int hoverRow;
    private static int hoverColumn;
    private static int hoverTimer;
    public static boolean[] unlockedFlags;
    public static byte currentChapter;
    public static String[] chapterNames = null;
    public static byte chapterIndex;
    public static byte pendingChapter = -1;
    public static long chapterTime;
    public static boolean chapterComplete = false;
    private static Entity markerEntity;
    private static Entity highlightEntity;
    private static Entity shadowEntity;
    private static Entity effectEntity;
    private static short[][] effectData = new short[80][];
    private static long[] effectTimes = new long[80];
    private static int effectCount;
    private static byte[] boardCells = new byte[42];
    private static short[] slotX = new short[5];
    private static short[] slotY = new short[5];
    private static short slotCount;
    private static byte playerSide = 1;
    private static byte opponentSide = 2;
    private static byte[] neighborCells = new byte[4];
    private static byte[] rowValues = new byte[9];
    private static byte[] columnValues = new byte[9];
    private static byte[] blockValues = new byte[9];
    private static byte currentRow;
    private static byte currentColumn;
    private static byte currentBlock;
    private static byte currentValue;
    private static byte previousValue;
    private static byte hintValue;
    private static byte moveCount;
    private static byte undoCount;
    private static byte[] undoStack;
    public static short[] particleX = new short[40];
    public static short[] particleY = new short[40];
    public static short[][] particleData = new short[40][];
    public static int particleCount = 0;
    public static boolean particlesActive;
    public static byte particleType;
    public static byte particleColor;
    public static byte particleLife;
    private static boolean fadeIn;
    private static boolean fadeOut;
    public static short[][] itemTable = {{(short) keyBitCx, 2, 18, 4, 12, 0}, {(short) keyBitEl, 3, 19, 6, 16, 0},
            {(short) keyBitHo, 3, 20, 3, 9, 0}, {(short) keyBitEs, 2, 21, 3, 8, 0},
            {(short) keyBitDc, 0, 22, 2, 5, 0}, {(short) keyBitFq, 1, 23, 2, 6, 0},
            {(short) keyBitKn, 0, 24, 2, 4, 0}, {(short) keyBitIn, 1, 24, 4, 10, 0}};
    public static short[][][] rotationTable = {{{0, 7, 1}, {6, 3, 2}, {1, 4, 7}, {3, 6, 5}},
            {{3, 2, 5}, {1, 4, 0}, {5, 6, 2}, {4, 0, 7}}, {{3, 2, 5}, {1, 4, 0}, {5, 6, 2}, {2, 0, 7}}};
    public static short[][] floaterData = new short[30][];
    public static short[][] floaterBounds = new short[30][4];
    public static long[] floaterTimes = new long[30];
    public static int floaterCount;
    public static int floaterIndex;
    private static Object[] cacheObjects;
    private static byte[] cacheBytes;
    private static int[] cacheOffsets;
    
    public void keyReleased(int i)
    {
        // Releases go through the same queue as presses, with pressed = 0.
        queueKey(keyToMask(i), 0);
    }
    
    public byte[][] codeTables;
    
    private byte[] getSoundData(int i)
    {
    	return codeTables[i];
    }
    
    private final void clearPlaying()
    {
        playing = false;
    }
    
    private Player createPlayer(int index)
    {
    	Player thePlayer = null;
    	
    	ByteArrayInputStream input = new ByteArrayInputStream(getSoundData(index));
    	
    	try{
    		if( input != null )
    		{
                
                // wave header is 0x 52 49 46 46 00 00 00 00 57 41 56 45
                if((codeTables[index][8] == 0x57) && (codeTables[index][9] == 0x41) && (codeTables[index][10] == 0x56) )
					thePlayer = Manager.createPlayer(input, "audio/x-wav");
				else
					thePlayer = Manager.createPlayer(input, "audio/midi");
				input.close();
				input = null;
			}
		}catch(Exception e){}
		
		return thePlayer;
	}

    private final void openSound(int index) //i = data cache index
    {
		int i = index;
		
		if( i == -1 )
		{
			closePlayer();
			return;
		}
		
		// Asking again for the current sound reuses its player and only stops it. A different
		// index closes the old player first, because only one player is held at a time.
		if( soundIndex == i && player != null )
		{
			try{
				player.stop();
            }
            catch(Exception e) { }
		}
		else
		{
			try{
				closePlayer();
				
				if( player == null )
				{
					player = createPlayer(i);
					// realize and prefetch move the loading cost out of start. soundIndex is set
					// only after both succeed.
					player.realize();
					player.prefetch();
					
					soundIndex = i;
				}
            }
            catch(Exception e) { }
		}
	}
    
    private final void playSound(int i, boolean loop)
    {
    	playSound(i, loop, 1);
    }
    
    private final void playSound(int i, boolean loop, int delay)
    {
		if( !soundEnabled || i == -1 ) return;
		
		if( player != null )
		{
			// A non-looping request never interrupts a sound still in STARTED state; a looping one
			// may replace it.
			if( !loop && playing )
			{
				if( player.getState() == Player.STARTED )
					return;
				playing = false;
			}
			
			// Requesting the sound already running is a no-op, so it is not restarted.
			if( player.getState() == Player.STARTED)
			{
				if( soundIndex == i )
					return;
			}
		}
		
		try{
			openSound(i);
			if( player != null )
			{
				playing = true;
				player.start();
			}
		}catch(Exception e){System.out.println("PlaySound Error : " + e.toString());}
	}

    private final void closePlayer()
    {
		// If stop or close throws, player keeps its old reference, and openSound then builds no
		// new player.
		try{if( player != null ){ player.stop(); player.close(); }
		player = null;}
		catch(Exception e){}
	}
    
    private final void loadSounds()
    {
    	// codeTables is indexed by position in this offset list, and those positions are the
    	// indices passed to playSound.
    	int[] mediaIds = Frame.getFrame(161).offsets;
    	codeTables = new byte[mediaIds.length][];
    	
    	for(int i=0; i<codeTables.length; i++)
    	{
    		Frame media = Frame.loadFrame(mediaIds[i]);
    		media.loadData();
    		codeTables[i] = media.data;
    	}
    }
    
	public void keyPressed(int i)
    {
		lastKeyCode = i;
		// Every key press, like showNotify, sets totalTime back to clock.
		totalTime = clock;
        queueKey(keyToMask(i), 1);
	}

    public static int heldKeys;
	public static int pressedKeys;
	public static int queueHead;
	public static int queueTail;
	public static int keyDigit;
	public static int repeatTimer;
	public static int lastKeyCode;
	public static int lastKeyMask;
	public static boolean keyEdge;

	// key events: bit 31 set = pressed, low bits = key mask
	public static int[] keyQueue = new int[16];

	public static void resetKeys()
    {
        // Setting head to tail discards pending events without clearing the array.
        queueHead = queueTail;
        pressedKeys = 0;
        heldKeys = 0;
        keyDigit = 0;
		repeatTimer = 0;
	}
	
	public static void queueKey(int mask, int pressed)
    {
		int head = queueHead;
		int tail = queueTail;
		
		// Any key event, even a release of another key, zeroes repeatTimer. The next repeat of a
		// held key can then come early.
		repeatTimer = 0;

        if( pressed == 0 )
			keyDigit = -1;
		
		// One slot always stays empty so that head == tail means empty. When 15 events are
		// pending, the whole queue and all key state are dropped, not just the new event.
		if((tail + 1 & 0xf) == head)
		{
			resetKeys();
			return;
		}
		
		// Unmapped keys arrive as 0 and are discarded. Masks must stay below bit 25: bit 31 is the
		// pressed flag, and lowestPressedBit scans only bits 0 to 24.
		if(mask <= 0 || mask >= 0x2000000 )
			return;

		// Example: pressing '5' stores 0x80000020, and releasing it stores 0x00000020.
		keyQueue[queueTail] = (pressed << 31) | mask;
		queueTail = tail + 1 & 0xf;
		// Only presses feed auto-repeat; a release of any key turns it off.
		lastKeyMask = (pressed == 1) ? mask : 0;
	}

    // Applies queued key events to pressedKeys; stops early at a release of a key
    // already changed in this poll that has no matching later event.
    public static void pollKeys(boolean flag)
    {
        int changed = 0;
        boolean ignoreRepeats = false;
        boolean eventChanged = false;

        while(queueHead != queueTail && !eventChanged)
        {
            // The unsigned shift yields the pressed flag as 0 or 1, and the mask keeps the other
            // 31 bits.
            int state = keyQueue[queueHead] >>> 31;
            int mask = keyQueue[queueHead] & 0x7FFFFFFF;

            // Unless flag is set, a second event for a key already toggled in this poll never
            // undoes that toggle. A press only sets the key if it is still up, and a release is
            // used up without clearing it.
            if((changed & mask) != 0 && !flag)
            {
                if(state == 1)
                {
                    if(((pressedKeys ^ changed) & mask) == 0)
                    {
                        changed ^= mask;
                    }
                    queueHead = queueHead + 1 & 0xf;
                }
                else
                {
                    int nextIndex;
                    for(nextIndex = queueHead; nextIndex != queueTail && keyQueue[nextIndex] != keyQueue[queueHead]; nextIndex = nextIndex + 1 & 0xf)
                        ;
                    if(nextIndex == queueTail)
                    {
                        eventChanged = true;
                    }
                    else
                    {
                        queueHead = queueHead + 1 & 0xf;
                    }
                }
            }
            else {
                // A queued event flips a key only when it disagrees with the state built up so far
                // in this poll. A press of an up key or a release of a down key toggles its bit in
                // changed; a press of a key already down leaves it alone.
                if(((pressedKeys ^ changed) & mask) != (state == 1 ? mask : 0))
                {
                    changed ^= mask;
                }
                queueHead = queueHead + 1 & 0xf;
            }
        }
        // heldKeys keeps the state from before this poll, so pressedKeys & ~heldKeys is exactly
        // the keys that went down since the last poll. lowestPressedBit and updateTextInput rely
        // on this.
        heldKeys = pressedKeys;
        pressedKeys ^= changed;
        if(ignoreRepeats)
            heldKeys = ~pressedKeys;
        // Auto-repeat applies only to the most recently pressed key. keyEdge is true on its first
        // frame, again once repeatTimer has counted 500 down by frameDelta, then every 100 while
        // it stays down.
        if(((pressedKeys & ~heldKeys) & lastKeyMask) != 0)
        {
            repeatTimer = 500;
            keyEdge = true;
        }
        else if(((pressedKeys & lastKeyMask) != 0) && repeatTimer <= 0)
        {
            repeatTimer = 100;
            keyEdge = true;
        }
        else keyEdge = false;
        // This counts down every poll even with no key down, so it can go negative; only the <= 0
        // test matters.
        repeatTimer -= frameDelta;
    }
    
	public static int keyToMask(int key) {
		int mask = 0;
		// As a side effect, keyDigit becomes 0 to 9 for the digit keys and an out-of-range value
		// for any other code.
		keyDigit = key - 0x30;
		
		// Digit n maps to 1 << n, '#' to bit 10 and '*' to bit 11. Codes -5 and 8 share one mask,
		// and -11 sets two bits, one of them the bit of -7.
		switch( key )
		{
		case -11:
			mask = 0x1004000;
			break;
		case -9:
			mask = 0x800000;
			break;
		case -8:
			mask = 0x400000;
			break;
		case 42:
			mask = 0x800;
			break;
		case 48:
			mask = 0x1;
			break;
		case 49:
			mask = 0x2;
			break;
		case 50:
			mask = 0x4;
			break;
		case 51:
			mask = 0x8;
			break;
		case 52:
			mask = 0x10;
			break;
		case 53:
			mask = 0x20;
			break;
		case 54:
			mask = 0x40;
			break;
		case 55:
			mask = 0x80;
			break;
		case 56:
			mask = 0x100;
			break;
		case 57:
			mask = 0x200;
			break;
		case 35:
			mask = 0x400;
			break;
		case -1:
			mask = 0x20000;
			break;
		case -2:
			mask = 0x100000;
			break;
		case -3:
			mask = 0x40000;
			break;
		case -4:
			mask = 0x80000;
			break;
		case -5:
            mask = 0x200000;
            break;
        case 8:
            mask = 0x200000;
            break;
        case -6:
			mask = 0x8000;
			break;
		case -7:
			mask = 0x4000;
			break;
			
		default:
			mask = 0;
			break;
		}

		return mask;
	}
	
	public static int lowestPressedBit() {
		// Returns the lowest of bits 0 to 24 that went down this poll, so with several new keys
		// only one is reported. For -11 it returns 0x4000, the bit shared with -7.
		if((pressedKeys & ~heldKeys) == 0) return 0;
		
		int bit = 1;
		for(int i=0; i< 25; i++)
		{
			if( (pressedKeys & ~heldKeys & bit) != 0 )
			{
				return bit;
			}
			bit <<= 1;
		}
		return 0;
	}
	
    private static String[] keyLetters;
    private static int lastKeyIndex;
    private static int keyCharIndex;
    private static boolean upperCase;
    private static StringBuffer inputBuffer;
    private static long keyRepeatTimer;
    private static long cursorTimer;
    
    private static void initKeyLetters()
    {
        lastKeyIndex = -1;
        upperCase = true;
        keyLetters = new String[12];
        
        keyLetters[0] = new String("\u00af");
        keyLetters[1] = new String(".,?!1@'-();&/*#+<=>\"");
        keyLetters[2] = new String("abc2\u00e4\u00e6\u00e5\u00e0\u00e2\u00e7");
        keyLetters[3] = new String("def");
        keyLetters[4] = new String("ghi");
        keyLetters[5] = new String("jkl");
        keyLetters[6] = new String("mno");
        keyLetters[7] = new String("pqrs");
        keyLetters[8] = new String("tuv");
        keyLetters[9] = new String("wxyz");
		
        inputBuffer = new StringBuffer();
    }
    
    private static void clearKeyLetters()
    {
        keyLetters = null;
        inputBuffer = null;
	}
    
    private static void setInputText(String s)
    {
        inputBuffer.setLength(0);
        inputBuffer.append(s);
    }
    
    private static String getInputText()
    {
        return inputBuffer.toString();
	}
    
    private static boolean updateTextInput()
    {
        char c = '\0';
        int x = 0;
        boolean dirty = false;
        
        while(x < 10 && (1 << x) != lowestPressedBit()) x++;
        
        keyRepeatTimer -= (long)frameDelta;
        cursorTimer -= (long)frameDelta;
        
        if(x < 10)
        {
            // Pressing the same digit again before the commit timeout cycles its letters and
            // overwrites the last character. Example: '2' three times with upperCase on gives "A",
            // then "B", then "C".
            if(x == lastKeyIndex)
            {
                keyCharIndex++;
                if(keyCharIndex >= keyLetters[x].length())
                    keyCharIndex = 0;
                c = keyLetters[lastKeyIndex].charAt(keyCharIndex);
            }
            else if(keyLetters[x] != null && inputBuffer.length() < 9)
            {
                lastKeyIndex = x;
                keyCharIndex = 0;
                c = keyLetters[lastKeyIndex].charAt(keyCharIndex);
                inputBuffer.append(c);
            }
            if(c != '\0')
            {
                // Only plain a to z are upper-cased; digits, punctuation and accented letters pass
                // through as they are.
                if(upperCase && c >= 'a' && c <= 'z')
                    c = (char)(c - 'a' + 'A');
                inputBuffer.setCharAt(inputBuffer.length() - 1, c);
            }
            keyRepeatTimer = 1500L;
            dirty = true;
        }
        else if((lowestPressedBit() == 262144 ||
				lowestPressedBit() == 4194304 ||
				lowestPressedBit() == 8388608) &&
				inputBuffer.length() > 0)
        {
            inputBuffer.deleteCharAt(inputBuffer.length() - 1);
            lastKeyIndex = -1;
            dirty = true;
        }
        else if(lowestPressedBit() == 1024)
        {
            upperCase = !upperCase;
        }
        else if(keyRepeatTimer <= 0 && lastKeyIndex != -1)
        {
            lastKeyIndex = -1;
            dirty = true;
        }
        if(cursorTimer <= 0)
        {
            caretVisible = !caretVisible;
            cursorTimer = 500L;
            dirty = true;
        }
        
        return dirty;
    }
    
    public static int readUnsignedByte(byte[] data, int offset) { return data[offset] & 0xFF; }
    /**
     * Big-endian: bytes 0x01 0x2C read as 300.
     */
    public static int readUnsignedShort(byte[] data, int offset) { return ((data[offset] & 0xFF) << 8) + (data[offset + 1] & 0xFF); }
    public static int readInt(byte[] data, int offset) { return ((data[offset] & 0xFF) << 24) + ((data[offset + 1] & 0xFF) << 16) + ((data[offset + 2] & 0xFF) << 8) + (data[offset + 3] & 0xFF); }
    
    /**
     * offset is a one-element in/out cursor. The first byte is the count (0 to 255), and the
     * cursor ends just past the last element.
     */
    public static byte[] readByteArray(byte[] data, int[] offset)
    {
        byte[] result = new byte[readUnsignedByte(data, offset[0]++)];
        for(int i = 0; i < result.length; i++)
        {
            result[i] = (byte)readUnsignedByte(data, offset[0]++);
        }
        return result;
    }
    
    public static short[] readShortArray(byte[] data, int[] offset)
    {
        // Values are read unsigned but stored as short, so anything above 32767 becomes negative;
        // & 0xFFFF recovers it.
        short[] result = new short[readUnsignedByte(data, offset[0]++)];
        for(int i = 0; i < result.length; i++, offset[0] += 2)
        {
            result[i] = (short)readUnsignedShort(data, offset[0]);
        }
        return result;
    }
    
    public static int[] readIntArray(byte[] data, int[] offset)
    {
        int[] result = new int[readUnsignedByte(data, offset[0]++)];
        for(int i = 0; i < result.length; i++, offset[0] += 4)
        {
            result[i] = readInt(data, offset[0]);
        }
        return result;
    }
    
    /**
     * Takes numRecords consecutive rows of barr from offset[0], decoded with the platform default
     * charset, and advances the cursor past them.
     */
    public static String[] readStringArray(byte[][] barr, int[] offset, int numRecords)
    {
        String[] result = new String[numRecords];
        for(int i = 0; i < result.length; i++)
        {
            result[i] = new String(barr[offset[0] + i]);
        }
        offset[0] += numRecords;
        return result;
    }
    
    public static int writeInt(byte[] data, int offset, int value)
    {
        data[offset] = (byte)((value >> 24) & 0xFF);
        data[offset + 1] = (byte)((value >> 16) & 0xFF);
        data[offset + 2] = (byte)((value >> 8) & 0xFF);
        data[offset + 3] = (byte)(value & 0xFF);
        // Returns the offset just past the written value so writes can be chained.
        return offset + 4;
    }
    
    private static long[] crcTable;
    
    /**
     * This is the reflected CRC-32 table (polynomial 0xEDB88320, as in zlib and PNG), built once
     * on first use. crc32 of the ASCII bytes "123456789" is 0xCBF43926.
     */
    public static void initCrcTable()
    {
        if(crcTable != null)
            return;
        
        crcTable = new long[256];
        for(int i = 0; i < 256; i++)
        {
            long value = (long)i & 0xFFFFFFFFL;
            for(int k = 0; k < 8; k++)
            {
                if((value & 1L) != 0L)
                {
                    value = 0xEDB88320L ^ (value >> 1);
                }
                else value = value >> 1;
            }
            crcTable[i] = value & 0xFFFFFFFFL;
        }
    }
    
    private static long updateCrc(long crc, byte[] data, int offset, int length)
    {
        initCrcTable();
        for(int i = offset; i < offset + length; i++)
        {
            // The value stays within 32 bits inside a long, so >> 8 shifts in zeros. The sign
            // extension of data[i] is cut off by & 0xFF.
            crc = crcTable[((int)crc ^ data[i]) & 0xFF] ^ (crc >> 8);
        }
        return crc;
    }
    
    public static int crc32(byte[] data, int offset, int length)
    {
        // Starts from all ones and inverts at the end, so an empty range gives 0.
        long crc = updateCrc(0xFFFFFFFFL, data, offset, length);
        return (int)(crc ^ 0xFFFFFFFFL);
    }
    
    // Copies the patch after the header, then writes the CRC of the length field and payload behind it
    public static void patchChecksum(byte[] data, byte[] patch)
    {
        // Fixed layout: a 4-byte big-endian length at 0x21, four more bytes at 0x25, the payload
        // from 0x29, then the CRC. The CRC covers 0x25 through the end of the payload, not the
        // length field itself.
        int offset = 0x29;
        int length = readInt(data, 0x21);
        // The stored length is never rewritten; a shorter patch copies and checksums only
        // patch.length bytes. Example: length 12 fills 0x29..0x34, checksums 16 bytes from 0x25,
        // and writes the CRC at 0x35..0x38.
        length = Math.min(length, patch.length);
        System.arraycopy(patch, 0, data, offset, length);
        offset += length;
        writeInt(data, offset, crc32(data, 0x25, length + 4));
    }
    
    // ##################################################
    // ###                static Image                ###
    // ##################################################
    
    private static Image loadImage(int frameId)
    {
        Frame frame = Frame.loadFrame(frameId);
        frame.loadData();
        byte[] data = frame.data;
        return Image.createImage(data, 0, data.length);
    }
    
	private static Image[] imageCache;
	private static Random random2;


	private static int[] dialValues = new int[5];

    public static int frameDelta = 0;
    public static Random random = new Random();
    public static long totalTime = 0;
    public static long clock = 0;
    
    private static String menuTitle;


    private static boolean needsRedraw;
    
    public void showNotify()
    {
		hidden = false;
        isHidden = false;
		painting = false;
        totalTime = clock;
		needsRedraw = true;
        holdFlag = true;
        active = true;
	}

	private static boolean painting = false;
	public static boolean hidden;
	private static boolean isHidden;
	private static boolean active;
	
	private static boolean caretVisible;
	
	private static boolean holdFlag = false;
}
