/*
 * Storage operations on a named store with a path: reset, size, reading a record for a Task, and
 * writing raw bytes.
 */
package com.zalvodor.app.command;

public interface DataStore
{
	
	public void reset();			
	public void setName(String name);
	public byte[] readRecord(Task task);
	public String getName();
	public void setPath(String name);
	public int size();
	public void writeBytes(byte[] data);
}
