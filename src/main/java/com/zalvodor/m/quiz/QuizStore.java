package com.zalvodor.m.quiz;

import com.zalvodor.core.tags.Page;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.core.text.RecordCache;
import com.zalvodor.core.text.RecordPageStore;
import com.zalvodor.media.util.TextUtil;

import javax.microedition.rms.RecordStoreFullException;

/**
 * Per-quiz progress records. Record 24 holds the ids of fourteen records:
 *   - [0]: session count
 *   - [1]: current session start time ms
 *   - [2]: int[] elapsed-ms history, one entry per finished session
 *   - [3]: String[] quiz keys
 *   - [4]: int[]    per-quiz answered score (-1 = unanswered)
 *   - [5]: int[]    per-quiz maximum value
 *   - [6]: long[]   per-quiz answer timestamp
 *   - [7]: int[]    per-quiz unanswered-view count
 *   - [8]: String[] per-question quiz keys
 *   - [9]: String[] per-question labels
 *   - [10]: String[] per-question answer values
 *   - [11]: int[]    per-question correctness (-1/0/1)
 *   - [12]: int[]    per-question kind
 *   - [13]: int[]    per-question failure count
 *
 * The data read is cached in the record cache's `owner` field.
 */
public class QuizStore extends RecordPageStore {

	/** Prefix of the record name under which a quiz's title is stored. */
	public static String titlePrefix="_lo";

	/** Read the `StoreData` for `page`'s record cache. */
	public static StoreData loadData(Page page){
		return readData(getStore(page));
	}

	/** Read the `StoreData` for `store`, or return the one cached in
	 * `store.owner`. */
	public static StoreData readData(RecordCache store) {
		// The first read caches everything in `store.owner`, so later calls reuse the cached
		// arrays, and the writes here update both the cache and the records.
		if (store.owner==null)
		{
			int[] slots = readIntArray(24, store);
			StoreData data = new StoreData();
			// An empty index record means this store was never used; each slot gets a fresh 4-byte
			// record and its id is saved in record 24.
			if (slots.length<=0)
			{
				// first use: allocate an empty record for every slot
				int[] fresh = new int[14];
				byte[] defaultByte = new byte[]{0,0,0,0};
				for (int i=0; i<fresh.length; i++)
				{
					try{
						fresh[i] = appendBytes(defaultByte, store);
					}catch(Exception e){}
				}
				// On first use the data arrays are not read, so the fields start with the defaults
				// of `StoreData`.
				data.slots = fresh;
				writeIntArray(24, fresh, store);
			}else{
				data.slots=slots;
				data.sessionCount = readIntValue(slots[0], store);
				data.sessionStart = readLongValue(slots[1], store);
				data.elapsed = readIntArrayAt(slots[2], store);
				data.keys = readStringArray(slots[3], store);
				data.answered = readIntArrayAt(slots[4], store);
				data.maxValues = readIntArrayAt(slots[5], store);
				data.lastAnswered = readLongArray(slots[6], store);
				data.unansweredViews = readIntArrayAt(slots[7], store);
				data.entryKeys = readStringArray(slots[8], store);
				data.labels = readStringArray(slots[9], store);
				data.answerLabels = readStringArray(slots[10], store);
				data.correct = readIntArrayAt(slots[11], store);
				data.kinds = readIntArrayAt(slots[12], store);
				data.failedCounts = readIntArrayAt(slots[13], store);
			}
			store.owner=data;
		}
		return (StoreData)store.owner;
	}

	/** Record the start of a new session: bumps `sessionCount`, stamps `sessionStart`. */
	public static void recordStart(RecordCache store){
		StoreData data = readData(store);
		data.sessionCount++;
		data.sessionStart = System.currentTimeMillis();
		writeBytesAt(data.slots[0], intToBytes(data.sessionCount), store);
		writeLong(data.slots[1], data.sessionStart, store);
	}

	/** Mark `key` as answered with `answeredValue` (the score, negative
	 * values count as 0). Returns true if newly counted; false if `key` is
	 * already answered — never overwrites an existing answer. A missing `key`
	 * is created with `maxValue` and `title`. */
	public static boolean markAnswered(int answeredValue, int maxValue, String key, String title, Page page) throws RecordStoreFullException {
		StoreData data = loadData(page);
		if (answeredValue<0)
			answeredValue=0;
		int idx = TextUtil.indexOfString(data.keys,key);
		// A new key is appended last, so its index is the new last position.
		if (idx<0)
		{
			putKey(key, page, maxValue, title);
			idx=data.keys.length-1;
		}
		// A quiz keeps its first score; later calls leave it unchanged and return false.
		if (data.answered[idx]<0)
		{
			data.answered[idx]=answeredValue;
			data.lastAnswered[idx] = System.currentTimeMillis();
			writeIntArrayAt(data.slots[4], data.answered, getStore(page));
			writeLongArray(data.slots[6], data.lastAnswered, getStore(page));
			return true;
		}
		return false;
	}

	/** Returns the recorded score for `key`, or -1 if `key` has no score.
	 * If `key` is absent and `maxValue >= 0`, creates a fresh entry with
	 * `answered = -1` and `title` stored. */
	public static int getAnswered(String key,int maxValue, String title, Page page) throws RecordStoreFullException
	{
		StoreData data = loadData(page);
		int idx = TextUtil.indexOfString(data.keys,key);
		// A negative `maxValue` turns this into a pure lookup that does not create a missing key.
		if (idx<0 && maxValue<0)
			return -1;
		if (idx<0)
		{
			putKey(key, page, maxValue, title);
			return -1;
		}
		return data.answered[idx];
	}

	/** Increment the view-without-answer count for `key`. No-op if `key`
	 * is already answered. Creates a fresh entry with the given `maxValue`
	 * and `title` if `key` is absent. */
	public static void countView(String key, Page page, int maxValue, String title) throws RecordStoreFullException {
		StoreData data= loadData(page);
		int idx = TextUtil.indexOfString(data.keys,key);
		if (idx<0)
		{
			putKey(key, page, maxValue, title);
			idx=data.keys.length-1;
		}
		if (data.answered[idx]>=0)
			return;
		data.unansweredViews[idx]++;
		writeIntArrayAt(data.slots[7], data.unansweredViews, getStore(page));
	}

	/** Increment the per-question failure count for `label`/`kind` within
	 * the `key` quiz. No-op if `key` is already answered. */
	public static void countFailure(String key, String label, int kind, Page page) {
		StoreData data = loadData(page);
		int idx = TextUtil.indexOfString(data.keys,key);
		// An unknown key is not created here; the failure is still counted against a new entry.
		if (idx>=0 && data.answered[idx]>=0)
			return;
		int entry = findEntry(key, label, kind, data);
		if (entry<0)
		{
			ensureEntry(key, label, kind, page);
			// `ensureEntry` appends to every entry table, so the new entry is the last index of
			// each.
			entry=data.failedCounts.length-1;
		}
		data.failedCounts[entry]++;
		writeIntArrayAt(data.slots[13], data.failedCounts, getStore(page));
	}

	/** Save the quiz `score` and the per-question answers and correctness.
	 * `labels`, `kinds`, `answerLabels` and `correct` are parallel arrays.
	 * Nothing is saved per question if the quiz was already answered. */
	public static void saveResults(String key, String[] labels, int[] kinds, String[] answerLabels, boolean[] correct, int score, int maxValue, String title, Page page) throws RecordStoreFullException {
		StoreData data = loadData(page);
		// Returns early when the quiz already had a score, so per-question answers are written
		// only with the first score.
		if (!markAnswered(score, maxValue, key, title, page)) return;

		for (int i = 0; i < labels.length; i++) {
			int entry = findEntry(key, labels[i], kinds[i], data);
			if (entry<0)
			{
				ensureEntry(key, labels[i], kinds[i], page);
				entry=data.labels.length-1;
			}
			data.correct[entry]=correct[i]?1:0;
			data.answerLabels[entry]=answerLabels[i];
		}
		writeIntArrayAt(data.slots[11], data.correct, getStore(page));
		writeStringArrayAt(data.slots[10], data.answerLabels, getStore(page));
	}

	/** Register `key` with the given `maxValue` and `title`. */
	public static void registerKey(String key, Page page, int maxValue, String title) throws RecordStoreFullException {
		putKey(key, page, maxValue, title);
	}

	/** Upsert `key` in the key table. An existing key gets its maximum value
	 * updated; a fresh key is appended as unanswered. The title is stored
	 * under the `titlePrefix`+`key` name. */
	private static void putKey(String key, Page page, int maxValue, String title) throws RecordStoreFullException {
		StoreData data = loadData(page);
		RecordCache store = getStore(page);
		int idx = TextUtil.indexOfString(data.keys,key);
		// For an existing key only the maximum value is replaced; score, timestamp and view count
		// stay.
		if (idx>=0)
			data.maxValues[idx]=maxValue;
		else{
			// All five key tables get one element each so that they keep one index per quiz.
			data.keys = TextUtil.appendString(data.keys, key);
			data.answered = TextUtil.appendInt(data.answered, -1);
			data.maxValues = TextUtil.appendInt(data.maxValues, maxValue);
			data.lastAnswered = TextUtil.appendLong(data.lastAnswered, 0);
			data.unansweredViews = TextUtil.appendInt(data.unansweredViews, 0);
		}
		writeStringArrayAt(data.slots[3], data.keys, store);
		writeIntArrayAt(data.slots[4], data.answered, store);
		writeIntArrayAt(data.slots[5], data.maxValues, store);
		writeLongArray(data.slots[6], data.lastAnswered, store);
		writeIntArrayAt(data.slots[7], data.unansweredViews, store);
		// The title is rewritten on every call, including for existing keys.
		writeNamedString(titlePrefix+key, title, store);
	}

	/** Return the `RecordCache` for `page`: `page.store` if set, else
	 * `page.backing`, which is opened on first use. */
	public static RecordCache getStore(Page page) {
		if (page.store!=null)
			return page.store;
		if (page.backing==null)
		{
			try{
				// If opening fails, the error is printed and null is returned.
				page.backing=obtainHandle(KeyCodes.defaultStoreId(),true,false);
			}catch(Exception e){e.printStackTrace();}
		}
		return page.backing;
	}

	/** Append a new question entry with default values to all entry tables
	 * so they stay aligned. */
	private static void ensureEntry(String key,String label,int kind, Page page)
	{
		StoreData data = loadData(page);
		RecordCache store = getStore(page);
		data.correct = TextUtil.appendInt(data.correct, -1);
		data.failedCounts = TextUtil.appendInt(data.failedCounts, 0);
		data.kinds = TextUtil.appendInt(data.kinds, kind);
		data.labels = TextUtil.appendString(data.labels, label);
		data.entryKeys = TextUtil.appendString(data.entryKeys, key);
		data.answerLabels = TextUtil.appendString(data.answerLabels, "");
		writeStringArrayAt(data.slots[8], data.entryKeys, store);
		writeStringArrayAt(data.slots[9], data.labels, store);
		writeStringArrayAt(data.slots[10], data.answerLabels, store);
		writeIntArrayAt(data.slots[11], data.correct, store);
		writeIntArrayAt(data.slots[12], data.kinds, store);
		writeIntArrayAt(data.slots[13], data.failedCounts, store);
	}

	/** Find the entry-table index matching `key`+`label`+`kind`, or -1. */
	private static int findEntry(String key,String label,int kind, StoreData data)
	{
		for (int i = 0; i < data.labels.length; i++) {
			if (data.kinds[i] == kind
					&& data.labels[i].compareTo(label) == 0
					&& data.entryKeys[i].compareTo(key) == 0)
				return i;
		}
		return -1;
	}

	/** Append the elapsed time in ms since `sessionStart` to the
	 * elapsed history. No-op if `store` is null. */
	public static void recordElapsed(RecordCache store) {
		if (store==null) return;
		StoreData data = readData(store);
		// The difference is cast to int, so sessions longer than about 24.8 days wrap around.
		int elapsedMs = (int)(System.currentTimeMillis()-data.sessionStart);
		data.elapsed = TextUtil.appendInt(data.elapsed, elapsedMs);
		writeIntArrayAt(data.slots[2], data.elapsed, store);
	}

	/** Sum over every quiz of the stored maximum value. */
	public static int totalMaxValues(Page page) {
		StoreData data = loadData(page);
		int n = 0;
		for (int i = 0; i < data.maxValues.length; i++)
			n = n + data.maxValues[i];
		return n;
	}

	/** Sum over every quiz of the answered score. */
	public static int totalAnswered(Page page) {
		StoreData data = loadData(page);
		int n = 0;
		// Unanswered quizzes hold -1 and are left out of the sum.
		for (int i = 0; i < data.answered.length; i++)
			if (data.answered[i] >= 0)
			n = n + data.answered[i];
		return n;
	}



}
