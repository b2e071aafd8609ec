/*
 * Holds the per-panel state CacheView reads and changes: icons, row limits, texts, the latest
 * group counts, the selected row and the expanded and showAll flags.
 */
package com.zalvodor.cache.ui;

import com.zalvodor.elements.Sized;
import com.zalvodor.m.util.Resources;

import javax.microedition.lcdui.Image;

public class PageItem extends Sized
{
	public Image pageImage,prevIcon,nextIcon,lockIcon;
	public int limit2=30,limit3=50,limit4=90,limit5=150;
	public boolean isBasic=true;
	public boolean showAll=false;
	public String nameText, descText;
	public long lastRefreshTime = 0L;
	public int selectedRow = 0;
	public int count1 = 0, count2 = 0, count3 = 0, count4 = 0, count5 = 0, count6 = 0;
	public int rowHeight = 0;
	public boolean expanded = false;
	public String extraText, footerText;
	
	public PageItem(int[] sizes,Image pageImage,int limit2,int limit3,int limit4,int limit5,boolean isBasic,String nameText,String descText,String extraText,String footerText,com.zalvodor.gui.render.RectHandler handler)
	{
		super(sizes,true,handler);
		this.pageImage=pageImage;
		this.limit2=limit2;
		this.limit3=limit3;
		this.limit4=limit4;
		this.limit5=limit5;
		this.isBasic=isBasic;
		this.nameText=nameText;
		this.descText=descText;
		// Row height is the taller of the page image and PageBuilder's font, so both fit in a row;
		// painting and hit-testing both step by it.
		this.rowHeight=pageImage.getHeight();
		this.extraText = extraText;
		this.footerText = footerText;
		if(PageBuilder.font.getHeight()>this.rowHeight) {
			rowHeight = PageBuilder.font.getHeight();
		}
		this.prevIcon=Resources.getImage(14);
		this.lockIcon=Resources.getImage(316);
		this.nextIcon=Resources.getImage(28);
	}
}
