/*
 * Immutable step event, decoded by AsyncEvent.getAsyncEvent when the event id byte is 3 or built
 * from given values, and read through StepData.
 */
package com.telnonex.types;

import com.telnonex.support.DataUtils;

/**
 * Holds details of a step event from the band.
 * */
public class AsyncEventStepMeasurement extends AsyncEvent implements
		StepData {
	
    private final int DISTANCE;
    private final int CALORIES;
    private final int DURATION;
    private final int TIME_STAMP;
    
    /**
     * Distance and calories are single bytes at 6 and 7; duration spans three bytes from 8; the
     * 32-bit time stamp starts at 12, so the frame needs 16 bytes.
     */
    public AsyncEventStepMeasurement( byte[] rawData ) {
    	int RESPONSE_ASYNC_EVENT_STEP_DISTANCE   = 6;
    	int RESPONSE_ASYNC_EVENT_STEP_CALORIES   = 7;
    	int RESPONSE_ASYNC_EVENT_STEP_DURATION   = 8;
    	int RESPONSE_ASYNC_EVENT_STEP_TIME_STAMP = 12;
    	// The mask keeps single-byte values in 0..255: a distance byte of 0xC8 reads as 200, not
    	// -56.
    	DISTANCE   = rawData[RESPONSE_ASYNC_EVENT_STEP_DISTANCE] & 0xFF;
    	CALORIES   = rawData[RESPONSE_ASYNC_EVENT_STEP_CALORIES] & 0xFF;
    	DURATION   = DataUtils.bytesToUnsignedInt24( rawData, RESPONSE_ASYNC_EVENT_STEP_DURATION   );
    	TIME_STAMP = DataUtils.bytesToInt32( rawData, RESPONSE_ASYNC_EVENT_STEP_TIME_STAMP );
    }
    
    /**
     * Takes values as given, with no range check, and leaves status at 0.
     */
    public AsyncEventStepMeasurement(int distance, int calories, int duration, int timeStamp) {
        DISTANCE = distance;
        CALORIES = calories;
        DURATION = duration;
        TIME_STAMP = timeStamp;
    }
    @Override
	public int getType() {
		return STEP_MEASUREMENT;
	}

	@Override
	public int getDistance() {
		return DISTANCE;
	}

	@Override
	public int getCalories() {
		return CALORIES;
	}

	@Override
	public int getDuration() {
		return DURATION;
	}

	@Override
	public int getTimeStamp() {
		return TIME_STAMP;
	}
}
