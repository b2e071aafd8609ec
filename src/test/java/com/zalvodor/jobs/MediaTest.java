package com.zalvodor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;

import com.zalvodor.Emulator;
import com.zalvodor.Program;
import com.zalvodor.app.AppState;
import com.zalvodor.app.ui.InfoCanvas;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.media.MediaHelper;
import com.zalvodor.app.ui.MediaPreviewCanvas;
import com.zalvodor.core.source.impl.RenderTask;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.elements.IconItem;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import com.zalvodor.core.source.impl.XmlPageTask;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.Cell;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.Glyphs;

/** Jobs: the image viewer, the audio player form and the capture items (t3-media.xml, index.xml#medien). */
public class MediaTest {
	@After
	public void stop() throws Exception {
		Program.stop();
	}


	/** An 'l' link to an image opens the viewer: keys pan it, fire on the caption closes it back to the page. */
	@Test
	public void imageLinkOpensTheViewerThatPansAndClosesBackToThePage() throws Exception {
		Page page = openMedia();
		choose("Bild ansehen");
		MediaPreviewCanvas v = (MediaPreviewCanvas) Emulator.waitFor(MediaPreviewCanvas.class, 5000);
		assertEquals("Vorschau", field(v, "caption"));
		int x = ((Integer) field(v, "offsetX")).intValue(), y = ((Integer) field(v, "offsetY")).intValue();
		Emulator.key(KeyCodes.codes[2]); // down; 300x400 is larger than the 176x220 screen both ways
		Emulator.key(KeyCodes.codes[4]); // right
		assertTrue(((Integer) field(v, "offsetY")).intValue() < y);
		assertTrue(((Integer) field(v, "offsetX")).intValue() < x);
		Emulator.key(KeyCodes.codes[0]); // fire
		assertTrue(Emulator.waitFor(MainCanvas.class, 5000) instanceof MainCanvas);
		assertEquals(page, engine());
	}

	/** The audio link of index.xml#medien opens the player form; its Back returns to the page. */
	@Test
	public void audioLinkOpensThePlayerFormAndBackReturns() throws Exception {
		start(false);
		Page before = engine();
		new XmlPageTask('y', "index.xml", false, null).detach(AppState.instance.mainForm);
		waitForPage(before);
		choose("Bild und Ton");
		Thread.sleep(500);
		choose("Ton abspielen");
		Form f = (Form) Emulator.waitFor(Form.class, 5000);
		// a player was made for audio/x-wav (the null ALSA device): the form says it plays
		assertEquals("Audio wird abgespielt", ((StringItem) f.get(0)).getText());
		Emulator.command(MediaHelper.backCommand);
		assertTrue(Emulator.waitFor(MainCanvas.class, 5000) instanceof MainCanvas);
		assertEquals("index.xml", engine().url);
	}

	/** recordim/recordau/recordvi: no capture on this host, each builds the placeholder whose page names the missing support. */
	@Test
	public void captureTagsShowTheirUnsupportedNotice() throws Exception {
		String[] expected = {"Fotoaufnahme wird nicht unterst\u00fctzt", "Audioaufnahme wird nicht unterst\u00fctzt", "Kamera wird nicht unterst\u00fctzt"};
		for (int n = 0; n < expected.length; n++) {
			Page page = openMedia();
			Element[] els = page.elements;
			int found = -1;
			for (int i = 0, k = -1; i < els.length && found < 0; i++)
				if (els[i] instanceof IconItem && ((IconItem) els[i]).onClick instanceof RenderTask && ++k == n) found = i;
			assertTrue("placeholder " + n, found >= 0);
			for (int i = 0; i < 40 && !els[found].selected; i++)
				Emulator.press("DOWN");
			Emulator.press("SELECT");
			waitForPage(page);
			assertEquals(expected[n] + "\n", text(engine()));
			Program.stop();
		}
	}

	private static Page openMedia() throws Exception {
		start(false);
		Page before = engine();
		new XmlPageTask('y', "/t3-media.xml", false, null).detach(AppState.instance.mainForm);
		return waitForPage(before);
	}

	private static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Starts the MIDlet; a first start leaves the key wizard with Back. */
	private static void start(boolean keepStore) throws Exception {
		Emulator.start("com.zalvodor.midlet.MyMLE", keepStore);
		if (!keepStore) {
			Emulator.waitFor(InfoCanvas.class, 5000);
			Emulator.command(AppState.instance.backCommand);
		}
		Emulator.waitFor(MainCanvas.class, 5000);
		String home = keepStore ? "index.xml" : "help.xml";
		for (int i = 0; i < 100 && (engine() == null || !home.equals(engine().url)); i++)
			Thread.sleep(50);
	}

	/** Moves the focus to the link with the given text and presses fire; waits for the next page. */
	private static void choose(String label) throws Exception {
		Page page = engine();
		Element[] els = page.elements;
		int idx = -1;
		for (int i = 0; i < els.length; i++)
			if (els[i] instanceof Cell && ((Cell) els[i]).body != null && new String(((Cell) els[i]).body.chars).trim().equals(label)) idx = i;
		assertTrue("no link " + label + " in " + text(page), idx >= 0);
		for (int i = 0; i < 40 && !els[idx].selected; i++)
			Emulator.press("DOWN");
		Emulator.press("SELECT");

	}

	private static Page waitForPage() throws Exception {
		return waitForPage(null);
	}

	private static Page waitForPage(Page old) throws Exception {
		for (int i = 0; i < 100 && (engine() == old || engine() == null || !(Emulator.current() instanceof MainCanvas)); i++)
			Thread.sleep(50);
		Thread.sleep(400); // the task's progress screen may still come and go
		Emulator.waitFor(MainCanvas.class, 5000);
		return engine();
	}

	private static String text(Page p) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < p.elements.length; i++)
			if (p.elements[i] instanceof Glyphs) b.append(((Glyphs) p.elements[i]).chars).append('\n');
		return b.toString();
	}

	private static Page engine() {
		return AppState.instance.mainForm.engine;
	}
}
