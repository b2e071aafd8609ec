/*
 * Shows a full-screen info page: a title bar with heading, then a bordered white box holding
 * mainText and, beneath it, subtitle in bold, each wrapped and centred. Any pointer or key release
 * goes to the controller callback.
 */
package com.zalvodor.app.ui;

import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.media.util.Callback;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas fullscreen
 */

public class InfoCanvas extends Canvas {
	Callback controller;
	public String mainText;
	public String heading;
	public String subtitle;

	public InfoCanvas(Callback controller) {
		PageListRenderer.enterFullScreen(this);
		this.controller = controller;
	}

	protected void paint(Graphics g) {
		PageListRenderer.paintOverlay(this, g);

		g.setColor(0xffffff);
		g
				.fillRect(0, 0, this.getWidth(), this.getHeight());

		int x = PageListRenderer.pageMargin;
		int y = PageListRenderer.contentTop;
		int w = PageListRenderer.contentWidth;
		int h = PageListRenderer.contentHeight;

		PageListRenderer.drawTitleBar(this, g, heading,0,0, null);

		// Resets the clip to the whole canvas, so the box and text below are not cut by whatever
		// clip the steps above left.
		g.setClip(0, 0, this.getWidth(), this.getHeight());

		g.setColor(0xffffff);
		g.fillRoundRect(x, y, w, h, 10, 10);
		g.setColor(0);
		g.drawRoundRect(x, y, w, h, 10, 10);

		Font f = Font.getDefaultFont();

		g.setFont(f);

		String[] lines = ArrayUtils.wrapText(mainText, PageListRenderer.contentWidth, f);
		// Text starts 2 pixels inside the box top, and each line advances by the font height plus
		// 2.
		int lineY = y + 2;
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], getWidth() / 2, lineY, Graphics.TOP
					| Graphics.HCENTER);
			lineY += f.getHeight() + 2;
		}

		// add bold line
		f = Font.getFont(f.getFace(), Font.STYLE_BOLD, f.getSize());
		g.setFont(f);

		// The subtitle continues from lineY where the main text ended, so it sits directly beneath
		// it.
		String[] sublines = ArrayUtils.wrapText(subtitle, PageListRenderer.contentWidth, f);
		for (int i = 0; i < sublines.length; i++) {
			g.drawString(sublines[i], getWidth() / 2, lineY,
					Graphics.TOP | Graphics.HCENTER);
			lineY += f.getHeight() + 2;
		}
	}

	protected void pointerReleased(int x, int y) {
		// Pointer releases report code -1 with no data. Key releases report code 1 with the key
		// code boxed as an Integer.
		controller.onResult(-1, null);
	}

	protected void keyReleased(int keyCode) {
		controller.onResult(1, new Integer(keyCode));
	}

}
