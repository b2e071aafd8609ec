/*
 * Moves a quiz card between groups in the current page's store, then shows another card. getData
 * and the byte[][] constructor carry six fields in one fixed order. execute moves the card and
 * picks a random position in the group. It then shows either a not-found message page or a choice
 * page, and repaints the main canvas.
 */
package com.zalvodor.m.task;

import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.app.command.ScreenFlow;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.core.tags.Page;
import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.elements.Element;
import com.zalvodor.core.text.RecordCache;
import com.zalvodor.cache.ui.PageBuilder;
import com.zalvodor.serial.ByteCodec;
import com.zalvodor.m.util.Resources;
import com.zalvodor.app.AppState;
import com.zalvodor.cache.PageIndex;
import com.zalvodor.m.quiz.QuizStore;

import javax.microedition.lcdui.Displayable;

public class NavigateTask extends BackgroundTask implements ItemHandler {

	private int direction; // 1 : forward, 2 : backward
	private int group;
	private int position;
	private boolean ascending;
	private String path;
	private String label;
	
	public static int typeId = 303;
	
	public NavigateTask(int direction, int group, boolean ascending, int position, String path, String label) {
		this.group = group;
		this.ascending = ascending;
		this.position = position;
		this.path = path;
		this.label = label;
		this.direction = direction;
	}
	
	/**
	 * Reads the fields in getData's order: p[0] group, p[1] ascending (only 1 is true), p[2]
	 * position, p[3] path, p[4] label, p[5] direction.
	 */
	public NavigateTask(byte [][]p) {
		group = ByteCodec.bytesToInt( p[0] );
		ascending = ByteCodec.bytesToInt( p[1] )==1;
		position = ByteCodec.bytesToInt( p[2] );
		path = new String( p[3] );
		label = new String( p[4] );
		direction = ByteCodec.bytesToInt( p[5] );
	}

	public byte[] getData() {
		return ByteCodec.serialiseByteArrays(new byte[][] {
				ByteCodec.intToBytes(group), 
				ByteCodec.intToBytes(ascending?1:0), 
				ByteCodec.intToBytes(position), 
				path.getBytes(), 
				label.getBytes(),
				ByteCodec.intToBytes(direction)});
	}

	
	protected void execute() {
		
		AppState state = AppState.instance;
		
		// The same store serves both the move and the pick, so the pick sees the moved card.
		final RecordCache store = QuizStore.getStore(state.mainForm.page);


		// Direction 1 moves the item from group to group+1, only while group is below 6;
		// direction 2 moves it back to page 1 when group is above 1. Other values move nothing.
		if (this.direction == 1) {
			//forward
			if (this.group<6) {
							
				PageIndex.movePage(this.position, this.group, this.group+1, this.ascending, store);
				
			}
			
		} else if (this.direction == 2) {
			//backward
			
			if (this.group > 1) {
				
				PageIndex.movePage(this.position, this.group, 1, this.ascending, store);

			}
			
		}
		
		
        //update the position
        final int foundPosition=PageIndex.pickRandomIndex(this.group, this.ascending, store); 
		// The pick uses this.group, the group the card left rather than the one it moved to: a
		// forward move from group 2 sends the card to 3, then picks from 2. The result replaces
		// position, so sendChoicePage and a later getData use it.
		position=foundPosition;
		//position not found: show an alert
		if (foundPosition<0) {

			final Displayable d=state.mainForm;
			final String msg=Resources.getString(Resources.TEXT_NOT_FOUND);
			 
			final Page notFoundPage = PageLoader.loadPage(msg.getBytes(), "#", null, state.mainForm, this, null);
			try { PageListRenderer.showPage(state.mainForm, notFoundPage, null ); } catch (Exception e) { }
			
			// When navigateOnError is false, the task ends with the not-found page shown.
			// Otherwise the main canvas is shown again and repainted.
			if (!navigateOnError)
				return;
			
			state.showDisplayable(d);
			screen = state.mainForm;
			screen.repaint();
			return;
			
		}

		// Reached only when pickRandomIndex returned a position of zero or more.
		PageBuilder.sendChoicePage(this.group, this.ascending, this.position, this.path, this.label, this);
		
		screen = state.mainForm;
		screen.repaint();

	}
	
	protected void release() {}

	
	/**
	 * Shows a message form with an empty body for this task, then shows the task on the canvas.
	 */
	public void detach(MainCanvas c) {
		ScreenFlow.showForm(this, Resources.getString(Resources.TEXT_MESSAGE), "", 0);
		this.show(c);
	}

	
	public int getTypeId() {
		return typeId;
	}

	
	public void attach(MainCanvas c) {
	
	}

	
	public void onCommand(MainCanvas c, Element element) {
				
	}
}
