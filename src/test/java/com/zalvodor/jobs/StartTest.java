package com.zalvodor.jobs;

import static com.zalvodor.Program.fireWithoutWaiting;
import static com.zalvodor.Program.start;
import static com.zalvodor.Program.startAtHelp;
import static com.zalvodor.Program.texts;
import static com.zalvodor.Program.waitForPage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.MIDletBridge;

import com.zalvodor.Emulator;
import com.zalvodor.Program;
import com.zalvodor.app.AppState;
import com.zalvodor.app.ui.InfoCanvas;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.MenuCanvas;
import com.zalvodor.app.ui.ProgressCanvas;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.serial.ByteCodec;

/** Start (loading screen, key wizard, help, index), the first-run key wizard, and exit. */
public class StartTest {
	/**
	 * Each test waits on emulator screens, so a screen that never comes fails after 60 s instead
	 * of hanging.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@After
	public void stop() throws Exception {
		Program.stop();
	}

	@Test
	public void startShowsLoadingThenTheWizardThenHelpAndStartOpensTheIndex() throws Exception {
		// start(false) begins on an empty store, so the key wizard follows the loading screen.
		assertTrue("loading screen first", start(false) instanceof ProgressCanvas);
		assertTrue(Emulator.waitFor(InfoCanvas.class, 5000) instanceof InfoCanvas);
		// Going back ends the wizard without learning any key.
		Emulator.command(AppState.instance.backCommand); // ends the wizard
		MainCanvas c = waitForPage("help.xml");
		assertEquals("Hilfe", c.page.encoding);
		Emulator.press("0"); // menu key
		assertTrue(Emulator.waitFor(MenuCanvas.class, 5000) instanceof MenuCanvas);
		Emulator.press("RIGHT"); // group of the pages: Startseite first
		assertEquals("Startseite", AppState.instance.menu.labels[AppState.instance.menu.selected]);
		Emulator.press("SELECT");
		c = waitForPage("index.xml");
		assertEquals("Start", c.page.encoding);
		assertEquals(5, c.page.getCount());
		assertEquals("Willkommen", texts(c).get(0));
	}

	@Test
	public void firstRunWizardSavesTheLearnedKeysAndTheyAreKeptAfterARestart() throws Exception {
		start(false);
		Emulator.waitFor(InfoCanvas.class, 5000);
		Emulator.press("SELECT"); // "any key" starts the wizard; nothing is learned yet
		// fire, up, down, left, right, then the key that ends it, which becomes the menu key
		String[] keys = { "1", "4", "6", "7", "9", "3" };
		for (int i = 0; i < keys.length; i++) {
			Emulator.press(keys[i]);
			Thread.sleep(100);
		}
		// Only six keys are pressed, yet '*' and '#' fill slots 6 and 7, and the ending key '3'
		// comes last as the menu key: 8 codes.
		int[] learned = { '1', '4', '6', '7', '9', '*', '#', '3' };
		waitForPage("help.xml");
		assertArrayEquals(learned, KeyCodes.codes);
		RecordStore cfg = RecordStore.openRecordStore("cfg", false);
		// Record 2 of the cfg store holds the same codes as bytes.
		assertArrayEquals(learned, ByteCodec.bytesToIntArray(cfg.getRecord(2)));
		cfg.closeRecordStore();

		Program.stop();
		start(true); // restart with the store of the first start
		MainCanvas c = waitForPage("index.xml"); // no wizard now
		assertArrayEquals(learned, KeyCodes.codes);
		Emulator.press("3"); // the learned menu key (not one of KeyHandler's built-in keys)
		assertTrue(Emulator.waitFor(MenuCanvas.class, 5000) instanceof MenuCanvas);
		// The menu keeps the canvas it was opened from.
		assertEquals(c, AppState.instance.menu.pageCanvas);
	}

	@Test
	public void closableMessageShowsItsTextAndStaysClosed() throws Exception {
		startAtHelp();
		ProgressCanvas m = AppState.instance.progress;
		m.open(true, null); // a message with the close button and no text of its own: the default text
		// heightText is read through reflection; above 0 means the default text was laid out.
		assertTrue("default text laid out", ((Integer) Program.get(m, "heightText")).intValue() > 0);
		Emulator.command(AppState.instance.confirmCommand);
		waitForPage("help.xml");
		m.requestRepaint(); // a late progress update
		// The late repaint must not bring the message back over the main form.
		assertSame(AppState.instance.mainForm, Emulator.current());
	}

	@Test
	public void exitInTheMenuEndsTheProgram() throws Exception {
		startAtHelp();
		Emulator.press("0");
		Emulator.waitFor(MenuCanvas.class, 5000);
		Emulator.press("LEFT"); // the last group: Beenden
		assertEquals("Beenden", AppState.instance.menu.labels[AppState.instance.menu.selected]);
		// The program ends, so no page would come to wait for.
		fireWithoutWaiting();
		long end = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getCurrentMIDlet() instanceof AppState && System.currentTimeMillis() < end) Thread.sleep(50);
		assertFalse("MIDlet destroyed, the emulator's launcher runs", MIDletBridge.getCurrentMIDlet() instanceof AppState);
	}
}
