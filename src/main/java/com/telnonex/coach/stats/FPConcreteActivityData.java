/*
 * Holds one activity rollup as the band database fills it, plus step-goal percentages and a period
 * length, and exposes them through the FPActivityData getters. Most getters return the inherited
 * rollup fields unchanged. The four goal percentages come from FPActivityDataFactory, which
 * assigns these package-private fields directly after the rollup.
 */
package com.telnonex.coach.stats;

import com.telnonex.activeband.ABDefs;

class FPConcreteActivityData extends ABDefs.ABActivityRollup implements FPActivityData {
    /**
     * The goal percentages stay 0 when the step threshold or daysWithData is 0. periodDays changes
     * only through setPeriodDays.
     */
    int activityGoalPercentage, averageActivityGoalPercentage, maxActivityGoalPercentage, minActivityGoalPercentage, periodDays;

    /**
     * The factory multiplies the threshold by this day count to get the total goal behind
     * activityGoalPercentage.
     */
    public int getDaysWithData() {
        return daysWithData;
    }
    public int getPeriodDays() {
        return this.periodDays;
    }
    public void setPeriodDays(int newPeriod) {
        this.periodDays=newPeriod;
    }
    public int getEarliestDataGmt() {
        return earliestDataGmt;
    }
    public int getMostRecentDataGmt() {
        return mostRecentDataGmt;
    }
    public int getStepsTotal() {
        return stepsTotal;
    }
    public int getAvgStepsDay() {
        return avgStepsDay;
    }
    public int getMaxStepsDay() {
        return maxStepsDay;
    }
    public int getMinStepsDay() {
        return minStepsDay;
    }
    public double getDist() {
        return dist;
    }
    public double getAvgDistDay() {
        return avgDistDay;
    }
    public double getMaxDistDay() {
        return maxDistDay;
    }
    public double getMinDistDay() {
        return minDistDay;
    }
    public double getKCals() {
        return KCals;
    }
    public double getAvgKCalsDay() {
        return avgKCalsDay;
    }
    public double getMaxKCalsDay() {
        return maxKCalsDay;
    }
    public double getMinKCalsDay() {
        return minKCalsDay;
    }
    public double getRMRCals() {
        return RMRCals;
    }
    public double getAvgRMRCalsDay() {
        return avgRMRCalsDay;
    }
    public double getMaxKRMRCalsDay() {
        return maxKRMRCalsDay;
    }
    public double getMinKRMRCalsDay() {
        return minKRMRCalsDay;
    }
    public int getActiveTimeTotal() {
        return activeTimeTotal;
    }
    public int getAvgActiveTimeDay() {
        return avgActiveTimeDay;
    }
    public int getMaxActiveTimeDay() {
        return maxActiveTimeDay;
    }
    public int getMinActiveTimeDay() {
        return minActiveTimeDay;
    }

    /**
     * Total steps against threshold times daysWithData, as a truncated whole percent; it can
     * exceed 100.
     */
    public int getActivityGoalPercentage() {
        return activityGoalPercentage;
    }

    /**
     * The average, maximum and minimum per-day steps are each measured against a single day's
     * threshold.
     */
    public int getAverageActivityGoalPercentage() {
        return averageActivityGoalPercentage;
    }

    public int getMaxActivityGoalPercentage() {
        return maxActivityGoalPercentage;
    }

    public int getMinActivityGoalPercentage() {
        return minActivityGoalPercentage;
    }
}
