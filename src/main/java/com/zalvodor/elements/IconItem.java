/*
 * An image element with an optional click handler and references to where its image comes from.
 */
package com.zalvodor.elements;

import com.zalvodor.gui.render.ImageHandler;
import com.zalvodor.app.command.ItemHandler;

import javax.microedition.lcdui.Image;

public class IconItem extends Sized {
  public Image icon;
  public int blobIndex=-1, resourceId=-1;
  public int scrollOffset=0;
  public ItemHandler onClick=null;
  public int large=0;
  
  public IconItem(int[] sizes, Image img, int blobIndex, int resourceId, boolean large, 
                  ItemHandler onClick, ImageHandler owner){
    // The icon can be interacted with only when it is large or has a click handler.
    super(sizes, large || onClick!=null, owner);
    this.sizes=sizes;
    this.blobIndex=blobIndex;
    this.resourceId=resourceId;
    this.icon=img;
    this.onClick=onClick;
    // The large flag is stored as an int, 1 for large and otherwise the default 0.
    if(large) this.large=1;
  }
}
