/*
 * Draws, stores and drives NumberCell grid cells. A confirm key or any pointer event advances a
 * cell's number, wrapping past maxNumber to 1. It then scans the page for cells sharing the key
 * and flags equal numbers as conflicts, which are painted red. onAttach restores the stored number
 * and sets maxNumber, and onDetach stores the number back.
 */
package com.zalvodor.cache.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.zalvodor.elements.Element;
import com.zalvodor.elements.Linked;
import com.zalvodor.core.tags.image.ItemUtils;
import com.zalvodor.gui.render.RectHandler;
import com.zalvodor.gui.render.Toggleable;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.formcontrols.ShuffledGroupRenderer;
import com.zalvodor.core.tags.Page;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.media.util.RmsConverter;
import com.zalvodor.media.util.TextUtil;
import com.zalvodor.app.command.KeyHandler;

/** 
 * Number block grid: cycles values 1..max per block + body coloring */
public class CellRenderer extends RectHandler implements Toggleable {
	/**
	 * Compared with each page element's owner type id to pick out number cells.
	 */
	public static int TYPE_ID=303; 
	public static int TEXT_OFFSET_Y=2;
	
	public void paint(Element e, Graphics g, int offsetX,int offsetY,MainCanvas d) {
		NumberCell n = (NumberCell) e;
		Font restore=g.getFont();

		g.setColor(PageListRenderer.itemBorderColor);
		if(n.conflict)
			g.setColor(0xff, 0, 0);
		
		// sizes holds left, top, right and bottom, so a cell spanning 10 to 40 across is 30 wide.
		int x = n.sizes[0]+offsetX,y = n.sizes[1]+offsetY,w=n.sizes[2]-n.sizes[0],h=n.sizes[3]-n.sizes[1];		
		g.fillRect(x,y,w,h);
		g.setGrayScale(0);
		g.drawRect(x,y,w,h);
		if(n.readOnly)
			ItemUtils.fillDotGrid(g,x+2,y+2,  x+w,y+h+1, 3);
		
		//number
		g.setFont(TableBuilder.font);
		// The number is centred across the cell and hangs TEXT_OFFSET_Y pixels below its top edge.
		g.drawString(n.number+"", x+w/2, y+(TEXT_OFFSET_Y), Graphics.TOP | Graphics.HCENTER);
		g.setFont(restore);
	}

	public byte[] serialize(Element e) {
		NumberCell n = (NumberCell) e;
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		
		// deserialize reads these six fields in this same order, so the two methods must change
		// together.
		RmsConverter.writeIntArray(n.sizes, dos);
		RmsConverter.writeString(n.value, dos);
		RmsConverter.writeString(n.key, dos);
		RmsConverter.writeInt(n.number, dos);
		RmsConverter.writeInt(n.groupIndex, dos);
		RmsConverter.writeBoolean(n.readOnly, dos);
		
		return bos.toByteArray();
	}

	public Element deserialize(byte[] bytes, Page page) {
			ByteArrayInputStream b = new ByteArrayInputStream(bytes);
			DataInputStream d = new DataInputStream(b);
			

			int sizes[]=RmsConverter.readIntArray(d);
			String value=RmsConverter.readString(d);
			String key=RmsConverter.readString(d);
			int number=RmsConverter.readInt(d);
			int groupIndex=RmsConverter.readInt(d);
			boolean readOnly=RmsConverter.readBoolean(d);
			
			return new NumberCell(sizes,value,key,number,readOnly,groupIndex,this);
	}

	public int getTypeId() {
		return TYPE_ID;
	}

	public String getValueText(boolean storage, Linked l) {
		NumberCell cell = (NumberCell) l;
		return cell.value;
	}
	public String getNumberText(boolean storage, Linked l) {
		NumberCell cell = (NumberCell) l;
		return cell.number+"";
	}
	public void setNumberText(Linked l, String text) {
		NumberCell cell = (NumberCell) l;
		cell.number=TextUtil.parseIntOr(text, cell.number);
	}
	/**
	 * For the Toggleable pair, text maps to the cell's value string and value maps to its
	 * displayed number.
	 */
	public String getText(boolean storage, Linked l) { return getValueText(storage, l); }
	public String getValue(boolean storage, Linked l) { return getNumberText(storage, l); }
	public void setValue(Linked l, String text) { setNumberText(l, text); }
	public boolean onKey(Element e,int key,MainCanvas d) {
		// Only the first code of each key table counts; any other key returns false as unhandled.
		if(key==KeyCodes.codes[0] || key==KeyHandler.keyCodes[0]){
			highlightConflicts(e,d);
			return true;
		}
		return false;
	}
	public boolean onPointerEvent(Element e, int x, int y, MainCanvas d, int pointerEvent) {
	
		highlightConflicts(e, d);
		
		return true;
	}
	private void highlightConflicts(Element e,MainCanvas d) {
		
		NumberCell n = (NumberCell) e;
	
		n.conflict=false;
		
		// With maxNumber 4, number 4 becomes 5 and wraps to 1.
		n.number++;
		if(n.number>n.maxNumber)
			n.number=1;
		// With maxNumber 0, as onAttach leaves a keyless cell, a non-negative number has just been
		// reset to 1 and no scan runs.
		if(n.maxNumber<1){ d.repaint(); return; }
		
		//check all other fields
		int found[]=new int[n.maxNumber],indexes[]=new int[n.maxNumber];
		int count=1;
		for(int i=0;i<found.length;i++)found[i]=0;
		found[0]=n.number;
		indexes[0]=-1;
		
		if(n.key.length()>0){
			
			for(int i=0;i<d.page.elements.length;i++){
				if(d.page.elements[i]!=null){
					if(d.page.elements[i].owner.getTypeId()==TYPE_ID){//we have to directly access the array of elements				
						NumberCell other = (NumberCell) d.page.elements[i]; 
						// A cell with the same key and a different value holds a number that must
						// differ; a cell with an equal value is skipped.
						if(other.key.compareTo(n.key)==0 && other.value.compareTo(n.value)!=0){
							
							//unique
							indexes[count]=i;
							
							if(other.number>0){
								int index=TextUtil.indexOfInt(found,other.number);							
								
								//collision
								if(index>=0){
									// Slot 0 means a clash with this cell; any other slot leads
									// through indexes to the earlier cell. Example: if found holds
									// 1 and 3, a cell showing 3 matches slot 1, and both cells are
									// flagged.
									if(index==0)
										n.conflict=true;
									else
										((NumberCell) d.page.elements[indexes[index]]).conflict=true;
									
									other.conflict=true;
								}
								else{
									other.conflict=false;
								}
							}
							
							found[count]=other.number;
							count++;
						}
					} else if(d.page.elements[i].owner.getTypeId()==ShuffledGroupRenderer.typeId){//we have to directly access the array of elements
						CellGroup group = (CellGroup) d.page.elements[i];
						ShuffledGroupRenderer r = (ShuffledGroupRenderer) group.owner; 
						for(int j=0;j<r.getGroupCount(group);j++){
							Linked a=r.getItemAt(group,null,j);
							if(a.getLink().getTypeId()==TYPE_ID){
								
								NumberCell other = (NumberCell) a;
								if(other.key.compareTo(n.key)==0 && other.value.compareTo(n.value)!=0){
									
									//unique										
									indexes[count]=j;
									
									if(other.number>0){
										int index=TextUtil.indexOfInt(found,other.number);
										
										//collision
										if(index>=0){
											if(index==0)
												n.conflict=true;
											else
												((NumberCell) r.getItemAt(group,null,indexes[index])).conflict=true;
											
											other.conflict=true;
										}
										else{
											other.conflict=false;
										}
									}
									
									found[count]=other.number;
									count++;
								}
							}
						}
						// The scan ends after the first group element, so later elements go
						// unchecked.
						break;
						
					}
				}
			}
		}
		
		//repaint
		d.repaint();
		
	}
	public void onAttach(Element e,MainCanvas d) {
		NumberCell n = (NumberCell) e;
		
		//set stored value
		String v=ItemUtils.getStoredValue(n.groupIndex, n.value, d.page);
		if(v!=null)
			setNumberText(n,v);
			
		
		//init max numbers
		n.maxNumber=0;
		
		// Each number cell on the page adds one, whatever its key, until a group element is
		// reached. At that point maxNumber becomes that group's item count and the method returns.
		if(n.key.length()>0){
			
			for(int i=0;i<d.page.elements.length;i++){
				if(d.page.elements[i]!=null && d.page.elements[i].owner.getTypeId()==TYPE_ID){//we have to directly access the array of elements				
					n.maxNumber++;
				} else  if(d.page.elements[i]!=null && d.page.elements[i].owner.getTypeId()==ShuffledGroupRenderer.typeId){//we have to directly access the array of elements
					ShuffledGroupRenderer r = (ShuffledGroupRenderer) d.page.elements[i].owner; 
					n.maxNumber=r.getGroupCount(d.page.elements[i]);
					return;
				}
			}
		}
	}
	public void onDetach(Element e, MainCanvas d) {
		NumberCell n = (NumberCell) e;
		// The number is stored under the same groupIndex and value that onAttach reads.
		String t=getNumberText(true, n);
		if(t!=null){
			ItemUtils.storeValue(n.groupIndex, n.value,null, t, false, d.page);	
		}
	}
}
