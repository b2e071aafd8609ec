/*
 * Handles line breaks, repeated characters, alignment parameters and horizontal rules for the
 * layout flow. layoutBreak decides whether a break starts a new line, adds an empty line marker or
 * does nothing, and then stores any alignment in the flow. Its alignment parsing is shared with
 * parseAlignment, which other tags also use. The tag string helpers build break markup that
 * layoutBreak reads back.
 */
package com.zalvodor.m.layout;

import com.zalvodor.elements.Element;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.StyledText;
import com.zalvodor.gui.render.TextHandler;
import com.zalvodor.media.util.Params;
import com.zalvodor.media.util.TextUtil;

public class LayoutTags
{

    /**
     * A 'v' parameter sets the vertical alignment (b=0, c=1, t=2) and an 'a' parameter sets alignment.
     * Both are applied after the break.
     */
    static public Element layoutBreak(Params params, Flow flow, Page p){

        // -1 means the tag did not set this value, so the flow keeps its current alignment.
        int verticalAlign = -1;
        int align = -1;
        for(int i=0;i<params.keys.length;i++)
        {

        	if(params.keys[i].charAt(0)=='v') //style
        	{
        		char letter = params.values[i].toLowerCase().charAt(0);
        		if(letter=='b')
        			verticalAlign = 0;
        		else if(letter=='c')
        			verticalAlign = 1;
        		else if(letter=='t')
        			verticalAlign = 2;
        	}

        	align = parseAlignment(params, i,align);
        }


        // Near the start of the flow, a break that sets an alignment adds a null item as an empty
        // line marker instead of moving the line.
        if (((flow.itemCount <= 1)) && ((verticalAlign >= 0) || (align >= 0)))
        {
            PageLoader.appendElement(flow, null);
            flow.tagName="";
        }
        else
        {

            // The last item is a null marker from an empty line, so a new line with the current
            // font height is started.
            if(flow.items[flow.itemCount - 1] == null)         // EMPTY LINE ONLY --> enlarge it
            {

                flow.startLine(flow.getFontHeight());
            }
            else                                        // LAST ITEM ON LINE
            {
                boolean newLine = true;
                // When x is already at the left margin and the last item reaches within 2 pixels
                // of the right edge, no further line is started.
                if((flow.x <= flow.leftMargin) && (flow.itemCount > 1)) {
                	Element lastItem = flow.items[flow.itemCount-1];
                    if(lastItem != null){
                    	if(lastItem.owner!=null
                    			&&
                           (lastItem.owner.getRight(lastItem) > (flow.width - 2)))
                             newLine = false;
                    }
                }

                // A break right after another br always starts a line, so consecutive breaks each
                // add one.
                if((newLine == false) && ((flow.previousTagName.compareTo("br") == 0)))
                    newLine = true;

                if(newLine)
                {
                    flow.startLine(p.pageFont.getHeight());
                }
            }
        }
        if(verticalAlign >= 0) flow.verticalAlign = verticalAlign;
        if(align >= 0) flow.alignStyle = align;

        return null;
    }

    
    static public Element repeatChar(Params params, Flow flow)
    {
		// Defaults give a single space. A non-numeric length keeps the default, and a zero or
		// negative length lays out an empty string. For example, l=3 and c=- produce "---".
		int num = 1;
		char c = ' ';
        for(int i=0;i<params.keys.length;i++)
        {
    		if(params.keys[i].charAt(0)=='l') {
    			num=TextUtil.parseIntOr(params.values[i],num);
    		}
    		if(params.keys[i].charAt(0)=='c') {
    			c=params.values[i].charAt(0);
    		}
    	}
        
        StringBuffer sb=new StringBuffer();
        for(int i=0; i<num; i++)
        	sb.append(c);
        
        return com.zalvodor.m.layout.TextLayouter.layoutText(sb.toString(), flow);
    }
    
    /**
     * Returns align unchanged unless parameter index is an 'a' with l, c or r (0, 1, 2).
     */
    public static int parseAlignment(Params params, int index, int align)
    {
		if(params.keys[index].charAt(0)=='a') //alignment
		{
			char letter = params.values[index].toLowerCase().charAt(0);
			if (letter=='l')
				align=0;
			else if (letter=='c')
				align=1;
			else if (letter=='r')
				align=2;
		}
		return align;
    }
    
    
    public static String brTag()
    {
    	return "<br>";
    }
    
    /**
     * For example, 'c' gives <br align="c">, which layoutBreak reads as center alignment.
     */
    public static String alignedBrTag(char c)
    {
    	return "<br align=\""+c+"\">";
    }
	
    
	public static Element createRule(Params params, Flow f) {
		
		// The rule covers the remaining width from the current x to the flow edge.
		return new StyledText(null, 0, -1, f.x, f.y, f.height, f.width - f.x, true, (TextHandler) PageLoader.findHandler(TextHandler.TYPE_ID));
	}


}
