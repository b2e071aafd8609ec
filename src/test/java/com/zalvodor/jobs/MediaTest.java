package com.zalvodor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;

import static com.zalvodor.Program.choose;
import static com.zalvodor.Program.engine;
import static com.zalvodor.Program.get;
import static com.zalvodor.Program.startAtHome;
import static com.zalvodor.Program.text;
import static com.zalvodor.Program.waitForPage;

import com.zalvodor.Emulator;
import com.zalvodor.Program;
import com.zalvodor.app.AppState;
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
import com.zalvodor.m.g.audio.MediaPlayerForm;
import com.zalvodor.media.player.CaptureSettings;
import com.zalvodor.media.player.MediaPlayback;
import com.zalvodor.m.g.video.VideoItem;
import com.zalvodor.m.g.video.VideoItemHandler;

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
		assertEquals("Vorschau", get(v, "caption"));
		// These are the start offsets; panning lowers them, so the asserts below check only the
		// direction.
		int x = ((Integer) get(v, "offsetX")).intValue(), y = ((Integer) get(v, "offsetY")).intValue();
		Emulator.key(KeyCodes.codes[2]); // down; 300x400 is larger than the 176x220 screen both ways
		Emulator.key(KeyCodes.codes[4]); // right
		assertTrue(((Integer) get(v, "offsetY")).intValue() < y);
		assertTrue(((Integer) get(v, "offsetX")).intValue() < x);
		Emulator.key(KeyCodes.codes[0]); // fire
		assertTrue(Emulator.waitFor(MainCanvas.class, 5000) instanceof MainCanvas);
		// The same Page object: the viewer returns to the page without reloading it.
		assertEquals(page, engine());
	}

	/** The audio link of index.xml#medien opens the player form; its Back returns to the page. */
	@Test
	public void audioLinkOpensThePlayerFormAndBackReturns() throws Exception {
		startAtHome(false);
		Page before = engine();
		new XmlPageTask('y', "index.xml", false, null).detach(AppState.instance.mainForm);
		waitForPage(before);
		choose("Bild und Ton");
		// The link stays inside index.xml, so a pause rather than a page wait lets it settle
		// before the next link is looked up.
		Thread.sleep(500);
		choose("Ton abspielen");
		Form f = (Form) Emulator.waitFor(Form.class, 5000);
		// a player was made for audio/x-wav (the null ALSA device): the form says it plays
		assertEquals("Audio wird abgespielt", ((StringItem) f.get(0)).getText());
		Emulator.command(MediaHelper.backCommand);
		assertTrue(Emulator.waitFor(MainCanvas.class, 5000) instanceof MainCanvas);
		assertEquals("index.xml", engine().url);
	}

	/** The end of a repeating autoplay sound after its page moved on in the pause passes without a crash (both players). */
	@Test
	public void repeatingSoundEndingAfterThePageMovedOnDoesNotCrash() throws Exception {
		startAtHome(false);
		final MediaPlayerForm f = new MediaPlayerForm(-1, "audio/x-wav", "/ton.wav", "l", true, true, null);
		// The page's first Cell becomes the form's item; a page without one ends in an
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; f.item == null; i++)
			if (engine().elements[i] instanceof Cell) f.item = engine().elements[i];
		// Carries a throwable out of the thread, where it would otherwise not fail the test.
		final Throwable[] failed = new Throwable[1];
		// Round 0 drives MediaHelper's handler and round 1 MediaPlayback's, on the same form.
		for (int n = 0; n < 2; n++) {
			final boolean helper = n == 0;
			f.canvas = Program.canvas();
			Thread end = new Thread() {
				public void run() {
					try {
						if (helper) MediaHelper.onPlayerEvent(f, "endOfMedia");
						else MediaPlayback.onPlayerEvent(f, "endOfMedia");
					} catch (Throwable t) { failed[0] = t; }
				}
			};
			end.start();
			// The end event has had 200 ms when the offset changes, so the page moves on during
			// its pause.
			Thread.sleep(200);
			engine().offset++;
			end.join();
			assertEquals(null, failed[0]);
		}
	}

	/** Stored audio capture settings without a codec: the uri's parameters start with '?'. */
	@Test
	public void audioCaptureUriWithoutACodecStartsItsParametersWithAQuestionMark() throws Exception {
		startAtHome(false);
		CaptureSettings.saveAudioSettings("audio", "", 16, 8000, 1);
		// With an empty codec the uri has no codec parameter, so bits comes first after '?'.
		assertEquals("capture://audio?bits=16&rate=8000&channels=1", CaptureSettings.buildAudioUri(null));
	}

	/** recordim/recordau/recordvi: no capture on this host, each builds the placeholder whose page names the missing support. */
	@Test
	public void captureTagsShowTheirUnsupportedNotice() throws Exception {
		String[] expected = {"Fotoaufnahme wird nicht unterst\u00fctzt", "Audioaufnahme wird nicht unterst\u00fctzt", "Kamera wird nicht unterst\u00fctzt"};
		for (int n = 0; n < expected.length; n++) {
			Page page = openMedia();
			Element[] els = page.elements;
			int found = -1;
			// k counts only icons whose click is a RenderTask, so the n-th such icon in page order
			// matches expected[n].
			for (int i = 0, k = -1; i < els.length && found < 0; i++)
				if (els[i] instanceof IconItem && ((IconItem) els[i]).onClick instanceof RenderTask && ++k == n) found = i;
			assertTrue("placeholder " + n, found >= 0);
			for (int i = 0; i < 40 && !els[found].selected; i++)
				Emulator.press("DOWN");
			Emulator.press("SELECT");
			waitForPage(page);
			assertEquals(expected[n] + "\n", text(engine()));
			// openMedia starts the program again each round, so it is stopped here first.
			Program.stop();
		}
	}

	/** Media without data: a video item restored without a source is cleared, a viewer for an id without bytes shows the fallback icon. */
	@Test
	public void mediaWithoutDataIsClearedAndViewedWithoutACrash() throws Exception {
		openMedia();
		VideoItemHandler h = new VideoItemHandler();
		VideoItem item = new VideoItem(new int[] {0, 0, 10, 10}, "clip", null, null, null, 0, "t", "u", false, null, false, false, 1, h);
		h.load(item, Program.canvas());
		h.clear(item, Program.canvas());
		// Id "99" has no bytes, and the viewer still gets an image.
		assertNotNull(get(new MediaPreviewCanvas(null, Program.canvas(), "99", -1), "image"));
	}

	private static Page openMedia() throws Exception {
		startAtHome(false);
		Page before = engine();
		new XmlPageTask('y', "/t3-media.xml", false, null).detach(AppState.instance.mainForm);
		return waitForPage(before);
	}
}
