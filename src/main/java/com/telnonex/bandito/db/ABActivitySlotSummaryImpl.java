/*
 * Holds totals for one set of activity slots at a given resolution, built from SlotTotals, and
 * splits active time into low, high and idle minutes once the span length is known. Slots are
 * either set directly or loaded lazily through the base class's delegate.
 */
package com.telnonex.bandito.db;

import com.telnonex.activeband.ABActivitySlot;
import com.telnonex.activeband.ABActivitySlotSummary;
import com.telnonex.activitystorage.SlotTotals;

public class ABActivitySlotSummaryImpl extends ABSlotSummaryImpl implements ABActivitySlotSummary 
{	
	private int _totalActiveTime;
	private double _totalDistanceMeters;
	private double _totalKiloCalories;
	private double _totalKiloCaloriesRMR;
	private int _totalSteps;
	private int _totalAerobicSteps;
	private double _avgSpeedMetersSecond;
	private int _totalSeconds;
	private int _minutesLowActivity;
	private int _minutesHighActivity;
	private int _minutesNoActivity;
	private ABActivitySlot[] _activitySlotArray;

	public void setSlots( ABActivitySlot[] slotArray )
	{
		_activitySlotArray = slotArray;
	}
	
	/**
	 * Needs the totals from the constructor. Active minutes are split by the share of aerobic
	 * steps: 1800 active secs with 400 of 1000 steps aerobic give 30 active minutes, 12 high and
	 * 18 low, and a 3600-second span leaves 30 idle. Each count rounds half up by adding 0.5
	 * before truncating.
	 */
	public void setTotalSeconds(int end)
	{
		_totalSeconds = end;
		
		double fMinLow, fMinMid, fMinIdle;
		double fMinTotalActive = (_totalActiveTime / 60.0);
		double fAerSteps = 0.0;

		//
		//	Step-based calculation of aerobic activity:
		//
		if( _totalSteps != 0 )
			fAerSteps = ((double)_totalAerobicSteps / (double)_totalSteps);

		fAerSteps *= fMinTotalActive;	// This is the number of low-level activity minutes that contained aerobic steptivity.

		fMinLow = (fMinTotalActive - fAerSteps);	// This is the remaining low-level activity-minutes.
		fMinMid = fAerSteps;
		fMinIdle = _totalSeconds / 60.0 - fMinTotalActive;

		_minutesLowActivity = (int) (0.5 + fMinLow);
		_minutesHighActivity = (int) (0.5 + fMinMid);
		_minutesNoActivity = (int) (0.5 + fMinIdle);
	}
	
	public double totalDistanceMeters()
	{
		return _totalDistanceMeters;
	}

	public double totalKiloCalories()
	{
		return _totalKiloCalories;
	}
	
	public double totalKiloCaloriesRMR()
	{
		return _totalKiloCaloriesRMR;
	}

	public double avgSpeedMetersSecond()
	{
		return _avgSpeedMetersSecond;
	}
	
	public int totalSteps()
	{
		return _totalSteps;
	}
	
	public int totalAerobicSteps()
	{
		return _totalAerobicSteps;
	}

	public int totalSecs()
	{
		return _totalSeconds;
	}

	public int minutesLowActivity()
	{
		return _minutesLowActivity;
	}
	
	public int minutesHighActivity()
	{
		return _minutesHighActivity;
	}
	
	public int minutesNoActivity()
	{
		return _minutesNoActivity;
	}

	public ABActivitySlot [ ] activitySlotArray()
	{
		// An array already set is returned as is; without a delegate the result is null.
		if( _activitySlotArray == null && delegate() != null )
		{
			//load array of activity slots
			_activitySlotArray = (ABActivitySlot[]) delegate().loadSlotsForSummary( this );
		}		
		return _activitySlotArray;
	}
	
	public int activeTime()
	{
		return _totalActiveTime;
	}
	
	public static ABActivitySlotSummaryImpl createWithResolutionAndTotals(int slotResolution, SlotTotals totals)
	{
		return new ABActivitySlotSummaryImpl( slotResolution, totals );
	}	
	
	protected ABActivitySlotSummaryImpl( int slotResolution, SlotTotals totals )
	{
		super(slotResolution);
		
		_totalActiveTime = (int) totals.totalActiveTime;
	    _totalDistanceMeters = totals.totalDistanceM;
	    _totalKiloCalories = totals.totalKiloCalories;
	    _totalKiloCaloriesRMR = totals.totalKiloCaloriesRMR;
	    _totalSteps = totals.totalSteps;
	    _totalAerobicSteps = totals.totalAerobicSteps;
	    // Average speed is distance over truncated active seconds, 0 when either is zero.
	    _avgSpeedMetersSecond = (_totalDistanceMeters == 0 || _totalActiveTime == 0) ? 0.0 : _totalDistanceMeters / _totalActiveTime;
	
	    // Span and activity minutes stay 0 until setTotalSeconds is called.
	    _totalSeconds = 0;
	
		_minutesLowActivity = 0;
		_minutesHighActivity = 0;
		_minutesNoActivity = 0;
		
		_activitySlotArray = null;
	}	
}
