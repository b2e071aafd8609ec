/*
 * Holds one grid cell's state. value identifies the cell, key groups cells whose numbers must
 * differ, number is the one shown, and CellRenderer sets conflict and maxNumber.
 */
package com.zalvodor.cache.ui;

import com.zalvodor.elements.Linked;
import com.zalvodor.elements.Sized;
import com.zalvodor.gui.render.Toggleable;

/** 
 * Holds grid cell state: displayed number and grouping key */
public class NumberCell extends Sized implements Linked {

	public String value;
	public String key;
	public int number;
	public boolean conflict=false;
	public int maxNumber=1;
	public boolean readOnly=false;
	public int groupIndex=-1;
	
	public NumberCell(int[] sizes, String value,String key,int number,boolean readOnly, int groupIndex, CellRenderer renderer) {
		// Read-only cells pass false as the second Sized argument.
		super(sizes, !readOnly ,renderer);
		
		this.value=value;
		this.key=key;
		this.number=number;
		this.groupIndex=groupIndex;
		this.readOnly=readOnly;
	}

	public Toggleable getLink(){
		return (Toggleable) owner;
	}
	
}
