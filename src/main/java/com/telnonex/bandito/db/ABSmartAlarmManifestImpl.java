/*
 * Holds eight alarm slots and a snooze duration, built from a stored SmartAlarmList and turned
 * back into one by asUserStoreObject.
 */
package com.telnonex.bandito.db;

import com.telnonex.activeband.ABSmartAlarm;
import com.telnonex.activeband.ABSmartAlarmManifest;
import com.telnonex.activitystorage.SmartAlarm;
import com.telnonex.activitystorage.SmartAlarmList;

public class ABSmartAlarmManifestImpl implements ABSmartAlarmManifest
{
	private final ABSmartAlarmImpl[] alarms = new ABSmartAlarmImpl[8];
	private int snoozeDuration;
	
	public ABSmartAlarmManifestImpl(SmartAlarmList rec, int snoozeDur){
		int i = 0;
		// Copies entries until the list ends or a null entry appears; the remaining slots get new
		// default alarms, so no slot is null after construction.
		for(; i < rec.size(); i++){
			SmartAlarm smartAlarm = rec.get(i);
			if(smartAlarm == null){break;}
			alarms[i] = new ABSmartAlarmImpl(smartAlarm);
		}
		for(; i < alarms.length; i++){
			alarms[i] = new ABSmartAlarmImpl(new SmartAlarm());
		}
		snoozeDuration = snoozeDur;
	}
	
	public ABSmartAlarm getAlarm(int index) {
		return alarms[index];
	}

	public void setAlarm(int index, ABSmartAlarm alarm) {
		alarms[index] = (ABSmartAlarmImpl)alarm;
	}

	public int getSnoozeDurationMins() {
		return snoozeDuration;
	}

	public void setSnoozeDurationMins(int snoozeDuration) {
		// Values above 255 are capped, so 300 becomes 255; the constructor stores its value
		// without this cap.
		this.snoozeDuration = (snoozeDuration > 255) ? 255 : snoozeDuration;
	}

	public SmartAlarmList asUserStoreObject() {
		SmartAlarmList rec = new SmartAlarmList();
		// Adds all eight wrapped SmartAlarm objects themselves, so later changes made through
		// those alarms show in the returned list.
		for (ABSmartAlarmImpl alarm : alarms) {
			rec.add(alarm.asUserStoreObject());
		}
		return rec;
	}

}
