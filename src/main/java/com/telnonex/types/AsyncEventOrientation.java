/*
 * Immutable orientation sample with roll, pitch, yaw, an interval and a sequence number, read
 * through the OrientationData getters. Status stays 0 here, because only AsyncEvent.getAsyncEvent
 * sets it.
 */
package com.telnonex.types;

import com.telnonex.support.DataUtils;

/**
 * a sensor event containing roll, pitch and heading
 */
public class AsyncEventOrientation extends AsyncEvent implements
		OrientationData {
	
    private final float ROLL;
    private final float PITCH;
    private final float YAW;
    private final int INTERVAL;
    private final int SEQUENCE;
    
    /**
     * Reads only interval and sequence from the frame, which needs at least 16 bytes; the three
     * angles are fixed at 0.
     */
    public AsyncEventOrientation( byte[] rawData ) {
    	int RESPONSE_ASYNC_EVENT_RAW_INTERVAL = 12;
    	int RESPONSE_ASYNC_EVENT_RAW_SEQUENCE = 15;
    	ROLL     = 0;
    	PITCH    = 0;
    	YAW      = 0;
    	INTERVAL = DataUtils.bytesToUnsignedInt24( rawData, RESPONSE_ASYNC_EVENT_RAW_INTERVAL );
    	// Masking turns the signed byte into 0..255, so a byte of -1 (0xFF) gives sequence 255.
    	SEQUENCE = rawData[RESPONSE_ASYNC_EVENT_RAW_SEQUENCE] & 0xFF;
    }

    /**
     * Sequence is always 0 for events built from values.
     */
    public AsyncEventOrientation(float roll, float pitch, float yaw, int interval) {
        ROLL = roll;
        PITCH = pitch;
        YAW = yaw;
        this.INTERVAL = interval;
        this.SEQUENCE = 0;
    }

	@Override
	public int getType() {
		return ORIENTATION;
	}
	
	@Override
	public float getRoll() {
		return ROLL;
	}
	@Override
	public float getPitch() {
		return PITCH;
	}
	@Override
	public float getYaw() {
		return YAW;
	}

	@Override
	public int getInterval() {
		return INTERVAL;
	}

	@Override
	public int getSequence() {
		return SEQUENCE;
	}
	
    /**
     * One comma-separated line tagged a, ordered interval, roll, pitch, yaw, e.g.
     * a,1200,0.0,0.0,0.0 for a frame-built event.
     */
    public String toString()
    {
    	return "a,"+ INTERVAL + "," + ROLL + "," + PITCH + "," + YAW + "\n";
    }

}
