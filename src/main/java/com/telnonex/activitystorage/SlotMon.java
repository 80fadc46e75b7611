/*
 * Activity slot for monitoring data. It reuses every SlotAct column, join and stored value,
 * reports a fixed 60 for both duration and native resolution, and stores a recording id of 0.
 */
package com.telnonex.activitystorage;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class SlotMon extends SlotAct
{
	/**
	 * Package-private; sets the inherited time fields directly instead of passing them to a Slot
	 * constructor.
	 */
	SlotMon(long startTime, int gmtOffset)
	{
		super();
		super.timestamp = startTime;
		super.gmtOffset = gmtOffset;
		
		this.setType(SlotType.MONITOR);
	}
	
	public SlotMon()
	{
		super();
		this.setType(SlotType.MONITOR);
	}
	
	public SlotMon(SlotMon rhs)
	{
		super();	
		assign(rhs);
		
		this.setType(SlotType.MONITOR);
	}
	
	SlotMon(Cursor cursor)
	{
		super(cursor);
		
		this.setType(SlotType.MONITOR);
	}
	
	public int duration()
	{
		return 60;
	}
	
	public int nativeResolution()
	{
		return 60;
	}
	
	ContentValues getDerivedContentValues()
	{
		ContentValues cv = super.getDerivedContentValues();
		// Always 0, whereas SlotRec writes its own recording id into the same column.
		cv.put("_recordingId", Integer.valueOf(0));
		
		return(cv);
	}
	
	/////////////////////////////////////////////////
	static ArrayList<String> db_columns()
	{
		return(SlotAct.db_columns());
	}
	
	static HashMap<String, String> db_join_map()
	{
		return(SlotAct.db_join_map());
	}

	void assign(SlotMon rhs)
	{
		super.assign(rhs);
	}
}
