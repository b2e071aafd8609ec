/*
 * Loads named resources, builds a page from each and writes it to a new record store, as a
 * background task of type 12. detach remembers the canvas, shows a sending form and starts the
 * task. execute splits the body into items when the format asks for it. For each item it reserves
 * a store, builds the page through CommandDispatcher and writes it, then either shows the page at
 * once or closes the store. The page being built is kept in request, so release can delete its
 * store partway through. kind, body, format and the immediate flag are serialised in that order.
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
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.media.util.StreamHolder;
import com.zalvodor.serial.ByteCodec;
import com.zalvodor.m.util.Resources;

public class UploadTask extends BackgroundTask implements ItemHandler{

	private String body;
	private String format;
	private String kind;
	private MainCanvas display;
	private boolean immediate = false;
	
	private Page request = null;
	
	public UploadTask(String kind, String body, String format, boolean immediate) {
		if(kind==null) kind="";
		this.kind = kind;
		this.body = body;
		this.format = format;
		this.immediate = immediate;
	}
	
	
	public UploadTask(byte[][] values) {
		this.kind = new String(values[0]);
		this.body = new String(values[1]);
		this.format  = new String(values[2]);
		this.immediate  = ByteCodec.bytesToInt(values[3])==1;
	}
	
	
	public byte[] getData() {
		return ByteCodec.serialiseByteArrays(
					new byte[][] {
						kind.getBytes(),
						body.getBytes(),
						format.getBytes(),
						ByteCodec.intToBytes(immediate?1:0),
					}
				);
	}


	public int getTypeId() {
		return 12;
	}


	protected void execute() {
		progress.followUpTask = this;
		running = true;
		
		String[] items = new String[] {body};
		// Only the second character of format is checked. "xm" splits body on '|' into several
		// items, and anything else keeps body as one item.
		if(format!=null && format.length()>1 ) {
			 char ch = format.charAt(1);
			 if(ch=='m')
				 items = ArrayUtils.split(body, '|');
		}
		// Each item gets four progress steps, so three items give a scale of 12, with item i
		// starting at i*4.
		int steps = items.length*4;
		progress.setScroll(steps);
		progress.setStep(0);
		String pageHeader = null;
		// The current page's url and action are captured once, before the loop, as the header for
		// pages shown immediately.
		if(display!=null && display.page!=null) {
			Page page = display.page;
			pageHeader = page.url+"|"+page.action;
		}
		
		for(int i = 0; i < items.length; i++) {

			int startPos = i*4;
			progress.setStep(startPos);
		
			progress.setText( "Content #"+(i+1));
			
			Resources.reset();
			
			progress.setStep(startPos+1);
			String resourceName = items[i];
			request = new Page();
			StreamHolder storage = null;
			String source = null;
			
			// Abschicken
			try {
				
				char type = 0;
				// Only a kind starting with 'l' loads the resource and sets the label and source.
				if(kind!=null && kind.length()>=1) type = kind.charAt(0);
				
				if(type == 'l') {/// url anfrage
					request.label = CommandDispatcher.makeKey(request.label, resourceName, kind);
					source = kind;
					// load resource
					byte[] contentBytes = Resources.readResource(resourceName);
					storage = new StreamHolder(contentBytes);
				}
				
				// reserve a third more than the loaded content
				request.store = RecordPageStore.openRecordByName((int)(storage.length+storage.length/3L), request.label, this);
				if(!this.isActive()) return;
				
				progress.setStep(startPos+2);
				request = CommandDispatcher.buildPage(storage, source, resourceName, AppState.instance.mainForm, this, null, request );
				if(!this.isActive()) return;
				
				RecordPageStore.writeRecord(request, this,this.progress);
				// The success alert appears only after the last item.
				if(i==items.length-1) Resources.showAlert (Resources.getString(Resources.OK_TITLE), Resources.getString(Resources.STATUS_TITLE), display);
				
				// show page immediately
				if(immediate) {
					request.header = pageHeader;
					PageListRenderer.showPage(display, request,null);
					PageListRenderer.reloadPage(display);
					
				}else {
					request.store.close();
				}
				// Cleared so that release and the catch block do not delete a store that was
				// written successfully.
				request = null;

				progress.setStep(startPos+4);

			}
			catch(Exception ex) {
				
				ArrayUtils.logError(ex,"Fehler beim Übermitteln!");
				// delete old page
				try {
					if(request!=null && request.store!=null) {
						if(request!=null && request.store!=null ) {
							request.store.close();
							KeyCodes.deleteStore(request.store.recordId,progress);
						}
					}	
				}catch(Exception e) {}
				
				request = null;
				
				Resources.showError(Resources.getString(Resources.ERROR_SEND), ex, this, null);
			}finally {
				KeyCodes.flush();
				if(storage!=null) storage.close(false);
			}
		}
	}
	
	public void detach(MainCanvas canvas) {
		this.display = canvas;
		
		ScreenFlow.showForm(this, Resources.getString(Resources.SENDING), Resources.getString(Resources.SEND_TITLE), 0);
		show(canvas);
		
	}

	public void attach(MainCanvas canvas) {
	}

	public void onCommand(MainCanvas canvas, Element elem) {
		this.display = canvas;
	}

	protected void release() {
		try{
		running = false;
		if(request!=null && request.store!=null ) {
						KeyCodes.deleteStore(request.store.recordId,progress);
			}	
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
