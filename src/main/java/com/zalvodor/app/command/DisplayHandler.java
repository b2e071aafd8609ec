/*
 * Callbacks for something bound to a Displayable that can report activity and refresh.
 */
package com.zalvodor.app.command;

import javax.microedition.lcdui.Displayable;

public interface DisplayHandler
{
	public void refresh();
	public boolean isActive();
	public void setDisplay(Displayable display);
}
