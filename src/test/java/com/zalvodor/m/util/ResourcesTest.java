package com.zalvodor.m.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStreamReader;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.zalvodor.Emulator;

/** Texts, images and jar reads of m.util.Resources, as the pages and screens use them. */
public class ResourcesTest {
	@Before
	public void start() throws Exception {
		// images need the device of a running MIDlet
		Emulator.start("com.zalvodor.midlet.MyMLE");
	}

	@After
	public void stop() throws Exception {
		Thread.sleep(1000);
		Emulator.stop();
	}

	@Test
	public void aKeyGivesItsTextAndAnImage() {
		assertEquals("Gespeicherte Seiten", Resources.getString(Resources.titleId));
		assertEquals("Speicher voll", Resources.getString(Resources.ERR_STORE_FULL));
		assertEquals("Wiedergabe", Resources.getString(Resources.TITLE_PLAYER));
		Image img = Resources.getImage(Resources.IMG_PLAY);
		assertEquals(16, img.getWidth());
		assertEquals(16, img.getHeight());
		// The same instance comes back, so images are cached.
		assertSame(img, Resources.getImage(Resources.IMG_PLAY));
	}

	@Test
	public void aMissingKeyGivesAnEmptyTextAndAPlaceholder() {
		// Ids out of range on either side give an empty text, not an exception.
		assertEquals("", Resources.getString(-1));
		assertEquals("", Resources.getString(100000));
		// An unknown image id gives a 16-pixel placeholder, never null.
		Image img = Resources.getImage(9999);
		assertNotNull(img);
		assertEquals(16, img.getWidth());
	}

	@Test
	public void pagesAreReadFromTheJar() throws Exception {
		assertTrue(read(Resources.openReader("index")).indexOf("<ps t=\"Start\">") >= 0);
		assertTrue(read(Resources.openReader("index.xml")).indexOf("Wähle ein Beispiel") >= 0);
		// Names are accepted with or without a leading slash.
		assertTrue(read(Resources.openReader("/einstellungen.xml")).indexOf("settings|volume") >= 0);
		// A missing resource or a null name gives null instead of throwing.
		assertNull(Resources.openReader("nichtda"));
		assertNull(Resources.readResource("/nichtda.xml"));
		assertNull(Resources.readResource(null));
		assertEquals(new String(Resources.readResource("/deleteInformNote"), "UTF-8"),
				new String(Resources.readResource("deleteInformNote"), "UTF-8"));
	}

	private static String read(InputStreamReader r) throws Exception {
		assertNotNull(r);
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = r.read()) >= 0) sb.append((char) c);
		return sb.toString();
	}
}
