package com.zalvodor.app.command;

import com.zalvodor.app.AppState;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.ProgressCanvas;

import javax.microedition.lcdui.Displayable;

/**
 * A task that reports through the progress overlay while it runs; when it finishes the overlay is
 * dismissed to the task's displayable.
 */
public abstract class BackgroundTask extends Task {
	/**
	 * This is read once, when the task is built. AppState.instance must already exist, and a null
	 * progress means the task finishes as a plain task.
	 */
	public ProgressCanvas progress = AppState.instance.progress;
	public boolean autoCycle = false;
	public boolean formShown = false;
	public MainCanvas screen;
	public boolean navigateOnError = false;
	public boolean autoStart = true;
	public boolean showTitle = false;
	public boolean cached = true;
	public boolean stopped = false;

	protected void execute() throws Exception {
		// Subclasses put their work in initialize(); execute only forwards to it.
		initialize();
	}

	protected void initialize() {
	}

	protected void prepare() {
		// prepare and release forward to onShow and onPause, which do nothing unless overridden.
		onShow();
	}

	protected void onShow() {
	}

	protected void release() {
		onPause();
	}

	protected void onPause() {
	}

	/**
	 * Without an overlay (handed on to another task) it finishes as a plain task.
	 */
	public synchronized void finish() {
		if (progress == null)
			super.finish();
		else
			ScreenFlow.stopAndDismiss(this);
	}

	public void showDisplayable(Displayable d) {
		show(d);
	}

	public boolean isRunning() {
		return isActive();
	}

	public void stop() {
		refresh();
	}
}
