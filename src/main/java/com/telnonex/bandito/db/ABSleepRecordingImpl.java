/*
 * Wraps a stored sleep or nap recording and turns its slot cursor into a minute-by-minute sleep
 * summary. The constructor fixes the nap flag from the recording type. sleepSlotSummary passes the
 * recording's time span, the alarm fire times and the cursor to ABSlotLoader. It then builds an
 * ABSleepSlotSummaryImpl from the four totals the loader writes back. The fire-time array and the
 * summary are each computed once and reused on later calls.
 */
package com.telnonex.bandito.db;

import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABSleepRecording;
import com.telnonex.activeband.ABSleepSlot;
import com.telnonex.activeband.ABSleepSlotSummary;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.Recording;
import com.telnonex.activitystorage.RecordingSleep;
import com.telnonex.activitystorage.RecordingType;
import com.telnonex.activitystorage.SlotCursor;
import com.telnonex.activitystorage.TimePeriod;
import com.telnonex.bandito.ABDatabaseImpl;
import com.telnonex.bandito.ABSlotLoader;

/**
 * The wrapper to a sleep recording
 */
public class ABSleepRecordingImpl extends ABRecordingImpl implements ABSleepRecording
{
	private final RecordingSleep _pRecSleep; 
	private final boolean _bNap;
	
	public ABSleepRecordingImpl(Recording rec, ABDatabaseImpl database){
		super(rec, database);
		database.astore();
		// rec must be a RecordingSleep or this cast throws ClassCastException; only the NAP type
		// sets the nap flag, so plain sleep records report false.
		_pRecSleep = (RecordingSleep)rec;
		_bNap = (rec.getType() == RecordingType.NAP);
	}
	
	public boolean isFullpowerNap()
	{
		return _bNap;
	}

	/**
	 * Built on the first call by narrowing each long fire time to int; the same array is then
	 * returned to every later caller.
	 */
	private int[] _smartAlarmFireArrayCache;
	public int[] smartAlarmFireDateArrayGMT() {
		if(_smartAlarmFireArrayCache == null){
			long[] pFireTimes = _pRecSleep.getAlarmFireTimes();
			_smartAlarmFireArrayCache = new int[pFireTimes.length];
			for (int i = 0; i < pFireTimes.length; i++) {
				_smartAlarmFireArrayCache[i] = (int)pFireTimes[i];
			}
		}
		return _smartAlarmFireArrayCache;
	}

	public ABDefs.ABSleepMeasurementSite measurementSite() {
		return ABDefs.ABSleepMeasurementSite.fromValue(_pRecSleep.getMeasurementSite().value());
	}

	@Override
	public ABSleepSlotSummary sleepSlotSummaryUsingSecondsPerSlot(int secondsPerSlot) {
		// the requested resolution is ignored; slots are always 60 seconds
		return sleepSlotSummary();
	}

	@Override
	public ABSleepSlotSummary sleepSlotSummary() {
		
		int secsPerSlot = 60;
		// A cached summary at another resolution is discarded, and if the store or cursor is
		// unavailable the method then returns null. For a recording from 1000 to 4600 the loader
		// sees the period 1000 to 4601.
		if(_cachedSlotSummary == null || _cachedSlotSummary.secsPerArrayEntry() != secsPerSlot){
			_cachedSlotSummary = null;
			ActivityStoreInternal pDB = _database.astore();
			if(pDB != null){
				SlotCursor pCursor = _pRecSleep.slots();
				if(pCursor != null){
					TimePeriod inPeriod = new TimePeriod(startDateGMT(), endDateGMT());
					inPeriod.end += 1; // make the end exclusive for the loader
					int[] summaryArray = new int[4];
					ABSleepSlot[] buckets = ABSlotLoader.loadSleepSlotsFromCursor(pCursor, 
																		secsPerSlot, 
																		inPeriod, 
																		smartAlarmFireDateArrayGMT(), 
																		summaryArray,
																		_pRecSleep);
					// Entries are read as light, deep, awake and time-to-sleep seconds, in that
					// order.
					int totalSecondsLight = summaryArray[0];
					int totalSecondsDeep = summaryArray[1];
					int totalSecondsAwake = summaryArray[2];
					int timeToSleep = summaryArray[3];
					_cachedSlotSummary = (ABSleepSlotSummaryImpl)ABSleepSlotSummaryImpl.create(secsPerSlot, 
																		totalSecondsLight, 
																		totalSecondsDeep, 
																		totalSecondsAwake,
																		timeToSleep);
					((ABSleepSlotSummaryImpl)_cachedSlotSummary).setSlots(buckets);
					pCursor.close();
				}
			}
		}
						
		return (ABSleepSlotSummary)_cachedSlotSummary;
	}

	
	public RecordingSleep asSleepRecording() {
		return _pRecSleep;
	}

	
}
