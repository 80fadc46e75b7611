/*
 * Maps heart-rate sensor locations to integer codes; fromValue scans a lazily cached copy of
 * values() and returns null when no constant carries the code.
 */
package com.telnonex.activitystorage;

public enum HRSensorLoc
{
	UNDEFINED	(0),
	CHEST		(1),
	FINGER		(2),
	FOUNDATION_MATTRESS (3);
	
	private final int value;
	private static HRSensorLoc[] values = null;
	
	HRSensorLoc(int value) {this.value = value;}
	public int value() {return value;}
	public static HRSensorLoc fromValue(int n)
	{
		HRSensorLoc ret = null;
		if (values == null) values = HRSensorLoc.values();
		for (int i = 0; i < values.length; i++) if (values[i].value() == n) {ret = values[i]; break;}
		return ret;
	}
}
