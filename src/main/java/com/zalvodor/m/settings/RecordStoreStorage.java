/*
 * Backs a RecordCache with a MIDP RecordStore named by the decimal storage id, opened and given
 * its header in the constructor. flush closes the store and marks it closed. readRecord, size and
 * putRecord reopen it on demand and re-read the header, while writeBytesWithListener and
 * deleteRecord need it already open. Each RMS exception is rethrown as a RuntimeException carrying
 * only its message text.
 */
package com.zalvodor.m.settings;

import javax.microedition.rms.RecordStore;

import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.app.ui.ProgressCanvas;
import com.zalvodor.core.text.RecordCache;

public class RecordStoreStorage extends  RecordCache {
	
	RecordStore recordStore;
	boolean open;
	
	public RecordStoreStorage(long storageId, boolean createIfNeeded) throws Exception
	{
		
		this.recordId =  storageId;
		
		this.recordStore  = RecordStore.openRecordStore(""+storageId,createIfNeeded);
        open = true;
        
        // a new store gets its initial records
        if(this.recordStore.getNumRecords()<=0)
        {
        	this.writeHeader();
        }
        
        this.readHeader();
		
	}
	
	public int writeBytesWithListener(byte[] bytes, int offset, int length, ProgressCanvas progress)
	{
		// Returns the record id that RMS assigns to the new record.
		try { return recordStore.addRecord(bytes, offset, length); } catch (Exception e) { throw new RuntimeException(e.toString()); }
	}

	public void putRecord(int id, byte[] bytes, int offset, int length, ProgressCanvas progress)
	{
		// Writes reopen a closed store on demand, as reads do.
		try { if(!this.open)
			this.reopen();
		this.recordStore.setRecord(id, bytes, offset, length); } catch (Exception e) { throw new RuntimeException(e.toString()); }
	}
	
	public void flush()
	{		
		try { if(recordStore!=null)
			this.recordStore.closeRecordStore(); } catch (Exception e) { throw new RuntimeException(e.toString()); }
		this.recordStore = null;
		this.open = false;
	}

	public void reopen() throws Exception
	{
		if(open)
			return;
		
		// createIfNeeded is false here, so a store deleted in the meantime makes reopen fail
		// instead of creating an empty one.
		this.recordStore  = RecordStore.openRecordStore(""+recordId,false);
        open = true;
        
        this.readHeader();
	}

	protected  void onDelete(ProgressCanvas progress)
	{
		// MIDP refuses to delete a store that is still open, so flush must close it before this
		// call.
		try { RecordStore.deleteRecordStore(""+this.recordId); } catch (Exception e) { throw new RuntimeException(e.toString()); }
	}

	public void deleteRecord(int id)
	{
		try { this.recordStore.deleteRecord(id); } catch (Exception e) { throw new RuntimeException(e.toString()); }
	}
	public byte[] readRecord(int index, BackgroundTask action)
	{
		try { if(!this.open)
			this.reopen();
		
		return this.recordStore.getRecord(index); } catch (Exception e) { throw new RuntimeException(e.toString()); }
		
	}
	
	
	public int size()
	{
		try { if(!this.open)
			this.reopen();
		
		return this.recordStore.getSize(); } catch (Exception e) { throw new RuntimeException(e.toString()); }

	}

}
