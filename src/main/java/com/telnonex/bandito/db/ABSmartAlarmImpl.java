/*
 * Wraps a stored SmartAlarm and exposes it as a start time, stop time, day mask and user data. The
 * record keeps only the stop time and a window length. The start is therefore derived from both,
 * and every start or stop setter rewrites the window through
 * setMinutesPastMidnightStartAndStopTime.
 */
package com.telnonex.bandito.db;

import com.telnonex.activeband.ABSmartAlarm;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.DataAccessManager;
import com.telnonex.activitystorage.SmartAlarm;

/**
 * The wrapper to a smart alarm
 */
public class ABSmartAlarmImpl implements ABSmartAlarm
{
	private final SmartAlarm _rec;
	
	public ABSmartAlarmImpl(SmartAlarm rec){
		_rec = rec;
	}
	
	public boolean enabled() {
		return _rec.enabled;
	}

	public boolean inUse() {
		return _rec.inUse;
	}

	public int startTimeMinsPastMidnight() {
		int endTimeMins = _rec.stopTimeMins;
		// Only alarms whose type() is 1 have a start time; any other type throws AssertionError.
		if (_rec.type() != 1) {
			throw new AssertionError();
		}
		// Stop 30 with window 60 gives 1410; stop 420 with window 30 gives 390.
		int windowMins = _rec.win.windowMins;
		// wrap around midnight when the window starts on the previous day
		return (endTimeMins < windowMins) ? ((24*60) - (windowMins - endTimeMins)) : endTimeMins - windowMins;
	}

	public int stopTimeMinsPastMidnight() {
		return _rec.stopTimeMins;
	}

	public int dayMask() {
		return _rec.dayMask & 0x0000007F; // only use lowest 7 bits
	}

	public byte[] userData() {
		return _rec.userData;
	}

	public void setEnabled(boolean enabled) {
		_rec.enabled = enabled;
	}

	public void setInUse(boolean inUse) {
		_rec.inUse = inUse;
	}

	public void setStartTimeMinsPastMidnight(int startTimeMins) {
		setMinutesPastMidnightStartAndStopTime(startTimeMins, stopTimeMinsPastMidnight());
	}

	/**
	 * The start is read from the current record before the stop changes, so moving the stop keeps
	 * the start fixed and resizes the window.
	 */
	public void setStopTimeMinsPastMidnight(int stopTimeMins) {
		setMinutesPastMidnightStartAndStopTime(startTimeMinsPastMidnight(), stopTimeMins);

	}

	public void setDayMask(int dayMask) {
		_rec.dayMask = dayMask & 0x0000007F;// only use lowest 7 bits
	}

	public void setUserData(byte[] userData) {
		_rec.userData = userData;
	}

	public void setMinutesPastMidnightStartAndStopTime(int startTimeMins, int stopTimeMins) {
		_rec.stopTimeMins = stopTimeMins;
		int windowTime = _rec.stopTimeMins - startTimeMins;
		// Negative differences wrap past midnight: start 1410 and stop 30 give a 60-minute window.
		windowTime += (windowTime < 0) ? (24*60) : 0;
		_rec.win.windowMins = windowTime;
	}

	/**
	 * Reads a store-wide dirty flag for alarms; the answer does not depend on this alarm.
	 */
	public boolean needsSync() {
		ActivityStoreInternal asi = ActivityStoreInternal.getInstance();
		DataAccessManager dmgr = new DataAccessManager(asi);
		return dmgr.generatorsAlarmDirty();
	}

	public String toString()
	{
		return super.toString() + " with id=" + _rec.id + 
										", enabled=" + _rec.enabled + 
										", inUse=" + _rec.inUse + 
										", dayMask=" + _rec.dayMask + 
										", stopTimeMins=" + _rec.stopTimeMins +
										", type=" + _rec.type;
	}

	public SmartAlarm asUserStoreObject() {
		return _rec;
	}
	
}
