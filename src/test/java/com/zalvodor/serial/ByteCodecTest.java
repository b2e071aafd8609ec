package com.zalvodor.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class ByteCodecTest {
	@Test
	public void streamWritersPairWithTheirReaders() {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bo);
		ByteCodec.writeInt(-7, out);
		ByteCodec.writeBoolean(true, out);
		// Non-ASCII text survives the round trip.
		ByteCodec.writeString("Grüße", out);
		ByteCodec.writeIntArray(new int[] {1, 258}, out);
		ByteCodec.writeStringArray(new String[] {"a", ""}, out);
		// Rows of different lengths keep their lengths.
		ByteCodec.writeIntMatrix(new int[][] {{1}, {2, 3}}, out);
		ByteCodec.writeCharArray("xy".toCharArray(), out);
		ByteCodec.writeByteArray(new byte[] {5, 6}, out);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bo.toByteArray()));
		assertEquals(-7, ByteCodec.readInt(in));
		assertTrue(ByteCodec.readBoolean(in));
		assertEquals("Grüße", ByteCodec.readString(in));
		assertArrayEquals(new int[] {1, 258}, ByteCodec.readIntArray(in));
		assertArrayEquals(new String[] {"a", ""}, ByteCodec.readStringArray(in));
		assertArrayEquals(new int[][] {{1}, {2, 3}}, ByteCodec.readIntMatrix(in));
		assertArrayEquals("xy".toCharArray(), ByteCodec.readCharArray(in));
		assertArrayEquals(new byte[] {5, 6}, ByteCodec.readByteArray(in));
		// past the end every reader gives its empty value
		assertEquals(0, ByteCodec.readInt(in));
		assertFalse(ByteCodec.readBoolean(in));
		assertEquals("", ByteCodec.readString(in));
		assertEquals(0, ByteCodec.readIntArray(in).length);
	}

	@Test
	public void recordBytesRoundTripAndShortInputsGiveEmptyValues() {
		// Big-endian: 258 is 1*256 + 2, most significant byte first.
		assertArrayEquals(new byte[] {0, 0, 1, 2}, ByteCodec.intToBytes(258));
		assertEquals(258, ByteCodec.bytesToInt(new byte[] {0, 0, 1, 2}));
		// With one part, the part's data starts at byte 8 of the serialised form, and the sign of
		// -2 is kept.
		assertEquals(-2, ByteCodec.bytesToIntAt(ByteCodec.serialiseByteArrays(new byte[][] {ByteCodec.intToBytes(-2)}), 8));
		// Input that is too short gives 0 instead of throwing.
		assertEquals(0, ByteCodec.bytesToInt(new byte[0]));
		assertEquals(1234567890123L, ByteCodec.bytesToLong(ByteCodec.longToBytes(1234567890123L)));
		assertEquals(0L, ByteCodec.bytesToLong(new byte[] {1, 2}));
		assertArrayEquals(new long[] {3, -4}, ByteCodec.bytesToLongArray(ByteCodec.longArrayToBytes(new long[] {3, -4})));
		assertArrayEquals(new int[] {9, 8}, ByteCodec.bytesToIntArray(ByteCodec.intArrayToBytes(new int[] {9, 8})));
		assertArrayEquals(new String[] {"p", "q"}, ByteCodec.bytesToStringArray(ByteCodec.stringArrayToBytes(new String[] {"p", "q"})));
		assertEquals("text", ByteCodec.bytesToString(ByteCodec.stringToBytes("text")));
		assertEquals("", ByteCodec.bytesToString(null));
		// The empty middle part is kept as its own part.
		byte[][] parts = ByteCodec.deserialiseByteArrays(ByteCodec.serialiseByteArrays(new byte[][] {{1}, {}, {2, 3}}));
		assertArrayEquals(new byte[][] {{1}, {}, {2, 3}}, parts);
		// No bytes give no parts, but a single stray byte is unreadable and gives null.
		assertEquals(0, ByteCodec.deserialiseByteArrays(new byte[0]).length);
		assertNull(ByteCodec.deserialiseByteArrays(new byte[] {1}));
		// The third argument is a length: from index 1, two bytes give {2, 3}.
		assertArrayEquals(new byte[] {2, 3}, ByteCodec.subBytes(new byte[] {1, 2, 3, 4}, 1, 2));
	}
}
