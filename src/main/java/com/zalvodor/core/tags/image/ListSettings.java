/*
 * Draws and drives a one-row bar of up to three icon tabs and runs the action of the chosen tab.
 * initLayout sizes the tabs once from their icons and labels. countVisibleTabs then decides for
 * each page which tabs show. paint spreads the spare width over the visible tabs and records each
 * painted width, which onPointerPressed uses for hit-testing, so a tap relies on an earlier paint.
 * Keys and taps both end in onKeyPressed, which maps the focused visible position back to a tab
 * and its action code, and every deserialize call returns the same static Panel.
 */
package com.zalvodor.core.tags.image;

import com.zalvodor.app.command.KeyHandler;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.Navigator;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.core.source.impl.XmlPageTask;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.Panel;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.m.util.Resources;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListSettings extends com.zalvodor.gui.render.ElementRenderer
{
	public static int kind=50;
	
	
	public int getKind()
	{
		return kind;
	}
	
	public static Font labelFont=PageListRenderer.font;

	public static int padding = 3;
	/**
	 * Starts at font height plus 4, then initLayout raises it to the tallest icon and adds 4 more;
	 * being static, it is shared by all instances and by getMinHeight.
	 */
	public static int itemHeight=labelFont.getHeight()+4;
	public static int textY=0;
	public static int maxWidth;
	
	private String[] labels;
	/**
	 * iconIds, actionCodes and visibleFlags line up with labels by index; tab 0 stays visible
	 * because countVisibleTabs only ever sets flags 1 and 2.
	 */
	private int[] iconIds = { 4, 15, 7 };
	private int[] itemWidths;
	/**
	 * Holds each tab's unclamped width from the last paint, with 0 for hidden tabs.
	 */
	private int[] paintedWidths;
	private int[] actionCodes = { 1, 3, 4 };
	private boolean[] visibleFlags={true,false,false};
	
	
	
	public ListSettings()
	{
		this.initLayout();
	}
	
	
	public void initLayout()
	{
		labels = new String[] { Resources.getString(Resources.listMenuLabel),Resources.getString(Resources.listBackLabel), Resources.getString(Resources.listNextLabel)};
		
		// width of the icons
		int width = 0;
		itemWidths = new int[labels.length];
		paintedWidths = new int[labels.length];
		for (int i = 0; i < labels.length; i++) {
			
			Image img=Resources.getImage(iconIds[i]);
			if(ListSettings.itemHeight<img.getHeight())
				ListSettings.itemHeight=img.getHeight();
			this.itemWidths[i]=img.getWidth()+2*padding;
			width += this.itemWidths[i];
		}
		
		ListSettings.itemHeight+=4;
		// Centers the label vertically: with itemHeight 24 and font height 14 this gives 12 - 7 +
		// 1 = 6.
		textY=(itemHeight/2)-(labelFont.getHeight()/2)+1;
		

		maxWidth = PageListRenderer.contentWidth-2*6;
		// rest is the width left after every icon and its padding; labels claim it in tab order,
		// so an earlier label can crowd out a later one, which then shows only its icon.
		int rest=maxWidth - width;
		// labels that do not fit any more are dropped
		for (int i = 0; i < labels.length; i++) {
			if(this.labels[i]!=null)
			{
				int currentWidth = labelFont.stringWidth(this.labels[i])+ padding;
					
				if (rest - currentWidth < 0) {
					this.labels[i] = null;
				} else {
					this.itemWidths[i] += currentWidth;
					rest -= currentWidth;
				}
			}
		}
	}
	
	
	public void paint(Element h, Graphics g, int shiftX, int shiftY, MainCanvas canvas) 
	{
		Panel list=(Panel)h;
		
		if(list.index<0) list.index=0;
		int index = list.index;
		// -1 matches no position, so no tab is highlighted while the bar lacks focus.
		if(!list.selected) index=-1;

		int x = PageListRenderer.pageMargin;
		int y = shiftY-PageListRenderer.marginY;
		
		// itemCount is the position of the last visible tab rather than a count; 0 means only tab
		// 0 shows.
		int itemCount=this.countVisibleTabs(canvas.page,canvas)-1;
		int invisCount=0;
		int itemHeight=ListSettings.itemHeight;
		
		int softKeyDiff=canvas.scrollOffset;
		if(softKeyDiff<0) itemHeight+=softKeyDiff;

		// A negative canvas.scrollOffset shrinks the row. Below 10 px the bar is not drawn and loses
		// focus.
		if(itemHeight<10)
		{
			list.selected=false;
			return;
		}
		
		
		g.setFont(labelFont);
		// calculate preferred width
		int usedWidth=0;
		for (int i = 0; i < labels.length; i++)
			if(this.visibleFlags[i])
				usedWidth += this.itemWidths[i];

		int[] width=new int[labels.length];
		// Each visible tab's share of the spare pixels, in percent, is (100 minus its own percent
		// of usedWidth) divided by itemCount, so narrower tabs get more and the shares add up to
		// about 100: base widths 50, 30 and 20 give 25, 35 and 40.
		if(itemCount>0)
		{
			for (int i = 0; i < labels.length; i++)
			{
				if(this.visibleFlags[i])
					width[i]=(100-(this.itemWidths[i]*100/usedWidth))/itemCount;
			}
		}
		else width[0]=100;
		// usedWidth now holds the spare pixels in maxWidth, handed to each tab in proportion to
		// its percentage.
		usedWidth = maxWidth - usedWidth;
		
		// paint menus
		
		
		for (int i = 0; i < labels.length; i++) 
		{
			this.paintedWidths[i]=0;
			
			if(!this.visibleFlags[i])
			{
				invisCount++;
				continue;
			}
				
			
			// Positions skip hidden tabs, so they run from 0 to itemCount without gaps; the next
			// tab starts padding pixels after the returned right edge.
			x = this.drawTab(g,i,y,x,itemHeight,index==i-invisCount,i-invisCount,itemCount,(usedWidth*width[i])/100)+padding;
		}
		g.setFont(canvas.page.pageFont);
	}

	/**
	 * extraWidth is this tab's extra pixels; this.maxWidth is the static bar width.
	 */
	private int drawTab(Graphics g, int id,int y,int x,int itemHeight,boolean selected,int pos,int count,int extraWidth) {
		if(selected) g.setColor(PageListRenderer.buttonColor);
		else g.setColor(PageListRenderer.accentColor);
		
		int diffY=itemHeight-10;
		
		// paintedWidths keeps w from before the clamp below; a lone tab, or one wider than the
		// bar, is drawn at maxWidth.
		int w=itemWidths[id]+extraWidth;
		
		int realW=w;
		this.paintedWidths[id]=w;
		if(count==0 || w>this.maxWidth) w=this.maxWidth;
		
		// The last position also gets a 20 px rounded cap at the right end of the content area,
		// and its fill is cut so it ends at maxWidth from the page margin.
		if(pos==count)
		{
			if(x-PageListRenderer.pageMargin+w+6>=this.maxWidth) realW=this.maxWidth-x+PageListRenderer.pageMargin;
			g.fillRoundRect(PageListRenderer.pageMargin+PageListRenderer.contentWidth-20,PageListRenderer.contentTop, 20, itemHeight,10, 10);
			// When the row is taller than 10 px, this fills the lower 10 px of the cap square, so
			// only its top corners stay round.
			if(diffY>0) g.fillRect(PageListRenderer.pageMargin+PageListRenderer.contentWidth-20,PageListRenderer.contentTop+diffY,20,(itemHeight<10?itemHeight:10));
		}
		
		
		if(pos==0)
		{
			g.fillRoundRect(x,PageListRenderer.contentTop, 20, itemHeight,10, 10);
			if(diffY>0) g.fillRect(x,PageListRenderer.contentTop+diffY,20,(itemHeight<10?itemHeight:10));

			// The first tab gets a matching left cap, and its content starts 6 px further right.
			x+=6;
		}
		
		
		g.fillRect(x, y, realW, ListSettings.itemHeight);
		
		g.setColor(PageListRenderer.borderColor);
		
		// A bar-wide tab's bottom line is lengthened by the 12 px that maxWidth leaves out of
		// contentWidth.
		if(w==this.maxWidth) w+=12;
		
		// bottom line
		g.drawLine(pos==0?x-6:x,y+ListSettings.itemHeight,x + w+(pos==count?3:0),y+ListSettings.itemHeight);
		
		// separation line
		if(pos<count)
			g.drawLine(x + w,y,x + w,y+ListSettings.itemHeight);
		if(pos>0 && count>0)
			g.drawLine(x,y,x,y+ListSettings.itemHeight);
		
		// image
		Image image=Resources.getImage(this.iconIds[id]);
		// An extra width of 1 would halve to 0, so it is raised to 2, which shifts the icon one
		// pixel right.
		if (extraWidth==1) extraWidth+=1;
		g.drawImage(image, x+extraWidth/2+1, y+ListSettings.itemHeight/2,  Graphics.VCENTER|Graphics.LEFT);
		
		// text
		
		if(selected) g.setColor(PageListRenderer.whiteColor);
		else g.setColor(PageListRenderer.zeroColor);
		
		if (this.labels[id] != null) {
			g.drawString(this.labels[id], x+extraWidth/2 + padding*2 + image.getWidth(), y+textY, Graphics.TOP|Graphics.LEFT);
		}
		

		// The right edge uses w, which may be clamped or widened, not realW.
		return x+w;
	}


	// updates the visible flags and returns the number of visible tabs
	private int countVisibleTabs(Page curPage, MainCanvas canvas) {
		// count starts at 1 for tab 0; tab 1 needs a page header and tab 2 needs more than one
		// item on the page.
		int count=1;
		int tab=1;
		
		
		if(curPage.header!=null)
		{
			this.visibleFlags[tab]=true;
			count++;
		}
		else {
			this.visibleFlags[tab]=false;
		}
		tab++;
		
		
			
		if(curPage.getCount()>1)
		{
			this.visibleFlags[tab]=true;
			count++;
		}
		else {
			this.visibleFlags[tab]=false;
		}
		tab++;
		
		
		return count;
	}


	protected void paintOverlay(Element h, Graphics g,
			int x, int y) {
		
	}

	public byte[] serialize(Element h)
	{
		return new byte[0];
	}
	
	static public Panel sharedItem;
	
	public Element deserialize(byte[] data, Page page) 
	{
		if(sharedItem==null)
		{
			sharedItem=new Panel(this);
		}
		// One Panel serves every page, so each load puts its focus back on the first tab.
		sharedItem.index=0;
		return sharedItem;

	}

	public boolean onKeyPressed(Element h, int key,MainCanvas canvas) {
		Panel list=(Panel)h;
		
		Page curPage=canvas.page;
		
		final int index = list.index;
		final int[] kcodes = KeyCodes.codes;
		
		int itemCount=this.countVisibleTabs(curPage,canvas);
		int pos=0;
		// Converts the visible position in list.index to a tab index: posCount drops once per
		// visible tab, and the tab where it turns negative is chosen. With flags true,false,true
		// and index 1, tab 2 is picked; an index past the visible tabs leaves pos at 0.
		int posCount=index;
		for (int i = 0; i < labels.length; i++) 
		{
			if(this.visibleFlags[i])
				posCount--;
				
			if(posCount<0)
				{
				pos=i;
				break;
				}
		}
		
		
		
		if (key == kcodes[0]|| key == KeyHandler.keyCodes[0]) {
			int actKey = actionCodes[pos];

			if (actKey == 1)
				Navigator.showAndDisplay(canvas);
			else if (actKey == 3) {
				String[] headerParts=ArrayUtils.split(curPage.header, '|');
				// The header needs at least two '|'-separated parts with a non-empty first part;
				// otherwise the key counts as consumed and nothing runs.
				if (headerParts.length<2||headerParts[0].length() <= 0)
					return true;
				// Parts 1 to 4 are rejoined with '|'; the task gets the first character of that
				// string, part 0 and the whole string.
				String requestParams = headerParts[1] + (headerParts.length>2?("|"+headerParts[2]):"")+ (headerParts.length>3?("|"+headerParts[3]):"")+ (headerParts.length>4?("|"+headerParts[4]):"");
				XmlPageTask task=new XmlPageTask(requestParams.charAt(0), headerParts[0], false, requestParams);
				PageListRenderer.enterFullScreen(canvas);
				task.execute(canvas);
			} else if (actKey == 4) {
				// page.offset takes the current scrollY before reloadPage runs.
				canvas.page.offset=canvas.page.scrollY;
				PageListRenderer.reloadPage(canvas);
				canvas.repaint();
			}
			
		}
		else if (key == kcodes[4]|| key == KeyHandler.keyCodes[4]) {
			list.index++;
			// Moving right past the last visible tab keeps the index there and reports the key as
			// not consumed.
			if (list.index >= itemCount) {
				list.index = itemCount-1;
				return false;
			}
			if (list.index >= 0) {
				canvas.repaint();
				return true;
			}
		} else if (key == kcodes[3] || key == KeyHandler.keyCodes[3]) {
			list.index--;
			if (list.index >= 0) {
				canvas.repaint();
				return true;
			}
			// Moving left past the first tab likewise stays at 0 and reports the key as not
			// consumed.
			list.index = 0;
			return false;
		}
		
		return false;
	}
	
	public int getMinWidth(Element h)
	{
		return PageListRenderer.contentWidth;	
	}
	
	public int getMinHeight(Element h)
	{
		return ListSettings.itemHeight;
	}

	public int getPreferredWidth(Element h)
	{
		return PageListRenderer.contentWidth;
	}

	
	public int getItemHeight(Element h)
	{
		return ListSettings.itemHeight;
	}
	
	public int getLeftInset(Element h)
	{
		return 0;
	}

	public int getTopInset(Element h)
	{
		return 0;
	}
	
	public void onShow(Element h,int d)
	{
	}
	public void onHide(Element h,int d)
	{
	}
	public void onResize(Element h,int w,int hh)
	{
		
	}


	public boolean onPointerPressed(Element h, int x, int y,MainCanvas canvas,int mode) {
		Panel list=(Panel)h;
		
		countVisibleTabs(canvas.page,canvas);
		int itemHeight=ListSettings.itemHeight;
		
		int softKeyDiff=canvas.scrollOffset;
		if(softKeyDiff<0) itemHeight+=softKeyDiff;

		
		// Taps are ignored when the row has shrunk below 10 px, since paint then draws nothing, or
		// when they land below the row.
		if(itemHeight<10 || y>itemHeight+list.originY) return false;
	  
		int posX=list.originX+3;
		int invisCount=0;
	    // Walks tabs left to right from list.width+3, with 2 px gaps, using the widths from the
	    // last paint.
	    for(int i=0;i<this.paintedWidths.length;i++)
	    {
	      if(!this.visibleFlags[i]) { invisCount++;continue;}
	      
	      if(x>=posX && x<=posX+paintedWidths[i])
	      {
	        // select item
	        list.index=i-invisCount;
	        list.selected=true;
	        // A hit focuses the tab and then runs it through the same select-key path as the
	        // keyboard.
	        this.onKeyPressed(h, KeyHandler.keyCodes[0],canvas);
	        return true;
	      }
	      posX+=paintedWidths[i]+2;
	    }
	   
		
		return false;
	}


	public void reset(Element h,MainCanvas canvas) {
		// Reached through onDetach; leaves the shared panel on its first tab without focus.
		Panel list=(Panel)h;
		list.index=0;
		list.selected=false;	
	}
	
	// ElementRenderer names
	public int getTypeId() { return getKind(); }
	protected void drawFrame(Element h, Graphics g, int x, int y) { paintOverlay(h, g, x, y); }
	public boolean onKey(Element h, int key,MainCanvas canvas) { return onKeyPressed(h, key, canvas); }
	public int getRight(Element h) { return getMinWidth(h); }
	public int getBottom(Element h) { return getMinHeight(h); }
	public int getWidth(Element h) { return getPreferredWidth(h); }
	public int getHeight(Element h) { return getItemHeight(h); }
	public int getLeft(Element h) { return getLeftInset(h); }
	public int getTop(Element h) { return getTopInset(h); }
	/**
	 * setHeight, setTop and setRight forward to the empty onShow, onHide and onResize, so they
	 * change nothing.
	 */
	public void setHeight(Element h,int d) { onShow(h, d); }
	public void setTop(Element h,int d) { onHide(h, d); }
	public void setRight(Element h,int w,int hh) { onResize(h, w, hh); }
	public boolean onPointerEvent(Element h, int x, int y,MainCanvas canvas,int mode) { return onPointerPressed(h, x, y, canvas, mode); }
	public void onDetach(Element h,MainCanvas canvas) { reset(h, canvas); }

}
