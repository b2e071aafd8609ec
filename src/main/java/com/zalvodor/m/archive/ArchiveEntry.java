package com.zalvodor.m.archive;

/**
 * Each setter marks its field in flags, so getOffset can tell an unset offset from a stored zero.
 */
public class ArchiveEntry {

	private static int FLAG_SIZE=1;
	private static int FLAG_COMPRESSED_SIZE=2;
	private static int FLAG_OFFSET=4;
	private static int FLAG_DISK_NUMBER=8;
	
	private short method;
	private int diskNumber;
	private int offset;
	private int size;
	private int compressedSize;
	private byte[] extra;
	private String comment;
	private String name;
	
	private short flags;
	
	public ArchiveEntry(String name) {
		
		flags=0;
		// A method of -1 means setMethod was never called.
		method=-1;
		extra=null;
		comment=null;
		
		int length=name.length();
		// The limit counts chars, so at most 65535 chars are allowed.
		if (length > 0xffff) throw new IllegalArgumentException("name length is "+length);

		this.name=name;
		
	}
	
	final void setDiskNumber(int disk) {
		this.diskNumber = disk;
		flags |= FLAG_DISK_NUMBER;
	}
	
	/**
	 * Get the name of the entry.
	 * @return the name as a String
	 */
	public String getName()
	{
		return name;
	}
	
	
	public void setSize(long size){
		// Sizes must fit in 32 unsigned bits and are stored as int. For example, 0xffffffff is
		// kept as -1.
		if ((size&0xffffffff00000000L)!=0) throw new IllegalArgumentException();
		this.size = (int) size;
		flags|=FLAG_SIZE;
	}
	
	public void setCompressedSize(long size){
		if ((size&0xffffffff00000000L)!=0) throw new IllegalArgumentException();
		this.compressedSize = (int) size;
		flags|=FLAG_COMPRESSED_SIZE;
	}
	
	
	
	public void setOffset(long offset) {
		if ((offset&0x0ffffffff00000000L)!=0) throw new IllegalArgumentException();
		this.offset=(int) offset;
		flags|=FLAG_OFFSET;
	}
	
	
	/**
	 * Get the offset of the entry.
	 * @return the offset, -1 if not set
	 */
	public long getOffset()
	{
		// The mask restores the unsigned value, so an unset offset is the only case that returns
		// -1.
		return (flags & FLAG_OFFSET)!=0 ? offset&0xffffffffL : -1;
	}
	
	
	public void setMethod(int method){
		// Only methods 0 and 8 are accepted.
		if (method != 0 && method != 8)
			throw new IllegalArgumentException();
		this.method = (short) method;
	}
	
	/**
	 * Return the name of the object. The contained String is returned.
	 * @return The name of this entry.
	 */
	public String toString()
	{
		return name;
	}

	
	/**
	 * Return the entry name's hashCode, hashCode of entries is the hashcode of their name.
	 * @return the hashcode 
	 */
	public int hashCode()
	{
		return name.hashCode();
	}
	
}
