package com.zalvodor.core.text;

import com.zalvodor.m.quiz.QuizStore;
import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.app.ui.ProgressCanvas;
import com.zalvodor.serial.ByteCodec;

import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStoreFullException;

public abstract class RecordCache {

	public long recordId = -1;

	public int[] blockEnds;
	public int[] blockIds;

	public String[] keys = null;

	public String[] names;
	public int[] sizes;
	public int[] indexes;
	public int[] offsets;
	public byte[] data;
	public int count = 0;

	// fields which are usesd when we write, instead of reading...
	public ByteArrayOutputStream buffer;
	public int lastIndex = -1;
	public int[] slotIds = new int[28];
	public boolean modified = false;

	public Object owner;
	public Object cursor;

	public abstract int size();

	public abstract byte[] readRecord(int index, BackgroundTask task);

	public abstract void flush();

	public abstract void deleteRecord(int recordID);

	protected abstract void onDelete(ProgressCanvas progress);

	public int writeWithListener(byte[] bytes, ProgressCanvas progress) {
		return writeBytesWithListener(bytes, 0, bytes.length, progress);
	}

	public void putRecordWithListener(int index, byte[] bytes, ProgressCanvas progress) {
		putRecord(index, bytes, 0, bytes.length, progress);
	}

	public int writeBytes(byte[] bytes, int offset, int length) {
		return writeBytesWithListener(bytes, offset, length, null);
	}

	public abstract int writeBytesWithListener(byte[] bytes, int offset, int length, ProgressCanvas progress);

	public void putRecord(int index, byte[] bytes, int offset, int length) {
		putRecord(index, bytes, offset, length, null);
	}

	public abstract void putRecord(int index, byte[] bytes, int offset, int length, ProgressCanvas progress);

	public void startSession() {
		QuizStore.recordStart(this);
	}

	public void endSession() {
		QuizStore.recordElapsed(this);
	}

	public void open() { startSession(); }
	public void commit() { endSession(); }
	/** Flushes and unregisters; unlike deleteStore(ProgressCanvas) it keeps the store. */
	public void close() { closeAll(); }
	public void setOwner(Object o) { owner = o; }
	public byte[] loadBlob(int index, BackgroundTask task) { return readRecord(index, task); }
	public void delete(int index) { deleteRecord(index); }

	protected void writeHeader() throws RecordStoreFullException {
		try {
			byte[] intSize = new byte[] { 0, 0, 0, 0 };
			int headerRecord = writeBytes(intSize, 0, intSize.length);
			int len = slotIds.length;

			// write placeholder records for all - the header record is updated afterwards
			byte[] empty = new byte[0];

			// Slots 20..23 start as empty records and all the others as 4-byte zero
			// placeholders, so each slot gets its own record id.
			for (int i = 0; i < len; i++) {
				if (i > 19 && i < 24)
					// entries 20..23 start as empty records
					slotIds[i] = writeBytes(empty, 0, empty.length);
				else
					slotIds[i] = writeBytes(intSize, 0, intSize.length);
			}

			// The header record is written first as a placeholder because its id must exist before
			// the slotIds array holding every other id can be encoded into it.
			byte[] raw = ByteCodec.intArrayToBytes(slotIds);
			putRecordWithListener(headerRecord, raw, null);
		} catch (Exception e) {
			// Any failure while writing, not only a full store, is reported as
			// RecordStoreFullException.
			throw new RecordStoreFullException(e.getMessage());
		}
	}

	protected void readHeader() {

		// Scans records 0..49 and stops at the first one that decodes to more than 20 ints;
		// unreadable records are skipped.
		for (int i = 0; i < 50; i++) {
			try {

				byte[] data = readRecord(i, null);
				if (data != null) {
					// the header record holds more than 20 entries
					slotIds = ByteCodec.bytesToIntArray(data);
					if (slotIds.length > 20)
						break;
				}
			} catch (Exception e) {
				// ignore
			}
		}
		// read the block tables
		blockEnds = RecordPageStore.readIntArray(18, this);
		blockIds = RecordPageStore.readIntArray(19, this);

		RecordPageStore.register(this);
	}

	/**
	 * Closes this store and deletes it, then drops it from the registry of saved pages.
	 * @param progress
	 */
	public void deleteStore(ProgressCanvas progress) {
		// Flushing and unregistering come before onDelete, so the store is closed when it is deleted.
		closeAll();
		onDelete(progress);
		KeyCodes.removeStore(recordId);
	}

	public void closeAll() {
		try {
			flush();
		} catch (Exception e) {

		}
		RecordPageStore.unregister(this);

		RecordCache p =null;
		// Keeps closing other handles on the same record id until findHandle returns none; each
		// closeAll unregisters its handle.
		while((p=RecordPageStore.findHandle(recordId))!=null) {
			// This handle is already unregistered above; finding it again ends the loop.
			if(p.equals(this)) break;
			try {
				p.closeAll();
			}catch(Exception e) {
				
			}
		}
	}
}
