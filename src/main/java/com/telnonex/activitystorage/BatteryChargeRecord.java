/*
 * Holds a date and a charging flag; clear resets them to zero and false.
 */
package com.telnonex.activitystorage;

public class BatteryChargeRecord
{
	public long date;
	public boolean isCharging;
	
	public void clear()
	{
		date = 0;
		isCharging = false;
	}
}
