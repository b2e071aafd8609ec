package com.zalvodor.m.archive;

import java.io.IOException;

/**
 * Extends IOException, so existing IOException handlers also catch it.
 */
public class ArchiveIOException extends IOException
{
	/**
	 * Create a new ArchiveIOException with a null message.
	 */
	public ArchiveIOException() {}


	/**
	 * Create a new ArchiveIOException.
	 * @param msg the message
	 */
	public ArchiveIOException(String msg)
	{
		super(msg);
	}

	
}
