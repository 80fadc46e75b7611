/*
 * One battery sample; ActivityStoreInternal.saveBatteryInfo writes all four fields into a TBattery
 * row.
 */
package com.telnonex.activitystorage;

public class BatteryInfo
{
	public long generatorId;
	public long timestamp;
	public float voltage;
	public float percentCharge;
}
