/*
 * Draws and stores a progress widget for a SelectItem: a centred image with the completion
 * percentage over it and a label below. serialize and deserialize write and read its bounds,
 * labels and threshold values in the same order, and deserialize attaches image resource 304.
 * onAttach must run before paint, since it computes percent from the page's quiz totals and picks
 * text from the thresholds.
 */
package com.zalvodor.cache.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.zalvodor.m.quiz.QuizStore;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.Element;
import com.zalvodor.gui.render.RectHandler;
import com.zalvodor.m.util.Resources;
import com.zalvodor.media.util.RmsConverter;

public class ProgressItem extends RectHandler {

	public static int typeId = 304;

	public static int labelGap = 2;
	
	public void paint(Element element, Graphics g, int xOffset, int yOffset,MainCanvas display) {
		
		SelectItem select = (SelectItem) element;
		// bounds holds the pixel rectangle: index 0 is the left x, 1 the top y and 3 the bottom y
		// used for the label.
		int[] bounds = select.sizes;
		
		Image img = select.image;
		
		// The caller's font is restored at the end so later elements keep their own font.
		Font old = g.getFont();
		g.setFont(QuestionFactory.TITLE_FONT);
		// The image hangs from the top edge centred on the element's width.
		g.drawImage(img, bounds[0] + getWidth(element) / 2 + xOffset, bounds[1] + yOffset,Graphics.HCENTER | Graphics.TOP);
		// The label sits centred, its bottom labelGap pixels above the bottom bound.
		g.drawString(select.text, bounds[0] + getWidth(element)/2 + xOffset, bounds[3] - labelGap + yOffset,Graphics.HCENTER | Graphics.BOTTOM);
		// The percentage text starts 4 pixels above the image's vertical middle, so it is drawn
		// over the image.
		g.drawString(select.percent+"%", bounds[0] + getWidth(element)/2 + xOffset, bounds[1] + img.getHeight()/2 + yOffset -4,Graphics.HCENTER | Graphics.TOP);
		
		g.setFont(old);

	}
  
    public byte[] serialize(Element element) {
        SelectItem item = (SelectItem) element;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);

        // positions
        RmsConverter.writeIntArray(item.sizes,dout);
        
		RmsConverter.writeStringArray(item.labels, dout);
		RmsConverter.writeIntArray(item.values, dout);

        return bout.toByteArray();
    }

    public Element deserialize(byte[] data, Page page) {
        ByteArrayInputStream bin = new ByteArrayInputStream(data);
        DataInputStream din = new DataInputStream(bin);

        int[] bounds = RmsConverter.readIntArray(din);
        
        String[] labels =  RmsConverter.readStringArray(din);
		int[] values = RmsConverter.readIntArray(din);
        
        Image img = Resources.getImage(304);
        
        return new SelectItem(bounds,img,labels,values,this);
    }

	public int getTypeId() {
		return typeId;
	}
	
	
	public void onAttach(Element element, MainCanvas display) {
		super.onAttach(element, display);
		SelectItem select = (SelectItem) element;
		
		// Integer division truncates, so 3 of 8 answered gives 37; a zero or negative count gives
		// 0, which also avoids dividing by zero.
		int total = QuizStore.totalMaxValues(display.page);
		int done = QuizStore.totalAnswered(display.page);
		// percentage of the done items
		if(done<=0 || total<=0)
			select.percent = 0;
		else
			select.percent = ((done*100)/total);
		
		// the label of the first threshold the percentage exceeds
		for(int i = 0; i<select.labels.length-1; i++)
		{
			// The first threshold exceeded wins: with labels {A,B,C} and values {60,30}, 45 fails
			// 60, exceeds 30 and picks B. The last label is never picked inside this loop.
			if(i<select.values.length && select.percent>select.values[i])
			{
				select.text = select.labels[i];
				return;
			}
		}
		// Reached when no threshold was exceeded: 10 is at or below 30 and gets C. If this test
		// fails too, text keeps its previous value.
		if(select.percent<=select.values[select.values.length-1])
			select.text = select.labels[select.labels.length-1];
		
	}
	
	
    
}
