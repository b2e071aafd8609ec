package com.zalvodor.media.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;

public class TextUtilTest {
	@Test
	public void splitKeepsEmptyPartsAndSplitIntsDropsBadNumbers() {
		// The trailing empty part is kept, unlike String.split.
		assertArrayEquals(new String[] {"a", "", "b", ""}, TextUtil.splitString("a,,b,", ','));
		assertArrayEquals(new String[] {"", "x"}, TextUtil.splitString("|x", '|'));
		assertEquals(0, TextUtil.splitString(null, ',').length);
		// " x" is not a number and is dropped; the spaces of " 3" do not matter here since "3" has
		// none.
		assertArrayEquals(new int[] {1, 3}, TextUtil.splitInts("1, x,3", ','));
		assertEquals(5, TextUtil.parseIntOr("5", 0));
		// Trailing characters make the whole number invalid.
		assertEquals(-1, TextUtil.parseIntOr("5a", -1));
		assertEquals(7L, TextUtil.parseLongOr(null, 7L));
	}

	@Test
	public void entitiesRoundTripAndUnknownOnesAndStrayAmpersandsStayText() {
		String s = "<a href=\"x\">&\u20ac";
		assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;&#8364;", TextUtil.escapeHtml(s));
		assertEquals(s, TextUtil.unescapeHtml(TextUtil.escapeHtml(s)));
		assertEquals("A-\u00a0B", TextUtil.unescapeHtml("A&#45;&nbsp;B"));
		assertEquals("plain", TextUtil.unescapeHtml("plain"));
		assertEquals("&auml; Fragen & Antworten &", TextUtil.unescapeHtml("&auml; Fragen & Antworten &"));
		// "&;" is no entity and stays as it is.
		assertEquals("A &; B & C", TextUtil.unescapeHtml("A &; B &amp; C"));
	}

	@Test
	public void wrapKeepsTheBreakCharAndSplitsWordsWithoutOne() {
		// tenPixelFont replaces the global device, so the old one is put back afterwards when
		// there was one.
		Device old = DeviceFactory.getDevice();
		try {
			Font f = tenPixelFont();
			// At 10 pixels a char, 50 pixels hold at most 5 chars; the line breaks after the comma
			// and keeps it.
			assertArrayEquals(new String[] {"ab,", "cdef"}, TextUtil.wrapText("ab,cdef", 50, f));
			// A word without a break char is cut into pieces, and "klm" goes to a line of its own.
			assertArrayEquals(new String[] {"abcd", "efgh", "ij", "klm"}, TextUtil.wrapText("abcdefghij klm", 50, f));
		} finally {
			if (old != null) DeviceFactory.setDevice(old);
		}
	}

	/** A font 10 pixels wide for every char, through a device that only has a font manager. */
	private static Font tenPixelFont() {
		final Object fm = Proxy.newProxyInstance(FontManager.class.getClassLoader(), new Class[] {FontManager.class},
				(p, m, a) -> m.getName().equals("charsWidth") ? (Integer) a[3] * 10 : 10);
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
				(p, m, a) -> m.getName().equals("getFontManager") ? fm : null));
		return Font.getDefaultFont();
	}

	@Test
	public void formattingFlagsAndSizes() {
		assertEquals("Seite 2 von 9", TextUtil.replaceChars("Seite | von |", new char[] {'|', '|'}, new String[] {"2", "9"}));
		assertEquals("Hallo Welt", TextUtil.replaceChar("Hallo $", '$', "Welt"));
		assertTrue(TextUtil.isTrueString("true"));
		assertTrue(TextUtil.isTrueString("1"));
		// Only "true" and "1" count as true.
		assertFalse(TextUtil.isTrueString("yes"));
		assertFalse(TextUtil.isTrueString(null));
		assertTrue(TextUtil.isBlank(""));
		assertEquals("512 B", TextUtil.formatSize(512));
		assertEquals("2 KB", TextUtil.formatSize(2048));
		assertEquals("3 MB", TextUtil.formatSize(3L * 1024 * 1024));
	}

	@Test
	public void readStreamReadsEverythingAndOpenReaderDecodesUtf8() throws Exception {
		// More than 65535 bytes, and (byte) i runs through every byte value.
		byte[] data = new byte[70000];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		assertArrayEquals(data, TextUtil.readStream(new ByteArrayInputStream(data), null));
		java.io.InputStreamReader r = TextUtil.openReader("<ps>Grüße</ps>".getBytes("UTF-8"), null, null);
		char[] buf = new char[32];
		int n = r.read(buf);
		assertEquals("<ps>Grüße</ps>", new String(buf, 0, n));
		// A read error gives null, not the ten bytes read before it.
		assertNull(TextUtil.readStream(new InputStream() { // ten bytes, then a read error
			int n;
			public int read() throws IOException {
				if (n++ < 10) return 'x';
				throw new IOException("cut");
			}
		}, null));
	}
}
