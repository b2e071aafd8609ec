package com.zalvodor.elements;

import com.zalvodor.gui.render.RectHandler;

/**
 * Element whose geometry is an int array; its layout is fixed by the owner renderer.
 */
public abstract class Sized extends Element { // base for elements with a size array
  public int[] sizes, bounds; // bounds is the name other parts read the same array by
  public Sized(int[] sizes, boolean enabled, RectHandler owner){
    super(enabled,owner);
    this.sizes=this.bounds=sizes;
  }
}
