package com.zalvodor.midlet;

import com.zalvodor.app.AppState;

/**
 * 
 * Subclass of AppState
 */
public class MyMLE extends AppState {

	/**
	 * 
	 * This method destroys the application.
	 * 
	 * @param unconditional
	 */
    protected void destroyApp(boolean unconditional)
    {    	
    	// Passes the flag through unchanged, so shutdown behaves exactly as in AppState.
    	super.destroyApp(unconditional);
    }
}
