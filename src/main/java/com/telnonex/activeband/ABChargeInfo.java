/*
 * A plain holder for a charging flag and the date of that reading.
 */
package com.telnonex.activeband;

public class ABChargeInfo {
	public int date;
	public boolean isCharging;
}
