import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Decompressor extends Canvas implements Runnable {

	public static boolean compactLayout = false;
	public static int bank = 0;
	public static int difficulty3 = 3;
	public static int backgroundColor = 458756;
	public static int fontSmall = 589863;
	private static final int FLAG_ACTIVE = 512;
	public static final String[] timeFormats = {
		 "%h:%n", "%H:%n", "%H:%n", "%H:%n", "%h:%n"
	};
	public static final String[] dateFormats = {
		 "%m/%D", "%D/%m", "%D.%m", "%D/%m", "%D/%m"
	};
	public static final String[] dayFormats = {
		 "%W %M %d", "%W %d %M", "%W, %d %M", "%W %d %M", "%W, %d %M"
	};
	private static boolean soundEnabled;
	private static boolean autoPlay;
	private static long timestamp;
	private static int[] counters = new int[5];
	private Graphics graphics;
	public static Random random = new Random();
	public static final boolean[] cardFlags = {
		false, true, true, true, true, true, false, false, true, false, false, false,
		true, true, true, true, true, true, true, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, true, false, false, true, true
	};
	private static int[] auxValues = new int[8];
	public static byte[] levelData;
	public static byte[][] levelBlocks;
	public static String actionNames[];
	public static String itemNames[];
	public static String itemDescs[];
	public static byte tmpBuffer[];
	public static boolean hardMode2;
	private static Sprite iconRenderer;
	public static byte av2;
	private static short avTypeTable[];
	private static String avName;
	public Sprite infoPanel;
	private static boolean facingRight;
	private static Fonts activeCell;
	private static Stack label = new Stack();
	private static String statusText2;
	private static Image[] icons;
	public static boolean doubleMode;
	public static Fonts[] actors;
	public static int actorCount;
	public static byte[][] occupancyMap;
	public static byte[][] tileAttributes;
	public static byte[][] itemTable;
	public static Sprite[] entityPool;
	public static byte[] currentMessage;
	public static int mapHeight;
	public static int mapWidth;
	public static int originX;
	public static int originY;
	public static int currentEvent;
	public static boolean needsRedraw2;
	private static boolean redrawPending;
	public static byte[] neighborOffsets = {0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1};
	private static int[] palette = {12697256, 14740188, 13938572, 13749922, 13749922};
	private static Image[] images = new Image[3];
	public static Calendar calendar = Calendar.getInstance();
	public static Date currentDate = calendar.getTime();
	public static long baseMillis;
	public static Calendar tmpCalendar = Calendar.getInstance();
	public static Date tmpDate = new Date();
	private static StringBuffer textBuffer = new StringBuffer();
	private short[] sineTable;
	public static boolean showBadge = false;
	private static Sprite textFont;
	private static Sprite titleFont;

	private final void releaseTiles() {
		if(entityPool != null) {
			for(int i = 0; i < entityPool.length; i++) {
				if(entityPool[i] != null) {
					entityPool[i].dispose();
				}
				entityPool[i] = null;
			}

		}
		entityPool = null;
		tileAttributes = (byte[][]) null;
		itemTable = (byte[][]) null;
		for(int j = 0; j < Fonts.cells.length; j++) {
			Fonts t = Fonts.cells[j];
			// The current cell is skipped so its data survives the release.
			if(t != Fonts.cells[Fonts.currentIndex]) {
				t.release();
			}
		}
		currentMessage = null;
	}

	private final void updateTurn() {
		processEvents();
		sortActorsByHeight();
		for(int i = 0; i < entityPool.length; i++) {
			Sprite entity = entityPool[i];
			if(entity != null && !entity.hasFlag(FLAG_ACTIVE)) {
				entity.insertIntoSlot(0);
			}
		}

		// This starts one above the value findAdjacentTile returns when nothing blocks, so the
		// first actor's priority always comes from its own probe limit.
		int maxG = 0x40 + 1 + 0x40 * (entityPool.length + 1);
		int maxG2 = 0;
		for(int j = 0; j < actorCount; j++) {
			Fonts t = actors[j];
			// Subtracting the actor index gives actors that probe the same blocker distinct,
			// descending limits.
			int limit = findAdjacentTile(t.posX, t.posY + 4 - 2) - 1 - j;
			// Actors are visited from largest posY down, and each priority is kept no higher than
			// maxG, the previous actor's value. The adjustments below also move maxG, so later
			// actors are capped against the adjusted value. Case 11 is the exception and leaves
			// maxG unchanged.
			t.sprite.priority = ((maxG < limit) ? maxG - 1 : limit);
			maxG = t.sprite.priority;
			if(t == Fonts.cells[Fonts.currentIndex] && t.isMoving()) {
				switch(currentMessage[0]) {
				case 19: // '\023'
					t.sprite.priority += 80;
					maxG += 80;
					break;

				case 5: // '\005'
				case 14: // '\016'
				case 15: // '\017'
					t.sprite.priority += 25;
					maxG += 25;
					break;

				case 0: // '\0'
					if(facingRight) {
						t.sprite.priority++;
						maxG++;
					}
					break;

				case 3: // '\003'
					t.sprite.priority += doubleMode ? 5 : 1;
					maxG += doubleMode ? 5 : 1;
					break;

				case 20: // '\024'
				case 24: // '\030'
				case 25: // '\031'
					t.sprite.priority += 20;
					maxG += 20;
					break;

				case 11: // '\013'
					t.sprite.priority = 0;
					break;

				case 12: // '\f'
					if(doubleMode) {
						t.sprite.priority -= 115;

						maxG -= 115;
					}
					break;
				}
			}
			t.sprite.insertIntoSlot(0);
		}

		needsRedraw2 = false;
		if(!redrawPending) {
			redrawPending = true;
			// The cue plays at most once while redrawPending stays set. Sound is forced on just
			// for this call and turned back off if it was off.
			if(!doubleMode && autoPlay) {
				boolean restoreSound = false;
				if(!soundEnabled) {
					soundEnabled = (restoreSound = true);
				}
				switch(currentEvent) {
				case 0: // '\0'
					playSound(9, true);
					break;

				case 1: // '\001'
					playSound(8, true);
					break;

				case 2: // '\002'
					playSound(10, true);
					break;

				case 3: // '\003'
					playSound(11, true);
					break;

				case 4: // '\004'
					playSound(13, true);
					break;

				case 5: // '\005'
					playSound(12, true);
					break;

				case 6: // '\006'
					playSound(14, true);
					break;
				}
				if(restoreSound) {
					soundEnabled = false;
				}
			}
		}
	}

	public static void sortActorsByHeight() {
		actorCount = 0;
		for(int i = 0; i < Fonts.cells.length; i++) {
			Fonts.cells[i].refreshLayout();
		}

		// This is a selection sort by descending posY over the actorCount entries left after every
		// cell's refreshLayout has run. Actors with equal posY may swap order.
		for(int j = 0; j < actorCount; j++) {
			int k = j;
			for(int l = j + 1; l < actorCount; l++) {
				if(actors[l].posY > actors[k].posY) {
					k = l;
				}
			}

			Fonts t = actors[j];
			actors[j] = actors[k];
			actors[k] = t;
		}

	}

	// Converts screen coordinates into a map cell, packed as (high << 8 | low).
	public static int packCell(int col, int row) {
		col = (col - originX) << 8;
		row = (row - originY) << 8;
		// Shifting left by 8 first keeps 8 fractional bits, so the halving below stays exact until
		// the final >>8. Example: an offset of (16, 8) gives i = 512 and j = 512, so the high byte
		// is 0, the low byte is 2, and the result is 2.
		int i = col >> 3;
		int j = row >> 2;
		int k = (j - i) >> 1;
		int l = (i + j) >> 1;
		k >>= 8;
		l >>= 8;
		return k << 8 | l;
	}

	public static boolean isPassable(int col, int row) {
		if(col < 0 || col >= mapWidth || row < 0 || row >= mapHeight) {
			return false;
		}
		// -1 marks an empty cell. An occupied cell blocks only when its entity has flag 256.
		if(occupancyMap[col][row] == -1) {
			return true;
		} else {
			return !entityPool[occupancyMap[col][row]].hasFlag(256);
		}
	}

	public static boolean isPassableAt(int col, int row) {
		// These are the 128x160 screen bounds; nothing outside them is passable.
		if(col >= 128 || row >= 160 || col < 0 || row < 0) {
			return false;
		}
		int packed = packCell(col, row);
		col = packed >> 8;
		row = packed & 255;
		return isPassable(col, row);
	}

	// Walks diagonally from the cell at (x, y) looking for a blocking entity and returns a draw priority.
	public static int findAdjacentTile(int x, int y) {
		int packed = packCell(x, y);
		int col = packed >> 8;
		int row = packed & 255;
		byte slot = -1;
		int dist = 0;
		// The walk steps at most four cells along the (+1, +1) diagonal. It stops at the first
		// step where one of the three cells ahead holds an entity that counts.
		for(int i = 0; i < 4 && slot == -1; i++) {
			int _col = col + 1;
			int _row = row + 1;
			byte bc;
			if(_col >= 0 && _col < mapWidth && _row >= 0 && _row < mapHeight) {
				bc = occupancyMap[_col][_row];
			} else {
				bc = -1;
			}
			// An entity counts only if it has flag 256 and lacks FLAG_ACTIVE; any other entity is
			// reset to -1 here.
			if(bc != -1
					&& (entityPool[bc].hasFlag(FLAG_ACTIVE) || !entityPool[bc]
					                                                       .hasFlag(256))) {
				bc = -1;

			}
			byte bc1;
			if(_col - 1 >= 0 && _col - 1 < mapWidth && _row >= 0
					&& _row < mapHeight) {
				bc1 = occupancyMap[_col - 1][_row];
			} else {
				bc1 = -1;
			}
			// Of the candidate cells, the one with the larger slot index wins.
			bc = bc >= bc1 ? bc : bc1;
			if(bc != -1
					&& (entityPool[bc].hasFlag(FLAG_ACTIVE) || !entityPool[bc]
					                                                       .hasFlag(256))) {
				bc = -1;
			}
			byte bc2;
			if(_col >= 0 && _col < mapWidth && _row - 1 >= 0
					&& _row - 1 < mapHeight) {
				bc2 = occupancyMap[_col][_row - 1];
			} else {
				bc2 = -1;
			}
			bc = bc >= bc2 ? bc : bc2;
			if(bc != -1
					&& (entityPool[bc].hasFlag(FLAG_ACTIVE) || !entityPool[bc]
					                                                       .hasFlag(256))) {
				bc = -1;
			}
			slot = bc;
			col++;
			row++;
		}

		if(slot == -1) {
			// With n pooled entities, slot s gives 64 + 64s and no blocker gives 64(n + 2). For n
			// = 10 that is 256 for slot 3 and 768 for none, so the no-blocker value is above every
			// slot value.
			return 0x40 + 0x40 * (entityPool.length + 1);
		} else {
			return 0x40 + slot * 64;
		}
	}

	public static void prepareTileAction(int x, int y) {
		int packed = packCell(x, y);
		int col = packed >> 8;
		int row = packed & 255;
		x = col;
		y = row;
		// Here the packed high byte becomes row and the low byte becomes col. occupancyMap is then
		// read as [row][col], which matches the order isPassable uses.
		col = y;
		row = x;
		currentMessage = null;
		boolean force = false;
		for(int i = 0; i < Fonts.cells.length; i++) {
			Fonts t = Fonts.cells[i];
			// A nearby cell with flag 2, other than the current one, takes precedence. Its
			// three-byte message is set, and force blocks the entity messages below. Cells checked
			// before the match get flag 4 cleared; cells after it keep theirs.
			if(t != Fonts.cells[Fonts.currentIndex] && t.hasFlag(2)) {
				packed = packCell(t.posX, t.posY);
				int cur_r = packed >> 8;
				int cur_c = packed & 255;
				if(Math.abs(col - cur_c) <= 1 && Math.abs(row - cur_r) <= 1) {
					force = true;
					currentMessage = new byte[] {
							0, 0, (byte) t.auxByte
					};
					t.setFlag(4, true);

					t.setFlag(128, false);
					break;
				}
				t.setFlag(4, false);
			}
		}

		// neighborOffsets holds the eight (dx, dy) pairs around a cell and leaves out the centre.
		for(int i = 0; i < neighborOffsets.length; i += 2) {
			int _col = col + neighborOffsets[i];
			int _row = row + neighborOffsets[i + 1];
			if(_row >= 0 && _row < mapWidth && _col >= 0 && _col < mapHeight) {
				byte bc = occupancyMap[_row][_col];
				if(bc == -1) {
					continue;
				}
				Sprite entity = entityPool[bc];
				if(entity.auxData != null && !force) {
					byte td[] = entity.auxData;
					// The message is a header of type id, 1 and slot, followed by levelData[td[0]]
					// bytes copied from td[1]. auxData must hold that many bytes after its first
					// one, or arraycopy throws.
					byte tmp[] = new byte[levelData[td[0]] + 3];
					tmp[0] = td[0];
					tmp[1] = 1;
					tmp[2] = bc;
					System.arraycopy(td, 1, tmp, 3, tmp.length - 3);
					currentMessage = tmp;
					return;
				}
			}
		}

	}

	public static void setActorsFlag(boolean flag) {
		for(int i = 0; i < Fonts.cells.length; i++) {
			if(Fonts.cells[i].hasFlag(2)) {
				Fonts.cells[i].setFlag(32, flag);
			}
		}

	}

	private static void fillVerticalBars(Graphics g, int color, int a,
			int x, int y, int b, boolean c, boolean flag1) {
		// The method draws b/2 columns, each 2 pixels wide and a pixels tall, moving y by one
		// pixel per column to form a slope. When c is set it draws right from x; otherwise it
		// draws leftward ending at x with the slope reversed. flag1 flips the slope.
		int col = flag1 ? -1 : 1;
		int diff = c ? x : x - b + 2;
		int t = c ? x + b : x + 2;
		if(!c) {
			y += (b >> 1) - 1;
			col = -col;
		}
		g.setColor(color);

		for(int i = diff; i < t; i += 2) {
			g.fillRect(i, y, 2, a);
			y += col;
		}

	}

	private static void drawTiledImageBars(Graphics g, Image image, int w, int x,
			int y, int width, boolean facingRight, boolean flag1) {
		int t = facingRight ? x : x - width + 2;
		int h = facingRight ? x + width : x + 2;
		int offset = image.getWidth();
		// The vertical step is the image height minus half its width plus one. Each column shifts
		// y by half the width.
		int scales = image.getHeight() - offset / 2 + 1;
		int col = (flag1 ? -offset : offset) / 2;
		if(!facingRight) {
			y += (width >> 1) - (offset >> 1);
			col = -col;
		}

		// The clip covers the bar's column span over the full 160-pixel height, so tiles at the
		// edge are cut off; restoreClip must follow.
		saveClip(g);
		g.setClip(t, 0, width, 160);
		for(int col_ = t; col_ < h; col_ += offset) {
			int limit_i1 = y + w;
			for(int i2 = y; i2 < limit_i1; i2 += scales) {
				g.drawImage(image, col_, i2, 0);
			}

			y += col;
		}

		restoreClip(g);
	}

	public static void tileImage(Graphics g, Image img, int x, int y, int w, int h) {
		int img_w = img.getWidth();
		int img_h = img.getHeight();
		for(int c = y; c < y + h; c += img_h) {
			for(int r = x; r < x + w; r += img_w) {
				g.drawImage(img, r, c, 0);
			}

		}

	}

	private static void drawBeveledBox(Graphics g, int a, int b, int c, int d) {
		// c and d are in 16-pixel units, halved, so c = 3 gives 24 pixels.
		int e = c * 16 / 2;
		int halfDepth = d * 16 / 2;
		g.setColor(0);
		// The whole 128x160 screen is cleared first. Each face falls back to a flat palette colour
		// when its image is null.
		g.fillRect(0, 0, 128, 160);
		if(images[0] != null) {
			tileImage(g, images[0], a - e, b + 6 + 48 + 2, e
					+ halfDepth, (e + halfDepth) / 2);
		} else {
			fillColorBlock(g, palette[0], a, b, e, halfDepth);
		}
		fillVerticalBars(g, 0, halfDepth, a - e - 6, b + 6 + 48 + e / 2, 6 + halfDepth,
				true, false);
		fillVerticalBars(g, 0, e, a + halfDepth + 6 - 2, b + 6 + 48 + halfDepth / 2, 6
				+ e, false, false);
		fillVerticalBars(g, palette[4], 6, a, b, halfDepth + 6, true, false);
		fillVerticalBars(g, palette[4], 6, a - 2, b, e + 6, false, false);
		if(images[2] != null) {
			drawTiledImageBars(g, images[2], 48, a, b + 6, halfDepth, true, false);
		} else {
			drawShadowBar(g, palette[2], a, b, halfDepth, true);
		}
		if(images[1] != null) {
			drawTiledImageBars(g, images[1], 48, a - 2, b + 6, e, false, false);
		} else {
			drawShadowBar(g, palette[1], a, b, e, false);
		}
		fillVerticalBars(g, 0x808080, 2, a, b + 6 + 48, halfDepth, true, false);
		fillVerticalBars(g, 0x404040, 2, a - 2, b + 6 + 48, e, false, false);
		fillVerticalBars(g, 0x808080, 6, a - e - 6, b + 6 + 48 + e / 2, 6 + halfDepth,
				true, false);
		fillVerticalBars(g, 0x404040, 6, a + halfDepth + 6 - 2,
				b + 6 + 48 + halfDepth / 2, 6 + e, false, false);
		fillVerticalBars(g, palette[4], 50, a - e - 6, b + 4 + e / 2, 6, true,
				false);
		fillVerticalBars(g, palette[4], 50, a + halfDepth, b + 6 + halfDepth / 2, 6, true,
				true);
	}

	private static void fillColorBlock(Graphics g, int color, int a, int b, int cx, int cy) {
		g.setColor(color);
		g.fillRect(a - cx, b + 48 + 8, cx + cy, (cx + cy) / 2);
	}

	private static void drawShadowBar(Graphics g, int color, int a, int b, int height, boolean _down) {
		fillVerticalBars(g, color, 48, a - 2, b + 6, height, _down, false);
	}

	public static void initCalendarDefaults() {
		calendar.set(1, 2004);
		calendar.set(2, 6);
		calendar.set(5, 1);
		setClockTime((short) 11, (short) 59);
	}

	public static void setDate(int i, int j, int k) {
		currentDate.setTime(offsetTime(i, j, k));
		calendar.setTime(currentDate);
		baseMillis = currentDate.getTime();
	}

	public static void advanceTime(int i, int j, int k, int l) {
		// The offset is computed in int, so it is exact only below 2^31 ms, about 24.8 days;
		// toMillis uses long instead.
		currentDate.setTime(baseMillis + (((i * 24 + j) * 60 + k) * 60 + l) * 1000);
		calendar.setTime(currentDate);
		baseMillis = currentDate.getTime();
	}

	public static long toMillis(int i, int j, int k) {
		return ((i * 24L + j) * 60L + k) * 60L * 1000L;
	}

	public static long offsetTime(int i, int j, int k) {
		return baseMillis + toMillis(i, j, k);
	}

	// A time of 0 reads the field from the current game calendar.
	public static int getCalendarField(long l, int field) {
		if(l != 0L) {
			tmpDate.setTime(l);
			tmpCalendar.setTime(tmpDate);
			return tmpCalendar.get(field);
		} else {
			return calendar.get(field);
		}
	}

	public static String formatDate(long l, String s) {
		StringBuffer stringbuffer = new StringBuffer();
		int j = 0;
		int k = 0;
		int i = 0;
		do {
			if(i >= s.length()) {
				break;
			}
			// A format must not end in a lone '%', because the next charAt would throw. An unknown
			// letter after '%' prints nothing.
			if(s.charAt(i) == '%') {
				stringbuffer.append(s.substring(j, i));
				i++;
				switch(s.charAt(i)) {
				case 72: // 'H'
					// showBadge records whether the last formatted time used the 12-hour form.
					showBadge = false;
					stringbuffer.append(padNumber(getCalendarField(l, 11), 2));
					break;

				case 104: // 'h'
					showBadge = true;
					// Calendar HOUR runs 0 to 11, so hour 0 prints as "12" only when AM_PM is 1;
					// in the morning it prints "00".
					if(getCalendarField(l, 10) == 0 &&
							getCalendarField(l, 9) == 1) {
						stringbuffer.append("12");
					} else {
						stringbuffer.append(padNumber(getCalendarField(l,
								10), 2));
					}
					break;

				case 110: // 'n'
					stringbuffer.append(padNumber(getCalendarField(l, 12), 2));
					break;

				case 109: // 'm'
					stringbuffer.append(padNumber(getCalendarField(l, 2) + 1, 2));
					break;

				case 100: // 'd'
					stringbuffer.append(getCalendarField(l, 5));
					break;

				case 68: // 'D'
					stringbuffer.append(padNumber(getCalendarField(l, 5), 2));
					break;

				case 119: // 'w'
					// DAY_OF_WEEK is 1-based starting from Sunday, so the weekday tables need
					// seven entries.
					stringbuffer.append(itemDescs[getCalendarField(l, 7) - 1]);
					break;

				case 87: // 'W'
					stringbuffer.append(itemNames[getCalendarField(l, 7) - 1]);
					break;

				case 77: // 'M'
					// MONTH is zero-based, so actionNames needs twelve entries.
					stringbuffer.append(actionNames[getCalendarField(l, 2)]);
					break;

				default:
					break;
				}
				j = i + 1;
			}
			i++;
		} while(true);
		stringbuffer.append(s.substring(j, s.length()));
		return stringbuffer.toString();
	}

	public static String formatLongDate(long l) {
		return formatDate(l, dayFormats[bank]);
	}

	public static String formatShortDate(long l) {
		return formatDate(l, dateFormats[bank]);
	}

	public static String formatTime(long l) {
		return formatDate(l, timeFormats[bank]);
	}

	public static String formatNumericDate(long l) {
		return formatDate(l, dateFormats[bank]);
	}

	public static long clockToMillis(int i, int j, int k) {
		// The result adds i days plus the difference between the target hour and minute and the
		// calendar's current ones. Example: at 11:59, clockToMillis(1, 8, 30) lands one day later
		// at 08:30, after applying -3 h and -29 min.
		return offsetTime(i, 0, 0)
				+ (long) toMillis(0, j - getCalendarField(0, 11), k - getCalendarField(0, 12));
	}

	public static int currentMinutesOfDay() {
		return getCalendarField(0, 11) * 60 + getCalendarField(0, 12);
	}

	private static String padNumber(int l, int i) {
		Decompressor.textBuffer.setLength(0);
		// This pads with twelve zeros and then keeps the last i characters, so padNumber(7, 2) is
		// "07" and padNumber(123, 2) is "23".
		Decompressor.textBuffer.append("000000000000");
		Decompressor.textBuffer.append(l);
		Decompressor.textBuffer.delete(0, textBuffer.length() - i);
		return Decompressor.textBuffer.toString();
	}

	public static int randomRange(int max) {
		// The result lies in 1..|max|; a max of 0 throws ArithmeticException.
		return 1 + Math.abs(random.nextInt() % max);
	}

	public static void setClockTime(short hour, short minsec) {
		calendar.set(11, hour);
		calendar.set(12, minsec);
		calendar.set(13, 0);
		calendar.set(14, 0);
		currentDate = calendar.getTime();
		baseMillis = currentDate.getTime();
	}

	public int sinDegrees(int j) {
		return lookupAngle(j);
	}

	public int cosDegrees(int j) {
		return lookupAngle(j + 90);
	}

	// The table only covers 0..90 degrees; other angles are folded into that range.
	private int lookupAngle(int degrees) {
		if(degrees >= 360) {
			return lookupAngle(degrees - 360);
		}
		if(degrees < 0) {
			return lookupAngle(degrees + 360);
		}
		if(degrees > 180) {
			// This uses the identity sin(d) = -sin(d - 180).
			return -lookupAngle(degrees - 180);
		}
		// This uses the identity sin(d) = sin(180 - d).
		if(degrees > 90) {
			return lookupAngle(180 - degrees);
		} else {
			// sineTable must have 91 entries, covering indexes 0 to 90.
			return sineTable[degrees];
		}
	}

	private final void drawTitleBox(String message, int x, int y, int w, int h) {
		graphics.setColor(0x4888);
		graphics.fillRoundRect(x, y, w, h, 19, 19);
		graphics.setColor(0x496da7);
		graphics.drawRoundRect(x + 1, y + 1, w - 3, h - 3, 17, 17);
		iconRenderer.paintFrame(graphics, 16, x + 6, y + 12, 0);
		if(message != null) {
			titleFont.drawText(graphics, message, x + 25, y + 11, 0, 0);
		}
	}

	private final void drawDialogBox(String message, int x, int y, int w, int h) {
		drawTitleBox(message, x, y, w, h);
		fillRoundBox(x + 7, y + 13, w - 14, h - 26, false);
	}

	private final void drawLabelTab(String text, boolean selected, int x, int y, int width) {
		if(width == 0) {
			width = textFont.countSegmentsText(text) + 9;
		}
		if(x == -1) {
			// An x of -1 centres the tab on the 128-pixel screen, and a width of 0 sizes it to the
			// text plus 9.
			x = (128 - width) / 2;
		}
		graphics.setColor(selected ? 0xf99f02 : 0x99b7cc);
		graphics.fillRect(x, y, width, 11);
		titleFont.drawText(graphics, text, x + (width >> 1), y + 9, 0, 1);
	}

	private final void drawRadioButton(String text, int x, int y, boolean checked, boolean selected) {
		graphics.setColor(0x4888);
		if(checked) {
			graphics.fillArc(x + 2, y + 2, 5, 5, 0, 360);
			if(selected) {
				graphics.setColor(0xf99f02);
			}
			graphics.drawRect(x, y, 8, 8);
		} else {
			graphics.drawArc(x + 2, y + 2, 3, 3, 0, 360);
		}
		textFont.drawText(graphics, text, x + 8 + 5, y + 8, 0, 0);
	}

	private final void drawProgressBar(String text, int width, int x, int y, int max) {
		graphics.setColor(0x99b7cc);
		graphics.fillRect(x, y, max, 11);
		textFont.drawText(graphics, text, x + 1, y + 9, 0, 0);
		if(width >= 0) {
			int w = x + textFont.measureText(text, 0, width);
			graphics.setColor(0xf99f02);
			graphics.drawLine(w, (y + 11) - 2, w, y + 1);
		}
	}

	private final void drawHandle(boolean selected, int x, int y, int width) {
		y += 4;
		graphics.setColor(selected ? 0xf99f02 : 0x99b7cc);
		for(int i = 0; i < 5; i++) {
			graphics.drawLine(x, y - i, x, y + i);
			x++;
		}
		// The left triangle grows from 1 to 9 pixels tall over 5 columns. The right one starts at
		// the original x plus width and shrinks back to 1.
		int startx = x + (width - 5);
		for(int k = 5; --k >= 0; startx++) {
			graphics.drawLine(startx, y - k, startx, y + k);
		}
	}

	private final void drawCenteredLabel(String text, int y, int width, int max) {
		if(width == -1) {
			width = textFont.countSegmentsText(text) + 30;
		}
		drawColoredBox(64 - (width >> 1), y, width, max, 0x4888, 0x6699cc);
		// The text is centred on x = 64 and raised 5 pixels for each segment Sprite.countSegments
		// reports.
		titleFont.drawText(graphics, text, 64, y + max / 2 + 8 - Sprite.countSegments(text) * 10 / 2, 10, 1);
	}
}
