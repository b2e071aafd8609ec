package com.zalvodor.m.settings;

import javax.microedition.rms.RecordStore;

import com.zalvodor.m.gui.ProgressForm;
import com.zalvodor.ui.task.Action;

public class RecordStoreStorage extends  BlobStore {
	
	RecordStore recordStore;
	
	public RecordStoreStorage(long storageId, boolean createIfNeeded) throws Exception
	{
		
		this.storeId =  storageId;
		// prepare runs before the store is opened.
		this.prepare();
		
		this.recordStore  = RecordStore.openRecordStore(""+storageId,createIfNeeded);
        open = true;
        
        // a new store gets its initial records
        if(this.recordStore.getNumRecords()<=0)
        {
        	this.initRecords();
        }
        
        this.loadIndex();
		
	}
	
	public int addRecord(byte[] bytes, int i1, int i2, ProgressForm p) throws Exception
	{
		return recordStore.addRecord(bytes, i1, i2);
	}

	public void setRecord(int id, byte[] bytes, int i1, int i2, ProgressForm p) throws Exception
	{
		this.recordStore.setRecord(id, bytes, i1, i2);
	}
	
	public void close() throws Exception
	{		
		if(recordStore!=null)
			this.recordStore.closeRecordStore();
		this.recordStore = null;
		this.open = false;
	}

	public void reopen() throws Exception
	{
		// A store already open is not reopened, avoiding a second index load.
		if(open)
			return;
		
		// Reopening never creates the store; a deleted store makes this throw.
		this.recordStore  = RecordStore.openRecordStore(""+storeId,false);
        open = true;
        
        this.loadIndex();
	}

	protected  void deleteStore(ProgressForm p) throws Exception
	{
		// The store is deleted by name without closing it here; open stays unchanged.
		RecordStore.deleteRecordStore(""+this.storeId);
	}

	public void deleteRecord(int i) throws Exception
	{
		this.recordStore.deleteRecord(i);
	}
	public byte[] getRecord(int index, Action action) throws Exception
	{
		// Reads reopen a closed store on demand, as getSize does.
		if(!this.open)
			this.reopen();
		
		byte[] data = null;

		
		data = this.recordStore.getRecord(index);
		
		return data;
		
	}
	
	
	public int getSize() throws Exception
	{
		if(!this.open)
			this.reopen();
		
		return this.recordStore.getSize();

	}

}
