/*
 * Renders markup held as bytes into the main form, as a background task of type 8. detach stores
 * the canvas, opens the task's form through ScreenFlow and starts it with show. execute then loads
 * the page and shows it. It uses the stateful loader when both request and connection are set, and
 * the plain loader otherwise. Afterwards it makes the main form the active displayable. data,
 * title and anchor are serialised as three byte arrays in that order.
 */
package com.zalvodor.core.source.impl;

import com.zalvodor.app.AppState;
import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.app.command.ScreenFlow;
import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.m.layout.Flow;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.Element;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.serial.ByteCodec;
import com.zalvodor.m.util.Resources;

public class RenderTask extends BackgroundTask implements ItemHandler {

	public byte[] data;
	public String title;
	public String anchor;
	public Flow connection;
	public Page request;
	public MainCanvas display;

	public RenderTask(String item) {
		// The short constructor defaults to an empty title and "#" as the anchor.
		this.data = item.getBytes();
		this.title = "";
		this.anchor = "#";
	}

	public RenderTask(String item, String title, String anchor) {
		this.data = item.getBytes();
		this.title = title;
		this.anchor = anchor;
	}

	public RenderTask(byte[][] values) {
		this.data = values[0];
		this.title = new String(values[1]);
		this.anchor = new String(values[2]);
	}

	public byte[] getData() {
		return ByteCodec.serialiseByteArrays(
				new byte[][] {
					data,
					title.getBytes(),
					anchor.getBytes()
				}
			);
	}

	public int getTypeId() {
		return 8;
	}

	protected void execute() {
		AppState state = AppState.instance;
		try {
			
			if(request!=null && connection!=null) {
				// Links the connection to this task before the stateful load uses it.
				connection.task = this;
				
				PageListRenderer.showPage(state.mainForm,
						PageLoader.loadPageWithState(data, anchor , title, state.mainForm,this, request,connection,null),null);
			}else
				PageListRenderer.showPage(state.mainForm, PageLoader.loadPage(data, anchor, title, state.mainForm, this, null), null);
			// If the task was stopped during the load, the displayable is left unchanged and
			// nothing is repainted.
			if(!isActive()) return;
			
			state.showDisplayable(state.mainForm);
			displayable = state.mainForm;

			state.mainForm.repaint();		
			
		} catch (Exception ex) {
			Resources.showError(Resources.getString(Resources.ERROR_RENDER), ex, this, null);
		}
	}
	
	public void detach(MainCanvas canvas) {
		this.display = canvas;
		ScreenFlow.showForm(this, null, null, 0);
		show(canvas);
		
	}

	protected void release() {
	}

	public void attach(MainCanvas canvas) {
	}

	public void onCommand(MainCanvas canvas, Element elem) {
	}
}
