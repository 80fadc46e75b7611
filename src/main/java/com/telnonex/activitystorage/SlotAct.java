/*
 * Extends the slot record with per-slot activity figures kept in TSlotActivityDetail: distance,
 * steps, kcal, active time, an aerobic flag and an activity type. Its schema lists start as copies
 * of Slot's, with the detail columns, the join and the sums added, and collect_totals reads those
 * sums into SlotTotals. fast_slot_rollup builds per-day totals in the temp table TDayTotals,
 * queries total, average, maximum and minimum across those days, then drops the table. These three
 * statements must run in that order, and the method is static synchronized so that calls do not
 * overlap on the shared table name.
 */
package com.telnonex.activitystorage;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class SlotAct extends Slot
{
	public abstract int duration();
	public abstract int nativeResolution();
	
	public ActType activityType() { return activityType; }
	public double distanceM(){ return distanceM; }
	public int steps(){ return steps; }
	public double kcals(){ return kcals; }
	public int activeTime(){ return activeTime; }
	public boolean aerobic(){ return isAerobic; }
	public void setAerobic( boolean b ){ isAerobic = b; }
	
	/**
	 * Gives activityType a non-null value, since getDerivedContentValues calls value() on it.
	 */
	SlotAct() { activityType = ActType.UNDEFINED; }
	/**
	 * The superclass reads the base columns first; the _SLOTACT aliases require a query that
	 * selects SlotAct's db_columns() with TSlotActivityDetail joined.
	 */
	SlotAct( Cursor cursor )
	{
		super( cursor );
		distanceM = cursor.getDouble( cursor.getColumnIndex( "nDistanceM_SLOTACT" ) );
		steps = cursor.getInt( cursor.getColumnIndex( "nSteps_SLOTACT" ) );
		kcals = cursor.getDouble( cursor.getColumnIndex( "nKCals_SLOTACT" ) );
		activeTime = cursor.getInt( cursor.getColumnIndex( "nActiveTime_SLOTACT" ) );
		isAerobic = cursor.getInt( cursor.getColumnIndex( "bIsAerobic_SLOTACT" ) ) != 0;
		activityType = ActType.fromValue( cursor.getInt( cursor.getColumnIndex( "eActivityType_SLOTACT" ) ) );
	}
	String getDerivedTableName(){ return "TSlotActivityDetail"; }
	/**
	 * Holds only the detail columns; _slotId is added by Slot.getDerivedContentValues(long).
	 */
	ContentValues getDerivedContentValues()
	{
		ContentValues rval = new ContentValues();

		rval.put( "nDistanceM", distanceM );
		rval.put( "nSteps", steps );
		rval.put( "nKCals", kcals );
		rval.put( "nActiveTime", activeTime );
		rval.put( "bIsAerobic", isAerobic ? 1 : 0 );
		rval.put( "eActivityType", activityType.value() );

		return rval;
	}
	
	/* ****************************************************************
	 * Database Schema
	 ******************************************************************/
	static ArrayList<String> db_columns(){ return s_cols; }
	static HashMap<String, String> db_join_map(){ return s_join; }
	static ArrayList<String> db_aggregates(){ return s_aggregates; }
	
	/**
	 * A null outTotals throws IllegalArgumentException here. Only the activity sums are read; the
	 * count and time range come from Slot.collect_totals.
	 */
	static void collect_totals( Cursor cursor, SlotTotals outTotals )
	{
		if( outTotals == null) throw new IllegalArgumentException();
		outTotals.totalDistanceM = cursor.getDouble( cursor.getColumnIndex( "tdm_SA" ) );
		outTotals.totalKiloCalories = cursor.getDouble( cursor.getColumnIndex( "tkcal_SA" ) );
		outTotals.totalActiveTime = cursor.getDouble( cursor.getColumnIndex( "tat_SA" ) );
		outTotals.totalSteps = cursor.getInt( cursor.getColumnIndex( "tsteps_SA" ) );

		outTotals.totalAerobicSteps = cursor.getInt( cursor.getColumnIndex( "tasteps_SA" ) );

		// Both factors evaluate to 1.0, so each minute figure is the slot count, rounded: a count
		// of 37 gives (int)(37.0 + 0.5) = 37.
		final double convertTenSecondsToPercentMinutes = 60.0 / 60.0;
		final double convertOneMinutesToPercentMinutes = 60.0 / 60.0;    // 1 minute slot to one minute

		// add 0.5 so that the double precision values round to the nearest integers.
		outTotals.minutesActiveHigh1m =
				( int ) ( ( cursor.getInt( cursor.getColumnIndex( "onemhigh_SA" ) ) * convertOneMinutesToPercentMinutes ) + 0.5 );
		outTotals.minutesActiveLow1m =
				( int ) ( ( cursor.getInt( cursor.getColumnIndex( "onemlow_SA" ) ) * convertOneMinutesToPercentMinutes ) + 0.5 );
		outTotals.minutesActiveHigh10s =
				( int ) ( ( cursor.getInt( cursor.getColumnIndex( "tenshigh_SA" ) ) * convertTenSecondsToPercentMinutes ) + 0.5 );
		outTotals.minutesActiveLow10s =
				( int ) ( ( cursor.getInt( cursor.getColumnIndex( "tenslow_SA" ) ) * convertTenSecondsToPercentMinutes ) + 0.5 );
	}


	public void setDistanceM( double dist ){ distanceM = dist; }
	public void setKcals( double kc ){ kcals = kc; }
	public void setActivityType( ActType type ) { activityType = type; }
	public void setSteps( int steps ) { this.steps = steps; }
	public void setActiveTime( int secs ) { activeTime = secs; }
	
	
	/**
	 * Copies the base fields through Slot.assign, then the activity fields.
	 */
	public SlotAct( SlotAct rhs ){ assign( rhs ); }
	void assign( SlotAct rhs )
	{
		super.assign( rhs );
		activityType =	rhs.activityType;
		distanceM =		rhs.distanceM;
		steps =			rhs.steps;
		kcals =			rhs.kcals;
		activeTime =	rhs.activeTime;
		isAerobic =		rhs.isAerobic;
	}
	
	static private ArrayList<String> s_cols;
	static private ArrayList<String> s_tables;
	static private HashMap<String,String> s_join;
	static private ArrayList<String> s_aggregates;
	static void static_initializer()
	{
		// Cloning leaves Slot's own lists unchanged. Slot.static_initializer must already have
		// run, or db_columns() is null and clone throws NullPointerException.
		s_cols = ( ArrayList< String > )Slot.db_columns().clone();
		s_cols.add( "TSlotActivityDetail.nDistanceM AS nDistanceM_SLOTACT" );
		s_cols.add( "TSlotActivityDetail.nSteps AS nSteps_SLOTACT" );
		s_cols.add( "TSlotActivityDetail.nKCals AS nKCals_SLOTACT" );
		s_cols.add( "TSlotActivityDetail.nActiveTime AS nActiveTime_SLOTACT" );
		s_cols.add( "TSlotActivityDetail.bIsAerobic AS bIsAerobic_SLOTACT" );
		s_cols.add( "TSlotActivityDetail.eActivityType AS eActivityType_SLOTACT" );

		s_join = ( HashMap< String,String > )Slot.db_join_map().clone();
		// The key is the joined table's name; the condition links each detail row to its slot
		// through _slotId.
		s_join.put( "TSlotActivityDetail", "TSlot._id=TSlotActivityDetail._slotId" );

		s_aggregates = ( ArrayList< String > )Slot.db_aggregates().clone();
		// SQLite's total() returns 0.0 rather than NULL when there are no non-null values, so an
		// empty range gives sums of 0.
		s_aggregates.add( "total(TSlotActivityDetail.nDistanceM) AS tdm_SA" );
		s_aggregates.add( "total(CASE WHEN TSlotActivityDetail.nKCals <> 0 THEN TSlotActivityDetail.nKCals ELSE 0 END) AS tkcal_SA" );  // nulls (e.g. slots with only RMR) are changed to 0's.
		s_aggregates.add( "total(TSlotActivityDetail.nActiveTime) AS tat_SA" );
		s_aggregates.add( "total(TSlotActivityDetail.nSteps) AS tsteps_SA" );
		s_aggregates.add( "total(CASE WHEN TSlotActivityDetail.bIsAerobic = 1 THEN TSlotActivityDetail.nSteps ELSE 0 END) AS tasteps_SA" );
		// These four count slots, not steps. "High" means at least 90 steps for one-minute slots
		// or at least 15 for ten-second slots. BETWEEN is inclusive, so the "low" ranges are 1 to
		// 91 and 1 to 16, and a slot with 90 or 91 steps is counted in both onemhigh_SA and
		// onemlow_SA.
		s_aggregates.add( "total(CASE WHEN TSlotActivityDetail.nSteps>=90 THEN 1 ELSE 0 END) AS onemhigh_SA" );
		s_aggregates.add( "total(CASE WHEN TSlotActivityDetail.nSteps BETWEEN 1 AND 91 THEN 1 ELSE 0 END) AS onemlow_SA" );
		s_aggregates.add( "total(CASE WHEN TSlotActivityDetail.nSteps>=15 THEN 1 ELSE 0 END) AS tenshigh_SA" );
		s_aggregates.add( "total(CASE WHEN TSlotActivityDetail.nSteps BETWEEN 1 AND 16 THEN 1 ELSE 0 END) AS tenslow_SA" );
	}
	
	private ActType activityType;
	private double distanceM;
	private int steps;
	private double kcals;
	private int activeTime;
	private boolean isAerobic;
	/**
	 * Also resets the activity fields, with activityType set to UNDEFINED as in the no-argument
	 * constructor.
	 */
	@Override protected void clear()
	{
		super.clear();
		activityType = ActType.UNDEFINED;
		distanceM = 0.0;
		steps = 0;
		kcals = 0;
		activeTime = 0;
		isAerobic = false;
	}
	
	/**
	 * Groups by the host-local year and day of year (%Y%j) while filtering on UTC tTimestamp, so
	 * the bound parameters must be UTC. The LEFT JOINs keep slots that have only activity detail
	 * or only RMR detail. Only non-redundant ONE_MIN and RMR slots are summed.
	 */
	private static final String fast_slot_rollup_prep_string_HLT = 
			"CREATE TEMP TABLE TDayTotals " +
			"AS " +
				"SELECT strftime( '%Y%j',TSlot.tTimestamp, 'unixepoch', 'localtime' ) as YD," +
				"total( TSlotActivityDetail.nSteps ) as nSteps," +
				"total( TSlotActivityDetail.nDistanceM ) as nDistanceM," +
				"total( TSlotActivityDetail.nKCals ) as nKCals," +
				"total( TSlotActivityDetail.nActiveTime ) as nActiveTime," +
				"total( TSlotRMRDetail.nRMRKCals ) as nRMR," +
				"min( TSlot.tTimestamp ) as tEarly," +
				"max( TSlot.tTimestamp ) as tLate " +
				"FROM TSlot " +
					"LEFT JOIN TSlotActivityDetail ON TSlot._id = TSlotActivityDetail._slotId " +
					"LEFT JOIN TSlotRMRDetail ON TSlot._id = TSlotRMRDetail._slotId " +
				"WHERE TSlot.tTimestamp BETWEEN ? AND ? " +
					"AND TSlot.eSlotType IN (" + SlotType.ONE_MIN.value() + "," + SlotType.RMR.value() + ") " +
					"AND TSlot.bRedundantForTime=0 " +
				"GROUP BY YD";
	/**
	 * Groups and filters on tBLT without 'localtime', because the band-local value already
	 * includes the offset; tEarly and tLate still come from the UTC tTimestamp.
	 */
	private static final String fast_slot_rollup_prep_string_BLT = 
			"CREATE TEMP TABLE TDayTotals " +
			"AS " +
				"SELECT strftime( '%Y%j',TSlot.tBLT, 'unixepoch' ) as YD," +
				"total( TSlotActivityDetail.nSteps ) as nSteps," +
				"total( TSlotActivityDetail.nDistanceM ) as nDistanceM," +
				"total( TSlotActivityDetail.nKCals ) as nKCals," +
				"total( TSlotActivityDetail.nActiveTime ) as nActiveTime," +
				"total( TSlotRMRDetail.nRMRKCals ) as nRMR," +
				"min( TSlot.tTimestamp ) as tEarly," +
				"max( TSlot.tTimestamp ) as tLate " +
				"FROM TSlot " +
					"LEFT JOIN TSlotActivityDetail ON TSlot._id = TSlotActivityDetail._slotId " +
					"LEFT JOIN TSlotRMRDetail ON TSlot._id = TSlotRMRDetail._slotId " +
				"WHERE TSlot.tBLT BETWEEN ? AND ? " +
					"AND TSlot.eSlotType IN (" + SlotType.ONE_MIN.value() + "," + SlotType.RMR.value() + ") " +
					"AND TSlot.bRedundantForTime=0 " +
				"GROUP BY YD";
	/**
	 * Runs over one row per day. Each total is the sum for the whole range, AVG/max/MIN give
	 * per-day figures, and count(*) is the number of days with data. The order of the columns must
	 * match the field++ reads below.
	 */
	private static final String fast_slot_rollup_query_string = 
			"SELECT "
					+	"total( nSteps ),"
					+	"AVG(nSteps),"
					+	"max( nSteps ),"
					+	"MIN(nSteps),"
					+	"total( nDistanceM ),"
					+	"AVG(nDistanceM),"
					+	"max( nDistanceM ),"
					+	"MIN(nDistanceM),"
					+	"total( nKCals ),"
					+	"AVG(nKCals),"
					+	"max( nKCals ),"
					+	"MIN(nKCals),"
					+	"total( nRMR ),"
					+	"AVG(nRMR),"
					+	"max( nRMR ),"
					+	"MIN(nRMR),"
					+	"total( nActiveTime ),"
					+	"AVG(nActiveTime),"
					+	"max( nActiveTime ),"
					+	"MIN(nActiveTime),"
					+	"min(tEarly),"
					+	"max(tLate),"
					+	"count(*) "
			+ "FROM TDayTotals";

	/**
	 * Dropping the table lets the next CREATE TEMP TABLE of the same name succeed.
	 */
	private static final String fast_slot_rollup_cleanup_string = 
			"DROP TABLE TDayTotals";

	/**
	 * Returns true only when the query produced a row, and out is written only in that case.
	 */
	static synchronized boolean fast_slot_rollup( ActivityDatabase db, TimeMode timeMode, long tStart, long tEnd, SlotRollup out )
	{
		boolean ret = false;
		String prepString = null;
		switch( timeMode )
		{
			case HLT:
				prepString = fast_slot_rollup_prep_string_HLT;
				// HLT bounds arrive host-local and are shifted to UTC for comparison with
				// tTimestamp: with an offset of 3600, a tStart of 90000 becomes 86400.
				tStart -= Time.hostGmtOffset();
				tEnd -= Time.hostGmtOffset();
				break;
			case BLT:
				prepString = fast_slot_rollup_prep_string_BLT;
				break;
			case UTC:
				throw new AssertionError( "Not supported" );
			default:
				break;
		}
		// BETWEEN is inclusive, so tEnd - 1 makes the range half-open: tStart 0 and tEnd 86400
		// select 0 to 86399. This statement runs outside the try, so if it throws, the DROP in
		// finally is not reached.
		db.execSQL( prepString, new Object[] { new Long( tStart ), new Long( tEnd - 1 ) } );
		Cursor cursor = null;
		try
		{
		cursor = db.rawQuery( fast_slot_rollup_query_string, null );
		// An aggregate SELECT without GROUP BY still yields one row when TDayTotals is empty;
		// count(*) then gives 0 days.
		if( cursor.moveToFirst() )
		{
			int field = 0;
			out.nStepsTotal = cursor.getInt( field++ );
			out.nAvgStepsDay = cursor.getInt( field++ );
			out.nMaxStepsDay = cursor.getInt( field++ );
			out.nMinStepsDay = cursor.getInt( field++ );
			out.fDist = cursor.getDouble( field++ );
			out.fAvgDistDay = cursor.getDouble( field++ );
			out.fMaxDistDay = cursor.getDouble( field++ );
			out.fMinDistDay = cursor.getDouble( field++ );
			out.fKCals = cursor.getDouble( field++ );
			out.fAvgKCalsDay = cursor.getDouble( field++ );
			out.fMaxKCalsDay = cursor.getDouble( field++ );
			out.fMinKCalsDay = cursor.getDouble( field++ );
			out.fRMRCals = cursor.getDouble( field++ );
			out.fAvgRMRCalsDay = cursor.getDouble( field++ );
			out.fMaxKRMRCalsDay = cursor.getDouble( field++ );
			out.fMinKRMRCalsDay = cursor.getDouble( field++ );
			out.nActiveTimeTotal = cursor.getInt( field++ );
			out.nAvgActiveTimeDay = cursor.getInt( field++ );
			out.nMaxActiveTimeDay = cursor.getInt( field++ );
			out.nMinActiveTimeDay = cursor.getInt( field++ );
			out.tEarliestDataGmt = cursor.getInt( field++ );
			out.tMostRecentDataGmt = cursor.getInt( field++ );
			out.nDaysWithData = cursor.getInt( field++ );
			ret = true;
		}
		}
		finally
		{
		// The cursor is closed before the drop, and both run even if reading a column throws, so
		// TDayTotals does not remain for the next call.
		if( cursor != null ) cursor.close();
		db.execSQL( fast_slot_rollup_cleanup_string );
		}
		return ret;
	}
}
