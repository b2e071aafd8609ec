package com.zalvodor.app.command;

/**
 * A resource a task closes when it is refreshed.
 */
public interface TaskResource {
	/**
	 * Called by Task.refresh while it holds the lock on the task's resources array.
	 */
	public void close();
}
