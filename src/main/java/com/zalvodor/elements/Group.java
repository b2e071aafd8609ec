package com.zalvodor.elements;

import com.zalvodor.core.tags.image.TextBlockItem;

/**
 * Block of text cells; model is the shared Glyphs template, and an alignment of 1 centres the labels.
 */
public class Group extends Sized {
  public Cell[] items;
  public int selectedIndex=0, scrollY=0, viewHeight=0, alignment=0;
  public int[] itemTops, heights;
  public Glyphs model;
  
  public Group(Cell[] items, Glyphs model, int[] sizes, int alignment, TextBlockItem owner){
    super(sizes, true, owner);
    this.items=items;
    this.model=model;
    this.alignment=alignment;
  }
}
