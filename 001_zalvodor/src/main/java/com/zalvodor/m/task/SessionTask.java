package com.zalvodor.m.task;

import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.app.command.ScreenFlow;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.core.tags.node.Element;
import com.zalvodor.formcontrols.QuizSession;
import com.zalvodor.m.util.Resources;
import com.zalvodor.m.quiz.QuizSolver;
import com.zalvodor.m.quiz.QuizStore;

/**
 * Task with type id 301 that wraps a QuizSession and runs it through QuizSolver.
 */
public class SessionTask extends BackgroundTask implements ItemHandler {

	public static int typeId = 301;
	private MainCanvas canvas;
	private QuizSession session;
	
	public SessionTask(QuizSession s) {
		session = s;
	}
	
	public SessionTask(byte [][]data) {
		session = new QuizSession(data);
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
	
	protected void cleanup() {}

	
	public void detach(MainCanvas c) {
		this.canvas = c;
		
		ScreenFlow.showForm(this, Resources.getString(Resources.TEXT_TITLE), Resources.getText(Resources.TEXT_BODY), 0);
		this.show(c);
	}

	
	public int getCount() {
		return typeId;
	}

	
	public void attach(MainCanvas c) {
	
	}

	
	public void onCommand(MainCanvas c, Element element) {
		
		// A failure is counted only while the engine keeps an answer log; any exception from
		// counting is dropped, so the command never fails.
		if (c.engine.answerLog!=null) {
			try {
				QuizStore.countFailure(session.studentId, session.bankName, session.questionCount, c.engine);
			} catch (Exception e) {
			}
			
		}
				
	}
}
