package com.zalvodor.ui.task;

import javax.microedition.lcdui.Displayable;
import com.zalvodor.midlet.Drawing.AppContext;
import com.zalvodor.midlet.ui.Display;
import com.zalvodor.midlet.ui.ProgressForm;
import com.zalvodor.media.util.ImageLoader;
import com.zalvodor.media.util.TextUtil;

public class TaskHelper
{
	public static AppContext navigator;
	
	/**
	 * Fields are set before the thread starts so run sees them.
	 */
	public static void startTask(BackgroundTask bt,Displayable parentDisplay)
	{
		bt.running = true;
		bt.displayable = parentDisplay;
		bt.thread = new Thread(bt);
		bt.thread.start();
	}
	
	public static MenuItem[] appendItem(MenuItem[] currentElements, MenuItem newElement)
	{
		// Null counts as empty; the result is always a new array one longer.
		if(currentElements==null)currentElements=new MenuItem[]{};
		
		MenuItem[] res= new MenuItem[currentElements.length+1];
		System.arraycopy(currentElements,0,res,0,currentElements.length);
		res[currentElements.length]=newElement;
		return res;
	}

	public static void handleError(BackgroundTask bt,String message, Exception ex)
	{
		TextUtil.logError(ex,message);
		Displayable d=null;
		// Prefer the task's own display unless it is already showing; otherwise use the main
		// display.
		if(bt.displayable!=null && navigator.currentDisplay!=null && !bt.displayable.equals(navigator.currentDisplay))
			d=bt.displayable;
		else if(navigator.mainDisplay!=null)
			d=navigator.mainDisplay;
		
		// Never return to the display currently shown.
		if (d!=null && d.equals(navigator.currentDisplay))
			d = navigator.mainDisplay;
		// Last resort, so showError always has a display to go back to.
		if(d==null)
			d = new Display(false); // fallback
		bt.releaseResources();
		ImageLoader.showError(message,ex,bt,d);
		// After an error the task falls back to the start display.
		bt.displayable=navigator.state.startDisplay;
	}
	
	public static void finishTask(BackgroundTask bt)
	{
		// Later calls do nothing once running is false.
		if (!bt.running)
			return;
		
		bt.running = false;
		
		try
		{
			Thread.sleep(50);
		}catch(Exception e){}
		navigator.release();
	}
	
	public static void finishWithResult(Action bt)
	{
		if (!bt.running)
			return;
		bt.running = false;
		
		try
		{
			Thread.sleep(50);
		}catch(Exception e){}
		// The result is skipped during shutdown, but the navigator is still released.
		if (!navigator.shuttingDown)
			bt.progressForm.showResult(bt.displayable);
		navigator.release();
		ImageLoader.clearCache();
	}
	
	
	public static void showProgress(Action action, String txtSubtitle,
			String actionText,int maxValue)
	{
		ProgressForm pform=action.progressForm;
		pform.show(action.parentDisplay,action);
		// Zero or negative maximum means progress of unknown length.
		if(maxValue<=0)
			pform.setIndeterminate(true);
		else
			pform.setMaximum(maxValue);
		
		if (actionText != null)
			setProgressText(action, actionText);
		
		if(txtSubtitle!=null)
			pform.setText(txtSubtitle);
		pform.repaint();
		action.progressShown=true;
	}
	
	public static void setProgressText(Action action,String txt)
	{
		// Does nothing when there is no progress form.
		if (action.progressForm == null) return;
		action.progressForm.setSubtitle(txt);
		action.progressForm.refresh();
	}
}
