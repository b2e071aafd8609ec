/*
 * Root of all elements. It holds the renderer that owns the element, its enabled and selected
 * flags, and origin and colour fields.
 */
package com.zalvodor.elements;

import com.zalvodor.gui.render.ElementRenderer;

public abstract class Element { // superclass - core attributes (e.g. enabled)
  public ElementRenderer owner;
  public boolean enabled=false;
  public boolean selected=false;
  public int originX, originY, restoreColor=0;
  public Element(boolean enabled, ElementRenderer owner){
    this.enabled=enabled;
    this.owner=owner;
  }
}
