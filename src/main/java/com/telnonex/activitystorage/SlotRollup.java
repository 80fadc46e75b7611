/*
 * Plain mutable record of lifetime totals and of per-day averages, maxima and minima for steps,
 * distance, calories, RMR calories and active time, plus the bounds of the data as int GMT values.
 * It has no behavior, so whatever fills it sets each field directly.
 */
package com.telnonex.activitystorage;

public final class SlotRollup
{
	// lifetime
	public int tEarliestDataGmt;
	public int tMostRecentDataGmt;
	
	public int nStepsTotal;
	public double fDist;
	public double fKCals;
	public double fRMRCals;
	public int nActiveTimeTotal;
	
	// on a daily basis
	public int  nDaysWithData;
	public int nAvgStepsDay;
	public int nAvgActiveTimeDay;
	
	public double fAvgDistDay;
	public double fAvgKCalsDay;
	public double fAvgRMRCalsDay;
	
	public int nMaxStepsDay;
	public int nMinStepsDay;
	public int nMaxActiveTimeDay;
	public int nMinActiveTimeDay;
	public double fMaxKCalsDay;
	public double fMinKCalsDay;
	public double fMaxKRMRCalsDay;
	public double fMinKRMRCalsDay;
	public double fMaxDistDay;
	public double fMinDistDay;
	
}
