/*
 * Static helpers that drive a BackgroundTask's life cycle against the shared AppState. startTask
 * marks the task running and runs it on a new thread. showProgress and setProgressText fill its
 * progress canvas. finishTask or finishWithResult end the task, and handleError reports a failure
 * and points the task back at the main form.
 */
package com.zalvodor.ui.task;

import javax.microedition.lcdui.Displayable;
import com.zalvodor.app.AppState;
import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.app.command.DisplayHandler;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.ProgressCanvas;
import com.zalvodor.m.util.Resources;
import com.zalvodor.media.util.TextUtil;

public class TaskHelper
{
	public static AppState navigator = AppState.instance;
	
	public static void startTask(BackgroundTask bt,Displayable parentDisplay)
	{
		bt.running = true;
		bt.displayable = parentDisplay;
		bt.thread = new Thread(bt);
		bt.thread.start();
	}
	
	public static DisplayHandler[] appendItem(DisplayHandler[] currentElements, DisplayHandler newElement)
	{
		// A null array counts as empty. For example, two elements give a new three-element array
		// with newElement at index 2, and the input array is left as it was.
		if(currentElements==null)currentElements=new DisplayHandler[]{};
		
		DisplayHandler[] res= new DisplayHandler[currentElements.length+1];
		System.arraycopy(currentElements,0,res,0,currentElements.length);
		res[currentElements.length]=newElement;
		return res;
	}

	public static void handleError(BackgroundTask bt,String message, Exception ex)
	{
		TextUtil.logError(ex,message);
		Displayable d=null;
		// The error returns to the task's own display unless that display is the main form or no
		// main form exists; otherwise it returns to the main form. If neither is available, a new
		// MainCanvas is used.
		if(bt.displayable!=null && navigator.mainForm!=null && !bt.displayable.equals(navigator.mainForm))
			d=bt.displayable;
		else if(navigator.mainForm!=null)
			d=navigator.mainForm;
		
		if (d!=null && d.equals(navigator.mainForm))
			d = navigator.mainForm;
		if(d==null)
			d = new MainCanvas(false); // fallback
		bt.releaseResources();
		Resources.showError(message,ex,bt,d);
		bt.displayable=navigator.mainForm;
	}
	
	public static void finishTask(BackgroundTask bt)
	{
		// The running check makes any second call do nothing.
		if (!bt.running)
			return;
		
		bt.running = false;
		
		try
		{
			Thread.sleep(50);
		}catch(Exception e){}
		navigator.prunePages();
	}
	
	public static void finishWithResult(BackgroundTask bt)
	{
		if (!bt.running)
			return;
		bt.running = false;
		
		try
		{
			Thread.sleep(50);
		}catch(Exception e){}
		if (!navigator.exiting)
			bt.progress.dismiss(bt.displayable);
		navigator.prunePages();
		Resources.reset();
	}
	
	
	public static void showProgress(BackgroundTask action, String txtSubtitle,
			String actionText,int maxValue)
	{
		ProgressCanvas pform=action.progress;
		pform.open(action.autoCycle,action);
		// A zero or negative maxValue gives an indeterminate bar; for example, 10 sets the maximum
		// to 10. action.progress must already be set, because it is used here without a check.
		if(maxValue<=0)
			pform.setIndeterminate(true);
		else
			pform.setMaximum(maxValue);
		
		if (actionText != null)
			setProgressText(action, actionText);
		
		if(txtSubtitle!=null)
			pform.setBoldText(txtSubtitle);
		pform.repaint();
		action.formShown=true;
	}
	
	public static void setProgressText(BackgroundTask action,String txt)
	{
		if (action.progress == null) return;
		action.progress.setText(txt);
		action.progress.requestRepaint();
	}
}
