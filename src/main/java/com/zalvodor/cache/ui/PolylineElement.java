/*
 * Stores, restores and draws a set of marked grid cells on top of the grid drawn by the
 * superclass. The cells are kept in cellOffsets as column-row pairs. initSelection toggles the
 * cell under the cursor, paint crosses each marked cell out, and the string form "c,r|c,r" carries
 * the cells to and from the page's stored values in onAttach and onDetach. serialize appends the
 * cells after the base fields, and deserialize reads the same order back to rebuild the item and
 * its image.
 */
package com.zalvodor.cache.ui;

import com.zalvodor.app.AppState;
import com.zalvodor.m.layout.ImageTags;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.Linked;
import com.zalvodor.core.tags.image.ItemUtils;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.m.util.Resources;
import com.zalvodor.media.util.RmsConverter;
import com.zalvodor.media.util.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 
 * A grid element that draws a red cross over each grid cell listed in cellOffsets.
 * 
 * */

public class PolylineElement extends GridWidget
{
    /**
     * Type id returned by getTypeId.
     */
    public static int typeId = 302;


	public void paint(Element e, Graphics g, int xOffset, int yOffset, MainCanvas display)
	{
		
		  OffsetItem item = (OffsetItem)e;
		  
		  int[] sizes = item.sizes;
		  int[][][] regions=item.regions;
		  int[][] cellOffsets=item.cellOffsets;
		  
		  // The grid is drawn first so the crosses land on top of it.
		  super.paint(e,g,xOffset,yOffset,display); 
		  
		// scrollX shifts the drawing horizontally.
		int x=0+xOffset+item.scrollX;
		
		// regions holds corner points indexed by row, then column, so a cell at column c and row r
		// spans corner [r][c] to corner [r+1][c+1]. sizes[0] and sizes[1] shift every point.
		for (int n = 0; n < cellOffsets.length; n++)
		{
			//NOTE: implies that the points in cellOffsets are of grid type and not coords
			
			g.setColor(255,0,0);
			
			// Each diagonal is drawn twice: the falling one at x offsets +1 and 0, the rising one
			// at -1 and 0. This makes both strokes two pixels wide.
			g.drawLine(sizes[0]+1+x+regions[cellOffsets[n][1]][cellOffsets[n][0]][0], 
					sizes[1]+yOffset+regions[cellOffsets[n][1]][cellOffsets[n][0]][1],
					sizes[0]+x+1+regions[cellOffsets[n][1]+1][cellOffsets[n][0]+1][0], 
					sizes[1]+yOffset+regions[cellOffsets[n][1]+1][cellOffsets[n][0]+1][1]);
			
			g.drawLine(sizes[0]-1+x+regions[cellOffsets[n][1]][cellOffsets[n][0]][0], 
					sizes[1]+yOffset+regions[cellOffsets[n][1]+1][cellOffsets[n][0]+1][1],
					sizes[0]-1+x+regions[cellOffsets[n][1]+1][cellOffsets[n][0]+1][0], 
					sizes[1]+yOffset+regions[cellOffsets[n][1]][cellOffsets[n][0]][1]);
			
			g.drawLine(sizes[0]+x+regions[cellOffsets[n][1]][cellOffsets[n][0]][0], 
					sizes[1]+yOffset+regions[cellOffsets[n][1]][cellOffsets[n][0]][1],
					sizes[0]+x+regions[cellOffsets[n][1]+1][cellOffsets[n][0]+1][0], 
					sizes[1]+yOffset+regions[cellOffsets[n][1]+1][cellOffsets[n][0]+1][1]);
			
			g.drawLine(sizes[0]+x+regions[cellOffsets[n][1]][cellOffsets[n][0]][0], 
					sizes[1]+yOffset+regions[cellOffsets[n][1]+1][cellOffsets[n][0]+1][1],
					sizes[0]+x+regions[cellOffsets[n][1]+1][cellOffsets[n][0]+1][0], 
					sizes[1]+yOffset+regions[cellOffsets[n][1]][cellOffsets[n][0]][1]);
			// The colour goes back to black after each cell, so later drawing does not inherit
			// red.
			g.setGrayScale(0);
		}
		   
	}
	
	
	public Element deserialize(byte[] data, Page page)
	{
		ByteArrayInputStream in = new ByteArrayInputStream(data);
        DataInputStream din = new DataInputStream(in);
		
        int[] sizes=RmsConverter.readIntArray(din);
        int imageId=RmsConverter.readInt(din);
        
        int imageBlobIndex =	RmsConverter.readInt(din);
        boolean fixed=RmsConverter.readBoolean(din);
        boolean gridVisible=RmsConverter.readBoolean(din);
        boolean scrollable=RmsConverter.readBoolean(din);
        
        String caption =RmsConverter.readString(din);
        
        byte[] buf=RmsConverter.readByteArray(din);
        int[][][] regions=GridBuilder.fromBytes(buf);
        
        int order = RmsConverter.readInt(din);
        
        // cellOffsets comes last in the record, matching serialize, which writes it after the
        // fields written by serializeBase.
        int[][] cellOffsets = RmsConverter.readIntMatrix(din);

        Image img=null;
        
        // A negative blob index with a non-negative image id uses a bundled image. A non-negative
        // blob index reads the image from the given page, or from the main form's page if the blob
        // is missing there. With both negative the image stays null.
        if (imageBlobIndex<0 && imageId>=0)
            img=Resources.getImage(imageId);
        else
            if (imageBlobIndex>=0)
            {
                byte[] content = page.getBlob(imageBlobIndex);
                if (content==null)
                {
                    MainCanvas canvas = AppState.instance.mainForm;
                    Page currentPage = canvas.page;
                    content=currentPage.getBlob(imageBlobIndex);
                }
                
                img=ImageTags.createImageOrFallback(content,2);
            }
        
        OffsetItem ebox = new OffsetItem(sizes,regions,caption,imageId,imageBlobIndex,img,gridVisible,fixed,scrollable,order,this);

        ebox.endIcon=Resources.getImage(14);
        
        // The end icon area is sized to the icon and sits two paddings in from the left edge and
        // one padding above the bottom.
        ebox.endField[0]=getLeft(ebox)+2*padding;
        ebox.endField[1]=getBottom(ebox)-padding-ebox.endIcon.getHeight();
        ebox.endField[2]=ebox.endIcon.getWidth();
        ebox.endField[3]=ebox.endIcon.getHeight();
        
        ebox.cellOffsets=cellOffsets;
        
        return ebox;
	}
	
	public byte[] serialize(Element e)
	{
		 OffsetItem gbox = (OffsetItem)e;
		 
         // DataOutputStream writes straight through to out without buffering, so toByteArray
         // already holds the matrix without a flush.
         ByteArrayOutputStream out = super.serializeBase(e);
         DataOutputStream dout = new DataOutputStream(out);

         RmsConverter.writeIntMatrix(gbox.cellOffsets,dout);
	        
         return out.toByteArray();
	}
	
	/**
	 * No duplicate check is made, so a cell added twice is listed twice in the string form.
	 */
	public void addPoint(OffsetItem gbox,int x, int y)
	{
		//NOTE: tracks x and y as grid type and not coords!
		int[] cell = {x,y};
		gbox.cellOffsets=TextUtil.appendIntArray(gbox.cellOffsets,cell);
		
	}
	
	  /**
	   * Toggles the cell under the cursor: the first matching entry is removed, and if there is
	   * none the cell is appended.
	   */
	  protected void initSelection(BaseItem e, MainCanvas display)
	    {
		  OffsetItem gbox = (OffsetItem)e;
		  int markedIndex=-1;
	    	for(int i=0; i<gbox.cellOffsets.length; i++){
	    		// cellOffsets stores column then row, while cursor holds row then column, hence
	    		// the swapped indices.
	    		if(gbox.cellOffsets[i][0]==gbox.cursor[1] && gbox.cellOffsets[i][1]==gbox.cursor[0]){
	    			markedIndex=i;
	    			break;
	    		}
	    	}

	    	if(markedIndex>=0){
	    		gbox.cellOffsets=TextUtil.removeIntArrayAt(gbox.cellOffsets,markedIndex);
	    	}else{
	    		int[] cell = {gbox.cursor[1],gbox.cursor[0]};
	    		
	    		gbox.cellOffsets=TextUtil.appendIntArray(gbox.cellOffsets,cell);
	    	}
	    	
	    }
	
/**
 * Joins column,row pairs with '|', e.g. {{2,3},{0,1}} gives "2,3|0,1", and gives "" when there are
 * no cells; multiValued is not used.
 */
public String pointsToString(boolean multiValued,Linked e)
{
	OffsetItem box = (OffsetItem)e;
	
	String result="";
	String sep="";
	for(int n=0; n<box.cellOffsets.length; n++){
		result=result+sep+box.cellOffsets[n][0]+','+box.cellOffsets[n][1];
		sep="|";
	}
	
	return result;
}
public String getValue(boolean multiValued,Linked e){ return pointsToString(multiValued,e); }
public void setValue(Linked e,String points){ setPointsFromString(e,points); }

public int getTypeId()
{
	return typeId;
}

/** set pointlist */
public void setPointsFromString(Linked e, String points)
{
	// Strings under three characters, including the "" written for an empty grid, leave the
	// current cells untouched, since "c,r" needs at least three characters.
	if (points==null || points.length()<3)
		 return;

	OffsetItem gbox = (OffsetItem)e;
	
	String[] coords = TextUtil.splitString(points,'|');
	
	//reset grid
	gbox.cellOffsets=new int[coords.length][2];
	
	for(int n=0; n<coords.length; n++){
		gbox.cellOffsets[n] = TextUtil.splitInts(coords[n],',');
	}
		
}


public void onAttach(Element e, MainCanvas display)
{
	OffsetItem ebox = (OffsetItem)e;
	Page page = display.page;
	
	// Stored values are keyed by order and caption on the display's page.
	String value = ItemUtils.getStoredValue(ebox.order,ebox.caption,page);
	
	if (value!=null)
		setPointsFromString(ebox,value);
}

public void onDetach(Element e, MainCanvas display)
{
	OffsetItem ebox = (OffsetItem)e;
	Page page = display.page;
	
	// The cells are written back under the same key that onAttach reads.
	String value = pointsToString(true,ebox);
	
	if (value!=null)
	{
		ItemUtils.storeValue(ebox.order,ebox.caption,null,value,false,page);
	}
}


}
