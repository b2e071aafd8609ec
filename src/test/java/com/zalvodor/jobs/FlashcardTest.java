package com.zalvodor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import static com.zalvodor.Program.engine;
import static com.zalvodor.Program.startAtHome;
import static com.zalvodor.Program.text;
import static com.zalvodor.Program.waitForPage;
import static com.zalvodor.Program.waitPage;

import com.zalvodor.Emulator;
import com.zalvodor.Program;
import com.zalvodor.app.AppState;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.cache.PageIndex;
import com.zalvodor.cache.ui.PageBuilder;
import com.zalvodor.cache.ui.PageItem;
import com.zalvodor.core.source.impl.XmlPageTask;
import com.zalvodor.core.tags.Page;
import com.zalvodor.core.text.RecordCache;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.Glyphs;
import com.zalvodor.m.layout.Flow;
import com.zalvodor.m.quiz.QuizStore;
import com.zalvodor.media.util.Params;

/** Job: the flashcard trainer of index.xml#karten (<voc u="vokabeln.txt"/>), its boxes 1..6 and their store. */
public class FlashcardTest {
	/**
	 * Front to back of each card of vokabeln.txt, filled from alternate entries of cards; used to
	 * check an answer against its question and whether a word is a card at all.
	 */
	private static final Map<String, String> BACK = new HashMap<String, String>();
	static {
		String[] cards = {"Haus", "house", "Baum", "tree", "Hund", "dog", "Katze", "cat", "Buch", "book"};
		for (int i = 0; i < cards.length; i += 2) BACK.put(cards[i], cards[i + 1]);
	}

	@After
	public void stop() throws Exception {
		Program.stop();
	}


	@Test
	public void rightMovesACardUpWrongBackToBoxOneAndTheBoxesSurviveARestart() throws Exception {
		startAtHome(false);
		// All five cards start in box 1.
		assertCounts("5,0,0,0,0,0", openCards());
		Emulator.press("SELECT"); // enter the panel on row 1
		Emulator.press("SELECT"); // open box 1
		waitForPage(panelPage());
		String first = card("Frage");
		choose("Antwort zeigen");
		assertEquals(BACK.get(first), card("Antwort"));
		choose("Gewusst"); // box 1 -> 2, the next card of box 1 follows
		String second = card("Frage");
		assertTrue(first + "/" + second, BACK.containsKey(second) && !second.equals(first));
		choose("Antwort zeigen");
		choose("Nicht gewusst"); // already in box 1: stays there
		assertCounts("4,1,0,0,0,0", openCards());
		assertCounts("4,1,0,0,0,0", openCards()); // the start page loaded again from itself keeps its store

		Program.stop();
		startAtHome(true);
		PageItem panel = openCards();
		assertCounts("4,1,0,0,0,0", panel);
		// box 2 holds 1 card, under its limit of 30: open it with the ignore-limits button (row 8)
		Emulator.press("SELECT");
		Emulator.press("DOWN"); // rows 2..6 are locked: to the reset button, 7
		Emulator.press("DOWN");
		// Row 8 after two presses shows that the locked rows 2..6 were skipped.
		assertEquals(8, panel.selectedRow);
		Emulator.press("SELECT");
		Emulator.press("UP");
		Emulator.press("UP");
		assertEquals(2, panel.selectedRow);
		Emulator.press("SELECT");
		waitForPage(panelPage());
		assertEquals(first, card("Frage"));
		choose("Antwort zeigen");
		choose("Nicht gewusst"); // box 2 -> 1; box 2 is then empty
		Page none = waitForPage((Page) null);
		// card(null) skips the title check; the word found must be no card.
		assertTrue(text(none), text(none).indexOf("Keine passende Karte gefunden.") >= 0 && !BACK.containsKey(card(null)));
		assertCounts("5,0,0,0,0,0", openCards());
	}

	/** The cards stored before the user cancels the loading are indexed, so the trainer lists them. */
	@Test
	public void cardsStoredBeforeTheLoadingIsCancelledAreIndexed() throws Exception {
		Program.startAtHelp();
		Page page = engine();
		Flow flow = new Flow();
		flow.task = new XmlPageTask('y', "help.xml", false, null); // never started: not active
		flow.task.progress.followUpTask = flow.task; // as after the user cancelled the loading
		Params voc = new Params();
		voc.keys = new String[] {"u"};
		voc.values = new String[] {"vokabeln.txt"}; // 5 cards: the abort check runs after the fifth
		assertNotNull(PageBuilder.createPageElement(voc, flow, page));
		RecordCache rs = QuizStore.getStore(page);
		assertEquals(5, PageIndex.readLongArray(PageIndex.getData(rs).ids[0], rs).length);
	}

	/** index.xml, then its "Lernkarten" link; returns the focused panel with the counts it paints. */
	private static PageItem openCards() throws Exception {
		Page before = engine();
		// index.xml is reloaded unless it is already on its first page; the loop waits up to 5 s
		// for a new page object that is index.xml on the main canvas.
		if (!"index.xml".equals(before.url) || before.offset != 0) {
			new XmlPageTask('y', "index.xml", false, null).detach(AppState.instance.mainForm);
			for (int i = 0; i < 100 && (engine() == before || !"index.xml".equals(engine().url) || !(Emulator.current() instanceof MainCanvas)); i++)
				Thread.sleep(50);
		}
		choose("Lernkarten");
		waitPage("index.xml", 2); // keys pressed before the link's task ends reach its progress form
		PageItem panel = null;
		// Waits up to 5 s for the panel; if there are several, the last PageItem is taken.
		for (int i = 0; i < 100 && panel == null; i++) {
			Thread.sleep(50);
			Element[] els = engine().elements;
			for (int k = 0; els != null && k < els.length; k++)
				if (els[k] instanceof PageItem) panel = (PageItem) els[k];
		}
		// Kept so that waitForPage(panelPage()) waits for a page other than the panel's.
		panelPage = engine();
		assertNotNull("no flashcard panel on " + engine().url + ": " + text(engine()), panel);
		for (int i = 0; i < 40 && !panel.selected; i++)
			Emulator.press("DOWN");
		// paint reads the counts from the store, once the page is on the screen
		for (int i = 0; i < 50 && (i == 0 || panel.count1 + panel.count2 + panel.count3 + panel.count4 + panel.count5 + panel.count6 == 0); i++) {
			Emulator.screen(null);
			Thread.sleep(100);
		}
		return panel;
	}

	private static void assertCounts(String expected, PageItem p) {
		assertEquals(expected, p.count1 + "," + p.count2 + "," + p.count3 + "," + p.count4 + "," + p.count5 + "," + p.count6);
	}

	/** Moves the focus to the link with the given text and presses fire; waits for the next page. */
	private static void choose(String label) throws Exception {
		Page page = engine();
		Program.choose(label);
		// "Lernkarten" is not waited for here: openCards waits for index.xml page 2 itself.
		if (!label.equals("Lernkarten")) waitForPage(page);
	}

	/** The word on a card page (its first text line), after checking the page title when one is given. */
	private static String card(String title) throws Exception {
		if (title != null) assertEquals(title, engine().encoding);
		Element[] els = engine().elements;
		for (int i = 0; i < els.length; i++)
			if (els[i] instanceof Glyphs) return new String(((Glyphs) els[i]).chars).trim();
		// "" when the page has no Glyphs.
		return "";
	}

	private static Page panelPage;

	private static Page panelPage() {
		return panelPage;
	}
}
