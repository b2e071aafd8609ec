package com.zalvodor.m.task;

import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.app.command.ScreenFlow;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.elements.Element;
import com.zalvodor.cache.ui.QuestionData;
import com.zalvodor.m.util.Resources;
import com.zalvodor.m.quiz.QuizSolver;
import com.zalvodor.m.quiz.QuizStore;

/**
 * Task with type id 301 that wraps a QuestionData and runs it through QuizSolver.
 */
public class SessionTask extends BackgroundTask implements ItemHandler {

	public static int typeId = 301;
	private MainCanvas canvas;
	private QuestionData session;
	
	public SessionTask(QuestionData s) {
		session = s;
	}
	
	public SessionTask(byte [][]data) {
		session = new QuestionData(data);
	}
	
	public byte[] getData() {
		return session.toBytes();
	}
	
	
	/**
	 * canvas is set only in detach, so execute depends on detach having run first.
	 */
	protected void execute() {
		QuizSolver.solve(this.canvas, this.session, this);
	}
	
	protected void release() {}

	
	public void detach(MainCanvas c) {
		this.canvas = c;
		
		ScreenFlow.showForm(this, Resources.getString(Resources.TEXT_TITLE), Resources.getString(Resources.TEXT_BODY), 0);
		this.show(c);
	}

	
	public int getTypeId() {
		return typeId;
	}

	
	public void attach(MainCanvas c) {
	
	}

	
	public void onCommand(MainCanvas c, Element element) {
		
		// The quiz key is registered only while the page has a store; any exception from
		// registering is dropped, so the command never fails.
		if (c.page.store!=null) {
			try {
				QuizStore.getAnswered(session.questionId, session.points, session.label, c.page);
			} catch (Exception e) {
			}
			
		}
				
	}
}
