package com.zalvodor.media.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ArrayUtilsTest {
	@Test
	public void appendGrowsFromNullAndRemoveShiftsOrKeepsTheArray() {
		// appendInt on null starts a new array.
		int[] a = ArrayUtils.appendInt(ArrayUtils.appendInt(null, 4), 7);
		assertArrayEquals(new int[] {4, 7}, a);
		assertEquals(1, ArrayUtils.indexOfInt(a, 7));
		assertEquals(-1, ArrayUtils.indexOfInt(a, 5));
		String[] s = ArrayUtils.appendString(new String[] {"a", "b"}, "c");
		assertArrayEquals(new String[] {"a", "c"}, ArrayUtils.removeStringAt(s, 1));
		// An index out of range returns the same array, not a copy.
		assertSame(s, ArrayUtils.removeStringAt(s, 3));
		assertEquals(0, ArrayUtils.removeLastString(new String[] {"x"}).length);
		// s still holds "c" at 2, so removeStringAt(s, 1) left s unchanged.
		assertEquals(2, ArrayUtils.indexOfString(s, "c"));
		assertArrayEquals(new long[] {1, 3}, ArrayUtils.removeLongAt(new long[] {1, 2, 3}, 1));
	}

	@Test
	public void base64DecodesPaddingAndWhitespace() {
		assertEquals("Ma", new String(Base64Decoder.decode("TWE=")));
		assertEquals("M", new String(Base64Decoder.decode("TQ==")));
		assertEquals("Hello!", new String(Base64Decoder.decode("SGVsbG8h\r\n")));
		assertEquals("Hello, page", new String(Base64Decoder.decode("SGVsbG8sIHBhZ2U=")));
		assertEquals("Hello, page", new String(Base64Decoder.decode("SGVs\nbG8s\r\nIHBh\nZ2U=")));
		assertEquals(0, Base64Decoder.decode("").length);
	}
}
