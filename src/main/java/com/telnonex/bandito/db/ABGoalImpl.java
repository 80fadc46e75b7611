package com.telnonex.bandito.db;

import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABGoal;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.DataAccessManager;
import com.telnonex.activitystorage.Goal;
import com.telnonex.activitystorage.GoalType;

/**
 * Setters change only the wrapped Goal in memory. Nothing here persists or syncs it.
 */
public class ABGoalImpl implements ABGoal {

	private final Goal _rec;

	public ABGoalImpl(Goal rec) {
		_rec = rec;
	}

	public ABDefs.ABGoalType type() {
		return ABDefs.ABGoalType.fromValue(_rec.type().value());
	}
	public int startTimeMinsPastMidnight() {
		return _rec.startTimeMins();
	}
	public int stopTimeMinsPastMidnight() {
		return _rec.stopTimeMins();
	}
	public int partialCompleteThreshold() {
		return _rec.thresholdPartialComplete();
	}
	public int majorityCompleteThreshold() {
		return _rec.thresholdMajorityComplete();
	}
	public int completedThreshold() {
		return _rec.thresholdCompleted();
	}
	public int aerobicSteps() {
		return _rec.aerobicSteps();
	}
	public int sleepSecs() {
		return _rec.sleepSecs();
	}
	

	/**
	 Set the goal type.
	 */
	public void setType(ABDefs.ABGoalType type) {
		// The type is converted through its numeric value, so both enums must share the same
		// values.
		_rec.setType(GoalType.fromValue(type.value()));
	}
	
	/**
	 Sets the goal start time in minutes past midnight.
	 */
	public void setStartTimeMinsPastMidnight(int start) {
		_rec.setStartTimeMins(start);
	}
	
	/**
	 Sets the goal stop time in minutes past midnight.
	 */
	public void setStopTimeMinsPastMidnight(int stop) {
		_rec.setStopTimeMins(stop);
	}
	
	/**
	 Sets the threshold for establishing partial completion.
	 */
	public void setPartialCompleteThreshold(int threshold) {
		_rec.setThresholdPartialComplete(threshold);
	}
	
	/**
	 Sets the threshold for establishing majority completion.
	 */
	public void setMajorityCompleteThreshold(int threshold) {
		_rec.setThresholdMajorityComplete(threshold);
	}
	
	/**
	 Sets the threshold for establishing completion.
	 */
	public void setCompletedThreshold(int threshold) {
		_rec.setThresholdCompleted(threshold);
	}

	/**
	 Sets the aerobic steps goal.
	 */
	public void setAerobicSteps(int threshold) {
		_rec.setAerobicSteps(threshold);
	}

	/**
	 * Sets the sleep goal in seconds.
	 */
	public void setSleepSecs(int secs) {
		_rec.setSleepSecs(secs);
	}

	@Override
	public boolean needsSync() {
		// needsSync checks the goal dirty state across all generators in the shared store, not
		// only this record.
		ActivityStoreInternal asi = ActivityStoreInternal.getInstance();
		DataAccessManager dam = new DataAccessManager(asi);
		return dam.generatorsGoalDirty();
	}

	public Goal asUserStoreObject() {
		return _rec;
	}
}
