package com.zalvodor.jobs;

import static com.zalvodor.Program.describe;
import static com.zalvodor.Program.fireWithoutWaiting;
import static com.zalvodor.Program.load;
import static com.zalvodor.Program.startAtHelp;
import static com.zalvodor.Program.texts;
import static com.zalvodor.Program.waitPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.MIDletBridge;

import com.zalvodor.Emulator;
import com.zalvodor.Program;
import com.zalvodor.app.AppState;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.MenuCanvas;
import com.zalvodor.elements.Cell;
import com.zalvodor.elements.Element;

/** Links of each kind, the icon menu, the page-number popup, the report page and the error for a missing page. */
public class NavigationTest {
	/**
	 * Every wait here is bounded, but a hung display call is not; the 60 s limit ends such a test.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@After
	public void stop() throws Exception {
		Program.stop();
	}

	@Test
	public void linksOfEachKindLeadToTheirTargets() throws Exception {
		MainCanvas c = open("t1-links.xml");
		follow("Zum Anker drei"); // i: anchor of the suite
		waitPage("t1-links.xml", 2);
		follow("Zur Seite zwei"); // n: page number
		waitPage("t1-links.xml", 1);
		follow("Ressource"); // l: resource of the jar, parsed as a page
		waitPage("/t1-target.xml", 0);
		assertEquals("T1 Ziel", c.page.encoding);
		follow("Zurück zu den Links"); // y: page of the jar
		waitPage("t1-links.xml", 0);
		assertEquals("T1 Links", c.page.encoding);
		assertEquals("Seite eins", texts(c).get(0));
	}

	@Test
	public void closeLinkLeavesTheFullScreenNote() throws Exception {
		open("t1-links.xml");
		openMenu();
		// The menu's Löschen item, whose note page is checked below.
		choose(10); // Löschen: the note on the full-screen canvas asks first
		MainCanvas note = AppState.instance.nextForm;
		// waitFor returns whatever is shown after the wait, so assertSame also catches a timeout.
		assertSame(note, waitFor(note, 5000));
		assertEquals("Seite löschen", note.page.encoding);
		follow("Notiz"); // x cnote: the close link the engine adds to every full-screen page
		assertSame(AppState.instance.mainForm, waitFor(AppState.instance.mainForm, 5000));
		assertTrue(AppState.instance.nextForm != note);
	}

	@Test
	public void platformRequestWithCloseEndsTheProgram() throws Exception {
		open("t1-exit.xml");
		select("Webseite und Ende");
		fireWithoutWaiting(); // p|close: platformRequest (the host answers false), then exit
		long end = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getCurrentMIDlet() instanceof AppState && System.currentTimeMillis() < end) Thread.sleep(50);
		assertTrue(!(MIDletBridge.getCurrentMIDlet() instanceof AppState));
	}

	@Test
	public void iconMenuEntriesLeadToTheirPages() throws Exception {
		MainCanvas c = open("t1-links.xml");
		Emulator.press("DOWN"); // the menu bar at the top of the page
		Emulator.press("SELECT"); // fire on it opens the menu
		assertTrue(Emulator.waitFor(MenuCanvas.class, 5000) instanceof MenuCanvas);
		choose(0); // home: back to the canvas as it was
		waitPage("t1-links.xml", 0);
		follow("Zum Anker drei");
		waitPage("t1-links.xml", 2);
		openMenu();
		choose(6); // back: the suite's back page (ps i, 0 here)
		waitPage("t1-links.xml", 0);
		openMenu();
		choose(4); // help
		waitPage("help.xml", 0);
		openMenu();
		choose(5); // contact
		waitPage("kontakt.xml", 0);
		openMenu();
		choose(1); // start
		waitPage("index.xml", 0);
		assertEquals("Start", c.page.encoding);
	}

	@Test
	public void pageNumberPopupJumpsToTheTypedPage() throws Exception {
		MainCanvas c = open("t1-links.xml");
		openMenu();
		choose(7); // Gehe zu
		TextBox box = (TextBox) Emulator.waitFor(TextBox.class, 5000);
		Thread.sleep(500); // a user's pace: keys typed after the box's later shows still reach it
		Emulator.type(box, "3");
		assertEquals("3", box.getString());
		// The action command submits the typed number; page 3 is offset 2.
		Emulator.command(AppState.instance.actionCommand);
		waitPage("t1-links.xml", 2);
		assertEquals("Seite drei", texts(c).get(0));
	}

	@Test
	public void reportPageListsTheHistoryPairs() throws Exception {
		MainCanvas c = open("kontakt.xml"); // ps m="Autor|Zalvodor|Stand|2026"
		openMenu();
		choose(8); // Bericht
		long end = System.currentTimeMillis() + 5000;
		while (!"Bericht".equals(c.page.encoding) && System.currentTimeMillis() < end) Thread.sleep(50);
		assertEquals("Bericht", c.page.encoding);
		// The m pairs alternate label and value; each label gets ": " and its value follows as a
		// text of its own.
		assertEquals("[Autor: , Zalvodor, Stand: , 2026]", texts(c).toString());
	}

	@Test
	public void missingJarPageShowsAnErrorAndKeepsThePage() throws Exception {
		MainCanvas c = open("t1-missing.xml");
		follow("Fehlende Seite");
		Alert a = (Alert) Emulator.waitFor(Alert.class, 5000);
		assertEquals("Fehler", a.getTitle());
		assertTrue(a.getString(), a.getString().indexOf("t1-gibtsnicht.xml") >= 0);
		Emulator.command(Alert.DISMISS_COMMAND);
		assertSame(c, Emulator.waitFor(MainCanvas.class, 5000));
		assertEquals("t1-missing.xml", c.page.url);
	}

	@Test
	public void rootRelativeWebLinkShowsNoError() throws Exception {
		MainCanvas c = open("t4-web.xml");
		follow("Webseite"); // h: "/seite.html" is resolved against the page's address
		Program.waitIdle();
		// Still page 0 of t4-web.xml on the same canvas: no alert replaced it.
		assertEquals("t4-web.xml#0", describe(Emulator.current()));
		assertSame(c, Emulator.current());
	}

	@Test
	public void upwardSwipeOnAPageEndingInAnEmptyLineScrolls() throws Exception {
		MainCanvas c = open("t4-swipe.xml"); // the centred break leaves the page's last slot empty
		// A drag from y 150 to 60 in the screen's middle column, 90 pixels upward.
		Emulator.display().pointerDragged(88, 150);
		Emulator.display().pointerReleased(88, 60); // the finger moves up: the page scrolls down
		assertSame(c, Emulator.current());
		assertTrue("the display still takes keys", openMenu() instanceof MenuCanvas);
	}

	@Test
	public void shuffledPagesAreEachShownOnce() throws Exception {
		MainCanvas c = open("t4-shuffle.xml"); // rn="0-10": the ten pages in a random order
		java.util.Set<String> seen = new java.util.HashSet<String>();
		for (int i = 0; i < 10; i++) {
			// The offset counts 0..9 in order while the text shown follows the shuffle.
			assertEquals(i, c.page.offset);
			seen.add(texts(c).get(0));
			Emulator.press("RIGHT");
		}
		// Ten different first texts over ten pages: none was shown twice.
		assertEquals(10, seen.size());
	}

	@Test
	public void iconMenuShowsNoGroupOnBothSides() throws Exception {
		open("t4-shuffle.xml"); // several pages and no flags: four groups of the menu are enabled
		openMenu();
		Emulator.screen(null);
		MenuCanvas m = AppState.instance.menu;
		// Only slots whose third value is positive are compared, pairwise across the two sides.
		for (int i = 0; i < m.leftSlots.length; i++)
			for (int j = 0; j < m.rightSlots.length; j++)
				if (m.leftSlots[i][2] > 0 && m.rightSlots[j][2] > 0)
					assertTrue("item " + m.leftSlots[i][4] + " left and right", m.leftSlots[i][4] != m.rightSlots[j][4]);
	}

	// ---------------------------------------------------------------- helpers

	/** First start (the key wizard is ended with Back), then the page is opened as the program opens index.xml. */
	private static MainCanvas open(String page) throws Exception {
		startAtHelp();
		return load(page);
	}

	/**
	 * Waits up to ms for the target, then 200 ms more so that a display change right after is
	 * seen; returns the current displayable either way.
	 */
	private static Displayable waitFor(Displayable target, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (Emulator.current() != target && System.currentTimeMillis() < end) Thread.sleep(50);
		Thread.sleep(200);
		return Emulator.current();
	}

	/** Moves the selection down to the link showing the text and presses fire. */
	private static void follow(String text) throws Exception {
		select(text);
		Emulator.press("SELECT");
	}

	/** Moves the selection down to the link showing the text. */
	private static void select(String text) throws Exception {
		MainCanvas c = (MainCanvas) Emulator.current();
		// Up to 10 presses; the check comes before each press, so a link that is already selected
		// is not passed by.
		for (int i = 0; i < 10; i++) {
			Element[] e = c.page.elements;
			for (int j = 0; j < e.length; j++) {
				// The link's whole body must equal the text.
				if (e[j] instanceof Cell && e[j].selected && text.equals(new String(((Cell) e[j]).body.chars))) return;
			}
			Emulator.press("DOWN");
		}
		throw new AssertionError("no link " + text + " on " + describe(c));
	}

	/** The menu key (KeyCodes.codes[7], '0' unless the wizard learned another). */
	private static Displayable openMenu() throws Exception {
		Emulator.press("0");
		return Emulator.waitFor(MenuCanvas.class, 5000);
	}

	/** Moves the menu selection with the arrow keys to the item and presses fire. */
	private static void choose(int item) throws Exception {
		MenuCanvas m = AppState.instance.menu;
		// Up to 20 presses: DOWN inside the selected item's group, RIGHT while the target lies in
		// another.
		for (int i = 0; i < 20 && m.selected != item; i++) {
			int g = group(m, m.selected), t = group(m, item);
			Emulator.press(g == t ? "DOWN" : "RIGHT");
		}
		assertEquals(item, m.selected);
		Emulator.press("SELECT");
	}

	/**
	 * -1 for an item in no group.
	 */
	private static int group(MenuCanvas m, int item) {
		for (int i = 0; i < m.groups.length; i++)
			for (int j = 0; j < m.groups[i].length; j++)
				if (m.groups[i][j] == item) return i;
		return -1;
	}
}
