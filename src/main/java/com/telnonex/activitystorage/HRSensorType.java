/*
 * Maps heart-rate sensor kinds to integer codes; fromValue scans a lazily cached copy of values()
 * and returns null when no constant carries the code.
 */
package com.telnonex.activitystorage;

public enum HRSensorType
{
	UNDEFINED	(0),
	PULSOCS 	(1),
	CHEST_STRAP	(2),
	PRESSURE 	(3);
	 
	private final int value;
	private static HRSensorType[] values = null;
	
	HRSensorType(int value) { this.value = value; }
	public int value() { return value; }
	public static HRSensorType fromValue(int n)
	{
		HRSensorType ret = null;
		if (values == null) values = HRSensorType.values();
		for (int i = 0; i < values.length; i++) if (values[i].value() == n) {ret = values[i]; break;}
		return ret;
	}
}
