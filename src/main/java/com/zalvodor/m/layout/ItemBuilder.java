package com.zalvodor.m.layout;

import com.zalvodor.elements.ChoiceItem;
import com.zalvodor.elements.Element;
import com.zalvodor.core.tags.Page;
import com.zalvodor.media.util.Params;
import com.zalvodor.media.util.TextUtil;

/**
 * Builds interactive form elements such as {@link ChoiceItem}s from tag
 * parameters.
 */
public class ItemBuilder {
	
	
	public static Element createItem(Params params, Flow state,Page page) {
		
		String id=null;
		int[] selectedIndices={0};
		int maxRows=6;
		
		boolean enabled=true;
		// multiselect
		boolean multiSelect=false;

		// first, parse the tag
		for(int i=0;i<params.keys.length;++i)
		{
			// Only the first character of each key is checked, so any key starting with the same
			// letter has the same effect.
			char k=params.keys[i].charAt(0);
			if(k=='i')
			{
				id=params.values[i];
			}
			else if(k=='s')
			{
				maxRows=TextUtil.parseIntOr(params.values[i],maxRows); // menu size
			}
			else if(k=='d')
			{
				enabled=!TextUtil.isTrueString(params.values[i]); // disabled
			}
			else if(k=='m')
			{
				multiSelect=TextUtil.isTrueString(params.values[i]);
			}
			else if(k=='v')
			{
				 selectedIndices=TextUtil.splitInts(params.values[i],';');
			}
		}
		
		// A missing or empty selection falls back to the first entry.
		if(selectedIndices==null||selectedIndices.length<=0) selectedIndices=new int[]{0};
		
		int selectedIndex=selectedIndices[0];
		
		
		// Without an id parameter no item is built and the tag content is not consumed.
		if(id==null)
			return null;
		
		//create list
		ChoiceItem item=new ChoiceItem(TextInputFactory.getBounds(maxRows, state),new String[0],new String[0],multiSelect,selectedIndices,selectedIndex,id,maxRows,enabled,state.scope,(com.zalvodor.core.tags.image.ChoiceItem)PageLoader.findHandler(com.zalvodor.core.tags.image.ChoiceItem.TYPE));
		
		
		try
		{
			
			String content=PageLoader.readUntilEndTag(params.name, state, false, true);
			
			// separate state for parsing the choice entries
			Flow sub=PageLoader.getState(true, null, null);
			// Choice entries are parsed with their own state so the outer row layout is not
			// disturbed.
			PageLoader.parseString(content, item, sub); 
		
		
			//reset sub state
			sub.ready=false;
			
			//do only add non empty choice items
			if(item.optionValues.length>0)
			{
				// An out-of-range selection is reset to the first entry.
				if(item.optionValues.length<=selectedIndex||selectedIndex<0)
				{
					selectedIndex=0;
				}
				item.text=item.optionTexts[selectedIndex];
				// A blank value falls back to the entry's label.
				if (TextUtil.isBlank(item.text)) { item.text=item.optionValues[selectedIndex]; }
				item.selectedIndices[0]=selectedIndex;

				PageLoader.addElement(state, item);
					
				// create the extra elements
				if(item.extras!=null)
				{
					for(int n=0;n<item.extras.length;++n)
					{
						Params extra=(Params) item.extras[n];
						
						PageFactory.createElement(extra, state,page);
					}
				}
					
				
			}
		}
		catch(Exception any)
		{
			any.printStackTrace();
		}
		// Always returns null; the item is only added to the state, and only when it has at least
		// one entry.
		return null;
	}
}
