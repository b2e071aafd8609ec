package com.zalvodor.m.layout;

import com.zalvodor.elements.Glyphs;
import com.zalvodor.m.layout.render.TextLayoutHandler;
import com.zalvodor.media.util.TextUtil;

/**
 * Breaks text into lines within flow.width and records a draw command per line.
 */
public class TextLayouter {
	
	public static int lineSpacing = 2;
	//character ranges that belong to a word (no break inside)
	private static int[][] breakWords={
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
	
	public static Glyphs layoutText(String ts,Flow flow){
		return layoutText(ts.toCharArray(), flow,-1);
	}
	
	public static Glyphs layoutText(char[] t,Flow flow){
		return layoutText(t,flow,-1);
	}
	
	public static Glyphs layoutText(char[] t,Flow flow, int row1){
		ParseState state = layoutChars(t,flow,row1);
		return layouter.layout(state.command,state.newLine,t,flow.verticalAlign,flow);
	}
		  
	public static ParseState layoutChars(char[] t,Flow flow, int row1){		
		ParseState ps = null;
		// A parse for a different source gets its own state; otherwise the shared ta4 is reset and
		// reused, so a returned state stays valid only until the next call.
		if (flow.task != null && PageLoader.currentSource != null && !PageLoader.currentSource.equals(flow.task))
		{ //other loading process!! parallel ...
			ps = new ParseState();
		} else
		{
			if (ta4 == null){
				ta4 = new ParseState();
			} else
			{
				ParseState ps2 = ta4;
				ps2.current = 0;
				ps2.pos = 0;
				ps2.afterBreak = true;
				ps2.currentNext = 0;
				ps2.newLine = new int[0];
				ps2.command = new int[0][];
				ps2.text = null;
			}
			ps = ta4;
		}

		//parsing the text
	
		if (row1<0)
			row1 = flow.measureRow(flow.y);
		ps.current=row1;
		flow.height=flow.reserveSpace(flow.y,flow.getFontHeight());
		ps.text = t;
		// Each command is {x, y, right edge, bottom}; the last one is the open line, finished when
		// a break is found.
		int[] cmd = new int[]{flow.x,flow.y, 0,0};
		ps.command = TextUtil.appendIntArray(ps.command, cmd);
		int breakWidth = flow.width;
		
		//Get current word boundaries
		while (ps.pos < ps.text.length) { //char-based
				ps.current += flow.font.charWidth(ps.text[ps.pos]);
			if (ps.current >= breakWidth) { //line is full
				int newPos = findBreakPoint(ps,flow);
			   
			    // No break point: the word moves to a fresh line and the scan restarts from pos
			    // -1, which becomes 0 after pos++.
			    if (newPos == -1) { //no break point -> restart on a new line
	    	    	flow.alignRow(0);
					flow.startLine(flow.getFontHeight());  //new line ...
					ps.pos = -1;
					ps.current = 0;
					ps.command[ps.command.length - 1][0] = flow.x;
					ps.command[ps.command.length - 1][1] = flow.y;
					ps.afterBreak = false;
			    }	else {
				        	ps.current = 0;
			                // Width is measured again only over the characters on this line, from
			                // currentNext up to the break.
			                for (int i=ps.currentNext;i < newPos;i++){
			                	 ps.current += flow.font.charWidth(ps.text[i]);
			                }
				        	int rowLength = 0;
			        	    if (ps.afterBreak && flow.x > flow.leftMargin && flow.alignStyle>0){
			        	    	rowLength = flow.measureRow(flow.y);
			        	    }
					        ps.currentNext=newPos;
					        // Setting pos to break-1 makes the loop resume at the break after
					        // pos++.
					        ps.pos = ps.currentNext - 1;
					        ps.newLine = TextUtil.appendInt(ps.newLine, newPos);
					        
					    	int diff = 0;
					    	if (flow.alignStyle>0){
					    		// Right alignment moves x by all the free space and center
					    		// alignment by half; e.g. width 100, text 60 gives 40 or 20.
					    		if (flow.alignStyle == 2) //right
					    			diff = flow.width - rowLength - ps.current;
					        	if (flow.alignStyle == 1) //center
					    			diff = (flow.width - rowLength - ps.current)/2;
					        	ps.command[ps.command.length - 1][0] += diff;
					    	}
					        ps.command[ps.command.length - 1][2] = ps.command[ps.command.length - 1][0] + ps.current;
					        ps.command[ps.command.length - 1][3] = ps.command[ps.command.length - 1][1] + flow.height;
							int[] cmd2 = new int[]{flow.leftMargin,ps.command[ps.command.length - 1][3] + lineSpacing, 0,0};
							if (ps.afterBreak && flow.x > 0 && flow.alignStyle>0){
				        	    flow.alignRow(flow.width - ps.command[ps.command.length - 1][0]);
				        	}
							
							
							flow.setHeight(flow.getFontHeight());
							ps.command = TextUtil.appendIntArray(ps.command, cmd2);
					        
					        ps.current = 0;
					        ps.afterBreak = false;
			    }
			}
			ps.pos++;
		}
		// Emits the last unfinished line; pos==0 with currentNext==0 also handles empty text.
		if (ps.pos > ps.currentNext || (ps.pos==0&&ps.currentNext==0)){//last line -> not finished, pos>0
			if (ps.currentNext==0){
				ps.current =0;
				for (int i=ps.currentNext;i < ps.pos;i++){
              	 ps.current += flow.font.charWidth(ps.text[i]);
                }
			}
	        ps.currentNext=ps.pos;
	        ps.newLine = TextUtil.appendInt(ps.newLine, ps.pos);
	        ps.command[ps.command.length - 1][2] = ps.command[ps.command.length - 1][0] + ps.current;
	        ps.command[ps.command.length - 1][3] = ps.command[ps.command.length - 1][1] + flow.height;
			int[] cmd2 = new int[]{flow.leftMargin,ps.command[ps.command.length - 1][3] + lineSpacing, 0,0};
			
			ps.command = TextUtil.appendIntArray(ps.command, cmd2);
			flow.setHeight(flow.height - Flow.gap);
			ps.current = 0;
		}
		
		// Drops the trailing open command; the next text continues after the last line's right
		// edge plus LINE_GAP.
		ps.command = TextUtil.removeLastIntArray(ps.command);
		flow.x = ps.command[ps.command.length - 1][2] + PageLoader.LINE_GAP;
        flow.y=ps.command[ps.command.length - 1][1];
        return ps;
	}
	
	private static ParseState ta4;

	
	private static int findBreakPoint(ParseState state,Flow flow) {
		//find the last character that does not belong to a word
		int i = state.pos - 1;
		   // Scans back for the last non-word character after the current line start.
		   while (i > state.currentNext)
		   {
			   char item = state.text[i];
			   boolean breakword = true;
			   for (int j=0;j<breakWords.length;j++)
			   {
				   if (item >= breakWords[j][0] && item <= breakWords[j][1]){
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
		
		if (state.afterBreak && state.currentNext==0 && flow.x > flow.leftMargin){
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
	    char tA= state.text[pos];
	    if (tA == ' ')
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
	    	if (tA==breakChars[j]){
	    		return pos+1;
	    	}
	    	j++;
	    }
	    
	    
	    return pos;
	}
}
