package com.telnonex.types;

import com.telnonex.support.DataUtils;

/**
 * String events, currently of ON or OFF only.
 */
public class AsyncEventStateChange extends AsyncEvent implements StateChange {
	
    private final int RESPONSE_ASYNC_EVENT_STATE = 6;
    private final int STATE;
    /**
     * The state is a 16-bit value at offset 6.
     */
    public AsyncEventStateChange( byte[] rawData ) {
    	STATE = DataUtils.bytesToInt16( rawData, RESPONSE_ASYNC_EVENT_STATE );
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
