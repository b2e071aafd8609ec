/*
 * Base for elements laid out as rows of bounds arrays, each row read by renderers, plus a stored
 * line height.
 */
package com.zalvodor.elements;

import com.zalvodor.gui.render.BoxRenderer;

public abstract class Block extends Element {  // base for glyphs and cells
  public int[][] bounds;
  public int lineHeight=0;
  public Block(int[][] bounds, boolean enabled, int height, BoxRenderer owner){
    super(enabled, owner);
    this.bounds=bounds;
    this.lineHeight=height;
  }
}
