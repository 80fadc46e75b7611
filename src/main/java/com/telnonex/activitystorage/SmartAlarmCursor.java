/*
 * Wraps a Cursor over TAlarm, left-joined to TBlob, and turns its rows into SmartAlarm objects.
 * getSmartAlarm reads columns by position in TALARM_COLUMNS order, while ALARM_COLUMNS_V2 supplies
 * the _SA aliases that SmartAlarm's cursor constructor reads by name. getAllAlarms walks the rows
 * after the current position and sorts the result.
 */
package com.telnonex.activitystorage;

import android.database.Cursor;

class SmartAlarmCursor extends BaseCursor
{
	public SmartAlarmCursor(Cursor c)
    {
    	super(c);
    }

	/**
	 * The LEFT JOIN keeps alarms that have no matching blob row.
	 */
	static final String ALARM_TABLE = "TAlarm " +
	                                  "LEFT JOIN TBlob on TBlob._id = TAlarm._blobId";
    /**
     * This order must match the positional reads in getSmartAlarm(SmartAlarm).
     */
    static final String TALARM_COLUMNS[] = 
    {
            "_id",
            "_userId",
            "_blobId",
            "eAlarmType",
            "bIsEnabled",
            "bInUse",
            "nAlarmStopTimeMins",
            "nAlarmDayMask",
            "win_nWindowMins",
            "dur_nDurationMins",
            "cyc_nCycles",
            "cyc_nDurationMins",
    };
    static final String ALARM_COLUMNS_V2[] = 
    {
            "TAlarm._id AS _id_SA",
            "_userId AS _userId_SA",
            "eAlarmType AS eAlarmType_SA",
            "bIsEnabled AS bIsEnabled_SA",
            "nAlarmStopTimeMins AS nAlarmStopTimeMins_SA",
            "nAlarmDayMask AS nAlarmDayMask_SA",
            "win_nWindowMins AS win_nWindowMins_SA",
            "dur_nDurationMins AS dur_nDurationMins_SA",
            "cyc_nCycles AS cyc_nCycles_SA",
            "cyc_nDurationMins AS cyc_nDurationMins_SA",
            "bInUse AS bInUse_SA",
            "TBlob.blob AS blob_SA",
    };
    
    /**
     * pass-through to the more-specific getSmartAlarm(SmartAlarm) method
     * @return a new SmartAlarm record from the current cursor position, or null if cursor is out-of-bounds
     */
    SmartAlarm getSmartAlarm()
    {
    	SmartAlarm record = null;
    	// When the position is not valid, null is returned instead of an empty alarm.
    	if (positionValid())
    	{
    		record = new SmartAlarm();
    		getSmartAlarm(record);
    	}
    	return record;
    }
    
    void getSmartAlarm(SmartAlarm alarm)
    {
    	if (positionValid())
    	{
    		int col;
    		// Skipped type-specific columns still advance col, so later reads stay aligned: for a
    		// DURATION alarm, index 8 is skipped, dur_nDurationMins is read at 9, and col then
    		// jumps from 10 to 12 past both cycle columns.
    		col = 0;
    		alarm.id = cursor.getLong(col++);
    		alarm.userId = cursor.getLong(col++);
    		final long alarm_blobId = cursor.getLong(col++);
    		// setType comes before the type-specific reads because it creates the matching win,
    		// dur or cyc holder and nulls the other two.
    		alarm.setType(cursor.getInt(col++));
    		alarm.enabled = cursor.getInt(col++) != 0;
    		alarm.inUse = cursor.getInt(col++) != 0;
    		alarm.stopTimeMins = cursor.getInt(col++);
        	alarm.dayMask = cursor.getInt(col++);
    		if (alarm.type == SmartAlarm.ALARM_TYPE_WINDOW)
    			alarm.win.windowMins = cursor.getInt(col++);
    		else
    			++col;
    		if (alarm.type == SmartAlarm.ALARM_TYPE_DURATION)
    			alarm.dur.sleepDurationMins = cursor.getInt(col++);
    		else
    			++col;
    		if (alarm.type == SmartAlarm.ALARM_TYPE_CYCLES)
    		{
    			alarm.cyc.cycles = cursor.getInt(col++);
    			alarm.cyc.durationMins      = cursor.getInt(col++);
    		}
    		else
    			col += 2;
    		
    		// The blob is fetched by id in a separate query; a blobId of 0 or less leaves userData
    		// unchanged.
    		if (alarm_blobId > 0)
    		{
    			ActivityDatabase db = ActivityStoreInternal.getInstance().db();
    			alarm.userData = db.blobForQuery("TBlob", "blob", "_id=?", new String[]{String.valueOf(alarm_blobId)});
    		}
    			
    	}
    }
    /** overwrites the given 'outList' with the sorted list of alarms */
	public void getAllAlarms(SmartAlarmList outList)
	{
		// Earlier contents of outList are discarded, and only rows after the cursor's current
		// position are read.
		outList.clear();
		while (moveToNext())
		{
			outList.add(getSmartAlarm());
		}
		// Places enabled alarms first, then orders each group by epochOfEnd, soonest first.
		outList.sort();
	}
	private String alarmTable;
    private static final String kMe = "SmartAlarmCursor";
}
