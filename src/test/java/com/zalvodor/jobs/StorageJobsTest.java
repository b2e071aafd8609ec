package com.zalvodor.jobs;

import static com.zalvodor.Program.button;
import static com.zalvodor.Program.canvas;
import static com.zalvodor.Program.count;
import static com.zalvodor.Program.entry;
import static com.zalvodor.Program.field;
import static com.zalvodor.Program.load;
import static com.zalvodor.Program.openList;
import static com.zalvodor.Program.save;
import static com.zalvodor.Program.get;
import static com.zalvodor.Program.select;
import static com.zalvodor.Program.startAtHelp;
import static com.zalvodor.Program.type;
import static com.zalvodor.Program.value;
import static com.zalvodor.Program.waitFor;
import static com.zalvodor.Program.waitForPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import com.zalvodor.Emulator;
import com.zalvodor.Program;
import com.zalvodor.app.AppState;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.cache.ui.SelectItem;
import com.zalvodor.core.source.impl.ToggleTask;
import com.zalvodor.core.source.impl.UploadTask;
import com.zalvodor.core.source.impl.XmlPageTask;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.elements.Cell;
import com.zalvodor.elements.ChoiceItem;
import com.zalvodor.elements.EditField;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.Group;
import com.zalvodor.m.layout.PageLoader;

/** Saved pages, kept form values, the content store and the content package import. */
public class StorageJobsTest {
	@After
	public void stop() throws Exception {
		Program.stop();
	}

	@Test
	public void saveNamesThePageAndTheListOpensIt() throws Exception {
		startAtHelp();
		// FLAG_HIDDEN set on the help page is what lets the menu offer saving.
		assertTrue((canvas().page.flags & PageLoader.FLAG_HIDDEN) != 0); // s="1": the menu offers Speichern
		int elements = count(canvas().page.elements);
		// The returned id is both the url the saved page opens under and the name of its record
		// store.
		long id = save("Meine Hilfe");
		assertEquals("Meine Hilfe", KeyCodes.getHandleTitle(id));
		openList();
		select(entry(id));
		waitForPage("" + id);
		assertEquals("Hilfe", canvas().page.encoding);
		// Same element count as the page that was saved, so it was rebuilt in full from its store.
		assertEquals(elements, count(canvas().page.elements));
		assertNotNull(canvas().page.store);
	}

	@Test
	public void settingsLinkListsTheSavedPagesAndAnEntryDeletesItsPage() throws Exception {
		startAtHelp();
		long id = save("Auch weg");
		assertTrue(storeExists(id));
		load("einstellungen.xml");
		Program.choose("Gespeicherte Seiten l\u00f6schen");
		// the list of deletable pages, titled like the settings
		waitFor(canvas(), "Einstellungen:");
		select(entry(id));
		waitFor(canvas(), "Einstellungen:");
		assertFalse(registered(id));
		assertFalse(storeExists(id));
		// The test saved only this page, so no handle is left.
		assertEquals(0, KeyCodes.recordHandles.length);
	}

	@Test
	public void formValuesAreKeptWhenComingBackToThePage() throws Exception {
		startAtHelp();
		load("index.xml");
		anchor("formular");
		type("name", "Anna");
		assertEquals("0", value("info"));
		// Selecting the info field switches it from 0 to 1.
		select((Element) field("info"));
		assertEquals("1", value("info"));
		Element farbe = (Element) field("farbe");
		select(farbe);
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) Emulator.waitFor(javax.microedition.lcdui.List.class, 3000);
		// Index 2 picks the third option, blau.
		list.setSelectedIndex(2, true);
		// The list is confirmed with the owner's selectCommand, read through reflection.
		Emulator.command((javax.microedition.lcdui.Command) get(farbe.owner, "selectCommand"));
		waitForPage("index.xml");
		// The value is read before leaving the anchor, so the check after coming back compares it
		// with what was picked.
		String blue = value("farbe");
		anchor("start");
		// Jumping to the start anchor scrolls the page to the top.
		assertEquals(0, canvas().page.offset);
		anchor("formular");
		assertEquals("Anna", value("name"));
		assertEquals("1", value("info"));
		assertEquals("blau", blue);
		assertEquals(blue, value("farbe"));
	}

	@Test
	public void storeLinkKeepsTheContactPageWhoseDeleteItemAsksFirst() throws Exception {
		startAtHelp();
		load("index.xml");
		select(button(canvas(), UploadTask.class)); // "Kontaktseite ablegen"
		waitForPage("index.xml");
		// A page kept by the store link is found by "l|" and its page name.
		long id = KeyCodes.findStore("l|kontakt.xml");
		assertTrue(id >= 0);
		openList();
		select(entry(id));
		waitForPage("" + id);
		assertEquals("Kontakt", canvas().page.encoding);
		assertTrue((canvas().page.flags & PageLoader.FLAG_MAP) != 0); // m: the menu offers Bericht and Löschen
		// Detaching ToggleTask(true) opens the delete note on nextForm instead of deleting at
		// once.
		new ToggleTask(true).detach(canvas());
		MainCanvas note = AppState.instance.nextForm;
		waitFor(note, "Seite l\u00f6schen");
		select(note, button(note, ToggleTask.class));
		waitForPage("0");
		assertFalse(registered(id));
		assertFalse(storeExists(id));
	}

	@Test
	public void contentPackageLinkImportsTheManifestPage() throws Exception {
		startAtHelp();
		load("index.xml");
		Program.choose("Paket \u00f6ffnen");
		waitForPage("/paket.zip");
		assertEquals("Paket", canvas().page.encoding);
		assertTrue(count(canvas().page.elements) > 1);
	}

	@Test
	public void aChoiceMayStartWithoutSelectionAndKeepsThePickedOptionOfASharedValue() throws Exception {
		startAtHelp();
		load("/t6-choice.xml"); // v="-1": no selection given
		assertEquals("a", value("ohne"));
		ChoiceItem gleich = (ChoiceItem) field("gleich"); // both options have the value x
		select(gleich);
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) Emulator.waitFor(javax.microedition.lcdui.List.class, 3000);
		// Both options share the value x, so the test checks the picked index and text, since the
		// value alone cannot tell them apart.
		list.setSelectedIndex(1, true);
		Emulator.command((javax.microedition.lcdui.Command) get(gleich.owner, "selectCommand"));
		waitForPage("/t6-choice.xml");
		assertEquals(1, gleich.selectedIndices[0]);
		assertEquals("Rechts", gleich.text);
	}

	@Test
	public void aResultAtItsLowestThresholdShowsTheLastLabel() throws Exception {
		startAtHelp();
		load("/t6-res.xml"); // thresholds p="0", and nothing answered: 0 %
		SelectItem res = null;
		for (int i = 0; i < canvas().page.elements.length; i++)
			if (canvas().page.elements[i] instanceof SelectItem) res = (SelectItem) canvas().page.elements[i];
		assertEquals(0, res.percent);
		assertEquals("Schwach", res.text);
	}

	@Test
	public void aTextWithoutActionIsStoredAndReadBack() throws Exception {
		startAtHelp();
		Cell cell = null;
		for (int i = 0; cell == null && i < canvas().page.elements.length; i++)
			if (canvas().page.elements[i] instanceof Cell) cell = (Cell) canvas().page.elements[i];
		// Clearing the action is what the stored and read-back copy must keep.
		cell.action = null;
		Cell back = (Cell) cell.owner.deserialize(cell.owner.serialize(cell), canvas().page);
		assertNull(back.action);
		assertEquals(new String(cell.body.chars), new String(back.body.chars));
	}

	@Test
	public void aLongPasswordIsMaskedInsideItsBox() throws Exception {
		startAtHelp();
		load("/t6-pass.xml");
		EditField pw = (EditField) field("pw");
		int[] masked = pixels();
		// Both the text and its display text are cleared, so the second shot shows the box without
		// the mask.
		pw.text = ""; // the box without its mask
		pw.displayText = null;
		int[] empty = pixels();
		int min = Integer.MAX_VALUE, max = -1;
		// Rows are 176 pixels wide, so i % 176 is the column; i = 530 is column 2 of row 3.
		for (int i = 0; i < masked.length; i++)
			if (masked[i] != empty[i]) {
				min = Math.min(min, i % 176);
				max = Math.max(max, i % 176);
			}
		assertTrue(max > min);
		// The changed columns must span less than sizes[2] minus sizes[0].
		assertTrue(max - min + " px", max - min < pw.sizes[2] - pw.sizes[0]);
	}

	@Test
	public void aBlockScrolledAboveTheClipPaintsNoItemBelowItself() throws Exception {
		startAtHelp();
		load("/t6-block.xml");
		Group block = null;
		for (int i = 0; i < canvas().page.elements.length; i++)
			if (canvas().page.elements[i] instanceof Group) block = (Group) canvas().page.elements[i];
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(176, 400);
		javax.microedition.lcdui.Graphics g = img.getGraphics();
		g.setClip(0, 50, 176, 350);
		// With sizes[1] = 10, y = 10 and the block's top is at row 20, 30 above the clip at 50.
		int y = 50 - block.sizes[1] - 30; // the block's top 30 px above the clip
		block.owner.paint(block, g, 0, y, canvas());
		// This is the first row under the block; every row from here to 399 must stay white.
		int below = block.sizes[3] + y + 1;
		int[] rgb = new int[176 * (400 - below)];
		img.getRGB(rgb, 0, 176, 0, below, 176, 400 - below);
		for (int i = 0; i < rgb.length; i++)
			assertEquals("row " + (below + i / 176), 0xffffff, rgb[i] & 0xffffff);
	}

	// ------------------------------------------------------------------ helpers

	/** The screen's pixels, 176 a row. */
	private static int[] pixels() throws Exception {
		BufferedImage s = Emulator.screen(null);
		// Read with a scan length of 176, one row per 176 ints.
		return s.getRGB(0, 0, 176, s.getHeight(), null, 0, 176);
	}

	private static void anchor(String name) throws Exception {
		String url = canvas().page.url;
		// 'i' jumps to the named anchor on the current page; the sleep lets the jump start before
		// waiting on the same url.
		new XmlPageTask('i', name, false, null).detach(canvas());
		Thread.sleep(200);
		waitForPage(url);
	}

	private static boolean registered(long id) {
		for (int i = 0; i < KeyCodes.recordHandles.length; i++)
			if (KeyCodes.recordHandles[i] == id) return true;
		return false;
	}

	private static boolean storeExists(long id) {
		String[] names = RecordStore.listRecordStores();
		// listRecordStores returns null when there is no record store at all.
		for (int i = 0; names != null && i < names.length; i++)
			if (names[i].equals("" + id)) return true;
		return false;
	}
}
