package com.zalvodor.cache.ui;

import javax.microedition.lcdui.Font;

import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.m.layout.Flow;
import com.zalvodor.core.tags.Page;
import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.m.layout.TextLayouter;
import com.zalvodor.elements.Element;
import com.zalvodor.core.tags.image.ItemUtils;
import com.zalvodor.formcontrols.ShuffledGroupRenderer;
import com.zalvodor.formcontrols.SpinnerItem;
import com.zalvodor.formcontrols.SpinnerView;
import com.zalvodor.media.util.Params;
import com.zalvodor.media.util.TextUtil;

public class TableBuilder 
{
	 public static Font font = Font.getFont(Font.FACE_SYSTEM,
			 Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	
	/**
	 * Adds a number cell; with text the cell and the text go into the flow and a new line starts,
	 * and null is returned so the caller adds nothing more.
	 */
	public static Element createCell(Params params,Flow flow,Page page)
	{
		String key = null;
		String groupid = null;
		String text = null;
		int maxnr = 0;
		boolean disabled = false;
		for(int i=0;i<params.keys.length;i++)
		{
			char c = params.keys[i].charAt(0);
			if (c == 'i') //id
			{
				key=params.values[i];
			}
			else if (c == 'g')
			{
				groupid = params.values[i];
			}
			else if (c == 't')
			{
				text = params.values[i];
			}
			else if (c == 's')
			{
				maxnr = TextUtil.parseIntOr(params.values[i], 0);
			}
			else if (c == 'd')
			{
				disabled = TextUtil.isTrueString(params.values[i]);
			}
		}
		// Both an id and a group are required.
		if (key == null || groupid==null)
			return null;
		
		
		
		SpinnerItem cell = new SpinnerItem(cellSize(flow),key,groupid,maxnr,disabled,flow.lineStart,(SpinnerView)PageLoader.findHandler(SpinnerView.typeId));
		if (TextUtil.isBlank(text))
			return cell;
		PageLoader.addElement(flow, cell);
		PageLoader.addElement(flow, TextLayouter.layoutText(" "+text, flow));
		
		
		flow.startLine(2);
		
		
		
		return null;
	}
	
	
	public static int[] cellSize(Flow flow)
	{
		int heighth = font.getHeight()+CellRenderer.TEXT_OFFSET_Y*2;
		
		
		// Wide enough for three digits plus the text inset on each side.
		return PageLoader.computeBounds(font.charWidth('8')*3+CellRenderer.TEXT_OFFSET_Y*2, heighth, flow);
	}
	
	public static Flow tempGrid;
	
	/**
	 * Lays the table content out in a separate flow, then splits its items into rows at each break
	 * and adds them as one CellGroup.
	 */
	public static void layoutTable(Flow flow, Page page,String content,boolean isQuiz)
	{
		
		
		
		
		try
		{
			// Starts a new line first if the current one has content.
			if (flow.x > flow.leftMargin)
				flow.startLine(page.pageFont.getHeight());
			flow.alignStyle = 0;
			if (tempGrid == null)
				tempGrid = new Flow();
			tempGrid.prepare(flow.page, flow.task);
			tempGrid.height = 1;
			tempGrid.y = 0;
			tempGrid.x = 0;
			tempGrid.leftMargin= 0;
			tempGrid.width = flow.width-PageListRenderer.marginX-PageListRenderer.marginY;
			tempGrid.font=  Font.getFont(flow.page.pageFont.getFace(), Font.STYLE_BOLD, flow.page.pageFont.getSize());
			// Labels, spans and values are shared so the nested content can add to them; they are
			// copied back after parsing.
			tempGrid.labels = flow.labels;
			tempGrid.alignStyle = 0;
			tempGrid.spans = flow.spans;
			tempGrid.values = flow.values;
			
			Element[] items = null;
			
			
			ResultListener ls = new ResultListener(page,tempGrid,flow);
					
			content = PageLoader.readUntilEndTag(content, flow, true, true);
			PageLoader.parseString(content, ls, tempGrid);
			

			items = tempGrid.items;
			if (flow.labels != null && tempGrid.labels.length > flow.labels.length)
				flow.labels = tempGrid.labels;
			flow.spans = tempGrid.spans;
			flow.values = tempGrid.values;
			
			Element[][] cells = null;
			
			Element[] current=null;
			Element em=null;
			
			//add lines
			for(int i=0;i<items.length;i++)
			{
				em = items[i];
				if (em != null)
				{
					//breaks
					if (ItemUtils.isBreak(em))
					{
						if (current != null)
							cells = appendRow(cells, current);
						// Items before the first break belong to no row and are dropped.
						current = new Element[0];
					}
					
					if (current != null)
					{
						current = PageLoader.appendElementArray(current, items[i]);
					}
				}
				
			}
			if (current != null)
				cells = appendRow(cells, current);
			
			current = null;
			//compute bounds
			int[] bounds = null;
			int maxHeight = tempGrid.y;
			for(int i=items.length-1;i>=0;i--)
			{
				if (items[i]!=null)
				{
					// The table height is the bottom of the last item, or the pending height when
					// there are no items.
					maxHeight = items[i].owner.getBottom(items[i]);
					break;
				}
			}
			
			
			bounds = PageLoader.computeBounds(flow.width, maxHeight, flow);
			
			CellGroup cg = new CellGroup(bounds,cells,(ShuffledGroupRenderer)PageLoader.findHandler(ShuffledGroupRenderer.typeId));
			
			// Read before adding the group, so this is the group's row in the flow.
			int nr = flow.itemCount;
			
			PageLoader.addElement(flow, cg);
			
			if (isQuiz)
			{
				QuestionData qd = QuestionFactory.getQuestionData(flow);
				if (qd != null)
				{
					for(int i=0;i<qd.answerIndexes.length;i++)
					{
						qd.selectionIndexes[i] = i;
						qd.answerIndexes[i] = nr;
					}
					int old=-1;
					int id = -1;
					// Runs of equal slot indexes get one sequential id from 0, and all slots then
					// point to the table row.
					for(int i=0;i<qd.slotIndex.length;i++)
					{
						if (qd.slotIndex[i]>=0)
						{
							if (old != qd.slotIndex[i])
							{
								old = qd.slotIndex[i];	
								id++;
							}
							qd.secondaryIndex[i] = id;
							qd.slotIndex[i] = nr;
						}
					}
				}
			}
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}finally
		{
			// Cleared after each use, so the reuse branch above never finds an old flow.
			tempGrid = null;
		}
		
		
	}
	

	
	public static Element[][]appendRow(Element[][] old,Element[] current)
	{
		if (old == null)
			old = new Element[0][];
		Element[][] result = new Element[old.length+1][];
		
		System.arraycopy(old, 0, result, 0, old.length);
		result[old.length] = current;
		
		return result;
	}
}
