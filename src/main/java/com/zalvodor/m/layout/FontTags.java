/*
 * Changes the flow's font, text color and background from tag parameters and returns a StyledText
 * that carries the new style at the current position. Each parameter updates the flow right away
 * and reserves line height for the current font. Size tags read defaultFontSize and mediumFontSize
 * when they run, so initFontSizes must run first for its smaller sizes to apply.
 */
package com.zalvodor.m.layout;

import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.StyledText;
import com.zalvodor.gui.render.TextHandler;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.media.util.Params;

import javax.microedition.lcdui.Font;

public class FontTags
{
	
	public static int defaultFontSize = Font.SIZE_LARGE;
	public static int mediumFontSize = Font.SIZE_MEDIUM;

	
    public static void initFontSizes(){
        // On screens whose large system font is taller than 19 pixels, "large" and "medium" each
        // map one size smaller.
        if(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight() > 19)
        {
        	defaultFontSize = Font.SIZE_MEDIUM;
        	mediumFontSize = Font.SIZE_SMALL;

        }
    }

    static public Element applyFontTags(Params params, Flow flow, Page p){


        Font f=flow.font;
        int color=flow.textColor;
        int background=flow.backgroundColor;

        // Keys are told apart by their first two characters: "st" style, "si" size, 'f' face, "co"
        // color, 'b' background and "cl" class. With no parameters, the returned element simply
        // uses the current flow style.
        for(int i=0;i<params.keys.length;i++)
        {

        	String key = params.keys[i];
        	char first=key.charAt(0);
        	char second='0';
        	if(key.length()>1)
        		second=key.charAt(1);
        	
        	char letter = params.values[i].toLowerCase().charAt(0);
        	
        	if(first=='s' && second=='t'){//style
	        	
        		if(letter=='p') {  //plain
        			f = Font.getFont(f.getFace(),Font.STYLE_PLAIN,f.getSize());
	            } else if(letter=='u') //underline
	                f = Font.getFont(f.getFace(),Font.STYLE_UNDERLINED,f.getSize());
	            else if(letter=='i') //italic
		                f = Font.getFont(f.getFace(),Font.STYLE_ITALIC,f.getSize());
	            else if(letter=='b') //bold
		                f = Font.getFont(f.getFace(),Font.STYLE_BOLD,f.getSize());
   
		            
	        }else if(first=='s' &&  second=='i'){ //sizetag

	        	   
		        	
		        	// Any size letter other than s, m or l resets to the page font's size.
		        	if(letter=='s') //small
			        	f = Font.getFont(f.getFace(),f.getStyle(),Font.SIZE_SMALL);
			        else if(letter=='m') //medium
			            f = Font.getFont(f.getFace(),f.getStyle(),mediumFontSize);
			        else if(letter=='l') //large
			            f = Font.getFont(f.getFace(),f.getStyle(),defaultFontSize);
			        else
			            f = Font.getFont(f.getFace(),f.getStyle(),p.pageFont.getSize());
		            
	      	}else if(first=='f') //face
	        {

	        	if(letter=='s') { //system
		                	f = Font.getFont(Font.FACE_SYSTEM,f.getStyle(),f.getSize());
		            }
		        else if(letter=='m') //monospace
		             f = Font.getFont(Font.FACE_MONOSPACE,f.getStyle(),f.getSize());
		        else if(letter=='p') //proportional
		             f = Font.getFont(Font.FACE_PROPORTIONAL,f.getStyle(),f.getSize());
		        
	
	        }else if(first=='c' && second=='o') //color
	        {

    			// The color is hex text. An unparsable value falls back to the renderer's text
    			// color.
    			color=parseHex(params.values[i]);
    			if(color<0) color = PageListRenderer.textColor;
	                   
	        }else if(first=='b') //background
	        {

	        	background=parseHex(params.values[i]);
	            // An invalid background falls back to PageListRenderer.whiteColor.
	            if(background<0) background = PageListRenderer.whiteColor;
	        	
	        }else if(first=='c' && second=='l'){

	        	background=-1;//no background
	        	// A class such as "h1" gives bold large text and "h2" bold medium text. Other
	        	// heading levels give plain medium text, all in the heading color. Any other class
	        	// resets to the page font color and the KeyCodes font.
	        	if(letter=='h' && params.values[i].length()>1){ // heading

	        		char level=params.values[i].toLowerCase().charAt(1);
	        		
	        		if(level=='1') //biggest
	        			f=Font.getFont(KeyCodes.fontFace, Font.STYLE_BOLD, defaultFontSize);
	        		else if(level=='2')
	        			f=Font.getFont(KeyCodes.fontFace, Font.STYLE_BOLD, mediumFontSize);
	        		else
	        			f=Font.getFont(KeyCodes.fontFace, Font.STYLE_PLAIN, mediumFontSize);
	        		
	        		color=PageListRenderer.buttonColor; //default heading colour
	        		
	        	}else{
	        		color=p.style.fontColor; //default page colour
	        		f=Font.getFont(KeyCodes.fontFace, Font.STYLE_PLAIN, KeyCodes.fontSize);

	        	}
	        }
        
	        flow.textColor=color;
	        flow.backgroundColor=background;
	        
	        flow.font=f;
	        // The flow, not a local copy, holds the style, so text after this tag uses it too.
	        flow.height = flow.reserveSpace(flow.y,f.getHeight());

	        // At the start of a line the height is reset to exactly the new font's height plus the
	        // gap, instead of the reserved value.
	        if(flow.x == flow.leftMargin)
	        {
	        	flow.height =f.getHeight()+flow.gap;
	        }

        }
        
        return  new StyledText(f, color, background, flow.x, flow.y, flow.height, 0, false, (TextHandler) PageLoader.findHandler(TextHandler.TYPE_ID));

    }

    /**
     * Returns -1 on invalid text. Negative hex such as "-5" also returns a value below zero, which
     * callers treat as invalid.
     */
    public static int parseHex(String hex)
    {
    	int value=-1;
    	try{
    		value=Integer.parseInt(hex, 16);
    	}catch (Exception e) {}
    	return value;
    }


}
