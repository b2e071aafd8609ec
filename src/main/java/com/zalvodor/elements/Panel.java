/*
 * An element created enabled for list settings, holding an index and a state.
 */
package com.zalvodor.elements;

import com.zalvodor.core.tags.image.ListSettings;

public class Panel extends Element {

  public int index=0;
  public int state;
  public Panel(ListSettings owner){
    super(true, owner);
  }
}
