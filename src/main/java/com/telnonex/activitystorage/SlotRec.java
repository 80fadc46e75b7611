/*
 * Activity slot that belongs to a recording. On top of SlotAct it reads and writes a recording id,
 * and it reports a fixed 10 for both duration and native resolution. It shares SlotAct's joins and
 * aggregates. Only its column list differs, adding the recording id under the _recordingId_TIMED
 * alias.
 */
package com.telnonex.activitystorage;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class SlotRec extends SlotAct
{
	private long recordingId;
	
	private static ArrayList<String>		 s_cols;

	public SlotRec()
	{
		super();
		
		this.setType(SlotType.RECORDING);
	}
	
	public SlotRec(SlotRec rhs)
	{
		super();	
		assign(rhs);
		
		this.setType(SlotType.RECORDING);
	}

	SlotRec(Cursor cursor)
	{
		super(cursor);
		
		// Needs the alias added by static_initializer; rows selected with SlotAct's columns alone
		// lack it.
		recordingId = cursor.getLong(cursor.getColumnIndex("_recordingId_TIMED"));
		
		this.setType(SlotType.RECORDING);
	}
	
	public long recordingId()
	{
		return(recordingId);
	}
	
	public void setRecordingId(long id)
	{
		this.recordingId = id;
	}
	
	@Override
	public int duration()
	{
		return 10;
	}
	
	public int nativeResolution()
	{
		return 10;
	}
	
	ContentValues getDerivedContentValues()
	{
		ContentValues cv = super.getDerivedContentValues();
		// Adds the recording id to SlotAct's values; SlotMon writes 0 to the same column.
		cv.put("_recordingId", Long.valueOf(recordingId));
		
		return(cv);
	}

	/////////////////////////////////////////////////
	static void static_initializer()
	{
		// Cloned so that the added column stays out of SlotAct's shared list.
		s_cols = (ArrayList<String>)SlotAct.db_columns().clone();
		s_cols.add("TSlotActivityDetail._recordingId AS _recordingId_TIMED");
	}
	
	static ArrayList<String> db_columns()
	{
		return(s_cols);
	}
	static HashMap<String, String> db_join_map()
	{
		return(SlotAct.db_join_map());
	}
	
	static ArrayList<String> db_aggregates()
	{
		return(SlotAct.db_aggregates());
	}
	
	void assign(SlotRec rhs)
	{
		super.assign(rhs);
		
		this.recordingId = rhs.recordingId;
	}
}
