/*
 * Reads and moves the geometry of an element held in a Block as rows of four ints, read here as
 * left, top, right and bottom. Left and top come from the first row, and the other edges, width
 * and height come from the last row. hitTest adds the origin stored at render time, so it relies
 * on render having run first.
 */
package com.zalvodor.gui.render;

import com.zalvodor.elements.Block;
import com.zalvodor.elements.Element;
import com.zalvodor.app.ui.MainCanvas;

public abstract class BoxRenderer
  extends ElementRenderer
{
  public int getLeft(Element node)
  {
    return ((Block)node).bounds[0][0];
  }
  
  public int getTop(Element node)
  {
    return ((Block)node).bounds[0][1];
  }
  
  public int getRight(Element node)
  {
    // Every accessor below the left and top ones reads or writes only the last row, so earlier
    // rows are untouched.
    return ((Block)node).bounds[(((Block)node).bounds.length - 1)][2];
  }
  
  public int getBottom(Element node)
  {
    return ((Block)node).bounds[(((Block)node).bounds.length - 1)][3];
  }
  
  public int getHeight(Element node)
  {
    return ((Block)node).bounds[(((Block)node).bounds.length - 1)][3] - ((Block)node).bounds[(((Block)node).bounds.length - 1)][1];
  }
  
  /**
   * Keeps the last row's top and moves its bottom, so bottom = top + val.
   */
  public void setHeight(Element node, int val)
  {
    ((Block)node).bounds[(((Block)node).bounds.length - 1)][3] = (val + ((Block)node).bounds[(((Block)node).bounds.length - 1)][1]);
  }
  
  public int getWidth(Element node)
  {
    return ((Block)node).bounds[(((Block)node).bounds.length - 1)][2] - ((Block)node).bounds[(((Block)node).bounds.length - 1)][0];
  }
  
  /**
   * Shifts the last row sideways and keeps its width. For example, left 10 and right 50 with val
   * 100 and xAdd 5 give right 95 and left 55.
   */
  public void setRight(Element node, int val, int xAdd)
  {
    int w = getWidth(node);
    ((Block)node).bounds[(((Block)node).bounds.length - 1)][2] = (val - xAdd);
    ((Block)node).bounds[(((Block)node).bounds.length - 1)][0] = (((Block)node).bounds[(((Block)node).bounds.length - 1)][2] - w);
  }
  
  /**
   * Every row moves by the same delta taken from the first row. For example, first top 20 and val
   * 30 shift each top and bottom by 10.
   */
  public void setTop(Element node, int val)
  {
    int[][] b = ((Block)node).bounds;
    int t = val - b[0][1];
    for (int i = 0; i < b.length; i++)
    {
      ((Block)node).bounds[i][3] += t;
      ((Block)node).bounds[i][1] += t;
    }
  }
  
  public boolean hitTest(Element node, int absx, int absy, MainCanvas display)
  {
    Block box = (Block)node;
    // A box at most one line plus 4 pixels tall falls back to the plain rectangle test.
    if (getBottom(box) - getTop(box) <= box.lineHeight + 4) {
      return super.hitTest(node, absx, absy, display);
    }
    // First line: from the box's left edge to the display's right edge.
    if ((absx > getLeft(box) + box.originX) && (absx < display.getWidth() + box.originX) && 
      (absy > getTop(box) + box.originY) && (absy < getTop(box) + box.lineHeight + box.originY)) {
      return true;
    }
    // Middle lines span the full display width.
    if ((absx > box.originX) && (absx < display.getWidth() + box.originX) && 
      (absy > getTop(box) + box.lineHeight + box.originY) && (absy < getBottom(box) - box.lineHeight + box.originY)) {
      return true;
    }
    // Last line: from the origin to the box's right edge. Bounds are strict, so border pixels
    // miss.
    if ((absx > box.originX) && (absx < getRight(box) + box.originX) && 
      (absy > getBottom(box) - box.lineHeight + box.originY) && (absy < getBottom(box) + box.originY)) {
      return true;
    }
    return false;
  }
}
