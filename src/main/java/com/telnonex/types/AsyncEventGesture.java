/*
 * Carries one gesture event, either decoded from a raw event packet by reading the 16-bit id at
 * byte offset 6, or built from an id already known; its type is always AsyncEvent.GESTURE.
 */
package com.telnonex.types;

import com.telnonex.support.DataUtils;

/**
 * Holds a gesture event from the band; the gesture id is one of the GestureData codes.
 */
public class AsyncEventGesture extends AsyncEvent implements GestureData {

	private final int GESTURE;

    /**
     * The gesture id is a 16-bit value at offset 6.
     */
    public AsyncEventGesture( byte[] rawData ) {
    	int RESPONSE_ASYNC_EVENT_GESTURE_ID = 6;
    	GESTURE = DataUtils.bytesToInt16( rawData, RESPONSE_ASYNC_EVENT_GESTURE_ID );
    }

    public AsyncEventGesture(int gesture) {
        GESTURE = gesture;
    }

    @Override
	public int getType() {
		return AsyncEvent.GESTURE;
	}

	@Override
	public int getGesture() {
		return GESTURE;
	}
}
