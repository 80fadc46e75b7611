/*
 * Groups the user's band settings: profile, goal, power nap, active alert and smart-alarm
 * manifest, each with a setter and a getter, plus world time zone support, a priority list of
 * normalized time zone strings, and the sleep measurement site. The three setters that can fail
 * report an ABResult.
 */
package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activeband.ABDefs.ABSleepMeasurementSite;

public interface ABUserConfig {

    public void setUser(ABUserProfile newUser);

    public ABUserProfile user();

    public void setGoal(ABGoal newGoal);

    public ABGoal goal();

    public void setNap(ABPowerNap newNap);

    public ABPowerNap nap();

    public void setAlert(ABActiveAlert newAlert);

    public ABActiveAlert alert();

    public void setAlarms(ABSmartAlarmManifest newAlarms);

    public ABSmartAlarmManifest alarms();

    public ABResult setWorldTimezoneSupport(boolean useExtendedTimeZoneSupport);

    public boolean worldTimezoneSupport();

    public ABResult setWorldTimezonePriorityList(String[] normalizedTimeZoneStringPriorityList);

    public String[] worldTimezonePriorityList();

    public ABResult setSleepMeasurementSite(ABSleepMeasurementSite site);

    public ABSleepMeasurementSite sleepMeasurementSite();

    public boolean needsSync();
}
