/*
 * Saves the canvas's current page to a record store as a background task of type 5, then asks for
 * a name. detach remembers the canvas, shows a progress form and starts the task. execute picks or
 * opens a store, writes the page and shows a text box whose entry is handled by saveText. saveText
 * titles the saved record and returns to the canvas. release closes and deletes the current page's
 * store.
 */
package com.zalvodor.core.source.impl;

import com.zalvodor.app.AppState;
import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.app.command.CommandDispatcher;
import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.app.command.ScreenFlow;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.core.text.RecordPageStore;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.Element;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.m.util.Resources;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class SaveTask extends BackgroundTask implements ItemHandler {

	MainCanvas screen;
	Page savedPage;
	
	public SaveTask() {
	}

	public SaveTask(byte[][] values) {
	}

	public byte[] getData() {return new byte[0];}
	public int getTypeId() {
		return 5;
	}
	
	public void detach(MainCanvas canvas) {
		this.screen = canvas;
		showProgress();
		show(canvas);
	}


	/**
	 * Puts the shared progress display on screen first, then sets the form's title and text
	 * through ScreenFlow.
	 */
	private void showProgress() {
		AppState.instance.showDisplayable(progress);

		ScreenFlow.showForm(this, Resources.getString(Resources.STATUS_TITLE), Resources.getString(Resources.SAVING), 0);
	}

	public void attach(MainCanvas canvas) {
	}

	public void onCommand(MainCanvas canvas, Element elem) {
	}

	protected void release() {
		try{
			if (this.screen.page != null && this.screen.page.store != null ) {
				if (this.screen.page.store != null) {
					this.screen.page.store.close();
				}
				KeyCodes.deleteStore(this.screen.page.store.recordId,progress);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	protected void execute() {
		Page current = this.screen.page;
		try {
			Thread.sleep(25);
			// An empty encoding is replaced, so the name box below always starts with a non-empty
			// text.
			if (ArrayUtils.isEmpty(current.encoding)) {
				current.encoding = "unkown";
			}
		
			progress.setStep(1);
			// page is cleared while saving and restored in finally, including on failure or
			// early return.
			this.screen.page = null;
			if(current.store==null) {
				// A page with a backing store reuses it, off the active entries, instead of creating a
				// new store.
				if(current.backing!=null) {
					current.store = current.backing;
					
					// Removes the backing record id from KeyCodes.activeEntries, since that record
					// now becomes this page's own store.
					int entryIndex = ArrayUtils.indexOf(KeyCodes.activeEntries, current.backing.recordId);
					KeyCodes.activeEntries = ArrayUtils.removeLongAt(KeyCodes.activeEntries, entryIndex);
					
					current.backing = null;
				}else
					current.store = RecordPageStore.openRecordByName(0, current.label,this);
			}
			// If the task is stopped once the store is chosen, the write and the name prompt are
			// skipped, and finally still restores the page.
			if(!isActive()) return;
			RecordPageStore.writeRecord(current, this,this.progress);
			savedPage = current;
			
			if(!isActive()) return;
			TextBox saveBox = new TextBox(
								Resources.getString(Resources.SAVE_TITLE),
								current.encoding, 999, TextField.ANY);
			CommandDispatcher.showInputBox("saveps", saveBox, screen, screen, this, this);
			displayable = saveBox;
		}catch(Exception e) {
			ArrayUtils.logError(e);
			
			// On failure the store picked for this page is closed and deleted. Any error during
			// that cleanup is ignored.
			try{
			if(current!=null && current.store!=null ) {
				if(current.store!=null) current.store.close();
					KeyCodes.deleteStore(current.store.recordId,progress);
			}	
		}catch(Exception ex) {}
		
	
		}finally{
			KeyCodes.flush();
			this.screen.page = current;
		}

		Resources.reset();

	}

	public void saveText(String name) {
		try {
			// An empty name keeps the record's existing title. The confirmation alert is shown
			// either way.
			if (!ArrayUtils.isEmpty(name)) {
				KeyCodes.setHandleTitle(savedPage.store.recordId,name);
			}
			AppState.instance.showDisplayable(this.screen);
			Resources.showAlert(
					Resources.getString(Resources.OK_TITLE), Resources.getString(Resources.STATUS_TITLE), this.screen);
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			KeyCodes.flush();
		}
	}
}
