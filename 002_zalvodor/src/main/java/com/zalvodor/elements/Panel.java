package com.zalvodor.elements;

import com.zalvodor.m.layout.render.PanelRenderer;

/**
 * Element with a current index, enabled and drawn by a PanelRenderer.
 */
public class Panel extends Element {

  public int index=0;
  public Panel(PanelRenderer owner){
    super(true, owner);
  }
}
