package com.zalvodor.m.c.tasks;

import com.zalvodor.m.gui.Display;
import com.zalvodor.m.settings.BlobStore;
import com.zalvodor.ui.task.Action;
import com.zalvodor.ui.task.TaskHelper;
import com.zalvodor.media.util.ImageLoader;

public class ShowScreenAction extends Action {

    private String title;

    private String message;

    BlobStore target;
    
    Display screen;
    
    
    /**
     * The message, target and screen fields are kept but execute does nothing with them.
     */
    public ShowScreenAction(String title, String message, BlobStore target) {
        this.title = title;
        this.message = message;
        this.target = target;
    }

    protected void execute() {
    	
    	
    }

    protected void onRelease() {

    }


    public void show(Display parent)
    {
		
		this.screen = parent;
		// Progress shows only the loading title, with an empty message and 0 as the last argument.
		TaskHelper.showProgress(this,
				ImageLoader.getString(ImageLoader.LOADING_TITLE), "",
				0);
		
		
		
		this.showDisplayable(parent);
    }


	
	
}
