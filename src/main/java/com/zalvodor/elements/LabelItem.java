package com.zalvodor.elements;

import com.zalvodor.gui.render.CheckBoxRenderer;
import com.zalvodor.gui.render.Toggleable;

import javax.microedition.lcdui.Image;

/**
 * Checkable labelled item, enabled only when not locked. A margin, gravity or order of -1 means
 * unset.
 */
public class LabelItem extends Sized implements Linked {
  public String label=null;
  public String tooltip=null;
  public boolean checked=false, locked=false;
  public Image normalIcon, hoverIcon;
  
  public String url;
  public String action;
  
  public int marginLeft=-1, marginTop=-1, gravity=-1, order=-1;
  
  public LabelItem(int[] sizes, String label, String tooltip, String url, 
                    boolean checked, String action, boolean locked,
                    Image normalIcon, Image hoverIcon, int marginLeft,int marginTop,int gravity,int order, CheckBoxRenderer owner){
    
    super(sizes, !locked, owner);
    this.label=label;
    this.tooltip=tooltip;
    this.checked=checked;
    this.normalIcon=normalIcon;
    this.hoverIcon=hoverIcon;
    this.url=url;
    this.marginLeft=marginLeft;
    this.marginTop=marginTop;
    this.order=order;
    this.gravity=gravity;
    this.locked=locked;
    this.action=action;
  }
  
  /**
   * Toggles go through the owner, which must implement Toggleable.
   */
  public Toggleable getLink() {
    return (Toggleable)owner;
  }
}
