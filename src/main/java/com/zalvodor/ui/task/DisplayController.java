/*
 * Switches the screen between two displayables for a task and passes back and action commands to
 * an ActionHandler. The commandsEnabled flag picks the side: execute shows currentDisplay when the
 * flag is set and alternateDisplay otherwise. restoreDisplay shows the other one once a command
 * has been handled. start leaves showing currentDisplay to a ShowDisplayThread, which reaches the
 * shared AppState through getNavigator.
 */
package com.zalvodor.ui.task;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import com.zalvodor.app.AppState;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.command.Task;

public class DisplayController extends Task implements CommandListener
{
	//true if this controller listens for the commands of the current display
	private boolean commandsEnabled = false;
	
	private MainCanvas canvas;
	public Displayable currentDisplay, alternateDisplay;
	private AppState navigator = AppState.instance;
	private ActionHandler actionHandler;

	public DisplayController(Displayable currentDisplay, Displayable alternateDisplay, MainCanvas canvas,
			boolean commandsEnabled, ActionHandler actionHandler)
	{
		this.commandsEnabled = commandsEnabled;
		this.alternateDisplay = alternateDisplay;
		this.canvas = canvas;
		this.currentDisplay = currentDisplay;
		this.actionHandler = actionHandler;
		

		if (commandsEnabled)
		{
			// Only in this mode does the current display send its commands to commandAction.
			currentDisplay.setCommandListener(this);
		}
	}
	
	protected void execute()
	{
		if (commandsEnabled)
			navigator.showDisplayable(currentDisplay);
		else
		{
			navigator.showDisplayable(alternateDisplay);
			if (canvas != null)
				canvas.repaint();
		}
	}
	
	public void start()
	{
		showLater();
	}
	
	public void showLater()
	{
		(new ShowDisplayThread(this)).start();
	}
	
	public void finish()
	{
		running = false;
		navigator.prunePages();
	}
	
	protected void release()
	{
		
	}

	public void commandAction(Command command, Displayable displayable)
	{
		// Back cancels and action submits; in both cases the handler runs before the display is
		// switched back, and other commands are ignored.
		if (command.equals(navigator.backCommand))
		{
			// cancel
			actionHandler.onCancel(this.currentDisplay, this.canvas, this.commandsEnabled);
			restoreDisplay();
		}
		else if (command.equals(navigator.actionCommand))
		{
			actionHandler.onSubmit(this.currentDisplay, this.canvas, this.commandsEnabled, this);
			
			// restoreDisplay is not called while the application is exiting.
			if (!navigator.exiting)
				restoreDisplay();
		}
	}
	
	/**
	 * Does the opposite of execute, showing the other of the two displays.
	 */
	private void restoreDisplay()
	{
		if (this.commandsEnabled)
		{
			navigator.showDisplayable(this.alternateDisplay);
			if (canvas != null)
				canvas.repaint();
		}
		else
			navigator.showDisplayable(this.currentDisplay);
	}
	
	static AppState getNavigator(DisplayController controller)
	{
		return controller.navigator;
	}
}
