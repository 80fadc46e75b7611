/*
 * Carries a tag code and one integer of data as a timestamped record of type -6. It is stored as
 * an 8-byte timestamp and two ints, the 16 bytes getSize reports. Both constructors stamp the
 * current time in seconds; readData replaces it with the stream's time.
 */
package com.telnonex.types.simulation;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TagRecord extends CannedRecordData implements ObjectData
{

	public static final int NONE = 0;
	
	public static final int RINGBUFFERFLUSH_END = 1;
	public static final int STOPWATCH_START = 2;
	public static final int STOPWATCH_PAUSE = 3;
	public static final int STOPWATCH_RESUME = 4;
	public static final int STOPWATCH_STOP = 5;
	public static final int LOCATIONPROCESSOR_PULSE = 6;
	public static final int MOTION_PULSE = 7;
	public static final int STOPWATCH_AUTOPAUSE = 8;
	public static final int STOPWATCH_AUTORESUME = 9;
	public static final int PASSIVE_IR_SENSOR_COUNT = 10;
	public static final int RECORDINGTYPE = 11;
	/**
	 * These share the values 0 and 1 with NONE and RINGBUFFERFLUSH_END, so the value alone can't
	 * tell which set it comes from.
	 */
	public static final int RECORDINGTYPE_INDOOR = 0;
	public static final int RECORDINGTYPE_OUTDOOR = 1;
	
	private int TAG;
	private int DATA;

	public TagRecord()
	{
		super(-6, System.currentTimeMillis() * .001d);
	}

	public TagRecord(int tag, int data)
	{
		super(-6, System.currentTimeMillis() * .001d);
		TAG = tag;
		DATA = data;
	}

	public int getTag()
	{
		return TAG;
	}

	public int getData()
	{
		return DATA;
	}

	public void writeData(DataOutput dos)
	{
		try
		{
			dos.writeDouble(this.timestamp);
			dos.writeInt(TAG);
			dos.writeInt(DATA);
		} catch (IOException e)
		{
		}
	}

	public int getSize()
	{
		return (8 + 4 + 4);
	}

	public boolean readData(DataInput dis)
	{
		// True only once all three fields are read; on failure, fields read so far are already
		// overwritten.
		boolean result = false;
		try
		{
			this.timestamp = dis.readDouble();
			TAG = dis.readInt();
			DATA = dis.readInt();
			result = true;
		} catch (Exception e)
		{
		}
		return result;
	}

	@Override
	public String toString()
	{
		return "TAG: " + TAG + " DATA: " + DATA;
	}
}
