/*
 * Renders and drives a Group of text cells as a scrollable block under a header. paint draws
 * either the selected cell, centered in bold on white, or the group's model text as that header,
 * then clips and paints every cell shifted by scrollY and draws a scroll track. Keys and pointer
 * events move selectedIndex and pass activation to the shared static host renderer, which also
 * serializes each cell. adjustScroll reads the per-item tops and heights that bind fills.
 */
package com.zalvodor.core.tags.image;

import com.zalvodor.app.command.KeyHandler;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.gui.render.TextRenderer;
import com.zalvodor.m.layout.TextLayouter;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.Glyphs;
import com.zalvodor.core.tags.node.StyledText;
import com.zalvodor.elements.Cell;
import com.zalvodor.elements.Group;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.serial.ByteCodec;
import com.zalvodor.app.AppState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBlockItem extends com.zalvodor.gui.render.RectHandler {
	
	/**
	 * Static and overwritten by each constructor, so every instance uses whatever the latest
	 * constructor set.
	 */
	public static AppState display;
	/**
	 * Also static though assigned through this, so the renderer of the last constructed instance
	 * serves all of them.
	 */
	public static TextRenderer host;
	
	public int getItemType(){
		// Fixed type id 10, also returned by getTypeId.
		return 10;
	}

	
	public TextBlockItem(TextRenderer renderer){
		display=AppState.instance;
		this.host = renderer;
	}

	
	protected void paintOverlay(Element source, Graphics g, int x, int y) {
	}

	
	
	
	public void paint(Element source, Graphics g, int x, int y, MainCanvas canvas) {
	    Group tb=(Group)source;
		
	    // left and top start at the group's own bounds; top then advances past the header.
	    int left  = tb.sizes[0], top = tb.sizes[1];
	    // The caller's clip is saved so the list clip can be cut to it and restored afterwards.
	    int[] oldClip = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
	    int headerHeight;
	    
	    Cell item=tb.items[tb.selectedIndex];
	    Font textFont=item.font;
	    Font headerFont=Font.getFont(textFont.getFace(), Font.STYLE_BOLD, textFont.getSize());
		
	    
	    // When the block is selected and alignment is not 1, the header is the selected cell
	    // repainted bold, unbordered, centered, in dark text on white; every field changed here is
	    // restored after painting.
	    if(tb.selected && tb.alignment!=1){
	    	        
	        boolean oldBordered = item.bordered;
	        item.bordered=false;
	        item.font=headerFont;
	        
        
	    	 
	    	// Centering width is the canvas width less the gap and both side margins.
	    	int width = canvas.getWidth() - PageListRenderer.gapWidth - PageListRenderer.marginX*2;
     
	        
	        // Each row's characters are measured (row 0 also counts the header label's width),
	        // then turned into half the free width. Example: width 200 and a row of 120 give 40,
	        // and that row's bounds, plus the label for row 0, move right by 40.
	        int[] distances = new int[item.body.bounds.length];

	        for(int i=0;i<distances.length;i++){      	
	        	int rowStart = (i==0 ? 0 : item.body.offsets[i-1]);
				int rowLength = item.body.offsets[i] - rowStart;
	 
				distances[i] = item.font.charsWidth(item.body.chars, rowStart, rowLength);
	        
				if(i==0) distances[0] += item.header.sizes[2]-item.header.sizes[0];
	        	
	        	distances[i]=(width-distances[i])/2;
	        	
	        	if(i==0){
	        		item.header.sizes[0] += distances[0];
	        		item.header.sizes[2] += distances[0];
	        	}
	        	
	        	item.body.bounds[i][0]+=distances[i];
	        	item.body.bounds[i][2]+=distances[i];
	        	
	        }
	        
	        int oldBackColor = item.backgroundColor, oldFontColor = item.textColor;
	        item.backgroundColor = 0xffffff;
	        item.textColor = PageListRenderer.darkColor; 
	        top = paintSegment(g,item,false,left,top,x,y,canvas,tb.alignment);    	        
	        item.backgroundColor = oldBackColor;
	        item.textColor = oldFontColor;
	        
	        
	        // The shifts are undone so the stored layout keeps its original positions for the list
	        // painting below.
	        item.header.sizes[0] -= distances[0];
    		item.header.sizes[2] -= distances[0];
	        for(int i=0;i<distances.length;i++){      	
	        	
	        	item.body.bounds[i][0]-=distances[i];
	        	item.body.bounds[i][2]-=distances[i];
	        	
	        }
	        
	        item.font=textFont;
	        
	        
	        item.bordered=oldBordered;
	        
	        // Header height is the cell's span from its first bound's top to its last bound's
	        // bottom.
	        headerHeight = item.bounds[item.bounds.length - 1][3]-item.bounds[0][1];
	    } else {
	    	
	    	// Otherwise the model text is painted as the header in the bold font.
	    	Font origFont = g.getFont();
	    	g.setFont(headerFont);
	    	headerHeight = tb.model.bounds[tb.model.bounds.length - 1][3]-tb.model.bounds[0][1];
	    	TextLayouter.layouter.paint(tb.model,g,x,y+top,canvas);
	    	top += headerHeight;
	    	
	    	g.setFont(origFont);
	    }
	    
	    // The list area is the group's height less the header.
	    tb.viewHeight=tb.sizes[3]-tb.sizes[1]-headerHeight;
	   
	    int[] clipRect={left+x,top+y,tb.sizes[2]-left,tb.viewHeight};	
	    
	    // The clip is cut to the caller's clip: a top above it loses the overlap in height and
	    // moves down, and a bottom below it is trimmed. Example: caller top 50 with list top 40
	    // and height 100 gives top 50 and height 90.
	    if(clipRect[1]<oldClip[1])
	    	clipRect[3]-=oldClip[1]-clipRect[1];
	    if(clipRect[1]<oldClip[1]) 
	    	clipRect[1]=oldClip[1];
		   
 	    if(clipRect[1]+clipRect[3]>oldClip[1]+oldClip[3])
		   clipRect[3]=oldClip[3]+oldClip[1]-clipRect[1];
	    
	    g.setClip(clipRect[0],clipRect[1],clipRect[2],clipRect[3]);
 	    
 	    int startTop=top;
 	    
		// Cells are painted one under another from the header's bottom, shifted up by scrollY; the
		// cell at selectedIndex is marked selected only while the block is selected.
		for(int i=0;i<tb.items.length;i++){			
			boolean select=tb.selected && i==tb.selectedIndex;
			top=paintSegment(g,tb.items[i],select,left,top,x,y-tb.scrollY,canvas, tb.alignment);
		}

		g.setClip(oldClip[0],oldClip[1],oldClip[2],oldClip[3]);
		
		
		// The track is drawn to the right of the first cell's second bound, so the first cell
		// needs at least two bounds.
		PageListRenderer.drawScrollTrack(g,tb.items.length-1,tb.selectedIndex,tb.items[0].bounds[1][2]+PageListRenderer.marginX+1+x,startTop+y,tb.viewHeight);
	}

	
	/**
	 * Positions the cell at top through host, centers its label for alignment 1, paints it, and
	 * returns the next top: top plus the cell's height plus 2 pixels.
	 */
	private int paintSegment(Graphics g,Cell item,boolean select,int left,int top,int x,int y,MainCanvas canvas, int alignment){
		
		
		host.setTop(item,top);
		
		
		int diff = 0;
			
		
		int[] labelBounds=item.header.sizes;
		
		int w = labelBounds[2]-labelBounds[0];
		// With alignment 1, a label narrower than maxWidth is moved right by half the spare width
		// and moved back after painting. Example: maxWidth 100 and label width 60 give a shift of
		// 20.
		if(alignment == 1){
			
			int maxWidth = PageListRenderer.contentWidth - PageListRenderer.gapWidth - PageListRenderer.marginX;
			
			if(w < maxWidth){
				diff = (maxWidth - w)/2;
				labelBounds[0]+=diff;
				labelBounds[2]=labelBounds[0]+w;
			}
		}
		 
		
		
    	if(select){
	    	item.selected = true ;
        } else {
	    	item.selected=false;
        }
    	
    	// Wrap is set on every painted cell and is not restored.
    	item.wrap = true;
        host.paint(item,g,x,y,canvas);     
		
		labelBounds[0]-=diff;
		labelBounds[2]=labelBounds[0]+w;
			
		return top+host.getBottom(item)-host.getTop(item)+2;
	}

	
		
	/**
	 * Takes the first cell whose vertical span, converted with scrollY and originY, contains y,
	 * selects it, and hands it the first action key code through host.
	 */
	public boolean handlePointer(Element source, int x, int y,MainCanvas m,int event) {
		Group tb=(Group)source;
		
		//check if pointer selected item 
		int top,bottom;
		for(int i=0;i<tb.items.length;i++){
		
			top=tb.items[i].bounds[0][1]-tb.scrollY+tb.originY;
			bottom=tb.items[i].bounds[tb.items[i].bounds.length-1][3]-tb.scrollY+tb.originY;
			
			
			if(y>=top && y<=bottom){
				tb.selectedIndex = i;
				return host.onKey(tb.items[i],KeyHandler.keyCodes[0],m);
			}
		}
		
		return false;
	}

	
	/**
	 * Index 1 codes select the previous cell and index 2 codes the next one; both scroll, repaint
	 * and return true, while at either end the index is clamped and false is returned. Index 0
	 * codes go to the selected cell, but only while the block is selected.
	 */
	public boolean handleKey(Element source, int key, MainCanvas m) {
		
	    int[] keyCodes = KeyHandler.keyCodes;
	    int[] navKeys=KeyCodes.codes;
	    
		Group tb=(Group)source;
		
	    if(key==navKeys[1] || key==keyCodes[1]){
	    	tb.selectedIndex--;
	    	if(tb.selectedIndex<0){
	    		tb.selectedIndex=0;
	    		return false;
	    	}
	    	adjustScroll(tb,m,false);	    	
	    	m.repaint();
	    	return true;
	    } 
	    
	    if(key==navKeys[2] || key==keyCodes[2]){
	    	tb.selectedIndex++;
	    	if(tb.selectedIndex>=tb.items.length){
	    		tb.selectedIndex=tb.items.length-1;
	    		return false;
	    	}
	    	adjustScroll(tb,m,true);
	    	m.repaint();
	    	return true;
	    }	    
	    if(key==navKeys[0] || key==keyCodes[0]){
	    	if(tb.selected){		
	    		return host.onKey(tb.items[tb.selectedIndex],key,m);
	    	}
	    } 
		return false;
	}

	/**
	 * Scrolls inside the block, then shifts the page by m.scrollOffset so the focused item stays between
	 * topLimit and bottomLimit.
	 */
	private void adjustScroll(Group tb,MainCanvas m,boolean down){
		// Estimated bottom of the selected item: its top, twice its height, and 2 pixels for each
		// index up to it plus 2. Example: top 30, height 10, index 1 gives 30+20+6=56.
		int itemBottom=tb.itemTops[tb.selectedIndex]+tb.heights[tb.selectedIndex]*2+(tb.selectedIndex+2)*2;
		int y=itemBottom-tb.scrollY;
	
		int height=tb.sizes[3]-tb.sizes[1];
		
		// The group's top on screen after the page scroll.
		int offset=tb.sizes[1]+m.scrollOffset;
		
		
		int bottomLimit=PageListRenderer.contentHeight;
		int topLimit=0;
		// A visible page style reserves ListSettings.itemHeight at the top, and once the page has
		// scrolled (negative offset) the bottom limit shrinks by the same amount.
		if(m.page.style.visible){
			topLimit=ListSettings.itemHeight;
		}
		
		if(m.scrollOffset<0)bottomLimit-=topLimit;
		
		// While the item's bottom is inside the view and the block is scrolled, scrollY goes back
		// by one item height, floored at 0.
		if(y<height && tb.scrollY>0){
			tb.scrollY-=tb.heights[tb.selectedIndex];
			if(tb.scrollY<0)tb.scrollY=0;
			y=itemBottom-tb.scrollY;			
		}
		
		// A bottom below the view sets scrollY so that the bottom meets the view's bottom edge.
		if(y>height){
			tb.scrollY=itemBottom-height;
			if(tb.scrollY<0)tb.scrollY=0;
			y=itemBottom-tb.scrollY;
		}
			
	    // Moving forward, the page scrolls just enough to bring the item's bottom to bottomLimit.
	    // Moving back with the group top above topLimit, the page scrolls by one item height,
	    // capped at 0, and is pulled back if the bottom then overflows.
	    if(down){
	    	if(y+offset>bottomLimit)
	    		m.scrollOffset-=y+offset-bottomLimit;
	    	
	    } else {
	    	 if(offset<topLimit){
	    		 m.scrollOffset+=tb.heights[tb.selectedIndex];
	    		 if(m.scrollOffset>0)m.scrollOffset=0;
	    		 offset=tb.sizes[1]+m.scrollOffset;
	    		 if(y+offset>bottomLimit)
	    			 m.scrollOffset-=y+offset-bottomLimit;
	    	 }
	    } 
	}
	
	/**
	 * Order is sizes, the model serialized by the shared TextLayouter, alignment, the item count,
	 * then each cell's bytes from host; fromBytes reads in the same order.
	 */
	public byte[] toBytes(Element source) {
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
    	DataOutputStream dos=new DataOutputStream(baos);
    	 
    	Group textBlock=	((Group)source);
    	ByteCodec.writeIntArray(textBlock.sizes,dos);
     
    	ByteCodec.writeByteArray(TextLayouter.layouter.serialize(textBlock.model),dos);
    	
     	ByteCodec.writeInt(textBlock.alignment,dos);
    	 
    	
    	ByteCodec.writeInt(textBlock.items.length,dos);
    	for(int i=0;i<textBlock.items.length;i++){
    		ByteCodec.writeByteArray(host.serialize(textBlock.items[i]),dos);
    	}
    	   
    	return baos.toByteArray();
	}

	/**
	 * Cells are rebuilt through the static host, so the last constructed instance's renderer
	 * decides how they are read.
	 */
	public Element fromBytes(byte[] data, Page page) {
    	ByteArrayInputStream bais=new ByteArrayInputStream(data);
		DataInputStream dis=new DataInputStream(bais);
    	
    	int[] bounds=ByteCodec.readIntArray(dis);
    	 
    	Glyphs lines=(Glyphs)TextLayouter.layouter.deserialize(ByteCodec.readByteArray(dis),page);
   
     	int alignment = ByteCodec.readInt(dis);
    	 
    	int size=ByteCodec.readInt(dis);
    	Cell[] items=new Cell[size];
    	 
    	for(int i=0;i<size;i++){
    		items[i]=(Cell)host.deserialize(ByteCodec.readByteArray(dis), page);
    	}
    	
  
    	return new Group(items,lines,bounds,alignment,this);
	}
	
	
	 // precomputes the vertical offset and height of each item
	 public void bind(Element element, MainCanvas canvas){
		 
		 // Example: cell heights 20, 15 and 30 give itemTops 0, 20 and 35; each height is the
		 // cell's last bound bottom less its first bound top.
		 Group tb=(Group)element;
	 
		 tb.heights=new int[tb.items.length];
		 tb.itemTops=new int[tb.items.length];
		 
		 int total=0;
		 for(int i=0;i<tb.items.length;i++){	
			 tb.itemTops[i]=total;
			 tb.heights[i]=tb.items[i].bounds[tb.items[i].bounds.length-1][3]-tb.items[i].bounds[0][1];
			 total+=tb.heights[i];
		 }
	 }

	// ElementRenderer names
	public int getTypeId(){ return getItemType(); }
	/**
	 * drawFrame forwards to the empty paintOverlay, so no frame is drawn; the other methods
	 * forward directly.
	 */
	protected void drawFrame(Element source, Graphics g, int x, int y) { paintOverlay(source, g, x, y); }
	public boolean onPointerEvent(Element source, int x, int y,MainCanvas m,int event) { return handlePointer(source, x, y, m, event); }
	public boolean onKey(Element source, int key, MainCanvas m) { return handleKey(source, key, m); }
	public byte[] serialize(Element source) { return toBytes(source); }
	public Element deserialize(byte[] data, Page page) { return fromBytes(data, page); }
	public void onAttach(Element element, MainCanvas canvas){ bind(element, canvas); }
}
