package com.zalvodor.m.archive;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the entries of a ZIP stream one after the other, like a ZipInputStream. Only STORED
 * entries can be read; a DEFLATED entry (method 8) or an entry whose sizes follow its data
 * throws an ArchiveIOException. The CRC of each entry is checked when its end is reached.
 */
public class ArchiveReader {

	/**
	 * Read little-endian, this matches the bytes 50 4B 03 04 that start a ZIP local header.
	 */
	private static final int LOCAL_HEADER = 0x04034b50;

	private InputStream in;
	/**
	 * Bytes of the current entry still unread; 0 before the first entry.
	 */
	private long remaining = 0;
	private long crcExpected;
	private Crc32 crc = new Crc32();

	public ArchiveReader(InputStream in) {
		this.in = in;
	}

	/**
	 * @param direct whether the stream is read directly; entries are read straight from the
	 * stream either way
	 */
	public ArchiveReader(InputStream in, boolean direct) {
		this(in);
	}

	/**
	 * Skips what is left of the current entry and reads the next local header.
	 * @return the entry, or null after the last one
	 */
	public ArchiveEntry getNextEntry() throws IOException {
		while (remaining > 0) {
			long n = in.skip(remaining);
			// skip may return 0 before the end; a single read tells a stall from the end of the
			// stream.
			if (n <= 0) {
				if (in.read() < 0) throw new ArchiveIOException("unexpected end of archive");
				n = 1;
			}
			remaining -= n;
		}
		long sig = readInt(true);
		// Any other signature, such as the central directory, or -1 at the end of the stream ends
		// the listing.
		if (sig != LOCAL_HEADER) return null;
		readShort(); // version needed
		int flags = readShort();
		int method = readShort();
		readInt(false); // time and date
		// readInt gives 0 to 2^32-1, so the CRC and sizes are never negative.
		crcExpected = readInt(false);
		long compressedSize = readInt(false);
		long size = readInt(false);
		int nameLength = readShort();
		int extraLength = readShort();
		byte[] name = readFully(nameLength);
		readFully(extraLength);
		if (method != 0) throw new ArchiveIOException("compression method " + method + " not supported");
		if ((flags & 8) != 0) throw new ArchiveIOException("data descriptor not supported");

		ArchiveEntry entry = new ArchiveEntry(new String(name, "UTF-8"));
		entry.setMethod(method);
		entry.setSize(size);
		entry.setCompressedSize(compressedSize);
		// For STORED data the compressed size is the number of bytes to read.
		remaining = compressedSize;
		crc.reset();
		return entry;
	}

	/**
	 * Reads bytes of the current entry.
	 * @return the number of bytes read, -1 at the end of the entry
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		if (remaining <= 0) {
			// The CRC is checked only when read reaches the end; entries skipped by getNextEntry
			// are not checked.
			if (crc.getValue() != crcExpected) throw new ArchiveIOException("CRC error");
			return -1;
		}
		// remaining is below len here, so the cast keeps its value.
		if (len > remaining) len = (int) remaining;
		int n = in.read(b, off, len);
		if (n < 0) throw new ArchiveIOException("unexpected end of archive");
		crc.update(b, off, n);
		remaining -= n;
		return n;
	}

	private byte[] readFully(int length) throws IOException {
		byte[] b = new byte[length];
		int pos = 0;
		while (pos < length) {
			int n = in.read(b, pos, length - pos);
			if (n < 0) throw new ArchiveIOException("unexpected end of archive");
			pos += n;
		}
		return b;
	}

	private int readShort() throws IOException {
		byte[] b = readFully(2);
		return (b[0] & 0xff) | ((b[1] & 0xff) << 8);
	}

	/** A little-endian 4-byte value; at the end of the stream, -1 if endAllowed. */
	private long readInt(boolean endAllowed) throws IOException {
		int first = in.read();
		if (first < 0) {
			if (endAllowed) return -1;
			throw new ArchiveIOException("unexpected end of archive");
		}
		byte[] b = readFully(3);
		// The top byte is shifted as a long so values at or above 2^31 stay positive.
		return (first | ((b[0] & 0xff) << 8) | ((b[1] & 0xff) << 16) | ((long) (b[2] & 0xff) << 24));
	}
}
