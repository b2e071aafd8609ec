package com.zalvodor.app.ui;

import com.zalvodor.core.source.impl.XmlPageTask;
import com.zalvodor.core.tags.Page;

/**
 * Reloads the page shown on a canvas once its delay (the page's "re" attribute, in seconds) has
 * passed, unless it was stopped or another page is shown by then.
 */
public class EvalHandler extends Thread {
	public boolean running = true;
	private String pageLabel;
	private MainCanvas canvas;
	private int seconds;

	public EvalHandler(String pageLabel, MainCanvas canvas, int seconds) {
		this.pageLabel = pageLabel;
		this.canvas = canvas;
		this.seconds = seconds;
	}

	public void run() {
		try {
			// The long multiplication keeps large delays from overflowing int milliseconds.
			Thread.sleep(seconds * 1000L);
		} catch (Exception e) {
		}
		Page page = canvas.page;
		// Clearing running during the sleep cancels the reload; an interrupt only ends the wait
		// early and still reaches this check.
		if (!running || page == null || pageLabel == null || !pageLabel.equals(page.label))
			return;
		new XmlPageTask(page.action.charAt(0), page.url, false, page.action).detach(canvas);
	}
}
