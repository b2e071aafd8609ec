package com.zalvodor.elements;

import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.media.util.Callback;
import com.zalvodor.media.util.Params;
import com.zalvodor.media.util.TextUtil;

public class ChoiceItem extends EditField implements Callback {
  
  public String[] labels, values;
  public int[] codes=null;
  public boolean multiple=false;
  
  public Object[] extras=null;
  
  /**
   * Initial text is values[value], falling back to labels[value] if blank, or "" when value is out
   * of range.
   */
  public ChoiceItem(int[] sizes, String[] labels, String[] values, boolean multiple, int[] codes, 
  int value, String name, int columns, boolean enabled, int isOfflineField, com.zalvodor.core.tags.image.ChoiceItem style){
    super(sizes, value>=0 && values.length>value ? (!TextUtil.isBlank(values[value])?values[value]:labels[value]):"", 
        name, columns, 0, 0,-1, enabled, false,  isOfflineField, style);
    this.labels=labels;
    this.values=values;
    this.multiple=multiple;
    this.codes=codes;
  }
  
  public void onResult(int ref, Object result){
    
    // Null or invalid results are ignored.
    if(result==null) return;
    Params p=(Params)result;
    if(!p.isTag) return;
    // Tags whose name does not start with "opt" are kept as extras rather than options.
    if(p.name.indexOf("opt")!=0){
      extras=TextUtil.appendObject(extras, PageLoader.copyTag(p));
      return;
    }
    
    String l=null;
    String v=null;
    // Keys are matched by first character only, so any key starting with 'v' or 't' counts.
    for(int i=0;i<p.keys.length;i++){
      char keyChar=p.keys[i].charAt(0);
      if(keyChar =='v') v=p.values[i];
      else if(keyChar =='t') l=p.values[i];
    }
    if(v==null) return; // a label-only is not allowed
    labels=TextUtil.appendString(labels, v);
    values=TextUtil.appendString(values, l);
  }
}
