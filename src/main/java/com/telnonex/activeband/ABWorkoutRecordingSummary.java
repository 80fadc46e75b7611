package com.telnonex.activeband;

/**
 * A workout recording summary.
 */
public interface ABWorkoutRecordingSummary extends ABRecordingSummary {

    /**
     * @return total distance traveled in meters for this recording summary.
     */
    double totalDistanceMeters();

    /**
     * @return the total calibrated distance in meters for this recording summary.
     */
    double totalCalibratedDistanceMeters();

    /**
     * @return the total active time for this recording summary.
     */
    int totalActiveTimeSecs();

    /**
     * @return the longest distance for records in the range.
     */
    double longestDistanceMeters();

    /**
     * @return steps over entire recording summary.
     */
    int totalSteps();

    /**
     * @return the longest duration of any recording in the summary.
     */
    int longestRecordingDuration();

    /**
     * @return total number of calories burned in this recording summary.
     */
    double totalKiloCalories();

    /**
     * @return all the recordings attached to this summary.
     */
    ABWorkoutRecording[] recordings();
}
