package com.zalvodor.app.ui;

import javax.microedition.lcdui.Displayable;

/**
 * Holds the screen the results command returns to once.
 */
public class ScreenModel {
	/**
	 * Starts null and stays null until some code assigns a screen.
	 */
	public Displayable screen;
}
