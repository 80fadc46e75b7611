/*
 * Holds one timestamped pressure reading in millibars as a record of type -8. It is moved to and
 * from a stream as two doubles, the 16 bytes getSize reports. readData also copies the read
 * timestamp into originalTimestampUTCSecs, a separate copy that later changes to the inherited
 * timestamp don't touch.
 */
package com.telnonex.types.simulation;

import com.telnonex.support.Logger;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Pressure samples for simulation
 */
public class PressureRecord extends CannedRecordData implements ObjectData
{

	private final static Logger log = Logger.getLogger(PressureRecord.class);
	private double pressureMillibars;
	private double originalTimestampUTCSecs;
	
	public PressureRecord()
	{
		super(-8, 0d);
	}

	/**
	 * originalTimestampUTCSecs stays 0 here; only readData sets it.
	 */
	public PressureRecord(double timeUtcSec, double pressureMillibars)
	{
		super(-8, timeUtcSec);
		this.pressureMillibars = pressureMillibars;
	}

	public double getOriginalTimestampUTCSecs()
	{
		return originalTimestampUTCSecs;
	}

	public double getPressure()
	{
		return pressureMillibars;
	}

	void setPressure(double pressureMillibars)
	{
		this.pressureMillibars = pressureMillibars;
	}

	@Override
	public void writeData(DataOutput dos)
	{
		try
		{
			dos.writeDouble(this.timestamp);
			dos.writeDouble(pressureMillibars);
		} catch (IOException ioe)
		{
			log.error("PressureRecord.writeData IOException: " + ioe.getMessage());
		}
	}

	@Override
	public int getSize()
	{
		return 16;
	}

	@Override
	public boolean readData(DataInput dis)
	{
		boolean result = false;
		try
		{
			timestamp = dis.readDouble();
			originalTimestampUTCSecs = timestamp;
			pressureMillibars = dis.readDouble();
			result = true;
		} catch (Exception e)
		{
			// The error is logged and false returned; fields read before the failure keep their
			// new values.
			log.error("readData Exception: " + e.getMessage(), e);
		}
		return result;
	}

	@Override
	public String toString()
	{
		return "timeUtcSec: " + timestamp 
				+ " originalTimestampUTCSecs: " + originalTimestampUTCSecs
				+ " pressureMillibars: " + pressureMillibars;
	}
}
