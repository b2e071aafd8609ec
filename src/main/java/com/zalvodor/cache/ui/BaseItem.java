package com.zalvodor.cache.ui;

import javax.microedition.lcdui.Image;

import com.zalvodor.elements.Linked;
import com.zalvodor.elements.Sized;
import com.zalvodor.gui.render.Toggleable;

/** 
 * Foundation class for interactive cached elements */
abstract public class BaseItem extends Sized implements Linked{
	
	public boolean fixed=false;
	public boolean visible=true;
	public boolean highlighted=false;
	
	/** Current image */
	public Image image=null;
	
	public int regions[][][];
	
	/* tab index */
	public int tabIndex=-1;
	/* group index */
	public int groupId=-1;
	
	public String caption;
	public boolean dirty=false;
	public int state=0;
	public int[] offset=new int[]{0,0};
	public long lastTouched=0;
	public Image selectedImage=null;
	public int padding[]=new int[4];
	
	public int order=-1;
	
	/**
	 * flow is kept as fixed and resize as highlighted; the item is passed true for the second
	 * Sized argument unless it flows without resizing.
	 */
	public BaseItem(int sizes[],int regions[][][],String caption,int groupIndex,int tab, Image img,boolean visible,boolean flow,boolean resize, int order, GridWidget handler){
		super(sizes,!flow || resize ,handler);
		
		this.fixed=flow;
		this.highlighted=resize;
		this.visible=visible;
		this.image=img;
		this.regions=regions;
		this.caption=caption;
		this.tabIndex=tab;
		this.groupId=groupIndex;
		
		this.order=order;
	}
	
	public Toggleable getLink(){
		return (Toggleable) owner;
	}
	
	
}
