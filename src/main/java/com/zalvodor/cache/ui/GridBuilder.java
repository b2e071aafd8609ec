package com.zalvodor.cache.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import com.zalvodor.m.layout.Flow;
import com.zalvodor.m.layout.ImageTags;
import com.zalvodor.core.tags.Page;
import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.media.util.ImageLoader;
import com.zalvodor.media.util.Params;
import com.zalvodor.core.util.IntHolder;
import com.zalvodor.media.util.TextUtil;

public class GridBuilder {
	public static com.zalvodor.elements.Element create(Params params, Flow flow,Page p)
	{
		return create(params, flow,p,true);
	}
	
	/**
	 * Takes the cell named by the last "g" key and adds it as a point on the last slot in the
	 * flow; always returns null.
	 */
	public static com.zalvodor.elements.Element runGridCommand(Params params, Flow flow,Page p)
	{
		String gridString=null;
		for(int i=0;i<params.keys.length;i++)
		{
			if (params.keys[i].charAt(0) == 'g')
			{
				gridString = params.values[i];
			}
		}
		
		if (gridString != null)
		{
			String[] grid = TextUtil.splitString(gridString, ',');
			if (grid.length > 1)
			{
				int xSize =TextUtil.parseIntOr(grid[0], -1);
				int ySize = TextUtil.parseIntOr(grid[1], -1);
				// Negative or unparsable coordinates are ignored.
				if (xSize<0 || ySize < 0)
				{
					
				}
				else
				{
					int index = QuestionFactory.findLastSlot(flow);
					if (index < 0)
						return null;
					OffsetItem item = (OffsetItem) flow.items[index];;
					// The cell must lie inside the slot's regions, which hold one more row and
					// column than cells.
					if (item.regions.length <= ySize || item.regions[0].length <= xSize)
						return null;
					PolylineElement ph = (PolylineElement) item.owner;
					
					ph.addPoint(item,xSize,ySize);
					
				}
			}
		}
	
		return null;
	}
	
	/**
	 * Reads the parameters, loads the image and builds an OffsetItem; returns null when no label
	 * key was given.
	 */
	public static com.zalvodor.elements.Element create(Params params, Flow flow,Page p,boolean o)
	{
		String label = null;
		String gridString = "3,3";
		String imageType="l";
		int xSize = 3;
		int ySize = 3;
		String imageString=null;
		int imageId,altId;
		boolean isFixed=false;
		boolean isVisible = true;
		int selectId=-1;
		int altImgId = -1;
		
		//read the parameters
		for(int i=0;i<params.keys.length;i++)
		{
			String key = params.keys[i];
			char key1 = key.charAt(0);
			char key2 = '0';
			if (key.length() > 1)
				key2 = key.charAt(1);
			if (key1=='g')
			{
				gridString = params.values[i];
			}
			
			else if ( key1=='i' && key.length()==2 && key2=='t' || params.keys[i].compareTo("imagetype")==0)
			{
				imageType=params.values[i];
			}
			else if (key1=='i' && key.length()==2 && key2=='m' || params.keys[i].compareTo("image")==0)
			{
				imageString=params.values[i];
			}
			else if (key1=='d')
			{
				isFixed = TextUtil.isTrueString(params.values[i]);
			}
			else if (key1 == 's' && key2 == 'y')
			{
				selectId = TextUtil.parseIntOr(params.values[i],-1);
			}
			else if (key1 == 's')
			{
				isVisible = TextUtil.isTrueString(params.values[i]);
			}
			else if (key1 == 'c' && key2 == 'a')
			{
				altImgId = TextUtil.parseIntOr(params.values[i],-1);
			}
			else if (key1 == 'i')
			{
				label = params.values[i];
			}
		}
		String[] grid = TextUtil.splitString(gridString, ',');
		// A grid string with no comma sets only the columns; the rows keep their default.
		xSize=TextUtil.parseIntOr(grid[0], xSize);
		if (grid.length > 1)
		ySize=TextUtil.parseIntOr(grid[1], ySize);
		
		if (label == null)
			return null;
		
		IntHolder id = new IntHolder(selectId);
		IntHolder altdId = new IntHolder(altImgId);
		Image img=null;
		
		
		if (altImgId >= 0)
		{
			// The alternate id wins over the select id; the loaded image is only replaced by
			// imageString when both give none.
			img = ImageTags.createImageOrFallback(p.loadPage(altdId.value, flow.task),2);
		}
		else if (selectId >= 0)
		{
			img = ImageLoader.loadById(selectId);
		}
		
		if (img == null &&  imageString != null)
		{
			img = ImageTags.loadImage(imageString,imageType.charAt(0), imageType, p, flow, id,altdId,0);
		}
		
		// Without an image the grid takes the flow width minus 5, at most 200 pixels square.
		int[] imgSize = {flow.width - 5,flow.width - 5};
		if (imgSize[0] > 200)
		{
			imgSize[1] = imgSize[0] = 200;
		}
		
		
	
		
		imageId = id.value;
		altId = altdId.value;
		
		//take the image size, without an image no ids are kept
		if (img != null)
		{
			imgSize[0] = img.getWidth();
			imgSize[1] = img.getHeight();
		}
		else
		{
			imageId = altId = -1;
		}
		
		boolean floatingLeft = false;
		
		
		// compute image rectangle
		int labelHeighth = ImageLoader.loadById(14).getHeight();
		// The rectangle holds the image, one label line and padding above and below.
		int[] bounds = ImageTags.layoutImageRect(imgSize[0], imgSize[1]+labelHeighth+GridWidget.padding*2, flow);
		
		//the image is wider than its rectangle
		if (bounds[2]-bounds[0]-imgSize[0] < 0)
		{
			floatingLeft = true;
		}
		
		
		
		int[][][] sizes = buildCellBounds(imgSize[0]+ImageTags.imageSpacing, imgSize[1], xSize, ySize);
		// Both branches build the same item, so o has no effect.
		if (o == true)
		{
			OffsetItem off = new OffsetItem(bounds, sizes, label, imageId, altId,img,isVisible,isFixed,floatingLeft,flow.lineStart,(PolylineElement)PageLoader.findHandler(PolylineElement.typeId));
			return off;
		}
		else
		{
			OffsetItem off = new OffsetItem(bounds, sizes, label, imageId, altId,img,isVisible,isFixed,floatingLeft,flow.lineStart,(PolylineElement)PageLoader.findHandler(PolylineElement.typeId));
			return off;
			
		}
	}
	
	
	
	
	//grid line points as [row][column][x,y]
	public static int[][][] buildCellBounds(int sizeX, int sizeY,int xSize,int ySize)
	{
		// Returns (ySize+1) rows of (xSize+1) points, the grid line corners of an xSize by ySize
		// grid.
		int[][][] result = new int[ySize+1][][];
		int currentX = 0, currentY=0;
		// Cell sizes are scaled by 100 so the integer division keeps two extra digits; sizeX=100,
		// xSize=3 gives 3333, so each step adds 33.
		int cellSizeX = sizeX*100/xSize;
		int cellSizeY = sizeY*100/ySize;
		for(int y=0; y < ySize+1; y++)
		{
			result[y] = new int[xSize+1][];
			for(int x=0; x < xSize+1; x++)
			{
				result[y][x] = new int[2];
				result[y][x][0] = currentX;
				result[y][x][1] = currentY;
				currentX += (cellSizeX/100);
				
			}
			// The last column is pinned to sizeX so rounding never leaves a gap at the right edge;
			// with 100 and 3 the x values are 0,33,66,100.
			result[y][result[y].length-1][0] = sizeX;
			currentY += (cellSizeY/100);
			// The row after the last cell row is pinned to sizeY for the same reason; a zero xSize
			// or ySize throws on the division above.
			if (y==ySize-1)
				currentY = sizeY;
			currentX = 0;
			
		}
		
		return result;
	}
	
	
	

		public static byte[] toBytes(int[][][] sizes)
		{
			byte[] res = null;
			
			// A null grid is written as a single zero count.
			if (sizes == null)
				sizes = new int[0][0][0];
			
			
			try
			{
			   ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
			   DataOutputStream d2 = new DataOutputStream(baos2);

			   // Layout: an int count per level, then the ints, so fromBytes can rebuild the
			   // ragged arrays in the same order.
			   d2.writeInt(sizes.length);
			   for (int i=0;i<sizes.length;i++)
			   {
			   	d2.writeInt(sizes[i].length);
			   	int[][] s2 = sizes[i];
			   	for(int j=0;j<s2.length;j++)
			   	{
			   		d2.writeInt(s2[j].length);
			   		int[] s3 = s2[j];
			   		for(int c=0;c<s3.length;c++)
			   		{
			   			d2.writeInt(s3[c]);
			   		}
			   	}
			   }

				res =  baos2.toByteArray();
			}
			catch(Exception ex)
			{
			   // On failure null is returned, not an empty array.
			   TextUtil.logError(ex, "RMS: couldn't convert int[][][] to byte[]");
			}

			return res;
		}
		
		public static int[][][] fromBytes(byte[] sizeStream)
		{
			// Returned as is if the stream is null, short or broken; a partial read leaves the
			// later entries unfilled.
			int[][][] sizes = new int[0][0][0];
			
			
			try
			{
			   ByteArrayInputStream baos2 = new ByteArrayInputStream(sizeStream);
			   DataInputStream d2 = new DataInputStream(baos2);

			   sizes = new int[d2.readInt()][][];
			   for (int i=0;i<sizes.length;i++)
			   {
			   	sizes[i] = new int[d2.readInt()][];
			   	int[][]s2 = sizes[i];
			   	for(int j=0;j<s2.length;j++)
			   	{
			   		s2[j] = new int[d2.readInt()];
			   		int[]s3 = s2[j];
			   		for(int c=0;c<s3.length;c++)
			   		{
			   			s3[c] = d2.readInt();
			   		}
			   	}
			   }

			}
			catch(Exception ex)
			{
			   
			}

			return sizes;
		}	
}
