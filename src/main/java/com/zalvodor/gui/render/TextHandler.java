/*
 * Draws, stores and positions a StyledText box whose geometry lives in its left, top, width and
 * height fields rather than in a sizes array. paint only applies the font and colours and, for a
 * rule, draws a horizontal line. serialize and deserialize must keep the same field order. The
 * geometry accessors let layout code such as Flow move and resize the box.
 */
package com.zalvodor.gui.render;

import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.StyledText;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.media.util.RmsConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Element renderer for styled text entries.
 */
public class TextHandler extends ElementRenderer {

	public static int TYPE_ID=3;
	
	public boolean isFocusable() {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.zalvodor.gui.render.ElementRenderer#getTypeId()
	 */
	public int getTypeId() {
		return TextHandler.TYPE_ID;
	}
	
	
	public void paint(Element c, Graphics g, int x, int y,MainCanvas display) {
		StyledText st=(StyledText)c;

		if (st.font!=null)
			g.setFont(st.font);
		// Each paint also sets the display's backgroundColor and the element's restoreColor as side effects.
		display.backgroundColor=st.backgroundColor;
		st.restoreColor=st.textColor;
		// A rule is drawn across the element at half its height.
		if (st.isRule) g.drawLine(x+st.left,y+st.top+st.height/2,x+st.left+st.width,y+st.top+st.height/2);
		
		
	}
	
	
	/**
	 * The field order here is the format: deserialize reads the same ten values in the same order,
	 * so adding a field means changing both methods. A missing font is written as -1 for face,
	 * style and size.
	 */
	public byte[] serialize(Element c) {
		
		StyledText st=(StyledText)c;

		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(baos);
		
		RmsConverter.writeInt(st.left,dos);
		RmsConverter.writeInt(st.top,dos);
		RmsConverter.writeInt(st.height,dos);
		RmsConverter.writeInt(st.width,dos);
		RmsConverter.writeInt(st.textColor,dos);
		RmsConverter.writeBoolean(st.isRule,dos);
		RmsConverter.writeInt((st.font==null)?-1:st.font.getFace(),dos);
		RmsConverter.writeInt((st.font==null)?-1:st.font.getStyle(),dos);
		RmsConverter.writeInt((st.font==null)?-1:st.font.getSize(),dos);	
		RmsConverter.writeInt(st.backgroundColor,dos);	
		
		return baos.toByteArray();
	}
	
	public Element deserialize(byte[] data, Page page) {
		
		ByteArrayInputStream bais=new ByteArrayInputStream(data);
		DataInputStream dis=new DataInputStream(bais);
		
		int left=RmsConverter.readInt(dis);
		int top=RmsConverter.readInt(dis);
		int height=RmsConverter.readInt(dis);
		int width=RmsConverter.readInt(dis);
		int textColor=RmsConverter.readInt(dis);
		boolean isRule=RmsConverter.readBoolean(dis);
		int face=RmsConverter.readInt(dis);
		int style=RmsConverter.readInt(dis);
		int size=RmsConverter.readInt(dis);
		int backgroundColor=RmsConverter.readInt(dis);
		
		Font f=null;
		// A face of -1 marks text that had no font, which leaves f null so that paint keeps
		// whatever font the Graphics already has.
		if(face!=-1)
			f=Font.getFont(face,style,size);
		
	    return new StyledText(f,textColor,backgroundColor,left,top, height, width, isRule,this);
	}
	

    public int getLeft(Element e) {
        return ((StyledText) e).left;
    }

    public int getTop(Element e) {
        return ((StyledText) e).top;
    }

    public int getRight(Element e) {
        StyledText t = (StyledText) e;
		return t.left + t.width;
	}

	public int getBottom(Element e) {
        StyledText t = (StyledText) e;
		return t.top + t.height;
	}

	public int getHeight(Element e) {
        return ((StyledText) e).height;
    }

    public int getWidth(Element e) {
        return ((StyledText) e).width;
    }

    /**
     * Keeps the bottom edge fixed and moves the top instead; top 10 and height 20 with a new
     * height of 30 give top 0, and the bottom stays at 30.
     */
    public void setHeight(Element e, int height) {
        StyledText t = (StyledText) e;
		t.top = t.top + t.height - height;
		t.height = height;
	}

	public void setTop(Element e, int top) {
        ((StyledText) e).top = top;
    }

    /**
     * Places the box so its right edge lands on x: left becomes x minus width, clamped at 0, so x
     * 100 and width 30 give left 70, while x 20 and width 30 give left 0.
     */
    public void setRight(Element e, int right, int x) {
        StyledText st = (StyledText) e;
		st.left = x - st.width;
		if (st.left < 0) st.left = 0;
	}
}
