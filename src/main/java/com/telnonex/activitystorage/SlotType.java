/*
 * Maps each slot kind to a fixed integer code and back; ONE_MIN and TEN_SEC are aliases for
 * MONITOR and RECORDING.
 */
package com.telnonex.activitystorage;

public enum SlotType
{
	MONITOR(0), RECORDING(1), SLEEP(2), MARKER(3), RMR(4), HEART_RATE(5), LOG(6), WEIGHT(7), RESPIRATION(8),
    UNDEFINED(99); //========== UNDEFINED MUST BE LAST ENTRY ===========

	public static final SlotType ONE_MIN = MONITOR;
	public static final SlotType TEN_SEC = RECORDING;
	    
	private final int value;
    SlotType(int val) { value = val; }
    public int value() { return value; }

    private static SlotType[] values = null;

    /**
     * Scans the values() array, cached on first call, for a matching code: fromValue(7) gives
     * WEIGHT, while an unlisted code such as 10 gives null.
     */
    public static SlotType fromValue(int t)
    {
        if (values == null)
            values = values();
        for (int n = 0; n < values.length; ++n)
        {
            if (values[n].value() == t)
                return values[n];
        }
        return null;
    }	
}
