package com.zalvodor.cache.ui;

import com.zalvodor.elements.Element;
import com.zalvodor.elements.Sized;

/**
 * Group of cells owned by a TreeContainer
 */
public class CellGroup extends Sized{

	public Element[][] cells;
	public int currentIndex=0;
	public int[] rowIndexes;
	public int[] colIndexes;
	
	public CellGroup(int sizes[],Element[][] cells, TreeContainer owner){
		super(sizes, true, owner);
		this.cells=cells;
	}
	public TreeContainer getOwner(){
		return ((TreeContainer)owner);
	}

	

}
