package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABGoalType;

/**
 * Daily goal settings. Times are minutes past midnight, and thresholds are percentages from 0 to
 * 100.
 */
public interface ABGoal {

    public void setType(ABGoalType newType);

    public ABGoalType type();

    /**
     * For example, 480 means 8am.
     */
    public void setStartTimeMinsPastMidnight(int newStartTimeMinsPastMn);

    /**
     * Number of minutes past midnight this goal becomes relevant (e.g. 480 would be 8am).
     */
    public int startTimeMinsPastMidnight();

    /**
     * For example, 1200 means 8pm, so 480 to 1200 gives a twelve-hour window.
     */
    public void setStopTimeMinsPastMidnight(int newStopTimeMinsPastMn);

    /**
     * Number of minutes past midnight this goal ceases to have a progress (e.g. 1200 would be 8pm).
     */
    public int stopTimeMinsPastMidnight();

    /**
     * Only meaningful when the type counts blocks.
     */
    public void setAerobicSteps(int newAerobicSteps);

    /**
     * If the type isn't ABGoalDurationInBlocks, this return value has no meaning and should be ignored.
     */
    public int aerobicSteps();

    /**
     * For example, 28800 seconds is eight hours of sleep.
     */
    public void setSleepSecs(int newSleepSecs);

    /**
     * If the type isn't ABGoalDurationInSleep, this return value has no meaning and should be ignored.
     */
    public int sleepSecs();

    /**
     * This returns the percentage (e.g. value 0-100) of a single goal that must be
     * exceeded for the day to consider that goal "complete".
     */
    public void setCompletedThreshold(int completedThreshold);

    public int completedThreshold();

    /**
     * This returns the percentage (e.g. value 0-100) of multiple goals that must be
     * exceeded for the day to consider the goals "majority completed".
     */
    public void setMajorityCompleteThreshold(int threshold);

    public int majorityCompleteThreshold();

    /**
     * This returns the percentage (e.g. value 0-100) of multiple goals that must be
     * exceeded for the day to consider the goals "partially complete".
     */
    public void setPartialCompleteThreshold(int threshold);

    public int partialCompleteThreshold();

    /**
     * True when local changes have not yet reached the band.
     */
    public boolean needsSync();
}
