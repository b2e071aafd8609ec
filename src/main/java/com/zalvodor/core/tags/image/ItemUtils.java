/*
 * Static helpers for element renderers: laying out an icon followed by wrapping text as one cell
 * on a Flow, a keyed value store kept in parallel arrays on a Page, a dotted fill, and tests for
 * whether elements are selectable, start a table row or are playable. getStoredValue and
 * storeValue both locate entries through findStoredIndex, which matches scope and key together.
 * storeValue appends to all five arrays when no entry matches and otherwise overwrites only the
 * value.
 */
package com.zalvodor.core.tags.image;

import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.m.layout.Flow;
import com.zalvodor.m.layout.TextLayouter;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.Element;
import com.zalvodor.core.tags.node.ElementHost;
import com.zalvodor.elements.Linked;
import com.zalvodor.core.tags.node.ImageElement;
import com.zalvodor.elements.IconItem;
import com.zalvodor.elements.Glyphs;
import com.zalvodor.core.tags.node.StyledText;
import com.zalvodor.elements.Cell;
import com.zalvodor.gui.render.TextHandler;
import com.zalvodor.gui.render.TextRenderer;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.media.util.ArrayUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemUtils {
	
	
	
	/**
	 * Same as the full overload with fixWrapSize 0.
	 */
	public static Cell createImageItem(Flow engine,Image img,int imageKey,int dataIndex,String text,ItemHandler itemHandler,Font font,int textColor,int backgroundColor,int cursorX,int rowY,int maxWidth,boolean wrap,boolean bordered,TextRenderer host){
		return ItemUtils.createImageItem(engine, img, imageKey, dataIndex, text, itemHandler, font, textColor, backgroundColor, cursorX, rowY, maxWidth, wrap, bordered, host,0);
	}
	
	  
	/**
	 * Lays out an image followed by wrapping text as one StyledText. The engine's font, maxWidth
	 * and cursor are borrowed temporarily and restored.
	 */
	public static Cell createImageItem(Flow engine,Image img,int imageKey,int dataIndex,String text,ItemHandler itemHandler,Font font,int textColor,int backgroundColor,int cursorX,int rowY,int maxWidth,boolean wrap,boolean bordered,TextRenderer host, int fixWrapSize){
		// A null font falls back to the default font, and a background of -1 falls back to the
		// highlight color.
		if(font==null)font=KeyCodes.defaultFont();
   
		if(backgroundColor==-1) backgroundColor=PageListRenderer.highlightColor;
		
		Font oldFont=engine.font;
		engine.font=font;
		
		int oldWidth=engine.width;
		
		// usedWidth is the width already taken on row rowY; it drives both the wrap test and the
		// text's starting offset.
		int usedWidth=engine.measureRow(rowY);
		engine.x=cursorX;
		engine.y=rowY;
		
		// The first word, including its space, must fit next to the image; with no space or a
		// leading space the whole text counts. Example: "Go home" tests "Go ". text must not be
		// null.
		int wrapPos=text.indexOf(' ');
		if(wrapPos<=0)
			wrapPos=text.length()-1;
		String wrapAtWordEnd=text.substring(0,wrapPos+1);
		//wrap the line at word end
		int widthForWrapping = font.stringWidth(wrapAtWordEnd);
		// A new line is started only when the cursor, less fixWrapSize, is past the left margin
		// and the image plus 5 pixels plus the first word would not fit in the remaining width.
		if(cursorX-fixWrapSize>engine.leftMargin && (img.getWidth()+5+widthForWrapping)>=(engine.width-usedWidth)){
			engine.startLine(engine.getFontHeight());
		}
		
		int margins=3;
		int oldCursor=engine.leftMargin;
		// Margin 3 and maxWidth replace the engine's values during layout; the width is restored
		// right after the text, the margin only after the bounds are rebuilt.
		engine.leftMargin=margins;
		
		engine.width=maxWidth;
		int extraImageAddition=4;
		

		IconItem icon=new IconItem(PageLoader.computeBounds(img.getWidth()+extraImageAddition,img.getHeight(),engine),img,dataIndex,imageKey,false,null,PageLoader.imageHandler);
		
		// If startLine moved the engine below rowY, the text starts at offset 0 instead of after
		// the row's used width.
		int offset=usedWidth;
		if(rowY<engine.y) offset=0;
		
		
		engine.x+=img.getWidth()+extraImageAddition;
		Glyphs lines=TextLayouter.layoutText(text.toCharArray(),engine,offset+img.getWidth()+margins+extraImageAddition);
		engine.font=oldFont;
		
		engine.width=oldWidth;
		
		// When the icon and the first text line share a top and the line is taller, the icon's
		// bottom is stretched to the line's bottom.
		if(icon.sizes[1]==lines.bounds[0][1] && icon.sizes[3]<lines.bounds[0][3]){
			icon.sizes[3]=lines.bounds[0][3];
		}
		
		
		Cell cell=new Cell(icon,lines,(int[][])null,itemHandler,font,textColor,backgroundColor,wrap,bordered,host);
		host.rebuildBounds(cell);
		
		// Widens the last bound's right edge by the margin.
		cell.bounds[cell.bounds.length-1][2]+=margins;
		engine.leftMargin=oldCursor;
		
		// The engine's height is left at the new cell's height.
		engine.height=host.getHeight(cell);
		
		
		return cell;
	}
	  
	/**
	 * Stored values live in parallel Page arrays: storedScopes hold the scope, storedKeys the key,
	 * storedNames the clear name, storedValues the value, and storedClearAll the clearAll setting.
	 */
	public static String getStoredValue(int scope,String requestedName,Page page){
		int idx=findStoredIndex(scope,requestedName,page);
		if(idx<0)return null;
		return page.storedValues[idx];
	}

	/**
	 * Returns the first index whose scope and key both equal the request; entries with a null key
	 * are skipped, and a null page, scope array or name gives -1.
	 */
	private static int findStoredIndex(int scope,String requestedName,Page page){
		if(page==null || page.storedScopes==null || requestedName==null) return -1;
		
		for(int i=0;i<page.storedScopes.length;i++){
			if(page.storedScopes[i]!=scope)continue;
			
			if(page.storedKeys[i]==null) continue;
			if(requestedName.compareTo(page.storedKeys[i])!=0) continue;
			
			return i;
		}
		return -1;
	}
	    
	
	/**
	 * clearName and clearAll are recorded only when a new entry is made; an update changes the
	 * value alone. Unlike findStoredIndex, this needs a non-null page.
	 */
	public static void storeValue(int scope,String requestedName,String clearName,String newValue,boolean clearAll,Page page){
		 

		int pos=findStoredIndex(scope,requestedName, page);
		
		if(pos<0){
		 
			page.storedScopes=ArrayUtils.appendInt(page.storedScopes, scope);
			
			page.storedKeys=ArrayUtils.appendString(page.storedKeys, requestedName);
			page.storedNames=ArrayUtils.appendString(page.storedNames,clearName);
			page.storedValues=ArrayUtils.appendString(page.storedValues, newValue);
			page.storedClearAll=ArrayUtils.appendBoolean(page.storedClearAll, clearAll);
			
			
		} else {
			page.storedValues[pos]=newValue;	 
		}
	}

	
	/**
	 * Draws 1-pixel gray dots every pixelSkip pixels across [x,endX) by [y,endY) and restores the
	 * previous color. Example: x 0, endX 10, skip 4 gives columns 0, 4 and 8. pixelSkip must be
	 * positive for the loops to end.
	 */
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
	 * False for a null element or owner, for the listed owner type ids, and for elements that are
	 * not Linked; true otherwise.
	 */
	public static boolean isSelectable(Element item){
		if(item==null || item.owner==null) return false;
		
		int type=item.owner.getTypeId();
		
		if(type==TextHandler.TYPE_ID) return false;
		if(type==7) return false;
		if(type==ImageRenderer.kind) return false;
		if(type==PageLoader.textHandler.getTypeId()) return false;
		if(type==ListSettings.kind) return false;
		
		// A failed cast throws ClassCastException, which is caught and read as not Linked.
		try {
			Linked fi=(Linked)item;
		} catch(Exception ex){
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * A break starts a new row of a shuffled table: every form control (a selectable element)
	 * begins one.
	 */
	public static boolean isBreak(Element item){
		return isSelectable(item);
	}
	
	/**
	 * Playable items are text items with an action, such as those built by createImageItem.
	 */
	public static boolean isPlayable(Element item){
		// An element owned by a TextRenderer must be a Cell, or the cast throws.
		return item!=null && item.owner instanceof TextRenderer && ((Cell)item).action!=null;
	}
}
