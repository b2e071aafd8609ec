package com.zalvodor.gui.render;

import com.zalvodor.m.layout.Page;
import com.zalvodor.elements.Element;
import com.zalvodor.m.midlet.AlertHelper;
import com.zalvodor.m.midlet.Display;

import javax.microedition.lcdui.Graphics;

/**
 * Base renderer for one element type: paints it, tests hits against its box and converts it to and
 * from bytes. Subclasses give the box edges relative to the element origin.
 */
public abstract class ElementRenderer
{
  /**
   * width and height are stored on the element as its draw origin, so hitTest later adds them back
   * to turn relative edges into absolute coordinates.
   */
  public void render(Element node, Graphics canvas, int width, int height, Display display)
  {
    node.width = width;
    node.height = height;
    // The current colour is parked in node.gap so it can be restored after the focus frame
    // recolours the canvas.
    node.gap = canvas.getColor();
    paint(node, canvas, width, height, display);
    if (node.selected)
    {
      applyFocusColor(node, canvas);
      // The frame is drawn only for the selected element, after paint, so it lies on top of the
      // content.
      drawFrame(node, canvas, width, height);
    }
    canvas.setColor(node.gap);
  }
  
  protected void applyFocusColor(Element node, Graphics canvas)
  {
    canvas.setColor(AlertHelper.FOCUS_COLOR);
  }
  
  protected void drawFrame(Element node, Graphics canvas, int width, int height)
  {
    // Outer rectangle, one pixel larger on every side; together with the next one it gives a frame
    // two pixels thick.
    canvas.drawRect(width + getLeft(node) - 1, height + getTop(node) - 1, getRight(node) - getLeft(node) + 2, 
      getBottom(node) - getTop(node) + 2);
    canvas.drawRect(width + getLeft(node), height + getTop(node), getRight(node) - getLeft(node), 
      getBottom(node) - getTop(node));
  }
  
  public boolean hitTest(Element node, int width, int height, Display display)
  {
    // The comparisons are strict, so a point lying exactly on an edge does not count as a hit.
    if ((width > getLeft(node) + node.width) && (width < getRight(node) + node.width) && 
      (height > getTop(node) + node.height) && (height < getBottom(node) + node.height)) {
      return true;
    }
    return false;
  }
  
  public boolean onPointerEvent(Element node, int width, int height, Display display, int i)
  {
    return false;
  }
  
  public boolean onKey(Element node, int key, Display display)
  {
    return false;
  }
  
  public abstract void paint(Element node, Graphics canvas, int x, int y, Display display);
  
  public abstract int getLeft(Element node);
  
  public abstract int getTop(Element node);
  
  public abstract int getRight(Element node);
  
  public abstract int getBottom(Element node);
  
  public abstract int getHeight2(Element node);
  
  public abstract int getWidth(Element node);
  
  public abstract void setHeight(Element node, int height);
  
  public abstract void setTop(Element node, int top);
  
  public abstract void setRight(Element node, int right, int offset);
  
  public void onAttach(Element node, Display display) {}
  
  public void onDetach(Element node, Display display) {}
  
  public boolean isFocusable()
  {
    return false;
  }
  
  public abstract byte[] serialize(Element node);
  
  public abstract Element deserialize(byte[] data, Page page);
  
  public abstract int getTypeId();
}
