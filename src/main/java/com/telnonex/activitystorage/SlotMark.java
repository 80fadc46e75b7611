/*
 * Adds a marker type to the common slot fields, reading it from the eMarkerType_SLOTM alias and
 * writing it to TSlotMarkerDetail. Its static column and join lists extend Slot's, and SlotLog in
 * turn builds its own lists from them.
 */
package com.telnonex.activitystorage;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class SlotMark extends Slot
{
	/**
	 * Package-private so that SlotLog can force it to LOG.
	 */
	MarkerType markerType;
	
	private static ArrayList<String>		 s_cols;
	private static HashMap<String, String>	 s_join;
	
	/**
	 * markerType is left null here; set it before calling getDerivedContentValues, which calls
	 * value() on it.
	 */
	public SlotMark()
	{
		super();
		
		this.setType(SlotType.MARKER);
	}
	
	/**
	 * Slot's no-argument constructor runs implicitly before assign copies rhs.
	 */
	public SlotMark(SlotMark rhs)
	{
		assign(rhs);
		this.setType(SlotType.MARKER);
	}
	
	SlotMark(Cursor cursor)
	{
		super(cursor);
		
		// fromValue maps the stored integer back to the enum.
		markerType = MarkerType.fromValue(cursor.getInt(cursor.getColumnIndex("eMarkerType_SLOTM")));
		
		this.setType(SlotType.MARKER);
	}
	
	public MarkerType markerType()
	{
		return(markerType);
	}
	
	public void setMarkerType(MarkerType type)
	{
		markerType = type;
	}
	
	//////////////////////////////////////////////////////
	// Storage Specific
	String getDerivedTableName()
	{
		return("TSlotMarkerDetail");
	}
	
	ContentValues getDerivedContentValues()
	{
		ContentValues cv = new ContentValues();
		cv.put("eMarkerType", Integer.valueOf(markerType.value()));
		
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
	void assign(SlotMark rhs)
	{
		super.assign(rhs);
		
		this.markerType = rhs.markerType;
	}
	
	/////////////////////////////////////////////////
	static void static_initializer()
	{
		// Clones Slot's shared lists so that the additions stay local to markers; must run before
		// SlotLog.static_initializer, which clones these.
		s_cols = (ArrayList<String>)Slot.db_columns().clone();
		s_cols.add("TSlotMarkerDetail.eMarkerType AS eMarkerType_SLOTM");
				
		s_join = (HashMap<String, String>)Slot.db_join_map().clone();
		s_join.put("TSlotMarkerDetail", "TSlot._id=TSlotMarkerDetail._slotId");
	}
	
	@Override
	protected void clear()
	{
		super.clear();
		
		// Resets to UNDEFINED, whereas the no-argument constructor leaves it null.
		this.markerType 		   = MarkerType.UNDEFINED;
	}
}
