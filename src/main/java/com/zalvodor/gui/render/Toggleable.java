package com.zalvodor.gui.render;

import com.zalvodor.elements.Linked;

/**
 * Renderer of form elements whose value can be read and set, e.g. a checkbox or a text field.
 */
public interface Toggleable
{
  public int getTypeId();
  
  public String getText(boolean full, Linked item);
  
  public String getValue(boolean full, Linked item);
  
  /**
   * The value is passed as a string, the same form getValue returns.
   */
  public void setValue(Linked item, String value);
}
