/*
 * A choice field built on EditField that keeps parallel value and text arrays for its options. Its
 * initial text is taken from the chosen option. As a Callback it receives parsed tags: option tags
 * append a value and text pair, and any other tag is copied into extras.
 */
package com.zalvodor.elements;

import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.media.util.Callback;
import com.zalvodor.media.util.Params;
import com.zalvodor.media.util.TextUtil;

public class ChoiceItem extends EditField implements Callback {
  
  public String[] optionValues, optionTexts;
  public int[] selectedIndices=null;
  public boolean multiple=false;
  
  public Object[] extras=null;
  
  /**
   * Initial text is optionTexts[selectedIndex], falling back to optionValues[selectedIndex] if
   * blank, or "" when selectedIndex is out of range.
   */
  public ChoiceItem(int[] sizes, String[] optionValues, String[] optionTexts, boolean multiple, int[] selectedIndices, 
  int selectedIndex, String name, int columns, boolean enabled, int scope, com.zalvodor.core.tags.image.ChoiceItem style){
    // maxChars is passed as 0, so EditField replaces it with 5000. minChars is 0, constraints is
    // -1, and the enabled flag doubles as editable.
    super(sizes, selectedIndex>=0 && optionTexts.length>selectedIndex ? (!TextUtil.isBlank(optionTexts[selectedIndex])?optionTexts[selectedIndex]:optionValues[selectedIndex]):"", 
        name, columns, 0, 0,-1, enabled, false,  scope, style);
    this.optionValues=optionValues;
    this.optionTexts=optionTexts;
    this.multiple=multiple;
    this.selectedIndices=selectedIndices;
  }
  
  public void onResult(int ref, Object result){
    
    if(result==null) return;
    Params p=(Params)result;
    if(!p.isTag) return;
    // Any tag name beginning with "opt" counts as an option. Every other tag is copied and kept in
    // extras.
    if(p.name.indexOf("opt")!=0){
      extras=TextUtil.appendObject(extras, PageLoader.copyTag(p));
      return;
    }
    
    String text=null;
    String value=null;
    // Keys are matched only by their first letter, so a later key with the same initial overwrites
    // an earlier one. For example, keys value and text with values "1" and "One" give value "1"
    // and text "One".
    for(int i=0;i<p.keys.length;i++){
      char keyChar=p.keys[i].charAt(0);
      if(keyChar =='v') value=p.values[i];
      else if(keyChar =='t') text=p.values[i];
    }
    if(value==null) return; // a label-only is not allowed
    optionValues=TextUtil.appendString(optionValues, value);
    // The text may be null. Both arrays still grow together, so an index keeps matching a value to
    // its label.
    optionTexts=TextUtil.appendString(optionTexts, text);
  }
}
