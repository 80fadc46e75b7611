package com.telnonex.activitystorage;

public enum TimeMode {
    /** Use UTC (GMT) and ignore daylight savings time. */
    UTC(0x00),

    /** Use UTC but adjust for each time zone passage. Automatic daylight saving adjust using timezone rules. */
    HLT(0x01),

    /** Absolute local time. No incidental adjustments for travel or daylight savings. */
    BLT(0x02);

    private final int value;

    private TimeMode(int value) {
        this.value = value;
    }

    /**
     * Numeric code for the mode, used by fromValue() to map back to a mode.
     */
    int value() { return this.value; }
    private static TimeMode[] values = null;

    /**
     * @param value int representation of a TimeMode
     * @return a TimeMode enum from an int representation, or null if none matches
     */
    public static TimeMode fromValue(int value) {
        // Returns null for codes with no matching mode, so callers must check for null.
        TimeMode kRet = null;

        // Caches the array from values(), which makes a fresh copy on each call; this lazy fill is
        // not synchronized.
        if (TimeMode.values == null) {
            TimeMode.values = TimeMode.values();
        }
        for (int i = 0; i < TimeMode.values.length; i++) {
            if (TimeMode.values[i].value() == value) {
                kRet = TimeMode.values[i];
                break;
            }
        }

        return kRet;
    }

}
