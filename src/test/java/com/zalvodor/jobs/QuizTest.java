package com.zalvodor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import static com.zalvodor.Program.*;

import com.zalvodor.Program;
import com.zalvodor.core.tags.Page;
import com.zalvodor.core.text.RecordCache;
import com.zalvodor.m.quiz.QuizStore;

/** Job: answer a quiz page, press its check button, see the score; the first result stays in the record store. */
public class QuizTest {
	@After
	public void stop() throws Exception {
		Program.stop();
	}


	@Test
	public void answeredQuizShowsTheScoreAndKeepsTheFirstResult() throws Exception {
		startAtHelp();
		Page quiz = openQuiz();
		RecordCache store = QuizStore.getStore(quiz);
		// element indexes of t3-quiz.xml: 3 text field, 6/9 check boxes, 12/15 spinners of group g1
		type("stadt", "Lutetia"); // the second alternative, another case
		select(6); // "Paris liegt an der Seine": checked (expected 1); 9 stays unchecked (expected 0)
		select(12); // spinner o1 -> 1
		select(15);
		select(15); // spinner o2 -> 2
		String result = check();
		assertEquals("Ergebnis", engine().encoding);
		assertTrue(result, result.indexOf("Alles richtig!") >= 0 && result.indexOf("Punkte: 10 von 10") >= 0);
		assertEquals(10, answered(store));

		// second attempt with nothing answered: scored against the stored first result, which stays
		quiz = openQuiz();
		assertEquals(10, QuizStore.getAnswered("t3q", -1, null, quiz));
		result = check();
		assertTrue(result, result.indexOf("Punkte: 2 von 10") >= 0 && result.indexOf("(zuvor 10 Punkte)") >= 0);
		assertEquals(10, answered(QuizStore.getStore(quiz)));
	}
}
