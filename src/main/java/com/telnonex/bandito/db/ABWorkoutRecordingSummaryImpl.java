/*
 * Holds a set of workout recordings together with totals already computed for them, and hands
 * those figures back through the workout summary interface. Each getter reads one field of the
 * RecordingTotals given at construction, so the values never change after creation.
 */
package com.telnonex.bandito.db;

import com.telnonex.activeband.ABWorkoutRecording;
import com.telnonex.activeband.ABWorkoutRecordingSummary;
import com.telnonex.activitystorage.RecordingTotals;

public class ABWorkoutRecordingSummaryImpl extends ABRecordingSummaryImpl implements ABWorkoutRecordingSummary {
	
	private final RecordingTotals _totals;
	/**
	 * Kept and returned as the very array passed to the constructor, so changes the caller makes
	 * to that array show through recordings().
	 */
	private final ABWorkoutRecording[] _recordings;

	public ABWorkoutRecordingSummaryImpl(ABWorkoutRecording[] inRecs, RecordingTotals totals) {
		super(totals);
		this._totals = totals;
		this._recordings = inRecs;
	}

	@Override
	public double totalDistanceMeters() {
		return _totals.totalDistanceM;
	}

	@Override
	public double totalCalibratedDistanceMeters() {
		return _totals.totalCalibratedDistanceM;
	}

	@Override
	public double totalKiloCalories() {
		return _totals.totalKiloCalories;
	}

	@Override
	public int totalActiveTimeSecs() {
		// The cast narrows the stored total to int.
		return (int) _totals.totalActiveTime;
	}

	@Override
	public int totalSteps() {
		return _totals.totalSteps;
	}

	@Override
	public double longestDistanceMeters() {
		return this._totals.longestDistanceM;
	}

	@Override
	public int longestRecordingDuration() {
		return (int) _totals.longestDurationSecs;
	}

	@Override
	public ABWorkoutRecording[] recordings() {
		return this._recordings;
	}

}
