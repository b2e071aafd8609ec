/*
 * Shows the owning controller's currentDisplay through its AppState, after a 100 ms pause on its
 * own thread.
 */
package com.zalvodor.ui.task;

class ShowDisplayThread extends Thread
{
	private final DisplayController owner;
	
	ShowDisplayThread(DisplayController owner)
	{
		this.owner = owner;
	}
	
	public void run()
	{
		//needs to be shown later
		try
		{
			Thread.sleep(100);
		}catch(Exception e){}
		
		DisplayController.getNavigator(this.owner).showDisplayable(this.owner.currentDisplay);
	}
}
