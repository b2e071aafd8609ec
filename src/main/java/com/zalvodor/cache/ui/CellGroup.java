/*
 * Holds a two-dimensional grid of cell elements for a ShuffledGroupRenderer, which is passed to
 * Sized as owner and returned by getOwner by casting owner back.
 */
package com.zalvodor.cache.ui;

import com.zalvodor.elements.Element;
import com.zalvodor.elements.Sized;
import com.zalvodor.formcontrols.ShuffledGroupRenderer;

/**
 * Group of cells owned by a ShuffledGroupRenderer
 */
public class CellGroup extends Sized{

	public Element[][] children;
	public int focusIndex=0;
	public int[] order;
	public int[] groupHeights;
	
	public CellGroup(int sizes[],Element[][] cells, ShuffledGroupRenderer owner){
		super(sizes, true, owner);
		this.children=cells;
	}
	public ShuffledGroupRenderer getOwner(){
		return ((ShuffledGroupRenderer)owner);
	}

	

}
