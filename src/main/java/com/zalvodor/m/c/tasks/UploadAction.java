/*
 * Wraps a QuestionData payload as a background task and as a storable item of type 301, with the
 * payload's own bytes as its stored form.
 */
package com.zalvodor.m.c.tasks;

import com.zalvodor.m.quiz.QuizStore;
import com.zalvodor.m.quiz.QuizSolver;
import com.zalvodor.cache.ui.QuestionData;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.elements.Element;
import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.ui.task.TaskHelper;
import com.zalvodor.m.util.Resources;

public class UploadAction extends BackgroundTask implements ItemHandler {

	public static int typeId = 301;

	private MainCanvas screen;

	private QuestionData payload;

	public UploadAction(QuestionData payload) {
		
		this.payload = payload;

	}
	public UploadAction(byte[][] bytes) {
		
		this.payload = new QuestionData(bytes);

	}
	
	public byte[] toBytes(){
		return payload.toBytes();
	}

	/**
	 * Uses the screen set by detach, so detach has to run first; until then screen is null.
	 */
	protected void execute() {

		QuizSolver.solve(screen, payload, this);

	}

	protected void release() {

	}

	public void detach(MainCanvas parent) {
		this.screen = parent;
		TaskHelper.showProgress(this, Resources.getString(Resources.UPLOAD_TITLE),Resources.getString(Resources.UPLOAD_MESSAGE),
				0);
		this.showDisplayable(parent);
	}

	public byte[] getData() { return toBytes(); }


	public int getTypeId() {
		return typeId;
	}

	public void attach(MainCanvas parent) {
		
	}

	public void onCommand(MainCanvas display, Element item) {
		
		// the result is only saved when the page has a storage
		if(display.page.store!=null)
			try{
				// Records the answer in the page's quiz store from the payload's question id,
				// points and label. Exceptions are dropped so command handling goes on.
				QuizStore.getAnswered( this.payload.questionId, this.payload.points, this.payload.label, display.page );
			}catch(Exception e)
			{
			}
		
	}
}
