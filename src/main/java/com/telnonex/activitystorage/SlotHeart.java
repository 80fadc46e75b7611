/*
 * Holds one heart-rate sample on top of the common slot fields and maps it to and from storage.
 * Reads come from cursor columns with the _HRT suffix, which static_initializer defines by
 * extending the base slot column list and join map with the TSlotHeartDetail table. Writes go
 * through getDerivedTableName and getDerivedContentValues. db_columns and db_join_map return null
 * until static_initializer has run.
 */
package com.telnonex.activitystorage;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class SlotHeart extends Slot
{
	/**
	 * Base slot columns plus the aliased heart detail columns.
	 */
	private static ArrayList<String>		 s_cols;
	/**
	 * Base join map plus the join that links each slot to its heart detail row.
	 */
	private static HashMap<String, String>	 s_join;
	
	private int bpm;
	private double signalStrength;
	private HRSensorType sensorType;
	private HRSensorLoc  sensorLoc;
	
	/**
	 * Sensor type and location start as UNDEFINED rather than null, because
	 * getDerivedContentValues calls value() on both.
	 */
	public SlotHeart()
	{
		super();
		
		this.sensorType = HRSensorType.UNDEFINED;
		this.sensorLoc  = HRSensorLoc.UNDEFINED;
		
		setType(SlotType.HEART_RATE);
	}
	
	/**
	 * Every field is copied through assign, and then the type is set to HEART_RATE.
	 */
	public SlotHeart(SlotHeart rhs)
	{
		super();	
		assign(rhs);
		
		setType(SlotType.HEART_RATE);
	}
	
	/**
	 * Full constructor; signalStrength is not a parameter and stays 0.
	 */
	public SlotHeart(long id, long timestampSecs, int gmtOffset, int bpm,
					long uniqueGenId, long uniqueRecordingId,
					 ActivityLocation location, HRSensorType sensorType, HRSensorLoc sensorLoc)
	{
		super(timestampSecs, gmtOffset);
		this.bpm = bpm;
		this.sensorType = sensorType;
		this.sensorLoc = sensorLoc;
		
		this.id = id;
		setType(SlotType.HEART_RATE);
		
		this.generatorId  = uniqueGenId;
		this.uniqueRecId  = uniqueRecordingId;
		this.location	  = location;
		
		setType(SlotType.HEART_RATE);
	}
	
	/**
	 * For samples without sensor or source details: generator and recording ids are 0, the
	 * location is a fresh empty one, and the sensor fields are UNDEFINED.
	 */
	public SlotHeart(long id, long timestampSecs, int gmtOffset, int bpm)
	{
		super(timestampSecs, gmtOffset);
		this.bpm = bpm;
		this.sensorType = HRSensorType.UNDEFINED;
		this.sensorLoc = HRSensorLoc.UNDEFINED;
		
		this.id = id;
		setType(SlotType.HEART_RATE);
		
		this.generatorId  = 0;
		this.uniqueRecId  = 0;
		this.location	  = new ActivityLocation();
		
		setType(SlotType.HEART_RATE);
	}
	
	/**
	 * Expects a row selected with db_columns(); getColumnIndex returns -1 for a column that is
	 * absent, so each aliased column must be present.
	 */
	SlotHeart(Cursor cursor)
	{
		super(cursor);
		
		bpm = cursor.getInt(cursor.getColumnIndex("nBPM_HRT"));
		sensorType = HRSensorType.fromValue(cursor.getInt(cursor.getColumnIndex("eSensorType_HRT")));
		sensorLoc = HRSensorLoc.fromValue(cursor.getInt(cursor.getColumnIndex("eSensorLoc_HRT")));
		signalStrength = cursor.getDouble(cursor.getColumnIndex("nSignalStrength_HRT"));
		
		setType(SlotType.HEART_RATE);
	}
	
	public int bpm()
	{
		return(bpm);
	}
	
	public double signalStrength()
	{
		return(signalStrength);
	}
	
	public HRSensorType sensorType()
	{
		return(sensorType);
	}
	
	public HRSensorLoc sensorLoc()
	{
		return(sensorLoc);
	}
	
	public void setBpm(int bpm)
	{
		this.bpm = bpm;
	}
	
	public void setSignalStrength(double signalStrength)
	{
		this.signalStrength = signalStrength;
	}
	
	public void setSensorType(HRSensorType type)
	{
		sensorType = type;
	}
	
	public void setSensorLoc(HRSensorLoc loc)
	{
		sensorLoc = loc;
	}
	
	/**
	 * After the base fields are cleared, resets the heart fields to the same defaults the
	 * no-argument constructor uses.
	 */
	public void clear()
	{
		super.clear();
		
		this.bpm 		   = 0;
		this.signalStrength = 0.0;
		this.sensorType    = HRSensorType.UNDEFINED;
		this.sensorLoc	   = HRSensorLoc.UNDEFINED;
	}
	
	//////////////////////////////////////////////////////
	// Storage Specific
		
	String getDerivedTableName()
	{
		return("TSlotHeartDetail");
	}
	
	/**
	 * Keys are the detail table's own column names, not the _HRT aliases used when reading; enums
	 * are stored as their integer value().
	 */
	ContentValues getDerivedContentValues()
	{
		ContentValues cv = new ContentValues();
		cv.put("nBPM",			  	  Integer.valueOf(bpm));
		cv.put("eSensorLoc",		  Integer.valueOf(sensorLoc.value()));
		cv.put("eSensorType",		  Integer.valueOf(sensorType.value()));
		cv.put("nSignalStrength",	  Double.valueOf(signalStrength));
		
		return(cv);
	}
	
	/////////////////////////////////////////////////
	static ArrayList<String> db_columns()
	{
		return s_cols;
	}
	
	static HashMap<String, String> db_join_map()
	{
		return s_join;
	}
	
	/////////////////////////////////////////////////
	/////////////////////////////////////////////////
	static void static_initializer()
	{
		// Clones the base list and map so that adding the heart entries leaves Slot's shared ones
		// unchanged.
		s_cols = (ArrayList<String>)Slot.db_columns().clone();
		s_cols.add("TSlotHeartDetail.nBPM AS nBPM_HRT");
		s_cols.add("TSlotHeartDetail.eSensorLoc AS eSensorLoc_HRT");
		s_cols.add("TSlotHeartDetail.eSensorType AS eSensorType_HRT");
		s_cols.add("TSlotHeartDetail.nSignalStrength AS nSignalStrength_HRT");
				
		s_join = (HashMap<String, String>)Slot.db_join_map().clone();
		// Keyed by table name; the value is the ON condition that SlotQuery places after the
		// table.
		s_join.put("TSlotHeartDetail", "TSlot._id=TSlotHeartDetail._slotId");
	}
	
	
	void assign(SlotHeart rhs)
	{
		super.assign(rhs);
		
		this.bpm 		   = rhs.bpm;
		this.signalStrength = rhs.signalStrength;
		this.sensorType    = rhs.sensorType;
		this.sensorLoc	   = rhs.sensorLoc;
	}
}
