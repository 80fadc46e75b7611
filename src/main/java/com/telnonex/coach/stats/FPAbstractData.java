/*
 * Describes one time window of data: how many days have data, the window length in days, and its
 * earliest and latest data stamps.
 */
package com.telnonex.coach.stats;

public interface FPAbstractData {

    public abstract int getDaysWithData();

    public abstract int getPeriodDays();
    
    public abstract void setPeriodDays(int days);

    public abstract int getMostRecentDataGmt();

    public abstract int getEarliestDataGmt();

}
