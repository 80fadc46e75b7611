package com.telnonex.bandito.db;

import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABRecording;
import com.telnonex.activitystorage.Generator;
import com.telnonex.activitystorage.Recording;
import com.telnonex.activitystorage.RecordingType;
import com.telnonex.activitystorage.SlotHeart;
import com.telnonex.bandito.ABDatabaseImpl;
import com.telnonex.bandito.ABUtils;

/**
 * The base class for recordings. createWithRecording picks the workout or sleep subclass from the
 * recording type.
 */
public abstract class ABRecordingImpl implements ABRecording {

	final ABDatabaseImpl _database;
	Recording _pRec;
	/**
	 * The summary is stored only through setCachedSlotSummary. Nothing in this class computes it
	 * or clears it.
	 */
	ABSlotSummaryImpl _cachedSlotSummary;

	ABRecordingImpl(Recording rec, ABDatabaseImpl database) {
		_database = database;
		// Assertions are often off at runtime, so a null database shows up later as an exception
		// in device().
		assert database != null;
		_pRec = rec;
	}

	public long dbid() {
		return _pRec.dbid();
	}

	/**
	 GMT time.
	 */
	public int startDateGMT() {
		return (int) _pRec.getTimestampStart();
	}

	public int endDateGMT() {
		return (int) _pRec.getTimestampEnd();
	}

	public int bandTimeZone() {
		return _pRec.utOffsetStart();
	}

	public int bandTimeZoneEnd() {
		return _pRec.utOffsetEnd();
	}

	public int durationSecs() {
		return _pRec.getDuration();
	}

	/**
	 Returns the name of the recording.
	 */
	public String name() {
		return _pRec.getName();
	}

	/**
	 Get the body location of the device for this recording.
	 */
	public ABDefs.ABLocation location() {
		return ABUtils.makeABLocationFromActivityLocation(_pRec.getLocation());
	}

	/**
	 Get the heart rate in beats per minute at the start of the recording, or 0 if none.
	 */
	public int heartRateBegin() {
		SlotHeart slot = _pRec.heartSlotStart();
		return (slot == null) ? 0 : slot.bpm();
	}

	/**
	 Get the heart rate in beats per minute at the end of the recording, or 0 if none.
	 */
	public int heartRateEnd() {
		SlotHeart slot = _pRec.heartSlotEnd();
		return (slot == null) ? 0 : slot.bpm();
	}

	long generatorId() {
		return _pRec.getGeneratorId();
	}

	public ABDevice device() {
		// A new device wrapper is built on every call from a fresh store lookup, so callers should
		// not rely on getting the same instance.
		Generator rec = _database.astore().genStore().getGeneratorById(generatorId());
		return ABDeviceImpl.createWithGenerator(rec, _database);
	}

	public ABDefs.ABRecordingState state() {
		// The order decides the result when several flags are set. In progress wins, then user
		// created, then user edited, then stopped by the system. Stopped by the user is the
		// fallback.
		return _pRec.inProgress() ? ABDefs.ABRecordingState.IN_PROGRESS :
				_pRec.getUserCreated() ? ABDefs.ABRecordingState.USER_CREATED :
						_pRec.getUserChangedTime() ? ABDefs.ABRecordingState.USER_EDITED :
								_pRec.genAutoStopped() ? ABDefs.ABRecordingState.STOPPED_BY_SYSTEM :
										ABDefs.ABRecordingState.STOPPED_BY_USER;

	}
	/**
	Returns true for in-progress, false if completed.
	*/
	public boolean inProgress() {
		return _pRec.inProgress();
	}

	/**
	Returns true if completed, false for in-progress.
	*/
	public boolean finished() {
		return !_pRec.inProgress();
	}

	/**
	Returns true if the record was manually created.
	*/
	public boolean isManuallyCreated() {
		return _pRec.getManuallyCreated();
	}


	// ---- non-api support ----------------------------

	public ABSlotSummaryImpl cachedSlotSummary() {
		return _cachedSlotSummary;
	}

	public void setCachedSlotSummary(ABSlotSummaryImpl slotSummary) {
		_cachedSlotSummary = slotSummary;
	}

	public static ABRecording createWithRecording(Recording rec, ABDatabaseImpl database) {
		if (rec != null) {
			// TIMED maps to a workout. SLEEP and NAP both map to sleep recordings. A null record
			// or any other type returns null.
			if (rec.getType() == RecordingType.TIMED)
				return new ABWorkoutRecordingImpl(rec, database);
			else if (rec.getType() == RecordingType.SLEEP || rec.getType() == RecordingType.NAP) {
				return new ABSleepRecordingImpl(rec, database);
			}
		}
		return null;
	}

}
