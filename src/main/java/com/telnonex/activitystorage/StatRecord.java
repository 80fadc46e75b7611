/*
 * Holds idle, rest and active second counts for one generator at one timestamp.
 */
package com.telnonex.activitystorage;

public class StatRecord
{
	public long generatorId;
	public long timestamp;
	public int secondsIdle;
	public int secondsRest;
	public int secondsActive;
	/**
     * Initializes all data
     */
    public void clear()
	{
		generatorId = 0;
		timestamp = 0;
		secondsIdle = 0;
		secondsRest = 0;
		secondsActive = 0;
	}
}
