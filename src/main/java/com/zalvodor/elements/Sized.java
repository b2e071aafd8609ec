package com.zalvodor.elements;

import com.zalvodor.gui.render.RectHandler;

/**
 * Element whose geometry is an int array; its layout is fixed by the owner renderer.
 */
public abstract class Sized extends Element { // base for elements with a size array
  public int[] sizes;
  public Sized(int[] sizes, boolean enabled, RectHandler owner){
    super(enabled,owner);
    this.sizes=sizes;
  }
}
