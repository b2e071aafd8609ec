/*
 * Wraps a key character, a file name, a confirm flag and a label as item type 1. When run, it
 * hands them to CommandDispatcher.dispatchCommand along with the stored canvas. detach, activate
 * and execute(Displayable) all store the canvas, open a loading form and start the task with show.
 * The background execute then does the dispatch. The label defaults to the key as a one-character
 * string.
 */
package com.zalvodor.core.source.impl;

import com.zalvodor.app.AppState;
import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.app.command.CommandDispatcher;
import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.app.command.ScreenFlow;
import com.zalvodor.elements.Element;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.serial.ByteCodec;
import com.zalvodor.m.util.Resources;

import javax.microedition.lcdui.Displayable;

public class XmlPageTask extends BackgroundTask implements ItemHandler {

	private String fileName;
	private char key;
	private MainCanvas screen;
	private String label;
	private boolean confirm = false;
	
	public XmlPageTask(char key, String fileName, boolean confirm, String label) {
		this.fileName = fileName;
		this.key = key;
		this.label = label==null?(key+""):label;
		this.confirm = confirm;
	}
	
	public byte[] getData() {
		return ByteCodec.serialiseByteArrays(
				new byte[][] {
					ByteCodec.intToBytes(key),
					fileName.getBytes(),
					ByteCodec.intToBytes(confirm?1:0),
					label.getBytes(),
				}
			);
	}
	public int getTypeId() {
		return 1;
	}
	public XmlPageTask(String label, String fileName) {
		this.fileName = fileName;
		this.key = label.charAt(0);
		this.label = label;
	}
	public XmlPageTask(byte[][] values) {
		// The field order matches getData. The fourth array, holding the label, is read only when
		// it is present.
		this.key = (char)ByteCodec.bytesToInt(values[0]);
		this.fileName = new String(values[1]);
		this.confirm = ByteCodec.bytesToInt(values[2])==1;
		if(values.length>3) {
			this.label = new String(values[3]);
		}
	}


	protected void release() {
	}

	protected void execute() throws Exception {
		// With confirm set on a canvas not in full screen, the main form is recorded as the
		// displayable before dispatching.
		if(confirm && !screen.fullScreen) {
			displayable = AppState.instance.mainForm;
		}
		CommandDispatcher.dispatchCommand(key, fileName, screen, this, this, confirm, label);
	}
	public void finish() {
		super.finish();
	}

	public void attach(MainCanvas canvas) {
	}

	public void execute(Displayable d) {
		// The displayable must be a MainCanvas, or the cast fails.
		detach((MainCanvas) d);
	}

	public void activate(MainCanvas canvas) {
		detach(canvas);
	}

	public void detach(MainCanvas canvas) {
		this.screen = canvas;
		ScreenFlow.showForm(this, null, Resources.getString(Resources.LOADING), 0);
		show(canvas);
	}

	public void onCommand(MainCanvas canvas, Element e) {
	}

}
