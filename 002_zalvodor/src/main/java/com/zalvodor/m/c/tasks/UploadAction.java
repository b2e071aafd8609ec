package com.zalvodor.m.c.tasks;

import com.zalvodor.cache.ProgressUtil;
import com.zalvodor.cache.Uploader;
import com.zalvodor.cache.ui.QuestionData;
import com.zalvodor.m.gui.Display;
import com.zalvodor.elements.Element;
import com.zalvodor.ui.task.Action;
import com.zalvodor.ui.task.Persistable;
import com.zalvodor.ui.task.TaskHelper;
import com.zalvodor.media.util.ImageLoader;

public class UploadAction extends Action implements Persistable {

	public static int typeId = 301;

	private Display screen;

	private QuestionData payload;

	public UploadAction(QuestionData payload) {
		
		this.payload = payload;

	}
	/**
	 * The byte arrays are passed straight to QuestionData, so the layout is defined by
	 * QuestionData.toBytes.
	 */
	public UploadAction(byte[][] bytes) {
		
		this.payload = new QuestionData(bytes);

	}
	
	public byte[] toBytes(){
		return payload.toBytes();
	}

	protected void execute() {

		// screen is set in show, so show must run before execute.
		Uploader.upload(screen, payload, this);

	}

	protected void onRelease() {

	}

	public void show(Display parent) {
		this.screen = parent;
		TaskHelper.showProgress(this, ImageLoader.getString(ImageLoader.UPLOAD_TITLE),ImageLoader.getText(ImageLoader.UPLOAD_MESSAGE),
				0);
		this.showDisplayable(parent);
	}

	public int getTypeId() {
		return typeId;
	}

	public void onEnter(Display parent) {
		
	}

	public void onResult(Display actionResult, Element currentElement) {
		
		// the result is only saved when the page has a storage
		if(((Display)actionResult).page.storage!=null)
			try{
				// Any exception while saving is swallowed, so a failed save leaves no trace.
				ProgressUtil.saveResult( this.payload.questionId, this.payload.points, this.payload.label, ((Display)actionResult).page );
			}catch(Exception e)
			{
			}
		
	}
}
