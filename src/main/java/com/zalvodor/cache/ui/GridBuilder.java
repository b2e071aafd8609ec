/*
 * Builds grid-over-image elements from tag parameters, computes the grid's corner points and
 * converts those points to and from bytes. create reads its settings from the keys, resolves an
 * image (blob id, then resource id, then image string), lays out a rectangle, computes corners
 * with buildCellBounds and wraps everything in an OffsetItem handled by the PolylineElement
 * handler. runGridCommand finds the flow's last slot and passes a column,row pair to that item's
 * owner through addPoint. toBytes and fromBytes use the same length-prefixed int layout, so each
 * reads back what the other writes.
 */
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
import com.zalvodor.m.util.Resources;
import com.zalvodor.media.util.Params;
import com.zalvodor.core.util.IntHolder;
import com.zalvodor.media.util.TextUtil;

public class GridBuilder {
	/**
	 * Same as the four-argument create with o set to true.
	 */
	public static com.zalvodor.elements.Element create(Params params, Flow flow,Page p)
	{
		return create(params, flow,p,true);
	}
	
	/**
	 * Always returns null; its only effect is the addPoint call on the last slot. With "2,1" it
	 * checks that regions has more than 1 row and more than 2 points per row before adding the
	 * point.
	 */
	public static com.zalvodor.elements.Element runGridCommand(Params params, Flow flow,Page p)
	{
		String gridString=null;
		for(int i=0;i<params.keys.length;i++)
		{
			// The loop keeps going after a match, so the last key starting with 'g' wins.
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
				int column =TextUtil.parseIntOr(grid[0], -1);
				int row = TextUtil.parseIntOr(grid[1], -1);
				// Negative or unparsable values fall through to the null return without any
				// effect.
				if (column<0 || row < 0)
				{
					
				}
				else
				{
					int index = QuestionFactory.findLastSlot(flow);
					if (index < 0)
						return null;
					OffsetItem item = (OffsetItem) flow.items[index];
					// Regions hold rows+1 rows of columns+1 corner points, so on a 3 by 3 grid the
					// accepted row and column values are 0 to 3.
					if (item.regions.length <= row || item.regions[0].length <= column)
						return null;
					PolylineElement handler = (PolylineElement) item.owner;
					
					handler.addPoint(item,column,row);
					
				}
			}
		}
	
		return null;
	}
	
	/**
	 * The order of the key tests matters: 'g' grid, "it" or "imagetype" type, "im" or "image"
	 * source, 'd' fixed, "sy" resource id, any other 's' visibility, "ca" blob id, and any
	 * remaining 'i' key becomes the label. For example, "id" ends up as the label.
	 */
	public static com.zalvodor.elements.Element create(Params params, Flow flow,Page p,boolean o)
	{
		String label = null;
		String gridString = "3,3";
		String imageType="l";
		int columns = 3;
		int rows = 3;
		String imageString=null;
		int imageId,imageBlobIndex;
		boolean isFixed=false;
		boolean isVisible = true;
		int selectId=-1;
		int altImgId = -1;
		
		//read the parameters
		for(int i=0;i<params.keys.length;i++)
		{
			String key = params.keys[i];
			char key1 = key.charAt(0);
			// Single-letter keys get '0' here, so they fail every two-letter test; a lone "s" sets
			// visibility.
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
		columns=TextUtil.parseIntOr(grid[0], columns);
		if (grid.length > 1)
		rows=TextUtil.parseIntOr(grid[1], rows);
		
		// Without a label no element is built.
		if (label == null)
			return null;
		
		// The holders let loadImage report the resource and blob ids it resolves; they are read
		// back once loading is done.
		IntHolder resourceId = new IntHolder(selectId);
		IntHolder blobId = new IntHolder(altImgId);
		Image img=null;
		
		
		// A blob id takes precedence over a resource id, and the image string is tried only when
		// neither gave an image.
		if (altImgId >= 0)
		{
			img = ImageTags.createImageOrFallback(p.loadData(blobId.value, flow.task),2);
		}
		else if (selectId >= 0)
		{
			img = Resources.getImage(selectId);
		}
		
		if (img == null &&  imageString != null)
		{
			img = ImageTags.loadImage(imageString,imageType.charAt(0), imageType, p, flow, resourceId,blobId,0);
		}
		
		// Placeholder size when there is no image: a square of flow width minus 5, capped at 200,
		// so width 240 gives 200 and width 120 gives 115.
		int[] imgSize = {flow.width - 5,flow.width - 5};
		if (imgSize[0] > 200)
		{
			imgSize[1] = imgSize[0] = 200;
		}
		
		
	
		
		imageId = resourceId.value;
		imageBlobIndex = blobId.value;
		
		//take the image size, without an image no ids are kept
		if (img != null)
		{
			imgSize[0] = img.getWidth();
			imgSize[1] = img.getHeight();
		}
		else
		{
			imageId = imageBlobIndex = -1;
		}
		
		boolean floatingLeft = false;
		
		
		// compute image rectangle
		int labelHeight = Resources.getImage(14).getHeight();
		// The requested height adds a label line and padding on both sides, so a 100 pixel image
		// with padding 2 asks for 104 plus the label height.
		int[] bounds = ImageTags.layoutImageRect(imgSize[0], imgSize[1]+labelHeight+GridWidget.padding*2, flow);
		
		//the image is wider than its rectangle
		if (bounds[2]-bounds[0]-imgSize[0] < 0)
		{
			// This flag is passed as the item's scrollable argument, which enables horizontal
			// scrolling of the image in GridWidget.
			floatingLeft = true;
		}
		
		
		
		// Corner points span the image width plus the image spacing but only the image height.
		int[][][] regions = buildCellBounds(imgSize[0]+ImageTags.imageSpacing, imgSize[1], columns, rows);
		if (o == true)
		{
			// flow.scope goes into the item's order field.
			return new OffsetItem(bounds, regions, label, imageId, imageBlobIndex,img,isVisible,isFixed,floatingLeft,flow.scope,(PolylineElement)PageLoader.findHandler(PolylineElement.typeId));
		}
		else
		{
			return new OffsetItem(bounds, regions, label, imageId, imageBlobIndex,img,isVisible,isFixed,floatingLeft,flow.scope,(PolylineElement)PageLoader.findHandler(PolylineElement.typeId));
			
		}
	}
	
	
	
	
	//grid line points as [row][column][x,y]
	public static int[][][] buildCellBounds(int width, int height,int columns,int rows)
	{
		// Returns (rows+1) rows of (columns+1) points, the grid line corners of a columns by rows
		// grid.
		int[][][] result = new int[rows+1][][];
		int currentX = 0, currentY=0;
		// Cell sizes are scaled by 100 so the integer division keeps two extra digits; width=100,
		// columns=3 gives 3333, so each step adds 33.
		int cellSizeX = width*100/columns;
		int cellSizeY = height*100/rows;
		for(int y=0; y < rows+1; y++)
		{
			result[y] = new int[columns+1][];
			for(int x=0; x < columns+1; x++)
			{
				result[y][x] = new int[2];
				result[y][x][0] = currentX;
				result[y][x][1] = currentY;
				currentX += (cellSizeX/100);
				
			}
			// The last column is pinned to width so rounding never leaves a gap at the right edge;
			// with 100 and 3 the x values are 0,33,66,100.
			result[y][result[y].length-1][0] = width;
			currentY += (cellSizeY/100);
			// The row after the last cell row is pinned to height for the same reason; zero columns
			// or rows throw on the division above.
			if (y==rows-1)
				currentY = height;
			currentX = 0;
			
		}
		
		return result;
	}
	
	
	

		/**
		 * Layout: the row count, then for each row its point count, then for each point its
		 * coordinate count followed by the coordinates. A 1 by 1 grid (2 rows of 2 points) takes 1
		 * + 2 × (1 + 2 × 3) = 15 ints, or 60 bytes. On an exception, the error is logged and null
		 * is returned.
		 */
		public static byte[] toBytes(int[][][] grid)
		{
			byte[] res = null;
			
			// A null grid is written as a single zero count.
			if (grid == null)
				grid = new int[0][0][0];
			
			
			try
			{
			   ByteArrayOutputStream baos = new ByteArrayOutputStream();
			   DataOutputStream dos = new DataOutputStream(baos);

			   dos.writeInt(grid.length);
			   for (int i=0;i<grid.length;i++)
			   {
			   	dos.writeInt(grid[i].length);
			   	int[][] row = grid[i];
			   	for(int j=0;j<row.length;j++)
			   	{
			   		dos.writeInt(row[j].length);
			   		int[] point = row[j];
			   		for(int c=0;c<point.length;c++)
			   		{
			   			dos.writeInt(point[c]);
			   		}
			   	}
			   }

				res =  baos.toByteArray();
			}
			catch(Exception ex)
			{
			   TextUtil.logError(ex, "RMS: couldn't convert int[][][] to byte[]");
			}

			return res;
		}
		
		/**
		 * Array sizes come from the stream, so the bytes must follow toBytes' layout.
		 */
		public static int[][][] fromBytes(byte[] bytes)
		{
			int[][][] grid = new int[0][0][0];
			
			
			// Any exception is caught without a report, and the caller gets either the empty grid
			// or the arrays filled before the failure.
			try
			{
			   ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			   DataInputStream dis = new DataInputStream(bais);

			   grid = new int[dis.readInt()][][];
			   for (int i=0;i<grid.length;i++)
			   {
			   	grid[i] = new int[dis.readInt()][];
			   	int[][]row = grid[i];
			   	for(int j=0;j<row.length;j++)
			   	{
			   		row[j] = new int[dis.readInt()];
			   		int[]point = row[j];
			   		for(int c=0;c<point.length;c++)
			   		{
			   			point[c] = dis.readInt();
			   		}
			   	}
			   }

			}
			catch(Exception ex)
			{
			   
			}

			return grid;
		}	
}
