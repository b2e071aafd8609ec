/*
 * Shows one image on a black full-screen canvas with a caption under it, and pans it by keys, by
 * taps near the edges and by flings. The constructor decodes the image from the owner's bytes or
 * stream, or from the page of the given MainCanvas; setup and setImage then fix validity, size and
 * step. paint stores the clip size that handleKey and pointerReleased use to clamp the offsets,
 * and close releases the owner and returns to the stored screen.
 */
package com.zalvodor.app.ui;

import com.zalvodor.app.AppState;
import com.zalvodor.app.command.KeyHandler;
import com.zalvodor.core.tags.ImageTags;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.media.util.StreamHolder;
import com.zalvodor.m.util.Resources;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fullscreen image viewer that can be panned with keys and pointer.
 */
public class MediaPreviewCanvas extends Canvas {
	/**
	 * Key codes from KeyCodes.codes: index 0 closes, 1 and 2 pan vertically, 3 and 4 horizontally,
	 * each also matched against the same index of KeyHandler.keyCodes.
	 */
	private int[] keyCodes;
	private Image image;
	private int offsetX, offsetY, imageWidth, imageHeight, clipWidth, clipHeight;
	/**
	 * state is -1 at start and 0 or 1 later; the caption box is drawn only while it is at most 0,
	 * and key 0 closes only then.
	 */
	private int step=10,state=-1;
	private Displayable returnScreen;
	public String name;
	public int index;
	public boolean valid=true;
	public InputStream dataStream;
	
	StreamHolder owner;
	private int pointerX=-1,pointerY=-1;


	/**
	 * @param owner buffer holding the image, or null to load it from the page of the display
	 * @param display screen to return to when the viewer is closed
	 * @param pageId position of the image data in the page
	 */
	public MediaPreviewCanvas(StreamHolder owner,MainCanvas display,String pageId,int titleId) {
		this.owner=owner;
		Image img =null;
		if (this.owner==null && display!=null && display.page!=null) {
			
			byte[] imageBytes=display.page.getData(ArrayUtils.parseInt(pageId,0));
			if (imageBytes!=null) {
				img = ImageTags.createImageFromBytes(imageBytes,2);
				imageBytes=null;
			}
			// no bytes for the id: the fallback icon, as for bytes that do not decode
			if (img==null) img = ImageTags.createImageFromBytes(null,2);
		} else {
			if (this.owner.data != null) {
				img = ImageTags.createImageFromBytes(this.owner.data, 2);
				if (this.owner.data.length>20*1024) this.owner.data=null;
			}
			else img = ImageTags.createImageFromStream(this.owner.stream,2);
		}
		
		setup(img,display,pageId,titleId,this.owner==null?null:this.owner.stream);
	}
	
	
	private void setup(Image img,MainCanvas display,String url,int index,InputStream stream) {
		this.index=index;
		this.name=url;
		valid=true;
		if (this.name==null && (owner==null || (owner.stream==null && owner.data==null))) valid=false;
		if (this.name!=null && this.name.indexOf("file://")==0) {
			valid=false;
		}
		setImage(img);
		
		this.returnScreen=display;
		this.dataStream=stream;
	}
	
	private void setImage(Image img) {
		PageListRenderer.enterFullScreen(this);
		this.image=img;
		state=-1;
		imageWidth = img.getWidth();
		imageHeight = img.getHeight();
		
		keyCodes = KeyCodes.codes;
		// For example, a width of 240 gives a step of 30, while 64 gives 8, which is raised to 10.
		step = getWidth() / 8;
		if (step < 10)
			step = 10;
	}

	String caption=Resources.getString(Resources.CAPTION_LABEL);
	int captionHeight=0;
	int previousCaptionWidth=0;
 	int captionWidth;
	public void paint(Graphics g) {
		
		PageListRenderer.paintOverlay(this, g);
		
		// The clip size is known only after a paint; until then both stay 0 for the clamping in
		// the input handlers.
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();

		g.setColor(0x000000);
		
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(image, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
	    captionHeight = g.getFont().getHeight() + 5;
	    captionWidth=g.getFont().stringWidth(caption) + 4;
	    int cwidth = captionWidth;
	    
	    g.setColor(0xffffff);
	    if (state<=0) {
	    	g.fillRect(3, offsetY + imageHeight + 5, cwidth, captionHeight-3);
	    	g.setColor(0x000000);
	    }
	    g.drawString(caption, 5, offsetY + imageHeight + 5, Graphics.TOP | Graphics.LEFT);
	    
	    this.previousCaptionWidth=cwidth;
		
	}

	public void keyReleased(int key) {
		handleKey(key);
		serviceRepaints();
	}
	protected void keyRepeated(int key) {
		handleKey(key);
	}
	private void handleKey(int key) {
		boolean hsl = false, vsl = false;

		// Panning on an axis is allowed only when the image plus a 5 pixel margin is larger than
		// the canvas; a caption wider than the canvas also allows horizontal panning.
		if (imageWidth + 5 > getWidth()) hsl = true;
		if (imageHeight + 5 > getHeight()) vsl = true;
		if (!vsl && state<0) state=0;
		
		if (hsl == false && previousCaptionWidth > getWidth())
			hsl = true;

		if (key == keyCodes[1]
				|| key == KeyHandler.keyCodes[1]) {
			if (state>-1) {
				state=-1;
				
			}
			else if (vsl)
				offsetY += step;
		} else if (key == keyCodes[3]
				|| key == KeyHandler.keyCodes[3]) {
			if (hsl)
				offsetX += step;
		} else if (key == keyCodes[4]
				|| key == KeyHandler.keyCodes[4]) {
			if (hsl)
				offsetX -= step;
		} else if (key == keyCodes[2]
				|| key == KeyHandler.keyCodes[2]) {
			if (vsl)
				offsetY -= step;
			else {
				state=0;
			}
		} else if (key == keyCodes[0]
				|| key == KeyHandler.keyCodes[0]) {
			if (state<=0) close();
			return;
		}
		

		// Offsets are kept at most 5; for example, clipWidth 240, imageWidth 400 and offsetX -170
		// give -170+400+5=235<240, so offsetX becomes 240-4-400=-164 and the right edge stays in
		// view.
		if (offsetX > 5)
			offsetX = 5;
		else if (hsl && offsetX + imageWidth + 5 < clipWidth)
			offsetX = clipWidth - 4 - imageWidth;

		if (offsetY > 5)
			offsetY = 5;
		else if (vsl && offsetY + imageHeight + 5 + captionHeight < clipHeight) {
			state=0;
			offsetY = clipHeight - 4 - imageHeight - captionHeight;
			
		}
		repaint();
	}
	public void close() { 
		if (owner!=null) owner.close(true);
		owner=null;
		image=null;
		dataStream=null;
		
		AppState.instance.showDisplayable(returnScreen);
		
	}
	
	protected void pointerReleased(int x, int y) {
		// fling[1] replaces step when it is larger; a nonzero fling[0] moves the tap point to an
		// edge so the 40 pixel zones below pan: below 1 to the left, above 1 to the right, -3, -1
		// and 5 to the top, 7 and -7 keep y, and the others go to the bottom.
		int[] fling=PageListRenderer.computeFlingVector(15, pointerX, pointerY, x, y);
		pointerX=pointerY=-1;

		// tap on the caption area below the image
		if (y>offsetY+imageHeight && x<previousCaptionWidth+7) {
			if (x<captionWidth+5) {
				state=0;
				keyRepeated(keyCodes[0]);
				return;
			}
			if (valid && name!=null) {
				state=1;
				keyRepeated(keyCodes[0]);
				return;
			}
			return;
		}

		boolean hsl = false, vsl = false;

		if (imageWidth + 5 > getWidth()) hsl = true;
		if (imageHeight + 5 > getHeight()) vsl = true;
		
		int stepSize=step;
		if (stepSize<fling[1]) stepSize=fling[1];

		if (fling[0]!=0) {
			if (fling[0]<1) x=10;
			if (fling[0]>1) x=getWidth()-1;
			if (fling[0]==-3 || fling[0]==-1 || fling[0]==5) y=10;
			else if (fling[0]!=7 && fling[0]!=-7) y=getHeight()-1;
			 
		}
		if (hsl && x < 40)
			offsetX += stepSize;
		
		if (hsl && x > getWidth() - 40)
			offsetX -= stepSize;
		
		if (vsl && y < 40)
			offsetY += stepSize;
		
		if (vsl && y > getHeight() - 40)
			offsetY -= stepSize;

		if (offsetX > 5)
			offsetX = 5;
		else if (hsl && offsetX + imageWidth + 5 < clipWidth)
			offsetX = clipWidth - 4 - imageWidth;

		if (offsetY > 5)
			offsetY = 5;
		else if (vsl && offsetY + imageHeight + 5 + captionHeight < clipHeight)
			offsetY = clipHeight - 4 - imageHeight - captionHeight;

		repaint();

		
	}
	
	protected void pointerDragged(int x, int y) {
		if (pointerX<0) {
			pointerX=x;
			pointerY=y;
		}
	}
}
