/*
 * Stores game settings, high scores and a saved game in MIDP record stores, and loads the UI text
 * for a language from a resource file. Each store has a static handle: openStore opens a store by
 * logical name (creating it if missing), the public method reads or writes one record, and
 * closeStores then closes and clears every open handle. The level, sound mode, language and game
 * stores keep one record, addressed as getNextRecordID() - 1, the most recently added ID; high
 * scores always use record ID 1. saveGame and loadGame copy QuadraPop's statics and Enemy objects
 * to and from one byte record, field by field in the same order. The constructor picks the
 * language, and getString falls back to English text.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import eltanor.QuadraPop;

public final class SaveManager {
	/**
	 * Each handle is null except between an openStore call and the closeStores that follows it, so
	 * a later openStore sees null and opens the store again.
	 */
	private static RecordStore levelStore = null;

	private static RecordStore soundModeStore = null;

	private static RecordStore highScoreStore = null;

	private static RecordStore gameStore = null;

	private static RecordStore languageStore = null;

	private static Hashtable cache = new Hashtable();

	/**
	 * Parallel arrays of five high-score entries: scores[i] belongs to names[i], and both are
	 * written and read in index order 0 to 4.
	 */
	public static int[] scores = { 0, 0, 0, 0, 0 };

	public static String[] names = { "", "", "", "", "" };
	
	/**
	 * Holds the non-empty lines of the current language file in file order, so the index passed to
	 * getString is a line position that skips blank lines.
	 */
	public static String[] strings;

	/**
	 * languageCodes must be set before the constructor runs when no language is stored, because
	 * the constructor reads its length.
	 */
	public static String[] languageCodes;
	public static int[] languageNameIds;

	/**
	 * A stored language makes the constructor return at once without calling loadStrings, so the
	 * text stays unloaded until loadStrings runs or getString falls back to English.
	 */
	public SaveManager() {
		try {
			if (loadLanguage() != null)return;
		} catch (RecordStoreException rse) {
			rse.printStackTrace();
		}
		
			String s=System.getProperty("microedition.locale");
			// The first code that is a prefix of the device locale wins, so the order of
			// languageCodes matters. With no match, or no locale, nothing is saved or loaded.
			for (int i=0; i<languageCodes.length; i++) {
				String code=languageCodes[i];
				if (s!=null && s.startsWith(code)) {
					saveLanguage(code);
					loadStrings(code);
					return;
				}
			}
	}
	
	/**
	 * Loads English when no array exists yet or when slot 0 is null, which is the state after
	 * loadStrings allocated its array but stored no line. An idx outside 0 to 51 throws, and an
	 * index past the last line read returns null.
	 */
	public static final String getString(int idx) {
		if (strings==null) loadStrings("en");
		else if (strings[0]==null) loadStrings("en");
		return strings[idx];
	}
	
	/**
	 * Writes the level as a 4-byte big-endian int. The first save adds a record and later saves
	 * overwrite it. Any exception ends the method without a report and skips closeStores.
	 */
	public static final void saveLevel(int level) {
		ByteArrayOutputStream mem;
		DataOutputStream mydata;
		byte[] data;
		try {
			openStore("rsLevel");
			mem = new ByteArrayOutputStream();
			mydata = new DataOutputStream(mem);
			try {
				mydata.writeInt(level);
			} catch (IOException e) {
				System.out.println(e);
				e.printStackTrace();
			}
			data = mem.toByteArray();
			if (levelStore.getNumRecords() == 0)
				levelStore.addRecord(data, 0, data.length);
			else
				levelStore.setRecord(levelStore.getNextRecordID() - 1, data, 0,
						data.length);
			closeStores();
		} catch (Exception ex) {
		}
	}

	/**
	 * Stores the code as raw getBytes() bytes with no length prefix, so loadLanguage turns the
	 * whole record back into the string with the same default encoding.
	 */
	public static final void saveLanguage(String locale) {
		ByteArrayOutputStream mem;
		DataOutputStream mydata;
		byte[] data;

		try {
			openStore("rsLanguage");
			mem = new ByteArrayOutputStream();
			mydata = new DataOutputStream(mem);
			try {
				mydata.write(locale.getBytes());
			} catch (IOException e) {
				System.out.println(e);
				e.printStackTrace();
			}
			data = mem.toByteArray();
			if (languageStore.getNumRecords() == 0)
				languageStore.addRecord(data, 0, data.length);
			else
				languageStore.setRecord(languageStore.getNextRecordID() - 1,
						data, 0, data.length);
			closeStores();

		} catch (Exception ex) {
		}
		// These assignments sit after the try, so the in-memory language changes even when writing
		// the record failed.
		QuadraPop.savedLanguage = locale;
		QuadraPop.selectedLanguage = QuadraPop.savedLanguage;
	}

	/**
	 * Same single-record scheme as saveLevel: a 4-byte int, added once and then overwritten.
	 */
	public static final void saveSoundMode(int mode) {
		try {
			openStore("rsSoundMode");
			ByteArrayOutputStream mem = new ByteArrayOutputStream();
			DataOutputStream mydata = new DataOutputStream(mem);
			try {
				mydata.writeInt(mode);
			} catch (IOException e) {
				System.out.println(e);
				e.printStackTrace();
			}
			byte[] data = mem.toByteArray();
			if (soundModeStore.getNumRecords() == 0) {
				soundModeStore.addRecord(data, 0, data.length);
			} else
				soundModeStore.setRecord(soundModeStore.getNextRecordID() - 1,
						data, 0, data.length);
			closeStores();
		} catch (Exception ex) {
		}
	}

	/**
	 * Deletes the current game record. Record IDs are not reused, so the next saveGame adds a
	 * record with a new ID, and getNextRecordID() - 1 still points at it.
	 */
	public static final void clearGame() {
		try {
			openStore("rsGame");
			if (gameStore.getNumRecords() != 0)
				gameStore
						.deleteRecord(gameStore.getNextRecordID() - 1);
			closeStores();
		} catch (Exception ex) {}
	}
	
	/**
	 * openStore creates the store when it is missing, so a first run finds it empty and returns
	 * false. A store error is printed and also gives false.
	 */
	public static final boolean hasSavedGame() {
		try {
			openStore("rsGame");
			if (gameStore.getNumRecords() != 0) {
				closeStores();
				return true;
			}
			closeStores();
			} catch (Exception ex) {
				System.out.println("Error " + ex);
			}
		return false;
	}

	/**
	 * Same check as hasSavedGame, applied to the high-score store.
	 */
	public static final boolean hasHighScores() {
		try {
			openStore("rsHighScore");
			if (highScoreStore.getNumRecords() != 0) {
				closeStores();
				return true;
			}
			closeStores();
			} catch (Exception ex) {
				System.out.println("Error " + ex);
			}
		return false;
	}

	
	/**
	 * Reads the record in exactly the order saveGame writes it, so a field added to one must be
	 * added to the other at the same position. If no record exists, getRecord throws, and the
	 * outer catch prints the error and closes the store. A short record stops at the first failed
	 * read; fields read before it keep their loaded values and the rest keep their old ones.
	 */
	public static final void loadGame() {
		ByteArrayInputStream mem;
		DataInputStream mydata;

		try {
			openStore("rsGame");
			mem = new ByteArrayInputStream(gameStore
					.getRecord(gameStore.getNextRecordID() - 1));
			mydata = new DataInputStream(mem);
			try {
				QuadraPop.speedLevel = mydata.readInt();
				QuadraPop.score = mydata.readInt();
				QuadraPop.popCount = mydata.readInt();
				QuadraPop.chainLevel = mydata.readInt();
				QuadraPop.bonusCount = mydata.readInt();
				QuadraPop.elapsedTicks = mydata.readInt();
				
				// board is 6 columns of 11 cells, stored bottom row first
				for (int i = 0; i < 6; i++) {
					for (int j = 10; j >= 0; j--) {
						// A leading boolean marks an occupied cell. When it is false, nothing more
						// is read for that cell and the slot is set to null.
						if (mydata.readBoolean()) {
							QuadraPop.board[i * 11 + j] = new Enemy(1, 0);
							// Only board cells carry this placed flag. Every other Enemy record
							// starts directly with frame, so the two layouts differ by one
							// boolean.
							QuadraPop.board[i * 11 + j].placed = mydata.readBoolean();
							QuadraPop.board[i * 11 + j].frame = mydata.readInt();
							QuadraPop.board[i * 11 + j].setType(mydata.readInt());
							QuadraPop.board[i * 11 + j].alive = mydata.readBoolean();
							QuadraPop.board[i * 11 + j].length = mydata.readInt();
							QuadraPop.board[i * 11 + j].setX(mydata.readInt());
							QuadraPop.board[i * 11 + j].setY(mydata.readInt());
							QuadraPop.board[i * 11 + j].idleBlocked = mydata
									.readBoolean();
							QuadraPop.board[i * 11 + j].step = mydata.readInt();
							QuadraPop.board[i * 11 + j].tick = mydata.readInt();
							QuadraPop.board[i * 11 + j].state = mydata.readInt();
						} else {
							QuadraPop.board[i * 11 + j] = null;
						}
					}
				}
				
				// Both cursor pieces are always read, with no presence flag, so each is rebuilt as
				// a new Enemy.
				for (int i = 0; i < 2; i++) {
					QuadraPop.cursorPieces[i] = new Enemy(1, 0);
					QuadraPop.cursorPieces[i].frame = mydata.readInt();
					QuadraPop.cursorPieces[i].setType(mydata.readInt());
					QuadraPop.cursorPieces[i].alive = mydata.readBoolean();
					QuadraPop.cursorPieces[i].length = mydata.readInt();
					QuadraPop.cursorPieces[i].setX(mydata.readInt());
					QuadraPop.cursorPieces[i].setY(mydata.readInt());
					QuadraPop.cursorPieces[i].idleBlocked = mydata
							.readBoolean();
					QuadraPop.cursorPieces[i].step = mydata.readInt();
					QuadraPop.cursorPieces[i].tick = mydata.readInt();
					QuadraPop.cursorPieces[i].state = mydata.readInt();
				}
				
				QuadraPop.hasCursorPiece=mydata.readBoolean();
				// faller is filled in place rather than recreated, so it must already exist
				// before loading.
				QuadraPop.faller.frame = mydata.readInt();
				QuadraPop.faller.setType(mydata.readInt());
				QuadraPop.faller.alive = mydata.readBoolean();
				QuadraPop.faller.length = mydata.readInt();
				QuadraPop.faller.setX(mydata.readInt());
				QuadraPop.faller.setY(mydata.readInt());
				QuadraPop.faller.idleBlocked = mydata.readBoolean();
				QuadraPop.faller.step = mydata.readInt();
				QuadraPop.faller.tick = mydata.readInt();
				QuadraPop.faller.state = mydata.readInt();
				
				QuadraPop.cursorA=new Enemy(1, 0);
				QuadraPop.cursorA.frame = mydata.readInt();
				QuadraPop.cursorA.setType(mydata.readInt());
				QuadraPop.cursorA.alive = mydata.readBoolean();
				QuadraPop.cursorA.length = mydata.readInt();
				QuadraPop.cursorA.setX(mydata.readInt());
				QuadraPop.cursorA.setY(mydata.readInt());
				QuadraPop.cursorA.idleBlocked = mydata.readBoolean();
				QuadraPop.cursorA.step = mydata.readInt();
				QuadraPop.cursorA.tick = mydata.readInt();
				QuadraPop.cursorA.state = mydata.readInt();
				
				QuadraPop.cursorB=new Enemy(1, 0);
				QuadraPop.cursorB.frame = mydata.readInt();
				QuadraPop.cursorB.setType(mydata.readInt());
				QuadraPop.cursorB.alive = mydata.readBoolean();
				QuadraPop.cursorB.length = mydata.readInt();
				QuadraPop.cursorB.setX(mydata.readInt());
				QuadraPop.cursorB.setY(mydata.readInt());
				QuadraPop.cursorB.idleBlocked = mydata.readBoolean();
				QuadraPop.cursorB.step = mydata.readInt();
				QuadraPop.cursorB.tick = mydata.readInt();
				QuadraPop.cursorB.state = mydata.readInt();
				QuadraPop.swapState=mydata.readInt();
		
				QuadraPop.fallSpeed=mydata.readInt();
				QuadraPop.fallingCount=mydata.readInt();
				
				// The loop bound comes from the record just read, so it must not exceed
				// fallingList's length. Slots at fallingCount and beyond keep their old contents.
				for (int i=0; i<QuadraPop.fallingCount; i++) {
					if (mydata.readBoolean()) {
						QuadraPop.fallingList[i]=new Enemy(1, 0);
						QuadraPop.fallingList[i].frame = mydata.readInt();
						QuadraPop.fallingList[i].setType(mydata.readInt());
						QuadraPop.fallingList[i].alive = mydata.readBoolean();
						QuadraPop.fallingList[i].length = mydata.readInt();
						QuadraPop.fallingList[i].setX(mydata.readInt());
						QuadraPop.fallingList[i].setY(mydata.readInt());
						QuadraPop.fallingList[i].idleBlocked = mydata.readBoolean();
						QuadraPop.fallingList[i].step = mydata.readInt();
						QuadraPop.fallingList[i].tick = mydata.readInt();
						QuadraPop.fallingList[i].state = mydata.readInt();
					} else {
						QuadraPop.fallingList[i] = null;
					}		
				}
								
				// Reads 30 pairs, 60 ints in all: i = 29 fills groupCells[58] and [59], so
				// groupCells needs at least 60 slots.
				for (int i = 0; i < 15*2; i++) {
					QuadraPop.groupCells[i*2+0] = mydata.readInt();
					QuadraPop.groupCells[i*2+1] = mydata.readInt();
				}
			} catch (IOException e) {
				System.out.println(e);
				e.printStackTrace();
			}
			closeStores();
		} catch (Exception ex) {
			System.out.println("load GameError "+ex);
			ex.printStackTrace();
			// Closes the store after a failure so the next openStore starts fresh. A failure while
			// closing is ignored.
			try { closeStores(); } catch (RecordStoreException e) {}
		}
	}
	
	/**
	 * The record holds six header ints, 66 board cells, two cursor pieces, hasCursorPiece, faller,
	 * cursorA, cursorB, swapState, fallSpeed, fallingCount with its entries, and 60 groupCells
	 * ints. The bytes are built in memory first and stored as one record.
	 */
	public static final void saveGame() {
		ByteArrayOutputStream mem;
		DataOutputStream mydata;
		byte[] data;

		try {
			// With noContinue the stored game is deleted rather than written, so hasSavedGame
			// reports false afterwards.
			if (!QuadraPop.noContinue) {
			openStore("rsGame");
			mem = new ByteArrayOutputStream();
			mydata = new DataOutputStream(mem);
			try {
				mydata.writeInt(QuadraPop.speedLevel);
				mydata.writeInt(QuadraPop.score);
				mydata.writeInt(QuadraPop.popCount);
				mydata.writeInt(QuadraPop.chainLevel);
				mydata.writeInt(QuadraPop.bonusCount);
				mydata.writeInt(QuadraPop.elapsedTicks);
				
				for (int i = 0; i < 6; i++) {
					for (int j = 10; j >= 0; j--) {
						// An empty cell costs one false boolean. An occupied cell writes true
						// followed by its full field set.
						if (QuadraPop.board[i * 11 + j]!=null) {
							mydata.writeBoolean(true);
							mydata.writeBoolean(QuadraPop.board[i * 11 + j].placed);
							mydata.writeInt(QuadraPop.board[i * 11 + j].frame);
							// The value written from getType is restored through setType
							// in loadGame, so the two must stay in step.
							mydata.writeInt(QuadraPop.board[i * 11 + j].getType());
							mydata.writeBoolean(QuadraPop.board[i * 11 + j].alive);
							mydata.writeInt(QuadraPop.board[i * 11 + j].length);
							mydata.writeInt(QuadraPop.board[i * 11 + j].getX());
							mydata.writeInt(QuadraPop.board[i * 11 + j].getY());
							mydata.writeBoolean(QuadraPop.board[i * 11 + j].idleBlocked);
							mydata.writeInt(QuadraPop.board[i * 11 + j].step);
							mydata.writeInt(QuadraPop.board[i * 11 + j].tick);
							mydata.writeInt(QuadraPop.board[i * 11 + j].state);
						} else {
							mydata.writeBoolean(false);
						}
					}
				}
				
				// Cursor pieces are written with no null check, so a null entry throws
				// NullPointerException. The outer catch prints it, and no record is written.
				for (int i = 0; i < 2; i++) {
					mydata.writeInt(QuadraPop.cursorPieces[i].frame);
					mydata.writeInt(QuadraPop.cursorPieces[i].getType());
					mydata.writeBoolean(QuadraPop.cursorPieces[i].alive);
					mydata.writeInt(QuadraPop.cursorPieces[i].length);
					mydata.writeInt(QuadraPop.cursorPieces[i].getX());
					mydata.writeInt(QuadraPop.cursorPieces[i].getY());
					mydata.writeBoolean(QuadraPop.cursorPieces[i].idleBlocked);
					mydata.writeInt(QuadraPop.cursorPieces[i].step);
					mydata.writeInt(QuadraPop.cursorPieces[i].tick);
					mydata.writeInt(QuadraPop.cursorPieces[i].state);
				}
				
				mydata.writeBoolean(QuadraPop.hasCursorPiece);
				mydata.writeInt(QuadraPop.faller.frame);
				mydata.writeInt(QuadraPop.faller.getType());
				mydata.writeBoolean(QuadraPop.faller.alive);
				mydata.writeInt(QuadraPop.faller.length);
				mydata.writeInt(QuadraPop.faller.getX());
				mydata.writeInt(QuadraPop.faller.getY());
				mydata.writeBoolean(QuadraPop.faller.idleBlocked);
				mydata.writeInt(QuadraPop.faller.step);
				mydata.writeInt(QuadraPop.faller.tick);
				mydata.writeInt(QuadraPop.faller.state);
				
				
				
				mydata.writeInt(QuadraPop.cursorA.frame);
				mydata.writeInt(QuadraPop.cursorA.getType());
				mydata.writeBoolean(QuadraPop.cursorA.alive);
				mydata.writeInt(QuadraPop.cursorA.length);
				mydata.writeInt(QuadraPop.cursorA.getX());
				mydata.writeInt(QuadraPop.cursorA.getY());
				mydata.writeBoolean(QuadraPop.cursorA.idleBlocked);
				mydata.writeInt(QuadraPop.cursorA.step);
				mydata.writeInt(QuadraPop.cursorA.tick);
				mydata.writeInt(QuadraPop.cursorA.state);
				
				
				mydata.writeInt(QuadraPop.cursorB.frame);
				mydata.writeInt(QuadraPop.cursorB.getType());
				mydata.writeBoolean(QuadraPop.cursorB.alive);
				mydata.writeInt(QuadraPop.cursorB.length);
				mydata.writeInt(QuadraPop.cursorB.getX());
				mydata.writeInt(QuadraPop.cursorB.getY());
				mydata.writeBoolean(QuadraPop.cursorB.idleBlocked);
				mydata.writeInt(QuadraPop.cursorB.step);
				mydata.writeInt(QuadraPop.cursorB.tick);
				mydata.writeInt(QuadraPop.cursorB.state);
				mydata.writeInt(QuadraPop.swapState);
				
				mydata.writeInt(QuadraPop.fallSpeed);
				mydata.writeInt(QuadraPop.fallingCount);
				
				// Only the first fallingCount slots are written, each preceded by a presence flag,
				// which loadGame uses to restore nulls in that range.
				for (int i=0; i<QuadraPop.fallingCount; i++) {
					if (QuadraPop.fallingList[i]!=null) {
						mydata.writeBoolean(true);
						mydata.writeInt(QuadraPop.fallingList[i].frame);
						mydata.writeInt(QuadraPop.fallingList[i].getType());
						mydata.writeBoolean(QuadraPop.fallingList[i].alive);
						mydata.writeInt(QuadraPop.fallingList[i].length);
						mydata.writeInt(QuadraPop.fallingList[i].getX());
						mydata.writeInt(QuadraPop.fallingList[i].getY());
						mydata.writeBoolean(QuadraPop.fallingList[i].idleBlocked);
						mydata.writeInt(QuadraPop.fallingList[i].step);
						mydata.writeInt(QuadraPop.fallingList[i].tick);
						mydata.writeInt(QuadraPop.fallingList[i].state);
					} else {
						mydata.writeBoolean(false);
					}				
				}
				
				for (int i = 0; i < 15*2; i++) {
					mydata.writeInt(QuadraPop.groupCells[i*2+0]);
					mydata.writeInt(QuadraPop.groupCells[i*2+1]);
				}
			} catch (IOException e) {
				System.out.println(e);
				e.printStackTrace();
			}
			data = mem.toByteArray();
			// The first save adds the record, and later saves overwrite the current one, so the
			// store holds at most one game record.
			if (gameStore.getNumRecords() == 0) {
				gameStore.addRecord(data, 0, data.length);
			} else
				gameStore.setRecord(gameStore.getNextRecordID() - 1, data, 0,
						data.length);
			closeStores();
			} else {
				openStore("rsGame");
				if (gameStore.getNumRecords() != 0)
					gameStore
							.deleteRecord(gameStore.getNextRecordID() - 1);
				closeStores();
			
			}
		} catch (Exception ex) {
			System.out.println("Save Game error "+ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Clears all five entries in memory and then persists them, so the stored record holds five
	 * zero scores with empty names.
	 */
	public static final void resetHighScores() {
		names[0] = "";
		scores[0] = 0;
		names[1] = "";
		scores[1] = 0;
		names[2] = "";
		scores[2] = 0;
		names[3] = "";
		scores[3] = 0;
		names[4] = "";
		scores[4] = 0;
		saveHighScores();
	}
	
	/**
	 * Each entry is a 4-byte int followed by writeUTF output (a 2-byte length, then modified
	 * UTF-8), which matches the reads in loadHighScores. The record is always written as ID 1, the
	 * first ID a new store hands out.
	 */
	public static final void saveHighScores() {
		ByteArrayOutputStream mem;
		DataOutputStream mydata;
		byte[] data;
		try {
			mem = new ByteArrayOutputStream();
			mydata = new DataOutputStream(mem);
			try {
				// openStore throws RecordStoreException, not IOException, so a failure here skips
				// the inner catch and goes to the outer one.
				openStore("rsHighScore");
				for (int i = 0; i < 5; i++) {
					mydata.writeInt(scores[i]);
					mydata.writeUTF(names[i]);
				}
			} catch (IOException e) {
				System.out.println(e);
				e.printStackTrace();
			}
			data = mem.toByteArray();
			if (highScoreStore.getNumRecords() == 0)
				highScoreStore.addRecord(data, 0, data.length);
			else
				highScoreStore.setRecord(1, data, 0, data.length);
			closeStores();
		} catch (RecordStoreException ex) {
			System.out.println(ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Maps a logical name to a stored name. The highscore, soundMode and fallback stores are
	 * opened only while their handle is null, while language and game are reopened on every call.
	 * Any other name, for example "rsLevel", opens the "set" store.
	 */
	private static void openStore(String name) throws RecordStoreException {

		if (name.equals("rsHighScore")) {
			if (highScoreStore == null)
				highScoreStore = RecordStore.openRecordStore("highscore",
						true);
			return;
		} else if (name.equals("rsLanguage")) {
			languageStore = RecordStore.openRecordStore("language", true);
			return;
		} else if (name.equals("rsGame")) {
			gameStore = RecordStore.openRecordStore("game", true);
			return;
		} else if (name.equals("rsSoundMode")) {
			if (soundModeStore == null)
				soundModeStore =  RecordStore.openRecordStore("soundMode", true);
			return;
		}
		else {
			if (levelStore == null)
				levelStore = RecordStore.openRecordStore("set", true);
		}
	}

	/**
	 * Closes every non-null handle and sets it to null. If one close throws, the handles checked
	 * after it stay set.
	 */
	private static void closeStores() throws RecordStoreException {
		if (levelStore != null) {
			levelStore.closeRecordStore();
			levelStore = null;
		}
		if (highScoreStore != null) {
			highScoreStore.closeRecordStore();
			highScoreStore = null;
		}
		if (gameStore != null) {
			gameStore.closeRecordStore();
			gameStore = null;
		}
		if (languageStore != null) {
			languageStore.closeRecordStore();
			languageStore = null;
		}
		if (soundModeStore != null) {
			soundModeStore.closeRecordStore();
			soundModeStore = null;
		}
	}

	/**
	 * Reads five int and UTF pairs from record 1. A short record stops at EOFException, leaving
	 * later entries unchanged. A missing record makes getRecord throw, and the outer catch prints
	 * it.
	 */
	public static final void loadHighScores() {
		ByteArrayInputStream mem;
		DataInputStream mydata;
		try {
			openStore("rsHighScore");
			try {
				mem = new ByteArrayInputStream(highScoreStore
						.getRecord( 1));
				mydata = new DataInputStream(mem);
				for (int i = 0; i < 5; i++) {
					scores[i] = mydata.readInt();
					names[i] = mydata.readUTF();
				}
			} catch (EOFException e) {
				System.out.println(e);
				e.printStackTrace();
			}
			closeStores();
		} catch (Exception ex) {
			System.out.println(ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Returns 1 when no level was stored, after writing that default so later loads find a record.
	 * Store failures during the read are printed and also give the default.
	 */
	public static final int loadLevel() throws RecordStoreException {
		int level = 1;
		ByteArrayInputStream mem;
		DataInputStream mydata;

		openStore("rsLevel");

		if (levelStore.getNumRecords() == 0) {
			saveLevel(1);
			// saveLevel ends with closeStores, which cleared levelStore, so the store must be
			// reopened before reading.
			openStore("rsLevel");
		}

		try {
			mem = new ByteArrayInputStream(levelStore.getRecord(levelStore
					.getNextRecordID() - 1));
			mydata = new DataInputStream(mem);
			try {
				level = mydata.readInt();
			} catch (EOFException e) {
				System.out.println(e);
				e.printStackTrace();
			}
		} catch (RecordStoreException ex) {
			System.out.println(ex);
			ex.printStackTrace();
		} catch (IOException e) {
			System.out.println(e);
			e.printStackTrace();
		}
		closeStores();
		return level;
	}

	/**
	 * Returns null when nothing has been stored. Otherwise the whole latest record becomes the
	 * string.
	 */
	public static final String loadLanguage() throws RecordStoreException {
		String loc = null;

		openStore("rsLanguage");

		if (languageStore.getNumRecords() != 0) {
			try {
				loc = new String(languageStore.getRecord(languageStore
						.getNextRecordID() - 1));
			} catch (RecordStoreException ex) {
				System.out.println(ex);
				ex.printStackTrace();
			}
		}
		closeStores();

		return loc;
	}

	/**
	 * Follows the same pattern as loadLevel: it writes and then rereads a default of 1 when the
	 * store is empty, and returns that default when a read fails.
	 */
	public static final int loadSoundMode() throws RecordStoreException {
		int mode = 1;
		ByteArrayInputStream mem;
		DataInputStream mydata;

		openStore("rsSoundMode");

		// saveSoundMode closes all stores, which is why openStore is called again inside this
		// branch.
		if (soundModeStore.getNumRecords() == 0) {
			saveSoundMode(1);
			openStore("rsSoundMode");
		}

		try {
			mem = new ByteArrayInputStream(soundModeStore
					.getRecord(soundModeStore.getNextRecordID() - 1));
			mydata = new DataInputStream(mem);
			try {
				mode = mydata.readInt();
			} catch (EOFException e) {
				System.out.println(e);
				e.printStackTrace();
			}
		} catch (RecordStoreException ex) {
			System.out.println(ex);
			ex.printStackTrace();
		} catch (IOException e) {
			System.out.println(e);
			e.printStackTrace();
		}
		closeStores();
		return mode;
	}

	/**
	 * Reads /<code>.properties as UTF-8 and splits it on CR and LF. Empty pieces are skipped, so a
	 * CRLF pair yields one line, not a blank entry. A line is kept only when a line break follows
	 * it, so the file's last line needs a trailing newline. More than 52 lines overflow the array;
	 * the exception is caught, and the layout and selected-language updates are skipped.
	 */
	public static final void loadStrings(String aLangCode) {
		int idx=0;
		// A new array replaces the old one before reading, so a failed read leaves only the lines
		// stored before the failure, and getString treats an empty slot 0 as unloaded.
		strings=new String[52];
		String lang=null;
		StringBuffer b=new StringBuffer(1024);
		try {
			// The path starts with "/", so the resource is looked up from the root of the
			// application's resources, not relative to a package.
			InputStreamReader r =new InputStreamReader(b.getClass().getResourceAsStream("/"+aLangCode+".properties"),"UTF-8");
			char[] buff=new char[1024];
			int flen;
			while((flen=r.read(buff,0,buff.length))!=-1){
			    b.append(buff,0,flen);
			}
			r.close();
			lang= new String(b);
			b=new StringBuffer();
			// one string per non-empty line
			for (int i=0; i<lang.length(); i++){
			  	if ((lang.charAt(i)=='\r')||(lang.charAt(i)=='\n')){
			  		if (b.length()!=0){
				  		strings[idx]=new String(b);
				  		idx++;
				  		b=new StringBuffer();
			  		}
			  	}
			  	else b.append(lang.charAt(i));
			}
			// Codes starting with "zh-", such as "zh-TW", turn on per-character wrapping.
			// computeLayout runs after both this flag and the strings are set.
			if (aLangCode.startsWith("zh-")) QuadraPop.wrapByChar=true;
			else QuadraPop.wrapByChar=false;
			QuadraPop.computeLayout();
			QuadraPop.selectedLanguage=aLangCode;
			}
		catch (Exception ex){
			System.out.println("Error In Reading Language Resource : "+ex.toString());
		}
		
	}
	
	
};
