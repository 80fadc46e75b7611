package com.telnonex.synchromesh;

public class SmartAlarmConfig
{
    /* static defs */
    public static final int SIZE = 5;

    /**
     * Bit 7 of dayMask; the low seven bits are left for days.
     */
    public static final byte SMART_ALERT_ONE_SHOT_FLAG = -128; // flag high bit of day mask to make it a one shot alarm

    private int startTimeMins; // most significant 4 bits are reserved flags low 12 bits minutes

    private int stopTimeMins; // most significant 4 bits are reserved flags low 12 bits minutes

    public byte dayMask;

    /**
     * Only the low 12 bits hold minutes, 0 to 4095; the top 4 flag bits are masked off.
     */
    public int startTimeMins() { return this.startTimeMins & 0x0FFF; }
    public int stopTimeMins() { return this.stopTimeMins & 0x0FFF; }
    /**
     * Keeps the existing flag bits and replaces only the minutes.
     */
    public void setStartTimeMins(int rhs) { this.startTimeMins = (this.startTimeMins & 0xf000) | (rhs & 0x0FFF); }
    public void setStopTimeMins(int rhs) { this.stopTimeMins = (this.stopTimeMins & 0xf000) | (rhs & 0x0FFF); }
}
