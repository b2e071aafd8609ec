package com.zalvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import com.zalvodor.app.AppState;
import com.zalvodor.app.command.DisplayHandler;
import com.zalvodor.app.command.KeyHandler;
import com.zalvodor.app.command.Task;
import com.zalvodor.app.ui.InfoCanvas;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.core.source.impl.SaveTask;
import com.zalvodor.core.source.impl.XmlPageTask;
import com.zalvodor.core.tags.Page;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.core.text.RecordCache;
import com.zalvodor.elements.Cell;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.Glyphs;
import com.zalvodor.elements.Linked;
import com.zalvodor.m.quiz.QuizStore;
import com.zalvodor.m.quiz.StoreData;
import com.zalvodor.m.task.SessionTask;
import com.zalvodor.media.util.TextUtil;

/**
 * Helpers that drive the program the way the job tests do: start it (past the first-run key wizard),
 * open pages on the main canvas and wait for them, pick and fill their elements, save pages, and stop
 * it once no task runs.
 */
public class Program {
	public static final String MIDLET = "com.zalvodor.midlet.MyMLE";

	/** Starts the program (an empty record store unless keepStore) and returns the first screen it shows. */
	public static Displayable start(boolean keepStore) throws Exception {
		Emulator.start(MIDLET, keepStore);
		// Polls every 5 ms for up to 5 s, and returns null if nothing has been shown by then.
		long end = System.currentTimeMillis() + 5000;
		Displayable d = Emulator.display().getCurrent();
		while (d == null && System.currentTimeMillis() < end) {
			Thread.sleep(5);
			d = Emulator.display().getCurrent();
		}
		return d;
	}

	/** First start: the key wizard is ended with Back, then help.xml is shown. */
	public static void startAtHelp() throws Exception {
		start(false);
		assertTrue(Emulator.waitFor(InfoCanvas.class, 5000) instanceof InfoCanvas);
		waitIdle(); // the start task runs on a moment after the wizard shows; a Back before its end can be lost
		Emulator.command(AppState.instance.backCommand);
		waitForPage("help.xml");
	}

	/**
	 * Stops the program once no task runs: AppState.clearPages (locks the MIDlet, then each task)
	 * deadlocks with a task finishing at that moment (BackgroundTask.finish locks the task, then the
	 * MIDlet in prunePages). A task already taken off the page list (as when the program exits) is
	 * waited for too: running on into the next start, it would find that start's statics reset.
	 */
	public static void stop() throws Exception {
		waitIdle();
		Emulator.stop();
	}

	/** Waits up to 5 s until no task runs, on the page list or off it. */
	public static void waitIdle() throws Exception {
		long end = System.currentTimeMillis() + 5000;
		// && binds before ||, so the page list is checked only while AppState.instance exists, but
		// task threads are always checked; after 5 s it gives up without failing.
		while ((AppState.instance != null && busy() || taskThreadRuns()) && System.currentTimeMillis() < end)
			Thread.sleep(50);
	}

	private static boolean taskThreadRuns() {
		java.util.Iterator it = Thread.getAllStackTraces().entrySet().iterator();
		while (it.hasNext()) {
			StackTraceElement[] s = (StackTraceElement[]) ((java.util.Map.Entry) it.next()).getValue();
			// Only frames of Task's own run count, because a subclass that overrides run shows
			// under its own class name.
			for (int i = 0; i < s.length; i++)
				if (s[i].getClassName().equals(Task.class.getName()) && s[i].getMethodName().equals("run")) return true;
		}
		return false;
	}

	/** Whether a page handler is still active or its task's thread still runs. */
	public static boolean busy() throws Exception {
		// Reads the private field by its name, so renaming pages in AppState breaks this.
		java.lang.reflect.Field f = AppState.class.getDeclaredField("pages");
		f.setAccessible(true);
		DisplayHandler[] pages = (DisplayHandler[]) f.get(AppState.instance);
		// A Task counts as busy while its thread is alive, even once its handler is no longer
		// active.
		for (int i = 0; pages != null && i < pages.length; i++)
			if (pages[i] != null && (pages[i].isActive()
					|| pages[i] instanceof Task && ((Task) pages[i]).thread != null && ((Task) pages[i]).thread.isAlive()))
				return true;
		return false;
	}

	public static MainCanvas canvas() {
		return AppState.instance.mainForm;
	}

	/** Opens a page of the jar on the main canvas as the program opens index.xml. */
	public static MainCanvas load(String page) throws Exception {
		new XmlPageTask('y', page, false, null).detach(canvas());
		return waitForPage(page);
	}

	/** Waits until the main canvas shows the page and no task (page load, text box) runs any more. */
	public static MainCanvas waitForPage(String url) throws Exception {
		return waitPage(url, -1);
	}

	/** As waitForPage, at the given page of the suite (offset; -1 for any). */
	public static MainCanvas waitPage(String url, int offset) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			MainCanvas c = canvas();
			// Emulator.current flushes the event queue on every poll; the canvas must be the one
			// shown, not just hold the page.
			if (Emulator.current() == c && c != null && c.page != null && url.equals(c.page.url)
					&& (offset < 0 || c.page.offset == offset) && !busy())
				return c;
			Thread.sleep(50);
		}
		throw new AssertionError("page " + url + (offset < 0 ? "" : "#" + offset) + " not shown; current "
				+ describe(Emulator.current()));
	}

	/** Waits until the canvas is shown with a title starting with the text and no task runs. */
	public static void waitFor(MainCanvas c, String title) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			// The title is matched as a prefix of page.encoding; c must not be null here, unlike
			// in waitPage.
			if (Emulator.current() == c && c.page != null && c.page.encoding != null && c.page.encoding.startsWith(title) && !busy()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("no page " + title + " on " + c + "; current " + describe(Emulator.current()));
	}

	/** A page canvas as url#offset, an alert by its text. */
	public static String describe(Displayable d) {
		if (d instanceof MainCanvas && ((MainCanvas) d).page != null)
			return ((MainCanvas) d).page.url + "#" + ((MainCanvas) d).page.offset;
		if (d instanceof Alert) return "Alert " + ((Alert) d).getString();
		return String.valueOf(d);
	}

	/** The texts of the canvas's elements in order. */
	public static List<String> texts(MainCanvas c) {
		List<String> l = new ArrayList<String>();
		Element[] e = c.page.elements;
		// Null entries and non-Glyphs elements are skipped, so the list can be shorter than
		// elements.
		for (int i = 0; i < e.length; i++) if (e[i] instanceof Glyphs) l.add(new String(((Glyphs) e[i]).chars));
		return l;
	}

	/** The form field (text box, check box) named so on the main canvas. */
	public static Linked field(String name) {
		Element[] els = canvas().page.elements;
		for (int i = 0; i < els.length; i++)
			if (els[i] instanceof Linked) {
				Linked l = (Linked) els[i];
				// The first Linked element whose link text equals the name wins.
				if (name.equals(l.getLink().getText(false, l))) return l;
			}
		throw new AssertionError("no field " + name);
	}

	public static String value(String name) {
		Linked l = field(name);
		return l.getLink().getValue(false, l);
	}

	/** Opens the field's text box with the select key, types the text and confirms. */
	public static void type(String name, String text) throws Exception {
		select((Element) field(name));
		TextBox box = (TextBox) Emulator.waitFor(TextBox.class, 3000);
		// The string is set directly here, not typed key by key as in save.
		box.setString(text);
		Emulator.command(AppState.instance.actionCommand);
		waitForPage(canvas().page.url);
		assertEquals(text, value(name));
	}

	/** Moves the focus on the main canvas to the element and presses the select key on it. */
	public static void select(Element e) {
		select(canvas(), e);
	}

	public static void select(MainCanvas c, Element e) {
		Element[] els = c.page.elements;
		for (int i = 0; i < els.length; i++)
			if (els[i] != null) {
				// Exactly the target ends up selected; null entries are left alone.
				els[i].selected = els[i] == e;
				if (els[i] == e) c.page.selectedIndex = i;
			}
		Emulator.key(KeyHandler.keyCodes[0]);
	}

	/** Fire, without Emulator's wait on the event queue, which fails once the MIDlet is gone. */
	public static void fireWithoutWaiting() {
		Emulator.display().keyPressed(KeyCodes.codes[0]);
		Emulator.display().keyReleased(KeyCodes.codes[0]);
	}

	/** The menu's save entry: saves the current page, then names it in the text box; returns its id. */
	public static long save(String name) throws Exception {
		// Snapshot of the handles; the new id is the first one not in it. Example: before {3, 5},
		// after {3, 8, 5}, gives 8.
		long[] before = KeyCodes.recordHandles;
		new SaveTask().detach(canvas());
		TextBox box = (TextBox) Emulator.waitFor(TextBox.class, 5000);
		assertTrue(box instanceof TextBox);
		Thread.sleep(500); // a user's pace: keys typed after the box's later shows still reach it
		Emulator.type(box, name);
		assertEquals(name, box.getString());
		// OK while the display's thread is held, as on a busy machine: the screens the save shows queue behind it
		final java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1);
		Emulator.display().getDisplay().callSerially(new Runnable() {
			public void run() { try { busy.await(); } catch (InterruptedException e) { } }
		});
		Emulator.display().commandAction(AppState.instance.actionCommand, box);
		// Released only after the OK is handed over, because waitForPage flushes the queue and
		// would stall while the runnable still waits.
		busy.countDown();
		waitForPage(canvas().page.url);
		for (int i = 0; i < KeyCodes.recordHandles.length; i++) {
			long id = KeyCodes.recordHandles[i];
			boolean old = false;
			for (int j = 0; j < before.length; j++) old |= before[j] == id;
			if (!old) return id;
		}
		throw new AssertionError("nothing saved");
	}

	/** The menu's saved pages entry. */
	public static void openList() throws Exception {
		// The saved-pages list is the page with url "0".
		new XmlPageTask("0", "0").detach(canvas());
		waitForPage("0");
	}

	/** The entry of a saved page on the list page. */
	public static Element entry(long id) {
		Element[] els = canvas().page.elements;
		for (int i = 0; i < els.length; i++) {
			// The id is compared as its decimal text, so id 12 matches fileName "12".
			Object a = els[i] == null ? null : actionOf(els[i]);
			if (a instanceof XmlPageTask && ("" + id).equals(get(a, "fileName"))) return els[i];
		}
		throw new AssertionError("no entry for " + id);
	}

	/** The first element on the canvas whose action is of the class. */
	public static Element button(MainCanvas c, Class action) {
		Element[] els = c.page.elements;
		// actionOf gives null for elements without an action, and isInstance(null) is false.
		for (int i = 0; i < els.length; i++)
			if (els[i] != null && action.isInstance(actionOf(els[i]))) return els[i];
		throw new AssertionError("no button " + action);
	}

	/** The number of elements that are not null. */
	public static int count(Object[] a) {
		int n = 0;
		for (int i = 0; i < a.length; i++) if (a[i] != null) n++;
		return n;
	}

	/** The element's public action (or onClick) field, null without one. */
	public static Object actionOf(Object e) {
		// getField finds public fields only, inherited ones included; any failure falls through to
		// onClick, then to null.
		try { return e.getClass().getField("action").get(e); } catch (Throwable t) {
			try { return e.getClass().getField("onClick").get(e); } catch (Throwable t2) { return null; } }
	}

	/** The value of a field declared by the object's class, private ones too. */
	public static Object get(Object o, String name) {
		try {
			// getDeclaredField sees only the object's own class, so a field from a superclass
			// throws a RuntimeException.
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// the quiz page t3-quiz.xml, for the quiz tests
	public static Page openQuiz() throws Exception {
		return openQuiz("/t3-quiz.xml", "T3 Quiz");
	}

	public static Page openQuiz(String url, String title) throws Exception {
		new XmlPageTask('y', url, false, null).detach(AppState.instance.mainForm);
		Page before = engine();
		// Up to 100 polls of 50 ms, waiting for a new Page object with this url on a shown
		// MainCanvas; the title is asserted even after a timeout.
		for (int i = 0; i < 100 && (engine() == before || !url.equals(url()) || !(Emulator.current() instanceof MainCanvas)); i++)
			Thread.sleep(50);
		assertEquals(title, engine().encoding);
		return engine();
	}

	/** Presses the check button (the SessionTask cell built at </que>) and returns the result page's text. */
	public static String check() throws Exception {
		Element[] els = engine().elements;
		int button = -1;
		// There is no break, so the last SessionTask cell wins; with none, button stays -1 and
		// select fails on the index.
		for (int i = 0; i < els.length; i++)
			if (els[i] instanceof Cell && ((Cell) els[i]).action instanceof SessionTask) button = i;
		Page quiz = engine();
		select(button);
		for (int i = 0; i < 100 && (engine() == quiz || !(Emulator.current() instanceof MainCanvas)); i++)
			Thread.sleep(50);
		// A further pause before waiting for the main canvas, as in waitForPage(Page).
		Thread.sleep(400);
		Emulator.waitFor(MainCanvas.class, 5000);
		return text();
	}

	/** Moves the focus down to element idx and presses fire on it. */
	public static void select(int idx) throws Exception {
		Element[] els = engine().elements;
		// At most 40 DOWN presses; the assertion fails if the focus never reaches idx.
		for (int i = 0; i < 40 && !els[idx].selected; i++)
			Emulator.press("DOWN");
		assertTrue("focus on " + idx, els[idx].selected);
		Emulator.press("SELECT");
	}

	public static int answered(RecordCache store) {
		return answered(store, "t3q");
	}

	/** The first score kept for the quiz key, read again from the records. */
	public static int answered(RecordCache store, String key) {
		store.owner = null; // read the records again, not the cache
		StoreData d = QuizStore.readData(store);
		return d.answered[TextUtil.indexOfString(d.keys, key)];
	}

	public static Page engine() {
		return AppState.instance.mainForm.page;
	}

	public static String url() {
		return engine() == null ? null : engine().url;
	}

	public static String text() {
		return text(engine());
	}

	/** The text lines of a page, one per line. */
	public static String text(Page p) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < p.elements.length; i++)
			if (p.elements[i] instanceof Glyphs) b.append(((Glyphs) p.elements[i]).chars).append('\n');
		return b.toString();
	}

	/** Starts the MIDlet; a first start leaves the key wizard with Back (help.xml), a restart shows index.xml. */
	public static void startAtHome(boolean keepStore) throws Exception {
		if (!keepStore) {
			startAtHelp();
			return;
		}
		Emulator.start(MIDLET, true);
		Emulator.waitFor(MainCanvas.class, 5000);
		// Waits up to 5 s for index.xml; nothing fails here if it never appears.
		for (int i = 0; i < 100 && (engine() == null || !"index.xml".equals(engine().url)); i++)
			Thread.sleep(50);
	}

	/** Moves the focus to the link with the given text and presses fire. */
	public static void choose(String label) throws Exception {
		Page page = engine();
		Element[] els = page.elements;
		int idx = -1;
		// Labels are compared after trimming; with several matches the last one is used.
		for (int i = 0; i < els.length; i++)
			if (els[i] instanceof Cell && ((Cell) els[i]).body != null && new String(((Cell) els[i]).body.chars).trim().equals(label)) idx = i;
		assertTrue("no link " + label + " in " + text(page), idx >= 0);
		// Up to 100 DOWN presses, moving the real focus instead of setting selected as
		// select(MainCanvas, Element) does.
		for (int i = 0; i < 100 && !els[idx].selected; i++)
			Emulator.press("DOWN");
		assertTrue("link " + label + " never got the focus", els[idx].selected);
		Emulator.press("SELECT");
	}

	/** Waits until another page than old is shown on the main canvas, and returns it. */
	public static Page waitForPage(Page old) throws Exception {
		// Waits up to 5 s for a different Page object on a shown MainCanvas; nothing fails if it
		// stays the same.
		for (int i = 0; i < 100 && (engine() == old || engine() == null || !(Emulator.current() instanceof MainCanvas)); i++)
			Thread.sleep(50);
		Thread.sleep(400); // the task's progress screen may still come and go
		Emulator.waitFor(MainCanvas.class, 5000);
		return engine();
	}
}
