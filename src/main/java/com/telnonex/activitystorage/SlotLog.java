/*
 * Represents a log entry stored as a marker of type LOG with an extra integer log code. It reuses
 * the marker columns and joins and adds the TSlotLogDetail table, so a row needs both the marker
 * and the log detail columns to be read.
 */
package com.telnonex.activitystorage;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class SlotLog extends SlotMark
{
	/**
	 * Log code, read from eLogType_SLOTL and written to eLogType.
	 */
	private int logId;
	
	private static ArrayList<String>		 s_cols;
	private static HashMap<String, String>	 s_join;

	public SlotLog()
	{
		super();
		
		this.setType(SlotType.LOG);
		this.markerType = MarkerType.LOG;
	}
	
	/**
	 * With no explicit super call, SlotMark's no-argument constructor runs first and sets MARKER,
	 * which these lines then replace with LOG.
	 */
	public SlotLog(SlotLog rhs)
	{
		assign(rhs);
		this.setType(SlotType.LOG);
		this.markerType = MarkerType.LOG;
	}
	
	/**
	 * SlotMark's cursor constructor reads eMarkerType_SLOTM and sets MARKER; both are overwritten
	 * here with LOG.
	 */
	SlotLog(Cursor cursor)
	{
		super(cursor);
		
		this.setType(SlotType.LOG);
		this.markerType = MarkerType.LOG;

		logId = cursor.getInt(cursor.getColumnIndex("eLogType_SLOTL"));
	}
	public int logCode()
	{
		return(logId);
	}
	
	public void setLogCode(int logId)
	{
		this.logId = logId;
	}
	
	//////////////////////////////////////////////////////
	// Storage Specific
	String getDerivedTableName()
	{
		return("TSlotLogDetail");
	}
	
	/**
	 * Supplies only the log detail row; the marker type forced in the constructors is not among
	 * these values.
	 */
	ContentValues getDerivedContentValues()
	{
		ContentValues cv = new ContentValues();
		cv.put("eLogType", Integer.valueOf(logId));
		
		return(cv);
	}
	
	/////////////////////////////////////////////////
	static ArrayList<String> db_columns()
	{
		return(s_cols);
	}
	
	static HashMap<String, String> db_join_map()
	{
		return(s_join);
	}

	/////////////////////////////////////////////////
	void assign(SlotLog rhs)
	{
		super.assign(rhs);
		
		this.logId 		  = rhs.logId;
	}
	
	/////////////////////////////////////////////////
	static void static_initializer()
	{
		// Built from SlotMark's lists, so SlotMark.static_initializer must run before this one.
		s_cols = (ArrayList<String>)SlotMark.db_columns().clone();
		s_cols.add("TSlotLogDetail.eLogType AS eLogType_SLOTL");
				
		s_join = (HashMap<String, String>)SlotMark.db_join_map().clone();
		s_join.put("TSlotLogDetail", "TSlot._id=TSlotLogDetail._slotId");
	}
	
	@Override
	protected void clear()
	{
		super.clear();
	}
}
