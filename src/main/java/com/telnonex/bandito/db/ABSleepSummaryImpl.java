/*
 * Exposes one night's sleep totals from a NightlyRecord and can fold further nights into itself.
 * Time in bed and efficiency are derived at construction. add merges other summaries by widening
 * the date range, summing counts into the underlying record and averaging the efficiency, goal and
 * time-to-sleep values. recordingSummary then fetches the matching sleep recordings. Without a
 * SingleNightly it queries the database over the possibly widened range; with one, it wraps that
 * night's own recordings.
 */
package com.telnonex.bandito.db;

import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABSleepRecordingSummary;
import com.telnonex.activeband.ABSleepSummary;
import com.telnonex.activitystorage.NightlyRecord;
import com.telnonex.activitystorage.Recording;
import com.telnonex.activitystorage.RecordingTotals;
import com.telnonex.activitystorage.RecordingType;
import com.telnonex.activitystorage.SingleNightly;
import com.telnonex.activitystorage.TimePeriod;
import com.telnonex.bandito.ABDatabaseImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The wrapper to a sleep summary 
 */
public class ABSleepSummaryImpl implements ABSleepSummary
{
	private final ABDatabaseImpl _database;
	private NightlyRecord _rec;
	private SingleNightly _singleNightly;
	
	public ABSleepSummaryImpl(NightlyRecord rec, ABDatabaseImpl database){
		this(rec, database, null);
	}
	
	public ABSleepSummaryImpl(NightlyRecord rec, ABDatabaseImpl database, SingleNightly singleNightly){
		_database = database;
		assert(_database != null);
		_rec = rec;
		
		// Header times are cast to int seconds here.
		_startDateGMT = (int)_rec.header.dayStartGmtSecs;
		_endDateGMT = (int)_rec.header.dayEndGmtSecs;
		_bandTimeZone = _rec.header.offsetFromGmtSecsStart;
		_bandTimeZoneEnd = _rec.header.offsetFromGmtSecsEnd;
		// Time in bed is sleep plus awake time: 25200 s asleep and 3600 s awake give 28800 s and
		// an efficiency of 87.5. Zero sleep gives 0 efficiency instead of dividing by a possibly
		// zero total.
		_totalTimeInBed = _rec.totalSleepSeconds + _rec.totalSecondsAwake;
		_sleepEfficiencyPercent =  (_rec.totalSleepSeconds == 0) ? 0.0 : (100.0 * ((double)_rec.totalSleepSeconds) / (double)_totalTimeInBed );
		
		_singleNightly = singleNightly;
	}
	
	private int _startDateGMT;
	public int startDateGMT() {
		return _startDateGMT;
	}

	private int _endDateGMT;
	public int endDateGMT() {
		return _endDateGMT;
	}

	private int _bandTimeZone;
	public int bandTimeZone() {
		return _bandTimeZone;
	}
	
	private int _bandTimeZoneEnd;
	public int bandTimeZoneEnd() {
		return _bandTimeZoneEnd;
	}


	private double _sleepEfficiencyPercent;
	public double sleepEfficiencyPercent() {
		return _sleepEfficiencyPercent;
	}

	private int _totalTimeInBed;
	public int totalTimeInBedSecs() {
		return _totalTimeInBed;
	}

	public int totalAwakeTimeSecs() {
		return _rec.totalSecondsAwake;
	}

	
	public int totalSleepTimeSecs() {
		return _rec.totalSleepSeconds;
	}

	
	public int totalLightSleepTimeSecs() {
		return _rec.totalSecondsLight;
	}

	
	public int totalDeepSleepTimeSecs() {
		return _rec.totalSecondsDeep;
	}

	
	public int sleepGoalTimeSecs() {
		return _rec.sleepGoalSeconds;
	}

	
	public int avgTimeToSleepSecs() {
		return _rec.averageTimeToSleepSeconds;
	}

	
	public int numberSleepRecordings() {
		return _rec.totalSleepRecordings;
	}

	
	public int deepToLightTransitions() {
		return _rec.deepToLightTransitions;
	}

	
	public int lightToDeepTransitions() {
		return _rec.lightToDeepTransitions;
	}

	
	public int sleepToAwakeTransitions() {
		return _rec.sleepToAwakeTransitions;
	}

	
	public int awakeToSleepTransitions() {
		return _rec.awakeToSleepTransitions;
	}

	@Override
	public ABDefs.ABTimeMode timeMode() {
		ABDefs.ABTimeMode ret;
		// With no SingleNightly the summary reports host local time; an unrecognised mode returns
		// null.
		if(_singleNightly == null){
			ret = ABDefs.ABTimeMode.HOST_LOCAL;
		} else {
			switch (_singleNightly.timeMode()) {
			case UTC:
				ret = ABDefs.ABTimeMode.UTC;
				break;
			case HLT:
				ret = ABDefs.ABTimeMode.HOST_LOCAL;
				break;
			case BLT:
				ret = ABDefs.ABTimeMode.BAND_LOCAL;
				break;
			default:
				ret = null;
				break;
			}
		}
		return ret;
	}

	/**
	 * Writes into the NightlyRecord passed to the constructor, not a copy, so other holders of
	 * that record see the summed values. Efficiency is an unweighted mean over this summary and
	 * the list: 80, 90 and 70 give 80. Time-to-sleep and goal are averaged with integer division,
	 * so 100, 101 and 101 give 100. An empty list leaves every value unchanged.
	 */
	public void add(List<ABSleepSummary> list){
		for (ABSleepSummary summary : list) {
			if(summary.startDateGMT() < this.startDateGMT()){ this._startDateGMT = summary.startDateGMT(); }
			if(summary.endDateGMT() > this.endDateGMT()){ this._endDateGMT = summary.endDateGMT(); }
			_sleepEfficiencyPercent += summary.sleepEfficiencyPercent();
			_totalTimeInBed += summary.totalTimeInBedSecs();
			_rec.totalSecondsAwake += summary.totalAwakeTimeSecs();
			_rec.totalSleepSeconds += summary.totalSleepTimeSecs();
			_rec.totalSecondsLight += summary.totalLightSleepTimeSecs();
			_rec.totalSecondsDeep += summary.totalDeepSleepTimeSecs();
			_rec.sleepGoalSeconds += summary.sleepGoalTimeSecs();
			_rec.averageTimeToSleepSeconds += summary.avgTimeToSleepSecs();
			_rec.totalSleepRecordings += summary.numberSleepRecordings();
			_rec.deepToLightTransitions += summary.deepToLightTransitions();
			_rec.lightToDeepTransitions += summary.lightToDeepTransitions();
			_rec.sleepToAwakeTransitions += summary.sleepToAwakeTransitions();
			_rec.awakeToSleepTransitions += summary.awakeToSleepTransitions();
		}
		_sleepEfficiencyPercent = _sleepEfficiencyPercent / (double)(list.size() + 1);
		_rec.averageTimeToSleepSeconds = _rec.averageTimeToSleepSeconds / (list.size() + 1);
		_rec.sleepGoalSeconds = _rec.sleepGoalSeconds / (list.size() + 1);
	}
	
	public ABSleepRecordingSummary recordingSummary() {
		
		// The database path queries only SLEEP-type recordings between the current start and end,
		// which add may have widened.
		if(_singleNightly == null){
			TimePeriod inPeriod = new TimePeriod(startDateGMT(), endDateGMT());
			ArrayList<RecordingType> inArray = new ArrayList<RecordingType>(1);
			inArray.add(RecordingType.SLEEP);
			return (ABSleepRecordingSummary)_database.recordingsForPeriod(inPeriod, inArray);
		} else {
			return recording_summary_using_single_nightly();
		}
	}

	
	private ABSleepRecordingSummary recording_summary_using_single_nightly()
	{
		ABSleepRecordingSummary ret = null;
		RecordingTotals totals = new RecordingTotals();
		// The totals object given to getRecordings is the one stored in the result; when there are
		// no recordings this returns null rather than an empty summary.
		Recording[] vec = _singleNightly.getRecordings(totals);
		ABSleepRecordingImpl[]	resultArray = null;
		resultArray = new ABSleepRecordingImpl[vec.length];
		// Each recording is wrapped as a sleep recording, so every entry must be a RecordingSleep.
		for(int i = 0; i < vec.length; i++){
			resultArray[i] = new ABSleepRecordingImpl(vec[i], _database);
		}
		if(resultArray.length > 0){
			ret = new ABSleepRecordingSummaryImpl(resultArray, totals);
		}
		return ret;
	}
	
}
