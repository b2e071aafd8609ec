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
	public boolean scrollable=false;
	
	/** Current image */
	public Image image=null;
	
	public int regions[][][];
	
	/* page blob index of the image */
	public int imageBlobIndex=-1;
	/* resource id of the image */
	public int imageId=-1;
	
	public String caption;
	public boolean selecting=false;
	public int scrollX=0;
	public int[] cursor=new int[]{0,0};
	public long lastTouched=0;
	public Image endIcon=null;
	public int endField[]=new int[4];
	
	public int order=-1;
	
	/**
	 * The item is passed true for the second Sized argument unless it is fixed and not
	 * scrollable.
	 */
	public BaseItem(int sizes[],int regions[][][],String caption,int imageId,int imageBlobIndex, Image img,boolean visible,boolean fixed,boolean scrollable, int order, GridWidget handler){
		super(sizes,!fixed || scrollable ,handler);
		
		this.fixed=fixed;
		this.scrollable=scrollable;
		this.visible=visible;
		this.image=img;
		this.regions=regions;
		this.caption=caption;
		this.imageBlobIndex=imageBlobIndex;
		this.imageId=imageId;
		
		this.order=order;
	}
	
	public Toggleable getLink(){
		return (Toggleable) owner;
	}
	
	
}
