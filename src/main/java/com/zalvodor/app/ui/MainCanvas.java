/*
 * Shows a Page full screen, handing drawing to PageListRenderer and input to KeyHandler. A pointer
 * release tries a move from the recorded drag start, then a navigation tap, then pointer dispatch,
 * and stops at the first that returns true. Errors in paint or keyPressed are logged, and a page
 * with no elements sends the app back to the index.
 */
package com.zalvodor.app.ui;

import com.zalvodor.app.AppState;
import com.zalvodor.app.command.KeyHandler;
import com.zalvodor.core.tags.Page;
import com.zalvodor.media.util.ArrayUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas {

	public Page page;
	public int scrollOffset=0;
	public int selectedIndex=-1;
	
	public boolean fullScreen=false;
	public boolean dirty=false;
	public int backgroundColor;
	
	/**
	 * Start point of a drag, -1 when there is none; pointerDragged keeps only the first point, so
	 * a release compares the start of the gesture with its end.
	 */
	private int pointerX=-1,pointerY=-1;
	
	public MainCanvas(boolean fullScreen) {

		PageListRenderer.enterFullScreen(this);
		this.fullScreen=fullScreen;
	}
	
	protected void paint(Graphics g) {
		try {
			PageListRenderer.paintOverlay(this, g);
		
			PageListRenderer.paintPage(this, g);	     
		}
		catch (Exception e) {
			ArrayUtils.logError(e);			
			
			if (page==null || page.elements==null || page.getCount()<=0) {
				AppState.instance.mainForm=null;
				AppState.instance.showIndex();
			}
		}
	}
	
	
	protected void pointerReleased(int x, int y)
	{
		if (KeyHandler.handleMove(this, pointerX, pointerY, x, y)) {
			pointerX=pointerY=-1;
			return;
		}
		// Reset on both paths so that the next gesture records a fresh start.
		pointerX=pointerY=-1;
		
		if (PageListRenderer.handleNavigationTap(this, x, y)) {
			return;
		}	
		if (KeyHandler.dispatchPointer(x, y, this)) {
			return;
		}						    
	}
	protected void pointerDragged(int x, int y) {
		if (pointerX<0) {
			pointerX=x;
			pointerY=y;
		}
	}
	
	protected void keyRepeated(int key) {
		if (KeyHandler.handleKey(key, this)) {
			return;
		}
	}
	
	protected void keyPressed(int key) {
			try {
				
				if (KeyHandler.handleKey(key, this)) {
					return;
				}
			
						
				if (KeyHandler.handleScroll(key,this)) {
					return;
				}
						
			}
			catch (Exception e) {
				ArrayUtils.logError(e);			
				
				if (page==null || page.elements==null || page.getCount()<=0) {
					AppState.instance.mainForm=null;
					AppState.instance.showIndex();
				}
		}
	}
}
