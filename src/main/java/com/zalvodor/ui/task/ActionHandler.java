package com.zalvodor.ui.task;

import javax.microedition.lcdui.Displayable;
import com.zalvodor.app.ui.MainCanvas;

/**
 * Handles the two commands of a DisplayController: back (onCancel) and ok (onSubmit).
 */
public interface ActionHandler
{
	public void onCancel(Displayable d, MainCanvas canvas, boolean nextActive);
	
	/**
	 * Called before the controller restores its display, with that same controller passed last.
	 */
	public void onSubmit(Displayable d, MainCanvas canvas, boolean nextActive, DisplayController controller);
}
