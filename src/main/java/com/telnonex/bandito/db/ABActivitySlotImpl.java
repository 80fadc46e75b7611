/*
 * Copies one activity bucket's totals into an immutable slot, on top of what the base slot takes
 * from the same bucket, and derives an average speed.
 */
package com.telnonex.bandito.db;

import com.telnonex.activeband.ABActivitySlot;
import com.telnonex.activitystorage.ActType;
import com.telnonex.activitystorage.ActivityBucket;

public class ABActivitySlotImpl extends ABSlotImpl implements ABActivitySlot
{
	private final int _steps;
	private final int _activeTime;
	private final double _speedMetersSecond;
	private final double _kiloCalories;
	private final double _kiloCaloriesRMR;
	private final double _distanceMeters;
	private final boolean _bIsAerobic;
	int _realEndTime;
	
	public ABActivitySlotImpl(ActivityBucket bucket) 
	{
		super(bucket);
    
		_steps = bucket.steps;
		// Active time is truncated to whole seconds, and the speed below is divided by this
		// truncated value.
		_activeTime = (int)bucket.activeTime;
    
		// A zero active time or distance gives speed 0 and avoids dividing by zero; e.g. 300 m
		// over 120 s gives 2.5 m/s.
		if( bucket.activeTime == 0 || bucket.distanceMeters == 0 )
			_speedMetersSecond = 0;
		else
			_speedMetersSecond = bucket.distanceMeters / _activeTime;
    
		_kiloCalories = bucket.kiloCalories;
		_kiloCaloriesRMR = bucket.kiloCaloriesRMR;
		_distanceMeters = bucket.distanceMeters;
		_bIsAerobic = bucket.isAerobic;
		
		boolean redundant = bucket.redundantForTime;
		if( bucket.activityType ==  ActType.RUNNING )
		{
		}
	}

	public int steps()
	{
		return _steps;
	}

	public int activeTimeSecs()
	{
		return _activeTime;
	}

	public double speedMetersSecond()
	{
		return _speedMetersSecond;
	}

	public double kiloCalories()
	{
		return _kiloCalories;
	}

	public double kiloCaloriesRMR()
	{
		return _kiloCaloriesRMR;
	}

	public double distanceMeters()
	{
		return _distanceMeters;
	}

	public boolean aerobic()
	{	
		return _bIsAerobic;
	}
}
