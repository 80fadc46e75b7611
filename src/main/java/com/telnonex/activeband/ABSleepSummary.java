/*
 * Declares aggregate sleep figures over a span with GMT start and end dates and band time zones:
 * recording count, time totals in seconds, average time to sleep, goal, counts of transitions
 * between sleep states, efficiency as a percentage, the underlying recording summary and the time
 * mode.
 */
package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABTimeMode;

public interface ABSleepSummary {

    public int startDateGMT();

    public int bandTimeZone();

    public int endDateGMT();

    public int bandTimeZoneEnd();

    public int numberSleepRecordings();

    // in seconds
    public int totalSleepTimeSecs();

    // in seconds
    public int totalTimeInBedSecs();

    // in seconds
    public int totalAwakeTimeSecs();

    // in seconds
    public int totalLightSleepTimeSecs();

    // in seconds
    public int totalDeepSleepTimeSecs();

    // in seconds
    public int avgTimeToSleepSecs();

    // in seconds
    public int sleepGoalTimeSecs();

    public int lightToDeepTransitions();

    public int deepToLightTransitions();

    public int awakeToSleepTransitions();

    public int sleepToAwakeTransitions();

    public double sleepEfficiencyPercent();

    public ABSleepRecordingSummary recordingSummary();

    public ABTimeMode timeMode();
}
