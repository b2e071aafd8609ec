/*
 * Thread that starts itself from its constructor, waits about half a second, then detaches the
 * listener from the given page; an interrupted sleep still leads to the detach.
 */
package com.zalvodor.app.command;

import com.zalvodor.app.ui.MainCanvas;

public class DelayedAction extends Thread {

	ItemHandler listener;
	MainCanvas page;
	int index;
	public DelayedAction(ItemHandler listener, MainCanvas page,int index) {
		this.listener=listener;
		this.page=page;
		this.index=index;
		start();
	}
	
	public void run() {
		try {
			Thread.sleep(500);
		} catch (Exception e) {}
		listener.detach(page);
	}
}
