package com.telnonex.types;

/**
 * Plain holder with public fields; offsets are in seconds and nextTimeChangeEpoch is an int epoch
 * value.
 */
public class TimeZoneConfig {
    public int timezoneId;                ///< The "BLT" Id of the timezone
    public int offsetFromGmtSeconds;    ///< The offset from GMT in seconds
    public boolean isDst;                  ///< True if currently daylight savings time
    public int newOffsetFromGmtSeconds;    ///< The offset from GMT after the next time change
    public int nextTimeChangeEpoch;        ///< The epoch of the next time change

    public static final int BLT_TIMEZONE_ID = 0;
}
