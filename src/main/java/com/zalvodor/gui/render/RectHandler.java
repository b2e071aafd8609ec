/*
 * Maps an element's sizes array, read as left, top, right and bottom at indices 0 to 3, to the box
 * accessors that renderers and Flow's row layout use.
 */
package com.zalvodor.gui.render;

import com.zalvodor.elements.Element;
import com.zalvodor.elements.Sized;

/**
 * Abstract handler for elements rendered inside a rectangular area.
 */
public abstract class RectHandler extends ElementRenderer {


	public int getLeft(Element e) {
		return ((Sized)e).sizes[0];
	}


	public int getTop(Element e) {
		return ((Sized)e).sizes[1];
	}


	public int getRight(Element e) {
		return ((Sized)e).sizes[2];
	}


	public int getBottom(Element e) {
		return ((Sized)e).sizes[3];
	}


	public int getHeight(Element e) {
		return ((Sized)e).sizes[3]-((Sized)e).sizes[1];
	}


	public void setHeight(Element e, int height) {
		((Sized)e).sizes[3]=height+((Sized)e).sizes[1];
	}


	public int getWidth(Element e) {
		return ((Sized)e).sizes[2]-((Sized)e).sizes[0];
	}


	/**
	 * Moves the box so its right edge is right minus x while keeping its width; left 10, right 50
	 * and setRight(e, 200, 30) give right 170 and left 130.
	 */
	public void setRight(Element e, int right, int x) {
		Sized s=(Sized)e;
		int dx=getWidth(s);
		s.sizes[2]=right-x;
		s.sizes[0]=s.sizes[2]-dx;
	}


	public void setTop(Element e, int top) {
		Sized s=(Sized)e;
		s.sizes[3]=top+(s.sizes[3]-s.sizes[1]);
		s.sizes[1]=top;
	}

}
