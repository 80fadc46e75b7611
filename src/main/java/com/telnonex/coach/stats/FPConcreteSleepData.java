/*
 * Holds one sleep rollup from the band database together with goal, efficiency and deep-sleep
 * figures, and exposes them through the FPSleepData getters. Most getters return the inherited
 * rollup fields unchanged. The REM getters and getSleepToAwakeTransitions return 0 without reading
 * any field. The extra figures are package-private fields that no code here sets.
 */
package com.telnonex.coach.stats;

import com.telnonex.activeband.ABDefs;

class FPConcreteSleepData extends ABDefs.ABSleepRollup implements FPSleepData {
    /**
     * These fields default to 0 until code in this package assigns them; nothing in this class
     * computes them.
     */
    int sleepGoalPercentage;
    int averageSleepGoalPercentage;
    int minSleepGoalPercentage;
    int maxSleepGoalPercentage;
    int sleepEfficiency;
    int averageSleepEfficiency;
    int deepSleepRatio;
    int averageDeepSleepRatio;
    /**
     * Changes only through setPeriodDays.
     */
    int periodDays;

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
    public int getTimeToSleepAvg() {
        return timeToSleepAvg;
    }
    public int getTimeToSleepMin() {
        return timeToSleepMin;
    }
    public int getTimeToSleepMax() {
        return timeToSleepMax;
    }
    public int getLightAvg() {
        return lightAvg;
    }
    public int getLightTotal() {
        return lightTotal;
    }
    public int getDeepAvg() {
        return deepAvg;
    }
    public int getDeepTotal() {
        return deepTotal;
    }
    public int getAwakeAvg() {
        return awakeAvg;
    }
    public int getAwakeTotal() {
        return awakeTotal;
    }
    /**
     * Always 0, whatever the rollup holds.
     */
    public int getRemAvg() {
        return 0;
    }
    public int getRemTotal() {
        return 0;
    }
    public int getInBedAvg() {
        return inBedAvg;
    }
    public int getInBedMin() {
        return inBedMin;
    }
    public int getInBedMax() {
        return inBedMax;
    }
    public int getInBedTotal() {
        return inBedTotal;
    }
    public int getSleepAvg() {
        return sleepAvg;
    }
    public int getSleepMin() {
        return sleepMin;
    }
    public int getSleepMax() {
        return sleepMax;
    }
    public int getSleepTotal() {
        return sleepTotal;
    }
    /**
     * Always 0, whatever the rollup holds.
     */
    public int getSleepToAwakeTransitions() {
        return 0;
    }

    /**
     * Each plain figure and its average counterpart are separate fields and are not derived from
     * one another here.
     */
    public int getSleepEfficiency() {
        return sleepEfficiency;
    }

    public int getAverageSleepEfficiency() {
        return averageSleepEfficiency;
    }

    public int getDeepSleepRatio() {
        return deepSleepRatio;
    }

    public int getAverageDeepSleepRatio() {
        return averageDeepSleepRatio;
    }

    public int getSleepGoalPercentage() {
        return sleepGoalPercentage;
    }

    public int getAverageSleepGoalPercentage() {
        return averageSleepGoalPercentage;
    }

    public int getMinSleepGoalPercentage() {
        return minSleepGoalPercentage;
    }

    public int getMaxSleepGoalPercentage() {
        return maxSleepGoalPercentage;
    }



}
