/*
 * Adds activity figures to the window data: totals, and per-day averages, minima and maxima for
 * steps, active time, distance, calories and resting calories, plus activity goal percentages. The
 * inherited coverage values let the coaching manager drop windows with too few days.
 */
package com.telnonex.coach.stats;

/**
 * Data object for ABActivity data.
 *
 */
public interface FPActivityData extends FPAbstractData {
    
    int getStepsTotal();
    
    int getActiveTimeTotal();

    double getDist();

    double getKCals();

    double getRMRCals();

    int getAvgStepsDay();

    int getMinStepsDay();

    int getMaxStepsDay();

    int getAvgActiveTimeDay();

    int getMinActiveTimeDay();

    int getMaxActiveTimeDay();

    double getAvgDistDay();

    double getMinDistDay();
    
    double getMaxDistDay();

    double getAvgKCalsDay();

    double getMinKCalsDay();

    double getMaxKCalsDay();

    double getAvgRMRCalsDay();

    double getMinKRMRCalsDay();

    double getMaxKRMRCalsDay();

    int getActivityGoalPercentage();

    int getAverageActivityGoalPercentage();

    int getMaxActivityGoalPercentage();

    int getMinActivityGoalPercentage();
}
