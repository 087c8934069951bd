/*
 * Runs a falling-piece matching puzzle as a MIDlet. The constructor reads the theme and language
 * list from application properties, loads 28 images from images.bin and picks a board layout from
 * screen-size flags. startApp starts two threads on run: one calls canvas.render every 40 ms and
 * the other starts queued sounds. keyPressed sends menu keys to the handler for the page id in
 * screen, and paint draws that page; each page does its one-time setup on the first frame after
 * repaint is set. During play, handleGameKey queues moves and paintGame steps the pair, falling
 * pieces, group clears and chains on a column-major board of 6 columns by 11 rows.
 */
package eltanor;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import unnamed.Enemy;
import unnamed.GameScreen;
import unnamed.Languages;
import unnamed.SaveManager;

public class QuadraPop extends MIDlet implements Runnable {
	/**
	 * On this page the only key action is leaving: any key code except -1 calls destroyApp.
	 */
	static final int RENDERING = 12;		//shown when the screen size does not match the images
	
	/**
	 * Page ids stored in screen. keyPressed and paint each dispatch on them through their own
	 * if-else chains, so a new page needs a branch in both.
	 */
	private static final int MAIN_MENU = 1;
	private static final int SCORES_MENU = 2;
	private static final int RESET_MENU = 3;
	private static final int SETTINGS_MENU = 4;
	private static final int INSTRUCTIONS_MENU = 5;
	private static final int CONTROLS_MENU = 6;
	private static final int GAME_OVER_MENU = 7;
	private static final int INPUT_MENU = 8;
	private static final int SPLASH_MENU = 9;
	private static final int HELP_MENU = 10;
	private static final int LANGUAGE_MENU = 11;

	/**
	 * Theme ids stored in theme and picked once in the constructor from the MIDlet-GameTheme
	 * property. Layout offsets, sprite motion and frame art all branch on them.
	 */
	public static final int OCEAN=0;
	public static final int ABSTRACT=1;
	public static final int ROBOTIC=2;
	public static final int ARCADE=3;

	/**
	 * Indexes into images for the two background animation strips used by drawSpark and drawFish.
	 * Each strip holds its frames side by side and is drawn through a one-frame clip.
	 */
	private static final int SPARK=2;
	private static final int FISH=3;

	/**
	 * GAME_SPEED is the frame period in milliseconds for both loops in run. RMS_DELAY seeds
	 * splashTimer, the splash countdown that shows the loading text at 48, loads saved data at 47
	 * and opens the main menu at 0.
	 */
	private static final int GAME_SPEED = 40;
	private static final int RMS_DELAY = 50;
	/**
	 * soundMode runs from 0 to SOUND_THEME_COUNT - 1. Modes 1 and 2 queue sound 5 on menus and
	 * sound 4 at game start. Modes 1 and 3 queue the clear sounds 0 to 3. Choosing mode 0 or 3 in
	 * settings stops all sounds.
	 */
	private static final int SOUND_THEME_COUNT = 4;

	static {
		new Hashtable();
	}

	/**
	 * The single MIDlet object, set first in the constructor; startThreads passes it to both
	 * threads as their Runnable.
	 */
	private static QuadraPop instance;
	public static GameScreen canvas;
	public static SaveManager data;
	/**
	 * Current page id. Key handlers, drawSplash and resetToTitle change it, and when repaint is
	 * also set the page's draw method runs its setup on the next frame.
	 */
	private static int screen;

	/**
	 * Means the current page has not yet run its one-time setup. It is set together with a change
	 * of screen and cleared by the draw method that uses it.
	 */
	public static boolean repaint = true;
	
	/**
	 * True while the score table is shown straight after name entry. The new row blinks, the left
	 * tab is hidden and select does not lead to the reset page; back clears it together with
	 * newScoreRank.
	 */
	private static boolean showingScores = false;
	
	/**
	 * Slot 0 is null while noContinue is set.
	 */
	private static String[] menuItems = new String[5];
	
	/**
	 * Holds the text of the highlighted main menu entry, not an index. handleMainMenuKey matches
	 * it with equals against SaveManager strings, so it must come from the string table that is
	 * currently loaded.
	 */
	private static String selectedItem;
	/**
	 * Settings row in focus: 0 is the level row, 2 the sound row and 1 the language row, matching
	 * rows 0, 1 and 2 drawn by drawOptions. Up cycles 0, 1, 2 and down cycles 0, 2, 1.
	 */
	private static short optionsMode;
	private static String selectedHelpItem;
	/**
	 * Language code highlighted on the language page. drawSplash and drawOptions save it and load
	 * its strings when it is not the same object as savedLanguage.
	 */
	public static String selectedLanguage;

	/**
	 * Screen geometry. width, height, originX and originY are read but never assigned in this
	 * class. The constructor derives halfWidth and centerX from them once, so they must hold their
	 * values before that step runs.
	 */
	public static int centerX,width,height,halfWidth,originX,originY;
	public static final Font smallFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	public static final Font boldFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
	/**
	 * font and lineHeight are not assigned in this class either; every menu, tab and wrap
	 * measurement depends on them.
	 */
	public static Font font;
	public static int lineHeight;
	
	/**
	 * Ownership token for the frame loop. run keeps looping only while the running thread equals
	 * this field, so stopThreads ends the loop by setting it to null, without interrupting the
	 * thread.
	 */
	private static volatile Thread gameThread = null;
	
	private static int splashTimer = RMS_DELAY;
	
	/**
	 * savedLevel is the persisted starting speed level, 1 to 9, which startGame copies into
	 * speedLevel. levelOption is the settings page's working value, copied from savedLevel when
	 * the page opens.
	 */
	private static int savedLevel;
	private static int levelOption;
	public static int soundMode = 0;
	/**
	 * Working copy of soundMode on the settings page, taken from it when the page opens.
	 */
	private static int soundOption = 0;
	/**
	 * Fill colour of menu panels and tabs, fixed per theme in the constructor.
	 */
	public static int themeColor;
	public static int highlightColor;
	/**
	 * currentChar is the letter under the name-entry cursor: one of A to Z, or an underscore that
	 * enters a space. It starts empty and drawNameEntry sets it to A, so the page must draw before
	 * a key arrives. playerName holds at most five characters.
	 */
	private static String currentChar = "";
	private static String playerName = "";
	
	/**
	 * The two play entries of the main menu set inGame and resetToTitle clears it. noContinue is
	 * true when there is no game to return to, which hides the continue entry.
	 */
	public static boolean inGame = false;
	public static boolean noContinue = true;
	public static int score = 0;
	
	/**
	 * helpLines holds the instructions as wrapped by computeLayout, helpScroll is the first
	 * visible line and helpPageSize is the number of lines that fit. helpScroll never goes past
	 * size minus page size.
	 */
	private static Vector helpLines;
	private static Vector sizeMessageLines;
	private static int helpScroll = 0;
	private static int helpPageSize;
	
	/**
	 * Caps for the panel width and the help panel height, set per screen class in the constructor.
	 * wrapText and the menus clamp width - 18 to maxWidth.
	 */
	private static int maxWidth;
	private static int maxHeight;
	
	public static String savedLanguage;
	
	// rank of the newly entered high score, highlighted in the score table
	private static int newScoreRank = 0;
	/**
	 * Colours stepped through for the newly entered score row. paletteIndex advances each time
	 * blinkCounter wraps, which is every third frame the row is drawn.
	 */
	private static final int[] highlightPalette = { 0, 255, 24831,
			5221117, 65535, 12582911, 13756670, 13750737, 8421504, 6381921 };
	private static int paletteIndex = 0;
	private static int blinkCounter = 0;
	
	public static byte theme;
	  
	/**
	 * Screen-class flags, not assigned in this class. The layout code tests them in the order
	 * tiny, small, large, medium; when none is set it falls back to the largest layout, with
	 * 30-pixel cells.
	 */
	public static boolean mediumScreen = false;
	public static boolean largeFonts = false;
	public static boolean largeScreen = false;
	public static boolean smallScreen = false;
	public static boolean tinyScreen = false;
	
	/**
	 * 28 slots filled by loadImages; a slot stays null when its record in images.bin is flagged
	 * absent. Slot 0 is the full-screen background, and its size decides whether play is possible.
	 */
	public static Image[] images;

	/**
	 * Board size in pixels, six cells wide and ten high, used to bound the random start positions
	 * of the spark and the fish.
	 */
	private static int slotWidth,slotHeight;
	       
	/**
	 * When set, wrapText breaks at any character instead of at spaces; not assigned in this class.
	 */
	public static boolean wrapByChar = false;
	
	public static int cellSize; // cell size in pixels
	/**
	 * Fall steps in 1/32 pixel per frame. Entry 0 is the fast speed used while pieces settle or
	 * the player drops; entries 1 to 9 follow speedLevel. Example: on the small table level 1
	 * moves 12/32 pixel a frame, while a drop moves 140/32, about 4.4 pixels.
	 */
	private static int[] speedTable;
	private static final int[] speedTableSmall = { 140, 12, 17, 22, 27, 32, 37,
			42, 47, 52 };
	private static final int[] speedTableMedium = { 233, 20, 28, 37, 45, 53, 62,
			70, 78, 87 };
	private static final int[] speedTableLarge = { 350, 30, 42, 55, 67, 80, 92,
			105, 117, 130 };

	public static int fallSpeed;
	public static Random random=new Random();
	
	// last game key waiting to be applied to the cursor pieces
	private static int pendingCommand=-1;
	
	/**
	 * Placed pieces in column-major order, six columns of eleven rows: the cell at column c and
	 * row r is at c * 11 + r. Row 0 is the top row, where pairs appear, and row 10 is the floor.
	 */
	public static Enemy[] board=new Enemy[10*6+6];
	/**
	 * The next pair, shown by drawNextPair through each piece's frame. spawnPiece moves these two
	 * into cursorA and cursorB, and initPieces then makes a new pair.
	 */
	public static Enemy[] cursorPieces=new Enemy[2];
	/**
	 * A lone piece dropped instead of a pair when spawnPiece picks one. While hasCursorPiece is
	 * false, paintGame moves only this piece.
	 */
	public static Enemy faller;
	public static Enemy cursorA;
	public static Enemy cursorB;
	/**
	 * Where cursorB sits around cursorA: 0 to its right, 1 below, 2 to its left and 3 above, in
	 * the order moveCursorSwap produces.
	 */
	public static int swapState;
	public static boolean hasCursorPiece;
	
	/**
	 * A value of -1 in an X slot ends the list for isVisited, so clearMarks must refill the array
	 * before each new group search.
	 */
	public static int[] groupCells=new int[60]; // X,Y pairs of neighbors
	/**
	 * chainLevel multiplies scores and rises by one for each round of clears in a chain. paintGame
	 * compares it with lastChainLevel to choose between checking the landed pair, lifting pieces
	 * over gaps and letting them fall.
	 */
	public static int chainLevel=1;
	public static int lastChainLevel; // used to check for chain level increase
	public static Enemy[] particles=new Enemy[60]; // game-play objects we can alter
	/**
	 * Pieces lifted off the board to fall into gaps. fallingCount is the number of slots in use,
	 * and a slot becomes null once its piece lands.
	 */
	public static Enemy[] fallingList=new Enemy[60];
	public static int fallingCount=0;
	/**
	 * Current speed level, 1 to 9. It indexes speedTable, multiplies scores in addScore and only
	 * rises during a game.
	 */
	public static int speedLevel=1;

	/**
	 * Spark state. Positions and velocities are in 1/32 pixel, frames index a horizontal strip,
	 * and the timers count frames between animation steps. The fish fields below work the same
	 * way.
	 */
	private static int sparkX,sparkY;
	private static boolean sparkActive;
	private static int sparkFrames,sparkWidth,sparkHeight;
	private static int sparkBaseSpeed,sparkSpeedStep,sparkDx,sparkBaseAngle,sparkAngleStep,sparkDy;
	private static int sparkStartDelay,sparkDelayStep,sparkDelay,sparkFrame,sparkTimer,sparkPause;
	private static boolean sparkHolding,sparkDone,sparkFlip;
	private static int fishX,fishY,fishFrame;
	private static boolean fishActive;
	private static int fishFrames,fishCellWidth,fishCellHeight,fishSpeed,fishSpeedStep,fishDy,fishDelayMax;
	private static int fishDelayStep,fishDelay,fishFrameIndex,fishTimer,fishAccel,fishTargetX,fishAccelStep;
	private static int [][]fishPath;

	/**
	 * redrawAll repaints the whole game screen once. redrawBoard repaints the next-pair preview,
	 * and redrawScore repaints the score digits and floaters. Other frames repaint only the board
	 * area.
	 */
	private static boolean redrawAll=true;
	private static boolean redrawScore=true;
	private static boolean redrawBoard=true;
	
	/**
	 * Pixel position of the board's top-left cell.
	 */
	public static int boardX;
	public static int boardY;
	public static int spawnX;
	public static int spawnY;
	
	/**
	 * Clear records stored as pairs of chainLevel and value for drawScoreFloaters. addScore
	 * appends one, and the list empties when scoreFlashTimer runs out; that timer counts the
	 * frames left in the pause that shows them.
	 */
	private static int[] scoreEvents=new int[25];
	public static int scoreEventCount;
	public static int scoreFlashTimer;
	// The saved game record holds these three counters; nothing else uses them.
	public static int popCount, bonusCount, elapsedTicks;
	/**
	 * Set by addScore in sound modes 1 and 3. paintGame queues one clear sound for it and then
	 * clears it.
	 */
	private static boolean soundPending=false;
	
	
	/**
	 * Setup order matters. Images load before initSprites and initFish read the strip sizes, the
	 * layout step uses width, height and the screen flags, and the saved level, sound mode and
	 * language are read last so the start page can be chosen. Failed reads fall back to level 1,
	 * sound mode 1 and no language.
	 */
	public QuadraPop() {
			instance = this;

			// Any value other than OCEAN, ABSTRACT or ROBOTIC selects ARCADE.
			String themeRequested = getAppProperty("MIDlet-GameTheme");
			if (themeRequested.equals("OCEAN")) {
				theme = OCEAN;
				themeColor = 6723661;
			}
			else if (themeRequested.equals("ABSTRACT")) {
				theme = ABSTRACT;
				themeColor = 10691364;
			}
			else if (themeRequested.equals("ROBOTIC")) {
				theme = ROBOTIC;
				themeColor = 12764881;
			}
			else { 
				theme = ARCADE;
				themeColor = 16749869;
			}
			// MIDlet-Languages is a comma-separated list of at most 50 codes. The first two
			// characters of each code pick its text id from Languages, so codes must be at least
			// two characters long. A code with no match keeps text id 0 in languageNameIds.
			String languages = getAppProperty("MIDlet-Languages");
			String completeSettings[] = new String[50];
			int index = 0;
			// Splits on commas: "en,fr,de" yields en and fr inside the loop and de after it, so
			// index ends at 3.
			while (languages.indexOf(',') != -1) {
				completeSettings[index++] = languages.substring(0, languages
						.indexOf(','));

				languages = languages.substring(languages.indexOf(',') + 1);
			}

			completeSettings[index++] = languages;
			
			SaveManager.languageCodes = new String[index];
			System.arraycopy(completeSettings, 0, SaveManager.languageCodes, 0,
					index);

			SaveManager.languageNameIds = new int[index];
			
			// Each code is matched on its first two characters against Languages.codes, and the
			// first match wins.
			for (int i = 0; i < index; i++) {
				String code = SaveManager.languageCodes[i];

				boolean matched = false;

				for (int j = 0; j < Languages.textIds.length; j++) {
					if (code.substring(0, 2).equals(Languages.codes[j])) {
						SaveManager.languageNameIds[i] = Languages.textIds[j];
						matched = true;
						break;
					}
				}

				if (!matched) {
					System.out.println("no text ID found for language: " + code);
				}
			}
			
			canvas = new GameScreen(instance);
				
			loadImages();
			initSprites();
			initFish();
			
			data = new SaveManager();
			
			// All particle slots start empty; paintGame skips null slots.
			for (int i = 0; i < 60; ++i) {
				particles[i] = null;
			}
	
			// centerX is the horizontal middle in screen coordinates; halfWidth is the same
			// distance measured from originX.
			halfWidth = (width >> 1);
			centerX = originX + (width >> 1);
			
			// Tiny and small screens share 12-pixel cells and differ only in boardY. With no flag
			// set the board uses 30-pixel cells, so it spans 180 by 300 pixels.
			if (tinyScreen) {
				cellSize = 12;
				speedTable = speedTableSmall;
				boardY = originY+0;
				boardX = originX + 12;
				maxWidth = 130;
				maxHeight = 130;
			}
			else if (smallScreen) {
				cellSize = 12;
				speedTable = speedTableSmall;
				boardY = originY+10;
				boardX = originX + 12;
				maxWidth = 130;
				maxHeight = 130;
			}
			else if (largeScreen) {
				if (theme == ARCADE) {
					boardX = originX + 3;
				}
				else {
					boardX = originX + 2;
				}
				cellSize = 20;
				speedTable = speedTableMedium;
				boardY = originY;
				maxWidth = 140;
				maxHeight = 180;
			}
			else if (mediumScreen) {
				boardX = originX + 8;
				cellSize = 24;
				speedTable = speedTableMedium;
				boardY = originY;
				maxWidth = 180;
				maxHeight = 210;
			}
			else {
				boardX = originX + 3;
				cellSize = 30;
				speedTable = speedTableLarge;
				boardY = 0;
				maxWidth = 180;
				maxHeight = 240;
			}
			// spawnX lies two cells right of boardX and spawnY one cell above boardY.
			slotWidth = cellSize * 6;
			slotHeight = cellSize * 10;
			spawnX = boardX + (cellSize << 1);
			spawnY = boardY - cellSize;
			
			// If either read throws, both values fall back: the level to 1 and sound to mode 1.
			try {
				savedLevel = SaveManager.loadLevel();
				soundMode = SaveManager.loadSoundMode();
			} catch (Exception e) {
				savedLevel=1;
				soundMode=1;
			}

			faller = new Enemy(1,0);
			
			// A null or failing saved language leaves savedLanguage null, which sends the first
			// start to the language page.
			try {
				savedLanguage = SaveManager.loadLanguage();
				if (savedLanguage != null) {
					SaveManager.loadStrings(savedLanguage);
				}
			} catch (Exception e) {
				savedLanguage = null;
			}
			
			// Play runs only when the screen size matches images[0] exactly. Otherwise the
			// RENDERING page shows a message and exits on a key.
			if ((width == images[0].getWidth() && height == images[0].getHeight())) {
				if (savedLanguage == null) {
					screen = LANGUAGE_MENU;
				}
				else {
					screen = SPLASH_MENU;				
				}
			}
			else {
				screen = RENDERING;
			}
			
			repaint = true;
		}

		/**
		 * Saves the game, stops sounds, clears both thread tokens so their loops end, and tells
		 * the platform the MIDlet is gone. Sounds are left alone on the RENDERING page, where
		 * drawSplash never ran initSounds.
		 */
		public final void destroyApp(boolean unconditional) {
			SaveManager.saveGame();
			
			if (screen != RENDERING) {
				GameScreen.stopAllSounds();
			}
			stopThreads();
			notifyDestroyed();
		}

		public final void pauseApp() {
		}

		/**
		 * Preselects the continue entry when a game can be resumed and the new-game entry
		 * otherwise, then shows the canvas and starts both loops.
		 */
		public final void startApp() {
			if (noContinue) {
				selectedItem = SaveManager.getString(25);
			}
			else {
				selectedItem = SaveManager.getString(35);
			}
			Display.getDisplay(this).setCurrent(canvas);
			startThreads();
			canvas.render();		
		}
		
		/**
		 * Both threads run the same run method; each finds its role by comparing itself with
		 * gameThread and GameScreen.soundThread.
		 */
		private static synchronized void startThreads() {
			gameThread = new Thread(instance);
			gameThread.start();
			
			GameScreen.soundThread = new Thread(instance);
			GameScreen.soundThread.start();
		}
		
		/**
		 * Setting the tokens to null ends both loops at their next check; the threads are not
		 * joined.
		 */
		private static synchronized void stopThreads() {
			gameThread = null;
			GameScreen.soundThread = null;
		}
		
		/**
		 * The sound thread stays in the first loop while its token holds, and the game thread
		 * skips that loop. When sound is disabled, the sound thread skips the first loop and
		 * leaves the second at once, because it is not gameThread.
		 */
		public final void run() {
			Thread thisThread = Thread.currentThread();
			
			if (GameScreen.soundEnabled) {
				while (thisThread == GameScreen.soundThread) {
					long time1 = System.currentTimeMillis();
					
					// start any queued sounds
					GameScreen.startPendingSound();
					
					// rest as necessary
					synchronized (this) {
						// Frame pacing: a step that took 15 ms waits the remaining 25 ms of the 40
						// ms period, and a step longer than the period only yields. Nothing in
						// this class notifies this monitor, so the wait always ends by timeout.
						long lapsedTime = System.currentTimeMillis() - time1;
						try {
							if (lapsedTime < GAME_SPEED) {
								wait(GAME_SPEED - lapsedTime);
							}
							else {
								Thread.yield();
							}
						} catch (InterruptedException ie) {
						}
					}
				}
			}
			
			while (thisThread == gameThread) {
				
				long time1 = System.currentTimeMillis();
				
				canvas.render();
				
				synchronized (this) {
					long lapsedTime = System.currentTimeMillis() - time1;
					try {
						if (lapsedTime < GAME_SPEED) {
							wait(GAME_SPEED - lapsedTime);
						}
						else {
							Thread.yield();
						}
					} catch (InterruptedException ie) {
					}
				}	
			}
		}

		// key codes: 0 select, 1 and 6 back, 2 up, 3 down, 4 left, 5 right, 7 delete
		public final void keyPressed(int keyCode) {
			// Each page has its own handler; a handler that switches pages also sets repaint so
			// the new page runs its setup.
			if (screen == RENDERING) {
				if (keyCode != -1) {
					destroyApp(true);
				}
			}
			else  if (screen == MAIN_MENU) {
				handleMainMenuKey(keyCode);
			}
			else if (screen == SCORES_MENU) {
				handleScoresKey(keyCode);
			}
			else if (screen == RESET_MENU) {
				handleResetKey(keyCode);
			}
			else if (screen == SETTINGS_MENU) {
				handleSettingsKey(keyCode);
			}
			else if (screen == INSTRUCTIONS_MENU) {
				handleInstructionsKey(keyCode);
			}
			else if (screen == CONTROLS_MENU) {
				handleControlsKey(keyCode);
			}
			else if (screen == GAME_OVER_MENU) {
				handleGameOverKey(keyCode);
			}
			else if (screen == INPUT_MENU) {
				handleNameEntryKey(keyCode);
			}
			else if (screen == SPLASH_MENU) {
				handleSplashKey(keyCode);
			}
			else if (screen == HELP_MENU) {
				handleHelpKey(keyCode);
			}
			else if (screen == LANGUAGE_MENU) {
				handleLanguageKey(keyCode);
			}
		}

		private void handleMainMenuKey(int keyCode) {
			// Select runs the highlighted entry, back or key 6 exits the app, and the other keys
			// move the highlight.
			if (keyCode == 0) {
				// String 35 appears only when noContinue is false. It sets inGame without
				// startGame, so the board and score as they stand are kept. String 25 starts a new
				// game.
				if (selectedItem.equals(SaveManager.getString(35))) {
					inGame = true;
					redrawAll=true;
					redrawBoard=true;
					redrawScore=true;
					
					// Modes 1 and 2 stop whatever is playing and queue sound 4 as play begins.
					if ((soundMode == 1 || soundMode == 2)) {
						GameScreen.stopAllSounds();
						GameScreen.queueSound(4);
					}
				}
				else if (selectedItem.equals(SaveManager.getString(25))) {
					inGame = true;
					startGame();
					redrawAll=true;
					redrawBoard=true;
					redrawScore=true;					
					
					if ((soundMode == 1 || soundMode == 2)) {
						GameScreen.stopAllSounds();
						GameScreen.queueSound(4);
					}
				}
				else if (selectedItem.equals(SaveManager.getString(13))) {
					screen = SCORES_MENU;
					repaint = true;
				}
				else if (selectedItem.equals(SaveManager.getString(41))) {
					screen = SETTINGS_MENU;
					repaint = true;
				}
				else if (selectedItem.equals(SaveManager.getString(12))) {
					screen = HELP_MENU;
					repaint = true;
				}

			} else if (keyCode == 1 || keyCode == 6) {
				destroyApp(true);
			} else {
				// Up and down wrap around menuItems. With noContinue menuItems[0] is null and is
				// skipped both ways. An item that is not found leaves selectedIndex at 5, so up
				// gives 4 and down gives 1.
				int selectedIndex = 0;
				
				// Finds the current entry by its text.
				for (; selectedIndex < menuItems.length; selectedIndex++) {
					if (selectedItem.equals(menuItems[selectedIndex])) {
						break;
					}
				}

				if (keyCode == 2) {
					selectedIndex--;
					
					if (selectedIndex < 0
							|| (selectedIndex == 0 && menuItems[0] == null)) {
						selectedIndex = menuItems.length - 1;
					}

					selectedItem = menuItems[selectedIndex];
				} else if (keyCode == 3) {
					
					// Example: from index 4, (4 + 1) % 5 is 0; with slot 0 null the highlight
					// lands on 1.
					int tempIndex = (selectedIndex + 1) % menuItems.length;
					
					if (tempIndex == 0 && menuItems[0] == null) {
						tempIndex++;
					}
					
					selectedItem = menuItems[tempIndex];
				}
			}
		}
		
		private static void handleScoresKey(int keyCode) {
			// Select leads to the reset page (RESET_MENU) only when the table is not showing a
			// score that was just entered.
			if (!showingScores && keyCode == 0) {
				screen = RESET_MENU;
			} else if (keyCode == 1 || keyCode == 6) {
				// Leaving the fresh-score view clears its highlight, so later visits show a plain
				// table.
				if (showingScores) {
					showingScores = false;
					newScoreRank = 0;
				}
				
				screen = MAIN_MENU;
				
				repaint = true;
			}
		}
		
		private static void handleResetKey(int keyCode) {
			// Select wipes the high-score table through SaveManager and back keeps it; both return
			// to the table.
			if (keyCode == 0) {
				SaveManager.resetHighScores();
				repaint = true;
				screen = SCORES_MENU;
			} else if (keyCode == 1 || keyCode == 6) {
				repaint = true;
				screen = SCORES_MENU;
			}
		}

		
		private static void handleSettingsKey(int keyCode) {
			// Select on the language row opens the language page; on the other rows it acts like
			// right. The level wraps 9 to 1 and 1 to 9, the sound mode wraps 3 to 0 and 0 to 3,
			// and each change is saved at once.
			if (keyCode == 0) {
				if (optionsMode == 1) {
					screen = LANGUAGE_MENU;
					repaint = true;
					return ;
				} else if (optionsMode == 0) {
					if (levelOption < 9) {
						++levelOption;
						savedLevel = levelOption;
						SaveManager.saveLevel(savedLevel);
					} else {
						levelOption = 1;
						savedLevel = levelOption;
						SaveManager.saveLevel(savedLevel);
					}
				} else if (optionsMode == 2) {
					soundOption = (soundOption + 1) % SOUND_THEME_COUNT;
					soundMode = soundOption;
					SaveManager.saveSoundMode(soundMode);
					
					// Choosing mode 0 or 3 stops everything. Choosing 1 or 2 starts sound 5 unless
					// that sound already reports state 400.
					if (soundMode == 0 || soundMode == 3) {
						GameScreen.stopAllSounds();
					}
					else if ((soundMode == 1 || soundMode == 2)) {
						if (!(GameScreen.currentSound != null && GameScreen.sounds[5].getState() == 400)) {
							GameScreen.stopAllSounds();
							GameScreen.queueSound(5);
						}
					}
				} 
			} else if (keyCode == 1 || keyCode == 6) {
				screen = MAIN_MENU;
				repaint = true;
			} else if (keyCode == 5) {
				if (optionsMode == 0) {
					if (levelOption < 9) {
						++levelOption;
						savedLevel = levelOption;
						SaveManager.saveLevel(savedLevel);
					} else {
						levelOption = 1;
						savedLevel = levelOption;
						SaveManager.saveLevel(savedLevel);
					}
				} else if (optionsMode == 2) {
					soundOption = (soundOption + 1) % SOUND_THEME_COUNT;
					soundMode = soundOption;
					SaveManager.saveSoundMode(soundMode);
					
					if (soundMode == 0 || soundMode == 3) {
						GameScreen.stopAllSounds();
					}
					else if ((soundMode == 1 || soundMode == 2)) {
						if (!(GameScreen.currentSound != null && GameScreen.sounds[5].getState() == 400)) {
							GameScreen.stopAllSounds();
							GameScreen.queueSound(5);
						}
					}
				} 
			} else if (keyCode == 4) {
				if (optionsMode == 0) {
					if (levelOption > 1) {
						--levelOption;
						savedLevel = levelOption;
						SaveManager.saveLevel(savedLevel);
					} else {
						levelOption = 9;
						savedLevel = levelOption;
						SaveManager.saveLevel(savedLevel);
					}
				} else if (optionsMode == 2) {
					if (soundOption > 0) {
						--soundOption;
						soundMode = soundOption;
						SaveManager.saveSoundMode(soundMode);
					} else {
						soundOption = (SOUND_THEME_COUNT - 1);
						soundMode = soundOption;
						SaveManager.saveSoundMode(soundMode);
					}
					
					if (soundMode == 0 || soundMode == 3) {
						GameScreen.stopAllSounds();
					}
					else if ((soundMode == 1 || soundMode == 2)) {
						if (!(GameScreen.sounds[5].getState() == 400)) {
							GameScreen.stopAllSounds();
							GameScreen.queueSound(5);
						}
					}
				} 
			} else if (keyCode == 2) {
				if (optionsMode == 0) {
					optionsMode = 1;
				}
				else if (optionsMode == 2) {
					optionsMode = 0;
				}				
				else {
					optionsMode = 2;
				}
			} else if (keyCode == 3) {
				if (optionsMode == 0) {
					optionsMode = 2;
				}
				else if (optionsMode == 2) {
					optionsMode = 1;
				}				
				else {
					optionsMode = 0;
				}
			}
		}
		
		private static void handleHelpKey(int keyCode) {
			if (keyCode == 0) {
				// selectedHelpItem is compared by reference, so it must hold the very object returned
				// by SaveManager.getString. drawHelpMenu sets it that way when the page opens.
				// String 15 leads to INSTRUCTIONS_MENU and string 5 to CONTROLS_MENU.
				if (selectedHelpItem==SaveManager.getString(15)) {
					screen = INSTRUCTIONS_MENU;
					repaint=true;
				} else if (selectedHelpItem==SaveManager.getString(5)) {
					screen = CONTROLS_MENU;
					repaint = true;
				}
			} else if (keyCode == 1 || keyCode == 6) {
				screen = MAIN_MENU;
				repaint = true;
			} else if (keyCode == 2 || keyCode == 3) {
				// toggle the current mode
				if (selectedHelpItem==SaveManager.getString(15)) {
					selectedHelpItem=SaveManager.getString(5);
				} else {
					selectedHelpItem=SaveManager.getString(15);
				}
			}
		}
		
		private static void handleInstructionsKey(int keyCode) {
			// Back resets the scroll, so the instructions reopen at the top. Down stops once the
			// last line is visible: with 20 lines and a page of 7, helpScroll stops at 13.
			if (keyCode == 1 || keyCode == 6) {
				helpScroll = 0;
				screen = HELP_MENU;
				repaint = true;
			} else if (keyCode == 2) {
				if (helpScroll > 0) {
					helpScroll--;
				}
			} else if (keyCode == 3) {
				if (helpScroll + helpPageSize < helpLines.size()) {
					helpScroll++;
				}
			}
		}

		private static void handleControlsKey(int keyCode) {
			if (keyCode == 1 || keyCode == 6) {
				screen = HELP_MENU;
				repaint = true;
			}
		}

		private static void handleLanguageKey(int keyCode) {
			
			// Select only changes page; the choice is saved when drawSplash or drawOptions next
			// draws. On a first run, before any language is saved, back is ignored; otherwise it
			// restores the saved code. Up and down wrap through languageCodes.
			if (keyCode == 0) {
				if (savedLanguage == null) {
					screen = SPLASH_MENU;
				}
				else {
					screen = SETTINGS_MENU;
				}
				
				repaint = true;
				return;
			} else if (keyCode == 1 || keyCode == 6) {
				if (savedLanguage != null) {
					selectedLanguage=savedLanguage;
					screen = SETTINGS_MENU;
					repaint = true;
				}
			} else if (keyCode == 2) {
				int index = indexOfLanguage(selectedLanguage);
				
				if (index == 0) {
					index = SaveManager.languageCodes.length - 1;
				}
				else {
					index--;
				}
				
				selectedLanguage = SaveManager.languageCodes[index];
			} else if (keyCode == 3) {
				int index = indexOfLanguage(selectedLanguage);
				
				if (index == SaveManager.languageCodes.length - 1) {
					index = 0;
				}
				else {
					index++;
				}
				
				selectedLanguage = SaveManager.languageCodes[index];
			}
			
		}

		private static int indexOfLanguage(String selectedLanguage) {
			// A code that is not in the list maps to 0, the first language.
			for (int result = 0; result < SaveManager.languageCodes.length; result++) {
				if (selectedLanguage.equals(SaveManager.languageCodes[result])) {
					return result;
				}
			}
			return 0;
		}
		
		private static void handleGameOverKey(int keyCode) {
			// Only select and key 6 leave the game-over page; key 1 does nothing here.
			if (keyCode == 0 || keyCode == 6) {
				screen = MAIN_MENU;
				repaint = true;
			}
		}
		
		private static void handleNameEntryKey(int keyCode) {
			// Select appends the cursor letter, an underscore becoming a space, while fewer than
			// five are entered. Back commits the name: the score goes below every entry it does
			// not beat, lower rows shift down one, the last row drops off, and the table is saved
			// and shown. Key 7 deletes the last letter, and the arrows move over the letter grid.
			if (keyCode == 0) {
				if (playerName.length() < 5) {
					if (currentChar.equals("_")) {
						playerName = playerName + " ";
					} else
						playerName = playerName + (currentChar);
				}
			} else if (keyCode == 1 || keyCode == 6) {
				int tableA[]=new int[5];
				String tableB[]=new String[5];

				// Walks up from the last row. Example: with scores 500, 400, 300, 200, 100 and a
				// new 350, it does not fit under 200 or 300 but does under 400. It becomes row 3
				// with rank 3, 300 and 200 move to rows 4 and 5, and 100 drops out. A tie stays
				// below the equal entry.
				int ins=5;
				while (ins>1) {
					tableA[ins-1]=SaveManager.scores[ins-1];
					tableB[ins-1]=SaveManager.names[ins-1];
					
					if (score<=SaveManager.scores[ins-2]) {
						SaveManager.scores[ins-1]=score;
						SaveManager.names[ins-1]=playerName;
						
						newScoreRank=ins;
						
						while (ins<5) {
							SaveManager.scores[ins]=tableA[ins-1];
							SaveManager.names[ins]=tableB[ins-1];
							++ins;
						}
						
						break;
					}
					
					if (ins-1!=1) {
						ins--;
						continue;
					}
					
					// Reached only when the score beats row 1: it takes row 1 and the other four
					// shift down.
					tableA[ins-2]=SaveManager.scores[ins-2];
					tableB[ins-2]=SaveManager.names[ins-2];
					SaveManager.scores[ins-2]=score;
					SaveManager.names[ins-2]=playerName;
					
					newScoreRank=ins-1;
					
					while (ins-1<5) {
						SaveManager.scores[ins-1]=tableA[ins-2];
						SaveManager.names[ins-1]=tableB[ins-2];
						++ins;
					}
					
					break;
				}
				
				SaveManager.saveHighScores();
				
				showingScores = true;
				screen = SCORES_MENU;
				repaint = true;				
			} else if (keyCode == 7) {
				if (!playerName.equals("")) {
					playerName = playerName.substring(0, (playerName.length() - 1));
				}
			}
			else {
				// The arrows follow a grid of A to I, J to R, and S to Z plus underscore. Up from
				// the top row and down from the bottom row do nothing, left and right wrap within
				// each row, and the underscore is the ninth cell of the last row.
				char oldChar = currentChar.charAt(0);
				if (keyCode == 2) {
					if ((oldChar >= 'J') && (oldChar <= 'Z')) {
						char newChar = (char) (oldChar - 9);
						currentChar = "" + newChar;
					} else if (oldChar == '_') {
						currentChar = "R";
					}
				}

				else if (keyCode == 3) {
					if ((oldChar >= 'A') && (oldChar <= 'Q')) {
						char newChar = (char) (oldChar + 9);
						currentChar = "" + newChar;
					} else if (oldChar == 'R') {
						currentChar = "_";
					}
				}

				else if (keyCode == 4) {
					if ((oldChar == 'A') || (oldChar == 'J')) {
						char newChar = (char) (oldChar + 8);
						currentChar = "" + newChar;
					}

					else if (oldChar == 'S') {
						currentChar = "_";
					}

					else if (oldChar == '_') {
						currentChar = "Z";
					} else {
						char newChar = (char) (oldChar - 1);
						currentChar = "" + newChar;
					}
				}

				else if (keyCode == 5) {
					if ((oldChar == 'I') || (oldChar == 'R')) {
						char newChar = (char) (oldChar - 8);
						currentChar = "" + newChar;
					}

					else if (oldChar == 'Z') {
						currentChar = "_";
					}

					else if (oldChar == '_') {
						currentChar = "S";
					} else {
						char newChar = (char) (oldChar + 1);
						currentChar = "" + newChar;
					}
				}
			}
		}

		private static void handleSplashKey(int keyCode) {
			// Once saved data and sounds have loaded (frame 47), a key sets the timer to 0, so the
			// next splash frame opens the main menu. A key before that is ignored.
			if (splashTimer < 47)
				splashTimer = 0;
		}
		
		public static final void paint(Graphics g) {
			// On the RENDERING page, draws the wrapped size message on white, built once when
			// repaint is set. Other pages draw the background, then the two animations, then the
			// page itself, so the animations sit under menu panels.
			if (screen == RENDERING) {
				if (repaint) {
					sizeMessageLines = wrapText(SaveManager.getString(51));
					repaint = false;
				}

				g.setColor(0xffffff);
				g.fillRect(originX, originY, width, height);
				g.setColor(0);
			
				int rows = sizeMessageLines.size();
				int startY;

				// The lines are centred vertically on the screen.
				if ((rows % 2) == 0) {
					// Example: height 240 and lineHeight 12 start 4 lines at y 96. The lines are
					// bottom-anchored and step by lineHeight + 2.
					startY = (height >> 1) - ((rows >> 1) * lineHeight);
				} else {
					startY = (height >> 1)
							- (((rows >> 1) + 1) * lineHeight);
				}

				for (int i = 0; i < rows; i++) {
					g.drawString(((String) sizeMessageLines.elementAt(i)),
							(width >> 1), startY, Graphics.BOTTOM
									| Graphics.HCENTER);
					startY += lineHeight + 2;
				}				
			}
			else {
			
				g.drawImage(images[0], originX, originY, 0);
				
				drawSpark(g);
				drawFish(g);
				
				if (screen == MAIN_MENU) {
					drawMainMenu(g);
				} 
				else if (screen == SCORES_MENU) {
					drawScoreScreen(g);
				} else if (screen == RESET_MENU) {
					drawResetScreen(g);
				} else if (screen == SETTINGS_MENU) {
					drawOptions(g);
				} else if (screen == INSTRUCTIONS_MENU) {
					drawInstructions(g);
				} else if (screen == CONTROLS_MENU) {
					drawControls(g);
				} else if (screen == GAME_OVER_MENU) {
					drawGameOver(g);
				} else if (screen == INPUT_MENU) {
					drawNameEntry(g);
				} 
				else if (screen == HELP_MENU) {
					drawHelpMenu(g);
				}
				else if (screen == LANGUAGE_MENU) {
					drawLanguageMenu(g);
				}
				else if (screen == SPLASH_MENU) {
					drawSplash(g);
				}
			}
		}
		
		private static void drawLabel(Graphics g, int titleY, String title) {
			// Draws the title tab centred on centerX. The tab is the text width plus 5 pixels wide
			// and lineHeight + 2 high, nudged vertically by font and theme, and the text goes in
			// with a per-screen offset.
			int leftX = 3;
			int extraWidth = 0;
			int tabWidth = leftX + font.stringWidth(title)
					+ leftX - 1;
			int tabHeight = lineHeight + 2;
			int boxX = centerX - (tabWidth >> 1);

			if (largeFonts) {
				titleY--;

			} else if (theme == ARCADE) {
				if (largeFonts) {
					titleY = titleY - 3;

				}
				else {
					titleY = titleY - 2;

				}
			} else {
				titleY++;
			}

			drawPanel(g, boxX, titleY, tabWidth, tabHeight);

			g.setColor(0);
			if (tinyScreen || smallScreen) {
				g.drawString(title, (boxX + leftX), titleY, Graphics.TOP
						| Graphics.LEFT);

			} else if (largeScreen || mediumScreen) {
				g.drawString(title, (boxX + leftX), (titleY + 1),
						Graphics.TOP | Graphics.LEFT);

			} else {
				g.drawString(title, (boxX + leftX), (titleY + 2),
						Graphics.TOP | Graphics.LEFT);

			}
		}

		private static void drawMenu(Graphics g, String[] menu, String selected,
				boolean statusMenu, String titleText) {
			// Lays out a titled panel of rows, centred in the free height: above the soft-key tabs
			// when statusMenu is set, otherwise over the full screen. A null row takes no space,
			// and the row equal to selected is drawn outlined.
			int rows = menu.length;
			int visibleRows = rows;
			
			if (menu[0] == null) {
				visibleRows--;
			}
			
			// Fonts of 10 pixels or less get 2 pixels between rows; taller fonts get 1.
			int textPadding = lineHeight <= 10 ? 2 : 1;
			
			int startY; 

			if (statusMenu) {
				startY = (originY + height) - (lineHeight + 2 + images[7].getHeight());
			}
			else {
				startY = (originY + height);
			}
			
			int listPadding = 2;
			
			// Example: lineHeight 12 gives padding 1, so four visible rows take 4 * 13 + 2 = 54
			// pixels. The panel adds the height of images[7] plus 2 for its frame.
			int listHeight = (visibleRows * (lineHeight + textPadding)) + listPadding;
			int listLimitHeight=listHeight+(listPadding+images[7].getHeight());

			int boxHeight = listLimitHeight + lineHeight;
					 
			// titleY centres the title and panel in the free band, and boxY leaves one line above
			// the panel for the title tab.
			int titleY = originY + ((startY - originY - boxHeight) >> 1);

			int boxY = titleY + lineHeight;
						
			int listY = boxY + (listPadding + images[7].getHeight()) + 2;

			// center the width
			int boxWidth = width - 18;

			if (boxWidth > maxWidth) {
				boxWidth = maxWidth;
			}

			int boxX = centerX - (boxWidth >> 1);

			if (theme == ARCADE) {
				if (largeFonts) {
					listY += 4;

					drawPanel(g, boxX, boxY, boxWidth, listLimitHeight + 3);
				} else {
					drawPanel(g, boxX, boxY, boxWidth, listLimitHeight + 2);
				}
			} else {
				if (theme == OCEAN) {
					if (smallScreen) {
						listY -= 2;
					}
				}

				drawPanel(g, boxX, boxY, boxWidth, listLimitHeight);
			}
			
			drawLabel(g, titleY, titleText);
			
			// Rows are clipped to the list area, so text wider than the panel is cut off at its
			// edges.
			g.setClip(boxX, listY, boxWidth, listHeight);
			g.setColor(0);
			
			for (int i = 0; i < rows; i++) {
				if (menu[i] != null) {
					if (menu[i].equals(selected)) {
						drawOutlinedText(g,menu[i], centerX, listY, Graphics.TOP
								| Graphics.HCENTER);
					}
					else {
						g.drawString(menu[i], centerX, listY, Graphics.TOP
								| Graphics.HCENTER);
					}
				}
				else {
					// A null row cancels the step below, so the rows after it close up.
					listY -= (lineHeight + textPadding);
				}

				listY += lineHeight + textPadding;
			}			
		}
		
		private static void drawOutlinedText(Graphics g, String txt, int x, int y,
				int anchor ) {
			// Draws txt in black at four one-pixel offsets and in white on top, then leaves the
			// colour black for callers that draw plain text next.
			g.setColor(0x000000);
			g.drawString(txt, (x - 1), y, anchor);
			g.drawString(txt, x, (y - 1), anchor);
			g.drawString(txt, (x + 1), y, anchor);
			g.drawString(txt, x, (y + 1), anchor);
			g.setColor(0xffffff);
			g.drawString(txt, x, y, anchor);
			g.setColor(0x000000);
		}
		
		private static void drawPanel(Graphics g, int x, int y, int menuWidth,
				int menuHeight) {
			// Frames an inner rectangle at x, y of menuWidth by menuHeight. images[10] makes the
			// top edge and, rotated, the bottom; images[11] makes the sides; the theme colour
			// fills the inside; corner pieces go over the frame. Panels under per-screen size
			// thresholds use the compact corners of images[9], and larger ones use images[8].
			boolean smallFrame = false;
			int topHeight = images[10].getHeight();
			
			if (tinyScreen || smallScreen) {
				if (menuHeight < 32 || menuWidth < 100) {
					smallFrame = true;
				}
			} else if (largeScreen || mediumScreen) {
				if (theme == ARCADE) {
					if (menuHeight < 20 || menuWidth < 120) {
						smallFrame = true;
					}
				} else {
					if (menuHeight < 50 || menuWidth < 120) {
						smallFrame = true;
					}
				}
			} else {
				if (theme == ARCADE) {
					if (menuHeight < 22 || menuWidth < 150) {
						smallFrame = true;
					}
				} else {
					if (menuHeight < 70 || menuWidth < 150) {
						smallFrame = true;
					}
				}
			}
			
			// The frame occupies a band topHeight thick around the inner rectangle, so the outer
			// rectangle is larger by twice that in each direction.
			int rectX = x - topHeight;
			int rectY = y - topHeight;
			int rectWidth = menuWidth + (topHeight << 1);
			int rectHeight = menuHeight + (topHeight << 1 );

			g.setColor(highlightColor);

			if (smallFrame) {
				
				int leftWidth = images[9].getWidth();
				int topHeight2 = images[9].getHeight();
				
				int rightX = rectX+rectWidth-leftWidth;
				
				int leftX = rectX + leftWidth;
				// draw top
				g.setClip(leftX, rectY, rightX-leftX, topHeight);
				g.drawImage(images[10], leftX, rectY,
						Graphics.TOP | Graphics.LEFT);
				// draw bottom
				g.setClip(leftX, rectY+topHeight+menuHeight, rightX-leftX, topHeight);
				g.drawRegion(images[10], 0, 0, images[10]
								.getWidth(),
						images[10]
								.getHeight(), Sprite.TRANS_ROT180,
						leftX+images[10].getWidth(),
						rectY+(topHeight+menuHeight), Graphics.TOP | Graphics.RIGHT);
				// draw left side
				g.setClip(rectX, rectY+topHeight2, topHeight,
						rectY+rectHeight-topHeight2-(rectY+topHeight2));
				g.drawRegion(images[11], 0, 0,
						images[11].getWidth(),
						images[11].getHeight(),
						Sprite.TRANS_ROT180, rectX
								+ images[11].getWidth(),
								rectY+topHeight2, Graphics.TOP | Graphics.RIGHT);
				// draw right side
				g.setClip(rectX+topHeight+menuWidth, rectY+topHeight2, topHeight,
						rectY+rectHeight-topHeight2-(rectY+topHeight2));
				g.drawImage(images[11], rectX + topHeight
						+ menuWidth, rectY+topHeight2, Graphics.TOP | Graphics.LEFT);
				 
			} else if (theme == ARCADE) {
				// draw top
				g.setClip((rectX + topHeight) + 32, rectY,
						menuWidth - 64, topHeight);
				g.drawImage(images[10], rectX + topHeight + 2, rectY,
						Graphics.TOP | Graphics.LEFT);
				// draw bottom
				g.setClip(rectX + topHeight + 32,
						((rectY + topHeight) + menuHeight), menuWidth - 64,
						topHeight);
				g.drawRegion(images[10], 0, 0, images[10]
						.getWidth(), images[10]
						.getHeight(), Sprite.TRANS_ROT180, (rectX
						+ topHeight + 2 + images[10].getWidth()),
						(rectY + topHeight + menuHeight), Graphics.TOP
								| Graphics.RIGHT);
				// draw left side
				g.setClip(rectX, (rectY + topHeight) + 7, topHeight,
						menuHeight - 14);
				g.drawRegion(images[11], 0, 0, images[11]
						.getWidth(), images[11]
						.getHeight(), Sprite.TRANS_ROT180, (rectX
						+ images[11].getWidth()), (rectY + topHeight + 2),
						Graphics.TOP | Graphics.RIGHT);
				// draw right side
				g.setClip(rectX + topHeight + menuWidth, (rectY + topHeight) + 7,
						topHeight, menuHeight - 14);
				g.drawImage(images[11], rectX + topHeight + menuWidth,
						(rectY + topHeight + 2), Graphics.TOP | Graphics.LEFT);
			} else {
				// draw top
				g.setClip(rectX + topHeight + 2, rectY, menuWidth - 4,
						topHeight);
				g.drawImage(images[10], rectX + topHeight + 2, rectY,
						Graphics.TOP | Graphics.LEFT);
				// draw bottom
				g.setClip(rectX + topHeight + 2,
						((rectY + topHeight) + menuHeight), menuWidth - 4,
						topHeight);
				g.drawRegion(images[10], 0, 0, images[10]
						.getWidth(), images[10]
						.getHeight(), Sprite.TRANS_ROT180, (rectX
						+ topHeight + 2 + images[10].getWidth()),
						(rectY + topHeight + menuHeight), Graphics.TOP
								| Graphics.RIGHT);
				// draw left side
				g.setClip(rectX, (rectY + topHeight) + 2, topHeight,
						menuHeight - 4);
				g.drawRegion(images[11], 0, 0, images[11]
						.getWidth(), images[11]
						.getHeight(), Sprite.TRANS_ROT180, (rectX
						+ images[11].getWidth()), (rectY + topHeight + 2),
						Graphics.TOP | Graphics.RIGHT);
				// draw right side
				g.setClip(rectX + topHeight + menuWidth, (rectY + topHeight) + 2,
						topHeight, menuHeight - 4);
				g.drawImage(images[11], rectX + topHeight + menuWidth,
						(rectY + topHeight + 2), Graphics.TOP | Graphics.LEFT);
			}
			// draw background; done last for simplicity
			g.setClip(originX, originY, width, height);
			g.setColor(themeColor);
			g.fillRect((rectX + topHeight), (rectY + topHeight), menuWidth,
					menuHeight);

			if (smallFrame) {
				
				g.drawRegion(images[9], 0, 0,
						images[9].getWidth(),
						images[9].getHeight(),
						Sprite.TRANS_MIRROR, rectX, rectY, Graphics.TOP
								| Graphics.LEFT);
				g.drawRegion(images[9], 0, 0,
						images[9].getWidth(),
						images[9].getHeight(),
						Sprite.TRANS_NONE, rectX + rectWidth, rectY, Graphics.TOP
								| Graphics.RIGHT);
				g.drawRegion(images[9], 0, 0,
						images[9].getWidth(),
						images[9].getHeight(),
						Sprite.TRANS_ROT180, rectX, rectY + rectHeight, Graphics.BOTTOM
								| Graphics.LEFT);
				g.drawRegion(images[9], 0, 0,
						images[9].getWidth(),
						images[9].getHeight(),
						Sprite.TRANS_MIRROR_ROT180, rectX + rectWidth, rectY + rectHeight,
						Graphics.BOTTOM | Graphics.RIGHT);
			} else if (tinyScreen || smallScreen) {
				g
						.drawRegion(images[8], 0, 0,
								images[8].getWidth(), images[8]
										.getHeight(), Sprite.TRANS_MIRROR,
								rectX - 2, rectY - 8, Graphics.TOP
										| Graphics.LEFT);
				g
						.drawRegion(images[8], 0, 0,
								images[8].getWidth(), images[8]
										.getHeight(), Sprite.TRANS_NONE,
								rectX + 2 + rectWidth
										- images[8].getWidth(), rectY - 8,
								Graphics.TOP | Graphics.LEFT);
				g
						.drawRegion(images[8], 0, 0,
								images[8].getWidth(), images[8]
										.getHeight(), Sprite.TRANS_ROT180,
								rectX - 2, rectY - 25 + rectHeight, Graphics.TOP
										| Graphics.LEFT);
				g
						.drawRegion(images[8], 0, 0,
								images[8].getWidth(), images[8]
										.getHeight(), Sprite.TRANS_MIRROR_ROT180,
								rectX + 2 + rectWidth
										- images[8].getWidth(),
								rectY - 25 + rectHeight, Graphics.TOP
										| Graphics.LEFT);
			} else if (largeScreen || mediumScreen) {
				g
						.drawRegion(images[8], 0, 0,
								images[8].getWidth(), images[8]
										.getHeight(), Sprite.TRANS_MIRROR,
								rectX - 3, rectY - 11, Graphics.TOP
										| Graphics.LEFT);
				g
						.drawRegion(images[8], 0, 0,
								images[8].getWidth(), images[8]
										.getHeight(), Sprite.TRANS_NONE,
								rectX + 3 + rectWidth
										- images[8].getWidth(), rectY - 11,
								Graphics.TOP | Graphics.LEFT);
				g
						.drawRegion(images[8], 0, 0,
								images[8].getWidth(), images[8]
										.getHeight(), Sprite.TRANS_ROT180,
								rectX - 3, rectY - 40 + rectHeight, Graphics.TOP
										| Graphics.LEFT);
				g
						.drawRegion(images[8], 0, 0,
								images[8].getWidth(), images[8]
										.getHeight(), Sprite.TRANS_MIRROR_ROT180,
								rectX + 3 + rectWidth
										- images[8].getWidth(),
								rectY - 40 + rectHeight, Graphics.TOP
										| Graphics.LEFT);
			} else {
				g
						.drawRegion(images[8], 0, 0,
								images[8].getWidth(), images[8]
										.getHeight(), Sprite.TRANS_MIRROR,
								rectX - 4, rectY - 15, Graphics.TOP
										| Graphics.LEFT);
				g
						.drawRegion(images[8], 0, 0,
								images[8].getWidth(), images[8]
										.getHeight(), Sprite.TRANS_NONE,
								rectX + 4 + rectWidth
										- images[8].getWidth(), rectY - 15,
								Graphics.TOP | Graphics.LEFT);
				g
						.drawRegion(images[8], 0, 0,
								images[8].getWidth(), images[8]
										.getHeight(), Sprite.TRANS_ROT180,
								rectX - 4, rectY - 49 + rectHeight, Graphics.TOP
										| Graphics.LEFT);
				g
						.drawRegion(images[8], 0, 0,
								images[8].getWidth(), images[8]
										.getHeight(), Sprite.TRANS_MIRROR_ROT180,
								rectX + 4 + rectWidth
										- images[8].getWidth(),
								rectY - 49 + rectHeight, Graphics.TOP
										| Graphics.LEFT);
			}
		}
		
		private static void drawLeftTab(Graphics g, String title) {
			// Draws a soft-key label tab at the bottom-left corner: a top edge, one right-hand
			// side edge, the theme fill and a cap from images[9], sized to the text plus 5 pixels.
			int topHeight = images[10].getHeight();
			
			int leftX = 0;
			
			int bottomY = (originY + height);
			
			int extraWidth = 0;
			int tabWidth = 3 + font.stringWidth(title)
					+ 3 - 1;
			int tabHeight = lineHeight + 1;

			int textY;

			if (tinyScreen || smallScreen) {
				textY = (bottomY - (lineHeight + 1));
			} else if (largeScreen || mediumScreen) {
				textY = bottomY - lineHeight;
			} else { 
				textY = (bottomY - lineHeight) + 1;
			}

			int rectWidth = tabWidth + topHeight + extraWidth;
			int rectHeight = topHeight + tabHeight;
			int rectY=bottomY-rectHeight;
			
			g.setColor(highlightColor);

			// Draw the top
			g.setClip(leftX, rectY, leftX + tabWidth + topHeight
					- images[9]
							.getWidth(), topHeight);
			g.drawImage(images[10], leftX, rectY,
					Graphics.TOP | Graphics.LEFT);
			// draw rightside
			g.setClip(leftX + tabWidth, rectY
					+ images[9].getHeight(), topHeight,
					tabHeight);
			g.drawImage(images[11],
					leftX + tabWidth, rectY
							+ images[9].getHeight(),
					Graphics.TOP | Graphics.LEFT);
			// draw background; done last for simplicity
			g.setClip(leftX, rectY, rectWidth, rectHeight);
			g.setColor(themeColor);
			g.fillRect(leftX, rectY + topHeight, tabWidth, tabHeight);

			// draw cap
			g.setClip(originX, originY, width, height);
			g.drawRegion(images[9], 0, 0, images[9]
					.getWidth(), images[9]
					.getHeight(), Sprite.TRANS_NONE, leftX + tabWidth
					+ topHeight, rectY, Graphics.TOP | Graphics.RIGHT);
						
			g.setColor(0x000000);
			g.drawString(title, leftX + 3, textY, Graphics.TOP
					| Graphics.LEFT);
		}

		private static void drawRightTab(Graphics g, String title) {
			// Mirror of drawLeftTab for the bottom-right corner, with the side edge rotated and
			// the cap mirrored; the fill runs 10 pixels wider than the text box.
			int topHeight = images[10].getHeight();
			
			int bottomY = (originY + height);
			
			int extraWidth = 0;
			int tabWidth = 3 + font.stringWidth(title)
					+ 3 - 1;
			int tabHeight = lineHeight + 1;

			int textY;

			if (tinyScreen || smallScreen) {
				textY = (bottomY - (lineHeight + 1));
			} else if (largeScreen || mediumScreen) {
				textY = bottomY - lineHeight;
			} else {
				textY = (bottomY - lineHeight) + 1;
			}

			int rectWidth = topHeight + tabWidth + extraWidth;
			int rectHeight = tabHeight + topHeight;
			int rectX=(width-rectWidth);
			int rectY=bottomY-rectHeight;
			
			int objOffsetX = rectX + topHeight;
			int objOffsetY = textY;
			
			objOffsetX += (3);

			g.setColor(highlightColor);

			// Draw the top
			g.setClip((rectX + images[9].getWidth()), rectY, rectWidth, topHeight);
			g.drawImage(images[10], rectX
					+ images[9].getWidth(), rectY, Graphics.TOP
					| Graphics.LEFT);
			// draw rightside
			g.setClip(rectX, rectY
					+ images[9].getHeight(), topHeight, tabHeight);
			g.drawRegion(images[11], 0, 0, images[11]
					.getWidth(), images[11]
					.getHeight(), Sprite.TRANS_ROT180, rectX
					+ images[11].getWidth(), rectY
					+ images[9].getHeight(), Graphics.TOP
					| Graphics.RIGHT);
			// draw background; done last for simplicity
			g.setClip(rectX, rectY, rectWidth, rectHeight);
			g.setColor(themeColor);
			g.fillRect(rectX + topHeight, rectY + topHeight,
					tabWidth + 10, tabHeight);

			// draw cap
			g.setClip(originX, originY, width, height);
			g.drawRegion(images[9], 0, 0, images[9]
					.getWidth(), images[9]
					.getHeight(), Sprite.TRANS_MIRROR, rectX, rectY, Graphics.TOP
					| Graphics.LEFT);

			g.setColor(0x000000);
			g.drawString(title, objOffsetX, objOffsetY, Graphics.TOP
					| Graphics.LEFT);

		}

		private static void loadMenuItems() {
			// Slot 0 (string 35) exists only when noContinue is false; the menu code skips the
			// null slot.
			if (!noContinue) {
				menuItems[0] = SaveManager.getString(35);
			}
			else {
				menuItems[0] = null;
			}
			menuItems[1] = SaveManager.getString(25);
			menuItems[2] = SaveManager.getString(13);
			menuItems[3] = SaveManager.getString(41);
			menuItems[4] = SaveManager.getString(12);
		}

		public static final Image readImage(DataInputStream input) {

			// Reads one image record: an unsigned 16-bit length and that many image bytes, then a
			// mask length and the mask bytes. A zero mask length returns the image as read;
			// otherwise the mask supplies per-pixel alpha. Any exception ends the read and the
			// result is null.
			Image im = null;

			try {
				int bufferLen = input.readUnsignedShort();

				byte[] buffer = new byte[bufferLen];

				input.readFully(buffer);
				System.gc();
				Image img = Image.createImage(buffer, 0, bufferLen);

				int maskLen = input.readUnsignedShort();

				if (maskLen == 0) { 
					im = img;
				} else {
					byte[] maskBuffer = new byte[maskLen];

					input.readFully(maskBuffer);
					
					System.gc();

					Image maskImg = Image
							.createImage(maskBuffer, 0, maskLen);

					int width = img.getWidth();
					int height = img.getHeight();

					int[] data = new int[width * height];
					int[] maskData = new int[width * height];

					// Both images are read at the colour image's size, so the mask must be at
					// least that large.
					img.getRGB(data, 0, width, 0, 0, width, height);
					maskImg.getRGB(maskData, 0, width, 0, 0, width, height);

					// the mask's blue channel becomes the alpha channel
					for (int i = 0; i < data.length; i++) {
						// Shifting a mask pixel left by 8 and keeping the top byte moves its bits
						// 16 to 23 into alpha. For example, mask pixel 0x00FF0000 gives alpha
						// 0xFF, and 0x00000000 gives a fully clear pixel.
						data[i] = (data[i] & 0xffffff)
								| ((maskData[i] << 8) & 0xff000000);
					}
					System.gc();

					im = Image.createRGBImage(data, width, height, true);
				}

			} catch (Exception e) {
			}
			return im;
		}
		
		private static void loadImages() {
			// Each of the 28 records starts with an unsigned short. Zero leaves the slot null; any
			// other value is followed by an image record for readImage. A read error stops the
			// loop and leaves the later slots null, and the stream is still closed.
			try {
				images = new Image[28];

				DataInputStream input = GameScreen.openResourceStream("/images.bin");
			
				try {			
					int build;
					
					for (int ix = 0; ix < 28; ix++) {
						build = input.readUnsignedShort();
						
						if (build != 0) {
							images[ix] = readImage(input);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				input.close();
			} catch (Exception e) {
				System.out.println("error loading images:" + e);
			}		
	}

	private static void drawMainMenu(Graphics g) {
		// On its first frame, reloads the entries in the current language and highlights the first
		// visible one. Every frame, in modes 1 and 2, it restarts sound 5 unless that sound
		// reports state 400, then draws the menu titled QuadraPop with two soft-key tabs.
		if (repaint) {
			loadMenuItems();

			// select the first item in the submenu
			if (menuItems[0] != null) {
				selectedItem = menuItems[0];
			}
			else {
				selectedItem = menuItems[1];
			}
			repaint = false;
		}

		if ((soundMode == 1 || soundMode == 2)) {
			if (!(GameScreen.currentSound != null && GameScreen.sounds[5].getState() == 400)) {
				GameScreen.stopAllSounds();
				GameScreen.queueSound(5);
			}
		}

		drawMenu(g, menuItems, selectedItem, true, "QuadraPop");
		
		drawLeftTab(g, SaveManager.getString(40));
		drawRightTab(g, SaveManager.getString(32));
		
	}

	private static void drawScoreScreen(Graphics g) {
		// Draws a header row and five score rows in a panel sized the way drawMenu sizes six rows.
		// The header puts string 33 at the left, string 24 after it and string 39 at the right,
		// and each row puts rank, name and a right-aligned score in the same columns.
		int textPadding = lineHeight <= 10 ? 2 : 1;
		
		int fontHeight = lineHeight;
		
		int listSpacing = (textPadding + fontHeight);
		int maxTextHeight = (2 + fontHeight + (images[7]
				.getHeight()));
		int boxTop = (originY + height) - maxTextHeight;
		int listPadding = 2;
		// header row plus five scores
		int listHeight = (6 * listSpacing) + listPadding;
		int boxHeight = listHeight
				+ (listPadding + images[7].getHeight());
		int titleY = originY + ((boxTop - originY - (boxHeight + fontHeight)) >> 1); // center the height
		int boxY = titleY + fontHeight;

		int listY = boxY + (listPadding + images[7].getHeight()) + 2;

		// center the width
		int boxWidth = width - 18;

		if (boxWidth > maxWidth) {
			boxWidth = maxWidth;
		}

		int boxX = centerX - (boxWidth >> 1);

		String scoreText = (SaveManager.getString(33));
		int scoreWidth = font.stringWidth(scoreText);

		if (theme == ARCADE) {
			if (largeFonts) {
				listY += 2;

				drawPanel(g, boxX, boxY, boxWidth, boxHeight + 4);
			} else {
				drawPanel(g, boxX, boxY, boxWidth, boxHeight + 3);
			}
		} else {
			if (theme == OCEAN) {
				if (smallScreen) {
					listY--;
				}
			}

			drawPanel(g, boxX, boxY, boxWidth, boxHeight);
		}
				
		drawLabel(g, titleY, SaveManager.getString(13));

		g.setClip(boxX, listY, boxWidth, listHeight);

		g.drawString(SaveManager.getString(33), boxX + 3, listY,
				Graphics.TOP | Graphics.LEFT);
		g.drawString((" " + (SaveManager.getString(24))),
				boxX + 3 + scoreWidth, listY, Graphics.TOP
						| Graphics.LEFT);
		g.drawString((SaveManager.getString(39)),
				(boxX + boxWidth) - 3, listY, Graphics.TOP
						| Graphics.RIGHT);

		listY += fontHeight + textPadding;

		g.setColor(0);

		for (int i = 0; i < 5; i++) {
			String currentRow = ("" + (i + 1) + (".")); // dot needed

			// Only the row at newScoreRank blinks, and only while showingScores is set; its colour
			// steps through highlightPalette.
			if (showingScores && ((i + 1) == newScoreRank)) {

				g.setColor(highlightPalette[paletteIndex]);

				g.drawString(currentRow, boxX + 3, listY,
						Graphics.TOP | Graphics.LEFT);

				String playerNameRow = (" " + SaveManager.names[i]);

				g.setColor(highlightPalette[paletteIndex]);
				g.drawString(playerNameRow, boxX + 3
						+ scoreWidth, listY, Graphics.TOP | Graphics.LEFT);
				g.drawString(("" + SaveManager.scores[i]), (boxX + boxWidth)
						- 3, listY, Graphics.TOP | Graphics.RIGHT);
				

				// blinkCounter runs 0, 1, 2, so the colour changes every third frame.
				if (blinkCounter == 0) {
					// change selection
					paletteIndex = (paletteIndex + 1) % highlightPalette.length;

				}

				blinkCounter = (blinkCounter + 1) % 3;
			} else {
				g.setColor(0);
				g.drawString(currentRow, boxX + 3, listY,
						Graphics.TOP | Graphics.LEFT);
				g.drawString((" " + SaveManager.names[i]),
						boxX + 3 + scoreWidth, listY, Graphics.TOP
								| Graphics.LEFT);
				g.drawString(("" + SaveManager.scores[i]), (boxX + boxWidth)
						- 3, listY, Graphics.TOP | Graphics.RIGHT);
			}

			listY += fontHeight + textPadding;
		}

		// The reset tab is hidden for a fresh score, matching handleScoresKey.
		if (!showingScores) {
			drawLeftTab(g, SaveManager.getString(2));
		}
		drawRightTab(g, SaveManager.getString(0));

	}

	private static void drawResetScreen(Graphics g) {
		// Wraps string 3 on every frame and shows it as unselected rows under title 4, with tabs
		// 43 and 27.
		Vector lines = wrapText(SaveManager.getString(3));

		String[] lineArray = new String[lines.size()];

		for (int i = 0; i < lines.size(); i++) {
			lineArray[i] = (String) lines.elementAt(i);
		}

		drawMenu(g, lineArray, null, true, SaveManager.getString(4));
		
		drawLeftTab(g, SaveManager.getString(43));
		drawRightTab(g, SaveManager.getString(27));
	}

	private static Vector wrapText(String text) {
		// Breaks text into lines no wider than min(width - 18, maxWidth) - 8 pixels in the current
		// font. Word mode breaks only at spaces, starts each line with a space and puts a word
		// longer than the limit on a line of its own. Character mode breaks anywhere and needs
		// non-empty text, since it reads the last character after the loop.
		Vector result = new Vector();
		String outputLine = " ";
		String testLine = "";
		String currentWord = "";
		int textLength = text.length();
		int currentIndex = 0;
		int maxWidth = width - 18;
				
		if (maxWidth > QuadraPop.maxWidth) {
			maxWidth = QuadraPop.maxWidth;
		}

		// Example: width 176 gives 158, which is under a cap of 180, and the 4-pixel margin on
		// each side leaves 150.
		maxWidth -= (4 << 1);

		if (wrapByChar) {
			for (; currentIndex < textLength - 1; currentIndex++) {
				char currentChar = text.charAt(currentIndex);
				testLine += currentChar;

				if (font.stringWidth((testLine)) <= maxWidth) {
					outputLine += currentChar;
				} else {
					result.addElement(outputLine);
					outputLine = ("" + currentChar);
					testLine = ("" + currentChar);

				}
			}

			char currentChar = text.charAt(currentIndex);

			if (font.stringWidth((testLine + currentChar)) <= maxWidth) {
				result.addElement((outputLine + currentChar));

			} else {
				result.addElement(outputLine);
				result.addElement(("" + currentChar));

			}

		} else {
			// word wrap
			for (; currentIndex < textLength; currentIndex++) {
				char currentChar = text.charAt(currentIndex);

				if (currentChar == ' ') {
					// testLine measures the line without its leading space, while outputLine holds
					// the text that is stored.
					testLine += (currentWord + " ");

					if (font.stringWidth((testLine)) <= maxWidth) {
						outputLine += (currentWord + " ");
					} else {
						result.addElement(outputLine);
						outputLine = " " + currentWord + " ";
						testLine = currentWord + " ";
					}

					currentWord = "";
				} else {
					currentWord += currentChar;
				}
			}

			if (font.stringWidth((testLine + currentWord)) <= maxWidth) {
				result.addElement((outputLine + currentWord + " "));
			} else {
				result.addElement(outputLine);
				result.addElement(" " + currentWord);
			}
		}

		return result;
	}

	public static final void computeLayout() {
		// Wraps the instructions, string 14, and works out how many lines fit in the help panel.
		// Example: height 240, originY 0, lineHeight 12 and a 10-pixel images[7] give a panel of
		// 240 - 24 - 18 = 198, which is under the cap, then 198 - 35 = 163 pixels of text and 163
		// / 14 = 11 lines. It must run before drawInstructions, which reads both results.
		helpLines = null; // free memory
		helpLines = wrapText(SaveManager.getString(14));

		int topAnchor = originY + height
				- (lineHeight + 2 + images[7].getHeight());
		int panelHeight = topAnchor - originY - 18;
		
		if (panelHeight > maxHeight) {
			panelHeight = maxHeight;
		}
		
		int contentHeight = panelHeight
				- (lineHeight + 3 + (images[7].getHeight() << 1));

		helpPageSize = contentHeight / (lineHeight + 2);
	}

	private static void drawInstructions(Graphics g) {
		// Shows helpPageSize lines starting at helpScroll, or all lines when there are fewer,
		// through drawMenu with no selection.
		int totalLines = helpLines.size();
		int startLine = helpScroll;

		String[] lineArray;
		
		if (totalLines < helpPageSize) {
			lineArray = new String[totalLines];
		}
		else {
			lineArray = new String[helpPageSize];
		}

		for (int i = 0; i < helpPageSize; i++) {
			if (startLine < totalLines) {
				lineArray[i] = (String) helpLines.elementAt(startLine++);
			}
		}

		drawMenu(g, lineArray, null, true, SaveManager.getString(15));
		
		drawRightTab(g, SaveManager.getString(0));
		
	}

	private static void drawControls(Graphics g) {
		// Lists four actions, strings 37, 19, 36 and 7, each with one of the keypad digits 2, 4, 6
		// and 8.
		String line1 = SaveManager
				.getString(37)
				+ " - "
				+ "2";

		String line2 = SaveManager
				.getString(19)
				+ " - "
				+ "4";

		String line3 = SaveManager.getString(36)
				+ " - " + "6";
		String line4 = SaveManager
				.getString(7)
				+ " - " + "8";

		String[] infoText = { line1, line2, line3, line4 };
		drawMenu(g, infoText, null, true, SaveManager.getString(5));
		
		drawRightTab(g, SaveManager.getString(0));
	}

	private static void drawLanguageMenu(Graphics g) {
		// Each label comes from the text id of its code in languageNameIds. The selected label is found
		// by the position of selectedLanguage.
		String[] languages = new String[SaveManager.languageCodes.length];

		for (int i = 0; i < SaveManager.languageCodes.length; i++) {
			languages[i] = SaveManager.getString(SaveManager.languageNameIds[i]);
		}
		
		// On the first frame the highlight starts at the saved language, or at the first code when
		// none is saved.
		if (repaint) {
			if (savedLanguage == null) {
				selectedLanguage = SaveManager.languageCodes[0];
			}
			else {
				selectedLanguage = savedLanguage;
			}

			repaint = false;
		}
	
		drawMenu(g, languages, languages[indexOfLanguage(selectedLanguage)], true, SaveManager.getString(16));
		
		// The right tab, which back answers, appears only when a saved language exists, matching
		// handleLanguageKey.
		if (savedLanguage == null) {
			drawLeftTab(g, SaveManager.getString(40));
		} else {
			drawLeftTab(g, SaveManager.getString(40));
			drawRightTab(g, SaveManager.getString(0));
		}
		
	}

	private static void drawOptions(Graphics g) {
		// On entry, a language picked in LANGUAGE_MENU is saved and its strings are loaded. The
		// comparison is by reference.
		if (repaint) {
			// The working values are copied from the saved ones, and focus returns to the level
			// row.
			soundOption = soundMode;
			levelOption = savedLevel;
			optionsMode=0;
						
			if (selectedLanguage != savedLanguage) {
				SaveManager.saveLanguage(selectedLanguage);
				SaveManager.loadStrings(selectedLanguage);
			}

			repaint = false;
		}

		String[] soundOptions=new String[4];
		
		soundOptions[0]=SaveManager.getString(28);
		soundOptions[1]=SaveManager.getString(23);
		soundOptions[2]=SaveManager.getString(22);
		soundOptions[3]=SaveManager.getString(9);
		
		int defSelectedOption;
		
		// Maps optionsMode to the drawn row: level row 0, sound row 1, language row 2.
		if (optionsMode==0) {
			defSelectedOption=0;
		} else if (optionsMode==2) {
			defSelectedOption=1;
		} else {
			defSelectedOption=2;
		}
		
		// The rows are rebuilt every frame, so they show the working level and sound mode as they
		// change.
		String[] menuItems = { (SaveManager
				.getString(20)
				+ ": " + levelOption), (SaveManager
				.getString(42)
				+ ": " + soundOptions[soundOption]),SaveManager
				.getString(17) };

		String selectedOption = menuItems[defSelectedOption];

		drawMenu(g, menuItems, selectedOption, true, SaveManager.getString(41));

		drawLeftTab(g, SaveManager.getString(40));
		drawRightTab(g, SaveManager.getString(0));
	}

	private static void drawHelpMenu(Graphics g) {
		String[] options = { SaveManager.getString(15), SaveManager.getString(5) };

		// The first frame highlights the very object string 15 returns, which is the reference
		// handleHelpKey compares against.
		if (repaint) {
			selectedHelpItem = options[0];
			optionsMode = 0;
			repaint = false;
		}

		drawMenu(g, options, selectedHelpItem, true, SaveManager.getString(12));

		drawLeftTab(g, SaveManager.getString(40));
		drawRightTab(g, SaveManager.getString(0));
	}

	// ==========================================================================
	// GAME OVER PAGE
	// ==========================================================================
	private static void drawGameOver(Graphics g) {
		// Shows the final score under title 11. With statusMenu false, the panel is centred on the
		// full screen height.
		String finalScore = SaveManager.getString(39) + " "
				+ score;
		String[] infoText = { finalScore };
		drawMenu(g, infoText, null, false, SaveManager.getString(11));
		
		drawLeftTab(g, SaveManager.getString(21));
	}

	// ==========================================================================
	// NAME ENTRY PAGE
	// ==========================================================================

	private static void drawNameEntry(Graphics g) {
		// The first frame puts the cursor on A. The panel holds the name box image, the typed name
		// and a three-row letter grid, with 16-pixel letter spacing on the default layout and 12
		// elsewhere.
		if (repaint) {
			currentChar = ("A"); // default start character
			repaint = false;
		}
		int letterSpacing;

		if (!tinyScreen && !smallScreen && !largeScreen && !mediumScreen) {
			letterSpacing = 16;
		} else {
			letterSpacing = 12;
		}
		
		int qHeight = images[1].getHeight();

		int rowSpacing;

		if (lineHeight <= 10) {
			rowSpacing = lineHeight + 3;
		} else {
			rowSpacing = lineHeight + 2;
		}

		int maxTextHeight = lineHeight + 2
				+ (images[7].getHeight());

		int startY = (originY + height) - maxTextHeight;

		// The panel height covers three grid rows, the name box image and the frame height of
		// images[7], with 2-pixel gaps.
		int boxHeight = (3 * rowSpacing + 2) + 2 + qHeight + 2
				+ images[7].getHeight();

		// center the height
		int titleY = originY + ((startY - originY - (boxHeight + lineHeight)) >> 1);
		int boxY = titleY + lineHeight;

		int textOffset;

		if ((theme == ROBOTIC) && largeFonts) {
			textOffset = boxY + 5 + images[7].getHeight() + 2;
		} else {
			textOffset = boxY + 2 + images[7].getHeight() + 2;
		}

		int firstRowOffset = textOffset + qHeight + 2;

		// center the width
		int boxWidth = width - 18;

		if (boxWidth > maxWidth) {
			boxWidth = maxWidth;
		}

		int boxX = centerX - (boxWidth >> 1);

		if (theme == ARCADE) {
			drawPanel(g, boxX, boxY, boxWidth, boxHeight + 2);
		} else {
			drawPanel(g, boxX, boxY, boxWidth, boxHeight);
		}

		drawLabel(g, titleY, SaveManager.getString(8));

		g.setClip(boxX, boxY, boxWidth, boxHeight);

		// draw textbox
		g.drawImage(images[1], centerX, textOffset,
				Graphics.TOP | Graphics.HCENTER);

		// draw player name
		int nameOffset = (textOffset + qHeight) - (qHeight / 3) + 2;

		// The name is bottom-anchored two pixels below two thirds of the box height: plain black
		// on OCEAN, outlined on other themes.
		if (theme == OCEAN) {
			g.setColor(0x000000);
			g.drawString(playerName, centerX, nameOffset, Graphics.BOTTOM
				| Graphics.HCENTER);	
		}
		else {
			drawOutlinedText(g, playerName, centerX, nameOffset, Graphics.BOTTOM
					| Graphics.HCENTER);	
		}

		// draw matrix (including the '_' after 'Z')
		char c = 'A';
		// Rows start four spacings left of centre, so nine columns centre on the screen. The third
		// row ends at Z, after which the underscore is drawn in the ninth column; both loops then
		// end because the underscore sorts after Z.
		g.setColor(0);

		while (c < 'Z') {

			int xPos = centerX - (letterSpacing * 4);

			for (int col = 0; col < 9 && c <= 'Z'; col++) {

				if (currentChar.compareTo(("" + c)) == 0) {
					drawOutlinedText(g,("" + c), xPos, firstRowOffset, Graphics.TOP
							| Graphics.HCENTER);

					g.setColor(0);

				} else {
					g.drawString(("" + c), xPos, firstRowOffset,
							Graphics.TOP | Graphics.HCENTER);

				}

				if (++c > 'Z') {
					xPos = xPos + letterSpacing;
					c = '_';

					if (currentChar.compareTo(("" + '_')) == 0) {
						drawOutlinedText(g,("" + '_'), xPos, firstRowOffset, Graphics.TOP
								| Graphics.HCENTER);

						g.setColor(0);					

					} else {
						g.drawString(("" + '_'), xPos, firstRowOffset,
								Graphics.TOP | Graphics.HCENTER);

					}
				}

				xPos = xPos + letterSpacing;
			}
			firstRowOffset += rowSpacing;
		}

		drawLeftTab(g, SaveManager.getString(40));
		drawRightTab(g, SaveManager.getString(29));
	}

	
	private static void drawSplash(Graphics g) {		
		// Shows the splash art and, on its first frame, saves and loads a newly chosen language.
		// splashTimer then counts down once per frame: the loading text at 48, saved data and
		// sounds at 47, and the main menu at 0.
		if (repaint) {
			if (selectedLanguage != savedLanguage) {
				SaveManager.saveLanguage(selectedLanguage);
				SaveManager.loadStrings(selectedLanguage);
			}
			repaint = false;
		}
		
		g.setClip(originX, originY, width, height);
		
		g.drawImage(images[27],centerX, originY + (height>>1), Graphics.VCENTER | Graphics.HCENTER);
		if (theme==OCEAN)
			g.drawImage(images[23],centerX, originY + (height>>1), Graphics.VCENTER | Graphics.HCENTER);
		
		// Example: from 46 down to 0 takes 46 more frames, about 1.8 seconds at 40 ms, unless a
		// key sets the timer to 0.
		if (splashTimer<=0) {
			repaint = true;
			screen = MAIN_MENU;
			return;
		}
		
		if (splashTimer==48) {
			drawOutlinedText(g,SaveManager.getString(50), halfWidth, (height-10),
					Graphics.BOTTOM | Graphics.HCENTER);
			
			--splashTimer;
			return;
		}
		 
		// load saved data on the frame after the loading text was shown
		if (splashTimer--==47) {
			// A saved game is loaded once and then deleted. noContinue false adds the continue
			// entry (string 35) to the main menu.
			if (SaveManager.hasSavedGame()) {
				SaveManager.loadGame();
				noContinue = false;
				SaveManager.clearGame();
			}
			
			// check if high scores were loaded
			if (!SaveManager.hasHighScores()) {
				SaveManager.resetHighScores();
			}
			SaveManager.loadHighScores();
			
			if (GameScreen.soundEnabled) {
				GameScreen.initSounds();
			}
		}
	}
		
	private static void startGame() {
		// Starts at the level chosen in settings. noContinue false marks a game in progress, so
		// leaving it offers continue.
		speedLevel = savedLevel;
		scoreEventCount = 0;
		scoreFlashTimer = 0;
		clearBoard();
		clearMarks();
		// Pieces lifted in the last game do not fall into the new board.
		fallingCount = 0;
		fallSpeed = speedTable[speedLevel];
		// cursorB is moved right of cursorA so that swapState 0 holds; initPieces then makes the
		// preview pair.
		cursorA = new Enemy(0,0);
		score = 0;
		noContinue = false;
		cursorB = new Enemy(0,0);
		cursorB.moveRight();
		swapState = 0;
		hasCursorPiece = true;
		initPieces();
	}

	public static final void paintGame(Graphics g) {
		
		// Runs one game frame. It repaints the background (all of it on the first frame, otherwise
		// only the board area) and animates the spark, fish and particles. Then it either steps
		// the game or, while scoreFlashTimer runs, holds play and shows the score floaters. The
		// board frame images and the HUD go on last.
		int dx = images[14].getWidth();
		int cx = images[15].getWidth();
		int ax = images[16].getWidth() + dx + cx;

		if (redrawAll) {						
			g.drawImage(images[0], originX, originY, 0);
			
			drawBackground(g);
			drawNextPair(g);
			drawScore(g);
			redrawAll=false;
		} else {
			// Only the board and its side images are restored, which wipes the previous frame's
			// pieces.
			g.setClip(boardX - dx, boardY, ax, images[14].getHeight());
			g.drawImage(images[0], originX, originY, 0);
		}
				
		drawSpark(g);
		drawFish(g);
				
		for (int i = 0; i < 60; i++) {
			if (particles[i] != null) {
				particles[i].shiftX(particles[i].altVelocity);
				particles[i].shiftY(particles[i].velocity);
	
				// OCEAN particles vanish once they are fully above the board; other themes drop a
				// particle when its state reaches 4.
				if (theme == OCEAN) {
					if (particles[i].getY() + cellSize < boardY) {
						particles[i] = null;
					} else {
						particles[i].paint(g);
					}
				} else {
					if (particles[i].state == 4) {
						particles[i] = null;
					} else {
						particles[i].paint(g);
					}
				}
			}
		}
			
		// Play logic runs only when no score pause is counting down.
		if (scoreFlashTimer <= 0) {
			
		if (hasCursorPiece) {
			// In state 1 cursorB is below cursorA, so it moves and lands first, and cursorA then
			// finds it through hasPieceBelow instead of overlapping it.
			if (swapState == 1) {
				// flip movement order
				if (cursorB != null && cursorB.alive) {
					updatePiece(cursorB);
				}
				if (cursorA != null && cursorA.alive) {
					updatePiece(cursorA);
				}
			} else {
				if (cursorA != null && cursorA.alive) {
					updatePiece(cursorA);
				}
				if (cursorB != null && cursorB.alive) {
					updatePiece(cursorB);
				}
			}

			// Once both pieces have landed, the chain phases run one per frame: check the landed
			// pair, lift pieces over new gaps, let them fall, check the whole board, and repeat
			// until a round clears nothing. Example: a spawn sets chainLevel 1 and lastChainLevel
			// 0, so the first branch checks the pair; a clear raises chainLevel to 2, and the next
			// frame lifts.
			if ((cursorA == null || !cursorA.alive)
					&& (cursorB == null || !cursorB.alive)) {
				if (chainLevel == 1 && lastChainLevel != chainLevel) {
					lastChainLevel = chainLevel;
					checkMatches();
				} else if (chainLevel != lastChainLevel) {
					lastChainLevel = chainLevel;
					boolean gapBelow = false;
					for (int i = 0; i < 6; i++) {
						// Scans each column from the floor up. After the first empty cell, every
						// piece above it is lifted into fallingList and removed from the board.
						for (int j = 10; j >= 0; j--) {
							if (board[(i * (10 + 1)) + j] == null) {
								gapBelow = true;
							} else {
								if (gapBelow == true) {
									// A lifted piece plays no idle animation until it is placed again.
									board[(i * (10 + 1)) + j].idleBlocked = true;
									board[(i * (10 + 1)) + j].length = 0;
									board[(i * (10 + 1)) + j]
											.setState(0);
									fallingList[fallingCount] = board[(i
											* (10 + 1)) + j];
									fallingCount++;
									board[(i * (10 + 1)) + j] = null;
								}
							}
						}
						// Neighbour codes are refreshed after each column is scanned, so the
						// pieces left standing show their current links.
						settleBoard();
						gapBelow = false;
					}
				} else {
					// Lifted pieces fall at the fast speed and are placed as they land. When none
					// are left, the whole board is checked, and a clear there raises chainLevel so
					// the next frame lifts again.
					if (fallingCount != 0) {
						fallSpeed = speedTable[0];
						boolean anyFalling = false;
						int k = 0;
						for (; k < fallingCount; k++) {
							if (fallingList[k] != null) {
								anyFalling = true;
								updatePiece(fallingList[k]);
								if (isAligned(fallingList[k])) {
									if (rowOf(fallingList[k]) == 10
											|| hasPieceBelow(fallingList[k])) {
										placePiece(fallingList[k]);
										fallingList[k] = null;
									}
								}
							}
						}
						if (!anyFalling) {
							fallingCount = 0;
							checkAllMatches();
						}
					} else {
						// With no clear and nothing falling, the chain ends: the counters reset
						// and the next piece spawns.
						chainLevel = 1;
						lastChainLevel = 0;
						spawnPiece();
					}
				}
			}
		} else {
			// A lone faller is placed without a match check, and the next spawn follows once it
			// lands.
			if (faller.alive) {
				updatePiece(faller);
				faller.paint(g);
			} else {
				spawnPiece();
			}
		}
		
		if (redrawBoard) {
			drawNextPair(g);
		}
		
		drawBoard(g);

		if (hasCursorPiece) {
			if (cursorA != null && cursorA.alive && cursorB != null
					&& cursorB.alive) {
				// Queued input is applied only while both pieces are in play at normal speed.
				if (fallSpeed != speedTable[0]) {
					rotateSelection();
				}
			}

			if (cursorA != null && cursorA.alive) {
				cursorA.paint(g);
			}
			if (cursorB != null && cursorB.alive) {
				cursorB.paint(g);
			}
		}

		if (fallingCount != 0) {
			for (int k = 0; k < fallingCount; k++) {
				if (fallingList[k] != null) {
					fallingList[k].paint(g);
				}
			}
		}

		if (redrawScore) {
			
			g.setClip(originX, originY, width, height);

			drawScoreFloaters(g);
			drawScore(g);
			redrawScore=false;
		}
        
		// Example: a first clear scores at chain 1 and then raises chainLevel to 2, giving sound
		// index 0; chains of 5 or more all use index 3.
		if ((soundMode == 1 || soundMode == 3)) {
			if (soundPending) {
				
				int soundIndex = 0 + (chainLevel - 2);
				
				if (soundIndex > 3) {
					soundIndex = 3;
				}
				
				GameScreen.queueSound(soundIndex);
				soundPending = false;
			}
		}
		
		} else {
			// During the pause the board and floaters are redrawn every frame, and the last frame
			// clears the floater list.
			--scoreFlashTimer;
			
			if (scoreFlashTimer == 0) {
				drawBoard(g);
				scoreEventCount=0;
			}
			else {
				drawBoard(g);
				drawScoreFloaters(g);
			}
		}
		
		g.setClip(originX, originY, width, height);

		// The frame images go on top of the pieces and floaters drawn above.
		g.drawImage(images[16],boardX, boardY,20 );

		g.drawImage(images[14],boardX - dx, boardY,20 );
		g.drawImage(images[15],boardX + images[16].getWidth(),boardY,20 );

		g.drawImage(images[13], boardX, boardY + images[14].getHeight(), 36);
		
		drawHud(g);
		
		if (inGame == false) {
			clearRedraw();
		}
	}
	 
	
	static private void drawScoreFloaters(Graphics g) {
		// Lists clear records one per line, centred on the board, starting two cells below its top
		// and stopping above its last line. A chain-1 record shows only its value; others show
		// chain*value, such as 3*110.
		int scoreX = (boardX + (((cellSize * 6) >> 1)));
		int scoreY = boardY + (cellSize * 2) + 4;
		int limitY = boardY + (cellSize * 10) - lineHeight;
		
		String formatted;
		
		for (int i = 0; i < scoreEventCount && scoreY < limitY; i++, scoreY += lineHeight) {
			if (scoreEvents[i << 1] == 1) {
				formatted = ("" + scoreEvents[(i << 1) + 1]);
			}
			else {
				formatted = (scoreEvents[i << 1] + "*"
						+ scoreEvents[(i << 1) + 1]);
			}
			
			g.setClip(originX, originY, width, height);
			g.setColor(0xffffff);
			drawOutlinedText(g,formatted, scoreX, scoreY, Graphics.TOP
					| Graphics.HCENTER);
		}
	}

	
	private static void drawSpark(Graphics g) {
		
		// Animates one decorative sprite over the board frame during play, or over the whole
		// screen otherwise. While idle, each frame has a 1 in 21 chance of launching it from a
		// theme-chosen edge at a random speed. While active it moves, advances its frame and is
		// clipped to the region, turning idle once it has fully left.
		int left,right,top,bottom;
		
		if (inGame) {
			left = boardX - images[14].getWidth();
			right = boardX + images[16].getWidth()+images[15].getWidth();
			top = boardY;
			bottom=boardY+images[14].getHeight();
		} else {
			left = originX;
			right = width;
			top = originY;
			bottom = (originY + height);
		}
		
		if (!sparkActive) {
			if (randomInt(20) == 0) {
				// start a new motion sparkle
				sparkActive = true;
				sparkDelay = sparkStartDelay;

				// OCEAN sparks cross horizontally from the left or right edge at a random board
				// height, and faster ones animate sooner.
				if (theme == OCEAN) {
					int step = randomInt(2);
					sparkDx = (sparkBaseSpeed) + (step * sparkSpeedStep);
					sparkDelay -= (step * sparkDelayStep);

					if (randomInt(1) == 0) {
						sparkX = (left - sparkWidth) << 5;
					} else {
						sparkX = (right) << 5;
						sparkDx = -sparkDx;
					}

					sparkDy = sparkBaseAngle;

					sparkY = (boardY + randomInt(cellSize * 10
							- sparkHeight)) << 5;
				} else if (theme == ABSTRACT) {

					// ABSTRACT picks one of four entry edges from step (left, right, top or
					// bottom) and flips the velocity signs so the sprite travels inward.
					int step = randomInt(3);
					int step2 = randomInt(2);
					sparkDx = (sparkBaseSpeed) + (step * sparkSpeedStep);
					sparkDelay -= (step2 * sparkDelayStep);

					sparkDy = sparkBaseAngle
							+ (randomInt(2) * sparkAngleStep);

					if (step == 0) {
						sparkX = (left - sparkWidth) << 5;

						if (randomInt(1) == 0) {
							sparkY = (top - sparkHeight + randomInt(slotHeight
									- cellSize));
						} else {
							sparkY = (bottom - randomInt(slotHeight
									- cellSize));
							sparkDy = -sparkDy;

						}
						sparkY = sparkY << 5;
					} else if (step == 1) {
						sparkX = (right) << 5;
						sparkDx = -sparkDx;

						if (randomInt(1) == 0) {
							sparkY = (top - sparkHeight + randomInt(slotHeight
									- cellSize));
						} else {
							sparkY = (bottom - randomInt(slotHeight
									- cellSize));
							sparkDy = -sparkDy;

						}
						sparkY = sparkY << 5;
					} else if (step == 2) {
						if (randomInt(1) == 0) {
							sparkX = ((left - sparkWidth) + randomInt(slotWidth
									- cellSize)) << 5;
						} else {
							sparkX = ((right) - randomInt(slotWidth
									- cellSize)) << 5;
							sparkDx = -sparkDx;
						}

						sparkY = (top - sparkHeight) << 5;
					} else {
						if (randomInt(1) == 0) {
							sparkX = ((left - sparkWidth) + randomInt(slotWidth
									- cellSize)) << 5;
						} else {
							sparkX = ((right) - randomInt(slotWidth
									- cellSize)) << 5;
							sparkDx = -sparkDx;
						}

						sparkY = bottom << 5;
						// A spark starting at the bottom moves up.
						sparkDy = -sparkDy;
					}

				} else if (theme == ROBOTIC) {

					// ROBOTIC uses the same four entries but sets a pause of 40 to 80 frames in
					// play, or 40 to 110 on menus. After the pause it stops, plays its frames
					// once, then drifts off with a new random velocity.
					int step = randomInt(3);
					int step2 = randomInt(2);
					sparkDx = (sparkBaseSpeed) + (step2 * sparkSpeedStep);
					sparkDelay -= (step2 * sparkDelayStep);

					sparkDy = sparkBaseAngle
							+ (randomInt(2) * sparkAngleStep);

					if (step == 0) {
						sparkX = (left - sparkWidth) << 5;

						if (randomInt(1) == 0) {
							sparkY = (top - sparkHeight + randomInt(slotHeight
									- cellSize));
						} else {
							sparkY = (bottom - randomInt(slotHeight
									- cellSize));
							sparkDy = -sparkDy;

						}
						sparkY = sparkY << 5;
					} else if (step == 1) {
						sparkX = (right) << 5;
						sparkDx = -sparkDx;

						if (randomInt(1) == 0) {
							sparkY = (top - sparkHeight + randomInt(slotHeight
									- cellSize));
						} else {
							sparkY = (bottom - randomInt(slotHeight
									- cellSize));
							sparkDy = -sparkDy;

						}
						sparkY = sparkY << 5;
					} else if (step == 2) {
						if (randomInt(1) == 0) {
							sparkX = ((left - sparkWidth) + randomInt(slotWidth
									- cellSize)) << 5;
						} else {
							sparkX = ((right) - randomInt(slotWidth
									- cellSize)) << 5;
							sparkDx = -sparkDx;
						}

						sparkY = (top - sparkHeight) << 5;
					} else {
						if (randomInt(1) == 0) {
							sparkX = ((left - sparkWidth) + randomInt(slotWidth
									- cellSize)) << 5;
						} else {
							sparkX = ((right) - randomInt(slotWidth
									- cellSize)) << 5;
							sparkDx = -sparkDx;
						}

						sparkY = bottom << 5;
						// A spark starting at the bottom moves up.
						sparkDy = -sparkDy;
					}

					if (inGame) {
						sparkPause = 40 + randomInt(40);
					} else {
						sparkPause = 40 + randomInt(70);
					}

					sparkHolding = false;
					sparkDone = false;
					sparkFrame = 0;

					if (randomInt(1) == 0) {
						sparkFlip = false;
					} else {
						sparkFlip = true;
					}

				} else {
					// ARCADE sparks fall from above the top edge at a random X; sparkDx stays at 0
					// from initSprites.
					sparkX = (left + randomInt(right - left)) << 5;
					sparkY = (top - sparkHeight) << 5;
					sparkDelay = sparkStartDelay;
					int step = randomInt(2);
					sparkDy = sparkBaseAngle - (step * sparkAngleStep);

				}

				sparkTimer = 0;
			}
		} else { // sparkle must be animating
			
			if (theme==ROBOTIC) {
				if (sparkPause==0) {
					if (!sparkDone) {
						sparkDx=0;
						sparkDy=0;
					}
				} else {
					--sparkPause;
				}
			}
			
			// Positions carry five fractional bits, so sparkX 3200 is pixel 100.
			sparkX += sparkDx;
			sparkY += sparkDy;

			int tempX = sparkX >> 5;
			int tempY = sparkY >> 5;

			int clampedW = sparkWidth;
			int clampedH = sparkHeight;

			// ROBOTIC animation waits for the pause to end, starts at frame 1, and after the last
			// frame sets sparkDone so the pause branch above no longer holds it still.
			if (theme==ROBOTIC) {
				if (sparkTimer >= sparkDelay) {
					// animate
					if (sparkFrame >= (sparkFrames - 1)) {
						sparkFrame = 0;
						sparkDone = true;
						sparkDx = sparkBaseSpeed + randomInt(2) * sparkSpeedStep;
						sparkDy = sparkBaseAngle + randomInt(2) * sparkAngleStep;
			      
						if (randomInt(1) == 0) {
							sparkDx = -sparkDx;
						}
			      
						if (randomInt(1) == 0) {
							sparkDy = -sparkDy;
						}
							
					} else {
						++sparkFrame;
					}

					sparkTimer = 0;
				} else if (sparkPause==0) {
					if (!sparkHolding) {
						sparkTimer = 0;
						sparkFrame = 1;
						sparkHolding = true;
					} else if (!sparkDone) {
						++sparkTimer;
					}
				}
			} else {
				if (sparkTimer >= sparkDelay) {
					// animate
					if (sparkFrame >= (sparkFrames - 1)) {
						sparkFrame = 0;
					} else {
						++sparkFrame;
					}

					sparkTimer = 0;
				} else {
					++sparkTimer;
				}
			}

			// A sprite partly outside the region has its clip trimmed to the visible part; once it
			// is wholly outside on any side it turns idle.
			if (tempX < left) {
				if (tempX + sparkWidth < left) {
					clampedW = 0;
					sparkActive = false;
				} else {
					clampedW = clampedW - (left - tempX);
					tempX = left;
				}
			} else if (tempX + sparkWidth > right) {
				if (tempX > right) {
					clampedW = 0;
					sparkActive = false;
				} else {
					clampedW = (right - tempX);
				}
			}

			if (tempY < top) {
				if (tempY + sparkHeight < top) {
					clampedH = 0;
					sparkActive = false;
				} else {
					clampedH = clampedH - (top - tempY);
					tempY = top;
				}
			} else if (tempY + sparkHeight > bottom) {
				if (tempY > bottom) {
					clampedH = 0;
					sparkActive = false;
				} else {
					clampedH = (bottom - tempY);
				}
			}

			g.setClip(tempX, tempY, clampedW, clampedH);
 
			// A strip frame is shown by drawing the whole strip shifted left by frame * width
			// under a one-frame clip. OCEAN mirrors the frame when moving right, and ROBOTIC draws
			// frame 0 without a shift.
			if (theme == OCEAN) {
				if (sparkDx > 0) {
					g.drawRegion(images[SPARK], (sparkWidth * sparkFrame),
							0, sparkWidth, sparkHeight, Sprite.TRANS_MIRROR,
							sparkX >> 5, sparkY >> 5, Graphics.TOP
									| Graphics.LEFT);
				} else {
					g.drawImage(images[SPARK], (sparkX >> 5)
							- (sparkWidth * sparkFrame), sparkY >> 5,
							Graphics.TOP | Graphics.LEFT);
				}
			}
			else if (theme == ROBOTIC) {
				if (sparkFlip) {
					if (sparkFrame==0) {
						g.drawImage(images[SPARK], sparkX >> 5,
								sparkY >> 5, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawRegion(images[SPARK], (sparkWidth * sparkFrame),
								0, sparkWidth, sparkHeight, Sprite.TRANS_MIRROR,
								sparkX >> 5, sparkY >> 5, Graphics.TOP
										| Graphics.LEFT);
					}
				} else {
					if (sparkFrame==0) {
						g.drawImage(images[SPARK], sparkX >> 5,
								sparkY >> 5, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawImage(images[SPARK], (sparkX >> 5)
								- (sparkWidth * sparkFrame), sparkY >> 5,
								Graphics.TOP | Graphics.LEFT);
					}
				}
			} else {
				g.drawImage(images[SPARK], (sparkX >> 5)
						- (sparkWidth * sparkFrame), sparkY >> 5,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	private static void initSprites() {
		// Sets the spark's frame count, frame width and motion constants per theme and screen
		// class. Speeds are in 1/32 pixel per frame, so 50 is about 1.6 pixels.
		sparkX = 0;
		sparkY = 0;
		sparkHeight = images[SPARK].getHeight();
		sparkActive = false;
		sparkDx = 0;
		sparkDy = 0;
		sparkDelay = 0;
		sparkFrame = 0;
		sparkTimer = 0;
		sparkPause=0;
		sparkHolding=false;
		sparkDone=false;
		sparkFlip=false;

		if (theme == OCEAN) {
			sparkFrames = 16;
			sparkWidth = (images[SPARK].getWidth() / sparkFrames);

			// sparkle motion
			sparkBaseAngle = (0);
			sparkAngleStep = (0);
			sparkStartDelay = 3;
			sparkDelayStep = 1;

			if (tinyScreen || smallScreen) {
				sparkBaseSpeed = (20);
				sparkSpeedStep = (10);

			} else if (largeScreen) {
				sparkBaseSpeed = (33);
				sparkSpeedStep = (16);

			} else {
				sparkBaseSpeed = (50);
				sparkSpeedStep = (25);

			}
		} else if (theme == ABSTRACT) {
			// animation
			sparkFrames = 8;
			sparkWidth = images[SPARK].getWidth() / sparkFrames;
			sparkStartDelay = 5;
			sparkDelayStep = 1;

			if (tinyScreen || smallScreen) {
				sparkBaseSpeed = (20);
				sparkSpeedStep = (10);
				sparkBaseAngle = (20);
				sparkAngleStep = (10);

			} else if (largeScreen || mediumScreen) {
				sparkBaseSpeed = (30);
				sparkSpeedStep = (15);
				sparkBaseAngle = (30);
				sparkAngleStep = (15);

			} else {
				sparkBaseSpeed = (45);
				sparkSpeedStep = (20);
				sparkBaseAngle = (45);
				sparkAngleStep = (20);

			}
		} else if (theme == ROBOTIC) {
			// animation
			sparkFrames = 16;
			sparkWidth = images[SPARK].getWidth() / sparkFrames;

			sparkBaseSpeed = (20);
			sparkSpeedStep = (10);
			sparkBaseAngle = (20);
			sparkAngleStep = (10);
			sparkStartDelay = 4;
			sparkDelayStep = 1;

			if (tinyScreen || smallScreen) {
				sparkBaseSpeed = (20);
				sparkSpeedStep = (10);
				sparkBaseAngle = (20);
				sparkAngleStep = (10);

			} else if (largeScreen || mediumScreen) {
				sparkBaseSpeed = (33);
				sparkSpeedStep = (16);
				sparkBaseAngle = (33);
				sparkAngleStep = (16);

			} else {
				sparkBaseSpeed = (50);
				sparkSpeedStep = (25);
				sparkBaseAngle = (50);
				sparkAngleStep = (25);

			}

		} else {

			sparkFrames = 16;
			sparkWidth = images[SPARK].getWidth() / sparkFrames;
			sparkStartDelay = 2;
			sparkDelayStep = 1;

			if (largeScreen) {
				sparkBaseSpeed = (0);
				sparkSpeedStep = (0);
				sparkBaseAngle = 25;
				sparkAngleStep = 5;

			} else {
				sparkBaseSpeed = (0);
				sparkSpeedStep = (0);
				sparkBaseAngle = 75;
				sparkAngleStep = 8;

			}
		}
	}
	 

	private static void drawFish(Graphics g) {
		// Animates a second decorative sprite under the same region rules as drawSpark. OCEAN fish
		// rise from near the bottom with a sideways sway, ABSTRACT ones fall from the top in one
		// of three variants, ROBOTIC ones appear at one of five fixed points, and ARCADE ones at a
		// random board spot; the last two play their frames once and stop.
		int left,right,top,bottom;
		
		if (inGame) {
			left = boardX - images[14].getWidth();
			right = boardX + images[16].getWidth()+images[15].getWidth();
			top = boardY;
			bottom=boardY+images[14].getHeight();
		} else {
			left = originX;
			right = originX+width;
			top = originY;
			bottom = (originY + height);
		}

		if (!fishActive) {

			if (randomInt(20) == 0) {

				// A ROBOTIC fish starts only on 1 in 5 of those chances.
				if (theme==ROBOTIC) {
					if (randomInt(5)!=0) {
						return;
					}
				}
				
				fishActive = true;

				if (theme == OCEAN) {
					int threshold;

					if (tinyScreen) {
						threshold = inGame ? 20 : 40;

					} else if (smallScreen) {
						threshold = inGame ? 20 : 40;

					} else if (!largeScreen && !mediumScreen) {
						threshold = inGame ? 110 : 90;

					} else {
						threshold = inGame ? 65 : 45;

					}

					// Depth picks speed and frame. With threshold 110 and three frames, each band
					// is 36 deep: num under 36 gives the fastest rise with frame 0, under 72 gives
					// frame 1, and deeper values give frame 2.
					int num = randomInt(threshold);
					fishX = (left + randomInt(right - left)) << 5;
					fishY = (bottom - num) << 5;

					fishDelay = fishDelayMax;

					fishTargetX = fishX;

					if (num < threshold / fishFrames) {
						fishDy = -(fishSpeed);
						fishTimer -= 2 * fishDelayStep;
						fishFrame = 0;
						fishAccelStep = 2;
						fishAccel = 16;

					} else if (num < (threshold / fishFrames) << 1) {
						fishDy = -(fishSpeed - 1 * fishSpeedStep);
						fishTimer -= 1 * fishDelayStep;
						fishFrame = 1;
						fishAccelStep = 3;
						fishAccel = 24;

					} else {
						fishDy = -(fishSpeed - 2 * fishSpeedStep);
						fishFrame = 2;
						fishAccelStep = 4;
						fishAccel = 16;

					}
				} else if (theme == ABSTRACT) {				
					fishX = (left + randomInt(right - left)) << 5;
					fishY = ((top) - fishCellHeight) << 5;

					fishDelay = fishDelayMax;
				
					int num=randomInt(2); // used for size and speed
				
					fishDy = (fishSpeed - (num * fishSpeedStep));

					if (num == 0) {
						fishFrame = 0;
					} else if (num == 1) {
						fishFrame = 1;
					} else {
						fishFrame = 2;
					}

				} else if (theme == ROBOTIC) {
					// randomInt(4) returns 0 to 4, so any of the five points can be chosen.
					int num = randomInt(fishPath.length-1);

					fishX = fishPath[num][0] << 5;
					fishY = fishPath[num][1] << 5;

					fishDy = fishSpeed;
					fishDelay = fishDelayMax;

				} else {
					fishX = ((left - fishCellWidth) + randomInt(slotWidth
							+ fishCellWidth)) << 5;
					fishY = ((top - fishCellHeight) + randomInt(slotHeight
							+ fishCellHeight)) << 5;
					fishDy = fishSpeed;
					fishDelay = fishDelayMax;
				}

				fishTimer = 0;
				fishFrameIndex = 0;
			}
		} else {
			// Sideways sway: fishAccel moves by fishAccelStep toward fishTargetX each frame and is
			// added to fishX, so the fish overshoots and swings back like a spring.
			if (theme == OCEAN) {
				// calculate X value; based on acceleration
				if (fishAccel <= 0) {
					if (fishX <= fishTargetX) {
						fishAccel += fishAccelStep;
					} else {
						fishAccel -= fishAccelStep;
					}

					fishX += fishAccel;

				} else {

					if (fishX > fishTargetX) {
						fishAccel -= fishAccelStep;
					} else {
						fishAccel += fishAccelStep;
					}

					fishX += fishAccel;
				}
			}

			fishY += fishDy;

			int tempX = fishX >> 5;
			int tempY = fishY >> 5;

			int clampedW = fishCellWidth;
			int clampedH = fishCellHeight;

			if (fishTimer >= fishDelay) {
				// animate; robotic and arcade sprites stop after one cycle
				if (fishFrameIndex >= (fishFrames - 1)) {
					if (theme != ROBOTIC && theme != ARCADE) {
						fishFrameIndex = 0;
					} else {
						fishActive = false;
					}
				} else {
					++fishFrameIndex;
				}
				fishTimer = 0;
			} else {
				++fishTimer;
			}

			if (tempX < left) {
				if (tempX + fishCellWidth < left) {
					clampedW = 0;
					fishActive = false;
				} else {
					clampedW = clampedW - (left - tempX);
					tempX = left;
				}
			} else if (tempX + fishCellWidth > right) {
				if (tempX > right) {
					clampedW = 0;
					fishActive = false;
				} else {
					clampedW = (right - tempX);
				}
			}

			if (tempY < top) {
				if (tempY + fishCellHeight < top) {
					clampedH = 0;
					fishActive = false;
				} else {
					clampedH = clampedH - (top - tempY);
					tempY = top;
				}
			} else if (tempY + fishCellHeight > bottom) {
				if (tempY > bottom) {
					clampedH = 0;
					fishActive = false;
				} else {
					clampedH = (bottom - tempY);
				}
			}

			g.setClip(tempX, tempY, clampedW, clampedH);

			// OCEAN picks the drawn cell by fishFrame alone, ABSTRACT shifts by fishFrameIndex +
			// fishFrame cells, and the other themes shift by fishFrameIndex.
			if (theme == OCEAN) {
				g.drawImage(images[FISH], (fishX >> 5) - (fishCellWidth * fishFrame),
						fishY >> 5, Graphics.TOP | Graphics.LEFT);
			}

			else if (theme == ABSTRACT) {
				g.drawImage(images[FISH], (fishX >> 5)
						- (fishCellWidth * fishFrameIndex)
						- (fishCellWidth * fishFrame), fishY >> 5,
						Graphics.TOP | Graphics.LEFT);
			}
			else {
				g.drawImage(images[FISH], (fishX >> 5)
						- (fishCellWidth * fishFrameIndex),
						fishY >> 5, Graphics.TOP | Graphics.LEFT);
			}

		}
	}
	
	private static void initFish() {
		// Resets the fish state and sets per-theme frame counts, cell width and speeds; ROBOTIC
		// also fills fishPath with five start points in pixels for each screen class. The ABSTRACT
		// strip holds three sets of eight frames, so its cell is one twenty-fourth of the strip
		// width.
		fishX = 0;
		fishY = 0;
		fishFrame = 2;
		fishActive = false;
		fishCellHeight = images[FISH].getHeight();
		fishDy = 0; // fish motion speed
		fishDelay = 0; // fish animation delay
		fishFrameIndex = 0;
		fishTimer = 0; // time until next frame
		fishAccel=0; // horizontal acceleration value
		fishTargetX=0; // target horizontal coordinate
		fishAccelStep=0; // multiplied by direction

		if (theme == OCEAN) {
			// animation
			fishFrames = 3;
			fishCellWidth = (images[FISH].getWidth() / fishFrames);
			fishDelayMax = 5;
			fishDelayStep = 1;
			
			fishPath = null; 

			if (tinyScreen || smallScreen) {
				fishSpeed = (50);
				fishSpeedStep = (15);
			} else if (largeScreen || mediumScreen) {
				fishSpeed = (83);
				fishSpeedStep = (25);
			} else {
				fishSpeed = (125);
				fishSpeedStep = (37);
			}
		} else if (theme == ABSTRACT) {
			// animation
			fishFrames = 8;
			fishCellWidth = (images[FISH].getWidth() / (fishFrames * 3));
			fishDelayMax = 2;
			fishDelayStep = 1;			
			fishPath = null; 

			// motion
			if (tinyScreen || smallScreen) {
				fishSpeed = 45;
				fishSpeedStep = 5;

			} else if (largeScreen || mediumScreen) {
				fishSpeed = 75;
				fishSpeedStep = 8;

			} else {
				fishSpeed = 112;
				fishSpeedStep = 12;

			}
		}
		else if (theme == ROBOTIC) {
			fishFrames = 11;
			fishCellWidth = (images[FISH].getWidth() / fishFrames);
			fishDelayMax = 2;
			fishDelayStep = 1;	
			
			fishPath = new int[5][2]; 

			fishSpeed = 0;
			fishSpeedStep = 0;

			if (tinyScreen || smallScreen) {
				if (tinyScreen) {
					fishPath[0][0]=44;
					fishPath[0][1]=12;
					fishPath[1][0]=64;
					fishPath[1][1]=14;
					fishPath[2][0]=49;
					fishPath[2][1]=33;			
					fishPath[3][0]=55;
					fishPath[3][1]=78;			
					fishPath[4][0]=54;
					fishPath[4][1]=92;			
				} else {
					fishPath[0][0]=44;
					fishPath[0][1]=26;
					fishPath[1][0]=64;
					fishPath[1][1]=28;
					fishPath[2][0]=49;
					fishPath[2][1]=48;			
					fishPath[3][0]=55;
					fishPath[3][1]=91;			
					fishPath[4][0]=54;
					fishPath[4][1]=105;			
				}
				
			} else if (largeScreen || mediumScreen) {
				if (largeScreen) {
					fishPath[0][0]=55;
					fishPath[0][1]=19;
					fishPath[1][0]=83;
					fishPath[1][1]=20;
					fishPath[2][0]=62;
					fishPath[2][1]=47;			
					fishPath[3][0]=70;
					fishPath[3][1]=107;			
					fishPath[4][0]=69;
					fishPath[4][1]=125;			
				} else {
					fishPath[0][0]=81;
					fishPath[0][1]=15;
					fishPath[1][0]=117;
					fishPath[1][1]=18;
					fishPath[2][0]=89;
					fishPath[2][1]=53;			
					fishPath[3][0]=100;
					fishPath[3][1]=135;			
					fishPath[4][0]=100;
					fishPath[4][1]=160;			
				}
				
			} else {
				fishPath[0][0]=75;
				fishPath[0][1]=43;
				fishPath[1][0]=112;
				fishPath[1][1]=46;
				fishPath[2][0]=84;
				fishPath[2][1]=81;			
				fishPath[3][0]=94;
				fishPath[3][1]=164;			
				fishPath[4][0]=94;
				fishPath[4][1]=189;			
			}
		}
		else {
			fishFrames = 12;
			fishCellWidth = (images[FISH].getWidth() / fishFrames);
			fishSpeed = 0;
			fishSpeedStep = 0;
			fishDelayMax = 3;
			fishDelayStep = 1;
			fishPath = null; 
		}
	}

	
	private static void rotateSelection() {
		// Applies pendingCommand to the pair and then clears it; note that row1 and row2 hold
		// columns while column1 and column2 hold rows. Key 2 turns cursorB a quarter turn around
		// cursorA when both are above the floor row, key 3 switches to the drop speed, and keys 4
		// and 5 shift both pieces when the cells beside them are free.
		int row1 = columnOf(cursorA);
		int column1 = rowOf(cursorA);
		int row2 = columnOf(cursorB);
		int column2 = rowOf(cursorB);
		
		// ROTATE
		if (pendingCommand == 2) {
			if (column2 < 10 && column1 < 10 && cursorA.alive && cursorB.alive) {

				// From the left (state 2) to above: needs a row above and both cells above the
				// pieces empty.
				if (swapState == 2) {
					if (rowOf(cursorB) > 0
							&& board[row2 * 11 + (column2 - 1)] == null
							&& board[(row2 + 1) * 11 + (column2 - 1)] == null) {
						swapState = moveCursorSwap(swapState);
					}

				} else if (swapState == 3) {
					// From above to the right: turns if the cell right of cursorA is free.
					// Otherwise it shifts both pieces left first if the cell left of cursorA is
					// free, or else moves both up and turns twice, leaving cursorB below cursorA.
					if (row2 < 5) {
						if (board[(row2 + 1) * 11 + (column2 + 1)] == null) {
							swapState = moveCursorSwap(swapState);
						} else if (row2 > 0 && board[(row1 - 1) * 11 + column1] == null) {
							cursorA.moveLeft();
							cursorB.moveLeft();
							swapState = moveCursorSwap(swapState);
						} else {
							cursorA.moveUp();
							cursorB.moveUp();
							swapState = moveCursorSwap(swapState);
							swapState = moveCursorSwap(swapState);
						}
					} else if (row2 == 5) {
						// In the rightmost column the cell to the right does not exist, so only
						// the left shift and the double turn remain.
						if (board[(row1 - 1) * 11 + column1] == null) {
							cursorA.moveLeft();
							cursorB.moveLeft();
							swapState = moveCursorSwap(swapState);
						} else {
							cursorA.moveUp();
							cursorB.moveUp();
							swapState = moveCursorSwap(swapState);
							swapState = moveCursorSwap(swapState);
						}
					}
				} else if (swapState == 0) {
					// From the right to below: needs the cells under both pieces free.
					if (column2 < 10
							&& board[row2 * 11 + (column2 + 1)] == null
							&& board[(row2 - 1) * 11 + (column2 + 1)] == null) {
						swapState = moveCursorSwap(swapState);
					}

				} else if (swapState == 1) {
					// From below to the left: turns if the cell left of cursorB is free. Otherwise
					// it shifts both pieces right if the cell right of cursorA is free, or else
					// moves both down and turns twice, leaving cursorB above cursorA.
					if (row2 > 0) {
						if (board[(row2 - 1) * 11 + column2] == null) {
							swapState = moveCursorSwap(swapState);
						} else if (row1 < 5 && board[(row1 + 1) * 11 + column1] == null) {
							cursorA.moveRight();
							cursorB.moveRight();
							swapState = moveCursorSwap(swapState);
						} else {
							cursorA.moveDown();
							cursorB.moveDown();
							swapState = moveCursorSwap(swapState);
							swapState = moveCursorSwap(swapState);
						}
					} else if (row2 == 0) {
						// In the leftmost column only the right shift and the double turn remain.
						if (board[(row1 + 1) * 11 + column1] == null) {
							cursorA.moveRight();
							cursorB.moveRight();
							swapState = moveCursorSwap(swapState);
						} else {
							cursorA.moveDown();
							cursorB.moveDown();
							swapState = moveCursorSwap(swapState);
							swapState = moveCursorSwap(swapState);
						}
					}

				}
			}
		} else if (pendingCommand == 3) {
			// The drop speed also makes handleGameKey ignore further keys until the next spawn.
			fallSpeed = speedTable[0];
		} else if (pendingCommand == 4) {
			// MOVE OBJECTS LEFT
			if (row1 > 0 && row2 > 0) {
				// Both target cells must be empty; the pair moves together or not at all.
				if (board[(row1 - 1) * (10 + 1) + column1] == null
						&& board[(row2 - 1) * (10 + 1) + column2] == null) {
					cursorA.moveLeft();

					cursorB.moveLeft();
				}
			}
		} else if (pendingCommand == 5) {
			// MOVE OBJECTS RIGHT
			if (row1 < 5 && row2 < 5) {
				if (board[(row1 + 1) * (10 + 1) + column1] == null
						&& board[(row2 + 1) * (10 + 1) + column2] == null) {
					cursorA.moveRight();

					cursorB.moveRight();
				}
			}
		}
		pendingCommand = -1;
	}
	
	private static void drawBoard(Graphics g) {
		
		// Paints every column from the floor upward, skipping empty cells.
		for (int i = 0; i < 6; i++) {

			for (int j = 10; j >= 0; j--) {
				
				if (board[(i * (10 + 1)) + j] != null) {
					board[(i * (10 + 1)) + j].paint(g);
				}
			}
		}
			
	}

	private static void drawBackground(Graphics g) {
		// Draws images[12] at the origin and then the HUD labels over it.
		g.drawImage(images[12], originX, originY, 0);
		drawHud(g); 
	}


	private static void drawHud(Graphics g) {
		// Draws the three HUD labels, strings 26, 39 and 20, in a theme colour at fixed offsets
		// from originX and boardY chosen per screen class and theme. ROBOTIC moves the first label
		// a few pixels left when it would run past the screen edge.
		int digitWidth = (images[25].getWidth() / 10);
		
		int color;
		
		if (theme==OCEAN) {
			color=3106362;
		} else if (theme==ABSTRACT) {
			color=0;
		} else if (theme==ROBOTIC) {
			color=10459810;
		} else {
			color=0;
		}

		int labelFont;
		int labelX, labelY, scoreX, scoreY, linesX, linesY;

		if (!tinyScreen && !smallScreen) {
			if (largeScreen) {
				labelFont = Graphics.BOTTOM | Graphics.LEFT;
				if (theme==OCEAN) {
					labelX = originX+134;
					labelY = boardY+30;
					scoreX = originX+134;
					scoreY = boardY+84;
					linesX = originX+134;
					linesY = boardY+142;
				}
				else if (theme==ABSTRACT) {
					labelX = originX+145;
					labelY = boardY+31;
					scoreX = originX+131;
					scoreY = boardY+87;
					linesX = originX+140 + (digitWidth>>1);
					linesY = boardY+143;
				}
				else if (theme==ROBOTIC) {
					if (136 + originX + font.stringWidth(SaveManager.getString(26)) > width) {
						labelX = originX+133;
					} else {
						labelX = originX+136;
					}
					labelY = boardY+28;
					scoreX = originX+115;
					scoreY = boardY+92;
					linesX = originX+137;
					linesY = boardY+157;
				}
				else {
					labelFont = Graphics.BOTTOM | Graphics.HCENTER;
					labelX = originX+153;
					labelY = boardY+36;
					scoreX = originX+134;
					scoreY = boardY+95;
					linesX = originX+147 + (digitWidth>>1);
					linesY = boardY+152;
				}
			} else if (mediumScreen) {
				labelFont = Graphics.BOTTOM | Graphics.HCENTER;
				if (theme==ABSTRACT) {
					labelX = originX+145;
					labelY = boardY+31;
					scoreX = originX+131;
					scoreY = boardY+87;
					linesX = originX+140 + (digitWidth>>1);
					linesY = boardY+143;
				}
				else {
					labelX = originX+211;	
					labelY = boardY+42;
					scoreX = originX+185;
					scoreY = boardY+117;
					linesX = originX+203;
					linesY = boardY+192;
				}
			} else {
				labelFont = Graphics.BOTTOM | Graphics.HCENTER;
				if (theme==OCEAN) {
					labelX = originX+213;
					labelY = boardY+39;
					scoreX = originX+190;
					scoreY = boardY+123;
					linesX = originX+211;
					linesY = boardY+201;
				}
				else if (theme==ABSTRACT) {
					labelX = originX+213;
					labelY = boardY+40;
					scoreX = originX+190;
					scoreY = boardY+123;
					linesX = originX+210;
					linesY = boardY+200;
				}
				else if (theme==ROBOTIC) {
					labelFont = Graphics.BOTTOM | Graphics.LEFT;
					if (198 + originX + font.stringWidth(SaveManager.getString(26)) > width) {
						labelX = originX+193;
					} else {
						labelX = originX+198;
					}
					labelY = boardY+42;
					scoreX = originX+169;
					scoreY = boardY+135;
					linesX = originX+197;
					linesY = boardY+229;
				}
				else {
					labelX = originX+219;
					labelY = boardY+53;
					scoreX = originX+195;
					scoreY = boardY+139;
					linesX = originX+217;
					linesY = boardY+221;
				}
			}
		} else {
			labelFont = Graphics.BOTTOM | Graphics.HCENTER;
			if (theme==OCEAN) {
				if (tinyScreen) {
					labelX = originX+109;
					labelY = boardY+14;
					scoreX = originX+89;
					scoreY = boardY+54;
					linesX = originX+105 + (digitWidth>>1);
					linesY = boardY+97;
				} else {
					labelX = originX+107;
					labelY = boardY+10;
					scoreX = originX+87;
					scoreY = boardY+55;
					linesX = originX+105 + (digitWidth>>1);
					linesY = boardY+100;
				}
			} 
			else if (theme==ABSTRACT) {
				labelX = originX+107;
				labelY = boardY+11;
				scoreX = originX+87;
				scoreY = boardY+56;
				linesX = originX+105 + (digitWidth>>1);
				linesY = boardY+101;
			}
			else if (tinyScreen) {
				labelX = originX+107;
				labelY = boardY+16;
				scoreX = originX+88;
				scoreY = boardY+56;
				linesX = originX+105 + (digitWidth>>1);
				linesY = boardY+95;
			}
			else {
				labelX = originX+107;
				labelY = boardY+19;
				scoreX = originX+88;
				scoreY = boardY+59;
				linesX = originX+105 + (digitWidth>>1);
				linesY = boardY+98;
			}
		}
		
		// Every layout but OCEAN's on a large or medium screen moves the score right by half the
		// width of its six digits.
		if (theme != OCEAN || !(largeScreen || mediumScreen)) {
			scoreX += (digitWidth + (digitWidth - 1) * 5) >> 1;
		}

		g.setColor(color);

		g.drawString(SaveManager.getString(26), labelX, labelY, labelFont);
		g.drawString(SaveManager.getString(39), scoreX, scoreY, labelFont);
		g.drawString(SaveManager.getString(20), linesX, linesY, labelFont);
	} 
	
	private static void drawScoreBox(Graphics g) {
		// Shows speedLevel as one digit. The cell is first restored from the background, then the
		// ten-digit strip images[25] is drawn shifted so the wanted digit falls inside the clip.
		// Example: level 3 with 9-pixel digits draws the strip at boxX - 27.
		int boxHeight = images[25].getHeight();
		int digitWidth = (images[25].getWidth() / 10);
		
		int boxY;
		int boxX;
		
		if (!tinyScreen && !smallScreen) {
			if (largeScreen) {
				if (theme != OCEAN && theme != ABSTRACT) {
					if (theme==ROBOTIC) {
						boxX = originX+148;	
						boxY = originY+163;
					}
					else {
						boxX = originX+146;
						boxY = originY+158;
					}
				}
				else {
					boxX = originX+139;
					boxY = originY+146;
				}
			} else if (mediumScreen) {
				if (theme==ABSTRACT) { 
					boxX = originX+139;
					boxY = originY+146;
				}
				else {
					boxX = originX+196;
					boxY = originY+204;
				}		
			} else if (theme==ARCADE) {
				boxX = originX+211;
				boxY = originY+231;
			} else if (theme==ROBOTIC) {
				boxX = originX+210;	
				boxY = originY+239;
			} else {
				boxX = originX+204;
				boxY = originY+209;
			}
		}
		else if (theme != OCEAN && theme != ABSTRACT) {
			if (tinyScreen) {
				boxX = originX+104;
				boxY = boardY+102;
			} else {
				boxX = originX+103;
				boxY = boardY+105;
			}
		}
		else if (tinyScreen) {
			boxX = originX+104;
			boxY = boardY+105;
		} else {
			boxX = originX+104;
			boxY = boardY+108;
		}
		
		g.setClip(boxX, boxY, digitWidth,boxHeight);
		g.drawImage(images[0],originX,originY,0);
		g.setClip(boxX, boxY, digitWidth,boxHeight);
		g.drawImage(images[25],boxX - digitWidth * speedLevel,boxY,Graphics.TOP | Graphics.LEFT);

	}
	
	private static void drawNextPair(Graphics g) {
		// Restores the two preview cells from the background, draws each next piece from the
		// five-frame strip images[24] by its frame, and clears redrawBoard.
		int digitWidth = (images[24].getWidth() / 5);
		int digitHeight = images[24].getHeight();
		
		int startX, startY;
		
		if (!tinyScreen && !smallScreen) {
			if (largeScreen) {
				if (theme != OCEAN && theme != ABSTRACT) {
					if (theme==ROBOTIC) {
						startX = originX+141;	
						startY = originY+37;
					}
					else {
						startX = originX+137;
						startY = originY+42;
					}
				}
				else {
					startX = originX+132;
					startY = originY+37;
				}
			} else if (mediumScreen) {
				if (theme==ABSTRACT) {
					startX = originX+132;
					startY = originY+37;
				}
				else {	
					startX = originX+191;
					startY = originY+54;
				}
			} else if (theme==ARCADE) {
				startX = originX+199;
				startY = originY+61;
			} else if (theme==ROBOTIC) {
				startX = originX+201;	
				startY = originY+54;
			} else {
				startX = originX+192;
				startY = originY+51;
			}
		}
		else if (theme != OCEAN && theme != ABSTRACT) {
			startX = originX+95;
			if (tinyScreen) {
				startY = boardY+22;
			} else {
				startY = boardY+25;
			}
		}
		else if (tinyScreen) {
			startX = originX+95;
			startY = boardY+20;
		}
		else {
			startX = originX+95;
			startY = boardY+17;
		}
		
		if (largeFonts && theme == ABSTRACT) {
			g.setClip(startX + 1, startY, (digitWidth << 1) - 2, digitHeight);
		}
		else {
			g.setClip(startX, startY, digitWidth << 1, digitHeight);
		}
		
		g.drawImage(images[0], originX, originY, 0);
		
		g.setClip(startX, startY, digitWidth, digitHeight);				
		g.drawImage(images[24], startX - (cursorPieces[0].frame * digitWidth),
				startY, 0);
		startX += digitWidth;	
		g.setClip(startX, startY, digitWidth, digitHeight);				
		g.drawImage(images[24], startX - (cursorPieces[1].frame * digitWidth),
				startY, 0);
	
		redrawBoard=false;
	}
	
	
	private static void drawScore(Graphics g) {
		// Centres the score digits in a box five digits wide, where digits overlap by one pixel.
		// Example: 9-pixel digits give a step of 8 and a box of 41, so score 1234 starts at scoreX
		// + 20 - 2 * 8 = scoreX + 4; an odd-length score starts half a step further left. Scores
		// over 99999 use the narrower strip images[26], 2 pixels lower.
		int digitHeight = images[25].getHeight();
		int digitWidth = (images[25].getWidth() / 10);
		int cursorWidth = digitWidth + (digitWidth - 1) * 4;
		int digitStep = digitWidth-1;
		
		String scoreString = Integer.toString(score);
		
		int scoreLength = scoreString.length();
		int scoreX,scoreY;
		
		if (!tinyScreen && !smallScreen) {
			if (largeScreen) {
				if (theme != OCEAN && theme != ABSTRACT) {
					if (theme==ROBOTIC) {
						scoreX = originX+140;	
						scoreY = originY+99;
					}
					else {
						scoreX = originX+136;
						scoreY = originY+102;
					}
				}
				else {
					scoreX = originX+133;
					scoreY = originY+91;
				}
			} else if (mediumScreen) {
				if (theme==ABSTRACT) {
					scoreX = originX+133;
					scoreY = originY+91;
				}
				else {
					scoreX = originX+188;
					scoreY = originY+128;
				}
			} else if (theme != OCEAN && theme != ABSTRACT) {
				if (theme==ROBOTIC) {
					scoreX = originX+198;	
					scoreY = originY+145;
				}
				else {
					scoreX = originX+198;
					scoreY = originY+149;
				}
			} else {
				scoreX = originX+193;
				scoreY = originY+132;
			}
		}
		else if (theme != OCEAN && theme != ABSTRACT) {
			if (tinyScreen) {
				scoreY = boardY+59;
				scoreX = originX+94;
			} else {
				scoreY = boardY+63;
				scoreX = originX+93;
			}
		}
		else if (tinyScreen) {
			scoreX = originX+90;
			scoreY = boardY+63;
		}
		else {
			scoreX = originX+90;
			scoreY = boardY+64;
		}
		
		int textStart = scoreX + (cursorWidth>>1)-(scoreLength >> 1) * digitStep;

		g.setClip(scoreX, scoreY, cursorWidth, digitHeight);
		g.drawImage(images[0],originX,originY,0);
		
		if (scoreLength % 2 == 1) {		
			textStart-=digitStep>>1;
		}
		
		if (score > 99999) {
			// large scores use the narrow digit strip
			scoreY+=2;
			int digitWidth2 = (images[26].getWidth() / 10);
			
			int digitStep2 = digitWidth2-1;

			int textStart2 = scoreX + (cursorWidth>>1)-(scoreLength >> 1) * digitStep2;
			
			// Each digit is drawn by clipping to one cell and shifting the strip left by digit *
			// width.
			for (int loop = 0; loop < scoreLength; loop++) {
				g.setClip(textStart2, scoreY, digitWidth2, digitHeight);

				g.drawImage(images[26], textStart2
						- (Integer.parseInt(String.valueOf(scoreString
								.charAt(loop))) * digitWidth2), scoreY,
						0);

				textStart2 += digitStep2;
			}			
		} else {
			for (int loop = 0; loop < scoreLength; loop++) {
				g.setClip(textStart, scoreY, digitWidth, digitHeight);

				g.drawImage(images[25], textStart
						- (Integer.parseInt(String.valueOf(scoreString
								.charAt(loop))) * digitWidth), scoreY,
						0);

				textStart += digitStep;
			}
		}

		drawScoreBox(g);
	}

	public static final void handleGameKey(int keyCode) {
		// Key 6 leaves play at once and keeps the game for continuing. Other keys are stored for
		// rotateSelection, except while the fast speed is in force.
		if (keyCode == 6) {	
			resetToTitle();
			return;
		}
		if (fallSpeed != speedTable[0]) {
			pendingCommand = keyCode;
		}
	}

	private static void endGame() {
		// Called when a pair has no room to appear. It marks the game finished, so resetToTitle
		// goes to name entry or to the game-over page.
		noContinue = true;
		resetToTitle();
	}
	
	private static void clearBoard() {
		// Empties all 66 cells.
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 11; j++) {
				board[(i * (10 + 1)) + j] = null;
			}
		}
	}
	
	private static void clearMarks() {
		// Fills all 30 pairs with -1.
		for (int i = 0; i < (6 * 10) / 2; i++) {
			groupCells[(i * 2) + 0] = -1;
			groupCells[(i * 2) + 1] = -1;
		}
	}
	
	/* moves the second cursor piece around the first one */
	private static int moveCursorSwap(int state) {
		// Each step shifts cursorB one cell down or up (cellSize << 5 in 1/32 pixel) and calls
		// moveLeft or moveRight, cycling the state 0, 1, 2, 3 and back to 0.
		if (state==0) {
			cursorB.shiftY(cellSize << 5);
			cursorB.moveLeft();
			return 1;
		} else if (state==1) {
			cursorB.shiftY(-cellSize << 5);
			cursorB.moveLeft();
			return 2;
		} else if (state==2) {
			cursorB.shiftY(-cellSize << 5);
			cursorB.moveRight();
			return 3;
		} else {
			cursorB.shiftY(cellSize << 5);
			cursorB.moveRight();
			return 0;
		}
	}
	
	// ==========================================================================
	// UTILITY METHODS
	// ==========================================================================

	private static int columnOf(Enemy ambient) {
		// Column from the pixel X relative to boardX; the integer division truncates.
		return (ambient.getX() - boardX) / cellSize;
	}

	private static int rowOf(Enemy ambient) {
		// Row from the Y offset past getRowLimit; a piece between rows counts as the lower row it
		// is entering. Example: cellSize 20 and offset 45 give 45 / 20 = 2, plus 1, so row 3.
		if (isAligned(ambient)) {
			return ((ambient.getY() - ambient.getRowLimit()) / cellSize);
		} else {
			return ((ambient.getY() - ambient.getRowLimit()) / cellSize) + 1;
		}
	}
	
	private static void alignFallingPiece() {
		// Steps the faller sideways until its column equals a random value from 0 to 5.
		int column = randomInt(5);

		while (columnOf(faller) != column) {
			if (columnOf(faller) < column) {
				faller.moveRight();
			} else {
				faller.moveLeft();
			}
		}
	}
	
	private static void spawnPiece() {
		// Usually spawns the next pair, but with chance 1 in (80 / speedLevel + 1) drops a lone
		// faller instead: level 1 gives 1 in 81, and level 9 gives 80 / 9 = 8, so 1 in 9. A pair
		// needs row 0 of columns 2 and 3 to be free; otherwise the game ends.
		if (randomInt(80/speedLevel)==0) {
			faller = new Enemy(1,0);
			hasCursorPiece = false;
			alignFallingPiece();
			fallSpeed = speedTable[0];
			return;
		}
	
		hasCursorPiece = true;
		
		if (isSpawnFree()) {
			cursorA = cursorPieces[0];
			cursorB = cursorPieces[1];
			cursorB.moveRight();
			swapState = 0;
			initPieces();
			fallSpeed = speedTable[speedLevel];
			redrawBoard=true;
			return;
		}
		
		endGame();
	}
	
	private static void initPieces() {
		// Makes a fresh preview pair.
		cursorPieces[0] = new Enemy(0,0);
		cursorPieces[1] = new Enemy(0,0);
	}

	// ==========================================================================
	// RANDOM INT GENERATOR
	// ==========================================================================

	public static final int randomInt(int max) {
		// Returns 0..max inclusive, so randomInt(1) is a coin flip and randomInt(20) == 0 has
		// chance 1 in 21. Math.abs turns a negative remainder from nextInt positive.
		return Math.abs(random.nextInt() % (max + 1));
	}
	
	// ==========================================================================
	// PIECE UPDATE UTILITIES
	// ==========================================================================
	private static void placePiece(Enemy ambient) {
		// Stores a landed piece, marks it as no longer falling, and refreshes the neighbour codes
		// of the piece and its four neighbours so shared edges update on both sides. The fast
		// speed set at the end holds off key input until spawnPiece restores the level speed.
		int tempX = columnOf(ambient);
		int tempY = rowOf(ambient);

		board[(tempX * (10 + 1)) + tempY] = ambient;
		ambient.alive = false;
		
		updateNeighbours(ambient);
		
		// A placed piece may play the OCEAN idle animation.
		ambient.idleBlocked=false;
		
		if (tempX!=0) {
			if (board[((tempX-1) * (10 + 1)) + tempY]!=null)
			updateNeighbours(board[((tempX-1) * (10 + 1)) + tempY]);
		}
		
		if (tempY!=10) {
			if (board[(tempX * (10 + 1)) + tempY+1]!=null)			
			updateNeighbours(board[(tempX * (10 + 1)) + tempY+1]);
		}
				
		if (tempX!=5) {
			if (board[((tempX+1) * (10 + 1)) + tempY]!=null)			
			updateNeighbours(board[((tempX+1) * (10 + 1)) + tempY]);
		}
		
		if (tempY!=0) {
			if (board[(tempX * (10 + 1)) + tempY-1]!=null)			
			updateNeighbours(board[(tempX * (10 + 1)) + tempY-1]);
		}

		fallSpeed = speedTable[0];
	}
	
	/* checks that the cells where new pieces appear are free */
	private static boolean isSpawnFree() {
		return (board[(2 * (10 + 1)) + 0] == null && board[(3 * (10 + 1)) + 0] == null);
	}
	
	private static void settleBoard() {
		// Refreshes neighbour codes column by column from the floor up, stopping at each column's
		// first empty cell; type 1 pieces are skipped.
		for (int i = 0; i < 6; i++) {
			for (int j = 10; j >= 0; j--) {

				if (board[(i * (10 + 1)) + j] == null) {
					break;
				}

				if (board[(i * (10 + 1)) + j].getType() != 1) {
					updateNeighbours(board[(i * (10 + 1)) + j]);
				}
			}
		}
	}
	
	/* check all board pieces around another piece for the same color */
	private static void updateNeighbours(Enemy ambient) {
		
		// Only pieces with type 0 get a neighbour code; others keep theirs. The code adds one
		// bit for each same-frame neighbour: 8 for row - 1, 4 for row + 1, 2 for column + 1 and 1
		// for column - 1. Example: matches at column - 1 and row + 1 give 5, stored in length.
		if (ambient.getType() != 0) {
			return;
		}

		int tempX = columnOf(ambient);
		int tempY = rowOf(ambient);
		int color = ambient.frame;
		int left;
		// A board edge or an empty cell counts as no match.
		if (tempX != 0 && board[(tempX - 1) * (10 + 1) + tempY] != null) {
			int neigh = board[(tempX - 1) * (10 + 1) + tempY].frame;
			left = (color == neigh) ? 1 : 0;
		} else {
			left = 0;
		}
		int up;
		if (tempY != 0 && board[(tempX) * (10 + 1) + tempY - 1] != null) {
			int neigh = board[(tempX) * (10 + 1) + tempY - 1].frame;
			up = (color == neigh) ? 1 : 0;
		} else {
			up = 0;
		}
		int right;
		if (tempX != 5 && board[(tempX + 1) * (10 + 1) + tempY] != null) {
			int neigh = board[(tempX + 1) * (10 + 1) + tempY].frame;
			right = (color == neigh) ? 1 : 0;
		} else {
			right = 0;
		}
		int down;
		if (tempY != 10 && board[(tempX) * (10 + 1) + tempY + 1] != null) {
			int neigh = board[(tempX) * (10 + 1) + tempY + 1].frame;
			down = (color == neigh) ? 1 : 0;
		} else {
			down = 0;
		}
		
		int neighCode = 0;
		if (up != 0) {
			neighCode += 8;
		}
		if (down != 0) {
			neighCode += 4;
		}
		if (right != 0) {
			neighCode += 2;
		}
		if (left != 0) {
			neighCode += 1;
		}
		ambient.length = neighCode;
		
	}

	private static boolean isAligned(Enemy ambient) {
		// True when the piece's top lies exactly on a row line.
		return ((ambient.getY() - ambient.getRowLimit()) % cellSize == 0);
	}
	
	private static void clearRedraw() {
		inGame = false;
	}
	
	/* checks if a piece (by row and column) has already been visited in a
	 * connected group enumeration
	 */
	private static boolean isVisited(Enemy ambient) {
		// Scans linearly up to the -1 terminator, so building a group of n cells costs about n
		// squared comparisons.
		for (int i = 0; groupCells[i * 2 + 0] != -1; i++) {
			if (columnOf(ambient) == groupCells[i * (2) + 0]
					&& rowOf(ambient) == groupCells[i * (2) + 1]) {
				return true;
			}
		}
		return false;
	}

	/* return the number of connected blocks, including neutral pieces */
	private static int collectGroup(Enemy ambient, int number) {
		// Depth-first flood fill from ambient. It takes in pieces with the same frame or with
		// type 1, and skips pieces already placed and cells already in groupCells. number is
		// the next free pair in groupCells, and the result is the count after the whole group is
		// added. groupCells has room for 30 pairs.
		int row = rowOf(ambient);
		int column = columnOf(ambient);

		// add piece to visited array
		groupCells[number * (2) + 0] = column;
		groupCells[number * (2) + 1] = row;
		number++;

		// Recursion carries on from a type 1 piece with that piece as ambient, so the cells beyond
		// it are compared with its own frame.
		if (column != 0
				&& board[(column - 1) * (10 + 1) + row] != null
				&& !board[(column - 1) * (10 + 1) + row].placed  
				&& (board[(column - 1) * (10 + 1) + row].frame == ambient.frame || board[(column - 1)
						* (10 + 1) + row].getType() == 1)
				&& !isVisited(board[(column - 1) * (10 + 1) + row])) {
			number = collectGroup(board[(column - 1) * (10 + 1) + row],
					number);
		}

		if (row != 0
				&& board[(column) * (10 + 1) + row - 1] != null
				&& !board[(column) * (10 + 1) + row - 1].placed 
				&& (board[(column) * (10 + 1) + row - 1].frame == ambient.frame || board[(column)
						* (10 + 1) + row - 1].getType() == 1)
				&& !isVisited(board[(column) * (10 + 1) + row - 1])) {			
			number = collectGroup(board[(column) * (10 + 1) + row - 1],
					number);
		}

		if (column != 5
				&& board[(column + 1) * (10 + 1) + row] != null
				&& !board[(column + 1) * (10 + 1) + row].placed 
				&& (board[(column + 1) * (10 + 1) + row].frame == ambient.frame || board[(column + 1)
						* (10 + 1) + row].getType() == 1)
				&& !isVisited(board[(column + 1) * (10 + 1) + row])) {
			number = collectGroup(board[(column + 1) * (10 + 1) + row],
					number);
		}

		if (row != 10
				&& board[(column) * (10 + 1) + row + 1] != null
				&& !board[(column) * (10 + 1) + row + 1].placed 
				&& (board[(column) * (10 + 1) + row + 1].frame == ambient.frame || board[(column)
						* (10 + 1) + row + 1].getType() == 1)
				&& !isVisited(board[(column) * (10 + 1) + row + 1])) {
			number = collectGroup(board[(column) * (10 + 1) + row + 1],
					number);
		}

		return number;

	}
	
	private static void checkMatches() {
		// Checks only the groups touching the landed pair: first cursorA's group, then cursorB's
		// if its cell was not cleared with the first. Each clear scores and removes its pieces
		// through place. chainLevel rises at most once per round, since after the first rise it no
		// longer equals lastChainLevel.
		if (inGame) {
			// at least 4 connected colored blocks are needed to clear a group
			int cells = collectGroup(cursorA, 0);
			int realCells = 0;

			// Direction-1 pieces join a group but do not count toward the four. A group clears
			// only with 4 or more type-0 pieces. Example: 3 coloured plus 2 neutral gives
			// cells 5 but realCells 3, so nothing clears.
			if (cells >= 4) {
				for (int i = cells - 1; i >= 0; i--) {
					if (board[groupCells[i * 2 + 0] * (10 + 1)
							+ groupCells[i * 2 + 1]].getType() == 0) {
						realCells++;
					}
				}
			}			
			
			if (realCells >= 4) {
				addScore(realCells, cells-realCells);
				
				for (int i = cells - 1; i >= 0; i--) {
					board[groupCells[i * 2 + 0] * (10 + 1)
					      + groupCells[i * 2 + 1]].place();
					board[groupCells[i * 2 + 0] * (10 + 1)
					      + groupCells[i * 2 + 1]] = null;
				}				
				if (chainLevel == lastChainLevel) {
					chainLevel++;
				}
			}
			
			// groupCells must be reset before the next search.
			clearMarks();
			
			if  (board[columnOf(cursorB)
			           * (10 + 1) + rowOf(cursorB)]!=null) {	
			
				cells = collectGroup(cursorB, 0);
				realCells=0;

				if (cells >= 4) {
					for (int i = cells - 1; i >= 0; i--) {
						if (board[groupCells[i * (2) + 0] * (10 + 1)
								+ groupCells[i * (2) + 1]].getType() == 0) {
							realCells++;
						}
					}
				}			
						
				if (realCells >= 4) {
					addScore(realCells, cells-realCells);

					for (int i = cells - 1; i >= 0; i--) {
						board[groupCells[(i ) * (2) + 0] * (10 + 1)
								+ groupCells[(i ) * (2) + 1]].place();
						board[groupCells[(i ) * (2) + 0] * (10 + 1)
						        + groupCells[(i ) * (2) + 1]]=null; 
					}
				
					if (chainLevel == lastChainLevel) {
						++chainLevel;
					}				
				} 
			
				clearMarks();
			}
		}
	}
	
	private static void checkAllMatches() {
		// Searches every column from the floor up to its first empty cell, starting a group from
		// each unplaced piece that is not type 1. A cell cleared earlier in the scan is null and
		// ends that column's scan. Scoring and chain rules are the same as in checkMatches.
		if (inGame) {
			int cells;
			int realCells;
			for (int tempX = 0; tempX < 6; tempX++) {
				for (int tempY = 10; tempY >= 0; tempY--) {

					if (board[(tempX * (10 + 1)) + tempY] == null) {
						break;
					}

					if (board[(tempX * (10 + 1)) + tempY].getType() != 1
							&& board[(tempX * (10 + 1)) + tempY].placed == false) {
						// find all connected blocks
						cells = collectGroup(board[(tempX * (10 + 1)) + tempY], 0);
						realCells = 0;

						if (cells >= 4) {
							for (int i = cells - 1; i >= 0; i--) {
								if (board[(groupCells[(i) * (2) + 0])
										* (10 + 1) + groupCells[(i) * (2) + 1]]
										.getType() == 0) {
									realCells++;
								}
							}
						}
						
						if (realCells >= 4) {
							addScore(realCells,cells-realCells);
							
							for (int i = cells - 1; i >= 0; i--) {
								board[groupCells[i * 2 + 0] * (10 + 1)
								        + groupCells[i * 2 + 1]].place();
								board[groupCells[i * 2 + 0] * (10 + 1)
								        + groupCells[i * 2 + 1]]=null;
							}
					
							if (chainLevel == lastChainLevel) {
								++chainLevel;
							}
						} 
						
						clearMarks();
					}
				}
			} 
		}
	}

	/**
	 * check if there is a piece directly below a piece
	 */
	private static boolean hasPieceBelow(Enemy ambient) {
		// Looks at the cell one row down; callers test rowOf == 10 first, so the floor row is
		// handled separately.
		if (board[columnOf(ambient) * (10 + 1)
				+ rowOf(ambient) + 1] != null) {
			return true;
		} else {
			return false;
		}
	}
	
	
	private static void addScore(int coloured, int neutral) {
		
		redrawScore=true;
		
		// A clear scores 10 per type-0 piece and 15 per type-1 piece, times speedLevel,
		// times chainLevel. Example: 4 and 1 at speedLevel 2, chain 3: (40 + 15) * 2 = 110, shown
		// as 3*110, and 330 is added.
		int value = 10 * coloured + 15 * neutral;
		value*=  speedLevel;
		score += value * chainLevel;
		
		scoreEvents[scoreEventCount << 1] = chainLevel;
		scoreEvents[(scoreEventCount << 1) + 1] = value;
		scoreEventCount++;
		scoreFlashTimer = 9;
		
		if ((soundMode == 1 || soundMode == 3)) {
			soundPending = true;
		}
		
		// speedLevel rises to the band the score has reached and never drops: level 1 at score
		// 2500 becomes 3, and level 5 stays at least 5 at any score. The new speed takes effect at
		// the next spawn.
		if (score < 800 && speedLevel <= 1) {
			speedLevel = 1;
		}
		else if (score < 2400 && speedLevel <= 2) {
			speedLevel = 2;
		}
		else if (score < 4800 && speedLevel <= 3) {
			speedLevel = 3;
		}
		else if (score < 7000 && speedLevel <= 4) {
			speedLevel = 4;
		}
		else if (score < 11000 && speedLevel <= 5) {
			speedLevel = 5;
		}
		else if (score < 15800 && speedLevel <= 6) {
			speedLevel = 6;
		}
		else if (score < 21400 && speedLevel <= 7) {
			speedLevel = 7;
		}
		else if (score < 28800 && speedLevel <= 8) {
			speedLevel = 8;
		}
		else {
			speedLevel = 9;
		}		
	}
	
	/* true when the next fall step crosses into the next cell */
	private static boolean crossesCell(Enemy ambient) {
		// Compares the offset within the current cell before and after one fallSpeed step; a
		// smaller offset afterwards means the step wraps into the next cell. Example: with
		// cellSize 20, offset 18 and a step to 22 give 2, which is less than 18.
		int loc1=(ambient.getY() - ambient.getRowLimit())
		% cellSize;
		
		int loc2=(((ambient.posY + fallSpeed) >> 5) - ambient
				.getRowLimit())
		% cellSize;
		
		return (loc1>loc2);
	}

	/**
	 * called during the falling state to detect a floor or a piece below
	 */
	private static void updatePiece(Enemy ambient) {
		// Moves a falling piece one step and places it when it lands. If the next step would cross
		// a cell boundary (crossesCell), the piece is snapped exactly onto row 10 or onto the piece
		// below instead, so it never overlaps them. Otherwise it moves by fallSpeed, in 1/32
		// pixel.
		if (isAligned(ambient)
				&& (rowOf(ambient) == 10 || hasPieceBelow(ambient))) {
			placePiece(ambient);
		} else if (crossesCell(ambient)) {
			
			if (rowOf(ambient) == 10) {

				// reached the floor; place it
				ambient.shiftY(((10 * cellSize + ambient
						.getRowLimit()) - ambient.getY()) << 5);
				placePiece(ambient);

			} else if (hasPieceBelow(ambient)) {

				// Closes the gap to the piece below exactly: that piece's Y minus this piece's
				// bottom.
				ambient.shiftY(((board[columnOf(ambient)
						* (10 + 1) + (rowOf(ambient) + 1)].getY() - (ambient.getY() + cellSize))) << 5);
				placePiece(ambient);
				
			} else {

				ambient.shiftY(fallSpeed);

			}
		} else {

			ambient.shiftY(fallSpeed);

		}
	}

	// ==========================================================================
	// EXECUTE COMMAND ROUTINES
	// ==========================================================================

	public final synchronized void pauseGame() {
		// On the RENDERING page, pausing exits. Otherwise both loops stop, a game in progress
		// returns to the main menu with continue selected, and sounds stop; resumeGame starts the
		// loops again.
		if (screen==RENDERING) {
			destroyApp(true);
			return;
		}
		
		stopThreads();
		if (inGame) {
			resetToTitle();
		}
		
		GameScreen.stopAllSounds();
	}

	public final synchronized void resumeGame() {
		startThreads();
	}
	
	private static void resetToTitle() {
		inGame=false;		
		
		// noContinue true means the game has ended (endGame sets it). That leads to name entry
		// when the score beats the fifth high score, and to the game-over page otherwise.
		// noContinue false means play was left mid-game, so the main menu opens with string 35
		// selected, which only that mode offers.
		if (noContinue) {
			selectedItem = SaveManager.getString(25);
			
			// Only a score strictly above the fifth entry reaches name entry; a tie goes to the
			// game-over page.
			if (score > SaveManager.scores[4]) {
				screen = INPUT_MENU;
					
				repaint = true;
				selectedItem = SaveManager.getString(13);

			}
			else {
				screen = GAME_OVER_MENU;
				
				repaint = true;
			}
		} else {
			selectedItem=SaveManager.getString(35);
			screen = MAIN_MENU;
			repaint = true;
		}
		
		// Modes 1 and 2 restart sound 5 for the menus.
		if (GameScreen.soundEnabled && (soundMode == 1 || soundMode == 2)) {
			GameScreen.stopAllSounds();
			GameScreen.queueSound(5);
		}
	}
}
