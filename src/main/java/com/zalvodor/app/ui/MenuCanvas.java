package com.zalvodor.app.ui;

import com.zalvodor.core.source.impl.ForwardingTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The icon menu. Navigator fills its parallel item arrays, paints it and handles its keys and
 * taps; pageCanvas is the canvas drawn beneath it.
 */
public class MenuCanvas extends MainCanvas {
	public Font font;
	public int maxLabelWidth;
	public String[] labels;
	public MainCanvas pageCanvas;
	public boolean[] enabled;
	public int[][] groups = new int[0][];
	public int[] imageIds;
	public int[] altImageIds;
	public Image[] images;
	public Image[] altImages;
	public ForwardingTask[] tasks;
	public int selected = -1;
	/**
	 * -2 means no cached image. It differs from -1 so it never matches an item index or the unset
	 * selection.
	 */
	public int cachedIndex = -2;
	public Image cachedImage;
	public int[][] leftSlots;
	public int[][] rightSlots;
	public int[][] bottomSlots;
	public int[] selectionRect;

	public MenuCanvas() {
		super(true);
	}

	protected void paint(Graphics g) {
		Navigator.paintMenu(g);
	}

	protected void keyPressed(int key) {
		Navigator.handleKey(key, this);
	}

	protected void pointerPressed(int x, int y) {
		Navigator.handlePointer(x, y, this);
	}

	/**
	 * Taps are handled on press, so release is ignored.
	 */
	protected void pointerReleased(int x, int y) {
	}
}
