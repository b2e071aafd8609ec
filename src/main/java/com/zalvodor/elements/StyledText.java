package com.zalvodor.elements;

import com.zalvodor.gui.render.TextHandler;

import javax.microedition.lcdui.Font;

/**
 * Text with font and width limits; -1 for minWidth or maxWidth means unset. Always created
 * disabled.
 */
public class StyledText extends Element {
  
  public Font font=null;
  public int minWidth=-1;
  public int maxWidth=-1;
  public int left, top, padding=0;
  public int flags;
  public boolean wrap=false;
  public StyledText(Font font, int minWidth, int maxWidth, int left, int top, 
                    int flags, int padding, boolean wrap, TextHandler handler){
    super(false,handler);
    this.font=font;
    this.minWidth=minWidth;
    this.maxWidth=maxWidth;
    this.left=left;
    this.top=top;
    this.padding=padding;
    this.flags=flags;
    this.wrap=wrap;
  }
}
