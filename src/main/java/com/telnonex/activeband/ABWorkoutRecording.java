package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABResult;

/**
 * A workout recording.
 */
public interface ABWorkoutRecording extends ABRecording {

    /**
     * @return the active time for this recording as a number of seconds.
     */
    int activeTimeSecs();

    /**
     * @return a summary of the activity split into slots of the given length.
     */
    ABActivitySlotSummary activitySlotSummaryUsingSecondsPerSlot(int secondsPerSlot);

    /**
     * Distance in whole meters after calibration, unlike distanceMeters, which is a double.
     */
    int calibratedDistMeters();

    /**
     * Whether the recording qualifies for calibration, as distinct from useToCalibrate, which says
     * whether it should be used.
     */
    boolean canBeUsedToCalibrate();

    /**
     * @return the distance of this recording in meters.
     */
    double distanceMeters();

    /**
     * @return the recording's kilocalories.
     */
    double kiloCalories();

    /**
     * Causes this recording to get the newest
     * data from memory.
     */
    public ABResult refreshWithLatestData();

    /**
     * @return a flag that indicates whether or not this recording should
     * be used for calibration purposes.
     */
    boolean useToCalibrate ();

    /**
     * Total step count for the recording.
     */
    int steps();
}
