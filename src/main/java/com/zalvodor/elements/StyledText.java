/*
 * A styled text or rule box: font, colours and a rectangle handled by a TextHandler.
 */
package com.zalvodor.elements;

import com.zalvodor.gui.render.TextHandler;

import javax.microedition.lcdui.Font;

/**
 * Text with font and colours; -1 for textColor or backgroundColor means unset. Always created
 * disabled.
 */
public class StyledText extends Element {
  
  public Font font=null;
  public int textColor=-1;
  public int backgroundColor=-1;
  public int left, top, width=0;
  public int height;
  public boolean isRule=false;
  /**
   * The parameters take height before width, the reverse of the field declarations, so callers
   * must pass them in that order.
   */
  public StyledText(Font font, int textColor, int backgroundColor, int left, int top, 
                    int height, int width, boolean isRule, TextHandler handler){
    super(false,handler);
    this.font=font;
    this.textColor=textColor;
    this.backgroundColor=backgroundColor;
    this.left=left;
    this.top=top;
    this.width=width;
    this.height=height;
    this.isRule=isRule;
  }
}
