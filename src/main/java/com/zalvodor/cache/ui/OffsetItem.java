package com.zalvodor.cache.ui;

import javax.microedition.lcdui.Image;

/**
 * A grid item; cellOffsets starts empty, never null.
 */
public class OffsetItem extends BaseItem
{
	public int[][] cellOffsets = new int[0][];
	
	public OffsetItem(int[] sizes,int[][][] regions,String caption,int dropImgId,int dropAltId,Image image,boolean visible,boolean fixed,boolean fl,int order,PolylineElement gb)
	{
		super(sizes,regions,caption,dropImgId,dropAltId,image,visible,fixed,fl,order,gb);
	}
}
