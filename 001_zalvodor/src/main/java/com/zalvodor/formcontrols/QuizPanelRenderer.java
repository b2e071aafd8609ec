package com.zalvodor.formcontrols;

import com.zalvodor.app.command.KeyHandler;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.core.tags.Page;
import com.zalvodor.core.tags.image.BaseItemHandler;
import com.zalvodor.core.tags.node.Element;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.m.util.ArrayUtils;
import com.zalvodor.m.util.ByteCodec;
import com.zalvodor.m.util.Resources;
import com.zalvodor.m.app.AppState;
import com.zalvodor.m.quiz.BankLoader;
import com.zalvodor.m.quiz.QuestionBank;
import com.zalvodor.m.quiz.QuizStore;
import com.zalvodor.m.task.NavigateTask;
import com.zalvodor.m.task.ShowResultsCommand;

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
public class QuizPanelRenderer extends BaseItemHandler {
	public static int typeId = 305;
	public static int padding = 2;

	/**
	 * Cursor 0 means the panel is not being edited, 1..6 are the question rows, 7 is reset, 8
	 * toggles the limit override and 9 opens results. Slot 9 only exists when a stats key is set.
	 */
	public boolean onKeyPressed(Element selector,int keyCode,MainCanvas canvas){
		QuizState state=(QuizState) selector;
		int[] navigation=KeyCodes.navigationKeys;
		boolean hasResults = !ArrayUtils.isEmpty(state.statsKey);
		// The select key first enters editing on row 1. Later presses act on the slot under the
		// cursor.
		if(keyCode==navigation[0]){
			if(!state.editing){
				state.editing=true;
				state.cursor=1;
				canvas.repaint();
				return true;
			}
			if(state.cursor==7){
				state.editing=false;
				state.cursor=0;
				canvas.repaint();
				return true;
			}
			if(state.cursor==8){
				state.ignoreLimits=!state.ignoreLimits;
				canvas.repaint();
				return true;
			}
			if(state.cursor==9 && hasResults){
				openStats(state,canvas);
				return true;
			}
			// Rows 1..6 open their questions. Cursor 0 is not reachable here while editing, so the
			// guard only keeps a stray 0 from firing.
			if(state.cursor>0){
				fireSelection(state,canvas);
			}
			return true;
		}
		if(state.editing&& keyCode==navigation[2]){
			state.cursor++;
			// Locked rows are skipped. Because isUnlocked returns true from 7 on, the loop always
			// stops at the reset button at the latest.
			while(!isUnlocked(state.cursor,state)){
				state.cursor++;
				if(state.cursor>7&&!hasResults)break;
				if(state.cursor>8)break;
			}
			// This clamps to the last existing button: 8 without results and 9 with them. Pressing
			// down on the last button therefore stays put.
			if(state.cursor>8&&!hasResults)state.cursor=8;
			else if(state.cursor>9)state.cursor=9;
			// If the row below the new cursor would pass the bottom of the canvas, the page is
			// scrolled by one repeat step.
			if(state.positionY+state.bounds[1]+state.rowHeight*(state.cursor+1)>canvas.getHeight()){
				canvas.mode-=KeyHandler.repeatStep;
			}
			canvas.repaint();
			return true;
		}
		if(state.editing&&keyCode==navigation[1]){
			state.cursor--;
			// Moving up skips locked rows. The loop stops below 1 so it never runs past the first
			// row.
			while(!isUnlocked(state.cursor,state)){
				state.cursor--;
				if(state.cursor<1)break;
			}
			if(state.cursor<1)state.cursor=1;
			// Row 1 counts as open whenever count1 is not negative. If even that fails, the cursor
			// jumps to the reset button instead of resting on a locked row.
			if(!isUnlocked(state.cursor,state)){
				state.cursor=7;
			}
			// If the row at the cursor is above the top edge, the page is scrolled back by one
			// repeat step.
			if(state.positionY+state.bounds[1]+state.rowHeight*state.cursor<0){
				canvas.mode+=KeyHandler.repeatStep;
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
	private boolean isUnlocked(int cursor,QuizState state){
		// The buttons (7 and above) are always selectable.
		if(cursor>=7)return true;
		if(cursor==1&&state.count1>=0)return true;
		if(cursor==6&&state.count6>0)return true;
		if(cursor==2&&state.count2>=state.max2)return true;
		if(cursor==3&&state.count3>=state.max3)return true;
		if(cursor==4&&state.count4>=state.max4)return true;
		if(cursor==5&&state.count5>=state.max5)return true;
		if(state.ignoreLimits){
			if(cursor==2&&state.count2>0)return true;
			if(cursor==3&&state.count3>0)return true;
			if(cursor==4&&state.count4>0)return true;
			if(cursor==5&&state.count5>0)return true;
		}
		return false;
	}

	public boolean onPointerPressed(Element selector,int x,int y,MainCanvas canvas,int down){
		QuizState state=(QuizState) selector;
		int[] bounds=state.bounds;
		int startx=bounds[0]+state.positionX;
		int starty=bounds[1]+state.positionY;
		int last=starty+bounds[3];
		// Each hit band is a row height plus three paddings, the same step paint uses. Six rows
		// plus one button row means inc reaches 7 on the button band.
		int rowh=state.rowHeight+padding*3;
		int inc=1;
		int btnw=state.iconLeft.getWidth()+padding*2;
		boolean hasResults=!ArrayUtils.isEmpty(state.statsKey);
		for(int i=starty;i<last;i+=rowh){
			if(y>i && y<i+rowh){
				state.cursor=inc;
				// In the button band, x decides the button. Each button is an icon width plus two
				// paddings wide, so with icon width 20 the bands are [0,24), [24,48) and [48,72)
				// from startx.
				if(state.cursor>=7){
					if(x<startx+btnw){
						//reset
						state.cursor=0;
						state.editing=false;
						canvas.repaint();
						return true;
					}
					if(x<startx+btnw*2){
						state.ignoreLimits=!state.ignoreLimits;
						canvas.repaint();
						return true;
					}
					if(hasResults && x<startx+btnw*3){
						openStats(state,canvas);
						return true;
					}
				}
				else if(isUnlocked(state.cursor,state)){
					fireSelection(state,canvas);
				}
			}
			inc++;
		}
		return false;
	}

	/**
	 * Opens the questions of the selected row (1..6).
	 */
	private void fireSelection(QuizState state,MainCanvas canvas){
		// Only rows 1..6 navigate. A cursor on a button or at 0 is ignored.
		if(state.cursor<0||state.cursor>6)return;
		new NavigateTask(3,
				state.cursor,state.fullMode,-1,state.path,state.label).attach((Displayable)AppState.instance.screen);
	}

	private void openStats(QuizState state,MainCanvas canvas){
		new ShowResultsCommand(state.statsKey,state.statsTitle,QuizStore.getStore(canvas.engine)).attach(canvas);
	}

	/**
	 * Reloads the question counts of the bank into the rows.
	 */
	public void refresh(QuizState state,Page page){
		QuestionBank bank=BankLoader.loadBank(QuizStore.getStore(page));
		if(bank==null)return;
		// Full mode and partial mode read separate sets of question arrays from the bank.
		if(state.fullMode){
			state.count1=bank.fullRow1.length;
			state.count2=bank.fullRow2.length;
			state.count3=bank.fullRow3.length;
			state.count4=bank.fullRow4.length;
			state.count5=bank.fullRow5.length;
			state.count6=bank.fullRow6.length;
		}else{
			state.count1=bank.partRow1.length;
			state.count2=bank.partRow2.length;
			state.count3=bank.partRow3.length;
			state.count4=bank.partRow4.length;
			state.count5=bank.partRow5.length;
			state.count6=bank.partRow6.length;
		}
		// Counts may drop, so a cursor left on a row that is now locked goes back to 0.
		if(!isUnlocked(state.cursor,state)) state.cursor=0;
	}

	/**
	 * The field order here must match deserialize exactly. Changing one side means changing both.
	 */
	public byte[] serialize(Element s){
		QuizState state=(QuizState) s;
		ByteArrayOutputStream bo=new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(bo);
		ByteCodec.writeIntArray(state.bounds, dos);
		ByteCodec.writeInt(state.max2, dos);
		ByteCodec.writeInt(state.max3, dos);
		ByteCodec.writeInt(state.max4, dos);
		ByteCodec.writeInt(state.max5, dos);
		ByteCodec.writeBoolean(state.fullMode, dos);
		ByteCodec.writeString(state.path, dos);
		ByteCodec.writeString(state.label, dos);
		ByteCodec.writeString(state.statsKey, dos);
		ByteCodec.writeString(state.statsTitle, dos);
		return bo.toByteArray();
	}

	public Element deserialize(byte[] data,Page page){
		ByteArrayInputStream bi=new ByteArrayInputStream(data);
		DataInputStream dis=new DataInputStream(bi);
		
		int[] bounds=ByteCodec.readIntArray(dis);
		int max2=ByteCodec.readInt(dis);
		int max3=ByteCodec.readInt(dis);
		int max4=ByteCodec.readInt(dis);
		int max5=ByteCodec.readInt(dis);
		boolean fullMode=ByteCodec.readBoolean(dis);
		String path=ByteCodec.readString(dis);
		String label=ByteCodec.readString(dis);
		String statsKey=ByteCodec.readString(dis);
		String statsTitle=ByteCodec.readString(dis);
		// The row icon is always loaded with image id 305, the same number as typeId. It is not
		// taken from the stream.
		return new QuizState(bounds,Resources.getImage(305),
				max2,max3,max4,max5,fullMode,path,label,statsKey,statsTitle,this);
	}

	public int getTypeId(){
		return typeId;
	}

	/**
	 * Resets the shared data and the stored question order on entering the page.
	 */
	public void onEnter(Element selector,MainCanvas canvas){
		super.onEnter(selector,canvas);
		// Resetting the shared data comes first, so it happens even when loading the bank fails
		// below.
		DataStore.reset();
		try{
			QuizState state=(QuizState) selector;
			QuestionBank bank=BankLoader.loadBank(QuizStore.getStore(canvas.engine));
			// This clears the stored question order. The catch also covers a bank that does not
			// exist yet, where loadBank may return null.
			bank.order=new int[]{};
		}catch(Exception e){
			//nothing there yet
		}
	}

	public void paint(Element s,Graphics g,int xoffset,int yoffset,MainCanvas canvas){
		QuizState state=(QuizState) s;
		int[] bounds=state.bounds;
		long actTime=System.currentTimeMillis();
		// The counts are reloaded from the store at most every two seconds, so painting does not
		// hit storage on every frame.
		if(state.lastUpdate+1000*2<actTime){
			state.lastUpdate=actTime;
			refresh(state,canvas.engine);
		}
		Font defaultFont=g.getFont();
		g.setFont(DataStore.labelFont);
		int rowh=state.rowHeight;
		int startx=xoffset+bounds[0];
		int starty=bounds[1]+yoffset+padding/2;
		// Width is bounds[2] minus bounds[0], so bounds holds right and bottom edges rather than
		// sizes. The same applies to bounds[3] in fillRect.
		int width=state.bounds[2]-bounds[0];
		//background
		g.setColor(0xffffff);
		g.fillRect(bounds[0]+xoffset, bounds[1]+yoffset, bounds[2]-bounds[0], bounds[3]-bounds[1]);
		//six question rows
		drawRow(state.rowIcon,startx,starty,rowh,state.count1,0,DataStore.label1,g,width,state,1);
		starty+=(rowh+padding*3);
		drawRow(state.rowIcon,startx,starty,rowh,state.count2,state.max2,DataStore.label2,g,width,state,2);
		starty+=(rowh+padding*3);
		drawRow(state.rowIcon,startx,starty,rowh,state.count3,state.max3,DataStore.label3,g,width,state,3);
		starty+=(rowh+padding*3);
		drawRow(state.rowIcon,startx,starty,rowh,state.count4,state.max4,DataStore.label4,g,width,state,4);
		starty+=(rowh+padding*3);
		drawRow(state.rowIcon,startx,starty,rowh,state.count5,state.max5,DataStore.label5,g,width,state,5);
		starty+=(rowh+padding*3);
		drawRow(state.rowIcon,startx,starty,rowh,state.count6,0,DataStore.label6,g,width,state,6);
		//buttons
		starty+=(rowh+padding*3);
		// Button spacing is an icon width plus three paddings. The selection frame uses the same
		// step to land on the 7, 8 or 9 slot.
		int incy=state.iconLeft.getWidth()+padding*3;
		g.drawImage(state.iconLeft,startx+padding,starty+padding+rowh/2,Graphics.VCENTER|Graphics.LEFT);
		g.drawImage(state.iconMiddle,startx+incy,starty+padding+rowh/2,Graphics.VCENTER|Graphics.LEFT);
		if(!ArrayUtils.isEmpty(state.statsKey)){
			g.drawImage(state.iconRight,startx+incy*2,starty+padding+rowh/2,Graphics.VCENTER|Graphics.LEFT);
		}
		//selection
		if(state.cursor>=7){
			g.setColor(255,0,0);
			int x=startx;
			// Cursor 8 shifts by one step and cursor 9 by two.
			if(state.cursor>=8)x+=incy;
			if(state.cursor==9)x+=incy;
			g.drawRect(x, starty, state.iconLeft.getWidth()+padding, rowh);
		}
		starty+=(rowh+padding*3);
		g.setColor(0);
		g.drawRect(startx,bounds[1]+yoffset, width+padding/2, starty-(bounds[1]+yoffset)-padding);
		g.setFont(defaultFont);
	}

	private void drawRow(Image icon,int x,int y,int h,int count,int max,String title,Graphics g,int maxInc,QuizState state,int cursor){
		title+=" ("+count+')';
		//selection
		if(cursor==state.cursor) g.setColor(0x72b1ff);
		else if((state.ignoreLimits||count>=max)&&count>0)g.setColor(0x92ff83);
		else g.setColor(0xfffa66);
		int startx=x+icon.getWidth()+padding;
		g.fillRect(x+padding/2, y, maxInc, h+padding*2);
		g.drawImage(icon,x+padding,y+padding+h/2,Graphics.VCENTER|Graphics.LEFT);
		//write
		g.setColor(0);
		g.drawString(title, startx, y+padding+h/2-g.getFont().getHeight()/2,Graphics.LEFT|Graphics.TOP);
	}

	/**
	 * While editing, the focus colour is switched to green in place of the default state drawing.
	 */
	protected void paintState(Element s,Graphics g){
		QuizState state=(QuizState) s;
		if(state.editing){
			g.setColor(0,255,0);
		}
		else super.paintState(s,g);
	}
}
