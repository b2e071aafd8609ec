package com.zalvodor.m.archive;

public class Crc32{

	/** Our Crc32 value. */
	private int crc = 0;

	/** The crc data table */
	private static int[] crcTable = buildCrcTable();

	/** Construct the crc table. */
	private static int[] buildCrcTable() {
		int[] crcTable = new int[256];
		for (int i = 0; i < 256; i++) {
			int crcReg = i;
			for (int j = 8; --j >= 0;) {
				if ((crcReg & 1) != 0) {
					// This is the reflected CRC-32 polynomial, the same one java.util.zip.CRC32
					// uses.
					crcReg = 0xedb88320 ^ (crcReg >>> 1);
				} else
				{
					crcReg >>>= 1;
				}
			}
			crcTable[i] = crcReg;
		}
		return crcTable;
	}

	/** Returns the current Crc32 value. */
	public long getValue() 
	{
		return (long)crc & 0xffffffffL;
	}

	/** Resets the Crc32. */
	public void reset() { 
		this.crc = 0; 
	}

	/** Adds the byte array to the data chunk to generate the new CRC.
	 * @param buf the buffer which contains the data
	 * @param off the offset in the buffer where the data starts
	 * @param len the length of the data
	 */
	public void update(byte[] buf, int off, int len) 
	{
		// The value is inverted on entry and exit. This makes a stored 0 start from 0xffffffff and
		// lets update calls chain.
		int c= ~crc;
		while (--len >= 0)
			c = crcTable[(c^buf[off++])&0xff] ^ (c >>> 8);
		crc = ~c;
	}

}
