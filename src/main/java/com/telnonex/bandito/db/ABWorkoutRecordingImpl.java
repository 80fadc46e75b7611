/*
 * Exposes one workout recording's stored figures through the band API and builds its per-slot
 * activity summary on demand. The metric getters read straight from the RecordingTimed captured at
 * construction, or from the one swapped in by refreshWithLatestData.
 * activitySlotSummaryUsingSecondsPerSlot reads slot totals from the activity store's slot cursor
 * and caches the resulting summary in the inherited _cachedSlotSummary. It registers this object
 * as the summary's delegate, so the summary later calls back into loadSlotsForSummary to load the
 * actual slot array. A refresh clears that cache, so the next summary request rebuilds it from
 * current data.
 */
package com.telnonex.bandito.db;

import com.telnonex.activeband.ABActivitySlotSummary;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABSlot;
import com.telnonex.activeband.ABSlotSummary;
import com.telnonex.activeband.ABWorkoutRecording;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.Recording;
import com.telnonex.activitystorage.RecordingTimed;
import com.telnonex.activitystorage.SlotCursor;
import com.telnonex.activitystorage.SlotTotals;
import com.telnonex.activitystorage.TimePeriod;
import com.telnonex.bandito.ABDatabaseImpl;
import com.telnonex.bandito.ABSlotLoader;

public class ABWorkoutRecordingImpl extends ABRecordingImpl  implements ABWorkoutRecording, ABSlotSummarySlotLoader {

	/**
	 * Typed view of the inherited recording, kept so getters need no cast; refreshWithLatestData
	 * replaces it together with _pRec so both stay in step.
	 */
	private RecordingTimed recTimed;
	
	public ABWorkoutRecordingImpl(Recording rec, ABDatabaseImpl database) {
		super(rec, database);
		// The cast assumes every recording passed in is timed; any other Recording subtype throws
		// ClassCastException here.
		this.recTimed = ((RecordingTimed)rec);
	}
	
	@Override
	public int steps() {
		return this.recTimed.getSteps();
	}

	@Override
	public double kiloCalories() {
		return this.recTimed.getKcals();
	}

	@Override
	public int activeTimeSecs() {
		return this.recTimed.getActiveTime();
	}

	@Override
	public double distanceMeters() {
		return this.recTimed.getDistanceM();
	}

	@Override
	public boolean canBeUsedToCalibrate() {
		return this.recTimed.getCanUseToCalibrate();
	}

	@Override
	public boolean useToCalibrate() {
		return this.recTimed.getUseToCalibrate();
	}

	@Override
	public int calibratedDistMeters() {
		// The cast truncates toward zero, so a stored 1234.9 m is reported as 1234.
		return (int) this.recTimed.getCalibratedDistanceM();
	}

	@Override
	public ABActivitySlotSummary activitySlotSummaryUsingSecondsPerSlot(int slotResolution) {
		// Rebuilds only when nothing is cached or the resolution differs, e.g. a summary cached at
		// 60 s per slot is reused for another 60 s request but rebuilt for a 300 s one.
		if (null == this._cachedSlotSummary || this._cachedSlotSummary.secsPerArrayEntry() != slotResolution) {
			// Clearing first means a missing store or cursor returns null instead of the old
			// summary at the wrong resolution.
			this._cachedSlotSummary = null;
			ActivityStoreInternal pDB = this._database.astore();
			if (pDB != null) {
				SlotCursor slotCur = pDB.slotStore().getSlotsForRecording(this.dbid());
				if (null != slotCur) {
					SlotTotals totals = slotCur.totals();
					this._cachedSlotSummary = ABActivitySlotSummaryImpl.createWithResolutionAndTotals(slotResolution, totals);
					((ABActivitySlotSummaryImpl)this._cachedSlotSummary).setTotalSeconds(durationSecs());
					// Makes this object the loader the summary calls for its slot data, which is
					// how loadSlotsForSummary gets invoked.
					this._cachedSlotSummary.setDelegate(this);
					slotCur.close();
				}
			}
		}
		return (ABActivitySlotSummary) _cachedSlotSummary;
	}

	@Override
	public ABDefs.ABResult refreshWithLatestData() {
		ABDefs.ABResult result;
		RecordingTimed pRec;
		// Dropped before the reload, so the next summary request rebuilds even when the reload
		// fails with DB_ERROR.
		_cachedSlotSummary = null;
		ActivityStoreInternal pDB = _database.astore();
		pRec = (pDB != null) ? (RecordingTimed) pDB.recordingStore().getRecordingById(dbid()) : null;
		if (pRec != null) {
			if (pRec.ok()) {
				recTimed = pRec;
				this._pRec = pRec;
				result = ABDefs.ABResult.OK;
			} else {
				result = ABDefs.ABResult.DB_ERROR;
			}
		} else {
			result = ABDefs.ABResult.DB_ERROR;
		}
		return result;
	}

	@Override
	public ABSlot[] loadSlotsForSummary(ABSlotSummary s) {
		ABActivitySlotSummaryImpl summ = (ABActivitySlotSummaryImpl)s;
		ABActivitySlotImpl[] result = null;
		ActivityStoreInternal pDB = this._database.astore();
		if (pDB != null) {
			SlotCursor slotCur = pDB.slotStore().getSlotsForRecording(this.dbid());
			if (null != slotCur) {
				// Moves the cursor to its last slot before the loader reads from it.
				slotCur.last();
				this._pRec.snapshot();
				// Limits loading to this recording's own start and end times, taken in GMT to
				// match the UTC time mode passed to the loader.
				TimePeriod tp = new TimePeriod(startDateGMT(), endDateGMT());
				result = (ABActivitySlotImpl[]) ABSlotLoader.loadActivitySlotsFromCursor(slotCur, summ.secsPerArrayEntry(), tp, ABDefs.ABTimeMode.UTC, null);
				slotCur.close();
				// A null from the loader becomes an empty array, but a missing store or cursor
				// still returns null to the caller.
				if (result == null)
					result = new ABActivitySlotImpl[0];
			}
		}
		return (ABSlot[])result;
	}



}
