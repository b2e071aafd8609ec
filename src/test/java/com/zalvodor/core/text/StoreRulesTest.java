package com.zalvodor.core.text;

import static com.zalvodor.Program.button;
import static com.zalvodor.Program.canvas;
import static com.zalvodor.Program.count;
import static com.zalvodor.Program.entry;
import static com.zalvodor.Program.load;
import static com.zalvodor.Program.openList;
import static com.zalvodor.Program.save;
import static com.zalvodor.Program.select;
import static com.zalvodor.Program.start;
import static com.zalvodor.Program.startAtHelp;
import static com.zalvodor.Program.waitForPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import com.zalvodor.Emulator;
import com.zalvodor.Program;
import com.zalvodor.core.source.impl.UploadTask;
import com.zalvodor.core.source.impl.XmlPageTask;
import com.zalvodor.core.tags.Page;
import com.zalvodor.m.quiz.QuizStore;
import com.zalvodor.serial.ByteCodec;

/** The store rules the saving jobs rest on: page chunks, settings records, quiz counts, close(). */
public class StoreRulesTest {
	/**
	 * Each test starts the program itself; stopping it here, even after a failure, keeps a running
	 * program out of the next test.
	 */
	@After
	public void stop() throws Exception {
		Program.stop();
	}

	@Test
	public void aPageLargerThanOneChunkIsSavedInBlocksAndReadBack() throws Exception {
		startAtHelp();
		load("t2-big.xml");
		int elements = count(canvas().page.elements);
		long id = save("Gross");
		RecordCache store = RecordPageStore.obtainHandle(id, false, false);
		int[] items = RecordPageStore.readIntArray(18, store);
		int[] blocks = RecordPageStore.readIntArray(19, store);
		// t2-big.xml has two pages, and each ends up in a block of its own.
		assertEquals(2, blocks.length);
		assertEquals(1, items[0]); // the first page alone passes the limit: a block of its own
		assertEquals(2, items[1]);
		// A page over the limit is stored whole rather than split, so its block passes
		// bufferLimit.
		assertTrue(RecordPageStore.readBytes(blocks[0], store).length > RecordPageStore.bufferLimit);
		// an index at or past the item count reads the last item
		assertEquals(count(RecordPageStore.readItems(1, store, canvas().page, false)), count(RecordPageStore.readItems(2, store, canvas().page, false)));
		store.close();
		openList();
		select(entry(id));
		waitForPage("" + id);
		assertEquals("Grosse Seite", canvas().page.encoding);
		assertEquals(2, canvas().page.getCount());
		assertEquals(elements, count(canvas().page.elements));
		new XmlPageTask('n', "1", false, "n").detach(canvas());
		// The pause gives the detached task time to take over before the wait, which could
		// otherwise match the page still shown.
		Thread.sleep(300);
		waitForPage("" + id);
		assertEquals(1, canvas().page.offset);
		// Only the block holding page 1 is read, so there are fewer elements than in the whole
		// page.
		assertTrue(count(canvas().page.elements) < elements);
		// another handle's close closes the page's handle too: leaving still saves its position
		RecordPageStore.obtainHandle(id, false, false).close();
		openList();
		select(entry(id));
		assertEquals(1, Program.waitPage("" + id, 1).page.offset);
	}

	@Test
	public void aSettingAndASavedPageAreReadBackFromTheRecordStore() throws Exception {
		startAtHelp();
		KeyCodes.setFontFace(Font.FACE_PROPORTIONAL);
		load("kontakt.xml");
		long id = save("K");
		// Settings are two parallel string arrays in the "cfg" store: a key and its value share an
		// index.
		String[] keys = ByteCodec.bytesToStringArray(RecordStore.openRecordStore("cfg", false).getRecord(KeyCodes.REC_TEXT_KEYS));
		String[] values = ByteCodec.bytesToStringArray(RecordStore.openRecordStore("cfg", false).getRecord(KeyCodes.REC_TEXT_VALUES));
		assertEquals("" + Font.FACE_PROPORTIONAL, values[indexOf(keys, "ff")]);
		Program.stop();
		// With the in-memory copies cleared, the asserts after the restart pass only if start
		// reads them back from the store.
		KeyCodes.fontFace = -1;
		KeyCodes.recordHandles = new long[0];
		start(true);
		waitForPage("index.xml");
		assertEquals(Font.FACE_PROPORTIONAL, KeyCodes.fontFace);
		assertEquals("K", KeyCodes.getHandleTitle(id));
		Page page = RecordPageStore.loadRecord(id);
		assertEquals("Kontakt", page.encoding);
		assertEquals("kontakt.xml", page.url);
	}

	@Test
	public void theQuizSessionCountIsWrittenAndReadAsAnInt() throws Exception {
		startAtHelp();
		long id = KeyCodes.defaultStoreId();
		RecordCache store = RecordPageStore.obtainHandle(id, true, false);
		QuizStore.recordStart(store);
		QuizStore.recordStart(store);
		QuizStore.recordStart(store);
		int slot = QuizStore.readData(store).slots[0];
		store.close();
		RecordCache again = RecordPageStore.obtainHandle(id, false, false);
		// The count takes four bytes, an int, whatever its value.
		assertEquals(4, RecordPageStore.readBytes(slot, again).length);
		assertEquals(3, QuizStore.readData(again).sessionCount);
	}

	@Test
	public void closeWithoutArgumentKeepsTheStore() throws Exception {
		startAtHelp();
		long id = KeyCodes.defaultStoreId();
		RecordCache store = RecordPageStore.obtainHandle(id, true, false);
		RecordPageStore.writeString(20, "behalten", store);
		store.close();
		// The store stays listed under its id as name while no open handle remains for it.
		assertTrue(indexOf(RecordStore.listRecordStores(), "" + id) >= 0);
		assertEquals(null, RecordPageStore.findHandle(id));
		RecordCache again = RecordPageStore.obtainHandle(id, false, false);
		assertNotNull(again);
		assertEquals("behalten", RecordPageStore.readString(20, again));
	}

	@Test
	public void aFullRecordStoreReachesTheUserAsAnErrorAlert() throws Exception {
		// MicroEmulator reports 1 MiB free; storing a resource reserves a third more than its size
		File big = new File("target/test-classes/t2-full.xml");
		StringBuffer sb = new StringBuffer("<ps t=\"Voll\"><pa>");
		while (sb.length() < 800 * 1024) sb.append("Text, der den Speicher fuellt.<br>\n");
		FileOutputStream out = new FileOutputStream(big);
		out.write(sb.append("</pa></ps>").toString().getBytes("UTF-8"));
		out.close();
		startAtHelp();
		load("t2-store.xml");
		select(button(canvas(), UploadTask.class));
		Alert alert = (Alert) Emulator.waitFor(Alert.class, 8000);
		assertEquals(AlertType.ERROR, alert.getType());
		assertTrue(alert.getString(), alert.getString().indexOf("Speicher voll") >= 0);
		// -1: the failed resource leaves no store behind.
		assertEquals(-1, KeyCodes.findStore("l|t2-full.xml"));
		big.delete();
	}

	/**
	 * A null array counts as not found.
	 */
	private static int indexOf(String[] a, String s) {
		for (int i = 0; a != null && i < a.length; i++) if (a[i].equals(s)) return i;
		return -1;
	}
}
