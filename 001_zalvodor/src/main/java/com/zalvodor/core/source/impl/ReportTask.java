package com.zalvodor.core.source.impl;

import com.zalvodor.core.app.AppState;
import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.app.command.Task;
import com.zalvodor.core.tags.BreakFactory;
import com.zalvodor.core.tags.Page;
import com.zalvodor.core.tags.node.Element;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.core.util.ArrayUtils;
import com.zalvodor.core.util.Resources;

import javax.microedition.lcdui.Displayable;

/**
 * Builds a page listing the home page's history pairs and store status, then renders it.
 */
public class ReportTask extends Task implements ItemHandler {

	private MainCanvas display;

	public ReportTask() {
	}

	public ReportTask(byte[][] values) {
	}
	public byte[] getData() {
		return new byte[0];
	}

	public int getCount() {
		return 13;
	}

	public void attach(MainCanvas canvas) {
	}

	public void detach(MainCanvas canvas) {
		this.display = canvas;
		show((Displayable) canvas);
	}

	public void onCommand(MainCanvas canvas, Element elem) {
	}


	protected void release() {
	}

	protected void execute() {
		Page page = ((MainCanvas)AppState.ScreenFlags.homeCanvas).engine;
		// generate xml root
		StringBuffer output = new StringBuffer("<ps t=\""+Resources.getLabel(Resources.PS_TITLE)+"\"><pa>");
		// reconstruct history
		if (page.history.entries != null) {
		
			// History is read as name/value pairs; a trailing odd entry is skipped.
			for (int i = 0; i < page.history.entries.length && (i+1 ) < page.history.entries.length ; i += 2) {
				output.append("<fo st=\"b\"/>");
				output.append(page.history.entries[i]);
				output.append(": <fo st=\"p\"/>");
				output.append(page.history.entries[i+1]);
				output.append(BreakFactory.lineBreak());
			}
		}
		// Store status is added only when the page has a store.
		if (page.store != null) {
			output.append("<fo st=\"b\"/>");
			output.append(Resources.getText(Resources.LABEL_STATUS));
			output.append(": <fo st=\"p\"/>");
			output.append(ArrayUtils.toText(page.store.describe()));
			output.append(BreakFactory.lineBreak());
		}
		output.append("</pa></ps>");
		// The report goes to the canvas given to detach, so display must be set first.
		new RenderTask(output.toString(), null, "#").show((Displayable) this.display);
	}
}
