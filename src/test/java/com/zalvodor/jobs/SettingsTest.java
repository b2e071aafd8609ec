package com.zalvodor.jobs;

import static com.zalvodor.Program.canvas;
import static com.zalvodor.Program.load;
import static com.zalvodor.Program.select;
import static com.zalvodor.Program.start;
import static com.zalvodor.Program.startAtHelp;
import static com.zalvodor.Program.type;
import static com.zalvodor.Program.value;
import static com.zalvodor.Program.waitForPage;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Test;

import com.zalvodor.Program;
import com.zalvodor.core.source.impl.LinkItem;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.elements.Cell;
import com.zalvodor.elements.Element;
import com.zalvodor.media.player.CaptureSettings;

/**
 * The settings screens of einstellungen.xml: a value changed on the page and confirmed with the
 * screen's button is kept in the record store and shown again on the page after a restart.
 */
public class SettingsTest {
	/**
	 * Every test opens this page; a saved value is checked on it again after a restart.
	 */
	static final String PAGE = "einstellungen.xml";

	@After
	public void stop() throws Exception {
		Program.stop();
	}

	@Test
	public void userDataIsKeptAfterRestart() throws Exception {
		openSettings();
		type("user", "Eva");
		type("pass", "geheim");
		type("tel", "0301234");
		press("userData", "moco");
		restartAndOpenSettings();
		assertEquals("Eva", value("user"));
		assertEquals("0301234", value("tel"));
		// The password field comes back empty after a restart; the password itself is checked in
		// the key store below.
		assertEquals("", value("pass"));
		// The user is kept under the button's data title, and the password under that title
		// prefixed with p.
		assertEquals("Eva", KeyCodes.getUser("moco"));
		assertEquals("geheim", KeyCodes.getText("pmoco", null));
	}

	@Test
	public void appDataIsKeptAfterRestart() throws Exception {
		openSettings();
		type("cache", "321");
		press("appData", "");
		// Clearing the value in memory makes the assertion after the restart pass only if the
		// value was read back from the store.
		KeyCodes.config[1] = 0;
		restartAndOpenSettings();
		assertEquals("321", value("cache"));
		assertEquals(321, KeyCodes.getInt(1));
	}

	@Test
	public void fontFaceIsKeptAfterRestart() throws Exception {
		openSettings();
		press("setFontFace", "m");
		assertEquals(Font.FACE_MONOSPACE, KeyCodes.fontFace);
		// Same idea: -1 clears the face, so only the stored value can bring back monospace.
		KeyCodes.fontFace = -1;
		restartAndOpenSettings();
		assertEquals(Font.FACE_MONOSPACE, KeyCodes.fontFace);
		assertEquals(Font.FACE_MONOSPACE, KeyCodes.defaultFont().getFace());
	}

	@Test
	public void fontSizeIsKeptAfterRestart() throws Exception {
		openSettings();
		press("setFontSize", "l");
		assertEquals(Font.SIZE_LARGE, KeyCodes.fontSize);
		// Same idea: -1 clears the size, so only the stored value can bring back the large size.
		KeyCodes.fontSize = -1;
		restartAndOpenSettings();
		assertEquals(Font.SIZE_LARGE, KeyCodes.fontSize);
		assertEquals(Font.SIZE_LARGE, KeyCodes.defaultFont().getSize());
	}

	@Test
	public void audioCaptureIsKeptAfterRestart() throws Exception {
		openSettings();
		type("device", "capture://audio");
		type("rate", "22050");
		type("bits", "16");
		type("channels", "2");
		type("encoding", "audio/x-wav");
		press("capAudio", "");
		restartAndOpenSettings();
		assertEquals("capture://audio", value("device"));
		assertEquals("22050", value("rate"));
		assertEquals("16", value("bits"));
		assertEquals("2", value("channels"));
		assertEquals("audio/x-wav", value("encoding"));
		assertEquals(22050, CaptureSettings.getAudioRate());
	}

	@Test
	public void imageCaptureIsKeptAfterRestart() throws Exception {
		openSettings();
		type("idevice", "capture://video");
		type("iwidth", "320");
		type("iheight", "240");
		type("iencoding", "png");
		press("capImg", "");
		restartAndOpenSettings();
		assertEquals("capture://video", value("idevice"));
		assertEquals("320", value("iwidth"));
		assertEquals("240", value("iheight"));
		assertEquals("png", value("iencoding"));
		assertEquals(320, CaptureSettings.getVideoWidth());
		assertEquals(240, CaptureSettings.getVideoHeight());
	}

	@Test
	public void videoCaptureIsSavedWithTheImageCapture() throws Exception {
		startAtHelp();
		// The capImg button also saves the vwidth and vheight fields, read back through getWidth
		// and getHeight rather than the getVideo ones.
		load("t4-capture.xml"); // the image and the video fields on one page
		type("vwidth", "176");
		type("vheight", "144");
		press("capImg", "");
		assertEquals(176, CaptureSettings.getWidth());
		assertEquals(144, CaptureSettings.getHeight());
	}

	@Test
	public void volumeIsKeptAfterRestart() throws Exception {
		openSettings();
		type("vol", "30");
		press("volume", "");
		restartAndOpenSettings();
		assertEquals("30", value("vol"));
		assertEquals(30, CaptureSettings.getQuality());
	}

	// ------------------------------------------------------------------ helpers

	/** First start: ends the key wizard, then opens the settings page. */
	private static void openSettings() throws Exception {
		startAtHelp();
		load(PAGE);
	}

	/** Stops the program, starts it again on the kept record store and opens the settings page. */
	private static void restartAndOpenSettings() throws Exception {
		Program.stop();
		// true starts on the record store of the first start, so the key wizard is not shown
		// again.
		start(true);
		// After a restart the program opens index.xml.
		waitForPage("index.xml");
		load(PAGE);
	}

	/** Presses the settings button with the given link (settings|url, data title) by the select key. */
	private static void press(String url, String title) throws Exception {
		Element[] els = canvas().page.elements;
		for (int i = 0; i < els.length; i++)
			if (els[i] instanceof Cell && ((Cell) els[i]).action instanceof LinkItem) {
				LinkItem l = (LinkItem) ((Cell) els[i]).action;
				// The title may match either the link's title or its save id.
				if (url.equals(l.url) && (title.equals(l.title) || title.equals(l.saveId))) {
					select(els[i]);
					// The settings page is still shown before the action runs, so waiting for it
					// at once could return before the value is saved.
					Thread.sleep(300);
					waitForPage(PAGE);
					return;
				}
			}
		// The page has no button with this url and title.
		throw new AssertionError("no button " + url + " " + title);
	}
}
