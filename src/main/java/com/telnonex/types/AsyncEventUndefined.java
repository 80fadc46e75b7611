package com.telnonex.types;

    /**
     * Stub implementation for unknown asynchronous 
     * events that don't map to a sensor reading like a step, a gesture,
     * or an accelerometer reading.
     */
public class AsyncEventUndefined extends AsyncEvent {

    	/**
    	 * The status is still set by the factory, so callers can read it even for undefined
    	 * events.
    	 */
    	@Override
    	public int getType() {
    		return UNDEFINED;
    	}
    	
    }
