package com.zalvodor.core.tags.image;

import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.core.tags.AlertMessage;
import com.zalvodor.core.tags.Connection;
import com.zalvodor.core.tags.ElementCodec;
import com.zalvodor.core.tags.Page;
import com.zalvodor.core.tags.node.Element;
import com.zalvodor.core.tags.node.ElementHost;
import com.zalvodor.core.tags.node.ImageElement;
import com.zalvodor.core.tags.node.LineList;
import com.zalvodor.core.tags.node.StyledText;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.m.util.ArrayUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemUtils {
	
	
	
	public static StyledText createImageItem(Connection engine,Image img,int imageAlign,int margin,String pref,ItemHandler itemHandler,Font font,int textColor,int backgroundColor,int cursorX,int indent,int maxWidth,boolean wrap,boolean bordered,RenderContext host){
		return ItemUtils.createImageItem(engine, img, imageAlign, margin, pref, itemHandler, font, textColor, backgroundColor, cursorX, indent, maxWidth, wrap, bordered, host,0);
	}
	
	  
	/**
	 * Lays out an image followed by wrapping text as one StyledText. The engine's font, maxWidth
	 * and spacing are borrowed temporarily and restored.
	 */
	public static StyledText createImageItem(Connection engine,Image img,int imageAlign,int margin,String pref,ItemHandler itemHandler,Font font,int textColor,int backgroundColor,int cursorX,int indent,int maxWidth,boolean wrap,boolean bordered,RenderContext host, int fixWrapSize){
		if(font==null)font=KeyCodes.defaultFont();
   
		if(backgroundColor==-1) backgroundColor=PageListRenderer.highlightColor;
		
		Font oldFont=engine.font;
		engine.font=font;
		
		int oldWidth=engine.maxWidth;
		
		int sub=engine.indentFor(indent);
		engine.cursorX=cursorX;
		engine.indent=indent;
		
		// Takes the first word including its trailing space; with no space after position 0, the
		// whole string is used.
		int wrapPos=pref.indexOf(' ');
		if(wrapPos<=0)
			wrapPos=pref.length()-1;
		String wrapAtWordEnd=pref.substring(0,wrapPos+1);
		//wrap the line at word end
		int widthForWrapping = font.stringWidth(wrapAtWordEnd);
		// Starts a new line when the image plus the first word cannot fit in the rest of the line,
		// unless the cursor is already near the line start.
		if(cursorX-fixWrapSize>engine.spacing && (img.getWidth()+5+widthForWrapping)>=(engine.maxWidth-sub)){
			engine.moveTo(engine.lineBottom());
		}
		
		int margins=3;
		int oldSpacing=engine.spacing;
		engine.spacing=margins;
		
		engine.maxWidth=maxWidth;
		int extraImageAddition=4;
		

		ImageElement dr=new ImageElement(AlertMessage.makeBounds(img.getWidth()+extraImageAddition,img.getHeight(),engine),img,margin,imageAlign,false,null,AlertMessage.defaultAlignment);
		
		int offset=sub;
		if(indent<engine.indent) offset=0;
		
		
		engine.cursorX+=img.getWidth()+extraImageAddition;
		// The text starts after the indent, the image, 3 margin pixels and 4 extra pixels.
		LineList lines=ElementCodec.layout(pref.toCharArray(),engine,offset+img.getWidth()+margins+extraImageAddition);
		engine.font=oldFont;
		
		engine.maxWidth=oldWidth;
		
		// An image that shares its top with the first text row is stretched down to that row's
		// bottom.
		if(dr.bounds[1]==lines.rows[0][1] && dr.bounds[3]<lines.rows[0][3]){
			dr.bounds[3]=lines.rows[0][3];
		}
		
		
		StyledText it=new StyledText(dr,lines,(int[][])null,itemHandler,font,textColor,backgroundColor,wrap,bordered,host);
		host.addElement(it);
		
		it.rows[it.rows.length-1][2]+=margins;
		engine.spacing=oldSpacing;
		
		engine.rowBottom=host.measureHeight(it);
		
		
		return it;
	}
	  
	/**
	 * Stored values live in parallel Page arrays: sizes hold the scope, hrefs the key, titles the
	 * clear name, names the value, and flags the clearAll setting.
	 */
	public static String getStoredValue(int scope,String requestedName,Page page){
		int idx=findStoredIndex(scope,requestedName,page);
		if(idx<0)return null;
		return page.names[idx];
	}

	private static int findStoredIndex(int scope,String requestedName,Page page){
		if(page==null || page.sizes==null || requestedName==null) return -1;
		
		for(int i=0;i<page.sizes.length;i++){
			if(page.sizes[i]!=scope)continue;
			
			if(page.hrefs[i]==null) continue;
			if(requestedName.compareTo(page.hrefs[i])!=0) continue;
			
			return i;
		}
		return -1;
	}
	    
	
	/**
	 * A new key is appended to all five arrays together so they stay aligned; an existing key only
	 * has its value replaced.
	 */
	public static void storeValue(int scope,String requestedName,String clearName,String newValue,boolean clearAll,Page page){
		 

		int pos=findStoredIndex(scope,requestedName, page);
		
		if(pos<0){
		 
			page.sizes=ArrayUtils.appendInt(page.sizes, scope);
			
			page.hrefs=ArrayUtils.appendString(page.hrefs, requestedName);
			page.titles=ArrayUtils.appendString(page.titles,clearName);
			page.names=ArrayUtils.appendString(page.names, newValue);
			page.flags=ArrayUtils.appendBoolean(page.flags, clearAll);
			
			
		} else {
			page.names[pos]=newValue;	 
		}
	}

	
	public static void fillDotGrid(Graphics g,int x,int y,int endX,int endY,int pixelSkip){
		int oldColor=g.getColor();
		 
		g.setGrayScale(128);
				
		for(int w=x;w<endX;w+=pixelSkip){
			for(int h=y;h<endY;h+=pixelSkip){
		 		g.fillRect(w, h, 1, 1);
			}
		}
				
		g.setColor(oldColor);
	}

	
	/**
	 * Separators, images, plain text, hidden items and type 7 cannot be selected, nor can elements
	 * that are not ElementHost.
	 */
	public static boolean isSelectable(Element item){
		if(item==null || item.renderer==null) return false;
		
		int type=item.renderer.getItemType();
		
		if(type==TagFactory.SEPARATOR) return false;
		if(type==7) return false;
		if(type==ImageRenderer.kind) return false;
		if(type==ItemType.TEXT) return false;
		if(type==ListSettings.HIDDEN) return false;
		
		try {
			ElementHost fi=(ElementHost)item;
		} catch(Exception ex){
			return false;
		}
		
		return true;
	}
	
}
