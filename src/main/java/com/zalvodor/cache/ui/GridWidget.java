/*
 * Paints and drives grid-over-image items (BaseItem): the image or a placeholder frame, grid
 * lines, the end icon and a red cursor. Keys either scroll a wide image or move the cursor, and
 * pointer events pick a cell directly. Both input paths share the item's cursor as [row, column],
 * its selecting flag, scrollX and regions. A cursor row equal to the last regions index stands for
 * the end field and not a cell. A first action enters selection mode, and a second action on a
 * cell calls the subclass's initSelection.
 */
package com.zalvodor.cache.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.Linked;
import com.zalvodor.gui.render.RectHandler;
import com.zalvodor.gui.render.Toggleable;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.app.command.KeyHandler;
import com.zalvodor.media.util.RmsConverter;

public abstract class GridWidget extends RectHandler implements Toggleable
{
	/**
	 * Shared by all grids; GridBuilder adds it twice to the requested layout height.
	 */
	public static int padding = 2;
	
	
	
	public GridWidget()
	{
		
	}
	
	/**
	 * s holds [left, top, right, bottom], as the placeholder frame's width s[2]-s[0] shows.
	 */
	public void paint(Element elem,Graphics g,int xOff,int yOff,MainCanvas d)
	{
		BaseItem it= (BaseItem)elem;
		// it.scrollX is the horizontal scroll of the image, added to every x.
		int stateX = (xOff+it.scrollX);
		
		int[] s = it.sizes;
		int[][][] offsets = it.regions;
		
		Image img = it.image;
		if (img == null)
			g.drawRect(stateX+s[0],yOff+s[1],s[2]-s[0],s[3]-s[1]);
		else
		{
			g.drawImage(img, stateX+s[0], yOff+s[1],Graphics.TOP | Graphics.LEFT);
			if (it.scrollable)
			{
				g.setGrayScale(255);
				// Fills the sides beside the image while it is scrollable.
				g.fillRect(getRight(elem),getTop(it)+yOff,10,img.getHeight());
				
				g.fillRect(0,getTop(it)+yOff,getLeft(it)+stateX,img.getHeight());
				
				g.setGrayScale(0);
			}
		}
		
		if (it.visible)
		{
			// Each row of corners gives one horizontal line from its first to its last point, and
			// each column gives one vertical line from the top row to the bottom row, so a 3 by 3
			// grid draws 4 of each.
			for (int i=0;i<offsets.length;i++)
				g.drawLine(stateX+s[0]+offsets[i][0][0], yOff+s[1]+offsets[i][0][1], stateX+s[0]+offsets[i][offsets[i].length-1][0], yOff+s[1]+offsets[i][offsets[i].length-1][1]);
			for (int i=0;i<offsets[0].length;i++)
				g.drawLine(stateX+s[0]+offsets[0][i][0], yOff+s[1]+offsets[0][i][1], stateX+s[0]+offsets[offsets.length-1][i][0], yOff+s[1]+offsets[offsets.length-1][i][1]);
		}
		
		int[] endField = it.endField;
		int[] cursor = it.cursor;
		// The end icon is drawn only for items that are not fixed.
		if (it.fixed==false)
			g.drawImage(it.endIcon, stateX+endField[0], yOff+endField[1],Graphics.TOP | Graphics.LEFT);
		if (it.selecting)
		{
			g.setColor(0xFF0000);
			//mark it
			if (cursor[0] >= offsets.length-1)
			{
				g.drawRect(stateX+endField[0], yOff+endField[1],endField[2],endField[3]);
			}
			else
			{
				int x1 = stateX+s[0]+offsets[cursor[0]][cursor[1]][0];
				int y1 = yOff+s[1]+offsets[cursor[0]][cursor[1]][1];
				// Cell size is taken from the next corner down and right, so cursor[0] and cursor[1]
				// must stay below the last index.
				int sx = offsets[cursor[0]+1][cursor[1]+1][0]-offsets[cursor[0]][cursor[1]][0];
				int sy = offsets[cursor[0]+1][cursor[1]+1][1]-offsets[cursor[0]][cursor[1]][1];
				g.drawRect(x1,y1,sx, sy);
				// A second frame one pixel further out gives a two-pixel border.
				g.drawRect(x1-1,y1-1,sx+2, sy+2);
			}
			g.setGrayScale(0);
		}
	}
	

	/**
	 * Writes the fields in a fixed order that any reader must follow, with regions nested as
	 * toBytes' bytes. Returns the underlying stream so more fields can be appended.
	 */
	public ByteArrayOutputStream serializeBase(Element elem)
	{
		BaseItem item = (BaseItem)elem;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(baos);
		RmsConverter.writeIntArray(item.sizes, d);
		
		RmsConverter.writeInt(item.imageId, d);
		RmsConverter.writeInt(item.imageBlobIndex, d);
		RmsConverter.writeBoolean(item.fixed, d);	//fixed image
		
		RmsConverter.writeBoolean(item.visible, d);	//visible grid
		RmsConverter.writeBoolean(item.scrollable, d);
		RmsConverter.writeString(item.caption, d);

		
		RmsConverter. writeByteArray(GridBuilder.toBytes(item.regions), d);


		RmsConverter.writeInt(item.order, d);
		return baos;
	}
	
	protected abstract void initSelection(BaseItem it, MainCanvas d);
	
	
	/**
	 * While the item is scrollable, selected and not selecting, left and right keys scroll the
	 * image. Otherwise the action key toggles selection mode, and arrow keys move the cursor while
	 * selecting. Returns true when the key is handled.
	 */
	public boolean onKey(Element elem,int key,MainCanvas d)
	{
		BaseItem it = (BaseItem)elem;
		int[][][] offsets = it.regions;
		int[] keyCodes = KeyCodes.codes;
		//scroll the image or move the selection
		if (it.scrollable && it.selected && !it.selecting && key != keyCodes[0])
		{
			//horizontal ?
			if ( key == keyCodes[3] || key == keyCodes[4])
			{
				if (it.scrollable)
				{
					//scroll picture
					int imgWidth = it.image.getWidth()-d.getWidth();
					
					// Right moves the image left in 10 pixel steps. With a 300 pixel image on a
					// 240 pixel screen, scrollX stops at -70; moving left, it stops at +10.
					if (key == KeyCodes.codes[4] || key == KeyHandler.keyCodes[4])
					{
						it.scrollX-=10;
						if (it.scrollX*-1 > imgWidth+10)
							it.scrollX = (imgWidth+10)*-1;
					}
					else
					{
						it.scrollX+=10;
						if (it.scrollX > 10)
							it.scrollX = 10;
					}
					
					d.repaint();
					return true;
				}
			}
		}
		else //elem selection + key moving
		{
			if (it.selected)
			{
				
				if (key == keyCodes[0])	//action start (select)
				{
					if (it.selecting)
					{
						int[] cursor = it.cursor;
						// On the end-field row, a second action leaves selection mode instead of
						// selecting a cell.
						if (cursor[0] == offsets.length-1)	//no selection 
							it.selecting = false;
						else
						{
							initSelection(it, d);
						}
					}
					else
					{
						it.selecting = true;
					}
					d.repaint();
					return true;
				}
				//if selection mode -> move the cursor
				if (it.selecting && it.selected)
				{
					if (key == keyCodes[1])	//up
					{
						it.cursor[0]--;
						if (it.cursor[0] < 0)
							it.cursor[0] = 0;
						d.repaint();
						// When the top of the cursor row goes above the screen, the page is
						// scrolled back by one repeat step.
						if (it.sizes[1]+offsets[it.cursor[0]][0][1]+it.originY < 0)
							d.scrollOffset+=KeyHandler.repeatStep;
						return true;
					}
					else if (key == keyCodes[2])	//down
					{
						it.cursor[0]++;
						// Down may reach the last row, which stands for the end field, so other
						// code treats it as no cell.
						if (it.cursor[0] >= offsets.length)
							it.cursor[0] = offsets.length-1;
						int yPos=0;
						// yPos is the bottom edge of the cursor row, or of the end field when the
						// cursor is on the last row.
						if  (it.cursor[0] < offsets.length-1)
							yPos = offsets[it.cursor[0]+1][0][1];
						else
							yPos = it.endField[1]+it.endField[3];
						if (it.sizes[1]+yPos+it.originY > d.getHeight())
							d.scrollOffset-=KeyHandler.repeatStep;
						d.repaint();
						return true;
					}
					else if (key == keyCodes[3])	//left
					{
						// Left and right do nothing while the cursor is on the end field row.
						if (it.cursor[0] >= offsets.length-1)
							return false;
						it.cursor[1]--;
						if (it.cursor[1] < 0)
							it.cursor[1] = 0;
						if (it.sizes[0]+offsets[it.cursor[0]][it.cursor[1]][0]+it.scrollX < 0)
							it.scrollX+=10;
						d.repaint();
						return true;
					}
					else if (key == keyCodes[4])	//right
					{
						if (it.cursor[0] >= offsets.length-1)
							return false;
						it.cursor[1]++;
						// The column is capped at the last cell (point count minus 2), because
						// painting reads the corner at cursor[1]+1.
						if (it.cursor[1] >= offsets[0].length-1)
							it.cursor[1] = offsets[0].length-2;
						if (it.sizes[0]+offsets[it.cursor[0]][it.cursor[1]+1][0]+it.scrollX > d.getWidth())
							it.scrollX-=10;
						d.repaint();
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Every event type is handled the same way. The row and column are picked only when the touch
	 * falls strictly between two grid lines; a touch on a line or outside the grid keeps the
	 * previous value. Always returns true.
	 */
	public boolean onPointerEvent(Element elem,int x,int y,MainCanvas d,int eventType)
	{
		BaseItem it = (BaseItem)elem;
		
		//find the touched cell, then toggle the selection mode
		int[] cursor = it.cursor;
		int stateX = it.scrollX;
		int stateY = it.originY;
		int[] endField = it.endField;
		int[][][] offsets = it.regions;
		
		int[] s = it.sizes;
		for(int j=0;j<offsets.length-1;j++)
		{
			if (y > s[1]+offsets[j][0][1]+stateY && y < s[1]+offsets[j+1][0][1]+stateY)
			{
				cursor[0]=j;
				break;
			}
		}
		
		for(int j=0;j<offsets[0].length-1;j++)
		{
			if (x > s[0]+offsets[0][j][0]+stateX && x < s[0]+offsets[0][j+1][0]+stateX)
			{
				cursor[1]=j;
				break;
			}
		}
		// x is made relative to the unscrolled image, while y is compared with originY added.
		x -= stateX;
		// A touch inside the end field leaves selection mode.
		if (x > endField[0]&& x < endField[0]+endField[2] &&y >  stateY+endField[1] && y < stateY+endField[1]+endField[3])
		{
			it.selecting = false;
			d.repaint();
			return true;
		}
		if (it.selecting)
		{
			initSelection(it, d);
		}
		else
			it.selecting = true;
		
		
		d.repaint();
		return true;
		
		
	}
	
	
	
	
	/**
	 * The focus colour is green while selecting; otherwise the parent's colour is used.
	 */
	protected void applyFocusColor(Element elem,Graphics g)
	{
		
		if (((BaseItem)elem).selecting)
		{
			g.setColor(0,255,0);
		}
		else
			super.applyFocusColor(elem, g);
	}
	
	
	/**
	 * getText returns this same caption.
	 */
	public String getLabel(boolean parent,Linked child)
	{
		return ((BaseItem)child).caption;
	}
	public String getText(boolean parent,Linked child){ return getLabel(parent,child); }
}
