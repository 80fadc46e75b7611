/*
 * Holds one device hardware usage record: generator id, record version, time, GMT offset and
 * on-seconds counters; clear() zeroes all six.
 */
package com.telnonex.activitystorage;

public class DeviceHardwareStats {
	public long generatorId;
	public int recVer;
	public long timestamp;
    public int gmtOffset;
    public int vibratorOnSecs;
    public int ledOnSecs;
	public void clear()
	{
		generatorId = 0;
		recVer = 0;
		timestamp = 0;
		gmtOffset = 0;
        vibratorOnSecs = 0;
        ledOnSecs = 0;
	}
};
