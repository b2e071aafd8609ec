/*
 * Holds one page's data: its page bytes with their indexes, attached data blobs, and a small
 * key/value table. Pages and blobs live either in memory arrays or, when store is set, in a
 * RecordCache. In memory mode, compactPages must run before each addPage, because it appends the
 * empty last slot that addPage fills. Blobs are addressed by index: addData appends to cachedData,
 * recordIds and the flow's labels together, and removeData clears them in place. loadData looks a
 * blob up in the cache first, then in the store, then in the current screen's page.
 */
package com.zalvodor.core.tags;

import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.core.text.RecordCache;
import com.zalvodor.core.text.RecordPageStore;
import com.zalvodor.elements.Element;
import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.serial.ByteCodec;
import com.zalvodor.app.AppState;

import javax.microedition.lcdui.Font;

/**
 * Datenklasse einer Seite: Seitendaten, Elemente, zwischengespeicherte Bytes und Schluessel/Wert-Paare.
 */
public class Page {
    public String label = "";
    public String url = null;
    public String target = null;
    public String action = null;
    public String alt = null;
    public int[] lineBreaks;
    public String[] anchorNames = new String[0];
    public int[] anchorPages = new int[0];
    public byte[][][] pageBytes = new byte[0][][];
    public int[][] pageIndexes = new int[0][];
    public int reloadSeconds = -1;
    private String[] keyNames;
    private Object[] values;
    public int[] selectedIds = null;
    public int count = 0;
    public byte[][] cachedData = new byte[0][];
    public int[] recordIds = new int[0];
    public com.zalvodor.m.layout.StyleState style = new com.zalvodor.m.layout.StyleState();
    public int flags = 0;
    public RecordCache store = null;
    public Element[] elements;
    public int offset = 0;
    public String encoding = "";
    public int iconId = -1;
    public int iconBlobIndex = -1;
    public String hint = "";
    public int scrollY = 0;
    public int[] visibleIndexes = null;
    public int selectedIndex = -1;
    public String header;
    public Font pageFont;
    public int line = 0;
    public String[] labels = new String[0];
    public Object[] payloads = new Object[0];
    public String[] storedKeys = new String[0];
    public String[] storedNames = new String[0];
    public boolean[] storedClearAll = new boolean[0];
    public String[] storedValues = new String[0];
    public int[] storedScopes = new int[0];
    public boolean dirty = false;
    public BackgroundTask listener = null;
    public Object[] userData = null;
    public RecordCache backing = null;

    /**
     * keyNames and values are parallel arrays. An existing key gets its value replaced, and a new
     * key is appended to both arrays, so each key appears at most once.
     */
    public void putValue(String key, Object value){
    	int pos=ArrayUtils.indexOf(this.keyNames, key);
    	if (pos>=0){
    		this.values[pos]=value;
    		return;
    	}else{
    		this.keyNames=ArrayUtils.appendString(this.keyNames, key);
    		this.values=ArrayUtils.append(this.values, value);
    	}
    }
    public Object getValue(String key){
    	int pos=ArrayUtils.indexOf(this.keyNames, key);
    	return pos<0 ? null : this.values[pos];
    	
    	
    }
    

	public int getCount()
	{
		return count;
	}
	
	/**
	 * With a store the page is read back as a record; otherwise it is decoded from the in-memory
	 * bytes and indexes at the same position.
	 */
	public Element[] getElements(int page,boolean handler)
	{
		if (this.store!=null) return RecordPageStore.readItems(page, this.store, this, handler);
		else return com.zalvodor.m.layout.PageLoader.decodeElements(this.pageIndexes[page], this.pageBytes[page], this,handler);
	}

	/**
	 * Without a store this overwrites the last slot, so compactPages must have grown both arrays
	 * first, or the previously added page is replaced.
	 */
	public void addPage(byte[][] pageBytes, int[] pageIndex) {
		if (this.store==null){
			this.pageBytes[this.pageBytes.length-1]=pageBytes;
			this.pageIndexes[this.pageIndexes.length-1]=pageIndex;
		}else{
			this.writeRecord(ByteCodec.serialiseByteArrays(pageBytes), ByteCodec.intArrayToBytes(pageIndex));
		}
	}
	/**
	 * addPage calls this only when store is set, after serializing the byte arrays and the int
	 * index to plain bytes.
	 */
	public void writeRecord(byte[] pageBytes, byte[] pageIndex) {
		
			RecordPageStore.appendRecord(pageBytes, pageIndex, this.store);
	}
	
	public void compactPages()
	{
		// With a store, pages are appended as records, so no in-memory slot is reserved.
		if (this.store!=null) return;
		this.pageBytes=com.zalvodor.m.layout.PageLoader.growByteArray(this.pageBytes);
		this.pageIndexes=ArrayUtils.append(this.pageIndexes, null);
	}

	public byte[] getData(int index ) {
		return loadData(index, null);
	}
	public byte[] loadData(int index, BackgroundTask listener) {
		try {
			// Lookup order is cache, then store record, then fallback; any exception is swallowed
			// and ends in null.
			if (index<this.cachedData.length && this.cachedData[index] != null) {
				return this.cachedData[index];
			} else if (index<this.recordIds.length && this.store != null && this.recordIds[index] >= 0) {
				return this.store.readRecord(this.recordIds[index], listener);
			} else {
				// fall back to the page of the current screen
				Page engine = AppState.instance.mainForm.page;
				// Falls back only when this page has no cache and the screen page has data, and
				// never to itself, which prevents endless recursion.
				if (this.cachedData.length == 0 && engine!=null && !this.equals(engine)
						&& ((engine.cachedData.length > 0) || (engine.recordIds.length > 0))) {
					return engine.loadData(index, listener);
				}
			}	
		} catch (Exception e) {
		}
		return null;
	}
	
	
	public void addData(byte[] data, String fileName, com.zalvodor.m.layout.Flow con)
	{
		con.labels=ArrayUtils.appendString(con.labels, fileName);
		// With a store the bytes go to the store and null is appended to cachedData, so one blob
		// keeps the same index in cachedData, labels and recordIds.
		if (this.store!=null)
		{
			int recordId=this.store.writeWithListener(data, con.task.progress);
			// recordIds grows only in store mode; in memory mode it stays empty, and loadData's
			// length check then skips the store branch.
			this.recordIds=ArrayUtils.appendInt(this.recordIds, recordId);
			data=null;
		}
		 this.cachedData = ArrayUtils.append(this.cachedData, data);
	}
	
	public Page() {
		pageFont=KeyCodes.defaultFont();
	}
	public void removeData(int index,com.zalvodor.m.layout.Flow con) {
		if (this.store!=null)
		{
			try {
				store.deleteRecord(recordIds[index]);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// -1 marks the record as removed; loadData skips negative ids.
			recordIds[index]=-1;
		}
		// Entries are nulled rather than removed, so the indexes of later blobs don't shift.
		if (this.cachedData!=null && this.cachedData.length>index)
			this.cachedData[index] = null;
		if (con!=null && con.labels!=null && index < con.labels.length){
			con.labels[index] = null;
		}
	}

	// names used by the parser and importer
	public int getLength() { return getCount(); }
	public void addChunk(byte[][] pageBytes, int[] pageIndex) { addPage(pageBytes, pageIndex); }
	public void compact() { compactPages(); }
	public byte[] getBlob(int index) { return getData(index); }
	public void appendBlob(byte[] data, String fileName, com.zalvodor.m.layout.Flow con) { addData(data, fileName, con); }
	public void removeBlob(int index, com.zalvodor.m.layout.Flow con) { removeData(index, con); }
}
