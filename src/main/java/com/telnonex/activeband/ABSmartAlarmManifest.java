/*
 * Holds indexed alarms, with MAX_ALARMS set to 8, plus one snooze duration in minutes for the
 * manifest.
 */
package com.telnonex.activeband;

public interface ABSmartAlarmManifest {

    public static final int MAX_ALARMS = 8;

    public void setSnoozeDurationMins(int newSnoozeDurationMins);

    public int getSnoozeDurationMins();

    public void setAlarm(int alarmIndex, ABSmartAlarm alarm);

    public ABSmartAlarm getAlarm(int alarmIndex);
}
