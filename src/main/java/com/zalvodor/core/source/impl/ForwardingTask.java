package com.zalvodor.core.source.impl;

import com.zalvodor.app.AppState;
import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.elements.Element;
import com.zalvodor.app.ui.MainCanvas;

/**
 * Handler that passes commands and detach on to another handler, falling back to the shared canvas
 * when no display was given.
 */
public class ForwardingTask implements ItemHandler {

	public ItemHandler next;
	MainCanvas display;
	
	public ForwardingTask(ItemHandler next, MainCanvas display) {
		this.next = next;
		this.display = display;
	}

	public byte[] getData() {return null;}
	public int getTypeId() {return -1;}
	public void onCommand(MainCanvas canvas, Element e) {
		// Resolve the display lazily so a handler built without one still forwards to the current
		// canvas.
		if(display==null) display = AppState.instance.mainForm;
		if(next!=null) next.onCommand(display, e);
	}
	public void attach(MainCanvas canvas) {
	}
	public void execute(MainCanvas canvas) {
		detach(canvas);
	}
	public void detach(MainCanvas canvas) {
		// With no display yet, take the shared canvas first so display is filled in before it is passed on
		// and shown.
		if(display==null) display = AppState.instance.mainForm;
		if(next!=null)
			next.detach(display);
		else
			display = AppState.instance.mainForm;
		// Shown in both branches, so the resolved display always ends up on screen.
		AppState.instance.showDisplayable(display);
	}

}
