/*
 * Draws an element through its renderer. render stores the draw origin and the current colour on
 * the element, then calls the subclass paint. When the element is selected, it outlines the
 * element in the separator colour before restoring the colour. Subclasses supply the edge getters
 * and setters, which the frame and the default hit test read, plus paint, byte serialization and a
 * type id. Pointer and key hooks decline by default, attach and detach do nothing, and getKind and
 * onKeyPressed forward to getTypeId and onKey.
 */
package com.zalvodor.gui.render;

import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.Element;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.app.ui.MainCanvas;

import javax.microedition.lcdui.Graphics;

public abstract class ElementRenderer
{
  /**
   * x and y are stored on the element as its draw origin, so hitTest later adds them back
   * to turn relative edges into absolute coordinates.
   */
  public void render(Element node, Graphics canvas, int x, int y, MainCanvas display)
  {
    node.originX = x;
    node.originY = y;
    // The current colour is parked in node.restoreColor so it can be restored after the focus
    // frame recolours the canvas.
    node.restoreColor = canvas.getColor();
    // The colour is saved before paint, so anything paint changes is undone at the end as well.
    paint(node, canvas, x, y, display);
    if (node.selected)
    {
      applyFocusColor(node, canvas);
      drawFrame(node, canvas, x, y);
    }
    canvas.setColor(node.restoreColor);
  }
  
  protected void applyFocusColor(Element node, Graphics canvas)
  {
    canvas.setColor(PageListRenderer.separatorColor);
  }
  
  /**
   * Two nested rectangles give a two-pixel border. With left 10 and right 50, the outer rectangle
   * covers x+9 to x+51 and the inner one x+10 to x+50.
   */
  protected void drawFrame(Element node, Graphics canvas, int x, int y)
  {
    canvas.drawRect(x + getLeft(node) - 1, y + getTop(node) - 1, getRight(node) - getLeft(node) + 2, 
      getBottom(node) - getTop(node) + 2);
    canvas.drawRect(x + getLeft(node), y + getTop(node), getRight(node) - getLeft(node), 
      getBottom(node) - getTop(node));
  }
  
  /**
   * The edges are relative, so the origin saved by the last render is added back. The comparisons
   * are strict, so a point exactly on an edge misses. For example, with left 10 and originX 5, x
   * must exceed 15.
   */
  public boolean hitTest(Element node, int x, int y, MainCanvas display)
  {
    if ((x > getLeft(node) + node.originX) && (x < getRight(node) + node.originX) && 
      (y > getTop(node) + node.originY) && (y < getBottom(node) + node.originY)) {
      return true;
    }
    return false;
  }
  
  /**
   * Declining by default lets elements without pointer handling ignore events.
   */
  public boolean onPointerEvent(Element node, int x, int y, MainCanvas display, int i)
  {
    return false;
  }
  
  public boolean onKey(Element node, int key, MainCanvas display)
  {
    return false;
  }
  
  public abstract void paint(Element node, Graphics canvas, int x, int y, MainCanvas display);
  
  public abstract int getLeft(Element node);
  
  public abstract int getTop(Element node);
  
  public abstract int getRight(Element node);
  
  public abstract int getBottom(Element node);
  
  public abstract int getHeight(Element node);
  
  public abstract int getWidth(Element node);
  
  public abstract void setHeight(Element node, int height);
  
  public abstract void setTop(Element node, int top);
  
  public abstract void setRight(Element node, int right, int offset);
  
  public void onAttach(Element node, MainCanvas display) {}
  
  public void onDetach(Element node, MainCanvas display) {}
  
  public boolean isFocusable()
  {
    return false;
  }
  
  public int getKind() { return getTypeId(); }
  
  /**
   * Key presses route through onKey, so subclasses override onKey alone.
   */
  public boolean onKeyPressed(Element node, int key, MainCanvas display) { return onKey(node, key, display); }
  
  public abstract byte[] serialize(Element node);
  
  public abstract Element deserialize(byte[] data, Page page);
  
  public abstract int getTypeId();
}
