package com.zalvodor.m.command.impl;

import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.core.source.impl.SaveTask;
import com.zalvodor.media.util.TextUtil;
import com.zalvodor.ui.task.ActionHandler;
import com.zalvodor.ui.task.DisplayController;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Takes the text of an input box: "num" jumps to that page number (counted from 1), "saveps"
 * gives the saved page its name.
 */
public class InputSubmitTask implements ActionHandler {

	/**
	 * Page jumps use this canvas, not the one passed to onSubmit.
	 */
	private MainCanvas canvas;
	private String name;
	private Object data;

	public InputSubmitTask(MainCanvas canvas, String name, Object data) {
		this.canvas = canvas;
		this.name = name;
		this.data = data;
	}

	public void onCancel(Displayable d, MainCanvas canvas, boolean nextActive) {
	}

	public void onSubmit(Displayable d, MainCanvas canvas, boolean nextActive, DisplayController controller) {
		// d must be a TextBox, or the cast throws.
		String s = ((TextBox) d).getString();
		// Names are compared exactly. Any name other than "num" or "saveps" does nothing.
		if (name.compareTo("num") == 0) {
			// For example, "3" gives index 2. A parse result of 0 gives -1, which the range check
			// rejects.
			int pageIndex = TextUtil.parseIntOr(s, 0) - 1;
			if (pageIndex >= 0 && pageIndex < this.canvas.page.getCount()) {
				this.canvas.page.offset = pageIndex;
				PageListRenderer.reloadPage(this.canvas);
				this.canvas.repaint();
			}
		} else if (name.compareTo("saveps") == 0) {
			((SaveTask) data).saveText(s);
		}
	}
}
