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

/**
 * Renders a grid over an image and moves a cell cursor with keys or touch; subclasses decide what
 * a confirmed cell does.
 */
public abstract class GridWidget extends RectHandler implements Toggleable
{
	public static int padding = 2;
	
	
	
	public GridWidget()
	{
		
	}
	
	public void paint(Element elem,Graphics g,int xOff,int yOff,MainCanvas d)
	{
		BaseItem it= (BaseItem)elem;
		// it.state is the horizontal scroll of the image, added to every x.
		int stateX = (xOff+it.state);
		
		int[] s = it.sizes;
		int[][][] offsets = it.regions;
		
		Image img = it.image;
		if (img == null)
			g.drawRect(stateX+s[0],yOff+s[1],s[2]-s[0],s[3]-s[1]);
		else
		{
			g.drawImage(img, stateX+s[0], yOff+s[1],20);
			if (it.highlighted)
			{
				g.setGrayScale(255);
				// Fills the sides beside the image while it is scrolled in highlight mode.
				g.fillRect(getRight(elem),getTop(it)+yOff,10,img.getHeight());
				
				g.fillRect(0,getTop(it)+yOff,getLeft(it)+stateX,img.getHeight());
				
				g.setGrayScale(0);
			}
		}
		
		if (it.visible)
		{
			// Draws each row line from its first to its last point, then each column line from the
			// top row to the bottom row.
			for (int i=0;i<offsets.length;i++)
				g.drawLine(stateX+s[0]+offsets[i][0][0], yOff+s[1]+offsets[i][0][1], stateX+s[0]+offsets[i][offsets[i].length-1][0], yOff+s[1]+offsets[i][offsets[i].length-1][1]);
			for (int i=0;i<offsets[0].length;i++)
				g.drawLine(stateX+s[0]+offsets[0][i][0], yOff+s[1]+offsets[0][i][1], stateX+s[0]+offsets[offsets.length-1][i][0], yOff+s[1]+offsets[offsets.length-1][i][1]);
		}
		
		int[] pad = it.padding;
		int[] off = it.offset;
		if (it.fixed==false)
			g.drawImage(it.selectedImage, stateX+pad[0], yOff+pad[1],20);
		if (it.dirty)
		{
			g.setColor(0xFF0000);
			//mark it
			if (off[0] >= offsets.length-1)
			{
				g.drawRect(stateX+pad[0], yOff+pad[1],pad[2],pad[3]);
			}
			else
			{
				int x1 = stateX+s[0]+offsets[off[0]][off[1]][0];
				int y1 = yOff+s[1]+offsets[off[0]][off[1]][1];
				// Cell size is taken from the next corner down and right, so off[0] and off[1]
				// must stay below the last index.
				int sx = offsets[off[0]+1][off[1]+1][0]-offsets[off[0]][off[1]][0];
				int sy = offsets[off[0]+1][off[1]+1][1]-offsets[off[0]][off[1]][1];
				g.drawRect(x1,y1,sx, sy);
				g.drawRect(x1-1,y1-1,sx+2, sy+2);
			}
			g.setGrayScale(0);
		}
	}
	

	/**
	 * Field order here is the stored record format; reading must follow the same order.
	 */
	public ByteArrayOutputStream serialize2(Element elem)
	{
		BaseItem r = (BaseItem)elem;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(baos);
		RmsConverter.writeIntArray(r.sizes, d);
		
		RmsConverter.writeInt(r.groupId, d);
		RmsConverter.writeInt(r.tabIndex, d);
		RmsConverter.writeBoolean(r.fixed, d);	//fixed image
		
		RmsConverter.writeBoolean(r.visible, d);	//visible grid
		RmsConverter.writeBoolean(r.highlighted, d);
		RmsConverter.writeString(r.caption, d);

		
		RmsConverter. writeByteArray(GridBuilder.toBytes(r.regions), d);


		RmsConverter.writeInt(r.order, d);
		return baos;
	}
	
	protected abstract void initSelection(BaseItem it, MainCanvas d);
	
	
	public boolean onKey(Element elem,int key,MainCanvas d)
	{
		BaseItem it = (BaseItem)elem;
		int[][][] offsets = it.regions;
		int[] keyCodes = KeyCodes.keyCodes;
		//scroll the image or move the selection
		if (it.highlighted && it.selected && !it.dirty && key != keyCodes[0])
		{
			//horizontal ?
			if ( key == keyCodes[3] || key == keyCodes[4])
			{
				if (it.highlighted)
				{
					//scroll picture
					int imgWidth = it.image.getWidth()-d.getWidth();
					
					if (key == KeyCodes.keyCodes[4] || key == KeyHandler.keyCodes[4])
					{
						it.state-=10;
						// Scrolling stops 10 pixels past either edge of the image.
						if (it.state*-1 > imgWidth+10)
							it.state = (imgWidth+10)*-1;
					}
					else
					{
						it.state+=10;
						if (it.state > 10)
							it.state = 10;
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
					if (it.dirty)
					{
						int[] off = it.offset;
						// Confirming on the last row leaves selection mode without choosing a
						// cell.
						if (off[0] == offsets.length-1)	//no selection 
							it.dirty = false;
						else
						{
							initSelection(it, d);
						}
					}
					else
					{
						it.dirty = true;
					}
					d.repaint();
					return true;
				}
				//if selection mode -> move the cursor
				if (it.dirty && it.selected)
				{
					if (key == keyCodes[1])	//up
					{
						it.offset[0]--;
						if (it.offset[0] < 0)
							it.offset[0] = 0;
						d.repaint();
						if (it.sizes[1]+offsets[it.offset[0]][0][1]+it.originY < 0)
							d.mode+=KeyHandler.repeatStep;
						return true;
					}
					else if (key == keyCodes[2])	//down
					{
						it.offset[0]++;
						// Down may reach the last row, which stands for the padding area, so other
						// code treats it as no cell.
						if (it.offset[0] >= offsets.length)
							it.offset[0] = offsets.length-1;
						int yPos=0;
						if  (it.offset[0] < offsets.length-1)
							yPos = offsets[it.offset[0]+1][0][1];
						else
							yPos = it.padding[1]+it.padding[3];
						if (it.sizes[1]+yPos+it.originY > d.getHeight())
							d.mode-=KeyHandler.repeatStep;
						d.repaint();
						return true;
					}
					else if (key == keyCodes[3])	//left
					{
						// Left and right do nothing while the cursor is on the padding row.
						if (it.offset[0] >= offsets.length-1)
							return false;
						it.offset[1]--;
						if (it.offset[1] < 0)
							it.offset[1] = 0;
						if (it.sizes[0]+offsets[it.offset[0]][it.offset[1]][0]+it.state < 0)
							it.state+=10;
						d.repaint();
						return true;
					}
					else if (key == keyCodes[4])	//right
					{
						if (it.offset[0] >= offsets.length-1)
							return false;
						it.offset[1]++;
						// The column stays at most two below the point count, the last cell.
						if (it.offset[1] >= offsets[0].length-1)
							it.offset[1] = offsets[0].length-2;
						if (it.sizes[0]+offsets[it.offset[0]][it.offset[1]+1][0]+it.state > d.getWidth())
							it.state-=10;
						d.repaint();
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public boolean onPointerEvent(Element elem,int x,int y,MainCanvas d,int eventType)
	{
		BaseItem it = (BaseItem)elem;
		
		//find the touched cell, then toggle the selection mode
		int[] off = it.offset;
		int stateX = it.state;
		int stateY = it.originY;
		int[] pad = it.padding;
		int[][][] offsets = it.regions;
		
		int[] s = it.sizes;
		// Finds the row and column whose lines enclose the touch; touches on a line leave the old
		// value.
		for(int j=0;j<offsets.length-1;j++)
		{
			if (y > s[1]+offsets[j][0][1]+stateY && y < s[1]+offsets[j+1][0][1]+stateY)
			{
				off[0]=j;
				break;
			}
		}
		
		for(int j=0;j<offsets[0].length-1;j++)
		{
			if (x > s[0]+offsets[0][j][0]+stateX && x < s[0]+offsets[0][j+1][0]+stateX)
			{
				off[1]=j;
				break;
			}
		}
		x -= stateX;
		// A touch inside the padding area leaves selection mode.
		if (x > pad[0]&& x < pad[0]+pad[2] &&y >  stateY+pad[1] && y < stateY+pad[1]+pad[3])
		{
			it.dirty = false;
			d.repaint();
			return true;
		}
		if (it.dirty)
		{
			initSelection(it, d);
		}
		else
			it.dirty = true;
		
		
		d.repaint();
		return true;
		
		
	}
	
	
	
	
	protected void applyFocusColor(Element elem,Graphics g)
	{
		
		// Green marks an item in selection mode.
		if (((BaseItem)elem).dirty)
		{
			g.setColor(0,255,0);
		}
		else
			super.applyFocusColor(elem, g);
	}
	
	
	public String getLabel(boolean parent,Linked child)
	{
		return ((BaseItem)child).caption;
	}
	public String getText(boolean parent,Linked child){ return getLabel(parent,child); }
}
