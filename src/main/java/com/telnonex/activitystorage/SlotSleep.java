/*
 * Models a sleep slot: a base slot plus a sleep type, a sleep metric and a recording id, kept in
 * TSlotSleepDetail and joined to TSlot on the slot id. static_initializer must run after the base
 * slot's column and join lists exist, because it clones them and appends this class's aliased
 * columns. The Cursor constructor reads those aliases back, and getDerivedContentValues supplies
 * the unaliased columns for writes.
 */
package com.telnonex.activitystorage;

import android.content.ContentValues;
import android.database.Cursor;

import com.telnonex.types.SleepType;

import java.util.ArrayList;
import java.util.HashMap;

public class SlotSleep extends Slot {

	private int sleepMetric;
	private long recordingId;
	private SleepType sleepType;
	
	public SlotSleep() {
		super();
		setType(SlotType.SLEEP);
	}
	
	/**
	 * Fields are copied through assign, which copies the base slot first and then the three sleep
	 * fields.
	 */
	public SlotSleep(SlotSleep rhs) {
		super();
		assign(rhs);
		setType(SlotType.SLEEP);
	}
	
	SlotSleep(Cursor c) {
		super(c);
		// Each column is read under its "_SLOTSLP" alias; if the query did not select this class's
		// column list, getColumnIndex returns -1.
		sleepType = SleepType.fromValue(c.getInt(c.getColumnIndex("eSleepType" + sfx_)));
		sleepMetric = c.getInt(c.getColumnIndex("nSleepMetric" + sfx_));
		recordingId = c.getLong(c.getColumnIndex("_recordingId" + sfx_));	
		setType(SlotType.SLEEP);
	}

	public SleepType sleepType() {
		return sleepType;
	}
	
	public int sleepMetric() {
		return sleepMetric;
	}
	
	/**
	 * Only the sleep type changes; the metric and recording id keep their values.
	 */
	public void forceAwake() {
		sleepType = SleepType.AWAKE;
	}
	
	public long recordingId() {
		return recordingId;
	}
	  
	public void setRecordingId(long recId) {
		recordingId = recId;
	}
	
	public void setSleepType(SleepType type)
	{
		sleepType = type;
	}
	
	public void setSleepMetric(int metric)
	{
		sleepMetric = metric;
	}
	
	@Override
	String getDerivedTableName() {
		return "TSlotSleepDetail";
	}

	@Override
	ContentValues getDerivedContentValues() {
        ContentValues cv = new ContentValues();
    	cv.put("_recordingId",recordingId);
    	// sleepType must not be null here, since value() is called on it.
    	cv.put("eSleepType", sleepType.value());
        cv.put("nSleepMetric", sleepMetric);
		return cv;
	}
	
	//---------------------------------------------------------------------------
	//                            S t a t i c V a r i a b l e s
	//
	// Suffix of this class's column aliases in joined queries
	private static final String sfx_ = "_SLOTSLP";
	private static ArrayList<String> s_aggregates;
	private static ArrayList<String> s_cols;
	private static HashMap<String,String> s_join;
	
	static ArrayList<String> db_columns() {
		return s_cols;
	}
	
	static HashMap<String,String> db_join_map() {
		return s_join;
	}
	
	
	//---------------------------------------------------------------------------
	//                            S t a t i c M e t h o d s
	//
	static void static_initializer() {
		
		// Cloning leaves the base lists unchanged for other slot types; until this runs,
		// db_columns() and db_join_map() return null.
		s_cols = (ArrayList<String>) Slot.db_columns().clone();
		s_cols.add("TSlotSleepDetail.eSleepType AS eSleepType" + sfx_);
		s_cols.add("TSlotSleepDetail.nSleepMetric AS nSleepMetric" + sfx_);
		s_cols.add("TSlotSleepDetail._recordingId AS _recordingId" + sfx_);
		s_join  = (HashMap<String,String>) Slot.db_join_map().clone();
		s_join.put("TSlotSleepDetail", "TSlot._id=TSlotSleepDetail._slotId");		
    }
	
	//---------------------------------------------------------------------------
	//                     I n t e r n a l  M e t h o d s
	//
	@Override
	protected void clear() {
		super.clear();
    	// UNDEFINED rather than null, so that getDerivedContentValues can still call value().
    	sleepType = SleepType.UNDEFINED;
    	sleepMetric = 0;
    	recordingId = 0;
	}
	
	void assign(SlotSleep rhs) {
		super.assign(rhs);
    	sleepType = rhs.sleepType;     
    	sleepMetric = rhs.sleepMetric;      
    	recordingId = rhs.recordingId;   
	}
}
