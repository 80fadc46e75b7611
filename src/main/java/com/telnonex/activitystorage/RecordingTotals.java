/*
 * Plain holder for summed recording stats (count, distance, calories, active time, steps, longest
 * values, first and last times and offsets), with a set flag that tells whether it was filled.
 */
package com.telnonex.activitystorage;

public class RecordingTotals
{
	public long    count;

	public double  totalDistanceM;
	public double  totalCalibratedDistanceM;
	public double  totalKiloCalories;
	public double  totalActiveTime;
	public double  longestDistanceM;
	public double  longestDurationSecs;
	public long    firstTimeStart;
	public long    lastTimeEnd;
	public int     totalSteps;
	public int     firstGmtOffset;
	public int     lastGmtOffset;

	/**
	 * Reported by ok(); a new instance starts with it false.
	 */
	public boolean set;

	public boolean ok() {	return set;	}
	
	public RecordingTotals() {}
	public RecordingTotals( RecordingTotals rhs )
	{
		copyFrom( rhs );
	}
	
	/**
	 * Copies every field, set included, so a copy of unfilled totals also reports not ok.
	 */
	public void copyFrom( RecordingTotals rhs )
	{
		count                    = rhs.count;
		totalDistanceM           = rhs.totalDistanceM;
		totalCalibratedDistanceM = rhs.totalCalibratedDistanceM;
		totalKiloCalories        = rhs.totalKiloCalories;
		totalActiveTime          = rhs.totalActiveTime;
		totalSteps               = rhs.totalSteps;
		longestDistanceM         = rhs.longestDistanceM;
		longestDurationSecs      = rhs.longestDurationSecs;
		firstTimeStart           = rhs.firstTimeStart;
		lastTimeEnd              = rhs.lastTimeEnd;
		firstGmtOffset           = rhs.firstGmtOffset;
		lastGmtOffset            = rhs.lastGmtOffset;
		set                      = rhs.set;
	}

}
