/*
 * Lets an element expose its owner as a Toggleable link.
 */
package com.zalvodor.elements;

import com.zalvodor.gui.render.Toggleable;

public interface Linked{
  public Toggleable getLink();
}
