package com.zalvodor.m.layout;

import com.zalvodor.elements.Glyphs;
import com.zalvodor.m.layout.render.TextLayoutHandler;
import com.zalvodor.media.util.TextUtil;

/**
 * Breaks text into lines within flow.width and records the bounds of each line.
 */
public class TextLayouter {
	
	public static int lineSpacing = 2;
	//character ranges that belong to a word (no break inside)
	private static int[][] wordRanges={
	new int[]{0x30,0x39},
	new int[]{0x41,0x5a},
	new int[]{0x61,0x7a},
	new int[]{0xC0,0xFF},
	new int[]{0x0391, 0x03d6} //greek
	};
	private static char[] breakChars =
	new char[]{
	',',' ','.',':',';','_','-',')',']','}','!','?','"','€','$','~','+','\'','=','&','%','|','>',
	};
	
	public static TextLayoutHandler layouter;
	
	public static Glyphs layoutText(String text,Flow flow){
		return layoutText(text.toCharArray(), flow,-1);
	}
	
	public static Glyphs layoutText(char[] t,Flow flow){
		return layoutText(t,flow,-1);
	}
	
	public static Glyphs layoutText(char[] t,Flow flow, int startWidth){
		ParseState state = layoutChars(t,flow,startWidth);
		return layouter.layout(state.lineBounds,state.lineEnds,t,flow.verticalAlign,flow);
	}
		  
	public static ParseState layoutChars(char[] t,Flow flow, int startWidth){		
		ParseState ps = null;
		// A parse for a different source gets its own state; otherwise the shared state is reset and
		// reused, so a returned state stays valid only until the next call.
		if (flow.task != null && PageLoader.currentSource != null && !PageLoader.currentSource.equals(flow.task))
		{ //other loading process!! parallel ...
			ps = new ParseState();
		} else
		{
			if (sharedState == null){
				sharedState = new ParseState();
			} else
			{
				sharedState.lineWidth = 0;
				sharedState.pos = 0;
				sharedState.firstLine = true;
				sharedState.lineStart = 0;
				sharedState.lineEnds = new int[0];
				sharedState.lineBounds = new int[0][];
				sharedState.text = null;
			}
			ps = sharedState;
		}

		//parsing the text
	
		if (startWidth<0)
			startWidth = flow.measureRow(flow.y);
		ps.lineWidth=startWidth;
		flow.height=flow.reserveSpace(flow.y,flow.getFontHeight());
		ps.text = t;
		// Each entry of lineBounds is {x, y, right edge, bottom}; the last one is the open line,
		// finished when a break is found.
		int[] bounds = new int[]{flow.x,flow.y, 0,0};
		ps.lineBounds = TextUtil.appendIntArray(ps.lineBounds, bounds);
		int breakWidth = flow.width;
		
		//Get current word boundaries
		while (ps.pos < ps.text.length) { //char-based
				ps.lineWidth += flow.font.charWidth(ps.text[ps.pos]);
			if (ps.lineWidth >= breakWidth) { //line is full
				int newPos = findBreakPoint(ps,flow);
			   
			    // No break point: the word moves to a fresh line and the scan restarts from pos
			    // -1, which becomes 0 after pos++.
			    if (newPos == -1) { //no break point -> restart on a new line
	    	    	flow.alignRow(0);
					flow.startLine(flow.getFontHeight());  //new line ...
					ps.pos = -1;
					ps.lineWidth = 0;
					ps.lineBounds[ps.lineBounds.length - 1][0] = flow.x;
					ps.lineBounds[ps.lineBounds.length - 1][1] = flow.y;
					ps.firstLine = false;
			    }	else {
				        	ps.lineWidth = 0;
			                // Width is measured again only over the characters on this line, from
			                // lineStart up to the break.
			                for (int i=ps.lineStart;i < newPos;i++){
			                	 ps.lineWidth += flow.font.charWidth(ps.text[i]);
			                }
				        	int rowLength = 0;
			        	    if (ps.firstLine && flow.x > flow.leftMargin && flow.alignStyle>0){
			        	    	rowLength = flow.measureRow(flow.y);
			        	    }
					        ps.lineStart=newPos;
					        // Setting pos to break-1 makes the loop resume at the break after
					        // pos++.
					        ps.pos = ps.lineStart - 1;
					        ps.lineEnds = TextUtil.appendInt(ps.lineEnds, newPos);
					        
					    	int diff = 0;
					    	if (flow.alignStyle>0){
					    		// Right alignment moves x by all the free space and center
					    		// alignment by half; e.g. width 100, text 60 gives 40 or 20.
					    		if (flow.alignStyle == 2) //right
					    			diff = flow.width - rowLength - ps.lineWidth;
					        	if (flow.alignStyle == 1) //center
					    			diff = (flow.width - rowLength - ps.lineWidth)/2;
					        	ps.lineBounds[ps.lineBounds.length - 1][0] += diff;
					    	}
					        ps.lineBounds[ps.lineBounds.length - 1][2] = ps.lineBounds[ps.lineBounds.length - 1][0] + ps.lineWidth;
					        ps.lineBounds[ps.lineBounds.length - 1][3] = ps.lineBounds[ps.lineBounds.length - 1][1] + flow.height;
							int[] nextLine = new int[]{flow.leftMargin,ps.lineBounds[ps.lineBounds.length - 1][3] + lineSpacing, 0,0};
							if (ps.firstLine && flow.x > 0 && flow.alignStyle>0){
				        	    flow.alignRow(flow.width - ps.lineBounds[ps.lineBounds.length - 1][0]);
				        	}
							
							
							flow.setHeight(flow.getFontHeight());
							ps.lineBounds = TextUtil.appendIntArray(ps.lineBounds, nextLine);
					        
					        ps.lineWidth = 0;
					        ps.firstLine = false;
			    }
			}
			ps.pos++;
		}
		// Emits the last unfinished line; pos==0 with lineStart==0 also handles empty text.
		if (ps.pos > ps.lineStart || (ps.pos==0&&ps.lineStart==0)){//last line -> not finished, pos>0
			if (ps.lineStart==0){
				ps.lineWidth =0;
				for (int i=ps.lineStart;i < ps.pos;i++){
              	 ps.lineWidth += flow.font.charWidth(ps.text[i]);
                }
			}
	        ps.lineStart=ps.pos;
	        ps.lineEnds = TextUtil.appendInt(ps.lineEnds, ps.pos);
	        ps.lineBounds[ps.lineBounds.length - 1][2] = ps.lineBounds[ps.lineBounds.length - 1][0] + ps.lineWidth;
	        ps.lineBounds[ps.lineBounds.length - 1][3] = ps.lineBounds[ps.lineBounds.length - 1][1] + flow.height;
			int[] nextLine = new int[]{flow.leftMargin,ps.lineBounds[ps.lineBounds.length - 1][3] + lineSpacing, 0,0};
			
			ps.lineBounds = TextUtil.appendIntArray(ps.lineBounds, nextLine);
			flow.setHeight(flow.height - Flow.gap);
			ps.lineWidth = 0;
		}
		
		// Drops the trailing open entry; the next text continues after the last line's right
		// edge plus LINE_GAP.
		ps.lineBounds = TextUtil.removeLastIntArray(ps.lineBounds);
		flow.x = ps.lineBounds[ps.lineBounds.length - 1][2] + PageLoader.LINE_GAP;
        flow.y=ps.lineBounds[ps.lineBounds.length - 1][1];
        return ps;
	}
	
	private static ParseState sharedState;

	
	private static int findBreakPoint(ParseState state,Flow flow) {
		//find the last character that does not belong to a word
		int i = state.pos - 1;
		   // Scans back for the last non-word character after the current line start.
		   while (i > state.lineStart)
		   {
			   char item = state.text[i];
			   boolean breakword = true;
			   for (int j=0;j<wordRanges.length;j++)
			   {
				   if (item >= wordRanges[j][0] && item <= wordRanges[j][1]){
					  breakword = false;
					   break;
				   }
			   }
			   if (breakword)
			   {
				   return findBreakAfter(state,i); //break found for one word;
			   }
		    i--;
		  }
		//no break found -> new row
		
		if (state.firstLine && state.lineStart==0 && flow.x > flow.leftMargin){
			return -1; //do not waste 2 empty lines...
		}
		return state.pos;
	}
	
	/**
	 * Picks where the next line starts around a separator: after a space, after a following space,
	 * or after a listed punctuation char; otherwise at pos itself.
	 */
	private static int findBreakAfter(ParseState state , int pos){
		if (pos + 1 >= state.text.length)
			return pos;
	    char ch= state.text[pos];
	    if (ch == ' ')
	    	return pos+1;
	    
	    if (pos+2<state.text.length && (state.text[pos+1])==' ') //next is the break
	        return pos+2;

	    if (pos-1>=0 && state.text[pos-1]==' ')
	    {
	    	return pos;
	    }
	  
	    //normal
	    int j=0;
	    while (j < breakChars.length){
	    	if (ch==breakChars[j]){
	    		return pos+1;
	    	}
	    	j++;
	    }
	    
	    
	    return pos;
	}
}
