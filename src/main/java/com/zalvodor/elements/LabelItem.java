/*
 * A checkable item with an id, name, group and value, plus checked and unchecked images or icon
 * ids.
 */
package com.zalvodor.elements;

import com.zalvodor.gui.render.CheckBoxRenderer;
import com.zalvodor.gui.render.Toggleable;

import javax.microedition.lcdui.Image;

/**
 * Checkable labelled item, enabled only when not locked. An icon id, scope or order of -1 means
 * unset.
 */
public class LabelItem extends Sized implements Linked {
  public String id=null;
  public String name=null;
  public boolean checked=false, locked=false;
  public Image checkedIcon, uncheckedIcon;
  
  public String group;
  public String value;
  
  public int checkedIconId=-1, uncheckedIconId=-1, scope=-1, order=-1;
  
  public LabelItem(int[] sizes, String id, String name, String group, 
                    boolean checked, String value, boolean locked,
                    Image checkedIcon, Image uncheckedIcon, int checkedIconId,int uncheckedIconId,int scope,int order, CheckBoxRenderer owner){
    
    // Enabled is set from the locked flag only once, here. Changing locked later does not change
    // enabled.
    super(sizes, !locked, owner);
    this.id=id;
    this.name=name;
    this.checked=checked;
    this.checkedIcon=checkedIcon;
    this.uncheckedIcon=uncheckedIcon;
    this.group=group;
    this.checkedIconId=checkedIconId;
    this.uncheckedIconId=uncheckedIconId;
    this.order=order;
    this.scope=scope;
    this.locked=locked;
    this.value=value;
  }
  
  public Toggleable getLink() {
    // The owner must be a Toggleable as well as a CheckBoxRenderer, or this cast throws
    // ClassCastException.
    return (Toggleable)owner;
  }
}
