package com.telnonex.types.band;

public class SmartAlarmConfig {


    /**
     * Copies all three fields, including the top four bits of both time fields.
     */
    public SmartAlarmConfig clone() {
        SmartAlarmConfig copy = new SmartAlarmConfig();

        copy.startTimeMins = startTimeMins;
        copy.stopTimeMins  = stopTimeMins;
        copy.dayMask       = dayMask;

        return copy;
    }

	public static final int    SIZE = 5;
    /**
     * Bit 7 of dayMask; the lower bits are the weekdays.
     */
    public static final byte SMART_ALERT_ONE_SHOT_FLAG = (byte)0x80;    // Set in the day mask to indicate a one shot alert


    public int      startTimeMins;              ///< The uint16 'time in minutes' in the low 12 bits; the top 4 bits are kept by the setter
    public int      stopTimeMins;               ///< The uint16 'time in minutes' in the low 12 bits; the top 4 bits are kept by the setter

	public int startTimeMins() { return startTimeMins & 0xfff; }
	public int stopTimeMins() { return stopTimeMins & 0xfff; }
	/**
	 * Keeps the top 4 bits; e.g. 0x3000 with x=0x1ABC becomes 0x3ABC.
	 */
	public void setStartTimeMins(int x) { startTimeMins = (startTimeMins & 0xf000) | (x & 0xfff); }
	public void setStopTimeMins(int x) { stopTimeMins = (stopTimeMins & 0xf000) | (x & 0xfff); }

	public byte     dayMask;                    ///< Bitmask of active weekdays, can also set bit 7 as flag

};
