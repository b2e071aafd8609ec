package com.zalvodor.midlet;

import com.zalvodor.m.app.AppContext;

/**
 * 
 * Subclass of AppContext
 */
public class MyMLE extends AppContext {

	/**
	 * 
	 * This method destroys the application.
	 * 
	 * @param unconditional
	 */
    protected void destroyApp(boolean unconditional)
    {    	
    	// Passes the flag through unchanged, so shutdown behaves exactly as in AppContext.
    	super.destroyApp(unconditional);
    }
}
