/*
 * BaseItem subtype created by GridBuilder; it passes every argument to BaseItem and adds a
 * cellOffsets array that starts empty.
 */
package com.zalvodor.cache.ui;

import javax.microedition.lcdui.Image;

public class OffsetItem extends BaseItem
{
	public int[][] cellOffsets = new int[0][];
	
	public OffsetItem(int[] sizes,int[][][] regions,String caption,int imageId,int imageBlobIndex,Image image,boolean visible,boolean fixed,boolean scrollable,int order,PolylineElement handler)
	{
		super(sizes,regions,caption,imageId,imageBlobIndex,image,visible,fixed,scrollable,order,handler);
	}
}
