package com.zalvodor.core.tags.image;

import com.zalvodor.app.command.KeyHandler;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.core.tags.AlertMessage;
import com.zalvodor.core.tags.ElementCodec;
import com.zalvodor.core.tags.Page;
import com.zalvodor.core.tags.node.Element;
import com.zalvodor.core.tags.node.LineList;
import com.zalvodor.core.tags.node.StyledText;
import com.zalvodor.core.tags.node.TextBlock;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.m.util.ByteCodec;
import com.zalvodor.m.app.AppState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Renders a block of styled text items under a header line list, with a focused item, a clipped
 * scrolling area and a scroll track; items are focused by key or pointer.
 */
public class TextBlockItem extends BaseItemHandler {
	
	/**
	 * Both fields are static, so the most recently constructed instance sets them for every
	 * TextBlockItem.
	 */
	public static AppState display;
	public static RenderContext host;
	
	public int getItemType(){
		return 10;
	}

	
	public TextBlockItem(RenderContext mainCanvas){
		display=AppState.ScreenFlags;
		this.host = mainCanvas;
	}

	
	protected void paintOverlay(Element source, Graphics g, int x, int y) {
	}

	
	
	
	/**
	 * When the block is selected and not centre-aligned, the focused item is drawn again as a bold
	 * centred header; otherwise the line list is drawn as the header. The items then paint below
	 * it, clipped and shifted by scrollY.
	 */
	public void paint(Element source, Graphics g, int x, int y, MainCanvas canvas) {
	    TextBlock tb=(TextBlock)source;
		
	    int left  = tb.bounds[0], top = tb.bounds[1];
	    int[] oldClip = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
	    int innerTop = 0, listBottom;
	    
	    StyledText item=tb.items[tb.focusIndex];
	    Font textFont=item.font;
	    Font headerFont=Font.getFont(textFont.getFace(), Font.STYLE_BOLD, textFont.getSize());
		
	    
	    // The header copy is drawn from the focused item itself, so every field changed here is
	    // restored after paintSegment.
	    if(tb.selected && tb.alignment!=1){
	    	        
	        boolean oldBordered = item.bordered;
	        item.bordered=false;
	        item.font=headerFont;
	        
        
	    	 
	    	// Centring is measured against the canvas width minus the gap and both side margins.
	    	int width = canvas.getWidth() - PageListRenderer.gapWidth - PageListRenderer.marginX*2;
     
	        
	        int[] distances = new int[item.valueItem.rows.length];

	        for(int i=0;i<distances.length;i++){      	
	        	int startX = (i==0 ? 0 : item.valueItem.ends[i-1]);
				int cmdWidth = item.valueItem.ends[i] - startX;
	 
				distances[i] = item.font.charsWidth(item.valueItem.chars, startX, cmdWidth);
	        
				// Only the first row shares its line with the label, so the label width joins that
				// row's width. For example, width 200, row text 80 and label 20 give an offset of
				// (200-100)/2 = 50.
				if(i==0) distances[0] += item.labelItem.bounds[2]-item.labelItem.bounds[0];
	        	
	        	// A row wider than the width gives a negative offset, which shifts that row left.
	        	distances[i]=(width-distances[i])/2;
	        	
	        	if(i==0){
	        		item.labelItem.bounds[0] += distances[0];
	        		item.labelItem.bounds[2] += distances[0];
	        	}
	        	
	        	item.valueItem.rows[i][0]+=distances[i];
	        	item.valueItem.rows[i][2]+=distances[i];
	        	
	        }
	        
	        int oldBackColor = item.backgroundColor, oldFontColor = item.textColor;
	        item.backgroundColor = 0xffffff;
	        item.textColor = PageListRenderer.darkColor; 
	        top = paintSegment(g,item,false,left,top,x,y,canvas,tb.alignment);    	        
	        item.backgroundColor = oldBackColor;
	        item.textColor = oldFontColor;
	        
	        
	        // Undo the centring shifts exactly, or the next paint would keep shifting the focused
	        // item further right.
	        item.labelItem.bounds[0] -= distances[0];
    		item.labelItem.bounds[2] -= distances[0];
	        for(int i=0;i<distances.length;i++){      	
	        	
	        	item.valueItem.rows[i][0]-=distances[i];
	        	item.valueItem.rows[i][2]-=distances[i];
	        	
	        }
	        
	        item.font=textFont;
	        
	        
	        item.bordered=oldBordered;
	        
	        // The header height is the span from the first row's top to the last row's bottom.
	        listBottom = item.rows[item.rows.length - 1][3]-item.rows[0][1];
	    } else {
	    	
	    	Font origFont = g.getFont();
	    	g.setFont(headerFont);
	    	listBottom = tb.lines.rows[tb.lines.rows.length - 1][3]-tb.lines.rows[0][1];
	    	ElementCodec.codec.paint(tb.lines,g,x,y+top,canvas);
	    	top += listBottom;
	    	
	    	g.setFont(origFont);
	    }
	    
	    // The item area is what remains of the block's height after the header.
	    tb.textHeight=tb.bounds[3]-tb.bounds[1]-listBottom;
	   
	    int[] clipRect={left+x,top+y,tb.bounds[2]-left,tb.textHeight};	
	    
	    // Trim the item clip to the caller's clip so items never draw outside it.
	    if(clipRect[1]<oldClip[1]) 
	    	clipRect[1]=oldClip[1];
		   
 	    if(clipRect[1]+clipRect[3]>oldClip[1]+oldClip[3])
		   clipRect[3]=oldClip[3]+oldClip[1]-clipRect[1];
	    
	    g.setClip(clipRect[0],clipRect[1],clipRect[2],clipRect[3]);
 	    
 	    int startTop=top;
 	    
		for(int i=0;i<tb.items.length;i++){			
			boolean select=tb.selected && i==tb.focusIndex;
			// paintSegment returns the next top, so each item is stacked under the previous one.
			// Only the y passed in is shifted by scrollY.
			top=paintSegment(g,tb.items[i],select,left,top,x,y-tb.scrollY,canvas, tb.alignment);
		}

		g.setClip(oldClip[0],oldClip[1],oldClip[2],oldClip[3]);
		
		
		// The track is placed just right of the first item's second row, so that item must have at
		// least two rows.
		PageListRenderer.drawScrollTrack(g,tb.items.length-1,tb.focusIndex,tb.items[0].rows[1][2]+PageListRenderer.marginX+1+x,startTop+y,tb.textHeight);
	}

	
	/**
	 * Places and paints one item and returns the top of the next one, which is 2 pixels below this
	 * item.
	 */
	private int paintSegment(Graphics g,StyledText item,boolean select,int left,int top,int x,int y,MainCanvas canvas, int alignment){
		
		
		host.placeElement(item,top);
		
		
		int diff = 0;
			
		
		int[] b=item.labelItem.bounds;
		
		int w = b[2]-b[0];
		// When alignment is 1, the label is centred temporarily and restored after painting.
		if(alignment == 1){
			
			int maxWidth = PageListRenderer.contentWidth - PageListRenderer.gapWidth - PageListRenderer.marginX;
			
			if(w < maxWidth){
				diff = (maxWidth - w)/2;
				b[0]+=diff;
				b[2]=b[0]+w;
			}
		}
		 
		
		
    	if(select){
	    	item.selected = true ;
        } else {
	    	item.selected=false;
        }
    	
    	item.wrap = true;
        host.paintElement(item,g,x,y,canvas);     
		
		// Restore the label bounds. diff is 0 when no centring took place.
		b[0]-=diff;
		b[2]=b[0]+w;
			
		return top+host.heightOf(item)+2;
	}

	
		
	/**
	 * Hit-tests by vertical range only. The first item containing y takes focus and receives the
	 * same key as the select key.
	 */
	public boolean handlePointer(Element source, int x, int y,MainCanvas m,int event) {
		TextBlock tb=(TextBlock)source;
		
		//check if pointer selected item 
		int top,bottom;
		for(int i=0;i<tb.items.length;i++){
		
			top=tb.items[i].rows[0][1]-tb.scrollY+tb.positionY;
			bottom=tb.items[i].rows[tb.items[i].rows.length-1][3]-tb.scrollY+tb.positionY;
			
			
			if(y>=top && y<=bottom){
				tb.focusIndex = i;
				return host.handleKey(tb.items[i],KeyHandler.keyCodes[0],m);
			}
		}
		
		return false;
	}

	
	public boolean handleKey(Element source, int key, MainCanvas m) {
		
	    // Each action accepts a key from either key table: index 1 means up, 2 means down, 0 means
	    // select.
	    int[] mode1 = KeyHandler.keyCodes;
	    int[] mode2=KeyCodes.navKeys;
	    
		TextBlock tb=(TextBlock)source;
		
	    if(key==mode2[1] || key==mode1[1]){
	    	tb.focusIndex--;
	    	// At the first or last item, clamp the focus and return false so the caller can move
	    	// focus out of the block.
	    	if(tb.focusIndex<0){
	    		tb.focusIndex=0;
	    		return false;
	    	}
	    	adjustScroll(tb,m,false);	    	
	    	m.repaint();
	    	return true;
	    } 
	    
	    if(key==mode2[2] || key==mode1[2]){
	    	tb.focusIndex++;
	    	if(tb.focusIndex>=tb.items.length){
	    		tb.focusIndex=tb.items.length-1;
	    		return false;
	    	}
	    	adjustScroll(tb,m,true);
	    	m.repaint();
	    	return true;
	    }	    
	    if(key==mode2[0] || key==mode1[0]){
	    	if(tb.selected){		
	    		return host.handleKey(tb.items[tb.focusIndex],key,m);
	    	}
	    } 
		return false;
	}

	/**
	 * Scrolls inside the block, then shifts the page by m.mode so the focused item stays between
	 * topLimit and bottomLimit.
	 */
	private void adjustScroll(TextBlock tb,MainCanvas m,boolean direction){
		// Estimated bottom of the focused item. Doubling its height plus a 2-pixel gap per item
		// leaves room below it.
		int seg=tb.offsets[tb.focusIndex]+tb.heights[tb.focusIndex]*2+(tb.focusIndex+2)*2;
		int y=seg-tb.scrollY;
	
		int height=tb.bounds[3]-tb.bounds[1];
		
		int offset=tb.bounds[1]+m.mode;
		
		
		int bottomLimit=PageListRenderer.contentHeight;
		int topLimit=0;
		if(m.engine.pageLoader.loading){
			topLimit=AlertMessage.settings.scrollMargin;
		}
		
		if(m.mode<0)bottomLimit-=topLimit;
		
		// Moving upward: scroll back by one item height, never below 0.
		if(y<height && tb.scrollY>0){
			tb.scrollY-=tb.heights[tb.focusIndex];
			if(tb.scrollY<0)tb.scrollY=0;
			y=seg-tb.scrollY;			
		}
		
		if(y>height){
			tb.scrollY=seg-height;
			if(tb.scrollY<0)tb.scrollY=0;
			y=seg-tb.scrollY;
		}
			
	    if(direction){
	    	if(y+offset>bottomLimit)
	    		m.mode-=y+offset-bottomLimit;
	    	
	    } else {
	    	 if(offset<topLimit){
	    		 m.mode+=tb.heights[tb.focusIndex];
	    		 if(m.mode>0)m.mode=0;
	    		 offset=tb.bounds[1]+m.mode;
	    		 if(y+offset>bottomLimit)
	    			 m.mode-=y+offset-bottomLimit;
	    	 }
	    } 
	}
	
	/**
	 * Writes bounds, header lines, alignment, then the item count and each item. fromBytes must
	 * read in this same order.
	 */
	public byte[] toBytes(Element source) {
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
    	DataOutputStream dos=new DataOutputStream(baos);
    	 
    	TextBlock textBlock=	((TextBlock)source);
    	ByteCodec.writeInts(textBlock.bounds,dos);
     
    	ByteCodec.writeBytes(ElementCodec.codec.encode(textBlock.lines),dos);
    	
     	ByteCodec.writeInt(textBlock.alignment,dos);
    	 
    	
    	ByteCodec.writeInt(textBlock.items.length,dos);
    	for(int i=0;i<textBlock.items.length;i++){
    		ByteCodec.writeBytes(host.encodeElement(textBlock.items[i]),dos);
    	}
    	   
    	return baos.toByteArray();
	}

	public Element fromBytes(byte[] bt, Page page) {
    	ByteArrayInputStream bais=new ByteArrayInputStream(bt);
		DataInputStream dis=new DataInputStream(bais);
    	
    	int[] b=ByteCodec.readInts(dis);
    	 
    	LineList lines=(LineList)ElementCodec.codec.decode(ByteCodec.readBytes(dis),page);
   
     	int alignment = ByteCodec.readInt(dis);
    	 
    	int size=ByteCodec.readInt(dis);
    	StyledText[] items=new StyledText[size];
    	 
    	for(int i=0;i<size;i++){
    		items[i]=(StyledText)host.decodeElement(ByteCodec.readBytes(dis), page);
    	}
    	
  
    	return new TextBlock(items,lines,b,alignment,this);
	}
	
	
	 // precomputes the vertical offset and height of each item
	 public void bind(Element element, MainCanvas canvas){
		 
		 TextBlock tb=(TextBlock)element;
	 
		 tb.heights=new int[tb.items.length];
		 tb.offsets=new int[tb.items.length];
		 
		 int total=0;
		 for(int i=0;i<tb.items.length;i++){	
			 tb.offsets[i]=total;
			 tb.heights[i]=tb.items[i].rows[tb.items[i].rows.length-1][3]-tb.items[i].rows[0][1];
			 total+=tb.heights[i];
		 }
	 }
}
