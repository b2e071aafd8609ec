/*
 * Holds one boolean flag as item type 10, serialised as the int 1 or 0. detach opens the task's
 * form and starts it. Its execute then passes the task to CommandDispatcher.handleDelete.
 */
package com.zalvodor.core.source.impl;

import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.app.command.CommandDispatcher;
import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.app.command.ScreenFlow;
import com.zalvodor.elements.Element;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.serial.ByteCodec;

public class ToggleTask extends BackgroundTask implements ItemHandler {

	public boolean enabled = false;

	public ToggleTask(boolean value) {
		enabled = value;
	}
	public ToggleTask(byte[][] values) {
		// Any stored value other than 1 reads back as false.
		this.enabled = ByteCodec.bytesToInt(values[0])==1;
	}
	public byte[] getData() {
		return ByteCodec.serialiseByteArrays(
				new byte[][] {
					ByteCodec.intToBytes(enabled?1:0)
				}
			);
	}

	public int getTypeId() {
		return 10;
	}

	public void attach(MainCanvas canvas) {
	}

	public void detach(MainCanvas canvas) {
		ScreenFlow.showForm(this, null, null, 0);
		show(canvas);
	}

	public void onCommand(MainCanvas canvas, Element elem) {

	}


	protected void release() {
	}

	protected void execute() throws Exception {
		CommandDispatcher.handleDelete(this);
	}
}
