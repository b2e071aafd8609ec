/*
 * A list cell that pairs an optional header icon with body glyphs and carries an optional action,
 * font, colours and wrap and border flags for its renderer.
 */
package com.zalvodor.elements;

import com.zalvodor.gui.render.TextRenderer;
import com.zalvodor.app.command.ItemHandler;

import javax.microedition.lcdui.Font;

public class Cell extends Block {
  public IconItem header;
  public Glyphs body;
  public ItemHandler action;
  public Font font;
  /**
   * Negative values mean the default text colour or no background.
   */
  public int textColor, backgroundColor;
  public boolean wrap=true;
  public boolean bordered=false;
  public Cell(IconItem header, Glyphs body, int[][] bounds, ItemHandler action, 
              Font font, int textColor, int backgroundColor, boolean wrap, boolean bordered, TextRenderer owner){
    // The cell is enabled only when it has an action. The line height comes from the font, or is 0
    // without one so that paint fills it in later.
    super(bounds, (action!=null), font!=null?font.getHeight():0, owner);
    this.header=header;
    this.body=body;
    this.action=action;
    this.font=font;
    this.textColor=textColor;
    this.backgroundColor=backgroundColor;
    this.wrap=wrap;
    this.bordered=bordered;
  }
}
