/*
 * Keeps a title, message and record cache for a background task whose execute does nothing. show
 * records the parent canvas in its own screen field, puts up a progress screen with the loading
 * title and an empty message, then displays it.
 */
package com.zalvodor.m.c.tasks;

import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.core.text.RecordCache;
import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.ui.task.TaskHelper;
import com.zalvodor.m.util.Resources;

public class ShowScreenAction extends BackgroundTask {

    private String title;

    private String message;

    RecordCache target;
    
    MainCanvas screen;
    
    
    public ShowScreenAction(String title, String message, RecordCache target) {
        this.title = title;
        this.message = message;
        this.target = target;
    }

    protected void execute() {
    	
    	
    }

    protected void release() {

    }


    public void show(MainCanvas parent)
    {
		
		this.screen = parent;
		TaskHelper.showProgress(this,
				Resources.getString(Resources.LOADING_TITLE), "",
				0);
		
		
		
		this.showDisplayable(parent);
    }


	
	
}
