package com.zalvodor.m.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

import static com.zalvodor.Program.*;

import com.zalvodor.Emulator;
import com.zalvodor.Program;
import com.zalvodor.app.AppState;
import com.zalvodor.app.ui.InfoCanvas;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.core.source.impl.XmlPageTask;
import com.zalvodor.core.tags.Page;
import com.zalvodor.core.text.RecordCache;
import com.zalvodor.elements.Cell;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.Glyphs;
import com.zalvodor.m.task.SessionTask;
import com.zalvodor.media.util.TextUtil;

/** Rules of QuizSolver.solve (notes/quiz-media.md A3) on t3-quiz.xml, driven by keys. */
public class QuizSolverTest {
	@After
	public void stop() throws Exception {
		Program.stop();
	}


	/** A wrong item with a hint, quiz not yet scored: only the hint page shows; the failure is counted, no score is kept. */
	@Test
	public void wrongItemWithAHintShowsTheHintInsteadOfTheScore() throws Exception {
		startAtHelp();
		RecordCache store = QuizStore.getStore(openQuiz());
		answer("Rom", true, false, 1, 2); // only the text is wrong (it has the hint)
		String page = check();
		assertEquals("Lösung", engine().encoding);
		assertEquals(" Tipp: Seine\n", page);
		assertEquals(-1, answered(store));
		StoreData d = QuizStore.readData(store);
		assertEquals("stadt", d.labels[0]);
		assertEquals(1, d.failedCounts[0]);
	}

	/** Text alternatives ignore case; check boxes compare "1"/"0"; spinners compare exactly; wrong items cost their points. */
	@Test
	public void eachKindIsComparedByItsRuleAndWrongItemsCostTheirPoints() throws Exception {
		startAtHelp();
		RecordCache store = QuizStore.getStore(openQuiz());
		answer("LUTETIA", false, true, 2, 1); // text right; both check boxes wrong (-2 -2); spinners swapped (-1 -2)
		String page = check();
		assertEquals("Ergebnis", engine().encoding);
		assertTrue(page, page.indexOf("Nicht alles richtig") >= 0 && page.indexOf("Punkte: 3 von 10") >= 0);
		assertTrue(page, page.indexOf("(4) \"1\"") >= 0 && page.indexOf("(5) \"2\"") >= 0);
		// a right item shows only its expected answer, a wrong one also its text (s=)
		assertTrue(page, page.indexOf("(1) \"paris\"") >= 0 && page.indexOf("Hauptstadt") < 0);
		assertEquals(3, answered(store));
	}

	/** Fills t3-quiz.xml: the text field, which check boxes get toggled, and how often each spinner is fired. */
	private static void answer(String text, boolean toggleFirst, boolean toggleSecond, int o1, int o2) throws Exception {
		select(3);
		TextBox box = (TextBox) Emulator.waitFor(TextBox.class, 5000);
		box.setString(text);
		Emulator.command(AppState.instance.actionCommand);
		Emulator.waitFor(MainCanvas.class, 5000);
		if (toggleFirst) select(6);
		if (toggleSecond) select(9);
		for (int i = 0; i < o1; i++) select(12);
		for (int i = 0; i < o2; i++) select(15);
	}
}
