/*
 * Shows a textured 3D globe for a world clock and runs all its screens on one GameCanvas, with
 * screenState choosing what is drawn and how keys act. A Timer started in showNotify calls tick
 * every 50 ms. tick polls held keys to turn, tilt and zoom the globe, keeps the highlighted band
 * or nearest city in step with the camera, and asks for a repaint. paint renders both sphere
 * halves through Graphics3D, adds the cities, radar and animated menu figures on some screens,
 * then draws that screen's text layer. Globe tinting copies the loaded bitmaps, recolours the
 * pixels whose mask value belongs to the current band, and hands the copies to the sphere figures
 * as new textures.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Two input paths feed the same fields. tick polls getKeyStates for held camera and zoom keys,
 * while keyPressed, keyRepeated and keyReleased move list cursors and confirm choices; both write
 * keyStates. Commands arrive through commandAction, since the canvas registers itself as its own
 * listener.
 */
public class GlobeCanvas
  extends GameCanvas
  implements CommandListener
{
  /**
   * Built from the strings in the constructor. It supplies the city list, the time map for each
   * band index, time formatting, favourite storage and DST resets.
   */
  public ClockModel   zoneCatalog;
  public WorldClockData strings;
  public WorldClock3D clock;
  public GlobeCanvas  parentCanvas;
  /**
   * Created in showNotify and cancelled and cleared in hideNotify, so ticks run only while the
   * canvas is shown.
   */
  private Timer       timer;
  private TimerTask   timerTask;
  /**
   * Key mask from the previous tick, compared with keyStates to tell a held key from a new one.
   * Key handlers also write raw key codes into keyStates, so this can hold a code rather than a
   * mask, which simply counts as a change.
   */
  private int         prevKeyStates = 0;
  /**
   * Step size for camera moves. tick adds 5 while the key state is unchanged and resets it to 5 on
   * a change, then caps it at 35 after the moves. Because the cap comes last, a held key steps 5,
   * 10, 15, 20, 25, 30, 35 and then 40 on every later tick.
   */
  private int         keyHoldFrames = 1;
  /**
   * Holds the current key mask from getKeyStates, or a raw key code while a key handler runs.
   * Handlers reset it to 0 when done. The exception is a non-fire key on screen 1, whose code
   * stays until the next tick overwrites it.
   */
  private int         keyStates     = 0;
  private int         unusedCounter = 0;
  private int         spareState    = 0;
  /**
   * X rotation of the globe in 4096ths of a turn; pitchAngle is kept as 1024 minus it. The arrow
   * keys push it toward 750 going up and toward -750 going down, while snapToCurrentZone and
   * restoreSnapshot set it directly.
   */
  private int         tilt;
  /**
   * Y rotation of the globe in 4096ths of a turn, wrapped into 0..4096 by tick. yawAngle is kept
   * as 4096 minus it, and selectZoneByYaw reads it plus 70.
   */
  public int          yaw;
  public boolean      enabled = true;
  private int         backgroundColor = 0x333377;
  private int         accentColor     = 0x00FFFF;
  private int         canvasWidth;
  private int         canvasHeight;
  private int         lineHeight;
  private int         lineBaseline;
  private Display     display;
  /**
   * Horizontal centre of the canvas, the column on which the pointer crosshair is drawn.
   */
  private int         centerX;
  /**
   * Vertical offset of the pointer crosshair from the canvas centre, moved in steps of 3 by tick.
   * The checks keep it within -45..57, because the downward check lets 54 step on to 57.
   */
  private int         pitchOffset;
  /**
   * During rebuildTextures, latStart and latEnd hold the band's doubled column bounds. drawPointer
   * reuses them, with lineStartY and lineEndY, as line end points. rebuildTextures reloads them
   * from bandTable before use, so that reuse does not carry over.
   */
  private int         latStart;
  private int         lineStartY;
  private int         latEnd;
  private int         lineEndY;
  private int         highlightColor     = 0xFFFF00;
  private int         selectedTextColor  = 0xFFFFFF;
  private int         dimColor           = 0xFFB44C;
  private int         textShadowColor    = 0;
  private int         shadowColor        = 0x1E1E1E;
  private int         lightLineColor     = 0xDBDBDB;
  private int         textColor          = 0x323232;
  /**
   * The commands shown change with the screen. The globe, list and pointer show view and menu; the
   * menu and its sub-screens show back and select; the reset warning shows yes and no.
   * removeCommand matches the instance held here, so a command must be removed before its field is
   * replaced.
   */
  private Command     backCommand;
  private Command     nextCommand;
  private Command     settingsCommand;
  private Command     selectCommand;
  private Command     yesCommand;
  private Command     noCommand;
  private Command     exitCommand;
  private Command     emptyCommand;
  /**
   * Screen in view: 1 globe with a highlighted band, 2 city list, 3 pointer, 4 menu, 5 options, 6
   * help, 7 DST reset warning, 8 DST settings, 9 time format, 10 language. paint, tick and every
   * key handler branch on it.
   */
  public int          screenState;
  /**
   * Records the screen the menu was opened from or the screen the view command left, and becomes 4
   * after the menu closes. paint reads it to pick the closing animation. The options and DST
   * screens read it to choose between the band's time map and the selected city.
   */
  public int          previousScreen;
  /**
   * City whose time drawTimeInfo last drew, refreshed on every paint of screens 2 and 3. The
   * option and DST screens read it when previousScreen is 2 or 3.
   */
  private CityEntry   selectedZone;
  /**
   * Index into zones of the highlighted city. The list, the pointer and the favourite use it, and
   * snapToNearestZone overwrites it when the nearest city changes.
   */
  private int         selectedIndex;
  private int         menuIndex;
  private int         optionIndex;
  /**
   * Time map the DST screen acts on when reached from the globe. It starts as the band's own map,
   * and the up and down keys move it along nextTimeMap as optionSub crosses groups of three.
   */
  private TimeMap     currentZone;
  /**
   * DST screen cursor. From the globe it runs 0..8: optionSub / 3 picks the band's map or the
   * first or second map after it, and optionSub % 3 picks automatic, on or off. For example, 4
   * means on for the next map. From the list or pointer it stays within 0..2.
   */
  private int         optionSub;
  /**
   * 0 selects the 12-hour row on screen 9, 1 the 24-hour row.
   */
  private int         toggleIndex;
  private int         languageIndex;
  /**
   * Makes drawDstSettings load the band's time map once on entry; key moves then change
   * currentZone without reloading it. Backing out of screens 8 to 10 sets it again.
   */
  private boolean     zoneDirty;
  private int         zoneCount;
  private int         menuCount;
  private int         optionCount;
  Vector              zones;
  Vector              menuItems;
  Vector              optionItems;
  private Font        smallFont;
  private Font        boldFont;
  private Font        titleFont;
  private Font        italicFont;
  private boolean     ready;
  public boolean      setupMode = false;
  /**
   * Keypad letter groups index this array through advanceLetter.
   */
  private char[]      letters =
                      { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
                          'U', 'V', 'W', 'X', 'Y', 'Z' };
  /**
   * Starts at -1, outside every group, so the first press of a digit key picks that group's first
   * letter.
   */
  private int         letterIndex = -1;
  /**
   * Counts paints since the list or menu opened; their text is drawn only once the count equals
   * frameDelay. With frameDelay 7, paints 1 to 7 raise it from 0 to 7, and the eighth paint is the
   * first to draw text.
   */
  private int         frameCounter = 0;
  /**
   * Also divides each action's frame count to give the per-paint animation step, so a figure
   * advances by one seventh of action 0's frame count on each paint.
   */
  private int         frameDelay;
  /**
   * Set by the view command. The next tick rebuilds the textures for the new screen, reselects the
   * band and the nearest city, then clears the flag.
   */
  private boolean     pendingRedraw = false;
  /**
   * Makes the first tick build the textures. With the initial yaw of 2048 the band is 11, which
   * differs from the starting zoneIndex 0, so the globe screen tints through selectZoneByYaw.
   */
  private boolean     firstFrame = true;
  /**
   * Help page 1..4. Left and right keys change it, and keyPressed also returns scrollOffset to 0.
   */
  private int         helpPage;
  /**
   * First visible line of the reset warning, held at most helpLength - 7 by the keys.
   */
  private int         helpScroll;
  /**
   * First visible line of the current help page, held at most listLength - 6 by the keys.
   */
  private int         scrollOffset;
  private int         listLength;
  private int         helpLength;
  /**
   * On the language, DST and time format screens, ringImage marks an unchosen setting and
   * filledImage the chosen one.
   */
  private Image       ringImage;
  private Image       filledImage;
  /**
   * Scratch slots that the draw methods fill with ringImage or filledImage on each paint before
   * drawing their rows.
   */
  private Image       iconOne;
  private Image       iconTwo;
  private Image       iconThree;
  /**
   * Camera transform built by lookAt. initCamera and paint multiply it in front of the rotations,
   * so it must exist before either runs.
   */
  private AffineTrans viewTransform;
  /**
   * Carries the globe's rotation and zoom, rebuilt on every paint from tilt, yaw and zoomLevel.
   */
  private FigureLayout mapLayout;
  /**
   * Fixed layout for the menu and list figures. Its rotation is set once in initCamera, so those
   * figures do not turn with the globe.
   */
  private FigureLayout listLayout;
  private Effect3D    lighting;
  private Graphics3D  renderer = new Graphics3D();
  /**
   * Easing factor from the last tilt step, never above 1. The walk-back of an off-centre pointer
   * reuses it without recomputing.
   */
  private float       tiltRate;
  /**
   * Globe halves; the west one takes texture buffer 0 and the east one buffer 1.
   */
  private Figure      figSphereWest;
  private Figure      figSphereEast;
  private Figure      figCities;
  /**
   * Radar marker, posed from actRadar at radarFrames.
   */
  private Figure      figRadar;
  private Figure      figBlue;
  private Figure      figGreen;
  private ActionTable actRadar;
  /**
   * Radar pose. snapToNearestZone starts it at 2 * posZ * 65536 of the new city. paint then adds
   * 6000 per paint while it is below that start plus 40000, so it moves on seven paints and stops
   * at the start plus 42000.
   */
  private int         radarFrames = 0;
  private ActionTable actBlue1;
  private ActionTable actBlue2;
  private ActionTable actGreen1;
  private ActionTable actGreen2;
  /**
   * spinFrames poses the blue menu figure and spinFramesAlt the green list figure. paint advances
   * each while it is below 750000, and opening or leaving a screen resets both to 0.
   */
  private int         spinFrames = 0;
  private int         spinFramesAlt = 0;
  /**
   * Scratch transforms reused on every paint; rotX ends up holding the full view times rotation
   * product.
   */
  private AffineTrans rotX = new AffineTrans();
  private AffineTrans rotY = new AffineTrans();
  private AffineTrans rotCombined = new AffineTrans();
  /**
   * Only initCamera uses these, to build the fixed transform of listLayout.
   */
  private AffineTrans mapRotX = new AffineTrans();
  private AffineTrans mapRotY = new AffineTrans();
  private AffineTrans mapCombined = new AffineTrans();
  /**
   * Unmodified west [0] and east [1] globe bitmaps. Each slot has room for the 1078-byte header
   * plus 256 rows of 256 pixel bytes, and readFully must fill all 66616 bytes.
   */
  byte[][]            dayMaps = new byte[2][66616];
  /**
   * Working copies. rebuildTextures copies dayMaps into them before tinting, so tints never
   * accumulate, and builds the textures from them.
   */
  byte[][]            dayMapBuffers = new byte[2][66616];
  /**
   * Per-pixel zone values at the same offsets as the bitmaps; the bandTable entries are compared
   * against these bytes.
   */
  byte[][]            maskMaps = new byte[2][66616];
  private int         pixelIndex;
  /**
   * Run state for edge shading in rebuildTextures. rowStart means the next tinted pixel opens a
   * run; rowDirty means a run is open and the next untinted pixel closes it. Both reset at the
   * start of each row.
   */
  private boolean     rowStart;
  private boolean     rowDirty;
  /**
   * Ranges of yaw + 70 in 4096ths of a turn, each [low, high). They
   * run descending and contiguous from 4096 to 0, and the row index becomes zoneIndex.
   */
  private static int [][] yawBands =
  { { 3925, 4096 },
    { 3755, 3925 },
    { 3584, 3755 },
    { 3413, 3584 },
    { 3243, 3413 },
    { 3072, 3243 },
    { 2901, 3072 },
    { 2731, 2901 },
    { 2560, 2731 },
    { 2389, 2560 },
    { 2219, 2389 },
    { 2048, 2219 },
    { 1877, 2048 },
    { 1707, 1877 },
    { 1577, 1707 },
    { 1495, 1577 },
    { 1365, 1495 },
    { 1235, 1365 },
    { 1153, 1235 },
    { 1024, 1153 },
    { 853, 1024 },
    { 683, 853 },
    { 553, 683 },
    { 471, 553 },
    { 341, 471 },
    { 171, 341 },
    { 0, 171 } };
  /**
   * Rows pair with yawBands by index. [0] and [1] are a column range in half-columns, doubled
   * into 0..510 across both 256-wide halves; [2]..[6] are the mask values to tint.
   */
  private static int [][] bandTable =
  { { 0, 255, 54, -1, -1, -1, -1 },
    { 5, 34, 40, -1, -1, -1, -1 },
    { 3, 39, 30, 9, -1, -1, -1 },
    { 29, 49, 56, 25, -1, -1, -1 },
    { 32, 59, 53, 13, -1, -1, -1 },
    { 50, 70, 35, 27, -1, -1, -1 },
    { 65, 83, 58, 0, -1, -1, -1 },
    { 74, 94, 11, 28, 2, 59, -1 },
    { 75, 118, 16, 6, 31, -1, -1 },
    { 100, 113, 50, -1, -1, -1, -1 },
    { 106, 124, 48, -1, -1, -1, -1 },
    { 109, 134, 46, 32, -1, -1, -1 },
    { 119, 153, 43, 7, -1, -1, -1 },
    { 135, 160, 41, 34, 44, 5, -1 },
    { 147, 178, 38, -1, -1, -1, 8 },
    { 159, 178, 42, -1, -1, -1, 14 },
    { 156, 180, 36, -1, -1, -1, 57 },
    { 160, 189, 33, 37, -1, -1, 10 },
    { 176, 199, 29, -1, -1, -1, 45 },
    { 172, 198, 15, 39, -1, -1, 12 },
    { 181, 217, 47, -1, -1, -1, 17 },
    { 181, 223, 55, -1, 23, -1, 3 },
    { 200, 231, 4, -1, -1, -1, 18 },
    { 218, 228, 24, 22, -1, -1, -1 },
    { 215, 241, 20, -1, 19, -1, 49 },
    { 224, 250, 52, -1, -1, -1, 21 },
    { 0, 255, 26, -1, 51, -1, 1 } };
  /**
   * Replacement byte for a tinted pixel in the plain case, indexed by the source pixel's value
   * clamped to 0..254.
   */
  private static byte [] lightTableA =
  { -8, 1, 2, 5, -2, 1, 1, 1, 11, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -118, 22, 1, 28, 1, 49, 1, 23, 1, -100, 49, -100, 23, -118,
    23, -100, -100, -100, -118, -118, -98, -100, -100, 49, 22, 1, 49, 22, 22, -84, 49, -100, -100, -100, 49, -98, 22, -98, 22,
    -98, 22, 49, 49, -100, -100, -100, 49, 49, -98, 22, 49, -118, 4, 49, -100, -100, -100, -100, 22, -100, 22, 49, 49, -98,
    -98, 22, 49, -98, 22, -98, 49, 22, 49, -100, -100, 49, -98, 22, 49, 22, 1, 49, -100, -100, -100, -100, 22, 49, 49, 49, 22,
    22, 49, -98, 49, 22, 49, 18, 18, 49, 49, -100, -100, -118, 22, 49, -98, 18, 22, 22, 18, 22, 18, 18, 49, -98, 18, 22, 19,
    49, -100, -98, 22, 49, -98, 49, 22, 100, 1, -100, -100, -98, 49, 49, 22, -98, 28, 18, -108, 49, 49, 49, -100, 24, -98, 49,
    49, 49, -98, 5, 1, 1, 1, 1, 1, 1, 11, -71, -109, 1, -74, 24, -77, 1, -61, 1, -74, -51, -44, -71, -47, -71, -47, -44, -74,
    -25, -71, -47, -33, -47, -24, -32, -17, -47, -29, -32, -17, -28, -32, 1, -44, -47, -37, -24, -29, -22, -22, -22, -32, 1, 1,
    -17, -23, 1, 1, 1, -24, 1, -37, -32, -17, 1, 1, 1, 1, -14, -24, 1, 1, 1, -22, -17, 1, 1, -7, -32, 1, -32, -71, 1, 1, 1, 1,
    1, 1 };
  /**
   * Same indexing as lightTableA. It is used instead when the pixel's time map reports DST at the
   * pass's timestamp.
   */
  private static byte [] lightTableB =
  { 2, 2, 2, 2, -32, -1, -1, -1, -32, -1, -1, -1, -1, -1, -1, -1, -1, -22, -22, -22, -22, -22, -22, -22, -22, -22, -22, -33,
    -22, -33, -33, -33, -33, -22, -22, -33, -33, -33, -22, -22, -33, -33, -33, -33, -33, -22, -33, -32, -32, -22, -33, -33, -33,
    -33, -32, -33, -32, -33, -32, -33, -33, -33, -32, -33, -33, -33, -33, -33, -33, -32, -33, -22, -22, -32, -33, -33, -33, -33,
    -32, -22, -32, -32, -33, -33, -33, -32, -33, -33, -32, -33, -33, -32, -32, -33, -33, -33, -33, -32, -33, -32, -22, -33,
    -33, -33, -33, -33, -32, -32, -33, -33, -32, -32, -33, -33, -33, -33, -33, -32, -33, -32, -33, -33, -33, -22, -32, -33, -33,
    -32, -32, -32, -32, -32, -32, -32, -33, -33, -32, -33, -32, -33, -33, -33, -32, -33, -22, -33, -33, -32, -22, -33, -22, -33,
    -33, -33, -32, -33, -32, -32, -32, -33, -33, -33, -33, -33, -33, -33, -33, -33, 2, -33, -1, -1, -1, -1, -1, -1, -33, 2, 2,
    -1, 2, -33, -32, -1, 2, -32, 2, 2, 2, 2, 2, 2, 2, 2, 2, -33, 2, 2, 2, 2, 2, 2, 2, 2, 2, -32, 2, 2, -32, -32, 2, 2, -32, 2,
    2, 2, 2, -33, -32, -1, -1, 2, 2, 2, -1, 2, 2, 2, 2, 2, 2, -1, 2, -1, -1, 2, 2, 2, 2, -1, 2, 2, -1, 2, 2, 2, -1, 2, 2, -1,
    2, 2, -1, 2, -1 };
  private static byte [] unusedTable =
  { -15, -7, 2, -13, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -16, -13, -7, -7, -7, -13, -7, -7, -7, -7,
    -7, -7, -7, -7, -7, -7, -7, -7, -7, -16, -21, -7, -7, -7, -13, -13, -7, -7, -13, -13, -14, -13, -7, -7, -7, -13, -7, -13,
    -7, -13, -7, -13, -13, -13, -7, -7, -7, -13, -7, -7, -13, -13, -7, -13, -13, -7, -7, -7, -7, -13, -16, -13, -13, -13, -7,
    -7, -13, -13, -7, -13, -7, -13, -13, -13, -7, -7, -13, -7, -13, -13, -13, -7, -13, -7, -7, -7, -7, -13, -13, -13, -7, -13,
    -13, -13, -7, -13, -13, -7, -13, -13, -13, -7, -7, -7, -16, -13, -13, -7, -6, -13, -13, -7, -13, -7, -7, -13, -7, -13, -13,
    -7, -13, -7, -7, -13, -13, -7, -13, -13, -7, -7, -7, -7, -7, -13, -13, -13, -7, -7, -7, -7, -13, -13, -13, -7, -13, -7, -13,
    -13, -13, -7, -13, -7, -7, -7, -7, -7, -7, -7, -13, -7, -7, -13, -13, -7, -7, -7, -14, -13, -13, -13, -13, -13, -13, 2, -13,
    -13, -7, -13, -13, -19, -13, -13, -23, -13, -13, -13, -23, -7, -13, -23, -23, -13, -13, -23, -13, -13, -7, -7, -7, -7, -7,
    -7, -13, -7, -23, -7, -23, -13, -23, -7, -23, -7, -7, -23, -22, -15, -7, -13, -7, -7, -7, -7, -13, -22, -7, -7, -7, -7, -7,
    -13, -15, -7, -7, -7, -7, -7 };
  /**
   * Same indexing. It is written to the pixel just before each tinted run and to the first pixel
   * after it, outlining each run along its row.
   */
  private static byte [] shadeTable =
  { 0, 11, 2, 72, -26, -71, 11, 5, 3, 5, 5, -24, 5, 24, 24, 5, 11, 24, 49, 22, 0, 31, 23, 118, 49, 71, 24, 39, 24, 39, 38, 39,
    39, 0, 39, 31, 38, 39, 39, 0, 38, 39, 39, 37, 27, 5, 31, 35, 51, -118, 51, 38, 39, 39, 35, 38, 35, 39, 35, 38, 51, 87, 35,
    31, 38, 37, 36, 31, 53, 51, 36, 39, -78, 51, 36, 31, 53, 39, 35, 39, 35, 51, 36, 37, 39, 35, 51, 39, 65, 39, 94, 116, 35,
    36, 39, 51, 38, 65, 77, 75, 24, 51, 52, 37, 79, 39, 63, 65, 64, 52, 75, 93, 76, 39, 64, 76, 53, 82, -91, 103, 64, 39, 53,
    39, 75, 76, 123, 73, 103, 102, 101, 103, 124, 112, 105, 39, -113, 89, -93, 76, 79, 77, 102, 121, 39, 104, -101, -87, 24,
    77, 39, 79, 94, 104, -107, 39, 91, -110, 118, 104, 104, 76, 39, -88, 123, 123, 34, -101, 39, 72, 5, 5, 11, 11, 5, 5, -79,
    -78, 33, 5, -72, -76, -54, -17, 0, -109, -72, -72, -72, -78, -70, -70, -69, -70, -72, -56, -72, -63, -64, -68, -49, -59, -60,
    -62, -63, -58, -53, -72, -41, -51, -72, -62, -40, -70, -46, -45, -45, -42, -35, -17, 5, -43, -45, -31, -17, -38, -49, -44,
    -21, -34, -67, 5, -28, -31, -29, -30, -49, -27, -16, -24, -20, -8, -5, -11, -30, -21, -18, -15, -78, -6, -11, -9, -17, -12, 11
  };
  private int         pixelValue;
  /**
   * Globe scale on both axes. From the starting 630, the C key adds 50 while below 800 and the D
   * key subtracts 50 while above 600, so it ranges 580..830.
   */
  private int         zoomLevel;
  /**
   * Row of yawBands and bandTable for the highlighted band, also passed to getTimeMap; it starts
   * at 0.
   */
  private int         zoneIndex;
  /**
   * Best distance so far in snapToNearestZone. nearestIndex holds its result and previousIndex the
   * result before it.
   */
  private int         bestDistance;
  private int         nearestIndex;
  private int         previousIndex;
  private int         distance;
  private int         dLon;
  private int         dLat;
  /**
   * Camera target compared with each city's posX and posY: yawAngle = 4096 - yaw and pitchAngle =
   * 1024 - tilt.
   */
  private int         yawAngle;
  private int         pitchAngle;
  /**
   * 0 selects the west buffer, used for columns below 256; 1 selects the east buffer.
   */
  private int         mapHalf;
  /**
   * May be the same object as scratchDate when no DST shift applies; drawTimeInfo only reads it.
   */
  private Date        displayDate;
  private Date        scratchDate;
  private Date        nowDate;
  private boolean     showDst;
  /**
   * In drawClock it stays true until a shifted time line has been drawn. As a result, the chain
   * walk and the checks after it add at most one such line.
   */
  private boolean     zoneFlagPending;
  /**
   * Band's time map for the clock and the tint pass; zoneCursor walks its nextTimeMap chain.
   */
  private TimeMap     activeZone;
  private TimeMap     zoneCursor;
  private String      zoneLabel;
  private String      dateLabel;
  private int         offsetMillis;
  /**
   * Row count upward from the bottom-right corner in drawClock; each row is lineBaseline pixels
   * high.
   */
  private int         labelRow;
  private int         zoneFlags;
  private long        nowMillis;
  /**
   * When false, the next key release on screens 1 to 3 only re-arms it. Closing the menu clears
   * it, so the first release after that is ignored.
   */
  private boolean     releaseArmed;

  /**
   * Loads everything the canvas draws in a fixed order: images, menu and option labels, fonts,
   * commands, globe bitmaps, 3D figures and the light, then the camera. An IOException from any
   * loader propagates out of the constructor.
   */
  public GlobeCanvas(WorldClockData strings, Display display, WorldClock3D clock)
    throws IOException
  {
    // false keeps keyPressed, keyRepeated and keyReleased delivered alongside getKeyStates
    // polling, which the list and menu screens depend on.
    super( false );
    this.zoneCatalog = new ClockModel( strings );
    this.clock = clock;
    this.display = display;
    this.strings = strings;
    this.parentCanvas = clock.clock;
    this.displayDate = new Date();
    this.scratchDate = new Date();
    this.nowDate = new Date();
    this.canvasWidth = getWidth();
    this.canvasHeight = getHeight();
    this.ready = false;
    this.releaseArmed = true;
    this.centerX = this.canvasWidth / 2;
    this.helpPage = 1;
    this.helpScroll = 0;
    this.listLength = 0;
    this.zoneCount = 0;
    this.menuCount = 0;
    this.optionCount = 0;
    this.selectedIndex = 0;
    // Starts on the globe; restoreSnapshot can later switch to a saved screen.
    this.screenState = 1;
    this.zoneDirty = true;
    this.frameDelay = 7;
    // zones refers to the catalog's own vector. If it is null, zoneCount stays 0.
    this.zones = this.zoneCatalog.cities;
    if (this.zones != null) {
      this.zoneCount = this.zones.size();
    }
    this.ringImage = Image.createImage( "/circle.png" );
    this.filledImage = Image.createImage( "/filledCircle.png" );
    // Order matters: confirmMenu acts on menuIndex 0..4 in this order, and reloadStrings must
    // rebuild the list the same way.
    this.menuItems = new Vector();
    this.menuItems.addElement( strings.setFavouriteLabel );
    this.menuItems.addElement( strings.goToFavouriteLabel );
    this.menuItems.addElement( strings.settingsLabel );
    this.menuItems.addElement( strings.generalInfoLabel );
    this.menuItems.addElement( strings.exitLabel );
    this.menuCount = this.menuItems.size();
    // openOption maps optionIndex 0..3 to screens 9, 8, 7 and 10, in this order.
    this.optionItems = new Vector();
    this.optionItems.addElement( strings.timeFormatLabel );
    this.optionItems.addElement( strings.dstSettingsTitle );
    this.optionItems.addElement( strings.resetDstLabel );
    this.optionItems.addElement( strings.languageLabel );
    this.optionCount = this.optionItems.size();
    // lineHeight spaces the centred rows. lineBaseline, three pixels less, spaces the bottom-right
    // clock and city labels.
    this.lineHeight = Font.getDefaultFont().getHeight();
    this.lineBaseline = this.lineHeight - 3;
    // The arguments are MIDP constants: face 64 is proportional; style 0 is plain, 1 bold and 2
    // italic; size 8 is small and 0 medium. Bold marks the selected row and italic an entry that
    // cannot be used.
    this.titleFont = Font.getFont( 64, 0, 8);
    this.smallFont = Font.getFont( 64, 0, 8);
    this.boldFont = Font.getFont( 64, 1, 0);
    this.italicFont = Font.getFont( 64, 2, 0);
    // Command types are 1 SCREEN, 2 BACK and 3 CANCEL. nextCommand carries the view label and
    // settingsCommand the menu label.
    this.nextCommand = new Command( strings.viewLabel, 1, 1);
    this.backCommand = new Command( strings.backLabel, 2, 2);
    this.settingsCommand = new Command( strings.menuLabel, 1, 1);
    this.selectCommand = new Command( strings.selectLabel, 1, 1);
    this.yesCommand = new Command( strings.yesLabel, 1, 1);
    this.noCommand = new Command( strings.noLabel, 1, 1);
    // The label is fixed text. reloadStrings never recreates this command; leaving setup removes
    // it.
    this.exitCommand = new Command( "Cancel", 3, 2);
    // Blank placeholder put in select's place on the help screen, which has nothing to select.
    this.emptyCommand = new Command( " ", 1, 1);
    // On first run the canvas starts with select and cancel. reloadStrings installs view and menu
    // once setupMode is set and a language is applied.
    if (clock.firstRun) {
      addCommand( this.selectCommand );
      addCommand( this.exitCommand );
    } else {
      addCommand( this.nextCommand );
      addCommand( this.settingsCommand );
    }
    setCommandListener( this );
    // viewTransform is created after the loaders and before initCamera, which multiplies it into
    // the transform of listLayout.
    loadBitmaps();
    loadFigures();
    createLight();
    this.viewTransform = new AffineTrans();
    // Places the camera at z 2048 looking toward -z with +y up.
    this.viewTransform.lookAt( new Vector3D( 0, 0, 2048), new Vector3D( 0, 0, -2048), new Vector3D( 0, 4096, 0));
    initCamera();
  }

  /**
   * Runs once per timer tick: it turns key state into camera motion on the globe and pointer
   * screens, handles deferred redraws, then requests a paint.
   */
  public void tick()
  {
    // Saved before reading, so the comparison below sees only this tick's change.
    this.prevKeyStates = this.keyStates;
    this.keyStates = getKeyStates();
    if (this.keyStates == this.prevKeyStates) {
      this.keyHoldFrames += 5;
    } else {
      this.keyHoldFrames = 5;
    }
    // Zoom is off on the city list, where the camera follows the selection.
    if ( this.screenState != 2 ) {
      // Exact equality means zoom responds only when C or D is the only key held.
      if (this.keyStates == GAME_C_PRESSED) {
        if (this.zoomLevel < 800 ) {
          this.zoomLevel += 50;
        }
      } else if (this.keyStates == GAME_D_PRESSED) {
        if (this.zoomLevel > 600 ) {
          this.zoomLevel -= 50;
        }
      }
    }
    // Arrow keys move the camera only on the globe and pointer screens; on the list,
    // snapToCurrentZone drives the camera.
    if ( (this.screenState == 1) || (this.screenState == 3) )
    {
      if ( (this.keyStates & UP_PRESSED) != 0 )
      {
        // Tilt is eased: tiltRate = (750 - tilt) / 250, capped at 1, so the last 250 units slow
        // down. Example: tilt 600 with a step of 20 moves 20 × 0.6 = 12. Once tilt reaches 750,
        // the crosshair moves up in steps of 3 instead, as far as -45.
        if (this.tilt < 750 ) {
          // While the crosshair sits below centre, pressing up first walks it back to centre
          // before tilting resumes. This branch reuses the last computed tiltRate.
          if ( this.pitchOffset > 0)
          {
            this.pitchOffset -= 3;
            this.pitchAngle = ((int)(this.pitchAngle - this.keyHoldFrames * this.tiltRate));
          }
          else {
            this.tiltRate = ((750 - this.tilt) / 250.0F);
            if ( this.tiltRate > 1.0F ) {
              this.tiltRate = 1.0F;
            }
            this.tilt = (int)(this.tilt + this.keyHoldFrames * this.tiltRate);
            // pitchAngle is derived again rather than stepped, which keeps pitchAngle = 1024 -
            // tilt while the pointer is centred.
            this.pitchAngle = (1024 - this.tilt);
          }
        }
        else if ( this.pitchOffset > -45 ) {
          // From here the camera stays still, and the pointer and pitchAngle move instead.
          this.pitchOffset -= 3;
          this.pitchAngle -= this.keyHoldFrames;
        }
        // Pointer mode snaps again after every move, so the highlighted city follows the
        // crosshair.
        if ( this.screenState == 3) {
          snapToNearestZone( this.yawAngle, this.pitchAngle );
        }
      }
      if ( (this.keyStates & DOWN_PRESSED) != 0 )
      {
        // Mirror of the up branch toward -750. A pointer above centre is first walked back down to
        // centre.
        if (this.tilt > -750)  {
          if ( this.pitchOffset < 0 )
          {
            this.pitchOffset += 3;
            this.pitchAngle += this.keyHoldFrames;
          }
          else {
            // The rate grows with distance from -750 and is capped at 1, so only tilts below -500
            // slow down. For example, tilt -600 with a step of 20 gives a rate of 0.6 and moves to
            // -612.
            this.tiltRate = ((this.tilt - -750) / 250.0F);
            if ( this.tiltRate > 1.0F ) {
              this.tiltRate = 1.0F;
            }
            this.tilt = (int)(this.tilt - this.keyHoldFrames * this.tiltRate);
            this.pitchAngle = (1024 - this.tilt);
          }
        }
        else if ( this.pitchOffset < 55 ) {
          this.pitchOffset += 3;
          this.pitchAngle += this.keyHoldFrames;
        }
        if ( this.screenState == 3 ) {
          snapToNearestZone( this.yawAngle, this.pitchAngle );
        }
      }
      if ( (this.keyStates & LEFT_PRESSED) != 0 )
      {
        // Left adds the step. The wrap tests > 4096, so yaw can rest at exactly 4096. For example,
        // yaw 4090 with a step of 10 becomes 4100 and then 4.
        this.yaw += this.keyHoldFrames;
        if ( this.yaw > 4096) {
          this.yaw -= 4096;
        }
        // For yaw in 0..4096 this yields 0..4096; for example, yaw 4 gives 4092.
        this.yawAngle = (4096 - this.yaw);
        if ( this.yawAngle < 0) {
          this.yawAngle += 4096;
        }
        // The globe screen follows the band under the camera, and the pointer screen follows the
        // nearest city.
        if (this.screenState == 1) {
          selectZoneByYaw();
        } else if ( this.screenState == 3 ) {
          snapToNearestZone( this.yawAngle, this.pitchAngle );
        }
      }
      if ( (this.keyStates & RIGHT_PRESSED) != 0 )
      {
        // Right subtracts the step and wraps below 0. yaw can rest at 0, which gives yawAngle
        // 4096.
        this.yaw -= this.keyHoldFrames;
        if ( this.yaw < 0) {
          this.yaw += 4096;
        }
        this.yawAngle = (4096 - this.yaw);
        if ( this.yawAngle > 4096) {
          this.yawAngle -= 4096;
        }
        if ( this.screenState == 1) {
          selectZoneByYaw();
        } else if ( this.screenState == 3 ) {
          snapToNearestZone( this.yawAngle, this.pitchAngle );
        }
      }
    }
    // The cap also applies while no key is held, since 0 equal to 0 counts as unchanged and would
    // otherwise keep growing.
    if ( this.keyHoldFrames > 35) {
      this.keyHoldFrames = 35;
    }
    // Handles a screen change. rebuildTextures tints only on screens 1, 4, 5 and 8, so moving to
    // the list or pointer restores the plain globe. The band and nearest city are then recomputed,
    // and the list cursor starts on that city.
    if ( this.pendingRedraw ) {
      rebuildTextures();
      selectZoneByYaw();
      snapToNearestZone( this.yawAngle, this.pitchAngle );
      this.selectedIndex = this.nearestIndex;
      this.pendingRedraw = false;
    }
    if ( this.firstFrame )
    {
      if ( this.screenState == 1) {
        selectZoneByYaw();
      } else {
        rebuildTextures();
      }
      this.firstFrame = false;
    }
    // repaint only queues a paint; paint runs later on the UI thread.
    repaint();
  }

  /**
   * Applies a new language. It refreshes the city list, snaps again, rebuilds the labelled menus,
   * recreates every labelled command, then installs the commands for the screen that follows.
   */
  public void reloadStrings(WorldClockData strings)
  {
    this.strings = strings;
    // zones is read again and nearestIndex is recomputed against it before the labels change.
    this.zones = this.zoneCatalog.cities;
    if (this.zones != null) {
      this.zoneCount = this.zones.size();
    }
    snapToNearestZone( this.yawAngle, this.pitchAngle );
    // menuCount and optionCount are not recomputed, so these lists must keep five and four items.
    this.menuItems.removeAllElements();
    this.menuItems.addElement( this.strings.setFavouriteLabel );
    this.menuItems.addElement( this.strings.goToFavouriteLabel );
    this.menuItems.addElement( this.strings.settingsLabel );
    this.menuItems.addElement( this.strings.generalInfoLabel );
    this.menuItems.addElement( this.strings.exitLabel );
    this.optionItems.removeAllElements();
    this.optionItems.addElement( this.strings.timeFormatLabel );
    this.optionItems.addElement( this.strings.dstSettingsTitle );
    this.optionItems.addElement( this.strings.resetDstLabel );
    this.optionItems.addElement( this.strings.languageLabel );
    // The old instances are removed first, because once the fields are replaced they can no longer
    // be named for removal.
    removeCommand( this.nextCommand );
    removeCommand( this.backCommand );
    removeCommand( this.settingsCommand );
    removeCommand( this.selectCommand );
    removeCommand( this.yesCommand );
    removeCommand( this.noCommand );
    this.nextCommand = new Command( this.strings.viewLabel, 1, 1);
    this.backCommand = new Command( this.strings.backLabel, 2, 2);
    this.settingsCommand = new Command( this.strings.menuLabel, 1, 1);
    this.selectCommand = new Command( this.strings.selectLabel, 1, 1);
    this.yesCommand = new Command( this.strings.yesLabel, 1, 1);
    this.noCommand = new Command( this.strings.noLabel, 1, 1);
    // Leaves first-run setup: it swaps in view and menu, shows the globe, and sets previousScreen
    // to 4 so paint plays the blue figure's closing action. The back command that applyLanguage
    // issues next finds screen 1 and does nothing.
    if ( this.setupMode ) {
      removeCommand( this.exitCommand );
      removeCommand( this.selectCommand );
      addCommand( this.nextCommand );
      addCommand( this.settingsCommand );
      this.languageIndex = 0;
      this.screenState = 1;
      this.previousScreen = 4;
      selectZoneByYaw();
      this.setupMode = false;
    } else {
      // Normal case: the language screen keeps back and select, and the back command from
      // applyLanguage returns to the options list.
      addCommand( this.selectCommand );
      addCommand( this.backCommand );
    }
    setCommandListener( this );
  }

  /**
   * Draws one frame in order: background, globe, optional cities and radar, the animated menu or
   * list figure, then the text layer for screenState.
   */
  public void paint(Graphics graphics)
  {
    graphics.setColor( this.backgroundColor );
    graphics.setFont( this.titleFont );
    graphics.fillRect( 0, 0, this.canvasWidth, this.canvasHeight );
    // rotX is overwritten with the product in the next step, so both rotations are set fresh on
    // every paint. The result is view times (X rotation times Y rotation).
    this.rotX.setRotationX( this.tilt );
    this.rotY.setRotationY( this.yaw );
    this.rotCombined.mul( this.rotX, this.rotY );
    this.rotX.mul( this.viewTransform, this.rotCombined );
    this.mapLayout.setAffineTrans( this.rotX );
    this.mapLayout.setScale( this.zoomLevel, this.zoomLevel );
    // Figure animation: opening the menu plays blue action 1 and entering the list plays green
    // action 1. After either is left, blue action 2 or green action 2 plays. Each paint adds the
    // action's frame count divided by frameDelay until the count reaches 750000.
    if ( this.screenState == 4)
    {
      if ( this.spinFrames < 750000) {
        this.spinFrames += this.actBlue1.getNumFrames( 0) / this.frameDelay;
        this.figBlue.setPosture( this.actBlue1, 0, this.spinFrames );
      }
    }
    else if ( this.screenState == 2 )
    {
      if ( this.spinFramesAlt < 750000 ) {
        this.spinFramesAlt += this.actGreen1.getNumFrames( 0) / this.frameDelay;
        this.figGreen.setPosture( this.actGreen1, 0, this.spinFramesAlt );
      }
    }
    else if ( this.previousScreen == 4)
    {
      // During setup the blue figure is held at its current pose instead of advancing.
      if ( this.setupMode ) {
        this.figBlue.setPosture( this.actBlue2, 0, this.spinFrames );
      }
      else if ( this.spinFrames < 750000) {
        this.spinFrames += this.actBlue2.getNumFrames( 0) / this.frameDelay;
        this.figBlue.setPosture( this.actBlue2, 0, this.spinFrames );
      }
    }
    else if ( (this.previousScreen == 2) && (this.spinFramesAlt < 750000) ) {
      this.spinFramesAlt += this.actGreen2.getNumFrames( 0) / this.frameDelay;
      this.figGreen.setPosture( this.actGreen2, 0, this.spinFramesAlt );
    }
    try
    {
      // bind and release bracket all 3D drawing on this Graphics. release sits in finally, so the
      // Graphics is released even when a render call throws, and such exceptions are dropped.
      this.renderer.bind( graphics);
      this.renderer.renderFigure( this.figSphereWest, 0, 0, this.mapLayout, this.lighting );
      this.renderer.renderFigure( this.figSphereEast, 0, 0, this.mapLayout, this.lighting );
      this.renderer.flush();
      // Cities and the radar appear on the list and pointer screens, and in the menu when it was
      // opened from either of them.
      if ( ( this.screenState == 2 ) || ( this.screenState == 3 )
          || ( ( this.screenState == 4 ) && ( this.previousScreen == 2 ) )
          || ( ( this.screenState == 4 ) && ( this.previousScreen == 3 ) ) )
      {
        // The bound is read from the city at nearestIndex, so zones must be non-empty on these
        // screens.
        if ( this.radarFrames < (2 * ( (CityEntry) this.zones.elementAt( this.nearestIndex ) ).posZ * 65536 + 40000) ) {
          this.radarFrames += 6000;
          this.figRadar.setPosture( this.actRadar, 0, this.radarFrames );
        }
        this.renderer.renderFigure( this.figCities, 0, 0, this.mapLayout, this.lighting );
        this.renderer.renderFigure( this.figRadar, 0, 0, this.mapLayout, this.lighting );
        this.renderer.flush();
      }
      // The blue figure shows on the menu, its sub-screens and after the menu closes, except once
      // its closing pose has passed 750000. The green figure shows on the list and after leaving
      // it.
      if ( ( this.screenState == 4 ) || ( this.screenState == 5 ) || ( this.screenState == 6 ) || ( this.screenState == 7 )
          || ( this.screenState == 8 ) || ( this.screenState == 9 ) || ( this.screenState == 10 ) || ( ( this.previousScreen == 4 ) && ( this.screenState != 2 ) ) ) {
        if (( this.previousScreen != 4) || (this.spinFrames <= 750000)) {
          this.renderer.renderFigure( this.figBlue, 0, 0, this.listLayout, this.lighting );
        }
      } else if ( ( this.screenState == 2 ) || ( ( this.previousScreen == 2 ) && ( this.screenState != 4 ) ) ) {
        this.renderer.renderFigure( this.figGreen, 0, 0, this.listLayout, this.lighting );
      } else if ( ( this.screenState == 2 ) && ( this.previousScreen == 4 ) ) {
        this.renderer.renderFigure( this.figBlue, 0, 0, this.listLayout, this.lighting );
        this.renderer.renderFigure( this.figGreen, 0, 0, this.listLayout, this.lighting );
      }
      this.renderer.flush();
    }
    catch (Exception e) {}finally
    {
      this.renderer.release( graphics);
    }
    // One text layer per screen; screens 2 and 4 hold theirs back until frameCounter reaches
    // frameDelay.
    if ( this.screenState == 1) {
      drawClock(graphics);
    } else if ( this.screenState == 2 ) {
      drawTimeInfo(graphics);
      if ( this.frameCounter == this.frameDelay) {
        drawZoneList(graphics);
      } else {
        this.frameCounter += 1;
      }
      // Each list paint turns the camera onto the highlighted city, so the list cursor keys turn
      // the globe.
      snapToCurrentZone();
    } else if ( this.screenState == 3 ) {
      drawTimeInfo(graphics);
      drawPointer(graphics);
    } else if ( this.screenState == 4 ) {
      if ( this.frameCounter == this.frameDelay) {
        drawMenu(graphics);
      } else {
        this.frameCounter += 1;
      }
    } else if ( this.screenState == 5 ) {
      drawOptionList( graphics);
    } else if ( this.screenState == 6 ) {
      drawHelp( graphics);
    } else if ( this.screenState == 7 ) {
      drawResetWarning( graphics);
    } else if ( this.screenState == 8 ) {
      drawDstSettings( graphics);
    } else if ( this.screenState == 9 ) {
      drawToggles( graphics);
    } else if ( this.screenState == 10 ) {
      drawLanguageList( graphics);
    }
  }

  /**
   * Reads the two globe bitmaps and their two masks into fixed-size arrays. readFully fills each
   * array completely or throws EOFException when a resource is shorter; bytes past the array
   * length are left unread.
   */
  private void loadBitmaps()
    throws IOException
  {
    InputStream westStreamIn = getClass().getResourceAsStream( "/h2globe1.bmp" );
    DataInputStream westStream = new DataInputStream( westStreamIn );
    westStream.readFully( this.dayMaps[0] );
    westStream.close();
    System.gc();
    InputStream eastStreamIn = getClass().getResourceAsStream( "/h2globe2.bmp" );
    DataInputStream eastStream = new DataInputStream( eastStreamIn );
    eastStream.readFully( this.dayMaps[1] );
    eastStream.close();
    System.gc();
    InputStream maskStreamIn = getClass().getResourceAsStream( "/mask1.bmp" );
    DataInputStream maskStream = new DataInputStream( maskStreamIn );
    maskStream.readFully( this.maskMaps[0] );
    maskStream.close();
    System.gc();
    InputStream maskStreamIn2 = getClass().getResourceAsStream( "/mask2.bmp" );
    DataInputStream maskStream2 = new DataInputStream( maskStreamIn2 );
    maskStream2.readFully( this.maskMaps[1] );
    maskStream2.close();
    System.gc();
  }

  /**
   * Loads the globe halves, the city markers and the three animated figures. The blue and green
   * figures get two actions each, which paint plays as opening and closing animations.
   */
  private void loadFigures()
    throws IOException
  {
    this.figSphereWest = new Figure("/041220_hSphereWest.mbac" );
    this.figSphereEast = new Figure("/041220_hSphereEast.mbac" );
    this.figCities = new Figure("/041220_cities.mbac" );
    System.gc();
    this.figRadar = new Figure("/041221_yellowRadar.mbac" );
    this.actRadar = new ActionTable("/041221_yellowRadar.mtra" );
    this.figBlue = new Figure("/blue20NR.mbac" );
    this.actBlue1 = new ActionTable("/blue20NR_1.mtra" );
    this.actBlue2 = new ActionTable("/blue20NR_2.mtra" );
    this.figGreen = new Figure("/green20NR.mbac" );
    this.actGreen1 = new ActionTable("/green20NR_1.mtra" );
    this.actGreen2 = new ActionTable("/green20NR_2.mtra" );
  }

  // Picks the band under the current yaw and re-tints the globe when it changes.
  private void selectZoneByYaw()
  {
    // For example, yaw 2048 gives 2118, which falls in row 11 (2048..2219). A sum of 4096 or more,
    // from yaw 4026 or above, matches no row and leaves zoneIndex unchanged.
    int angle = this.yaw + 70;
    for (int band = 0; band < yawBands.length; band++) {
      if ( ( angle >= yawBands[band][0] ) && ( angle < yawBands[band][1] ) ) {
        // The rows do not overlap, so at most one matches; an unchanged band skips the rebuild.
        if ( this.zoneIndex == band ) {
          continue;
        }
        this.zoneIndex = band;
        rebuildTextures();
      }
    }
  }

  // Re-tints the pixels of the current band's zones in both globe textures;
  // pixel data starts after the 1078-byte header of the 8-bit bitmaps.
  private void rebuildTextures()
  {
    // Bounds are in half-columns, and the loop scans columns latStart * 2 through latEnd * 2
    // inclusive. For example, row 9 (100, 113) scans columns 200..226.
    this.latStart = bandTable[this.zoneIndex][0];
    this.latEnd = bandTable[this.zoneIndex][1];
    this.rowStart = true;
    this.rowDirty = false;
    System.arraycopy( this.dayMaps[0], 0, this.dayMapBuffers[0], 0, this.dayMaps[0].length );
    System.arraycopy( this.dayMaps[1], 0, this.dayMapBuffers[1], 0, this.dayMaps[1].length );
    System.gc();
    // The tint pass runs only on the globe, menu, options and DST screens; on other screens the
    // textures come from the plain copies.
    if ( ( this.screenState == 1 ) || ( this.screenState == 4 ) || ( this.screenState == 5 ) || ( this.screenState == 8 ) ) {
      this.activeZone = this.zoneCatalog.getTimeMap( this.zoneIndex );
      // One timestamp serves every DST check in the pass, so all pixels agree.
      this.nowMillis = System.currentTimeMillis();
      this.nowDate.setTime( this.nowMillis );
      int column = this.latStart * 2;
      // Rows 0..254 are visited; row 255 is not.
      for (int row = 0; row < 255; row++) {
        while ( column <= this.latEnd * 2 ) {
          if ( column < 256 ) {
            this.mapHalf = 0;
          } else {
            this.mapHalf = 1;
          }
          // Offset of pixel (column, row) past the header. For example, column 200, row 10 gives
          // 200 + 2560 + 1078 = 3838.
          this.pixelIndex = ( column + row * 256 + 1078);
          this.pixelValue = this.dayMapBuffers[this.mapHalf][this.pixelIndex];
          // Bytes are signed: -1 becomes 255 and is clamped to 254, and -2 becomes 254. Table
          // indexes therefore run 0..254, and each table needs at least 255 entries.
          if (this.pixelValue < 0) {
            this.pixelValue = 256 + this.pixelValue;
            if (this.pixelValue >= 255) {
              this.pixelValue = 254;
            }
          }
          // Column 2 of the band row: only the value 42 can take the DST tint, from activeZone;
          // any other value uses lightTableA.
          if ( this.maskMaps[this.mapHalf][this.pixelIndex] == bandTable[this.zoneIndex][2]) {
            if ( (this.maskMaps[this.mapHalf][this.pixelIndex] == 42) && (this.activeZone.isDstAt( this.nowDate )) ) {
              this.dayMapBuffers[this.mapHalf][this.pixelIndex] = lightTableB[this.pixelValue];
            } else {
              this.dayMapBuffers[this.mapHalf][this.pixelIndex] = lightTableA[this.pixelValue];
            }
            // The first tinted pixel of a run also shades the pixel to its left.
            if (this.rowStart) {
              this.dayMapBuffers[this.mapHalf][(this.pixelIndex - 1)] = shadeTable[this.pixelValue];
              this.rowStart = false;
            }
            this.rowDirty = true;
          } else {
            // Column 3 follows activeZone's DST state.
            if ( this.maskMaps[this.mapHalf][this.pixelIndex] == bandTable[this.zoneIndex][3]) {
              if ( this.activeZone.isDstAt( this.nowDate )) {
                this.dayMapBuffers[this.mapHalf][this.pixelIndex] = lightTableB[this.pixelValue];
              } else {
                this.dayMapBuffers[this.mapHalf][this.pixelIndex] = lightTableA[this.pixelValue];
              }
              if (this.rowStart) {
                this.dayMapBuffers[this.mapHalf][(this.pixelIndex - 1)] = shadeTable[this.pixelValue];
                this.rowStart = false;
              }
              this.rowDirty = true;
            } else {
              // Column 4 follows the next map in the chain, so a band with a value here needs
              // activeZone.nextTimeMap.
              if ( this.maskMaps[this.mapHalf][this.pixelIndex] == bandTable[this.zoneIndex][4]) {
                if ( this.activeZone.nextTimeMap.isDstAt( this.nowDate )) {
                  this.dayMapBuffers[this.mapHalf][this.pixelIndex] = lightTableB[this.pixelValue];
                } else {
                  this.dayMapBuffers[this.mapHalf][this.pixelIndex] = lightTableA[this.pixelValue];
                }
                if (this.rowStart) {
                  this.dayMapBuffers[this.mapHalf][(this.pixelIndex - 1)] = shadeTable[this.pixelValue];
                  this.rowStart = false;
                }
                this.rowDirty = true;
              } else {
                // Column 5 follows the map two steps along the chain.
                if ( this.maskMaps[this.mapHalf][this.pixelIndex] == bandTable[this.zoneIndex][5]) {
                  if ( this.activeZone.nextTimeMap.nextTimeMap.isDstAt( this.nowDate )) {
                    this.dayMapBuffers[this.mapHalf][this.pixelIndex] = lightTableB[this.pixelValue];
                  } else {
                    this.dayMapBuffers[this.mapHalf][this.pixelIndex] = lightTableA[this.pixelValue];
                  }
                  if (this.rowStart) {
                    this.dayMapBuffers[this.mapHalf][(this.pixelIndex - 1)] = shadeTable[this.pixelValue];
                    this.rowStart = false;
                  }
                  this.rowDirty = true;
                } else {
                  // Column 6 takes the DST tint from activeZone. Otherwise, maps with nameIndex 15
                  // or 18 get the fixed byte -7 and all others get lightTableA.
                  if ( this.maskMaps[this.mapHalf][this.pixelIndex] == bandTable[this.zoneIndex][6]) {
                    if ( this.activeZone.isDstAt( this.nowDate )) {
                      this.dayMapBuffers[this.mapHalf][this.pixelIndex] = lightTableB[this.pixelValue];
                    } else {
                      if ( (this.activeZone.nameIndex == 15) || (this.activeZone.nameIndex == 18) ) {
                        this.dayMapBuffers[this.mapHalf][this.pixelIndex] = -7;
                      }else {
                        this.dayMapBuffers[this.mapHalf][this.pixelIndex] = lightTableA[this.pixelValue];
                      }
                    }
                    if (this.rowStart) {
                      this.dayMapBuffers[this.mapHalf][(this.pixelIndex - 1)] = shadeTable[this.pixelValue];
                      this.rowStart = false;
                    }
                    this.rowDirty = true;
                  } else if (this.rowDirty) {
                    // The first non-matching pixel after a run is overwritten with its shade and
                    // re-arms rowStart, so each run is outlined on both sides.
                    if ( !this.rowStart) {
                      this.rowStart = true;
                    }
                    this.dayMapBuffers[this.mapHalf][this.pixelIndex] = shadeTable[this.pixelValue];
                    this.rowDirty = false;
                  }
                }
              }
            }
          }
          column++;
          // Rows 0 and 26 span both edges of the map. Row 0 scans columns 0..35 and then jumps to
          // 500..510; row 26 scans 0..11 and then 448..510, skipping the middle.
          if ( (this.zoneIndex == 0) && (column == 36) ) {
            column = 500;
          }
          if ( (this.zoneIndex == 26) && (column == 12) ) {
            column = 448;
          }
        }
        // Each row restarts at the band's first column with its run state cleared.
        column = this.latStart * 2;
        this.rowStart = true;
        this.rowDirty = false;
      }
    }
    // New Texture objects are built from the buffers on every rebuild; true marks them as model
    // textures.
    Texture textureA = new Texture(this.dayMapBuffers[0], true);
    Texture textureB = new Texture(this.dayMapBuffers[1], true);
    this.figSphereWest.setTexture( textureA );
    this.figSphereEast.setTexture( textureB );
  }

  /**
   * Builds the shared lighting effect: one directional light plus ambient light, normal shading,
   * transparency on and no sphere-map texture. Every renderFigure call uses it.
   */
  private void createLight()
    throws IOException
  {
    Light light = new Light( new Vector3D( 2, 3, 7), 3276, 819);
    this.lighting = new Effect3D( light, Effect3D.NORMAL_SHADING, true, null);
  }

  /**
   * Finds the city closest to a target angle pair and makes it the selection when the result
   * changes.
   */
  private void snapToNearestZone(int targetYaw, int targetPitch)
  {
    this.previousIndex = this.nearestIndex;
    // Distances are plain, not squared. A city counts only if strictly
    // nearer than 10000, and ties keep the lower index.
    this.bestDistance = 10000;
    for (int idx = 0; idx < this.zones.size(); idx++) {
      // The yaw difference wraps around the turn. For example, target 100 and posX 4000 give 3900,
      // and |3900 - 4096| = 196, so dLon is 196; with dLat 30 the distance is (int) sqrt(39316) =
      // 198.
      int absYaw = Math.abs( targetYaw - ( (CityEntry) this.zones.elementAt( idx ) ).posX );
      this.dLon = Math.min( absYaw, Math.abs( absYaw - 4096) );
      this.dLat = Math.abs( targetPitch - ( (CityEntry) this.zones.elementAt( idx ) ).posY );
      this.distance = (int)Math.sqrt( this.dLon * this.dLon + this.dLat * this.dLat );
      if (this.distance < this.bestDistance) {
        this.bestDistance = this.distance;
        this.nearestIndex = idx;
      }
    }
    // Only a new nearest city restarts the radar and moves the list cursor. With no city under
    // 10000, or an empty list, nearestIndex and selectedIndex keep their values.
    if (this.previousIndex != this.nearestIndex) {
      this.radarFrames = ( 2 * ( (CityEntry) this.zones.elementAt( this.nearestIndex ) ).posZ * 65536);
      this.selectedIndex = this.nearestIndex;
    }
  }

  /**
   * Points the camera at the highlighted city, inverting yawAngle = 4096 - yaw and pitchAngle =
   * 1024 - tilt. For example, posX 1000 and posY 900 give yaw 3096 and tilt 124.
   */
  private void snapToCurrentZone()
  {
    this.yawAngle = ( (CityEntry) this.zones.elementAt( this.selectedIndex ) ).posX;
    this.pitchAngle = ( (CityEntry) this.zones.elementAt( this.selectedIndex ) ).posY;
    this.yaw = (4096 - this.yawAngle);
    this.tilt = (1024 - this.pitchAngle);
    // The target is the city itself, so it is found at distance 0 unless a lower index shares its
    // position.
    snapToNearestZone( this.yawAngle, this.pitchAngle);
  }

  /**
   * The snapshot layout is the one confirmMenu writes. [0] is the screen (0 means nothing saved),
   * followed by yaw and tilt for screen 1 or the city's nameIndex for screen 3. A favourite saved
   * from the zone list (2) comes back as screen 3.
   */
  public void restoreSnapshot()
  {
    // Expects at least three entries; a 0 in [0] leaves everything unchanged.
    int[] snapshot = this.zoneCatalog.getFavouriteParts();
    if ( snapshot[0] != 0 )
    {
      this.screenState = snapshot[0];
      if ( this.screenState == 1) {
        this.yaw = snapshot[1];
        this.tilt = snapshot[2];
        this.yawAngle = (4096 - this.yaw);
        this.pitchAngle = (1024 - this.tilt);
        selectZoneByYaw();
        rebuildTextures();
      }
      else if ( this.screenState == 3 ) {
        // The favourite names its city by nameIndex, so it is looked up in the list as sorted now:
        // its old place in the list was lost when a language change re-sorted it.
        for (int idx = 0; idx < this.zones.size(); idx++) {
          // There is no break, so if several entries share the nameIndex the last one wins; with
          // no match, selectedIndex keeps its value.
          if ( ( (CityEntry) this.zones.elementAt( idx ) ).nameIndex == snapshot[1] ) {
            this.selectedIndex = idx;
          }
        }
        snapToCurrentZone();
        rebuildTextures();
      }
    }
  }

  /**
   * Sets the starting view and both layouts; the constructor calls it after viewTransform exists.
   */
  void initCamera()
  {
    int halfW = this.canvasWidth >> 1;
    int halfH = this.canvasHeight >> 1;
    // Half a turn of yaw. tilt still holds 0 here, so pitchAngle becomes 1024.
    this.yaw = 2048;
    this.yawAngle = 2048;
    this.pitchAngle = (1024 - this.tilt);
    // Lies inside the 580..830 range that the C and D keys reach.
    this.zoomLevel = 630;
    this.mapLayout = new FigureLayout();
    this.mapLayout.setCenter( halfW, halfH );
    this.mapLayout.setScale( this.zoomLevel, this.zoomLevel );
    this.listLayout = new FigureLayout();
    this.listLayout.setCenter( halfW, halfH );
    this.listLayout.setScale( this.zoomLevel, this.zoomLevel );
    this.mapRotX.setRotationX( 0 );
    this.mapRotY.setRotationY( 0 );
    this.mapCombined.mul( this.mapRotX, this.mapRotY );
    this.mapRotX.mul( this.viewTransform, this.mapCombined );
    this.listLayout.setAffineTrans( this.mapRotX );
    // Replaces the zoom scale set above, fixing the figures at 550 by 500.
    this.listLayout.setScale(550, 500);
  }

  /**
   * Lists the available languages from row 3 down. A filled circle marks the language in use, and
   * bold text in angle brackets marks the cursor.
   */
  private void drawLanguageList( Graphics graphics)
  {
    int top = this.canvasHeight / 2 - 75;
    int left = this.canvasWidth / 2 - 50;
    int iconTop = top + 4;
    // The locale names are loaded again on every paint of this screen.
    this.clock.loadLocaleNames();
    graphics.setFont( this.smallFont );
    graphics.setColor( this.textColor );
    // Anchor 16 | 1 is TOP | HCENTER; 32 | 8, used for the clock labels, is BOTTOM | RIGHT.
    graphics.drawString( this.strings.languageLabel, this.canvasWidth / 2, 1 * this.lineHeight + top + 7, 16 | 1);
    graphics.drawLine( this.canvasWidth / 2 - 50, 2 * this.lineHeight + top + 10, this.canvasWidth / 2 + 46, 2 * this.lineHeight + top + 10);
    for (int langIndex = 0; langIndex < this.clock.localeDisplayNames.size(); langIndex++) {
      String name = (String)this.clock.localeDisplayNames.elementAt( langIndex );
      if ( this.clock.getLocaleIndex() == langIndex ) {
        this.iconOne = this.filledImage;
      } else {
        this.iconOne = this.ringImage;
      }
      if ( this.languageIndex == langIndex ) {
        graphics.setColor( this.selectedTextColor );
        graphics.setFont( this.boldFont );
        graphics.drawImage( this.iconOne, left, iconTop + this.lineHeight * ( 3 + langIndex) -3, 16 | 1);
        graphics.drawString( "< " + name + " >", this.canvasWidth / 2 -1, ( 3 + langIndex) * this.lineHeight - 1 + top -3, 16 | 1);
      } else {
        graphics.setFont( this.smallFont );
        graphics.setColor( this.textColor );
        graphics.drawImage( this.iconOne, left, iconTop + this.lineHeight * ( 3 + langIndex) -3, 16 | 1);
        graphics.drawString( name, this.canvasWidth / 2, ( 3 + langIndex) * this.lineHeight + top -3, 16 | 1);
      }
    }
    graphics.setColor( this.textColor );
    graphics.drawLine( this.canvasWidth / 2 - 50, 8 * this.lineHeight + top, this.canvasWidth / 2 + 46, 8 * this.lineHeight + top);
  }

  /**
   * Shows automatic, on and off for one zone: the band's current time map when reached from the
   * globe, otherwise selectedZone. The filled circle marks the current mode: forced DST as on,
   * disabled as off, and neither as automatic.
   */
  private void drawDstSettings( Graphics graphics)
  {
    int top = this.canvasHeight / 2 - 65;
    int left = this.canvasWidth / 2 - 50;
    int iconTop = top + 4;
    String cityName;
    if ( this.previousScreen == 1) {
      if ( this.zoneDirty ) {
        this.currentZone = this.zoneCatalog.getTimeMap( this.zoneIndex );
        this.zoneDirty = false;
      }
      cityName = this.currentZone.name;
      if ( this.currentZone.isForcedDst() ) {
        this.iconOne = this.filledImage;
        this.iconTwo = this.ringImage;
        this.iconThree = this.ringImage;
      }
      else if ( this.currentZone.isDstDisabled() ) {
        this.iconOne = this.ringImage;
        this.iconTwo = this.filledImage;
        this.iconThree = this.ringImage;
      } else {
        this.iconOne = this.ringImage;
        this.iconTwo = this.ringImage;
        this.iconThree = this.filledImage;
      }
    } else {
      cityName = this.selectedZone.name;
      if ( this.selectedZone.isForcedDst() ) {
        this.iconOne = this.filledImage;
        this.iconTwo = this.ringImage;
        this.iconThree = this.ringImage;
      }
      else if ( this.selectedZone.isDstDisabled() ) {
        this.iconOne = this.ringImage;
        this.iconTwo = this.filledImage;
        this.iconThree = this.ringImage;
      } else {
        this.iconOne = this.ringImage;
        this.iconTwo = this.ringImage;
        this.iconThree = this.filledImage;
      }
    }
    graphics.setFont( this.smallFont );
    graphics.setColor( this.textColor );
    graphics.drawString( cityName, this.canvasWidth / 2, 1 * this.lineHeight + top + 5, 16 | 1);
    graphics.drawLine( this.canvasWidth / 2 - 50, 2 * this.lineHeight + top + 10, this.canvasWidth / 2 + 46, 2 * this.lineHeight + top + 10);
    // optionSub % 3 picks the highlighted row, so the same row lights up in each of the three map
    // groups.
    if ( ( this.optionSub == 0 ) || ( this.optionSub == 3 ) || ( this.optionSub == 6 ) ) {
      graphics.setColor( this.selectedTextColor );
      graphics.setFont( this.boldFont );
      graphics.drawImage( this.iconThree, left, iconTop + this.lineHeight * 3, 16 | 1);
      graphics.drawString( "< " + this.strings.automaticLabel + " >", this.canvasWidth / 2 - 1, 3 * this.lineHeight - 1 + top, 16 | 1);
    } else {
      graphics.setFont( this.smallFont );
      graphics.setColor( this.textColor );
      graphics.drawImage( this.iconThree, left, iconTop + this.lineHeight * 3, 16 | 1);
      graphics.drawString( this.strings.automaticLabel, this.canvasWidth / 2, 3 * this.lineHeight + top, 16 | 1);
    }
    if ( ( this.optionSub == 1 ) || ( this.optionSub == 4 ) || ( this.optionSub == 7 ) ) {
      graphics.drawImage( this.iconOne, left, iconTop + this.lineHeight * 4, 16 | 1);
      graphics.setColor( this.selectedTextColor );
      graphics.setFont( this.boldFont );
      graphics.drawString( "< " + this.strings.onLabel + " >", this.canvasWidth / 2 - 1, 4 * this.lineHeight - 1 + top, 16 | 1);
    } else {
      graphics.setFont( this.smallFont );
      graphics.setColor( this.textColor );
      graphics.drawImage( this.iconOne, left, iconTop + this.lineHeight * 4, 16 | 1);
      graphics.drawString( this.strings.onLabel, this.canvasWidth / 2, 4 * this.lineHeight + top, 16 | 1);
    }
    if ( ( this.optionSub == 2 ) || ( this.optionSub == 5 ) || ( this.optionSub == 8 ) ) {
      graphics.setColor( this.selectedTextColor );
      graphics.setFont( this.boldFont );
      graphics.drawImage( this.iconTwo, left, iconTop + this.lineHeight * 5, 16 | 1);
      graphics.drawString( "< " + this.strings.offLabel + " >", this.canvasWidth / 2 - 1, 5 * this.lineHeight - 1 + top, 16 | 1);
    } else {
      graphics.setFont( this.smallFont );
      graphics.setColor( this.textColor );
      graphics.drawImage( this.iconTwo, left, iconTop + this.lineHeight * 5, 16 | 1);
      graphics.drawString( this.strings.offLabel, this.canvasWidth / 2, 5 * this.lineHeight + top, 16 | 1);
    }
    graphics.setColor( this.textColor );
    graphics.drawLine( this.canvasWidth / 2 - 50, 6 * this.lineHeight + top + 10, this.canvasWidth / 2 + 46, 6 * this.lineHeight + top + 10);
    // From the globe only, a down arrow appears when another map follows in the chain, and an up
    // arrow once the cursor is past the first map.
    if ( this.previousScreen == 1) {
      if ( this.currentZone.nextTimeMap != null ) {
        graphics.setColor( this.selectedTextColor );
        graphics.fillTriangle( this.canvasWidth / 2 - 5, this.canvasHeight / 2 + 54, this.canvasWidth / 2 + 5, this.canvasHeight / 2 + 54, this.canvasWidth / 2, this.canvasHeight / 2 + 59);
      }
      if ( this.optionSub > 2) {
        graphics.setColor( this.selectedTextColor );
        graphics.fillTriangle( this.canvasWidth / 2 - 5, this.canvasHeight / 2 - 55, this.canvasWidth / 2 + 5, this.canvasHeight / 2 - 55, this.canvasWidth / 2, this.canvasHeight / 2 - 61);
      }
    }
  }

  /**
   * Shows the 12-hour and 24-hour rows, circling the active format and bracketing the cursor.
   */
  private void drawToggles(Graphics graphics)
  {
    int top = this.canvasHeight / 2 - 52;
    int left = this.canvasWidth / 2 - 50;
    int iconTop = top + 4;
    String timeFormatText = this.strings.timeFormatLabel;
    // strings.twelveHourClock true means the 12-hour entry is the chosen one; toggleDisplayMode writes
    // it that way.
    if ( this.strings.twelveHourClock ) {
      this.iconOne = this.filledImage;
      this.iconTwo = this.ringImage;
    } else {
      this.iconOne = this.ringImage;
      this.iconTwo = this.filledImage;
    }
    graphics.setFont( this.smallFont );
    graphics.setColor( this.textColor );
    graphics.drawString( timeFormatText, this.canvasWidth / 2, 1 * this.lineHeight + top, 16 | 1);
    graphics.drawLine( this.canvasWidth / 2 - 50, 2 * this.lineHeight + top + 10, this.canvasWidth / 2 + 46, 2 * this.lineHeight + top + 10);
    if ( this.toggleIndex == 0) {
      graphics.drawImage( this.iconOne, left, iconTop + this.lineHeight * 3, 16 | 1);
      graphics.setColor( this.selectedTextColor );
      graphics.setFont( this.boldFont );
      graphics.drawString( "< " + this.strings.hour12Label + " >", this.canvasWidth / 2 - 1, 3 * this.lineHeight - 1 + top, 16 | 1);
    } else {
      graphics.setFont( this.smallFont );
      graphics.setColor( this.textColor );
      graphics.drawImage( this.iconOne, left, iconTop + this.lineHeight * 3, 16 | 1);
      graphics.drawString( this.strings.hour12Label, this.canvasWidth / 2, 3 * this.lineHeight + top, 16 | 1);
    }
    if ( this.toggleIndex == 1) {
      graphics.setColor( this.selectedTextColor );
      graphics.setFont( this.boldFont );
      graphics.drawImage( this.iconTwo, left, iconTop + this.lineHeight * 4, 16 | 1);
      graphics.drawString( "< " + this.strings.hour24Label + " >", this.canvasWidth / 2 - 1, 4 * this.lineHeight - 1 + top, 16 | 1);
    } else {
      graphics.setFont( this.smallFont );
      graphics.setColor( this.textColor );
      graphics.drawImage( this.iconTwo, left, iconTop + this.lineHeight * 4, 16 | 1);
      graphics.drawString( this.strings.hour24Label, this.canvasWidth / 2, 4 * this.lineHeight + top, 16 | 1);
    }
    graphics.setColor( this.textColor );
    graphics.drawLine( this.canvasWidth / 2 - 50, 5 * this.lineHeight + top + 10, this.canvasWidth / 2 + 46, 5 * this.lineHeight + top + 10);
  }

  /**
   * Carries out a command for the current screen; commandAction and the key handlers both route
   * here.
   */
  public void handleCommand(Command command, Displayable displayable)
  {
    // backCommand backs out one level. The options list goes to the menu; help goes to the menu and
    // restores the select command it hid; the menu returns to the screen it was opened from. The
    // DST, format and language screens go to the options list with their cursors reset. On screens
    // 1, 2, 3 and 7 it does nothing.
    if ( command == this.backCommand )
    {
      if ( this.screenState == 5) {
        this.screenState = 4;
      } else if ( this.screenState == 6 ) {
        removeCommand( this.emptyCommand );
        addCommand( this.selectCommand);
        this.scrollOffset = 0;
        this.helpPage = 1;
        this.screenState = 4;
      } else if ( ( this.screenState != 8 ) && ( this.screenState != 9 ) && ( this.screenState != 10 ) ) {
        if ( this.screenState == 4) {
          // Returning with previousScreen 4 makes paint play the blue closing action from frame 0,
          // since the counters are reset below.
          this.releaseArmed = false;
          this.screenState = this.previousScreen;
          this.previousScreen = 4;
          removeCommand( this.backCommand );
          removeCommand( this.selectCommand );
          addCommand( this.nextCommand );
          addCommand( this.settingsCommand );
          this.spinFrames = 0;
          this.spinFramesAlt = 0;
          this.frameCounter = 0;
        }
      } else {
        // From screens 8, 9 and 10 the cursors reset, so the next visit starts at the top, and
        // zoneDirty makes the DST screen load the band's map again.
        this.screenState = 5;
        this.zoneDirty = true;
        this.optionSub = 0;
        this.toggleIndex = 0;
        this.languageIndex = 0;
      }
    }
    // Opening the menu records where it came from and resets the animation counters, so the
    // opening action starts at frame 0.
    if ( command == this.settingsCommand ) {
      this.previousScreen = this.screenState;
      removeCommand( this.settingsCommand );
      removeCommand( this.nextCommand );
      addCommand( this.backCommand );
      addCommand( this.selectCommand );
      this.spinFrames = 0;
      this.spinFramesAlt = 0;
      this.frameCounter = 0;
      this.screenState = 4;
    }
    if ( command == this.selectCommand ) {
      if ( this.screenState == 4) {
        confirmMenu();
      } else if ( this.screenState == 5 ) {
        openOption();
      } else if ( this.screenState == 8 ) {
        applySettings();
      } else if ( this.screenState == 9 ) {
        toggleDisplayMode();
      } else if ( this.screenState == 10 ) {
        applyLanguage();
      }
    }
    // View cycles globe, list, pointer and back to the globe, and always resets the counters and
    // requests a redraw.
    if ( command == this.nextCommand ) {
      this.spinFrames = 0;
      this.spinFramesAlt = 0;
      this.frameCounter = 0;
      if ( this.screenState == 1) {
        this.previousScreen = 1;
        this.screenState = 2;
        // On entering the list, the city nearest the current camera becomes the cursor when it
        // differs from the last result.
        snapToNearestZone( this.yawAngle, this.pitchAngle);
      } else if ( this.screenState == 2) {
        this.previousScreen = 2;
        this.screenState = 3;
      } else if ( this.screenState == 3) {
        this.previousScreen = 3;
        this.screenState = 1;
      }
      this.pendingRedraw = true;
    }
    // screenState is set to 5 before rebuildTextures, so the tint pass, which runs on screen 5,
    // shows the reset states.
    if ( command == this.yesCommand ) {
      removeCommand( this.yesCommand );
      removeCommand( this.noCommand );
      addCommand( this.backCommand );
      addCommand( this.selectCommand );
      this.zoneCatalog.resetStates();
      this.helpScroll = 0;
      this.screenState = 5;
      rebuildTextures();
    }
    // No leaves the states untouched and returns to the options list.
    if ( command == this.noCommand ) {
      removeCommand( this.yesCommand );
      removeCommand( this.noCommand );
      addCommand( this.backCommand );
      addCommand( this.selectCommand );
      this.helpScroll = 0;
      this.screenState = 5;
    }
    if ( command == this.exitCommand ) {
      this.clock.exit();
    }
  }

  /**
   * Passes on only commands for this canvas. The internal calls pass this, so they always go
   * through.
   */
  public void commandAction(Command command, Displayable displayable)
  {
    if (displayable == this) {
      handleCommand( command, displayable);
    }
  }

  /**
   * Draws a crosshair of four short arms around centerX and the canvas middle plus pitchOffset.
   * Each arm is a shadowColor line flanked by two lightLineColor lines, and each starts 2 pixels
   * from the centre.
   */
  public void drawPointer(Graphics graphics)
  {
    // Lies between canvasHeight / 2 - 45 and canvasHeight / 2 + 57, following the range of
    // pitchOffset.
    int centerY = this.canvasHeight / 2 + this.pitchOffset;
    this.latStart = this.centerX;
    this.lineStartY = (centerY - 2);
    this.latEnd = this.centerX;
    this.lineEndY = (centerY - 5);
    graphics.setColor( this.shadowColor );
    graphics.drawLine( this.latStart, this.lineStartY, this.latEnd, this.lineEndY );
    graphics.setColor( this.lightLineColor );
    graphics.drawLine( this.latStart - 1, this.lineStartY, this.latEnd - 1, this.lineEndY );
    graphics.drawLine( this.latStart + 1, this.lineStartY, this.latEnd + 1, this.lineEndY );
    this.latStart = this.centerX;
    this.lineStartY = (centerY + 5);
    this.latEnd = this.centerX;
    this.lineEndY = (centerY + 2);
    graphics.setColor( this.shadowColor );
    graphics.drawLine( this.latStart, this.lineStartY, this.latEnd, this.lineEndY );
    graphics.setColor( this.lightLineColor );
    graphics.drawLine( this.latStart - 1, this.lineStartY, this.latEnd - 1, this.lineEndY );
    graphics.drawLine( this.latStart + 1, this.lineStartY, this.latEnd + 1, this.lineEndY );
    this.latStart = (this.centerX + 2);
    this.lineStartY = centerY;
    this.latEnd = (this.centerX + 5);
    this.lineEndY = centerY;
    graphics.setColor( this.shadowColor );
    graphics.drawLine( this.latStart, this.lineStartY, this.latEnd, this.lineEndY );
    graphics.setColor( this.lightLineColor );
    graphics.drawLine( this.latStart, this.lineStartY - 1, this.latEnd, this.lineEndY - 1 );
    graphics.drawLine( this.latStart, this.lineStartY + 1, this.latEnd, this.lineEndY + 1 );
    this.latStart = (this.centerX - 5);
    this.lineStartY = centerY;
    this.latEnd = (this.centerX - 2);
    this.lineEndY = centerY;
    graphics.setColor( this.shadowColor );
    graphics.drawLine( this.latStart, this.lineStartY, this.latEnd, this.lineEndY );
    graphics.setColor( this.lightLineColor );
    graphics.drawLine( this.latStart, this.lineStartY - 1, this.latEnd, this.lineEndY - 1 );
    graphics.drawLine( this.latStart, this.lineStartY + 1, this.latEnd, this.lineEndY + 1 );
  }

  /**
   * Draws the band's local time at the bottom right, adds at most one line shifted by an hour for
   * DST, then the zone name above them.
   */
  public void drawClock(Graphics graphics)
  {
    this.offsetMillis = 0;
    this.labelRow = 1;
    this.nowMillis = System.currentTimeMillis();
    this.activeZone = this.zoneCatalog.getTimeMap( this.zoneIndex );
    this.nowDate.setTime( this.nowMillis );
    this.zoneFlags = this.activeZone.flags;
    this.zoneFlagPending = true;
    graphics.setColor( this.selectedTextColor );
    // This shifted time is used by the checks that follow until a drawn line moves it again.
    this.nowDate.setTime( this.nowMillis + this.activeZone.offset );
    graphics.drawString( this.zoneCatalog.formatTime( this.nowDate, this.clock.currentLocale ), this.canvasWidth, this.canvasHeight, 32 | 8);
    this.zoneCursor = this.activeZone;
    // Walks the chain from the band's map. The first map that is in DST and has an end rule adds a
    // highlighted line at its own offset plus one hour.
    while ( this.zoneCursor != null ) {
      if ( this.zoneCursor.isDstAt( this.nowDate ) && ( this.zoneCursor.hasEndRule ) ) {
        this.offsetMillis = 3600000;
        if ( this.zoneFlagPending ) {
          graphics.setColor( this.highlightColor );
          this.nowDate.setTime( this.nowMillis + this.zoneCursor.offset + this.offsetMillis );
          graphics.drawString( this.zoneCatalog.formatTime( this.nowDate, this.clock.currentLocale ), this.canvasWidth, this.canvasHeight - this.lineBaseline * this.labelRow, 32 | 8);
          this.labelRow += 1;
          this.zoneFlagPending = false;
        }
      }
      if ( this.zoneCursor.nextTimeMap != null ) {
        this.zoneCursor = this.zoneCursor.nextTimeMap;
      } else {
        this.zoneCursor = null;
      }
    }
    // If the chain drew nothing, the band's map adds the highlighted line when its flags are
    // non-zero and it is in DST. Otherwise, nameIndex 15 or 18 adds the same shift in dimColor.
    if ( ( this.zoneFlagPending ) && ( this.zoneFlags != 0 ) && ( this.activeZone.isDstAt( this.nowDate ) ) ) {
      this.offsetMillis = 3600000;
      graphics.setColor( this.highlightColor );
      this.nowDate.setTime( this.nowMillis + this.activeZone.offset + this.offsetMillis );
      graphics.drawString( this.zoneCatalog.formatTime( this.nowDate, this.clock.currentLocale ), this.canvasWidth, this.canvasHeight - this.lineBaseline * this.labelRow, 32 | 8);
      this.labelRow += 1;
    }
    else if ( ( this.activeZone.nameIndex == 15 ) || ( this.activeZone.nameIndex == 18 ) ) {
      if ( this.zoneFlagPending ) {
        this.offsetMillis = 3600000;
        graphics.setColor( this.dimColor );
        this.nowDate.setTime( this.nowMillis + this.activeZone.offset + this.offsetMillis );
        graphics.drawString( this.zoneCatalog.formatTime( this.nowDate, this.clock.currentLocale ), this.canvasWidth, this.canvasHeight - this.lineBaseline * this.labelRow, 32 | 8);
        this.labelRow += 1;
      }
    }
    graphics.setColor( this.selectedTextColor );
    // For zh locales, names longer than 12 characters split at the first space: the part after it
    // goes on the lower row and the part before it one row higher.
    if ( ( this.clock.currentLocale.startsWith( "zh" ) ) && ( this.activeZone.name.length() > 12 ) ) {
      int sepIndex = this.activeZone.name.indexOf( " " );
      graphics.drawString( this.activeZone.name.substring( sepIndex + 1 ), this.canvasWidth, this.canvasHeight - this.lineBaseline * this.labelRow, 32 | 8);
      this.labelRow += 1;
      graphics.drawString( this.activeZone.name.substring( 0, sepIndex ), this.canvasWidth, this.canvasHeight - this.lineBaseline * this.labelRow - 1, 32 | 8);
    } else {
      graphics.drawString( this.activeZone.name, this.canvasWidth, this.canvasHeight - this.lineBaseline * this.labelRow, 32 | 8);
    }
  }

  /**
   * Draws the selected city's time and name at the bottom right, shifting the time for DST and
   * highlighting both when a shift applies.
   */
  public void drawTimeInfo(Graphics graphics)
  {
    this.showDst = false;
    this.selectedZone = ( (CityEntry) this.zones.elementAt( this.selectedIndex ) );
    // The base time is now plus the city's offset; the checks below may add a DST shift.
    this.scratchDate.setTime( System.currentTimeMillis() + this.selectedZone.getOffset() );
    this.displayDate = this.scratchDate;
    // With DST enabled, a city in DST by its map and not disabled gets its effective DST amount.
    // Otherwise, forced DST adds the manual amount when hasManualOffset is set, else one hour.
    // Without DST enabled, forced DST adds one hour.
    if ( this.selectedZone.isDstEnabled() ) {
      if ( ( this.selectedZone.isDstAtUsingMap( this.scratchDate ) ) && ( !this.selectedZone.isDstDisabled() ) ) {
        this.showDst = true;
        this.displayDate = new Date( this.scratchDate.getTime() + this.selectedZone.getEffectiveDstMillis() );
      } else if ( this.selectedZone.isForcedDst() ) {
        this.showDst = true;
        if ( this.selectedZone.hasManualOffset ) {
          this.displayDate = new Date( this.scratchDate.getTime() + this.selectedZone.getEffectiveDstMillis() );
        } else {
          this.displayDate = new Date( this.scratchDate.getTime() + 3600000L);
        }
      }
    } else if ( this.selectedZone.isForcedDst() ) {
      this.showDst = true;
      this.displayDate = new Date( this.scratchDate.getTime() + 3600000L);
    }
    this.zoneLabel = this.selectedZone.getName();
    this.dateLabel = this.zoneCatalog.formatTime( this.displayDate, this.clock.currentLocale );
    // A shadow copy is drawn first, one pixel right and down, then the text on top.
    graphics.setColor( this.textShadowColor );
    graphics.drawString(this.dateLabel, this.canvasWidth + 1, this.canvasHeight + 1, 32 | 8);
    graphics.drawString( this.zoneLabel, this.canvasWidth + 1, this.canvasHeight + 1 - this.lineBaseline, 32 | 8);
    if ( this.showDst ) {
      graphics.setColor( this.highlightColor );
    } else {
      graphics.setColor( this.selectedTextColor );
    }
    graphics.drawString(this.dateLabel, this.canvasWidth, this.canvasHeight, 32 | 8);
    graphics.drawString( this.zoneLabel, this.canvasWidth, this.canvasHeight - this.lineBaseline, 32 | 8);
  }

  /**
   * Draws five rows centred on selectedIndex, wrapping around the ends of the list. For example,
   * with 40 cities and selectedIndex 0 the rows are 38, 39, 0, 1 and 2, with 0 in the middle.
   */
  public void drawZoneList(Graphics graphics)
  {
    graphics.setFont( this.smallFont );
    int rows = 6;
    int top = this.canvasHeight / 2 - 53;
    for (int row = 0; row < rows - 1; row++) {
      // The start is selectedIndex - 2; a single wrap step is enough when the list has two or more
      // cities.
      int zoneIndexAt = row + (this.selectedIndex - rows / 2 + 1);
      if (zoneIndexAt < 0)
        zoneIndexAt = this.zoneCount + zoneIndexAt;
      else if (zoneIndexAt >= this.zoneCount) {
        zoneIndexAt -= this.zoneCount;
      }
      CityEntry zone = ( (CityEntry) this.zones.elementAt( zoneIndexAt ) );
      if (zoneIndexAt == this.selectedIndex) {
        graphics.setColor( this.selectedTextColor );
        graphics.setFont( this.boldFont );
        graphics.drawString( "< " + zone.getName() + " >", this.canvasWidth / 2 - 1, ( row + 1) * this.lineHeight - 1 + top, 16 | 1);
        graphics.setFont( this.smallFont );
      } else {
        graphics.setColor( this.textColor );
        graphics.drawString( zone.getName(), this.canvasWidth / 2, ( row + 1) * this.lineHeight + top, 16 | 1);
      }
    }
  }

  /**
   * One row per menu item, with the menuIndex row bold and bracketed.
   */
  public void drawMenu(Graphics graphics)
  {
    int top = this.canvasHeight / 2 - 53;
    for (int itemIndex = 0; itemIndex < this.menuCount; itemIndex++) {
      String item = (String)this.menuItems.elementAt( itemIndex );
      if (itemIndex == this.menuIndex) {
        graphics.setColor( this.selectedTextColor );
        graphics.setFont( this.boldFont );
        graphics.drawString( "< " + item + " >", this.canvasWidth / 2, ( itemIndex + 1) * this.lineHeight - 1 + top, 16 | 1);
      } else {
        graphics.setFont( this.smallFont );
        graphics.setColor( this.textColor );
        graphics.drawString( item, this.canvasWidth / 2, ( itemIndex + 1) * this.lineHeight + top, 16 | 1);
      }
    }
  }

  /**
   * Draws the four options, greying the DST entry in italics when the zone it would configure has
   * no DST.
   */
  public void drawOptionList(Graphics graphics)
  {
    int top = this.canvasHeight / 2 - 48;
    // Also returns currentZone to the band's own map after the DST screen has walked the chain.
    this.currentZone = this.zoneCatalog.getTimeMap( this.zoneIndex );
    for (int cityRow = 0; cityRow < this.optionCount; cityRow++) {
      String item = (String)this.optionItems.elementAt( cityRow );
      if (cityRow == this.optionIndex) {
        graphics.setColor( this.selectedTextColor );
        graphics.setFont( this.boldFont );
        graphics.drawString( "< " + item + " >", this.canvasWidth / 2, ( cityRow + 1) * this.lineHeight - 1 + top, 16 | 1);
      } else {
        if ( ( this.previousScreen == 1) && ( !this.currentZone.hasDst ) && ( cityRow == 1) ) {
          graphics.setFont( this.italicFont );
          graphics.setColor( this.lightLineColor );
          graphics.drawString( item, this.canvasWidth / 2, ( cityRow + 1) * this.lineHeight + top, 16 | 1);
        }
        else if ( ( ( this.previousScreen == 2 ) || ( this.previousScreen == 3 ) ) && ( cityRow == 1) ) {
          if ( ( this.selectedZone.hasDst ) ) {
            graphics.setFont( this.smallFont );
            graphics.setColor( this.textColor );
            graphics.drawString( item, this.canvasWidth / 2, ( cityRow + 1) * this.lineHeight + top, 16 | 1);
          } else {
            graphics.setFont( this.italicFont );
            graphics.setColor( this.lightLineColor );
            graphics.drawString( item, this.canvasWidth / 2, ( cityRow + 1) * this.lineHeight + top, 16 | 1);
          }
        } else {
          graphics.setFont( this.smallFont );
          graphics.setColor( this.textColor );
          graphics.drawString( item, this.canvasWidth / 2, ( cityRow + 1) * this.lineHeight + top, 16 | 1);
        }
      }
    }
  }

  /**
   * Shows up to seven lines of the wrapped warning from helpScroll, with arrows when more lines
   * lie above or below.
   */
  public void drawResetWarning(Graphics graphics)
  {
    String[] lines = this.strings.wrappedDstWarning;
    int top = this.canvasHeight / 2 - 70;
    this.helpLength = lines.length;
    graphics.setFont( this.smallFont );
    // Shorter texts show every line. The keys keep helpScroll at most helpLength - 7, so the loop
    // stays inside the array.
    int visible = 7;
    int line = 1;
    if ( this.helpLength < 7 ) {
      visible = this.helpLength;
    }
    for (int idx = this.helpScroll; idx < visible + this.helpScroll; idx++) {
      graphics.setColor( this.textColor );
      graphics.drawString( lines[idx], this.canvasWidth / 2, line * this.lineHeight + top, 16 | 1);
      line++;
    }
    graphics.setColor( this.selectedTextColor );
    if ( this.helpScroll > 0 ) {
      graphics.fillTriangle( this.canvasWidth / 2 - 5, this.canvasHeight / 2 - 55, this.canvasWidth / 2 + 5, this.canvasHeight / 2 - 55, this.canvasWidth / 2, this.canvasHeight / 2 - 61);
    }
    if ( this.helpScroll < this.helpLength - 7 ) {
      graphics.fillTriangle( this.canvasWidth / 2 - 5, this.canvasHeight / 2 + 54, this.canvasWidth / 2 + 5, this.canvasHeight / 2 + 54, this.canvasWidth / 2, this.canvasHeight / 2 + 59);
    }
  }

  /**
   * Shows six lines of the current help page from scrollOffset, with scroll arrows, side arrows
   * toward the pages that can be reached, and the page number as n/4.
   */
  public void drawHelp(Graphics graphics)
  {
    // Two-line fallback for a helpPage outside 1..4.
    String[] items = { " ", " " };
    if ( this.helpPage == 1) {
      items = this.strings.wrappedHelpText;
    } else if ( this.helpPage == 2 ) {
      items = this.strings.wrappedColourNote;
    } else if ( this.helpPage == 3 ) {
      items = this.strings.wrappedDstNote;
    } else if ( this.helpPage == 4 ) {
      items = this.strings.wrappedFavouriteNote;
    }
    int top = this.canvasHeight / 2 - 60;
    this.listLength = items.length;
    graphics.setFont( this.smallFont );
    int visible = 6;
    int line = 1;
    if ( this.listLength < 6 ) {
      visible = this.listLength;
    }
    for (int itemIndex = this.scrollOffset; itemIndex < visible + this.scrollOffset; itemIndex++) {
      graphics.setColor( this.textColor );
      graphics.drawString( items[itemIndex], this.canvasWidth / 2, line * this.lineHeight + top, 16 | 1);
      line++;
    }
    graphics.setColor( this.selectedTextColor );
    if ( this.scrollOffset > 0 ) {
      graphics.fillTriangle( this.canvasWidth / 2 - 5, this.canvasHeight / 2 - 55, this.canvasWidth / 2 + 5, this.canvasHeight / 2 - 55, this.canvasWidth / 2, this.canvasHeight / 2 - 61);
    }
    if ( this.scrollOffset < this.listLength - 6 ) {
      graphics.fillTriangle( this.canvasWidth / 2 - 5, this.canvasHeight / 2 + 54, this.canvasWidth / 2 + 5, this.canvasHeight / 2 + 54, this.canvasWidth / 2, this.canvasHeight / 2 + 59);
    }
    if ( this.helpPage == 1) {
      graphics.fillTriangle( this.canvasWidth / 2 + 57, this.canvasHeight / 2 - 3, this.canvasWidth / 2 + 57, this.canvasHeight / 2 + 7, this.canvasWidth / 2 + 62, this.canvasHeight / 2 + 2);
    } else if ( this.helpPage == 4 ) {
      graphics.fillTriangle( this.canvasWidth / 2 - 57, this.canvasHeight / 2 - 3, this.canvasWidth / 2 - 57, this.canvasHeight / 2 + 7, this.canvasWidth / 2 - 62, this.canvasHeight / 2 + 2);
    } else {
      graphics.fillTriangle( this.canvasWidth / 2 + 57, this.canvasHeight / 2 - 3, this.canvasWidth / 2 + 57, this.canvasHeight / 2 + 7, this.canvasWidth / 2 + 62, this.canvasHeight / 2 + 2);
      graphics.fillTriangle( this.canvasWidth / 2 - 57, this.canvasHeight / 2 - 3, this.canvasWidth / 2 - 57, this.canvasHeight / 2 + 7, this.canvasWidth / 2 - 62, this.canvasHeight / 2 + 2 );
    }
    graphics.drawString( this.helpPage + "/4", this.canvasWidth / 2 + 54, this.canvasHeight / 2 - 65, 16 | 1);
  }

  /**
   * Item 0 saves a favourite (camera angles from the globe, the city's nameIndex from list or
   * pointer) and closes the menu. Item 1 closes the menu first so restoreSnapshot can override the screen
   * it returns to. Item 2 opens the options list, 3 opens help with select replaced by a blank
   * command, and 4 saves and exits.
   */
  public void confirmMenu()
  {
    if ( this.menuIndex == 0) {
      if ( this.previousScreen == 1) {
        this.zoneCatalog.setFavourite(1, this.yaw, this.tilt);
      }
      else if ( ( this.previousScreen == 2 ) || ( this.previousScreen == 3 ) ) {
        // The city itself (its nameIndex) is kept, not its place in the name-sorted list.
        this.zoneCatalog.setFavourite(3, ( (CityEntry) this.zones.elementAt( this.selectedIndex ) ).nameIndex, 0);
      }
      commandAction( this.backCommand, this);
    }
    if ( this.menuIndex == 1) {
      commandAction( this.backCommand, this);
      restoreSnapshot();
    }
    // The options list opens with its cursor on the first entry.
    if ( this.menuIndex == 2) {
      this.screenState = 5;
      this.optionIndex = 0;
    }
    if ( this.menuIndex == 3) {
      removeCommand( this.selectCommand);
      addCommand( this.emptyCommand);
      this.screenState = 6;
    }
    else if ( this.menuIndex == 4) {
      this.clock.exitAndSave();
    }
  }

  /**
   * Opens the screen for the chosen option. The reset warning swaps back and select for yes and
   * no.
   */
  public void openOption()
  {
    if ( this.optionIndex == 0) {
      this.screenState = 9;
    }
    if ( this.optionIndex == 1) {
      this.screenState = 8;
    }
    else if ( this.optionIndex == 2) {
      removeCommand( this.selectCommand);
      removeCommand( this.backCommand);
      addCommand( this.yesCommand);
      addCommand( this.noCommand);
      this.screenState = 7;
    }
    else if ( this.optionIndex == 3) {
      this.screenState = 10;
    }
  }

  /**
   * optionSub mod 3 picks automatic, on or off. From the globe, the change applies only to a map
   * with DST, and the globe is re-tinted; otherwise it goes to selectedZone. Either way backCommand
   * then returns to the options list.
   */
  public void applySettings()
  {
    if ( this.previousScreen == 1) {
      if ( ( ( this.optionSub == 0 ) || ( this.optionSub == 3 ) || ( this.optionSub == 6 ) ) && ( this.currentZone.hasDst ) ) {
        this.currentZone.setForcedDst( false);
        this.currentZone.setDstDisabled( false);
      }
      else if ( ( ( this.optionSub == 1 ) || ( this.optionSub == 4 ) || ( this.optionSub == 7 ) ) && ( this.currentZone.hasDst ) ) {
        this.currentZone.setForcedDst( true);
        this.currentZone.setDstDisabled( false);
      }
      else if ( ( ( this.optionSub == 2 ) || ( this.optionSub == 5 ) || ( this.optionSub == 8 ) ) && ( this.currentZone.hasDst ) ) {
        this.currentZone.setForcedDst( false);
        this.currentZone.setDstDisabled( true);
      }
      // Runs while screenState is 8, so the tint pass applies the new setting to the globe at
      // once.
      rebuildTextures();
    } else if ( this.optionSub == 0 ) {
      this.selectedZone.setForcedDst( false);
      this.selectedZone.setDstDisabled( false);
    } else if ( this.optionSub == 1 ) {
      this.selectedZone.setForcedDst( true);
      this.selectedZone.setDstDisabled( false);
    } else {
      this.selectedZone.setForcedDst( false);
      this.selectedZone.setDstDisabled( true);
    }
    commandAction( this.backCommand, this);
  }

  /**
   * Switches locale in this order: pick the code, load the strings, give them to the catalog,
   * relabel this canvas, then back out.
   */
  public void applyLanguage()
  {
    try {
      this.clock.currentLocale = this.clock.getLocaleCode( this.languageIndex);
      this.strings.setLocale( this.clock.currentLocale);
      this.zoneCatalog.setLocaleData( this.strings);
      reloadStrings( this.strings);
      commandAction( this.backCommand, this);
    }
    catch (Exception e) {
      // On any failure the trace is printed and the language screen stays open; steps already done
      // stay applied.
      e.printStackTrace();
    }
  }

  /**
   * Stores the format in the shared strings object and returns to the options list.
   */
  public void toggleDisplayMode()
  {
    if ( this.toggleIndex == 0) {
      this.strings.twelveHourClock = true;
    } else {
      this.strings.twelveHourClock = false;
    }
    commandAction( this.backCommand, this);
  }

  /**
   * Handles single presses per screen. Code -1 moves a cursor up and -2 down, -3 and -4 turn help
   * pages, and -5 confirms. Most branches clear keyStates when done.
   */
  protected void keyPressed(int keyCode)
  {
    // On the globe only -5 acts here, as the view command; tick polls the arrow keys.
    if ( this.screenState == 1) {
      this.keyStates = keyCode;
      if (this.keyStates == -5) {
        handleCommand( this.nextCommand, this);
        return;
      }
    }
    if ( this.screenState == 2) {
      this.keyStates = keyCode;
      if (this.keyStates == -5) {
        handleCommand( this.nextCommand, this);
        return;
      }
      // Up and down wrap around the ends of the list.
      if (this.keyStates == -1) {
        this.selectedIndex -= 1;
        if (this.selectedIndex < 0) {
          this.selectedIndex = (this.zoneCount - 1);
        }
      }
      else if (this.keyStates == -2) {
        this.selectedIndex += 1;
        if (this.selectedIndex > this.zoneCount - 1) {
          this.selectedIndex = 0;
        }
      }
      // Digit keys jump by first letter except in zh locales. Codes 50..57 are keys 2..9, grouped
      // A-C, D-F, G-I, J-L, M-O, P-S, T-V and W-Z.
      if ( !this.clock.currentLocale.startsWith( "zh" ) ) {
        if (this.keyStates == 50) {
          this.selectedIndex = pickIndexByLetter( -1, 3);
        }
        else if (this.keyStates == 51) {
          this.selectedIndex = pickIndexByLetter( 2, 6);
        }
        else if (this.keyStates == 52) {
          this.selectedIndex = pickIndexByLetter( 5, 9);
        }
        else if (this.keyStates == 53) {
          this.selectedIndex = pickIndexByLetter( 8, 12);
        }
        else if (this.keyStates == 54) {
          this.selectedIndex = pickIndexByLetter( 11, 15);
        }
        else if (this.keyStates == 55) {
          this.selectedIndex = pickIndexByLetter( 14, 19);
        }
        else if (this.keyStates == 56) {
          this.selectedIndex = pickIndexByLetter( 18, 22);
        }
        else if (this.keyStates == 57) {
          this.selectedIndex = pickIndexByLetter( 21, 26);
        }
      }
      this.keyStates = 0;
    }
    else if ( this.screenState == 3 ) {
      this.keyStates = keyCode;
      if (this.keyStates == -5) {
        handleCommand( this.nextCommand, this);
        return;
      }
      this.keyStates = 0;
    }
    else if ( this.screenState == 4 ) {
      // The menu cursor wraps both ways, and -5 runs the item.
      this.keyStates = keyCode;
      if (this.keyStates == -1) {
        this.menuIndex -= 1;
        if (this.menuIndex < 0) {
          this.menuIndex = ( this.menuCount - 1);
        }
      }
      else if (this.keyStates == -2) {
        this.menuIndex += 1;
        if (this.menuIndex > this.menuCount - 1) {
          this.menuIndex = 0;
        }
      }
      if (this.keyStates == -5) {
        confirmMenu();
      }
      this.keyStates = 0;
    }
    else if ( this.screenState == 5 ) {
      this.keyStates = keyCode;
      if (this.keyStates == -1) {
        this.optionIndex -= 1;
        // Item 1 (DST settings) is skipped when the zone it would configure has no DST: the band's
        // map from the globe, selectedZone from the list or pointer. drawOptionList sets currentZone
        // on every paint.
        if ( ( !this.currentZone.hasDst ) && ( this.optionIndex == 1) && ( this.previousScreen == 1) ) {
          this.optionIndex -= 1;
        }
        else if ( ( (this.previousScreen == 2) || (this.previousScreen == 3) ) && ( !this.selectedZone.hasDst ) && ( this.optionIndex == 1) ) {
          this.optionIndex -= 1;
        }
        if (this.optionIndex < 0) {
          this.optionIndex = ( this.optionCount - 1);
        }
      }
      else if (this.keyStates == -2) {
        this.optionIndex += 1;
        if ( ( !this.currentZone.hasDst ) && ( this.optionIndex == 1) && ( this.previousScreen == 1) ) {
          this.optionIndex += 1;
        }
        else if ( ( (this.previousScreen == 2) || (this.previousScreen == 3) ) && ( !this.selectedZone.hasDst ) && ( this.optionIndex == 1) ) {
          this.optionIndex += 1;
        }
        if (this.optionIndex > this.optionCount - 1) {
          this.optionIndex = 0;
        }
      }
      if (this.keyStates == -5) {
        openOption();
      }
      this.keyStates = 0;
    }
    else if ( this.screenState == 6 ) {
      // Help scrolls only when the page is longer than six lines, and changing page returns to its
      // top.
      this.keyStates = keyCode;
      if (this.keyStates == -1) {
        if ( this.scrollOffset > 0 ) {
          this.scrollOffset -= 1;
        }
      } else if (this.keyStates == -2) {
        if ( ( this.scrollOffset < this.listLength - 6 ) && ( this.listLength > 6 ) ) {
          this.scrollOffset += 1;
        }
      } else if (this.keyStates == -3) {
        if ( this.helpPage != 1) {
          this.helpPage -= 1;
          this.scrollOffset = 0;
        }
      } else if ( ( this.keyStates == -4 ) && 
        ( this.helpPage != 4) ) {
        this.helpPage += 1;
        this.scrollOffset = 0;
      }
      this.keyStates = 0;
    }
    else if ( this.screenState == 7 ) {
      // The warning scrolls only when it is longer than seven lines.
      this.keyStates = keyCode;
      if (this.keyStates == -1) {
        if ( this.helpScroll > 0) {
          this.helpScroll -= 1;
        }
      } else if ( ( this.keyStates == -2 ) && ( this.helpScroll < this.helpLength - 7 ) && ( this.helpLength > 7 ) ) {
        this.helpScroll += 1;
      }
      this.keyStates = 0;
    }
    else if ( this.screenState == 8 ) {
      this.keyStates = keyCode;
      // DST cursor from the globe: each move first resets currentZone to the band's map, then
      // steps along the chain to match the group of the new optionSub.
      if (this.keyStates == -1) {
        if ( this.previousScreen == 1) {
          this.currentZone = this.zoneCatalog.getTimeMap( this.zoneIndex );
          if ( this.optionSub > 0) {
            this.optionSub -= 1;
            // Going up, 3..5 select the next map and 6..8 the one after it.
            if ( ( this.optionSub > 2 ) && ( this.optionSub < 6 ) ) {
              this.currentZone = this.currentZone.nextTimeMap;
            } else if (this.optionSub > 5) {
              this.currentZone = this.currentZone.nextTimeMap.nextTimeMap;
            }
          }
        } else if (this.optionSub > 0) {
          this.optionSub -= 1;
        }
      } else if (this.keyStates == -2) {
        if ( this.previousScreen == 1) {
          this.currentZone = this.zoneCatalog.getTimeMap( this.zoneIndex );
          if ( this.optionSub < 8) {
            this.optionSub += 1;
            // Going down, entering 3..5 moves to the next map if there is one; otherwise the
            // cursor stops at 2.
            if ( ( this.optionSub > 2 ) && ( this.optionSub < 6 ) && ( this.currentZone.nextTimeMap != null ) ) {
              this.currentZone = this.currentZone.nextTimeMap;
            }
            else if ( ( this.optionSub > 2 ) && ( this.currentZone.nextTimeMap == null ) ) {
              this.optionSub = 2;
            }
            // Entering 6..8 needs a second map after the band's; without one, the cursor stays at
            // 5 on the first next map. For example, with only one map following, 5 to 6 is turned
            // back to 5.
            if ( ( this.optionSub > 5 ) && (this.currentZone.nextTimeMap.nextTimeMap != null) ) {
              this.currentZone = this.currentZone.nextTimeMap.nextTimeMap;
            }
            else if ( ( this.optionSub > 5 ) && ( this.currentZone.nextTimeMap.nextTimeMap == null ) ) {
              this.optionSub = 5;
              this.currentZone = this.currentZone.nextTimeMap;
            }
          } else {
            // Already at 8, the cursor stays there on the second map after the band's.
            this.optionSub = 8;
            this.currentZone = this.currentZone.nextTimeMap.nextTimeMap;
          }
        } else if (this.optionSub < 2) {
          // From the list or pointer the cursor runs 0..2 without wrapping.
          this.optionSub += 1;
        }
      }
      if (this.keyStates == -5) {
        applySettings();
      }
      this.keyStates = 0;
    }
    else if ( this.screenState == 9 ) {
      // On the time format screen, up picks the 12-hour row and down the 24-hour row.
      this.keyStates = keyCode;
      if (this.keyStates == -1) {
        this.toggleIndex = 0;
      }
      else if (this.keyStates == -2) {
        this.toggleIndex = 1;
      }
      if (this.keyStates == -5) {
        toggleDisplayMode();
      }
      this.keyStates = 0;
    }
    else if ( this.screenState == 10 ) {
      // The language cursor stops at both ends of the list.
      this.keyStates = keyCode;
      if (this.keyStates == -1) {
        if (this.languageIndex > 0) {
          this.languageIndex -= 1;
        }
      }
      else if ( ( this.keyStates == -2 ) && 
        ( this.languageIndex < this.clock.localeDisplayNames.size() - 1) ) {
        this.languageIndex += 1;
      }
      if (this.keyStates == -5) {
        applyLanguage();
      }
      this.keyStates = 0;
    }
  }

  /**
   * On the globe, list and pointer, releasing key code -11 saves and exits, unless it is the first
   * release after the menu closed.
   */
  protected void keyReleased(int keyCode)
  {
    if ( ( this.screenState == 1 ) || ( this.screenState == 2 ) || ( this.screenState == 3 ) ) {
      if ( this.releaseArmed ) {
        this.keyStates = keyCode;
        if ( this.keyStates == -11 ) {
          this.clock.exitAndSave();
        }
      } else {
        this.releaseArmed = true;
      }
    }
    this.keyStates = 0;
  }

  /**
   * Auto-repeat for held keys repeats the cursor moves of keyPressed but never confirms. Screens 1
   * and 3 get no repeats here, since tick polls their keys.
   */
  protected void keyRepeated(int keyCode)
  {
    if ( this.screenState == 2) {
      if ( ( keyCode == -1 ) || ( keyCode == -2 ) ) {
        this.keyStates = keyCode;
        if (this.keyStates == -1) {
          this.selectedIndex -= 1;
          if (this.selectedIndex < 0) {
            this.selectedIndex = (this.zoneCount - 1);
          }
        }
        else if (this.keyStates == -2) {
          this.selectedIndex += 1;
          if (this.selectedIndex > this.zoneCount - 1) {
            this.selectedIndex = 0;
          }
        }
        this.keyStates = 0;
      }
    }
    else if ( this.screenState == 4 ) {
      if ( ( keyCode == -1 ) || ( keyCode == -2 ) ) {
        this.keyStates = keyCode;
        if (this.keyStates == -1) {
          this.menuIndex -= 1;
          if (this.menuIndex < 0) {
            this.menuIndex = ( this.menuCount - 1);
          }
        }
        else if (this.keyStates == -2) {
          this.menuIndex += 1;
          if (this.menuIndex > this.menuCount - 1) {
            this.menuIndex = 0;
          }
        }
        this.keyStates = 0;
      }
    }
    else if ( this.screenState == 5 ) {
      if ( ( keyCode == -1 ) || ( keyCode == -2 ) ) {
        this.keyStates = keyCode;
        if (this.keyStates == -1) {
          this.optionIndex -= 1;
          // Same DST-entry skip as in keyPressed.
          if ( ( !this.currentZone.hasDst ) && ( this.optionIndex == 1) && ( this.previousScreen == 1) ) {
            this.optionIndex -= 1;
          }
          else if ( ( (this.previousScreen == 2) || (this.previousScreen == 3) ) && ( !this.selectedZone.hasDst ) && ( this.optionIndex == 1) ) {
            this.optionIndex -= 1;
          }
          if (this.optionIndex < 0) {
            this.optionIndex = ( this.optionCount - 1);
          }
        }
        else if (this.keyStates == -2) {
          this.optionIndex += 1;
          if ( ( !this.currentZone.hasDst ) && ( this.optionIndex == 1) && ( this.previousScreen == 1) ) {
            this.optionIndex += 1;
          }
          else if ( ( (this.previousScreen == 2) || (this.previousScreen == 3) ) && ( !this.selectedZone.hasDst ) && ( this.optionIndex == 1) ) {
            this.optionIndex += 1;
          }
          if (this.optionIndex > this.optionCount - 1) {
            this.optionIndex = 0;
          }
        }
        this.keyStates = 0;
      }
    }
    else if ( this.screenState == 6 ) {
      this.keyStates = keyCode;
      if (this.keyStates == -1) {
        if ( this.scrollOffset > 0 ) {
          this.scrollOffset -= 1;
        }
      } else if (this.keyStates == -2) {
        if ( ( this.scrollOffset < this.listLength - 6 ) && ( this.listLength > 6 ) ) {
          this.scrollOffset += 1;
        }
      }
      if (this.keyStates == -3) {
        if ( this.helpPage != 1) {
          this.helpPage -= 1;
        }
      } else if ( ( this.keyStates == -4 ) && 
        ( this.helpPage != 4) ) {
        this.helpPage += 1;
      }
      this.keyStates = 0;
    }
    else if ( this.screenState == 7 ) {
      this.keyStates = keyCode;
      if (this.keyStates == -1) {
        if ( this.helpScroll > 0) {
          this.helpScroll -= 1;
        }
      } else if ( ( this.keyStates == -2 ) && ( this.helpScroll < this.helpLength - 7 ) && ( this.helpLength > 7 ) ) {
        this.helpScroll += 1;
      }
      this.keyStates = 0;
    }
    else if ( this.screenState == 8 ) {
      this.keyStates = keyCode;
      if (this.keyStates == -1) {
        if ( this.previousScreen == 1) {
          this.currentZone = this.zoneCatalog.getTimeMap( this.zoneIndex );
          if ( this.optionSub > 0) {
            this.optionSub -= 1;
            if ( ( this.optionSub > 2 ) && ( this.optionSub < 6 ) ) {
              this.currentZone = this.currentZone.nextTimeMap;
            } else if (this.optionSub > 5) {
              this.currentZone = this.currentZone.nextTimeMap.nextTimeMap;
            }
          }
        } else if (this.optionSub > 0) {
          this.optionSub -= 1;
        }
      } else if (this.keyStates == -2) {
        if ( this.previousScreen == 1) {
          this.currentZone = this.zoneCatalog.getTimeMap( this.zoneIndex );
          if ( this.optionSub < 8) {
            this.optionSub += 1;
            if ( ( this.optionSub > 2 ) && ( this.optionSub < 6 ) && ( this.currentZone.nextTimeMap != null ) ) {
              this.currentZone = this.currentZone.nextTimeMap;
            }
            else if ( ( this.optionSub > 2 ) && ( this.currentZone.nextTimeMap == null ) ) {
              this.optionSub = 2;
            }
            if ( ( this.optionSub > 5 ) && ( this.currentZone.nextTimeMap.nextTimeMap != null ) ) {
              this.currentZone = this.currentZone.nextTimeMap.nextTimeMap;
            }
            else if ( ( this.optionSub > 5 ) && ( this.currentZone.nextTimeMap.nextTimeMap == null ) ) {
              this.optionSub = 5;
              this.currentZone = this.currentZone.nextTimeMap;
            }
          } else {
            this.optionSub = 8;
            this.currentZone = this.currentZone.nextTimeMap.nextTimeMap;
          }
        } else if (this.optionSub < 2) {
          this.optionSub += 1;
        }
      }
      this.keyStates = 0;
    }
    else if ( this.screenState == 10 ) {
      this.keyStates = keyCode;
      if (this.keyStates == -1) {
        if (this.languageIndex > 0) {
          this.languageIndex -= 1;
        }
      }
      else if ( ( this.keyStates == -2 ) && 
        ( this.languageIndex < this.clock.localeDisplayNames.size() - 1) ) {
        this.languageIndex += 1;
      }
      this.keyStates = 0;
    }
  }

  /**
   * Returns the first city whose name starts with the group's next letter; pressing the same key
   * again moves on to the next letter in the group.
   */
  public int pickIndexByLetter(int from, int to)
  {
    int found = 0;
    int searching = 1;
    // The search keeps advancing through the group until a letter matches, so each group needs a
    // letter that starts some city name.
    advanceLetter( from, to);
    String prefix = this.letters[this.letterIndex] + "";
    while (searching != 0) {
      // Scans from the end down to 0 without stopping, so the lowest matching index is the one
      // kept.
      for (int zi = this.zoneCount - 1; zi > -1; zi--) {
        if ( ( (CityEntry) this.zones.elementAt( zi ) ).getName().startsWith( prefix ) ) {
          found = zi;
          searching = 0;
        }
      }
      if (searching != 0) {
        advanceLetter( from, to);
        prefix = this.letters[this.letterIndex] + "";
      }
    }
    return found;
  }

  /**
   * Steps letterIndex through from + 1 .. to - 1 and wraps; an index outside that range, such as
   * one from another group, starts over at from + 1. For example, key 2 (from -1, to 3) gives A,
   * B, C, A, and pressing 3 afterwards starts at D.
   */
  private void advanceLetter(int from, int to) {
    if ( ( this.letterIndex > from ) && ( this.letterIndex < to ) ) {
      this.letterIndex += 1;
      if (this.letterIndex > to - 1)
        this.letterIndex = (from + 1);
    }
    else {
      this.letterIndex = (from + 1);
    }
  }

  /**
   * Stops ticking while the canvas is hidden; showNotify builds a new timer the next time it is
   * shown.
   */
  protected void hideNotify()
  {
    this.timerTask.cancel();
    this.timer.cancel();
    this.timerTask = null;
    this.timer = null;
  }

  /**
   * Starts ticks at once and every 50 ms after that, on the timer's own thread. tick and paint
   * state is therefore also changed off the UI thread that delivers key events.
   */
  protected void showNotify()
  {
    this.timer = new Timer();
    this.timerTask = new TimerTask() {
      // Holds the canvas so that run can call tick on it.
      private final GlobeCanvas owner;

      {
        this.owner = GlobeCanvas.this;
      }

      public void run() {
        this.owner.tick();
      }
    };
    // Fixed-rate scheduling aims at 20 ticks a second, and runs that were delayed follow in quick
    // succession.
    this.timer.scheduleAtFixedRate(this.timerTask, 0L, 50L);
  }
}
