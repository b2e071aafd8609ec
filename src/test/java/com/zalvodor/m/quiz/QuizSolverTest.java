package com.zalvodor.m.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import static com.zalvodor.Program.*;

import com.zalvodor.Emulator;
import com.zalvodor.Program;
import com.zalvodor.core.text.RecordCache;
import com.zalvodor.elements.Cell;
import com.zalvodor.m.task.SessionTask;

/** Rules of QuizSolver.solve (notes/quiz-media.md A3) on t3-quiz.xml, driven by keys. */
public class QuizSolverTest {
	/**
	 * Each test starts the program with startAtHelp, so it is stopped after each one to let the
	 * next start fresh.
	 */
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
		// -1 means no score was stored, because the hint page took the place of scoring.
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
		// 10 points less 2 and 2 for the check boxes and 1 and 2 for the spinners leaves 3.
		assertTrue(page, page.indexOf("Nicht alles richtig") >= 0 && page.indexOf("Punkte: 3 von 10") >= 0);
		assertTrue(page, page.indexOf("(4) \"1\"") >= 0 && page.indexOf("(5) \"2\"") >= 0);
		// a right item shows only its expected answer, a wrong one also its text (s=)
		assertTrue(page, page.indexOf("(1) \"paris\"") >= 0 && page.indexOf("Hauptstadt") < 0);
		assertEquals(3, answered(store));
	}

	/**
	 * t3-grid.xml: a hint before any control is general and shows once no item hint is left (the view
	 * is counted). The program builds a new session each time the page is loaded, so the test hands
	 * the first session to the reloaded page's button: checked again, it pays for its claimed hint, and
	 * a grid with more marks than answers costs 5 although each expected cell is marked.
	 */
	@Test
	public void generalHintThenTheScoreLessClaimedHintsAndTheGridCount() throws Exception {
		startAtHelp();
		RecordCache store = QuizStore.getStore(openQuiz("/t3-grid.xml", "T3 Raster"));
		Cell button = (Cell) button(canvas(), SessionTask.class);
		type("wort", "ja");
		mark("RIGHT"); // the cell 1,0 only: 0,1 is wrong (-2), one mark for two answers (-5)
		assertEquals(" Allgemein\n", check());
		// A general hint, like an item hint, leaves no score.
		assertEquals(-1, answered(store, "t3g"));
		assertEquals(1, QuizStore.readData(store).unansweredViews[0]);

		store = QuizStore.getStore(openQuiz("/t3-grid.xml", "T3 Raster"));
		((Cell) button(canvas(), SessionTask.class)).action = button.action;
		type("wort", "ja");
		mark("RIGHT", "DOWN", "LEFT"); // 1,0 and 1,1 and 0,1
		String page = check();
		assertTrue(page, page.indexOf("Punkte: 3 von 10") >= 0 && page.indexOf("Richtige Positionen:") >= 0);
		assertTrue(page, page.indexOf("(2)  \"2,1\"") >= 0 && page.indexOf("(3)  \"1,2\"") >= 0);
		assertEquals(3, answered(store, "t3g"));
	}

	/** Fire on t3-grid.xml's grid starts marking at cell 0,0; after each key fire marks or unmarks the cell; down to the bottom row ends it. */
	private static void mark(String... keys) throws Exception {
		select(6);
		for (int i = 0; i < keys.length; i++) {
			// The key moves first and fire then toggles the cell it reached, so the start cell 0,0
			// is toggled only if a key returns to it.
			Emulator.press(keys[i]);
			Emulator.press("SELECT");
		}
		// Moving down to the bottom row and firing there ends marking.
		Emulator.press("DOWN");
		Emulator.press("DOWN");
		Emulator.press("SELECT");
	}

	/** Fills t3-quiz.xml: the text field, which check boxes get toggled, and how often each spinner is fired. */
	private static void answer(String text, boolean toggleFirst, boolean toggleSecond, int o1, int o2) throws Exception {
		type("stadt", text);
		// 6, 9, 12 and 15 are the places of the controls in t3-quiz.xml.
		if (toggleFirst) select(6);
		if (toggleSecond) select(9);
		// Each fire steps a spinner once; 1 and 2 fires are right, since the first test gets only
		// the text wrong.
		for (int i = 0; i < o1; i++) select(12);
		for (int i = 0; i < o2; i++) select(15);
	}
}
