package com.telnonex.types;

/**
 * FPServices delivers data collected by the band asynchronously via this interface.
 */
public interface AsyncEventReceiver 
{    
	/**
	 * Called with each event decoded from the band.
	 */
	void    deliverAsyncEvent (AsyncEvent asyncEvent );
}
