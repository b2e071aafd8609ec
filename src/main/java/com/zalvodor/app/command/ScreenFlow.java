/*
 * Static helpers that run a Task's worker thread and its screens, using the shared AppState in
 * state, which must be set before showError or either stop method runs. startWorker marks the task
 * running and starts it on a new thread. The stop methods clear that flag, pause, then prune
 * pages. showError logs the failure, finishes the task and shows the error over a chosen screen.
 */
package com.zalvodor.app.command;

import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.ProgressCanvas;
import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.m.util.Resources;
import com.zalvodor.app.AppState;

import javax.microedition.lcdui.Displayable;

public class ScreenFlow {

	public static void startWorker(Task task, Displayable displayable) {
		task.running = true;
		task.displayable = displayable;
		task.thread = new Thread(task);
		task.thread.start();
	}

	public static AppState state;

	public static DisplayHandler[] appendItem(DisplayHandler[] items, DisplayHandler item) {
		DisplayHandler[] grown = new DisplayHandler[items == null ? 1 : items.length + 1];
		if (items != null)
			System.arraycopy(items, 0, grown, 0, items.length);
		// A null input is treated as empty, so the new item lands at index 0 of a one-element
		// array.
		if (items == null)
			items = new DisplayHandler[0];
		grown[items.length] = item;
		return grown;

	}

	public static void showError(Task task, String msg, Exception ex) {
		ArrayUtils.logError(ex, msg);

		Displayable display=null;
		// Uses the task's own screen unless it is the main form; if there is no main form, display
		// stays null and a new MainCanvas is used.
		if (task.displayable != null && state.mainForm != null && !task.displayable.equals(state.mainForm))
			display = task.displayable;
		else if (state.mainForm != null)
			display = state.mainForm;
		
    	if(display!=null && display.equals(state.mainForm))
    		display=state.mainForm;
    	
    	if(display==null) {
    		display = new MainCanvas(false);
    	}
		
		task.finish();
		
		Resources.showError(msg, ex, task, display); 
		
		// After the error screen, the task points at whatever the navigator now shows.
		task.displayable=state.navigator.current;
	}

	public static void stopWorker(Task task) {
		if (!task.running)
			return;
		task.running = false;
		try {
			// The 50 ms pause gives the worker thread a chance to see running turn false; an
			// interrupted sleep is ignored.
			Thread.sleep(50);
		} catch (Exception e) {

		}
		state.prunePages();
	}

	public static void stopAndDismiss(BackgroundTask task) {
		if (!task.running)
			return;
		task.running = false;
		try {
			Thread.sleep(50);
		} catch (Exception e) {

		}
		
		// The progress canvas is not dismissed while the app is exiting.
		if( !state.exiting ) task.progress.dismiss(task.displayable);
		
		state.prunePages();
		
		Resources.reset();
		
	}

	public static void showForm(BackgroundTask task, String title, String text, int cursor) {
		
		ProgressCanvas menu = task.progress;

		menu.open(task.autoCycle, task);
		
		// A cursor of zero or less switches to auto-cycling instead of setting a position.
		if (cursor <= 0)
			menu.setAutoCycle(true);
		else
			menu.setCursorPosition(cursor);
		
		if(text!=null) setMessage(task, text);
		
		if(title!=null) menu.setBoldText(title);

		menu.repaint();
		task.formShown = true;

	}
	
	public static void  setMessage(BackgroundTask task,  String text ) {

		// Without a progress canvas the message is dropped.
		if (task.progress == null)
			return;

		task.progress.setText(text);	
		task.progress.requestRepaint();
	}

}
