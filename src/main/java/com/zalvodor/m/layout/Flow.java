package com.zalvodor.m.layout;

import com.zalvodor.app.AppState;
import com.zalvodor.elements.Element;
import com.zalvodor.core.tags.Page;
import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.media.util.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Font;

/**
 * Layout and loading state used while building a page from raw content.
 *
 * <p>A {@code Flow} reads the content chunks of a {@link Page} character by
 * character and tracks the elements of the current row so they can be
 * aligned once the row is complete.</p>
 */
public class Flow {
	
	
	public static int gap=2;
	
	/**
	 * Action the loaded content belongs to.
	 */
	public BackgroundTask task;
	
	
	
	//loading stuff
	public InputStreamReader reader=null;
	public int chunkRecordIds[]=null;
	public byte chunkData[][]=null;
	
	public int chunkNumbers[]=null;
	public String encoding=null;
	
	private int nextChunk=-1;
	public int nextChar=0;
	public int prevChar=-1;
	public int scope=-1;
	
	public String tagName="";
	public String previousTagName="";
	public Page page;
	
	public boolean finished=false;
	public boolean ready=false;
	
	
	
	
	//building doc stuff
	public Element items[]=new Element[0];
	public int itemCount=0;
	public int width=0;
	public int x=0;
	public int y=0;
	public int height=0;
	public Font font;
	public int textColor=PageListRenderer.textColor;
	public int backgroundColor=-1;
	public int alignStyle=0;
	public int verticalAlign=1;
	public int leftMargin=0;
	public String labels[]=new String[0];
	
	public boolean wrapped=false;
	
	public int spans[]=new int[0];
	public Object values[]=new Object[0];
	public String names[]=new String[0];
	public String keys[]=new String[0];
	
	public int pageCount=0;
	public int progressInterval=3;
	
	
	
	/**
	 * Associates this flow with a target {@link Page} and the charset of its
	 * content.
	 */
	public void bind(Page targetPage, String charset)
	{
		this.page=targetPage;
		this.encoding=charset;
	}
	
	
	/**
	 * Fetches the next character. When the current chunk is exhausted, the
	 * next chunk is opened.
	 * @throws IOException
	 */
	public void advance() throws IOException
	{
		if(this.reader!=null)
		{
			// keep the previous character
			this.prevChar=this.nextChar;
			// read the next char from the reader
			this.nextChar=this.reader.read();
		}

		if(this.nextChar==-1||this.reader==null)
		{
			// Chunks are looked up by their number in chunkNumbers, not by position; if the current
			// counter has no entry, the next number is tried once.
			int i=TextUtil.indexOfInt(this.chunkNumbers,this.nextChunk);
			if(i<0)
			{
				// if the right index does not exist, inc the counter
				this.nextChunk++;
				i=TextUtil.indexOfInt(this.chunkNumbers,this.nextChunk);
			}
			// When no chunk matches, nextChar stays -1 and the reader stays as it was, so callers
			// see end of input.
			if(i>=0)
			{
				this.reader=null;
				byte data[]=null;
				if(this.chunkRecordIds!=null)
				{
					try
					{
						// Stored chunks are removed from storage as soon as they are read, so each
						// chunk can be consumed only once; a failed load is reported as an IOException.
						data=this.page.store.readRecord(this.chunkRecordIds[i],null);
						this.page.store.deleteRecord(this.chunkRecordIds[i]);
					}
					catch(Exception any)
					{
						throw new IOException(any.toString());
					}
				}
				else
				{
					data=this.chunkData[i];
					// The in-memory chunk is released after hand-off so only the chunk being read
					// is held.
					this.chunkData[i]=null;
				}
				// UTF-8 is chosen only when no charset was bound and the bytes are detected as
				// UTF; once set, it applies to all later chunks.
				if((this.encoding==null)&&(TextUtil.detectUtfVersion(new ByteArrayInputStream(data))>0))
				{
					this.encoding="UTF-8";
				}
				this.reader=TextUtil.openReader(data,this.encoding,null);
				this.nextChunk++;
				// get the first char
				this.nextChar=this.reader.read();
			}
		}
	}
	
	
	

	
	
	
	/**
	 * @return the height of the current font
	 */
	public int getFontHeight() {
	 	return this.font.getHeight();
	}
	
	
	
	/**
	 * Has to be called before the content is used.
	 */
	public void prepare(Page page, BackgroundTask task) {
		if(page!=null)
			this.font=page.pageFont;
		this.task=task;
		this.ready=true;
		// Row width for centering is the display width.
		this.width=PageListRenderer.getItemWidth(AppState.instance.mainForm);
	}
	

	/**
	 * Raises the height of the current row and resizes the elements of that
	 * row accordingly.
	 *
	 * @param yReserved Y coordinate from which on elements belong to the current row.
	 * @param heightReserved Height that should be reserved for the row.
	 * @return Updated height value after adjustments.
	 */
	public int reserveSpace(int yReserved, int heightReserved) {
		// The stored height includes the gap; elements are resized to the height without it.
		heightReserved=heightReserved+Flow.gap;
		if(heightReserved>this.height)
		{
			this.height=heightReserved;
			// Walks backwards and stops at the first element whose top lies above yReserved, so
			// only the current row is resized.
			for(int i=this.items.length-1;i>=0;--i)
			{
				Element e=this.items[i];
				if(e!=null&&e.owner!=null)
				{
					if(e.owner.getBottom(e)-e.owner.getHeight(e)<yReserved)
						break;
					else
						e.owner.setHeight(e,heightReserved-Flow.gap);
				}
			}
		}
		return this.height;
	}

	/**
	 * Sets the height required by the current element.
	 *
	 * @param height The height that should be assigned.
	 */
	public void setHeight(int height) {
		this.height=height+Flow.gap;
		
	}
	
	
	/**
	 * Moves subsequent items onto a new row while aligning the previous row.
	 */
	public void startLine(int lineHeight) {
		this.alignRow(0);
		this.x=this.leftMargin;
		// The finished row's height plus one gap is added to the running offset before the new row
		// starts.
		this.y+=this.height+Flow.gap;
		this.height=lineHeight+Flow.gap;
	}

	/**
	 * Aligns the final row.
	 */
	public void flush() {
		this.alignRow(0);
		
	}

	/**
	 * Aligns the elements that belong to the current line; with align style 1
	 * the line is centered.
	 */
	public void alignRow(int offset) {
		// Rows are aligned only when x is past leftMargin; otherwise nothing is moved.
		if(this.x<=this.leftMargin)
			return;
		if((this.alignStyle<=0)||(this.items.length<=0))
			return;
		int checkY=0;
		Element last=this.items[this.items.length-1];
		if(last!=null&&last.owner!=null)
		{
			checkY=last.owner.getBottom(last)-last.owner.getHeight(last);
		}
		else
		{
			// With no measurable last element, the accumulated row offset marks where the row
			// starts.
			checkY=this.y;
		}
		int rowWidth=this.measureRow(checkY);
		if((this.alignStyle==1)&&(offset==0))
		{
			// Centering offset, e.g. width 240 and row width 200 give 20 on each side.
			offset=(this.width-rowWidth)/2;
		}
		for(int i=this.items.length-1;i>=0;--i)
		{
			Element e=this.items[i];
			if(e!=null&&e.owner!=null)
			{
				int y=e.owner.getBottom(e)-e.owner.getHeight(e);
				if(y<checkY)
					break;
				// Offsets of 0 or 1 are treated as no offset; elements are placed right to left,
				// each shifted by the width and gap of those already placed.
				e.owner.setRight(e,this.width,(offset<=1)?0:offset+PageLoader.LINE_GAP);
				offset+=e.owner.getWidth(e)+PageLoader.LINE_GAP;
			}
		}
	}

	/**
	 * Calculates the width that all elements of the current line would require.
	 */
	public int measureRow(int checkY) {
		int result=0;
		for(int i=this.items.length-1;i>=0;--i)
		{
			Element e=this.items[i];
			if(e!=null&&e.owner!=null)
			{
				int y=e.owner.getBottom(e)-e.owner.getHeight(e);
				if(y<checkY)
					break;
				// Each element adds its width plus LINE_GAP, so the result includes one trailing
				// gap.
				result+=e.owner.getWidth(e)+PageLoader.LINE_GAP;
			}
		}
		return result;
	}

}
