/*
 * Models one stored time slot: its TSlot row fields, a location read through TLocation and a user
 * priority read through TGenerator, with subclasses adding a detail table linked back by _slotId.
 * A slot is built from a cursor row, copied with assign, or filled through setters;
 * getBaseContentValues and getDerivedContentValues then split it into the TSlot row and the detail
 * row for writing. The static lists of aliased columns, join conditions and aggregates are shared
 * by every query that reads slots. static_initializer must run before these lists are used.
 */
package com.telnonex.activitystorage;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class Slot
{
	/* ***************************************
	 * Abstract interface
	 *****************************************/
	abstract String getDerivedTableName();
	abstract ContentValues getDerivedContentValues();
	/**
	 * The detail row is found by the owning slot's id, so updating it uses dbid() and not any id
	 * of the detail row itself.
	 */
	String getDerivedWhereString() { return "_slotId=?"; }
	String[] getDerivedWhereArgs() { return new String[] { String.valueOf( dbid() ) }; }
	
	Slot() {}
	/**
	 * Sets the fields directly, so bandLocalTimestamp stays 0 until setTimestamp or setUtOffset
	 * runs.
	 */
	Slot( long _timestamp, int _offset )
	{
		timestamp = _timestamp;
		gmtOffset = _offset;
	}
	
	/**
	 * Reads only the _SLOT aliases defined in static_initializer, so the cursor must come from a
	 * query that selects db_columns() with TLocation and TGenerator joined as in db_join_map().
	 */
	Slot( Cursor cursor )
	{
		setType( SlotType.UNDEFINED );
		id = cursor.getLong( cursor.getColumnIndex( "_id_SLOT" ) );
		// An _id of 0 means the row has no slot; the other fields keep their defaults and the type
		// stays UNDEFINED, so ok() returns false.
		if( id != 0 )
		{
			setType( SlotType.fromValue( cursor.getInt( cursor.getColumnIndex( "eSlotType_SLOT" ) ) ) );
			generatorId = cursor.getLong( cursor.getColumnIndex( "_generatorId_SLOT" ) );
			locationId = cursor.getLong( cursor.getColumnIndex( "_locationId_SLOT" ) );
			// The alias must match, letter for letter, the one declared in static_initializer.
			uniqueRecId = cursor.getLong( cursor.getColumnIndex( "nUnqiueRecId_SLOT" ) );
			timestamp = cursor.getLong( cursor.getColumnIndex( "tTimestamp_SLOT" ) );
			gmtOffset = cursor.getInt( cursor.getColumnIndex( "nOffsetFromGmtSecs_SLOT" ) );
			bandLocalTimestamp = cursor.getLong( cursor.getColumnIndex( "tBlt_SLOT" ) );
			redundantForTime = cursor.getInt( cursor.getColumnIndex( "bRedundantForTime_SLOT" ) ) != 0;
			location = new ActivityLocation( cursor.getDouble( cursor.getColumnIndex( "nLat_SLOT" ) ),
											 cursor.getDouble( cursor.getColumnIndex( "nLon_SLOT" ) ),
											 cursor.getDouble( cursor.getColumnIndex( "nAlt_SLOT" ) ),
											 cursor.getLong( cursor.getColumnIndex( "tLoc_SLOT" ) ) );
			userGeneratorPriority = cursor.getInt( cursor.getColumnIndex( "nUserPriority_SLOT" ) );
		}
	}
	
	public boolean ok(){ return slotType != SlotType.UNDEFINED; }

	/*******************************************************
	 * Method: getType
	 * @return This slot's type.
	 *******************************************************/
	public SlotType getType(){ return slotType; }
	public void setType( int _value ) { setType( SlotType.fromValue( _value ) ); }
	void setType( SlotType _type ) { slotType = _type; }
	/*******************************************************
	 * Method: getTimestamp
	 * @return Timestamp as unix time
	 *******************************************************/
	public long getTimestamp() { return timestamp; }
	/**
	 * Keeps the band-local time in step with the offset: with an offset of 3600 and a value of
	 * 100000, bandLocalTimestamp becomes 103600.
	 */
	public void setTimestamp( long _value )
	{
		timestamp = _value;
		bandLocalTimestamp = utOffset() + timestamp;
	}
	/*******************************************************
	 * Method: getBandLocalTimestamp
	 * @return Band-local timestamp as unix time
	 *******************************************************/
	long getBandLocalTimestamp() { return bandLocalTimestamp; }
	/*******************************************************
	 * Method: utOffset
	 * @return Offset from GMT in seconds
	 *******************************************************/
	public int utOffset(){ return gmtOffset; }
	public long getGeneratorId() { return generatorId; }
	public void setGeneratorId( long id ) { generatorId = id; }
	public long getUniqueId(){ return uniqueRecId; };
	public void setUniqueId( long id ){ uniqueRecId = id; };
	public boolean getRedundantForTime() { return redundantForTime; }
	public void setRedundantForTime( boolean yesno ) { redundantForTime = yesno; }
	public ActivityLocation getLocation() { return location; }
	public int getUserPriority() { return userGeneratorPriority; }
	void setUserPriority( int priority ) { userGeneratorPriority = priority; }
	/**
	 * BLT returns the stored band-local value, HLT shifts UTC by the host's offset, and every
	 * other mode returns UTC; e.g. timestamp 100000 with a host offset of 3600 gives 103600 under
	 * HLT.
	 */
	public long timestampForMode( TimeMode timeMode )
	{
		return( timeMode == TimeMode.BLT )
				? getBandLocalTimestamp()
				: timeMode == TimeMode.HLT
					? getTimestamp() + Time.hostGmtOffset()
					: getTimestamp();
	}
	/**
	 * Returns 0 whatever mode is passed.
	 */
	public int utOffsetForMode( int timeMode ){ return( 0 ); }
	/**
	 * Lets a caller learn the row's type before choosing which subclass to construct from it.
	 */
	public static SlotType typeAtRow( Cursor cursor )
	{
		int intval = cursor.getInt( cursor.getColumnIndex( "eSlotType_SLOT" ) );
		return SlotType.fromValue( intval );
	}
	public long dbid() { return id; }
	/**
	 * Recomputes timestamp plus offset, so calling this before or after setTimestamp gives the
	 * same bandLocalTimestamp.
	 */
	public void setUtOffset( int offset )
	{
		gmtOffset = offset;
		bandLocalTimestamp = timestamp + gmtOffset;
	}
	public void setLocation( ActivityLocation location ) { this.location = location; }
	public void setLocationId( long id ) { locationId = id; }
	public void setUserGeneratorPriority( int pri ) { userGeneratorPriority = pri; }
	
	String getBaseTableName() { return "TSlot"; }
	
	ContentValues getBaseContentValues(){ return getBaseContentValues( locationId ); }
	/**
	 * Builds the TSlot row. _id, the coordinates and the user priority are left out: the
	 * coordinates live in TLocation under _locationId, and the priority is read back through the
	 * TGenerator join. The parameter lets a caller store a location id it has just obtained
	 * instead of the field.
	 */
	ContentValues getBaseContentValues( long overrideLocationId )
	{
		ContentValues rval = new ContentValues();
		rval.put( "_generatorId",  generatorId );
		rval.put( "_locationId", overrideLocationId );
		rval.put( "nUniqueRecId", uniqueRecId );
		rval.put( "tTimestamp", timestamp );
		rval.put( "nOffsetFromGmtSecs", gmtOffset );
		rval.put( "tBlt", bandLocalTimestamp );
		rval.put( "bRedundantForTime", redundantForTime ? 1 : 0 );
		rval.put( "eSlotType", getType().value() );
		return rval;
	}
	/**
	 * The base row is matched by its own _id, while the detail row is matched by _slotId.
	 */
	String getBaseWhereString() { return "_id=?"; };
	String[] getBaseWhereArgs() { return new String[] { String.valueOf( id ) }; }
	/**
	 * Adds the owning slot's id so that a new detail row points at its TSlot row; pass the id of
	 * the base row once it is known.
	 */
	final ContentValues getDerivedContentValues( long overrideSlotId )
	{
		ContentValues rval = getDerivedContentValues();
		rval.put( "_slotId", overrideSlotId );
		return rval;
	}
	/**
	 * Copies every field, including id, so the copy refers to the same database row.
	 */
	public Slot( Slot rhs )
	{
		assign( rhs );
	}
	
	/* *****************************************************************************************
	 * Database schema
	 ******************************************************************************************/
	static ArrayList<String> db_columns(){ return s_cols; }
	static HashMap<String,String> db_join_map(){ return s_join; }
	static ArrayList<String> db_aggregates(){ return s_aggregates; }

	/**
	 * The cursor must sit on a row of a query that selects db_aggregates(); a null outTotals
	 * throws AssertionError.
	 */
	static void collect_totals( Cursor cursor, SlotTotals outTotals )
	{
		if( outTotals == null )
			throw new AssertionError();
		outTotals.count = cursor.getLong( cursor.getColumnIndex( "count_SLOT" ) );
		outTotals.minTime = cursor.getLong( cursor.getColumnIndex( "tmin_SLOT" ) );
		outTotals.maxTime = cursor.getLong( cursor.getColumnIndex( "tmax_SLOT" ) );
	}
	
	void assign( Slot rhs )
	{
		id = rhs.id;
		generatorId = rhs.generatorId;
		locationId = rhs.locationId;
		uniqueRecId = rhs.uniqueRecId;
		timestamp = rhs.timestamp;
		gmtOffset = rhs.gmtOffset;
		bandLocalTimestamp = rhs.bandLocalTimestamp;
		redundantForTime = rhs.redundantForTime;
		location = rhs.location;
		userGeneratorPriority = rhs.userGeneratorPriority;
		slotType = rhs.slotType;
	}
	/**
	 * Returns the slot to the state of one read from a row with _id 0: the type is UNDEFINED and
	 * ok() is false.
	 */
	void clear()
	{
		id = 0;
		generatorId = 0;
		locationId = 0;
		uniqueRecId = 0;
		timestamp = 0;
		gmtOffset = 0;
		bandLocalTimestamp = 0;
		redundantForTime = false;
		location = null;
		userGeneratorPriority = 0;
		slotType = SlotType.UNDEFINED;
	}

	long id, generatorId, locationId, uniqueRecId;
	long timestamp;
	/**
	 * A derived value, kept equal to timestamp plus gmtOffset by the setters; assign and the
	 * cursor constructor take it as stored.
	 */
	private long bandLocalTimestamp;
	int gmtOffset;
	ActivityLocation location;
	private boolean redundantForTime;
	private int userGeneratorPriority;
	private SlotType slotType;
	

	/**
	 * These stay null until static_initializer runs, and the db_ accessors return them as they
	 * are.
	 */
	private static ArrayList<String> s_cols;
	private static HashMap<String,String> s_join;
	private static ArrayList<String> s_aggregates;
	/**
	 * Must run before any slot query is built, and before SlotAct.static_initializer, which clones
	 * these lists.
	 */
	static void static_initializer()
	{
		s_cols = new ArrayList<String>();
		ArrayList<String> s_tables = new ArrayList<String>();
		s_join = new HashMap<String,String>();
		s_aggregates = new ArrayList<String>();

		// The _SLOT aliases are what the cursor constructor and typeAtRow look up, so renaming an
		// alias means changing the matching getColumnIndex call.
		s_cols.add( "TSlot._id AS _id_SLOT" );
		s_cols.add( "TSlot._generatorId AS _generatorId_SLOT" );
		s_cols.add( "TSlot._locationId AS _locationId_SLOT" );
		s_cols.add( "TSlot.nUniqueRecId AS nUnqiueRecId_SLOT" );
		s_cols.add( "TSlot.tTimestamp AS tTimestamp_SLOT" );
		s_cols.add( "TSlot.nOffsetFromGmtSecs AS nOffsetFromGmtSecs_SLOT" );
		s_cols.add( "TSlot.tBlt AS tBlt_SLOT" );
		s_cols.add( "TSlot.bRedundantForTime AS bRedundantForTime_SLOT" );
		s_cols.add( "TSlot.eSlotType AS eSlotType_SLOT" );

		// These columns exist only when TLocation and TGenerator are joined with the conditions
		// stored in s_join.
		s_cols.add( "TLocation.nLat AS nLat_SLOT" );
		s_cols.add( "TLocation.nLon AS nLon_SLOT" );
		s_cols.add( "TLocation.nAlt AS nAlt_SLOT" );
		s_cols.add( "TLocation.tTimestamp AS tLoc_SLOT" );
		
		s_cols.add( "TGenerator.nUserPriority AS nUserPriority_SLOT" );

		s_join.put( "TLocation", "TSlot._locationId=TLocation._id" );
		s_join.put( "TGenerator", "TSlot._generatorId=TGenerator._id" );

		// Read back by collect_totals as the slot count and the earliest and latest timestamps.
		s_aggregates.add( "count( TSlot._id ) as count_SLOT" );
		s_aggregates.add( "min( TSlot.tTimestamp ) as tmin_SLOT" );
		s_aggregates.add( "max( TSlot.tTimestamp ) as tmax_SLOT" );
	}

}
