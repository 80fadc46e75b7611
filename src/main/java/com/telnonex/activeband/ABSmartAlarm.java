/*
 * Declares one smart alarm: enabled and in-use flags, a weekday bit mask, start and stop times as
 * minutes past midnight with a setter for both at once, opaque user data bytes and needsSync.
 */
package com.telnonex.activeband;

public interface ABSmartAlarm {

    public boolean enabled();

    public boolean inUse();

    public void setEnabled(boolean flag);

    public void setInUse(boolean flag);

    /**
     * Bit mask of weekdays, 0 means none:
     * <p/>
     * Mon=1, Tue=2, Wed=4, Thu=8, Fri=16, Sat=32, Sun=64
     */
    public void setDayMask(int newDayMask);

    /**
     * Using the mask above, Mon, Wed and Fri give 1 + 4 + 16 = 21.
     */
    public int dayMask();

    public void setStartTimeMinsPastMidnight(int newStartTimeMinsPastMn);

    public int startTimeMinsPastMidnight();

    public void setStopTimeMinsPastMidnight(int newStopTimeMinsPastMn);

    public int stopTimeMinsPastMidnight();

    public void setMinutesPastMidnightStartAndStopTime(int newStartTimeMinsPastMn,
                                                       int newStopTimeMinsPastMn);

    public byte[] userData();

    public void setUserData(byte[] userData);

    public boolean needsSync();
}
