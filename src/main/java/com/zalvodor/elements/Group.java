package com.zalvodor.elements;

import com.zalvodor.core.tags.image.TextBlockItem;

/**
 * Row of cells; model is the shared Glyphs template, and depth is the nesting level.
 */
public class Group extends Sized {
  public Cell[] items;
  public int startIndex=0, endIndex=0, tick=0, depth=0;
  public int[] widths, heights;
  public Glyphs model;
  
  public Group(Cell[] items, Glyphs model, int[] sizes, int depth, TextBlockItem owner){
    super(sizes, true, owner);
    this.items=items;
    this.model=model;
    this.depth=depth;
  }
}
