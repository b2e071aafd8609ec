/*
 * Builds a status page of type 13 from the main form's current page. It renders that page through
 * a new RenderTask on the canvas given to detach. execute writes the style values as bold-label
 * and plain-value lines, and adds the store size when a store exists. It wraps everything in the
 * ps and pa markup. The task carries no data, so getData returns an empty array.
 */
package com.zalvodor.core.source.impl;

import com.zalvodor.app.AppState;
import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.app.command.Task;
import com.zalvodor.m.layout.LayoutTags;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.Element;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.media.util.TextUtil;
import com.zalvodor.m.util.Resources;

public class ReportTask extends Task implements ItemHandler {

	private MainCanvas display;

	public ReportTask() {
	}

	public ReportTask(byte[][] values) {
	}
	public byte[] getData() {
		return new byte[0];
	}

	public int getTypeId() {
		return 13;
	}

	public void attach(MainCanvas canvas) {
	}

	public void detach(MainCanvas canvas) {
		this.display = canvas;
		show(canvas);
	}

	public void onCommand(MainCanvas canvas, Element elem) {
	}


	protected void release() {
	}

	protected void execute() {
		Page page = AppState.instance.mainForm.page;
		// generate xml root
		StringBuffer output = new StringBuffer("<ps t=\""+Resources.getString(Resources.PS_TITLE)+"\"><pa>");
		// reconstruct history
		if (page.style.values != null) {
		
			// Values are read in pairs. With an odd count the last, unpaired value is skipped, so
			// five values give two lines.
			for (int i = 0; i < page.style.values.length && (i+1 ) < page.style.values.length ; i += 2) {
				output.append("<fo st=\"b\"/>");
				output.append(page.style.values[i]);
				output.append(": <fo st=\"p\"/>");
				output.append(page.style.values[i+1]);
				output.append(LayoutTags.brTag());
			}
		}
		if (page.store != null) {
			output.append("<fo st=\"b\"/>");
			output.append(Resources.getString(Resources.LABEL_STATUS));
			output.append(": <fo st=\"p\"/>");
			output.append(TextUtil.formatSize(page.store.size()));
			output.append(LayoutTags.brTag());
		}
		output.append("</pa></ps>");
		new RenderTask(output.toString(), null, "#").show(this.display);
	}
}
