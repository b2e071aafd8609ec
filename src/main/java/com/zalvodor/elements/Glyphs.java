/*
 * A run of rendered characters with per-character offsets and spacing. It is created disabled with
 * a line height of 0.
 */
package com.zalvodor.elements;

import com.zalvodor.m.layout.render.TextLayoutHandler;

public class Glyphs extends Block {  // rendered text line(s)
  public int[] offsets;
  public char[] chars;
  public int spacing=1;
  public Glyphs(int[][] bounds, int[] offsets, char[] chars, int spacing, TextLayoutHandler owner){
    super(bounds,false,0,owner);
    this.offsets=offsets;
    this.chars=chars;
    this.spacing=spacing;
  }
}
