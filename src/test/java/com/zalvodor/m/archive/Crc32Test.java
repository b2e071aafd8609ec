package com.zalvodor.m.archive;

import static org.junit.Assert.assertEquals;

import java.util.zip.CRC32;

import org.junit.Test;

public class Crc32Test {
	@Test
	public void matchesTheZipChecksumAcrossSplitUpdatesAndReset() {
		byte[] data = "imsmanifest.xml\u00ff\u0000 content".getBytes();
		CRC32 zip = new CRC32();
		zip.update(data, 0, data.length);
		Crc32 crc = new Crc32();
		crc.update(data, 0, 5);
		crc.update(data, 5, data.length - 5);
		assertEquals(zip.getValue(), crc.getValue());
		crc.reset();
		assertEquals(0L, crc.getValue());
		crc.update(data, 3, 4);
		zip.reset();
		zip.update(data, 3, 4);
		assertEquals(zip.getValue(), crc.getValue());
	}
}
