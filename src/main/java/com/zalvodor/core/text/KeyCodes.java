package com.zalvodor.core.text;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import com.zalvodor.app.ui.ProgressCanvas;
import com.zalvodor.media.util.TextUtil;
import com.zalvodor.serial.ByteCodec;

/**
 * Settings kept in the record store "cfg": the key table, the int settings, user data, fonts, a
 * map of texts, the registry of saved pages (each page is a record store named by its id), the
 * folder tree and media records. All members are static.
 */
public class KeyCodes {

	/**
	 * The settings record store; saved pages use separate stores named by their numeric id.
	 */
	static final String STORE_NAME = "cfg";

	// records of the settings store, created in this order in a new store; the string list of
	// slot n (2 users, 3 passwords) is record REC_STRINGS + n
	static final int REC_CONFIG = 1, REC_CODES = 2, REC_TEXT_KEYS = 3, REC_TEXT_VALUES = 4,
			REC_HANDLES = 5, REC_NAMES = 6, REC_TITLES = 7, REC_FOLDERS = 8,
			REC_FOLDER_NAMES = 9, REC_FOLDER_PARENTS = 10, REC_STRINGS = 10, REC_COUNT = 13;

	/** Key table: fire, up, down, left, right, *, #, 0. Loaded in place, never reassigned. */
	public static final int[] codes = new int[8];

	/** Int settings (MLIBERA-APP-i). Loaded in place, never reassigned. */
	public static final int[] config = new int[20];

	/** 0 normal start, 1 settings store just created, 2 application name changed. */
	public static int storeMode = 0;
	/** Time of the first start, the fallback suffix of the device id. */
	public static long deviceKey;

	/** Ids of the stores opened as backing stores of unsaved pages. */
	public static long[] activeEntries = new long[0];

	/**
	 * Parallel to userPasswords, index for index; both are saved as the string lists of slots 2
	 * and 3, which are records 12 and 13.
	 */
	public static String[] userNames = new String[0];
	public static String[] userPasswords = new String[0];
	public static String telephone = "";

	// font face and size
	public static int fontFace = Font.FACE_SYSTEM;
	public static int fontSize = Font.SIZE_MEDIUM;

	// traffic counters and costs: shown on pages, never counted (no network layer)
	public static final long bytesTransferred = 0;
	public static final int costDivisor = 100 * 1024;
	public static final int costFactor = 1;

	// registry of saved pages, parallel arrays
	public static long[] recordHandles = new long[0];
	/**
	 * recordHandles, recordNames, titles and folders share one index per saved page; every add or
	 * remove below touches all four and then calls flush.
	 */
	public static String[] recordNames = new String[0];
	static String[] titles = new String[0];
	static int[] folders = new int[0];

	// folder tree: folder id i+1 has name folderNames[i] and parent folderParents[i]; 0 is the root
	static String[] folderNames = new String[0];
	/**
	 * Folders are only ever appended here, and a new folder's parent is the root or an existing
	 * folder, so a parent id is always lower than its child's id.
	 */
	static int[] folderParents = new int[0];

	// map of texts
	static String[] textKeys = new String[0];
	/**
	 * Parallel to textKeys; setText appends only absent keys, so each key appears once.
	 */
	static String[] textValues = new String[0];

	/**
	 * Null until openStore succeeds; until then readBytes returns null, freeDiscMemory returns -1,
	 * and writes are only logged.
	 */
	static RecordStore store;

	// ************************* settings store *************************

	/** Opens (or creates) the settings store; a new store sets storeMode 1. */
	public static void openStore() throws RecordStoreFullException {
		try {
			store = RecordStore.openRecordStore(STORE_NAME, true);
			// Record ids of a new store start at 1, so adding REC_COUNT empty records in order
			// gives ids 1..13, matching the REC_ constants.
			if (store.getNumRecords() <= 0) {
				storeMode = 1;
				for (int i = 0; i < REC_COUNT; i++)
					store.addRecord(new byte[0], 0, 0);
			}
		} catch (RecordStoreFullException e) {
			// A full store is passed on to the caller; any other failure is only logged and may
			// leave store null.
			throw e;
		} catch (Exception e) {
			TextUtil.logError(e, "KeyCodes.openStore");
		}
	}

	/** Reads every setting from the store; missing values get their defaults. */
	public static void loadConfig() {
		int[] c = ByteCodec.bytesToIntArray(readBytes(REC_CONFIG));
		// A saved array of 12 ints fills only config[0..11] and leaves the rest unchanged; one of
		// 25 ints keeps only its first 20.
		System.arraycopy(c, 0, config, 0, Math.min(c.length, config.length));
		int[] k = ByteCodec.bytesToIntArray(readBytes(REC_CODES));
		// Only a table of exactly 8 codes is accepted; the empty record of a new store is replaced
		// by the device table and saved.
		if (k.length == codes.length) {
			System.arraycopy(k, 0, codes, 0, codes.length);
		} else {
			try {
				// The key codes come from the main canvas, so AppState.instance.mainForm must
				// exist before this runs.
				saveCodes(ProfileLoader.getKeyCodes());
			} catch (Exception e) {
				TextUtil.logError(e, "KeyCodes.loadConfig");
			}
		}
		textKeys = ByteCodec.bytesToStringArray(readBytes(REC_TEXT_KEYS));
		textValues = ByteCodec.bytesToStringArray(readBytes(REC_TEXT_VALUES));
		recordHandles = ByteCodec.bytesToLongArray(readBytes(REC_HANDLES));
		recordNames = ByteCodec.bytesToStringArray(readBytes(REC_NAMES));
		titles = ByteCodec.bytesToStringArray(readBytes(REC_TITLES));
		folders = ByteCodec.bytesToIntArray(readBytes(REC_FOLDERS));
		folderNames = ByteCodec.bytesToStringArray(readBytes(REC_FOLDER_NAMES));
		folderParents = ByteCodec.bytesToIntArray(readBytes(REC_FOLDER_PARENTS));
		userNames = ByteCodec.bytesToStringArray(readBytes(REC_STRINGS + 2));
		userPasswords = ByteCodec.bytesToStringArray(readBytes(REC_STRINGS + 3));
		// The map of texts must be loaded above before these getText calls.
		telephone = getText("tel", "");
		fontFace = TextUtil.parseIntOr(getText("ff", null), Font.FACE_SYSTEM);
		fontSize = TextUtil.parseIntOr(getText("fs", null), Font.SIZE_MEDIUM);
		// A missing or unparsable value gives -1, so the first start stores the current time and
		// later starts keep it.
		deviceKey = TextUtil.parseLongOr(getText("dk", null), -1);
		if (deviceKey < 0) {
			deviceKey = System.currentTimeMillis();
			setText("dk", "" + deviceKey);
		}
	}

	/** The bytes of a record of the settings store, or null. */
	public static byte[] readBytes(int recordId) {
		try {
			return store.getRecord(recordId);
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeBytes(int recordId, byte[] data) {
		try {
			// A null array or an unopened store is only logged; nothing is written.
			store.setRecord(recordId, data, 0, data.length);
		} catch (Exception e) {
			TextUtil.logError(e, "KeyCodes.writeBytes");
		}
	}

	/** Adds a record to the settings store and returns its id, or -1. */
	public static int addRecord(byte[] data) {
		try {
			return store.addRecord(data, 0, data.length);
		} catch (Exception e) {
			TextUtil.logError(e, "KeyCodes.addRecord");
			return -1;
		}
	}

	/** Writes the registry and the folder tree. */
	public static void flush() {
		// All six records are rewritten on every call, even when only one array changed.
		writeBytes(REC_HANDLES, ByteCodec.longArrayToBytes(recordHandles));
		writeBytes(REC_NAMES, ByteCodec.stringArrayToBytes(recordNames));
		writeBytes(REC_TITLES, ByteCodec.stringArrayToBytes(titles));
		writeBytes(REC_FOLDERS, ByteCodec.intArrayToBytes(folders));
		writeBytes(REC_FOLDER_NAMES, ByteCodec.stringArrayToBytes(folderNames));
		writeBytes(REC_FOLDER_PARENTS, ByteCodec.intArrayToBytes(folderParents));
	}


	public static void release(Object page) {
	}

	/** Closes the settings store. */
	public static void shutdown(Object unused) {
		try {
			if (store != null) store.closeRecordStore();
		} catch (Exception e) {
		}
		// Cleared even when closing fails, so later reads return null.
		store = null;
	}

	public static void reset() {
		// Only forgets the ids; the stores themselves are not deleted.
		activeEntries = new long[0];
	}

	/** Free bytes of the settings store, or -1 if unknown. */
	public static long freeDiscMemory() {
		try {
			return store.getSizeAvailable();
		} catch (Exception e) {
			return -1;
		}
	}


	// ************************* int settings and key table *************************

	public static int getInt(int index) {
		// There is no bounds check, so index must be 0..19.
		return config[index];
	}


	/** Sets an int setting and saves all of them. */
	public static void setInt(int index, int value) {
		config[index] = value;
		// The whole config array is rewritten for each single change.
		writeBytes(REC_CONFIG, ByteCodec.intArrayToBytes(config));
	}


	/** Copies a key table into codes and saves it. */
	public static void saveCodes(int[] table) {
		// The identity test lets saveCodes(codes) just persist the current table; any other table
		// must hold at least 8 entries.
		if (table != codes) System.arraycopy(table, 0, codes, 0, codes.length);
		writeBytes(REC_CODES, ByteCodec.intArrayToBytes(codes));
	}

	// ************************* users, telephone, fonts *************************

	/** Saves a string list: slot 2 holds the user names, slot 3 the passwords. */
	public static void setStrings(int slot, String[] values) {
		writeBytes(REC_STRINGS + slot, ByteCodec.stringArrayToBytes(values));
	}


	/** The user name saved for a key (a page id or the data name). */
	public static void setUser(String user, String key) {
		// The prefixes "u", "p", "r" and "m" keep users, passwords, media record ids and paths
		// apart in the one map of texts.
		setText("u" + key, user);
	}

	public static void setPassword(String password, String key) {
		setText("p" + key, password);
	}

	public static String getUser(String key) {
		return getText("u" + key, "");
	}

	public static void setTelephone(String number) {
		telephone = number;
		setText("tel", number);
	}

	public static void setFontFace(int face) {
		fontFace = face;
		setText("ff", "" + face);
	}

	public static void setFontSize(int size) {
		fontSize = size;
		setText("fs", "" + size);
	}

	public static Font defaultFont() {
		return Font.getFont(fontFace, Font.STYLE_PLAIN, fontSize);
	}


	// ************************* map of texts *************************

	public static String getText(String key, String def) {
		int i = TextUtil.indexOfString(textKeys, key);
		return i < 0 ? def : textValues[i];
	}


	/** The value at a position of the map, or null. */
	public static String getText(int index) {
		return index >= 0 && index < textValues.length ? textValues[index] : null;
	}

	/** Sets a text and saves the map. */
	public static void setText(String key, String value) {
		int i = TextUtil.indexOfString(textKeys, key);
		if (i < 0) {
			textKeys = TextUtil.appendString(textKeys, key);
			textValues = TextUtil.appendString(textValues, value);
		} else {
			textValues[i] = value;
		}
		// Both arrays are rewritten together, so positions stay aligned in the store.
		writeBytes(REC_TEXT_KEYS, ByteCodec.stringArrayToBytes(textKeys));
		writeBytes(REC_TEXT_VALUES, ByteCodec.stringArrayToBytes(textValues));
	}

	// ************************* media records *************************

	/** Saves media bytes under a key, with the path they came from. */
	public static void storeRecord(String key, String path, String fileName, byte[] data, Object owner) {
		// Record ids start at 1, so 0 or less means no record yet. If addRecord fails, "-1" is
		// saved, and the next call tries to add again.
		int id = TextUtil.parseIntOr(getText("r" + key, null), -1);
		if (id > 0) writeBytes(id, data);
		else setText("r" + key, "" + addRecord(data));
		setText("m" + key, path);
	}

	public static byte[] loadRecord(String key) {
		int id = TextUtil.parseIntOr(getText("r" + key, null), -1);
		return id > 0 ? readBytes(id) : null;
	}

	public static String resolvePath(String key) {
		return getText("m" + key, null);
	}

	// ************************* registry of saved pages *************************

	/** The id of the store saved under a name, or -1. */
	public static long findStore(String name) {
		int i = TextUtil.indexOfString(recordNames, name);
		return i < 0 ? -1 : recordHandles[i];
	}

	/** Registers a new store and returns its id (the next free one after the unsaved pages' store); a store left under that id is deleted. */
	public static long createStore(int folder, String title, String name) {
		// The inner call yields the id that defaultStoreId hands to unsaved pages, and the outer
		// call skips past it. Example: handles {1,2,4} give 3, then 5.
		long id = newStoreId(newStoreId(0));
		try {
			// Removes a store left under this id so the page starts empty; a missing store throws,
			// and that is ignored.
			RecordStore.deleteRecordStore("" + id);
		} catch (Exception e) {
		}
		updateStore(id, folder, title, name);
		return id;
	}

	/** Sets folder, title and name of a store, registering it if needed. */
	public static void updateStore(long id, int folder, String title, String name) {
		int i = TextUtil.indexOfLong(recordHandles, id);
		if (i < 0) {
			recordHandles = TextUtil.appendLong(recordHandles, id);
			recordNames = TextUtil.appendString(recordNames, name);
			titles = TextUtil.appendString(titles, title);
			folders = TextUtil.appendInt(folders, folder);
		} else {
			recordNames[i] = name;
			titles[i] = title;
			folders[i] = folder;
		}
		flush();
	}

	public static void setHandleTitle(long id, String title) {
		int i = TextUtil.indexOfLong(recordHandles, id);
		// An unknown id changes nothing, but flush still runs.
		if (i >= 0) titles[i] = title;
		flush();
	}

	public static String getHandleTitle(long id) {
		int i = TextUtil.indexOfLong(recordHandles, id);
		if (i < 0) return "";
		// A blank title falls back to the saved name.
		return TextUtil.isBlank(titles[i]) ? recordNames[i] : titles[i];
	}

	/** Deletes a saved page: its record store and its registry entry. */
	public static void deleteStore(long id, ProgressCanvas progress) {
		// Opens without creating; if opening fails, only the registry entry is dropped here.
		RecordCache handle = RecordPageStore.obtainHandle(id, false, false);
		if (handle != null) handle.deleteStore(progress);
		else removeStore(id);
	}

	/** Drops a store from the registry only. */
	public static void removeStore(long id) {
		int i = TextUtil.indexOfLong(recordHandles, id);
		if (i < 0) return;
		recordHandles = TextUtil.removeLongAt(recordHandles, i);
		recordNames = TextUtil.removeStringAt(recordNames, i);
		titles = TextUtil.removeStringAt(titles, i);
		folders = TextUtil.removeIntAt(folders, i);
		flush();
	}

	/** The store that holds the data of unsaved pages: the lowest id no saved page uses, the same for every page until one is saved into it. */
	public static long defaultStoreId() {
		long id = newStoreId(0);
		// Appended on every call, so the same id can appear several times.
		activeEntries = TextUtil.appendLong(activeEntries, id);
		return id;
	}

	/** The lowest id above `after` that no saved page uses. */
	static long newStoreId(long after) {
		long id = after + 1;
		while (TextUtil.indexOfLong(recordHandles, id) >= 0)
			id++;
		return id;
	}

	// ************************* folder tree *************************

	/** The folder id of a path such as "a/b", creating missing folders; null or "" is the root. */
	public static int obtainFolder(String path) {
		return folderOf(path, true);
	}

	/** The path of a folder, "" for the root. */
	public static String folderPath(int folder) {
		if (folder <= 0 || folder > folderNames.length) return "";
		// Parent ids are lower than child ids, so the recursion ends at the root.
		String parent = folderPath(folderParents[folder - 1]);
		return parent.length() == 0 ? folderNames[folder - 1] : parent + "/" + folderNames[folder - 1];
	}

	/** The folder id of a path, or the root if there is none. */
	public static int findId(String path) {
		return folderOf(path, false);
	}


	static int folderOf(String path, boolean create) {
		if (TextUtil.isBlank(path)) return 0;
		String[] parts = TextUtil.splitString(path, '/');
		int folder = 0;
		for (int p = 0; p < parts.length; p++) {
			int next = -1;
			for (int i = 0; i < folderNames.length && next < 0; i++)
				if (folderParents[i] == folder && folderNames[i].equals(parts[p])) next = i + 1;
			if (next < 0) {
				// Lookup does not fall back to the deepest match: "a/x" with only "a" existing
				// gives 0.
				if (!create) return 0;
				folderNames = TextUtil.appendString(folderNames, parts[p]);
				folderParents = TextUtil.appendInt(folderParents, folder);
				next = folderNames.length;
				// Each created folder is flushed at once, so "a/b/c" with none existing writes the
				// registry three times.
				flush();
			}
			folder = next;
		}
		return folder;
	}

	public static int getParentId(int folder) {
		return folder > 0 && folder <= folderParents.length ? folderParents[folder - 1] : 0;
	}


	public static int[] getChildIds(int folder) {
		int[] ids = new int[0];
		for (int i = 0; i < folderParents.length; i++)
			if (folderParents[i] == folder) ids = TextUtil.appendInt(ids, i + 1);
		return ids;
	}


	public static long[] getChildHandles(int folder) {
		long[] ids = new long[0];
		for (int i = 0; i < folders.length; i++)
			if (folders[i] == folder) ids = TextUtil.appendLong(ids, recordHandles[i]);
		return ids;
	}


	public static String getFolderName(int folder) {
		return folder > 0 && folder <= folderNames.length ? folderNames[folder - 1] : "";
	}

	/** The folders from the root down to folder. */
	public static int[] folderChain(int folder) {
		// Example: folder 3 whose parent is 1, which sits under the root, gives {0,1,3}, and the
		// root gives {0}. An out-of-range id has parent 0, so 99 gives {0,99}.
		int[] chain = new int[] { folder };
		while (folder > 0) {
			folder = getParentId(folder);
			int[] longer = new int[chain.length + 1];
			longer[0] = folder;
			System.arraycopy(chain, 0, longer, 1, chain.length);
			chain = longer;
		}
		return chain;
	}

	/** The folder itself if it exists, else -1. */
	public static int existingFolder(int folder) {
		// The root 0 counts as existing.
		return folder >= 0 && folder <= folderNames.length ? folder : -1;
	}
}
