package com.zalvodor.media.util;

/**
Generic callback with payload.
*/
public interface Callback {
	
    /**
    Callback handler
    @param what Type of payload
    @param payload Content of the event type
    */
    public abstract void onResult(int what, Object payload);

}
