package com.telnonex.types.hybrid;

/**
 * For activitycore to expose static utils to distance/activity subclasses
 */
public interface HybridHelper {

    /**
     * Calculate calories from speed over time
     * @param speedMetersPerSec Speed in m/s
     * @param timeSec Time in seconds
     * @return Calories measure
     */
    double getCalories(double speedMetersPerSec, double timeSec);
}
