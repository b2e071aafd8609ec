package com.zalvodor.m.ui;

import javax.microedition.lcdui.Displayable;

/**
 * Holds the screen a task falls back to after an error.
 */
public class PageNavigator {
	/**
	 * This is public and mutable, and it stays null until a caller assigns it.
	 */
	public Displayable current;
}
