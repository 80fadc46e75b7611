/*
 * Immutable raw accelerometer sample, decoded by AsyncEvent.getAsyncEvent when the event id byte
 * is 1 or built from given values, exposing X, Y and Z through RawData plus interval and sequence.
 */
package com.telnonex.types;

import com.telnonex.support.DataUtils;

/**
 * Holds state for an individual raw accelerometer sample. 
 */
public class AsyncEventRawAccelerometerXYZ extends AsyncEvent implements RawData {
	
    private final int X;
    private final int Y;
    private final int Z;
    private final int INTERVAL;
    private final int SEQUENCE;
    /**
     * Frame layout is three 16-bit axes at offsets 6, 8 and 10, a 24-bit interval at 12 to 14 and
     * the sequence byte at 15, so reading index 15 throws ArrayIndexOutOfBoundsException on a
     * shorter array.
     */
    public AsyncEventRawAccelerometerXYZ( byte[] rawData ) {
    	int RESPONSE_ASYNC_EVENT_RAW_X        = 6;
    	int RESPONSE_ASYNC_EVENT_RAW_Y        = 8;
    	int RESPONSE_ASYNC_EVENT_RAW_Z        = 10;
    	int RESPONSE_ASYNC_EVENT_RAW_INTERVAL = 12;
    	int RESPONSE_ASYNC_EVENT_RAW_SEQUENCE = 15;
    	X        = DataUtils.bytesToInt16( rawData, RESPONSE_ASYNC_EVENT_RAW_X      );
    	Y        = DataUtils.bytesToInt16( rawData, RESPONSE_ASYNC_EVENT_RAW_Y      );
    	Z        = DataUtils.bytesToInt16( rawData, RESPONSE_ASYNC_EVENT_RAW_Z      );
    	INTERVAL = DataUtils.bytesToUnsignedInt24( rawData, RESPONSE_ASYNC_EVENT_RAW_INTERVAL );
    	SEQUENCE = rawData[RESPONSE_ASYNC_EVENT_RAW_SEQUENCE] & 0xFF;
    }

    /**
     * Takes values as given and leaves status at 0, since only the factory sets it.
     */
    public AsyncEventRawAccelerometerXYZ(int x, int y, int z, int interval, int sequence) {
        X = x;
        Y = y;
        Z = z;
        INTERVAL = interval;
        SEQUENCE = sequence;
    }

	@Override
	public int getType() {
		return RAW_ACCELEROMETER_XYZ;
	}

	@Override
	public int getX() {
		return X;
	}

	@Override
	public int getY() {
		return Y;
	}

	@Override
	public int getZ() {
		return Z;
	}
	
    public int getInterval() {
        return INTERVAL;
    }

    public int getSequence() {
		return SEQUENCE;
	}
	
    /**
     * Same a-tagged line as the orientation event, with X, Y, Z in place of the angles.
     */
    public String toString()
    {
    	return "a,"+ INTERVAL + "," + X + "," + Y + "," + Z + "\n";
    }
}
