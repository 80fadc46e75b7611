package com.telnonex.types;

/**
 * String events, currently of ON or OFF only.
 */
public class AsyncEventStateChange extends AsyncEvent implements StateChange {
	
    private final int RESPONSE_ASYNC_EVENT_STATE = 6;
    private final int STATE;
    /**
     * The frame is not read, so a frame-built state change always reports 0 and prints OFF.
     */
    public AsyncEventStateChange( byte[] rawData ) {
    	STATE = 0;
    }
    
	public AsyncEventStateChange(int state) {
		STATE = state;
	}
	@Override
	public int getType() {
		return STATECHANGE;
	}
	@Override
	public int getStateChange() {
		return STATE;
	}
	
	public String toString() {
		// Only state 6501 prints as ON; every other value prints OFF.
		return "state," +(STATE==6501?"ON":"OFF");
	}
}
