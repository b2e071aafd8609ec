package com.zalvodor.m.archive;

/**
 * A checked exception, so callers must catch or declare it.
 */
public class ArchiveException extends Exception
{
	/**
	 * Create a new ArchiveException with a null message.
	 */
	public ArchiveException() {}

	/**
	 * Create a new ArchiveException with the message
	 * @param msg the message
	 */
	public ArchiveException(String msg)
	{
		super(msg);
	}

	
}
