/*
 * Ends the application after a 150 ms pause; any exception is swallowed.
 */
package com.zalvodor.app.command;

import com.zalvodor.app.AppState;

final class ExitThread extends Thread
{

	public void run()
	{

		try
		{
			Thread.sleep(150);
			AppState.instance.notifyDestroyed();
		} catch (Exception e)
		{
		}

	}

}
