/*
 * Draws a quiz panel with six question rows, each showing its question count, and a row of two or
 * three buttons, and lets keys or taps move a selection cursor over them. The cursor lives in the
 * PageItem's selectedRow: 0 means nothing selected, 1 to 6 are the question rows, and 7, 8 and 9
 * are the reset, show-all and results buttons. Whether a row can be picked depends on counts that
 * paint reloads from the page's quiz bank at most every two seconds. serialize and deserialize
 * carry the layout, the four row limits, the bank mode flag and four texts.
 */
package com.zalvodor.formcontrols;

import com.zalvodor.app.command.KeyHandler;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.core.tags.Page;
import com.zalvodor.gui.render.RectHandler;
import com.zalvodor.elements.Element;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.media.util.TextUtil;
import com.zalvodor.serial.ByteCodec;
import com.zalvodor.m.util.Resources;
import com.zalvodor.app.AppState;
import com.zalvodor.cache.PageIndex;
import com.zalvodor.cache.PageData;
import com.zalvodor.m.quiz.QuizStore;
import com.zalvodor.m.task.NavigateTask;
import com.zalvodor.m.c.tasks.ShowScreenAction;
import com.zalvodor.cache.ui.PageBuilder;
import com.zalvodor.cache.ui.PageItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Panel with six question rows, a reset and an ignore-limits button
 * and an optional results button.
 */
public class QuizPanelRenderer extends RectHandler {
	public static int typeId = 305;
	public static int padding = 2;
	public boolean onKey(Element selector,int keyCode,MainCanvas canvas){ return onKeyPressed(selector,keyCode,canvas); }
	public boolean onPointerEvent(Element selector,int x,int y,MainCanvas canvas,int down){ return onPointerPressed(selector,x,y,canvas,down); }

	public boolean onKeyPressed(Element selector,int keyCode,MainCanvas canvas){
		PageItem state=(PageItem) selector;
		int[] navigation=KeyCodes.codes;
		boolean hasResults = !TextUtil.isBlank(state.extraText);
		// The key at index 0 of KeyCodes.codes acts as fire: the first press expands the panel
		// onto row 1, and later presses act on the cursor's row or button.
		if(keyCode==navigation[0]){
			if(!state.expanded){
				state.expanded=true;
				state.selectedRow=1;
				canvas.repaint();
				return true;
			}
			if(state.selectedRow==7){
				state.expanded=false;
				state.selectedRow=0;
				canvas.repaint();
				return true;
			}
			if(state.selectedRow==8){
				state.showAll=!state.showAll;
				canvas.repaint();
				return true;
			}
			// Row 9 only does something when a results text exists, because paint shows that
			// button only then.
			if(state.selectedRow==9 && hasResults){
				openStats(state,canvas);
				return true;
			}
			if(state.selectedRow>0){
				fireSelection(state,canvas);
			}
			return true;
		}
		// The key at index 2 moves down, skipping locked rows. isUnlocked accepts any cursor of 7
		// or more, so the walk stops at 7 at the latest. Example: from row 3 with rows 4 to 6
		// locked, it tries 4, 5 and 6 and lands on 7.
		if(state.expanded&& keyCode==navigation[2]){
			state.selectedRow++;
			while(!isUnlocked(state.selectedRow,state)){
				state.selectedRow++;
				if(state.selectedRow>7&&!hasResults)break;
				if(state.selectedRow>8)break;
			}
			// Caps the cursor at the last button shown. Without results, 8 plus one gives 9, which
			// is pulled back to 8. With results, 9 plus one gives 10, which is pulled back to 9.
			if(state.selectedRow>8&&!hasResults)state.selectedRow=8;
			else if(state.selectedRow>9)state.selectedRow=9;
			// Scrolls the canvas up one repeat step when the next row's bottom would fall below
			// the canvas.
			if(state.originY+state.sizes[1]+state.rowHeight*(state.selectedRow+1)>canvas.getHeight()){
				canvas.scrollOffset-=KeyHandler.repeatStep;
			}
			canvas.repaint();
			return true;
		}
		// The key at index 1 moves up, skipping locked rows, and clamps at row 1.
		if(state.expanded&&keyCode==navigation[1]){
			state.selectedRow--;
			while(!isUnlocked(state.selectedRow,state)){
				state.selectedRow--;
				if(state.selectedRow<1)break;
			}
			if(state.selectedRow<1)state.selectedRow=1;
			// If row 1 itself is locked, which needs a negative count1, the cursor goes to the
			// reset button.
			if(!isUnlocked(state.selectedRow,state)){
				state.selectedRow=7;
			}
			// Scrolls back down when the selected row's top has moved above the canvas.
			if(state.originY+state.sizes[1]+state.rowHeight*state.selectedRow<0){
				canvas.scrollOffset+=KeyHandler.repeatStep;
			}
			canvas.repaint();
			return true;
		}
		return false;
	}

	/**
	 * Decides whether a row or button may be selected.
	 * Row 1 is always open, row 6 once it has questions,
	 * rows 2..5 once their count reaches the row's limit;
	 * with "ignore limits" any of rows 2..5 with questions may be picked.
	 */
	private boolean isUnlocked(int cursor,PageItem state){
		// Buttons are always selectable, which ends the skip loops in onKeyPressed. Row 1 is open
		// for any count that comes from an array length.
		if(cursor>=7)return true;
		if(cursor==1&&state.count1>=0)return true;
		if(cursor==6&&state.count6>0)return true;
		if(cursor==2&&state.count2>=state.limit2)return true;
		if(cursor==3&&state.count3>=state.limit3)return true;
		if(cursor==4&&state.count4>=state.limit4)return true;
		if(cursor==5&&state.count5>=state.limit5)return true;
		// Show-all lowers the bar for rows 2 to 5 from reaching the limit to having at least one
		// question. Example: with limit2 of 5 and count2 of 3, row 2 opens only in this mode.
		if(state.showAll){
			if(cursor==2&&state.count2>0)return true;
			if(cursor==3&&state.count3>0)return true;
			if(cursor==4&&state.count4>0)return true;
			if(cursor==5&&state.count5>0)return true;
		}
		return false;
	}

	public boolean onPointerPressed(Element selector,int x,int y,MainCanvas canvas,int down){
		PageItem state=(PageItem) selector;
		int[] bounds=state.sizes;
		int startx=bounds[0]+state.originX;
		int starty=bounds[1]+state.originY;
		int last=starty+bounds[3];
		// Each hit band is a row height plus three paddings, the same step paint uses. Six rows
		// plus one button row means row reaches 7 on the button band.
		int rowh=state.rowHeight+padding*3;
		int row=1;
		int buttonWidth=state.prevIcon.getWidth()+padding*2;
		boolean hasResults=!TextUtil.isBlank(state.extraText);
		// Walks the bands from the top. A band takes y values strictly inside it, so a tap exactly
		// on a boundary hits nothing. Example: with starty 100, rowHeight 20 and padding 2, band 1
		// is 101 to 125 and band 7 starts at 256.
		for(int i=starty;i<last;i+=rowh){
			if(y>i && y<i+rowh){
				state.selectedRow=row;
				if(state.selectedRow>=7){
					// The three buttons are hit-tested left to right in slots of buttonWidth each.
					// The third slot counts only when a results text exists.
					if(x<startx+buttonWidth){
						//reset
						state.selectedRow=0;
						state.expanded=false;
						canvas.repaint();
						return true;
					}
					if(x<startx+buttonWidth*2){
						state.showAll=!state.showAll;
						canvas.repaint();
						return true;
					}
					if(hasResults && x<startx+buttonWidth*3){
						openStats(state,canvas);
						return true;
					}
				}
				else if(isUnlocked(state.selectedRow,state)){
					fireSelection(state,canvas);
				}
			}
			row++;
		}
		return false;
	}

	/**
	 * Opens the questions of the selected row (1..6).
	 */
	private void fireSelection(PageItem state,MainCanvas canvas){
		// Returns without opening anything for a cursor outside 0 to 6, so the button values 7 to
		// 9 never reach NavigateTask.
		if(state.selectedRow<0||state.selectedRow>6)return;
		new NavigateTask(3,
				state.selectedRow,state.isBasic,-1,state.nameText,state.descText).detach(AppState.instance.mainForm);
	}

	private void openStats(PageItem state,MainCanvas canvas){
		// Hands the results text, the footer text and the quiz store of the current page to the
		// results screen.
		new ShowScreenAction(state.extraText,state.footerText,QuizStore.getStore(canvas.page)).show(canvas);
	}

	/**
	 * Reloads the question counts of the bank into the rows.
	 */
	public void refresh(PageItem state,Page page){
		PageData bank=PageIndex.getData(QuizStore.getStore(page));
		if(bank==null)return;
		// isBasic picks which of the bank's two sets of six lists feeds the counts.
		if(state.isBasic){
			state.count1=bank.listA1.length;
			state.count2=bank.listA2.length;
			state.count3=bank.listA3.length;
			state.count4=bank.listA4.length;
			state.count5=bank.listA5.length;
			state.count6=bank.listA6.length;
		}else{
			state.count1=bank.listB1.length;
			state.count2=bank.listB2.length;
			state.count3=bank.listB3.length;
			state.count4=bank.listB4.length;
			state.count5=bank.listB5.length;
			state.count6=bank.listB6.length;
		}
		// When the new counts lock the selected row, the selection falls back to 0.
		if(!isUnlocked(state.selectedRow,state)) state.selectedRow=0;
	}

	public byte[] serialize(Element s){
		PageItem state=(PageItem) s;
		ByteArrayOutputStream bo=new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(bo);
		// Field order here must match the reads in deserialize exactly: bounds, the four limits,
		// the flag, then four strings.
		ByteCodec.writeIntArray(state.sizes, dos);
		ByteCodec.writeInt(state.limit2, dos);
		ByteCodec.writeInt(state.limit3, dos);
		ByteCodec.writeInt(state.limit4, dos);
		ByteCodec.writeInt(state.limit5, dos);
		ByteCodec.writeBoolean(state.isBasic, dos);
		ByteCodec.writeString(state.nameText, dos);
		ByteCodec.writeString(state.descText, dos);
		ByteCodec.writeString(state.extraText, dos);
		ByteCodec.writeString(state.footerText, dos);
		return bo.toByteArray();
	}

	public Element deserialize(byte[] data,Page page){
		ByteArrayInputStream bi=new ByteArrayInputStream(data);
		DataInputStream dis=new DataInputStream(bi);
		
		int[] bounds=ByteCodec.readIntArray(dis);
		int limit2=ByteCodec.readInt(dis);
		int limit3=ByteCodec.readInt(dis);
		int limit4=ByteCodec.readInt(dis);
		int limit5=ByteCodec.readInt(dis);
		boolean fullMode=ByteCodec.readBoolean(dis);
		String path=ByteCodec.readString(dis);
		String label=ByteCodec.readString(dis);
		String statsKey=ByteCodec.readString(dis);
		String statsTitle=ByteCodec.readString(dis);
		// The row icon is loaded from resource 305, the same number as typeId.
		return new PageItem(bounds,Resources.getImage(305),
				limit2,limit3,limit4,limit5,fullMode,path,label,statsKey,statsTitle,this);
	}

	public int getTypeId(){
		return typeId;
	}

	/**
	 * Resets the shared data and the stored question order on entering the page.
	 */
	public void onAttach(Element selector,MainCanvas canvas){
		super.onAttach(selector,canvas);
		PageBuilder.initLabels();
		try{
			PageItem state=(PageItem) selector;
			PageData bank=PageIndex.getData(QuizStore.getStore(canvas.page));
			// Clears the bank's stored selection on every attach. When there is no bank yet, the
			// null access throws and the catch swallows it.
			bank.selected=new int[]{};
		}catch(Exception e){
			//nothing there yet
		}
	}

	public void paint(Element s,Graphics g,int xoffset,int yoffset,MainCanvas canvas){
		PageItem state=(PageItem) s;
		int[] bounds=state.sizes;
		long actTime=System.currentTimeMillis();
		// Throttles refresh to once every 2000 ms of painting, because paint runs on every
		// repaint.
		if(state.lastRefreshTime+1000*2<actTime){
			state.lastRefreshTime=actTime;
			refresh(state,canvas.page);
		}
		Font defaultFont=g.getFont();
		g.setFont(PageBuilder.font);
		int rowh=state.rowHeight;
		int startx=xoffset+bounds[0];
		int starty=bounds[1]+yoffset+padding/2;
		int width=state.sizes[2]-bounds[0];
		//background
		g.setColor(0xffffff);
		g.fillRect(bounds[0]+xoffset, bounds[1]+yoffset, bounds[2]-bounds[0], bounds[3]-bounds[1]);
		//six question rows
		drawRow(state.pageImage,startx,starty,rowh,state.count1,0,PageBuilder.labelPrefix,g,width,state,1);
		// Each row advances by rowHeight plus three paddings, the same step onPointerPressed uses
		// for its hit bands.
		starty+=(rowh+padding*3);
		drawRow(state.pageImage,startx,starty,rowh,state.count2,state.limit2,PageBuilder.label1,g,width,state,2);
		starty+=(rowh+padding*3);
		drawRow(state.pageImage,startx,starty,rowh,state.count3,state.limit3,PageBuilder.label2,g,width,state,3);
		starty+=(rowh+padding*3);
		drawRow(state.pageImage,startx,starty,rowh,state.count4,state.limit4,PageBuilder.label3,g,width,state,4);
		starty+=(rowh+padding*3);
		drawRow(state.pageImage,startx,starty,rowh,state.count5,state.limit5,PageBuilder.label4,g,width,state,5);
		starty+=(rowh+padding*3);
		drawRow(state.pageImage,startx,starty,rowh,state.count6,0,PageBuilder.labelSuffix,g,width,state,6);
		//buttons
		starty+=(rowh+padding*3);
		// Buttons are laid out one icon width plus three paddings apart.
		int buttonStep=state.prevIcon.getWidth()+padding*3;
		g.drawImage(state.prevIcon,startx+padding,starty+padding+rowh/2,Graphics.VCENTER|Graphics.LEFT);
		g.drawImage(state.nextIcon,startx+buttonStep,starty+padding+rowh/2,Graphics.VCENTER|Graphics.LEFT);
		if(!TextUtil.isBlank(state.extraText)){
			g.drawImage(state.lockIcon,startx+buttonStep*2,starty+padding+rowh/2,Graphics.VCENTER|Graphics.LEFT);
		}
		//selection
		if(state.selectedRow>=7){
			g.setColor(255,0,0);
			int x=startx;
			if(state.selectedRow>=8)x+=buttonStep;
			if(state.selectedRow==9)x+=buttonStep;
			g.drawRect(x, starty, state.prevIcon.getWidth()+padding, rowh);
		}
		starty+=(rowh+padding*3);
		g.setColor(0);
		// The outer frame's height comes from where the last row ended, so it encloses all rows
		// and the button row.
		g.drawRect(startx,bounds[1]+yoffset, width+padding/2, starty-(bounds[1]+yoffset)-padding);
		g.setFont(defaultFont);
	}

	/**
	 * Fill colour shows state: blue when selected, green when open and non-empty, yellow
	 * otherwise. Rows 1 and 6 get a limit of 0, so they turn green as soon as they have any
	 * question. The title gets its count appended, for example "Label (12)".
	 */
	private void drawRow(Image icon,int x,int y,int h,int count,int limit,String title,Graphics g,int width,PageItem state,int cursor){
		title+=" ("+count+')';
		//selection
		if(cursor==state.selectedRow) g.setColor(0x72b1ff);
		else if((state.showAll||count>=limit)&&count>0)g.setColor(0x92ff83);
		else g.setColor(0xfffa66);
		int startx=x+icon.getWidth()+padding;
		g.fillRect(x+padding/2, y, width, h+padding*2);
		g.drawImage(icon,x+padding,y+padding+h/2,Graphics.VCENTER|Graphics.LEFT);
		//write
		g.setColor(0);
		g.drawString(title, startx, y+padding+h/2-g.getFont().getHeight()/2,Graphics.LEFT|Graphics.TOP);
	}

	protected void applyFocusColor(Element s,Graphics g){
		PageItem state=(PageItem) s;
		// An expanded panel gets a green focus colour instead of the inherited one.
		if(state.expanded){
			g.setColor(0,255,0);
		}
		else super.applyFocusColor(s,g);
	}
}
