package com.zalvodor.m.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

import com.zalvodor.Emulator;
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
		stopWithin(10000);
	}

	/** Emulator.stop() on a daemon thread: destroyApp can deadlock with a page task that is finishing. */
	static void stopWithin(long ms) throws Exception {
		Thread.sleep(1000); // lets a page task finish first
		Thread t = new Thread(new Runnable() {
			public void run() {
				Emulator.stop();
			}
		});
		t.setDaemon(true);
		t.start();
		t.join(ms);
	}

	/** A wrong item with a hint, quiz not yet scored: only the hint page shows; the failure is counted, no score is kept. */
	@Test
	public void wrongItemWithAHintShowsTheHintInsteadOfTheScore() throws Exception {
		start();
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
		start();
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

	/** First start: the key wizard is left with Back, then help.xml loads. */
	static void start() throws Exception {
		Emulator.start("com.zalvodor.midlet.MyMLE");
		Emulator.waitFor(InfoCanvas.class, 5000);
		Emulator.command(AppState.instance.backCommand);
		Emulator.waitFor(MainCanvas.class, 5000);
		for (int i = 0; i < 100 && !"help.xml".equals(url()); i++)
			Thread.sleep(50);
	}

	private static Page openQuiz() throws Exception {
		new XmlPageTask('y', "/t3-quiz.xml", false, null).detach(AppState.instance.mainForm);
		Page before = engine();
		for (int i = 0; i < 100 && (engine() == before || !"/t3-quiz.xml".equals(url()) || !(Emulator.current() instanceof MainCanvas)); i++)
			Thread.sleep(50);
		assertEquals("T3 Quiz", engine().encoding);
		return engine();
	}

	/** Presses the check button (the SessionTask cell built at </que>) and returns the result page's text. */
	private static String check() throws Exception {
		Element[] els = engine().elements;
		int button = -1;
		for (int i = 0; i < els.length; i++)
			if (els[i] instanceof Cell && ((Cell) els[i]).action instanceof SessionTask) button = i;
		Page quiz = engine();
		select(button);
		for (int i = 0; i < 100 && (engine() == quiz || !(Emulator.current() instanceof MainCanvas)); i++)
			Thread.sleep(50);
		Thread.sleep(400);
		Emulator.waitFor(MainCanvas.class, 5000);
		return text();
	}

	/** Moves the focus down to element idx and presses fire on it. */
	private static void select(int idx) throws Exception {
		Element[] els = engine().elements;
		for (int i = 0; i < 40 && !els[idx].selected; i++)
			Emulator.press("DOWN");
		assertTrue("focus on " + idx, els[idx].selected);
		Emulator.press("SELECT");
	}

	private static int answered(RecordCache store) {
		store.owner = null; // read the records again, not the cache
		StoreData d = QuizStore.readData(store);
		return d.answered[TextUtil.indexOfString(d.keys, "t3q")];
	}

	private static Page engine() {
		return AppState.instance.mainForm.engine;
	}

	private static String url() {
		return engine() == null ? null : engine().url;
	}

	private static String text() {
		StringBuffer b = new StringBuffer();
		Element[] els = engine().elements;
		for (int i = 0; i < els.length; i++)
			if (els[i] instanceof Glyphs) b.append(((Glyphs) els[i]).chars).append('\n');
		return b.toString();
	}
}
