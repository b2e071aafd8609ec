package com.zalvodor.cache.ui;

import javax.microedition.lcdui.Image;

import com.zalvodor.elements.Sized;

/**
 * A sized element holding an image and parallel labels and values; percent starts at 0.
 */
public class SelectItem extends Sized
{
	public SelectItem(int[] size,Image img,String[] labels,int[] values,ProgressItem progress)
	{
		super(size,false,progress);
		this.image = img;
		this.labels =labels;
		this.values = values;
	}
	
	public Image image;
	public int percent=0;
	public String text = null;
	public String[] labels;
	public int[] values;
	
}
