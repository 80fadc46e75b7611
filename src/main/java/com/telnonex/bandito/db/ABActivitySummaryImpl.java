/*
 * Wraps one daily activity record as an ABActivitySummary, computing goal progress at construction
 * and optionally keeping a SingleDaily for time mode and per-slot data. add folds further
 * summaries into the wrapped record in place, widening the date range and averaging goal progress.
 * Slot summaries are built by asking the SingleDaily for buckets at a resolution, wrapping each as
 * a slot and sizing the span from the bucketizer's start and end times.
 */
package com.telnonex.bandito.db;

import com.telnonex.activeband.ABActivitySlot;
import com.telnonex.activeband.ABActivitySlotSummary;
import com.telnonex.activeband.ABActivitySummary;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activitystorage.ActivityBucketizer;
import com.telnonex.activitystorage.DailyRecord;
import com.telnonex.activitystorage.SingleDaily;
import com.telnonex.activitystorage.SlotTotals;
import com.telnonex.bandito.ABDatabaseImpl;

import java.util.List;

public class ABActivitySummaryImpl implements ABActivitySummary 
{
	private DailyRecord _rec;
	private int _startDateGMT;
	private int _endDateGMT;
	private int _bandTimeZone;
	private int _bandTimeZoneEnd;
	private double _percentGoalCompleted;
	private SingleDaily _singleDaily;

	public int startDateGMT() 	
	{
		return _startDateGMT;
	}
	
	public int endDateGMT() 
	{
		return _endDateGMT;
	}

	public int bandTimeZone()
	{
		return _bandTimeZone;
	}
	
	public int bandTimeZoneEnd()
	{
		return _bandTimeZoneEnd;
	}

	public int totalSteps() 
	{
		return _rec.totalSteps;
	}
	
	public int totalAerobicSteps() 
	{
		return _rec.totalAerobicSteps;
	}

	public double totalDistanceMeters()
	{
		return _rec.totalDistance;
	}
	
	public double totalKiloCalories()
	{
		return _rec.totalCalories;
	}

	public double totalKiloCaloriesRMR()
	{
		return _rec.totalCaloriesRMR;
	}
	
	public int totalActiveTimeSecs()
	{
		return (int)_rec.totalActiveTime;
	}

	public int totalFiveMinuteActiveHours()
	{
		return (_rec.fiveMinActiveHours);
	}
	
	public int aerobicStepsGoal()
	{
		return (_rec.goal.aerobicSteps());
	}

	public ABDefs.ABGoalType userGoalType()
	{
		return ABDefs.ABGoalType.fromValue( _rec.goal.type().value());
	}
	
	public int userGoalThreshold()
	{
		return (_rec.goal.thresholdCompleted());
	}
	
	public double percentGoalCompleted()
	{
		return _percentGoalCompleted;
	}
	
	public int activityMinutesHigh() 
	{
		return _rec.minutesActivityHigh;
	}
	
	public int activityMinutesLow()
	{
		return _rec.minutesActivityLow;
	}	
	
	/**
	 * Mutates the wrapped record itself: counts and the aerobic steps goal are summed, the start
	 * takes the earliest date and the end the latest.
	 */
	public void add(List<ABActivitySummary> summaries)
	{
		for( ABActivitySummary summary : summaries )
		{
			if( summary.startDateGMT() < startDateGMT() )
				_startDateGMT = summary.startDateGMT();
			
			if( summary.endDateGMT() > endDateGMT() )
				_endDateGMT = summary.endDateGMT();
					
			_rec.totalSteps += summary.totalSteps();
			_rec.totalAerobicSteps += summary.totalAerobicSteps();
			_rec.totalDistance += summary.totalDistanceMeters();
			_rec.totalCalories += summary.totalKiloCalories();
			_rec.totalCaloriesRMR += summary.totalKiloCaloriesRMR();
			_rec.totalActiveTime += summary.totalActiveTimeSecs();
			_rec.fiveMinActiveHours += summary.totalFiveMinuteActiveHours();
			_rec.goal.setAerobicSteps(_rec.goal.aerobicSteps() + summary.aerobicStepsGoal());
			// Each added percent is truncated to an int before summing.
			_percentGoalCompleted += (int)summary.percentGoalCompleted();
			_rec.minutesActivityHigh += summary.activityMinutesHigh();
			_rec.minutesActivityLow += summary.activityMinutesLow();
		}
		// Averages this summary's own percent with the added ones: 80 with 60.7 and 90 gives (80 +
		// 60 + 90) / 3 ≈ 76.67; an empty list divides by 1 and leaves it unchanged.
		_percentGoalCompleted = _percentGoalCompleted / (summaries.size() + 1);
	}	
	
	public ABDefs.ABTimeMode timeMode()
	{
		ABDefs.ABTimeMode rv = null;
		
		// Without a SingleDaily the mode is host local; a mode not listed below leaves the result
		// null.
		if( _singleDaily == null ) {
			rv = ABDefs.ABTimeMode.HOST_LOCAL;
		}
		else
		{
			switch( _singleDaily.timeMode() )
			{
			case UTC:
				rv = ABDefs.ABTimeMode.UTC;
				break;
			case HLT:
				rv = ABDefs.ABTimeMode.HOST_LOCAL;
				break;
			case BLT:
				rv = ABDefs.ABTimeMode.BAND_LOCAL;
				break;
			}
		}
		return rv;
	}

	public ABActivitySlotSummary slotSummaryUsingSecondsPerSlot(int slotResolution)
	{
		return slotSummaryUsingSingleDaily( slotResolution);
	}

	
	/**
	 * Relies on the SingleDaily given to the three-argument constructor. slotsAtResolution fills
	 * totals before the summary is built from them, and setTotalSeconds must follow construction
	 * because it reads those totals; a null result gives a null summary.
	 */
	ABActivitySlotSummary slotSummaryUsingSingleDaily( int slotResolution)
	{
		ABActivitySlotSummaryImpl rv = null;
		
		SlotTotals totals = new SlotTotals();
		
		ActivityBucketizer.ActivityBucketizerResult result = _singleDaily.slotsAtResolution( slotResolution, totals );

		if( result != null )
		{
			ABActivitySlot [ ] array = new ABActivitySlot[ result.bucketArray.length ];
			for( int i = 0; i < result.bucketArray.length; i++ )
				array[ i ] = (ABActivitySlotImpl) ABSlotImpl.createWithBucket( result.bucketArray[ i ] );
			rv = ABActivitySlotSummaryImpl.createWithResolutionAndTotals( slotResolution, totals );
			// The span counts both end seconds: start 0 and end 86399 give 86400; an end not after
			// the start gives 0.
			int nActivityTime = result.endTime > result.startTime ? (int) ((result.endTime - result.startTime) + 1): 0;
			rv.setSlots( array );
			rv.setTotalSeconds( nActivityTime );	
		}
		
		return rv;
	}

	
	public ABActivitySummaryImpl( DailyRecord rec, ABDatabaseImpl parent )
	{
		this( rec, parent, null );
	}
	
	public ABActivitySummaryImpl( DailyRecord rec, ABDatabaseImpl parent, SingleDaily singleDaily )
	{
		// The parent must be non-null; it is checked but not kept.
		if( parent == null )
			throw new AssertionError();
		
		_rec = rec;
		_startDateGMT = (int) _rec.header.dayStartGmtSecs;
		_endDateGMT = (int) _rec.header.dayEndGmtSecs;
		_bandTimeZone = _rec.header.offsetFromGmtSecsStart;
		_bandTimeZoneEnd = _rec.header.offsetFromGmtSecsEnd;

		double numerator = 0;
		switch( _rec.goal.type() )
		{
			case STEPS:
				numerator = (double) _rec.totalSteps;
				break;
			case CALORIES:
				numerator = (double) _rec.totalCalories;
				break;
			case DISTANCE:
				numerator = (double) _rec.totalDistance;
				break;
		}
		
		// Percent is the goal type's total over the threshold: 7500 steps against 10000 gives
		// 75.0; a zero threshold or a goal type outside the three cases gives 0.
		_percentGoalCompleted = ( _rec.goal.thresholdCompleted() != 0 ? 100.0 * (double)numerator /  _rec.goal.thresholdCompleted() : 0 );
		_singleDaily = singleDaily;
	}
}
