package com.telnonex.activitystorage;

/**
 * Bucket class for storing the requested activity data summed over one fixed time slot.
 */
public class ActivityBucket extends Bucket  {

    /** Distance over the time slot */
    public double distanceMeters;

    /** Calories - basal burn side */
    public double kiloCaloriesRMR;

    /** Calories - active burn side */
    public double kiloCalories;
    /** Count of steps in this bucket */
    public int steps;

    /** set if activity aerobic */
    public boolean isAerobic;

    /** total seconds of activity associated with bucket */
    public double activeTime;

    /** Current activity type */
    public ActType activityType;
}
