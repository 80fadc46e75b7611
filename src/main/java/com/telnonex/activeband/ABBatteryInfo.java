/*
 * A plain holder for one battery reading: date, percent charge and voltage.
 */
package com.telnonex.activeband;

public class ABBatteryInfo {
	public int date;
	public float percentCharge;
	public float voltage;
}
