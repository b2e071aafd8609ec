package com.zalvodor.m.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ArchiveReaderTest {
	/**
	 * Entries are deflated unless stored; a stored entry needs its size and CRC before
	 * putNextEntry, or ZipOutputStream throws.
	 */
	static byte[] zip(boolean stored, String[] names, String[] bodies) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(bo);
		for (int i = 0; i < names.length; i++) {
			byte[] b = bodies[i].getBytes("UTF-8");
			ZipEntry e = new ZipEntry(names[i]);
			if (stored) {
				CRC32 c = new CRC32();
				c.update(b);
				e.setMethod(ZipEntry.STORED);
				e.setSize(b.length);
				e.setCrc(c.getValue());
			}
			z.putNextEntry(e);
			z.write(b);
			z.closeEntry();
		}
		z.close();
		return bo.toByteArray();
	}

	static String body(ArchiveReader r) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// A 3-byte buffer makes reads split across multi-byte UTF-8 characters such as ü, so the
		// text is decoded only after all bytes are collected.
		byte[] buf = new byte[3];
		int n;
		while ((n = r.read(buf, 0, buf.length)) >= 0) bo.write(buf, 0, n);
		return bo.toString("UTF-8");
	}

	@Test
	public void readsEachStoredEntryThenEnds() throws IOException {
		ArchiveReader r = new ArchiveReader(new ByteArrayInputStream(zip(true,
				new String[] {"imsmanifest.xml", "xml1.xml"}, new String[] {"<manifest/>", "<ps><pa>Grüße</pa></ps>"})));
		assertEquals("imsmanifest.xml", r.getNextEntry().getName());
		assertEquals("<manifest/>", body(r));
		assertEquals("xml1.xml", r.getNextEntry().getName());
		assertEquals("<ps><pa>Grüße</pa></ps>", body(r));
		// After the last entry getNextEntry returns null.
		assertNull(r.getNextEntry());
	}

	@Test
	public void deflatedEntriesAreRefused() throws IOException {
		ArchiveReader r = new ArchiveReader(new ByteArrayInputStream(zip(false, new String[] {"a.xml"}, new String[] {"aaaaaaaaaa"})));
		// The refusal may come from getNextEntry or from the first read.
		try {
			r.getNextEntry();
			body(r);
			fail("a deflated entry was read");
		} catch (ArchiveIOException expected) {
		}
	}
}
