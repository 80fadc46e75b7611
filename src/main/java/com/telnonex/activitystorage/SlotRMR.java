/*
 * Carries an RMR calorie value on a slot, stored in TSlotRMRDetail. Its static initializer extends
 * Slot's column list, join map and aggregate list. For queries that include RMR, SlotCursor.totals
 * selects these aggregates and calls collect_totals to copy the summed value into SlotTotals.
 */
package com.telnonex.activitystorage;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class SlotRMR extends Slot
{
	private double kcals;
	
	private static ArrayList<String>		 s_cols;
	private static HashMap<String, String>	 s_join;
	/**
	 * Slot's aggregate expressions plus the RMR calorie total; collect_totals reads the totRMR_RMR
	 * alias.
	 */
	private static ArrayList<String>		 s_aggregates;
	
	public SlotRMR()
	{
		super();
		this.setType(SlotType.RMR);
	}
	
	/**
	 * Slot's no-argument constructor runs implicitly before assign copies rhs.
	 */
	public SlotRMR(SlotRMR rhs)
	{
		assign(rhs);
		
		this.setType(SlotType.RMR);
	}
	
	SlotRMR(Cursor cursor)
	{
		super(cursor);
		
		kcals = cursor.getDouble(cursor.getColumnIndex("nKCals_RMR"));
		
		this.setType(SlotType.RMR);
	}
	
	public double kcals()
	{
		return(kcals);
	}
	
	public void setKcals(double kcals)
	{
		this.kcals = kcals;
	}
	
	//////////////////////////////////////////////////////
	// Storage Specific
	String getDerivedTableName()
	{
		return("TSlotRMRDetail");
	}
	
	/**
	 * The stored column is nRMRKCals; it is read back through the nKCals_RMR alias.
	 */
	ContentValues getDerivedContentValues()
	{
		ContentValues cv = new ContentValues();
		cv.put("nRMRKCals", Double.valueOf(kcals));
		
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
	
	static ArrayList<String> db_aggregates()
	{
		return(s_aggregates);
	}
	
	/////////////////////////////////////////////////
	static void static_initializer()
	{
		s_cols = (ArrayList<String>)Slot.db_columns().clone();
		s_cols.add("TSlotRMRDetail.nRMRKCals AS nKCals_RMR");
		
		s_join = (HashMap<String, String>)Slot.db_join_map().clone();
		s_join.put("TSlotRMRDetail", "TSlot._id=TSlotRMRDetail._slotId");
		
		s_aggregates = (ArrayList<String>)Slot.db_aggregates().clone();
		// SQLite's total() returns 0.0 rather than NULL when no rows match, so the collected value
		// is a number even for an empty range.
		s_aggregates.add("total(TSlotRMRDetail.nRMRKCals) AS totRMR_RMR");
	}

	/////////////////////////////////////////////////
	// aggregate extraction
	static void collect_totals(Cursor cursor, SlotTotals totals_inout)
	{
		// Reads the alias added in static_initializer, so the aggregate row must have been
		// selected with db_aggregates().
		totals_inout.totalKiloCaloriesRMR = cursor.getDouble(cursor.getColumnIndex("totRMR_RMR"));
	}
	
	/////////////////////////////////////////////////
	void assign(SlotRMR rhs)
	{
		super.assign(rhs);
		
		this.kcals = rhs.kcals;
	}
	
	@Override
	protected void clear()
	{
		super.clear();
		
		// Clears kcals after the base fields.
		this.kcals = 0.0;
	}
}
