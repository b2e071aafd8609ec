package com.zalvodor.m.task;

import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.app.command.ScreenFlow;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.elements.Element;
import com.zalvodor.cache.ui.PageBuilder;
import com.zalvodor.serial.ByteCodec;
import com.zalvodor.m.util.Resources;
import com.zalvodor.app.AppState;

/**
 * Task with type id 302 that shows a card's other page through PageBuilder.sendAlternatePage and
 * then repaints the current screen.
 */
public class PageTask extends BackgroundTask implements ItemHandler {

	
	private int group;
	private int position;
	private boolean ascending;
	private String path;
	private String label;

	public static int typeId = 302;
	
	public PageTask(int group, boolean ascending, int position, String path, String label) {
		this.group = group;
		this.ascending = ascending;
		this.position = position;
		this.path = path;
		this.label = label;
	}
	
	/**
	 * Fields are read in the order getData writes them: p[0] group, p[1] ascending as 1 or 0, p[2]
	 * position, p[3] path, p[4] label.
	 */
	public PageTask(byte [][]p) {
		group = ByteCodec.bytesToInt( p[0] );
		ascending = ByteCodec.bytesToInt( p[1] )==1;
		position = ByteCodec.bytesToInt( p[2] );
		path = new String( p[3] );
		label = new String( p[4] );
	}
	
	/**
	 * Field order must match the byte[][] constructor; any other value than 1 for ascending decodes
	 * as false.
	 */
	public byte[] getData() {
		return ByteCodec.serialiseByteArrays(new byte[][] {
				ByteCodec.intToBytes(group), 
				ByteCodec.intToBytes(ascending?1:0), 
				ByteCodec.intToBytes(position), 
				path.getBytes(), 
				label.getBytes()});
	}

	
	protected void execute() {
		
		PageBuilder.sendAlternatePage(this.group, this.ascending, this.position, this.path, this.label, this);
		
		// Repaint so the current screen shows the new page.
		screen = AppState.instance.mainForm;
		screen.repaint();

	}
	
	protected void release() {}

	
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
