/*
 * A text field edited through a TextBox screen. It stores the submitted text and returns to the
 * canvas. If the text is shorter than minChars, it asks the owning ChoiceBase to flag the field
 * and then shows an alert. getLink exposes the owner as a Toggleable.
 */
package com.zalvodor.elements;

import com.zalvodor.app.AppState;
import com.zalvodor.core.tags.image.ChoiceBase;
import com.zalvodor.gui.render.Toggleable;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.ui.task.ActionHandler;
import com.zalvodor.ui.task.DisplayController;
import com.zalvodor.m.util.Resources;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class EditField extends Sized implements Linked, ActionHandler {
  public boolean editable=false;
  public String text="";
  public String displayText=null;
  public int constraints=0, columns=6, maxChars=0, minChars=0;
  public String title=null;
  public boolean password=false;
  public int scope=-1;
  
  public EditField(int[] sizes, String text, String title, int columns, 
                  int maxChars, int minChars, int constraints, boolean editable, boolean password, int scope,
                   ChoiceBase owner){
    super(sizes, editable, owner);
    this.text=text;
    this.editable=editable;
    this.constraints=constraints;
    this.columns=columns;
    this.title=title;
    this.maxChars=maxChars;
    this.password=password;
    this.minChars = minChars;
    this.scope=scope;
    // Any non-positive maximum becomes 5000, so later length checks always see a positive limit.
    if(maxChars<=0) this.maxChars=5000;
  }
  
  /**
   * Cancelling keeps the previous text unchanged.
   */
  public void onCancel(Displayable old, MainCanvas display, boolean forward){  }
  /**
   * Reads the TextBox text, clears the cached display text and shows the canvas again before
   * checking length.
   */
  public void onSubmit(Displayable d, MainCanvas display, boolean forward, DisplayController ctrl){
    this.text=((TextBox)d).getString();
    displayText=null;
    display.repaint();
    AppState.instance.showDisplayable(display);
    
    // The check runs only when minChars is positive. With minChars 3, the text "ab" has length 2
    // and triggers the error, yet it is still kept in text.
    if(minChars > 0 && text.length() < minChars) {
    	// too short: mark the field and tell the user the minimum length
    	try {
    		((ChoiceBase)owner).showError(this, display);
    		// The owner cast and the alert sit in the same try block. Any exception from them is
    		// dropped, and the submission stands.
    		Thread.sleep(500);
    		Resources.showAlert(Resources.getString(Resources.MIN_CHARS_ERROR)+minChars,"Error",null);
    	}catch(Exception ex) {
    	}
    }
  }
  
  public Toggleable getLink() {
    // The owner must also implement Toggleable, or this cast throws ClassCastException.
    return (Toggleable)owner;
  }
}
