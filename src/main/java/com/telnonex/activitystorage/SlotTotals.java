/*
 * Mutable holder for aggregated slot figures over a span: row count, time bounds, distance,
 * calories, active time, steps and active-minute tallies. The set flag records whether the values
 * were filled in.
 */
package com.telnonex.activitystorage;

public class SlotTotals {
    public boolean set;

    public long count;

    public long minTime;
    public long maxTime;

    public double totalDistanceM;
    // Total daily kilocalories
    public double totalKiloCalories;
    // Total RMR kilocalories
    public double totalKiloCaloriesRMR;

    public double totalActiveTime;
    public int totalSteps;
    public int totalAerobicSteps;

    public int minutesActiveHigh1m;
    public int minutesActiveLow1m;

    public int minutesActiveHigh10s;
    public int minutesActiveLow10s;

    /**
     * Reports whether the totals were filled in, as recorded in set.
     */
    public boolean ok(){ return set; }
    public SlotTotals(){}
    /**
     * Copy constructor; a null rhs throws NullPointerException.
     */
    public SlotTotals(SlotTotals rhs){ copyFrom(rhs); }
    /**
     * Copies every field, including set, from rhs.
     */
    public void  copyFrom(SlotTotals rhs) {
        this.count = rhs.count;
        this.minTime = rhs.minTime;
        this.maxTime = rhs.maxTime;
        this.totalDistanceM = rhs.totalDistanceM;
        this.totalKiloCalories = rhs.totalKiloCalories;
        this.totalKiloCaloriesRMR = rhs.totalKiloCaloriesRMR;
        this.totalActiveTime = rhs.totalActiveTime;
        this.totalSteps = rhs.totalSteps;
        this.totalAerobicSteps = rhs.totalAerobicSteps;
        this.minutesActiveHigh1m = rhs.minutesActiveHigh1m;
        this.minutesActiveLow1m = rhs.minutesActiveLow1m;
        this.minutesActiveHigh10s = rhs.minutesActiveHigh10s;
        this.minutesActiveLow10s = rhs.minutesActiveLow10s;
        this.set = rhs.set;
    }
}
