/*
 * Builds spinner cells and tables of elements. createCell reads keys by their first letter and
 * makes a SpinnerItem sized by cellSize. layoutTable parses the table's content into a temporary
 * Flow, splits the resulting items into rows at break elements and adds them as one CellGroup. For
 * quizzes, it then repoints the question's indexes at that group.
 */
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
	 * Needs both an 'i' id and a 'g' group key, or it returns null. The cell is returned only when
	 * text is blank; otherwise it is added here, followed by the text, and null is returned.
	 */
	public static Element createCell(Params params,Flow flow,Page page)
	{
		String key = null;
		String groupId = null;
		String text = null;
		int maxNumber = 0;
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
				groupId = params.values[i];
			}
			else if (c == 't')
			{
				text = params.values[i];
			}
			else if (c == 's')
			{
				maxNumber = TextUtil.parseIntOr(params.values[i], 0);
			}
			else if (c == 'd')
			{
				disabled = TextUtil.isTrueString(params.values[i]);
			}
		}
		if (key == null || groupId==null)
			return null;
		
		
		
		SpinnerItem cell = new SpinnerItem(cellSize(flow),key,groupId,maxNumber,disabled,flow.scope,(SpinnerView)PageLoader.findHandler(SpinnerView.typeId));
		if (TextUtil.isBlank(text))
			return cell;
		PageLoader.addElement(flow, cell);
		PageLoader.addElement(flow, TextLayouter.layoutText(" "+text, flow));
		
		
		flow.startLine(2);
		
		
		
		return null;
	}
	
	
	/**
	 * The width fits three '8' characters plus twice TEXT_OFFSET_Y, and the height is the font
	 * height plus twice that offset.
	 */
	public static int[] cellSize(Flow flow)
	{
		int height = font.getHeight()+CellRenderer.TEXT_OFFSET_Y*2;
		
		
		return PageLoader.computeBounds(font.charWidth('8')*3+CellRenderer.TEXT_OFFSET_Y*2, height, flow);
	}
	
	public static Flow tempFlow;
	
	public static void layoutTable(Flow flow, Page page,String content,boolean isQuiz)
	{
		
		
		
		
		try
		{
			// The table always starts at the beginning of a line.
			if (flow.x > flow.leftMargin)
				flow.startLine(page.pageFont.getHeight());
			flow.alignStyle = 0;
			// The finally block clears tempFlow, so each call ends up creating a fresh Flow here.
			if (tempFlow == null)
				tempFlow = new Flow();
			tempFlow.prepare(flow.page, flow.task);
			tempFlow.height = 1;
			tempFlow.y = 0;
			tempFlow.x = 0;
			tempFlow.leftMargin= 0;
			tempFlow.width = flow.width-PageListRenderer.marginX-PageListRenderer.marginY;
			tempFlow.font=  Font.getFont(flow.page.pageFont.getFace(), Font.STYLE_BOLD, flow.page.pageFont.getSize());
			// The temporary flow shares the outer flow's labels, spans and values, and they are
			// copied back after parsing.
			tempFlow.labels = flow.labels;
			tempFlow.alignStyle = 0;
			tempFlow.spans = flow.spans;
			tempFlow.values = flow.values;
			
			Element[] items = null;
			
			
			ResultListener listener = new ResultListener(page,tempFlow,flow);
					
			content = PageLoader.readUntilEndTag(content, flow, true, true);
			PageLoader.parseString(content, listener, tempFlow);
			

			items = tempFlow.items;
			// Labels are copied back only when the outer flow already had labels and the temporary
			// flow now has more.
			if (flow.labels != null && tempFlow.labels.length > flow.labels.length)
				flow.labels = tempFlow.labels;
			flow.spans = tempFlow.spans;
			flow.values = tempFlow.values;
			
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
			// The group's height is the bottom of the last non-null item, or tempFlow.y when there
			// are no items.
			int maxHeight = tempFlow.y;
			for(int i=items.length-1;i>=0;i--)
			{
				if (items[i]!=null)
				{
					maxHeight = items[i].owner.getBottom(items[i]);
					break;
				}
			}
			
			
			bounds = PageLoader.computeBounds(flow.width, maxHeight, flow);
			
			CellGroup group = new CellGroup(bounds,cells,(ShuffledGroupRenderer)PageLoader.findHandler(ShuffledGroupRenderer.typeId));
			
			// itemCount before the group is added.
			int row = flow.itemCount;
			
			PageLoader.addElement(flow, group);
			
			if (isQuiz)
			{
				QuestionData qd = QuestionFactory.getQuestionData(flow);
				if (qd != null)
				{
					// Every answer points at the group, and each selection index is set to its own
					// position.
					for(int i=0;i<qd.answerIndexes.length;i++)
					{
						qd.selectionIndexes[i] = i;
						qd.answerIndexes[i] = row;
					}
					int previousSlot=-1;
					int id = -1;
					// Consecutive equal non-negative slot values share one secondary id, counted
					// from 0. For example, slots [4, 4, -1, 7] give ids 0, 0 and 1 (the -1 entry
					// is left unchanged), and each of those slots becomes row.
					for(int i=0;i<qd.slotIndex.length;i++)
					{
						if (qd.slotIndex[i]>=0)
						{
							if (previousSlot != qd.slotIndex[i])
							{
								previousSlot = qd.slotIndex[i];	
								id++;
							}
							qd.secondaryIndex[i] = id;
							qd.slotIndex[i] = row;
						}
					}
				}
			}
			
		}
		catch(Exception ex)
		{
			// After an exception, the elements already added to the flow stay in place.
			ex.printStackTrace();
		}finally
		{
			tempFlow = null;
		}
		
		
	}
	

	
	/**
	 * A null rows array counts as empty. Each call copies all existing rows into a new array one
	 * longer.
	 */
	public static Element[][]appendRow(Element[][] rows,Element[] row)
	{
		if (rows == null)
			rows = new Element[0][];
		Element[][] result = new Element[rows.length+1][];
		
		System.arraycopy(rows, 0, result, 0, rows.length);
		result[rows.length] = row;
		
		return result;
	}
}
