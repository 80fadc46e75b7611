/*
 * Holds the battery table name, its column list, and each column's index within that list.
 */
package com.telnonex.activitystorage;

class PrivateConstants
{
	static final String BATTERY_TABLE = "TBattery";
	/**
	 * Each index is the position of its column in BATTERY_TABLE_COLUMNS, so reordering either one
	 * breaks cursor reads that use these indices.
	 */
	static final int BATTERY_COLUMN_ID			= 0;
	static final int BATTERY_COLUMN_GENERATOR_ID	= 1;
	static final int BATTERY_COLUMN_TIMESTAMP	= 2;
	static final int BATTERY_COLUMN_PERCENT		= 3;
	static final int BATTERY_COLUMN_VOLTAGE		= 4;

	static final String[] BATTERY_TABLE_COLUMNS = new String[] { 
		BATTERY_TABLE+"._id",
		BATTERY_TABLE+"._generatorId",
		BATTERY_TABLE+".tTimestamp",
		BATTERY_TABLE+".nPercent",
		BATTERY_TABLE+".nVoltage",
	};
}
