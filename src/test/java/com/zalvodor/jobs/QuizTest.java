package com.zalvodor.jobs;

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
import com.zalvodor.m.quiz.QuizStore;
import com.zalvodor.m.quiz.StoreData;
import com.zalvodor.m.task.SessionTask;
import com.zalvodor.media.util.TextUtil;

/** Job: answer a quiz page, press its check button, see the score; the first result stays in the record store. */
public class QuizTest {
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

	@Test
	public void answeredQuizShowsTheScoreAndKeepsTheFirstResult() throws Exception {
		start();
		Page quiz = openQuiz();
		RecordCache store = QuizStore.getStore(quiz);
		// element indexes of t3-quiz.xml: 3 text field, 6/9 check boxes, 12/15 spinners of group g1
		select(3);
		TextBox box = (TextBox) Emulator.waitFor(TextBox.class, 5000);
		box.setString("Lutetia"); // the second alternative, another case
		Emulator.command(AppState.instance.actionCommand);
		Emulator.waitFor(MainCanvas.class, 5000);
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
