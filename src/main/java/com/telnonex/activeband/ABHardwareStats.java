package com.telnonex.activeband;

/**
 * Hardware usage totals for one sample time. The on-times are in seconds.
 */
public class ABHardwareStats {
    public long timestamp;  // UTC seconds since Jan 1, 1970
    public int gmtOffset;   // offset in seconds from GMT
    public int vibratorOnSecs;
    public int ledOnSecs;
}
