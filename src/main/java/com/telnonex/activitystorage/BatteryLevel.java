/*
 * Holds a timestamp, a host offset and a battery percent; clear sets all three to zero.
 */
package com.telnonex.activitystorage;

public class BatteryLevel
{
	public long timestamp;
	public int hostUtOffset;
	public int batteryPercent;

	public void clear()
	{
		batteryPercent = 0;
		timestamp = 0;
		hostUtOffset = 0;
	}

}
