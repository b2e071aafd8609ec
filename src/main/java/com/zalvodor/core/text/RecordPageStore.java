/*
 * Stores a Page in a record store and reads it back. Numbered slots, resolved through slotIds,
 * hold the page's metadata, and the page items are packed into larger blocks. writeRecord sends
 * each item through appendRecord, which buffers tag and value bytes with their offsets until
 * bufferLimit is exceeded; writeBlock and appendBlock then save the block and extend blockIds and
 * blockEnds, and flushRecords writes the remainder and saves both tables. readItems uses blockEnds
 * to find the block holding an item, caches that block's data and offsets on the RecordCache, and
 * decodes the one item. The static openHandles list is shared by register, unregister, findHandle
 * and closeAll.
 */
package com.zalvodor.core.text;

import com.zalvodor.app.command.Task;
import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.m.layout.StyleState;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.Element;
import com.zalvodor.app.ui.ProgressCanvas;
import com.zalvodor.m.settings.RecordStoreStorage;
import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.serial.ByteCodec;
import com.zalvodor.m.util.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class RecordPageStore extends ByteCodec
{
/**
 * Byte size a block buffer may reach before appendRecord writes it out; the check runs after an
 * item is added, so a block can end up larger than this by up to one item.
 */
static public int bufferLimit=15*1024;

/**
 * Shared list of open caches; each change builds a new array and replaces it rather than editing
 * entries in place.
 */
static Object[] openHandles = new Object[] {};

/**
 * Throws when obtainHandle returns null, which happens whenever opening with create false fails.
 * The slots read here are the ones writeRecord fills: 10 record ids, 12 and 13 anchors, 14 count,
 * 8 line, 6 scrollY, 9 folder, 23 encoding, 22 style, 11 flags, 15 and 16 icon, 20 url and 21
 * action.
 */
public static Page loadRecord(long recordId) throws RecordStoreNotFoundException
{
	RecordCache store = obtainHandle(recordId, false, false);		
	if(store==null) throw new RecordStoreNotFoundException(""+recordId);
	
	Page page=new Page();
	page.store=store;
	
	page.recordIds = readIntArray(10, store); //page-indexes
	
	page.anchorNames = readStrings(12, store);
	page.anchorPages = readIntArray(13, store);
	page.count = readInt(14, store);	
	page.line = readInt(8, store);	
	page.scrollY=readInt(6,store);

	// The label is taken from the name table at the same position as this id; an unlisted id
	// leaves the label unset.
	int labelIndex=ArrayUtils.indexOfLong(KeyCodes.recordHandles, recordId);
	if(labelIndex>=0) page.label=KeyCodes.recordNames[labelIndex];
	page.hint=KeyCodes.folderPath(readInt(9, store));
	
	page.encoding=readString(23, store);

	// readBytes takes a record id rather than a slot number, so slot 22 is resolved through
	// slotIds here.
	byte[] history=readBytes(store.slotIds[22], store); //load history
	parseHistory(page, history);			
	
	page.flags = readInt(11, store);
		
	page.iconId = readInt(15, store);	
	page.iconBlobIndex = readInt(16, store);	
	
	page.url = readString(20, store);
	
	page.action = readString(21, store);
	
	return page;
}

/**
 * Writes the items first, then the resources, then the metadata. Each cachedData entry is stored
 * as its own record and its id appended to recordIds; a null entry appends -1, so ids stay at the
 * same positions as their resources.
 */
public static void writeRecord(Page page, Task t, ProgressCanvas canvas) throws IOException, RecordStoreFullException
{	
	RecordCache store = page.store;
	
	if(page.pageBytes.length>0) //store the page items in blocks
	{				
			if(canvas!=null) canvas.setScroll(page.pageBytes.length);	
			
			for(int i=0;i<page.pageBytes.length;i++)
			{											
					appendRecord(serialiseByteArrays(page.pageBytes[i]), intArrayToBytes(page.pageIndexes[i]), store);
					
					if(canvas!=null){
						// The page number is refreshed only every 15th item (0, 15, 30, ...).
						if(i%15==0) PageLoader.showPageNumber(i,canvas);	
					}
			}
			
			flushRecords(store);								
							
	}
	if(page.cachedData.length>0) //set cached data ressources
	{	
		if(canvas!=null) canvas.setCursorPosition(page.cachedData.length);	
		for(int i=0;i<page.cachedData.length;i++)
		{											
				byte[] resource = page.cachedData[i];	
				int resourceId = -1;
				if(resource!=null)
					resourceId = store.writeWithListener(resource, canvas);
				
				page.recordIds = ArrayUtils.appendInt(page.recordIds, resourceId);
				if(canvas!=null) canvas.setStep(i);				
		}
		
	}
	
	// The same folder number goes to slot 9 and to updateStore.
	int folder=KeyCodes.obtainFolder(page.hint);
	// The flags first have setFlags forced on, then toggleFlags flipped.
	page.flags = page.flags | PageLoader.setFlags; //additional settings
	page.flags = page.flags ^ PageLoader.toggleFlags;
	
	
	// A line of zero or less is not written, so any line already stored in slot 8 stays.
	if(page.line>0)writeInt(8, page.line, store);
	writeInt(6, page.scrollY, store); //store scroll y
	writeInt(9, folder, store);
	writeInt(11, page.flags, store);
	writeStrings(12, page.anchorNames, store);
	writeIntArray(13, page.anchorPages, store);
	writeInt(14, page.count, store);
	writeInt(15, page.iconId, store);
	writeInt(16, page.iconBlobIndex, store);	

	writeString(20, page.url, store);
	writeString(21, page.action, store);
	
	// The style is saved as five parts, which parseHistory reads back in the same order.
	writeBytes(22, serializeHistory(page.style), store); //history
	
	writeString(23, page.encoding, store);
	
	KeyCodes.updateStore(store.recordId, folder, page.encoding, page.label);
	

	// Written last so it includes the resource record ids appended above.
	writeIntArray(10, page.recordIds, store); //page-indexes
}

/**
 * An existing store with this name is reused and emptied: its block records are deleted, the block
 * tables are reset and saved, several slots are overwritten with an empty array, and the page
 * records listed in slot 10 are deleted. Deletion errors are printed and skipped. Otherwise a new
 * store is created, unless the size is larger than the free space. A free-space value of -1 skips
 * the check: a size of 5000 with 3000 free throws, and with -1 it proceeds.
 */
public static RecordCache openRecordByName(int size, String name, Task t) throws RecordStoreFullException
{
	long storeId=KeyCodes.findStore(name);
	if(storeId >=0 )
	{
		RecordCache store = obtainHandle(storeId, true, false);
		
		for(int i=0;i<store.blockIds.length;i++)
		{ try {store.deleteRecord(store.blockIds[i]);} catch (Exception e) {e.printStackTrace();} }		
		store.blockEnds=new int[] {};
		store.blockIds=new int[] {};
		
		
		writeIntArray(18, store.blockEnds, store); //store block ends
		writeIntArray(19, store.blockIds, store); //store block ids
		
		writeIntArray(17, store.blockEnds, store);
		writeIntArray(12, store.blockEnds, store);	//attr-names
		writeIntArray(13, store.blockEnds, store);	//widths
		writeIntArray(7, store.blockEnds, store);
		
		
		// Slot 10 must be read before it is cleared below; negative entries, such as the -1
		// written for null resources, are not deleted.
		int pageIndexes[] = readIntArray(10, store);
		for(int i=0;i<pageIndexes.length;i++)
		{ try {if(pageIndexes[i]>=0) store.deleteRecord(pageIndexes[i]);} catch (Exception e) {e.printStackTrace();} }
		
		writeIntArray(10, store.blockEnds, store);	//page-indexes
		return store; 
	}
	
	long available=availableSpace();
	
	if (size>available  && available>=0 )
	{
		throw new RecordStoreFullException(Resources.getString(Resources.storeFull));
	}
	else
	{
		//first entry
		long newId=KeyCodes.createStore(0, "parsing...", name);	
		RecordCache store = obtainHandle(newId, true, false);
		return store;
	}
}



/**
 * Builds a new storage object on every call, so callers get separate instances; any exception from
 * the constructor yields null.
 */
public static RecordCache obtainHandle(long storeId, boolean create, boolean returnFailure)
{
	try{return new RecordStoreStorage(storeId, create);}catch(Exception e){return null;}
}	

public static void register(RecordCache s)
{
	openHandles=ArrayUtils.append(openHandles, s);
}

/**
 * Keeps every entry that is not null and not equal to s, so duplicates of s are removed as well. s
 * is flushed with errors ignored before the list is replaced.
 */
public static void unregister(RecordCache s)
{
	Object[] remaining=new Object[] {};
	for(int i=0;i<openHandles.length;i++)
	{
		if(openHandles[i]!=null && !openHandles[i].equals(s))
			remaining=ArrayUtils.append(remaining, openHandles[i]);
	}
	try{s.flush();}catch(Exception ex){}
	openHandles=remaining;
}

/**
 * Returns the first registered cache whose recordId matches, or null.
 */
public static RecordCache findHandle(long storeId)
{
	for(int i=0;i<openHandles.length;i++)
	{
		if(openHandles[i]!=null && ((RecordCache)openHandles[i]).recordId==storeId) 
			return (RecordCache)openHandles[i];
	}
	return null;
}

/**
 * Every handle gets a close attempt and errors are only printed; the list is emptied afterwards in
 * every case.
 */
public static void closeAll()
{
	for(int i=0;i<openHandles.length;i++)
	{
		try
		{
			if(openHandles[i]!=null)
				((RecordCache)openHandles[i]).closeAll();
		}catch (Exception e) {e.printStackTrace();}
	}	
	openHandles=new Object[] {};
}


/**
 * Returns -1 when setting 17 is 1 or when the query throws; openRecordByName treats a negative
 * value as no limit.
 */
static public int availableSpace()
{
	try {
		if(KeyCodes.getInt(17)==1) return -1; //no limit
		return (int)KeyCodes.freeDiscMemory();
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	return -1;
}

/**
 * The buffer begins with a zero int, then each item's tags and values. offsets gets two buffer
 * positions per item, where the tags start and where the values start; for a buffer of P bytes and
 * 10 tag bytes it gains P and P+10. Exceptions are printed and not passed on.
 */
public static void appendRecord(byte[] tags, byte[] bytes, RecordCache r)
{
	try{
		
		if(r.buffer==null)
		{
			r.lastIndex=0;			
			r.offsets=new int[] {};
			r.buffer=new ByteArrayOutputStream();						
			r.buffer.write( intToBytes(0));
		}
		
		ByteArrayOutputStream out = r.buffer;
		int off=out.size();
		
		// lastIndex counts the items in the current buffer and becomes the item count given to
		// writeBlock.
		r.lastIndex++;
		r.offsets=ArrayUtils.appendInt(r.offsets, off);
		
		out.write( tags );
		
		off=out.size();	
		r.offsets=ArrayUtils.appendInt(r.offsets, off);
		
		out.write( bytes );
		
		// Once the limit is passed, the buffer is stored as a block and set to null, so the next
		// call starts a new buffer with fresh offsets.
		if(out.size()>bufferLimit)
		{		
			writeBlock(out.toByteArray(), r.lastIndex, r.offsets, r);
			r.buffer=null;
		}
		
		
	}catch(Exception ex)
	{
		ex.printStackTrace();
	}
}


/**
 * Any partly filled buffer is written as a final block. Then the blockEnds and blockIds arrays are
 * saved to slots 18 and 19 so readItems can locate the blocks.
 */
public static void flushRecords(RecordCache r) throws IOException, RecordStoreFullException
{
	if(r.buffer!=null)
	{
		writeBlock(r.buffer.toByteArray(), r.lastIndex, r.offsets, r);
	}
	r.buffer=null;
	// A lastIndex of -1 is what readItems takes as no cached block, so the next read loads its
	// block from the store.
	r.lastIndex=-1;
	r.offsets=null; 
	
	
	writeIntArray(18, r.blockEnds, r);	//store block ends
	writeIntArray(19, r.blockIds, r);	//store block ids
}

/**
 * The layout is the length of the encoded offsets, the offsets, and then the whole buffer;
 * readItems splits a block in the same order.
 */
public static void writeBlock(byte[] items, int itemCount, int[] offsets, RecordCache r) throws IOException, RecordStoreFullException
{			
	ByteArrayOutputStream	out=new ByteArrayOutputStream();				
	
	
	//write header of length
	byte[] offsetBytes=intArrayToBytes(offsets);
	out.write( intToBytes(offsetBytes.length));
	
	//write array-data	
	out.write( offsetBytes );	
	
	//write tags
	out.write( items );
			
	appendBlock(out.toByteArray(), itemCount, r);
}

/**
 * blockEnds keeps a running total of items per block and blockIds keeps the record id of each block.
 * For example, blocks of 10 and then 7 items give blockEnds {10,17}.
 */
public static void appendBlock(byte[] block, int itemCount, RecordCache p) throws RecordStoreFullException
{		
	int total=0;
	if(p.blockEnds.length>0) total=p.blockEnds[p.blockEnds.length-1]; 
	total+=itemCount;
	// The record id returned by the store is kept so that readItems can fetch the block by
	// position.
	int blockId=appendBytes(block, p);
	
	p.blockIds = ArrayUtils.appendInt(p.blockIds, blockId);
	p.blockEnds = ArrayUtils.appendInt(p.blockEnds, total);
}


/**
 * Returns the decoded elements of item number index. A block already cached is reused while index
 * lies from lastIndex up to but not including count.
 */
public static Element[] readItems(int index, RecordCache p, Page r, boolean hasspecial)
{
	if(index<0) index=0;
	// Indexes past the total item count are clamped to the count held in the last blockEnds entry.
	if(index>p.blockEnds[p.blockEnds.length-1]) index=p.blockEnds[p.blockEnds.length-1];
	
	// load the block holding index unless it is already cached
	if(p.lastIndex<0 ||p. count<=p.lastIndex || index>=p.count || index<p.lastIndex)
	{
		int block=-1;
		
		int blockCount=p.blockEnds.length;
		
		// coarse search over every stride-th blockEnds entry
		int steps=15;
		int upper=-1;
		int stride=blockCount/steps;
		if(stride < 1) stride=1;
		
		if(index<p.blockEnds[0])
		{
			upper=0;
		}			
		else for(int i=steps;i>0;i--)
		{
			if(i*stride<p.blockEnds.length && (i*stride)<p.blockEnds.length && index<p.blockEnds[(i)*stride]){
				upper=i*stride;
			}
		}
			
		if(upper<0) upper=p.blockEnds.length;
		
		int scanStart=upper-stride;
		if(scanStart<0) scanStart=0;
		
		// The scan reads blockEnds[i-1], so it cannot start at 0; an index below blockEnds[0] is
		// in block 0.
		if(scanStart==0){
			scanStart++;
			
			if(index<p.blockEnds[0])
			{
				block=0;
				upper=p.blockEnds.length;
			}
		}
		
		for(int i=scanStart;i<p.blockEnds.length;i++)
			if(index>=p.blockEnds[i-1] &&  index<p.blockEnds[i])
			{
				block=i;
				break;
			}
		
		// If the narrowed scan finds nothing, the whole of blockEnds is scanned.
		if(block<0) for(int i=1;i<p.blockEnds.length;i++)
		{		
			if(index>=p.blockEnds[i-1] &&  index<p.blockEnds[i])
			{
				block=i;
				break;
			}
		}
		// An index equal to the item count matches no block: it reads the last block's last item.
		if(block<0) block=p.blockEnds.length-1;
			
		// lastIndex becomes the first item number in the block and count one past its last. With
		// blockEnds {10,17} and index 12, the block is 1, lastIndex 10 and count 17.
		if(block<1)
			p.lastIndex=0;
		else
			p.lastIndex=p.blockEnds[block-1];
		p.count=p.blockEnds[block];
		
		// block layout: length of the offsets, offsets, item data
		byte[] all = readBytes(p.blockIds[block], p);
		int offsetsLength = bytesToIntAt(all, 0);
		
		byte[] offsetBytes = subBytes(all, 4, offsetsLength);
		// p.data is the whole buffer from appendRecord, including its leading int, so the stored
		// offsets index it directly.
		p.data=subBytes(all,4+offsetsLength,all.length-offsetsLength-4);
		
		p.offsets=bytesToIntArray(offsetBytes);
	}
	
		
	// The cached block holds items from lastIndex up to but not including count, with two offsets
	// per item (tags start, values start). For example, with lastIndex 20 and index 23, offsetIndex is 6,
	// and entries 6 and 7 give that item's tag and value ranges.
	int offsetIndex=(index-p.lastIndex)*2;
	// An offsetIndex past the table falls back to the last item's pair.
	if(offsetIndex>=p.offsets.length) offsetIndex=p.offsets.length-2;
	int off=p.offsets[offsetIndex];
	int end=p.offsets[offsetIndex+1];
	int valuesEnd=p.data.length;
	// An item's values end where the next item's tags start, or at the end of the data for the
	// last item.
	if(offsetIndex+2<p.offsets.length) valuesEnd=p.offsets[offsetIndex+2];
	
	byte[] tagBytes=subBytes(p.data,off,end-off);
	byte[] valueBytes = subBytes(p.data, end, valuesEnd-end);
	
	int[] allValues = bytesToIntArray(valueBytes);
	byte[][] tags =deserialiseByteArrays(tagBytes);
	
		
	return PageLoader.decodeElements(allValues, tags, r, hasspecial);
}



/**
 * Loads the named-entry tables from slots 0 to 3 once; non-null keys mark them as loaded.
 */
public static void ensureIndex(RecordCache p)
{
	if(p.keys!=null) return;
	p.keys=readStrings(0, p);
	p.indexes=readIntArray(1, p);
	
	p.names=readStrings(2, p);
	p.sizes=readIntArray(3, p);
}


/**
 * Helpers that take an index look up the record through slotIds; the ones ending in At take a
 * record id directly.
 */
public static String[] readStrings(int index, RecordCache p)
{
	return readStringArray(p.slotIds[index], p);		
}

public static int[] readIntArray(int index, RecordCache p)
{
	return readIntArrayAt(p.slotIds[index], p);		
}

public static int readInt(int index, RecordCache p)
{
	return readIntValue(p.slotIds[index], p);		
}

public static String readString(int index, RecordCache p)
{
	return readStringValue(p.slotIds[index], p);		
}
	
public static void writeStrings(int index, String[] s, RecordCache p)
{		
	writeBytes(index, stringArrayToBytes(s) , p);		
}		

public static void writeBytes(int index, byte[] b, RecordCache p)
{		
	writeBytesAt(p.slotIds[index], b, p);		
}		

public static void writeIntArray(int index, int[] s, RecordCache p)
{		
	writeBytes(index, intArrayToBytes(s), p);		
}

public static void writeLongArray(int record, long[] s, RecordCache p)
{		
	writeBytesAt(record, longArrayToBytes(s), p);		
}

public static void writeLong(int record, long value, RecordCache p)
{		
	writeBytesAt(record, longToBytes(value), p);		
}

public static void writeInt(int index, int value, RecordCache p)
{		
	writeBytes(index, intToBytes(value), p);
}

public static void writeString(int index, String value, RecordCache p)
{		
	writeBytes(index, stringToBytes(value), p);
}


/**
 * Any read error yields an empty array, so the read helpers decode empty input instead of failing.
 */
public static byte[] readBytes(int record, RecordCache p)
{
	try{
		return p.readRecord(record, null);
	}catch(Exception ex)
	{
		return new byte[0];
	}
}

public static int[] readIntArrayAt(int record, RecordCache p)
{
	return bytesToIntArray(readBytes(record, p));
}
public static long[] readLongArray(int record, RecordCache p)
{
	return bytesToLongArray(readBytes(record, p));
}
public static int readIntValue(int record, RecordCache p)
{
	return bytesToInt(readBytes(record, p));
}
public static long readLongValue(int record, RecordCache p)
{
	return bytesToLong(readBytes(record, p));
}

public static String readStringValue(int record, RecordCache p)
{
	return bytesToString(readBytes(record, p));
}

public static String[] readStringArray(int record, RecordCache p)
{
	return bytesToStringArray(readBytes(record, p));
}


/**
 * Write failures reach the caller.
 */
public static void writeBytesAt(int record, byte[] b, RecordCache p)
{
	try{
		p.putRecord(record, b, 0, b.length);
	}catch(Exception ex)
	{
		throw new RuntimeException(ex.toString());
	}
}

public static void writeStringArrayAt(int record, String[]s, RecordCache p)
{
	writeBytesAt(record, stringArrayToBytes(s), p);		
}

public static void writeIntArrayAt(int record, int[]s, RecordCache p)
{
	writeBytesAt(record, intArrayToBytes(s), p);		
}

/**
 * Returns the new record's id; any error is raised again as RecordStoreFullException with its
 * message.
 */
public static int appendBytes(byte[] b, RecordCache p) throws RecordStoreFullException
{		
	try{
		return p.writeBytes(b, 0, b.length);
	}catch(Exception ex)
	{
		throw new RecordStoreFullException(ex.getMessage());
	}
}		

public static void writeNamedString(String key, String value, RecordCache p) throws RecordStoreFullException
{
	writeNamedBytes(key, 0, stringToBytes(value), p);
}

/**
 * offset 0 uses keys and indexes in slots 0 and 1, and offset 1 uses names and sizes in slots 2
 * and 3. A new key gets its bytes appended as a new record, and both tables are saved; a known key
 * has its record overwritten in place.
 */
public static void writeNamedBytes(String key, int offset, byte[] b, RecordCache p) throws RecordStoreFullException
{
	ensureIndex(p);
	int[] ref=offset==0?p.indexes:p.sizes;
		
	
	int index =ArrayUtils.indexOfString(offset==0?p.keys:p.names, key);

	//wenn nicht vorhanden
	if(index<0) 
	{
		int id=appendBytes(b, p);
		ref=ArrayUtils.appendInt(ref, id);
		switch(offset)
		{
			case 0:
				p.keys=ArrayUtils.appendString(p.keys, key);
				p.indexes=ref;
				writeStrings(0, p.keys, p);		
				writeIntArray(1, ref, p);
				break;
			case 1:
				p.names=ArrayUtils.appendString(p.names, key);
				writeStrings(2, p.names, p);		
				p.sizes=ref;
				writeIntArray(3, p.sizes, p);
		}
	}
	else //wenn vorhanden
	{
		writeBytesAt(ref[index], b, p);	
	}	
}


public static byte[] serializeHistory(StyleState s)
{
	byte[][] parts=new byte[][] {
			stringArrayToBytes(s.values), intToBytes(s.backgroundColor), 
			intToBytes(s.fontColor), 
			intArrayToBytes(s.borders), 
			intToBytes(s.visible?1:0)
			};
	return serialiseByteArrays(parts);
}

/**
 * The first three parts are required. Missing borders leave null, and a missing visibility part
 * reads as 1, so shorter stored histories still load.
 */
public static void parseHistory(Page r, byte[] b)
{
	byte[][] parts = deserialiseByteArrays(b);
	
	int i=0;
	r.style.values=bytesToStringArray(parts[i]);
	
	i++;
	r.style.backgroundColor=bytesToInt(parts[i]);
	
	i++;
	r.style.fontColor=bytesToInt(parts[i]);
	
	i++;
	r.style.borders=parts.length>i?bytesToIntArray(parts[i]):null;
	
	i++;
	r.style.visible=(parts.length>i?bytesToInt(parts[i]):1)==1;
}


/**
 * Slot 7 holds a list of page indexes; a value is appended only if it is not already present, and
 * write errors are ignored.
 */
public static void addIndexEntry(RecordCache r,
		int pageIndex) {
	int[] pageIndexes = readIntArray(7, r);
	int pos=ArrayUtils.indexOfInt(pageIndexes, pageIndex);
	if(pos>=0) return;
	pageIndexes=ArrayUtils.appendInt(pageIndexes, pageIndex);
	try{writeIntArray(7, pageIndexes, r);}catch(Exception ex){}
	
}

}
