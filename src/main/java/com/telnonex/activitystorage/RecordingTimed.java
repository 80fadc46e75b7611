/*
 * Holds a timed activity recording's summary stats (distance, steps, kilocalories, active time)
 * and calibration flags on top of the base recording, reading them from joined query rows and
 * writing them to the TRecordingTimed table. While a recording is in progress, snapshot and
 * forceCloseSelf derive the end time and stats from its slots and cap the span at 12 hours. close
 * instead takes stats from the caller and rescales the stored slots toward them inside one
 * transaction. Histogram entries are loaded lazily and kept in memory. The static column, join and
 * aggregate lists are built by static_initializer and must exist before queries use them.
 */
package com.telnonex.activitystorage;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class RecordingTimed extends Recording
{
	public RecordingTimed() { setType(RecordingType.TIMED); }
	/**
	 * Reads the aliased "_R" columns, so the cursor must come from a query that selected
	 * db_columns() and be positioned on a row.
	 */
	public RecordingTimed( Cursor cursor ) 
	{
		super(cursor);
		setType( RecordingType.TIMED );

		distanceM           = cursor.getDouble(cursor.getColumnIndex("nDistanceM_R"));
		activeTimeS         = cursor.getInt(cursor.getColumnIndex("nActiveTimeS_R"));
		steps               = cursor.getInt(cursor.getColumnIndex("nSteps_R"));
		kcals               = cursor.getDouble(cursor.getColumnIndex("nKiloCalories_R"));
		canUseToCalibrate   = cursor.getInt( cursor.getColumnIndex("bCanUseToCalibrate_R"))!=0;
		useToCalibrate      = cursor.getInt( cursor.getColumnIndex("bCalibrationPending_R"))!=0;
		calibratedDistanceM = cursor.getDouble(cursor.getColumnIndex("nCalibratedDistanceM_R"));
		calState            = RecordingCalState.fromValue((cursor.getInt(cursor.getColumnIndex("eCalState_R"))));
	}

	/**
	 * Copies rhs through assign, which gives this object its own histogram list holding the same
	 * entries.
	 */
	public RecordingTimed( RecordingTimed rhs )
	{
		assign( rhs );
	}


	private double	distanceM;
	
	public double getDistanceM() { return distanceM; }
	void   setDistanceM( double m ) { distanceM = m; }

	private int		steps;

	    public int getSteps() { return steps; }
		void setSteps( int s ) { steps = s; }

	private double	kcals;

	    public double getKcals() { return kcals; }
	    public void setKcals( double k ) { kcals = k; }

	private int		activeTimeS;

		public int getActiveTime() { return activeTimeS; }
	    void setActiveTime( int t ) { activeTimeS = t; }

	private boolean canUseToCalibrate;

	public boolean getCanUseToCalibrate() { return canUseToCalibrate; }
	public void setCanUseToCalibrate( boolean yesno ) { canUseToCalibrate = yesno; }


	private boolean useToCalibrate;

	public boolean getUseToCalibrate() { return useToCalibrate; }
	public  void setUseToCalibrate() { useToCalibrate = true; }
	public	void clearUseToCalibrate() { useToCalibrate = false; }

	private double calibratedDistanceM;

	public  double getCalibratedDistanceM() { return calibratedDistanceM; }
	/**
	 * A nonzero distance also marks the recording as pending calibration, and zero clears that
	 * flag; for example, setCalibratedDistanceM(0) leaves getUseToCalibrate() false.
	 */
	public	void   setCalibratedDistanceM( double dist )
	{
		calibratedDistanceM = dist;
		useToCalibrate = (dist != 0);
	}

	/**
	 * Stays UNDEFINED until a cursor, close or setCalState supplies a state; clear sets it back
	 * here.
	 */
	private RecordingCalState calState = RecordingCalState.UNDEFINED;

	public RecordingCalState getCalState() { return calState; }
	void setCalState( RecordingCalState calState ) { this.calState = calState; }

	/**
	 * Provides a vector of slots for the recording.
	 */
	ArrayList<SlotRec> slotArray()
	{
	    // Returns null when slots() gives no cursor; otherwise the cursor is read into a list and
	    // closed before the list is returned.
	    SlotCursor slc = slots();
		if (slc == null) return null;
		ArrayList<SlotRec> ret = slc.vectorRec();
		slc.close();
		return ret;
		
	}

	 /**
	  * Histogram entries of the recording, loaded from the database on first use.
	  */
	 public ArrayList<HistogramEntry> getHistogram()
	 { return getHistogram(ActivityStoreInternal.getInstance()); }

	 /**
	  * Queries the database only while the cached list is empty, so a recording with no stored
	  * entries is queried again on every call. Once rows are loaded, later calls return the same
	  * list object without reading the database.
	  */
	 public ArrayList<HistogramEntry> getHistogram(ActivityStoreInternal asi)
	 {
		 if( histogram.size()==0  )
		 {
			 Cursor c = asi.db().rawQuery( HistogramEntry.select_sql_for_id(dbid()), null );

			 if( c!=null )
			 {
				 histogram.ensureCapacity( c.getCount() );
				 while( c.moveToNext() )
				 {
					 histogram.add( new HistogramEntry(c) );
				 }
				 c.close();
			 }
		 }

		 return histogram;
	 }
     /**
      * Cache filled by getHistogram; clear empties it, and addAndSaveHistogramEntryOn appends to
      * it only after it has been loaded.
      */
     private ArrayList<HistogramEntry> histogram = new ArrayList<HistogramEntry>();

	/**
	 * Acts only on an in-progress recording. After the base close, the end becomes one second past
	 * the last slot's timestamp, or the start when there are no slots, and is capped at 12 hours;
	 * distance, active time and steps are then summed from the slots, while kcals is left as it
	 * was. Example: start 1000 and last slot 50000 give end 50001, which is past 1000+43200, so
	 * the end becomes 44200.
	 */
	@Override
	public void forceCloseSelf()
	{
		if( inProgress() )
		{
			super.forceCloseSelf();

		    ArrayList<SlotRec> mySlots = slotArray();
		    if( mySlots==null )
		        mySlots = new ArrayList<SlotRec>();

		    if( mySlots.size()==0 )
		    {
		       // No slots: the recording ends where it started.
		    	timestampEnd  = timestampStart;
		        gmtOffsetEnd  = gmtOffsetStart;
		    }
		    else
		    {
		       // Adjust end timestamp/date to be 1 second later than last slot
		       // start.
		       SlotRec slotLast = mySlots.get(mySlots.size()-1);
		       timestampEnd     = slotLast.getTimestamp() + 1;
		       gmtOffsetEnd     = slotLast.utOffset();
		    }

		    // Trim back against the hard 12 hour max bound
		    if( (timestampEnd-timestampStart)>(12*3600) )
		       timestampEnd = timestampStart + 12*3600;

		    // Seconds from start to the capped end; 0 when there are no slots, 43200 at most.
		    duration = (int)((timestampEnd - timestampStart));

		    // Sum the stats from the slots
		    distanceM   = 0;
		    activeTimeS = 0;
		    steps       = 0;

		    for( SlotRec slot : mySlots )
		    {
		        distanceM   += slot.distanceM();
		        activeTimeS += slot.activeTime();
		        steps       += slot.steps();
		    }
		}
		else
		{
            // The recording wasn't in progress.
		    Log.w("BKC DEBUG", "Got forceCloseSelf on a recording that wasn't in progress!  State = "+getState()+", this = "+this);

		}
	}

	/**
	 * The base close handles the timing. Only when it succeeds are the caller's stats and calState
	 * stored, the auto-stop flag set if asked, and the slots rescaled. Returns false if either the
	 * base close or the slot rescale fails.
	 */
	public boolean close( ActivityStoreInternal asi, long epochTime, int gmtOffset,
	               double distanceM, int activeTimeS, int steps, boolean autoStopped,
	               RecordingCalState calState )
	{
		boolean result = close( asi, epochTime, gmtOffset );
		if( result )
		{
			if( autoStopped )
				this.setGenAutoStopped();

			this.distanceM   =  distanceM;
			this.activeTimeS = activeTimeS;
			this.steps       = steps;
			this.calState    = calState;

			// Attempt to fixup non-consistent slots to stats first.
			result = fixup_slots_to_match_closing_stats();
		}
		return result;
	}

	/**
	 * Resets the timed stats, calibration flags and state, and empties the histogram cache so the
	 * next getHistogram reads from the database again.
	 */
	@Override
	public void clear() 
	{
		super.clear();

		distanceM           = 0;
		activeTimeS         = 0;
		steps               = 0;
		kcals               = 0;
		canUseToCalibrate   = false;
		useToCalibrate      = false;
		calibratedDistanceM = 0;
		calState            = RecordingCalState.UNDEFINED;
		histogram.clear();
	}

	/**
	 * Saves a histogram entry for this recording and adds it to the loaded histogram.
	 */
	public boolean addAndSaveHistogramEntryOn( HistogramEntry hist, ActivityStoreInternal asi )
	{
		// The entry is tied to this recording's dbid before the upsert. While the cache is still
		// empty it is left empty, so a later getHistogram loads every stored row, including this
		// one, instead of finding only this one entry cached.
		hist.recordingId = dbid();
		boolean inserted = asi.recordingStore().upsertHistogram(hist) > 0;

		if( inserted && histogram.size()>0 )
			histogram.add(hist);

		return inserted;
	}


	/**
	 * @return	boolean indicates success.
	 */
	@Override
	public boolean snapshot()
	{
		// Only an open recording is updated, and true is returned in every case. The end comes
		// from the last slot plus one second, or from the current epoch seconds with the start
		// offset when there are no slots. It is then forced to at least one second and at most 12
		// hours after the start. Example: start 5000 with no slots and a clock reading of 4999
		// gives end 5001 and duration 1.
		if(inProgress())    // If open
		{
			SlotCursor slc = slots();
			
			if(      slc!=null 
			      && slc.moveToLast() )
			{
				Slot slot = slc.slot();

				// Adjust end timestamp/date to be 1 second later than last slot
				// start.
				timestampEnd = slot.getTimestamp() + 1;
				gmtOffsetEnd = slot.utOffset();
				
				// Stats are replaced only when the slot totals are valid; kcals here adds active
				// and resting kilocalories.
				SlotTotals slotTotals = slc.totals();

				if( slotTotals!=null && slotTotals.ok() )
				{
					distanceM   = slotTotals.totalDistanceM;
					activeTimeS = (int)slotTotals.totalActiveTime;
					steps       = slotTotals.totalSteps;
					kcals       = slotTotals.totalKiloCalories + slotTotals.totalKiloCaloriesRMR;
				}
			}
			else
			{
				timestampEnd = System.currentTimeMillis()/1000;
				gmtOffsetEnd = gmtOffsetStart;
			}

			if( slc!=null )
				slc.close();

			// Shift the end up 1 second if need be.
			if( timestampEnd<=timestampStart )
			    timestampEnd = timestampStart + 1;

			// Trim back against the hard 12 hour max bound
			if( (timestampEnd-timestampStart)>(12*3600) )
			   timestampEnd = timestampStart + 12*3600;

			// Band-local end is the epoch end shifted by the end GMT offset, taken after both
			// bounds are applied.
			bandLocalTimestampEnd = timestampEnd + gmtOffsetEnd;

			duration = (int)((timestampEnd - timestampStart));
		}

		return true;
	}


	@Override
	String getDerivedTableName()
	{ return "TRecordingTimed"; }

	/**
	 * Writes the raw TRecordingTimed column names, not the "_R" aliases, with booleans stored as 1
	 * or 0 and calState stored as its integer value.
	 */
	@Override
	ContentValues getDerivedContentValues()
	{
		ContentValues cv = new ContentValues();
		
		cv.put( "nDistanceM",           distanceM           );
		cv.put( "nSteps",               steps               );
		cv.put( "nKiloCalories",        kcals               );
		cv.put( "nActiveTimeS",         activeTimeS         );
		cv.put( "bCanUseToCalibrate",   canUseToCalibrate?1:0 );
		cv.put( "bCalibrationPending",  useToCalibrate?1:0    );
		cv.put( "nCalibratedDistanceM", calibratedDistanceM );
		cv.put( "eCalState",            calState.value()    );
			
		return cv;
	}


	/**
	 * Slots are deleted first because their ids are found through this recording's
	 * TSlotActivityDetail rows. Deleting those detail rows first would leave the subquery empty
	 * and the slots in place. Always reports true.
	 */
	@Override
	boolean dbReleaseRecordingSlots(ActivityDatabase db)
	{
		String[] whereArgs = { String.valueOf(dbid()) };
		db.delete( "TSlot", "_id IN (SELECT _slotId FROM TSlotActivityDetail WHERE _recordingId=?)", whereArgs );
		db.delete( "TSlotActivityDetail", "_recordingId=?", whereArgs );
		db.delete( "TRecordingHistogram", "_recordingId=?", whereArgs );
		return true;
	}

    /**
     * Built by static_initializer from the base Recording lists and null until it runs, so
     * db_columns, db_join_map and db_aggregates return null before that.
     */
    private static ArrayList<String>       s_cols;
    private static HashMap<String,String>  s_join;
    private static ArrayList<String>       s_aggregates;

    // Joined table field names
    final static String c_distance_r_name              = "nDistanceM_R";
    final static String c_steps_r_name                 = "nSteps_R";
    final static String c_kcal_r_name                  = "nKiloCalories_R";
    final static String c_active_time_r_name           = "nActiveTimeS_R";
    final static String c_can_cal_r_name               = "bCanUseToCalibrate_R";
    final static String c_cal_pending_r_name           = "bCalibrationPending_R";
    final static String c_custom_dist_r_name           = "nCalibratedDistanceM_R";
    final static String c_cal_state_r_name             = "eCalState_R";

    // Aggregate field names
    final static String c_distance_for_total_name      = "tdm_R";
    final static String c_distance_max_for_total_name  = "tdm_max_R";
    final static String c_steps_for_total_name         = "tsteps_R";
    final static String c_kcal_for_total_name          = "tkcal_R";
    final static String c_active_time_for_total_name   = "tatime_R";

    static ArrayList<String> db_columns() { return s_cols; }
	static HashMap<String,String> db_join_map() { return s_join; }
	static ArrayList<String> db_aggregates() { return s_aggregates; }

    // These are the raw names for use when doing custom queries
	protected final static String c_distance_name       = "nDistanceM";
	protected final static String c_active_time_name    = "nActiveTimeS";
	protected final static String c_steps_name          = "nSteps";
	protected final static String c_kcals_name          = "nKiloCalories";
	protected final static String c_user_can_cal_name  = "bCanUseToCalibrate";
	protected final static String c_user_cal_pnd_name  = "bCalibrationPending";
	protected final static String c_dist_custom_cal    = "nCalibratedDistanceM";
	protected final static String c_cal_state_name     = "eCalState";
	
	/**
	 * Appends separate terms to the caller's where list: flags bit 0x8 adds the pending term and
	 * bit 0x10 the usable term, so with both bits set both are added. Other bits are not looked at
	 * here, and where must be non-null.
	 */
	static void db_where_for_flags( ArrayList<String> where, RecordingFetchFlags flags )
	{
		if( !(where!=null) )
			throw new AssertionError();

		// Only recordings pending calibration
		if( (flags.flags&8)!=0 )
			where.add(  c_user_cal_pnd_name+"=1" );
		
		// Only recordings usable for calibration
		if( (flags.flags&0x10)!=0 )
			where.add( c_user_can_cal_name+"=1" );
	}

	/**
	 * Reads the aggregate aliases added in static_initializer, so c must be positioned on a row of
	 * a query that selected db_aggregates(). SQLite's total() yields 0.0 rather than NULL over no
	 * rows, so the sums read as zero for an empty set. count and set are not touched.
	 */
	static void collect_totals( Cursor c, RecordingTotals totals, RecordingQuery query )
	{
		if( !(totals!=null) )
			throw new AssertionError();

		totals.totalDistanceM    = c.getDouble(c.getColumnIndex(c_distance_for_total_name));
		totals.longestDistanceM  = c.getDouble(c.getColumnIndex(c_distance_max_for_total_name));
		totals.totalSteps        = c.getInt(c.getColumnIndex(c_steps_for_total_name));
		totals.totalKiloCalories = c.getDouble(c.getColumnIndex(c_kcal_for_total_name));
		totals.totalActiveTime   = c.getDouble(c.getColumnIndex(c_active_time_for_total_name));
	}

	/**************************************************************************************
	 * Static initializer
	 */
	static void static_initializer()
	{
	     // Each list clones the base Recording list and then adds entries for timed recordings
	     // only, so the base lists stay unchanged. The base lists must already be non-null.
	     s_cols = (ArrayList<String>)Recording.db_columns().clone();
	     
	     s_cols.add("TRecordingTimed."+RecordingTimed.c_distance_name        +" AS "+c_distance_r_name         );
	     s_cols.add("TRecordingTimed."+RecordingTimed.c_steps_name           +" AS "+c_steps_r_name            );
	     s_cols.add("TRecordingTimed."+RecordingTimed.c_kcals_name           +" AS "+c_kcal_r_name             );
	     s_cols.add("TRecordingTimed."+RecordingTimed.c_active_time_name     +" AS "+c_active_time_r_name      );
	     s_cols.add("TRecordingTimed."+RecordingTimed.c_user_can_cal_name    +" AS "+c_can_cal_r_name          );
	     s_cols.add("TRecordingTimed."+RecordingTimed.c_user_cal_pnd_name    +" AS "+c_cal_pending_r_name      );
	     s_cols.add("TRecordingTimed."+RecordingTimed.c_dist_custom_cal      +" AS "+c_custom_dist_r_name     );
	     s_cols.add("TRecordingTimed."+RecordingTimed.c_cal_state_name       +" AS "+c_cal_state_r_name        );

	     s_join = (HashMap<String, String>)Recording.db_join_map().clone();
	     // Joins each recording row to its TRecordingTimed row through _recordingId.
	     s_join.put( "TRecordingTimed", "TRecording._id=TRecordingTimed._recordingId" );
	     
	     s_aggregates = (ArrayList<String>)Recording.db_aggregates().clone();
	     
	     // These aggregates refer to the "_R" aliases, so they only work in a query that also
	     // selects the aliased columns above.
	     s_aggregates.add("total("+c_distance_r_name+") AS "+c_distance_for_total_name        );
	     s_aggregates.add("max("  +c_distance_r_name+") AS "+c_distance_max_for_total_name    );
	     s_aggregates.add("total("+c_steps_r_name+") AS "+c_steps_for_total_name              );
	     s_aggregates.add("total("+c_kcal_r_name+") AS "+c_kcal_for_total_name                );
	     s_aggregates.add("total("+c_active_time_r_name+") AS "+c_active_time_for_total_name  );
	}


	/**
	 * Copies base state and then every timed field. The histogram list is cloned so the two
	 * objects don't share one list, though ArrayList.clone is shallow and the entries themselves
	 * are shared.
	 */
	private void assign( RecordingTimed rhs )
	{
		super.assign( rhs );

		distanceM           = rhs.distanceM;
		activeTimeS         = rhs.activeTimeS;
		steps               = rhs.steps;
		kcals               = rhs.kcals;
        canUseToCalibrate   = rhs.canUseToCalibrate;
	    useToCalibrate      = rhs.useToCalibrate;
	    calibratedDistanceM = rhs.calibratedDistanceM;
	    calState            = rhs.calState;
	    histogram           = (ArrayList<HistogramEntry>)rhs.histogram.clone();
	}


	/**
	 * Scales the distance and calories of the slots so they match the closing stats.
	 */
	private boolean fixup_slots_to_match_closing_stats()
	{
		// Uses the singleton store rather than one passed in. Returns true when there are no
		// slots, the totals are invalid or nothing differs, and false only when a slot upsert
		// fails.
		ActivityStoreInternal asi = ActivityStoreInternal.getInstance();
		boolean bRet = true;
	
	    SlotCursor cursor = slots(asi);
	    
	    if( cursor!=null && cursor.size()>0 )
	    {
	       SlotTotals t = cursor.totals();
	       
	       if( t!=null && t.ok() )
	       {
	          // If they don't match
	          if(    distanceM!=t.totalDistanceM 
	              || kcals!=t.totalKiloCalories    )
	          {
	             // then attempt to adjust the slot values to match the totals.
	             double fDistanceDifferential = distanceM    - t.totalDistanceM;
	             double fCalorieDifferential  = kcals        - t.totalKiloCalories;

	             // Each scale factor is the target divided by the current slot total, or 1 when
	             // that total is zero. Example: distanceM 1200 against a slot total of 1000 gives
	             // 1 + 200/1000 = 1.2, so a 100 m slot becomes 120 m.
	             double fDiffForDistTotal = t.totalDistanceM!=0    ? 1 + (fDistanceDifferential / t.totalDistanceM)     : 1;
	             double fDiffForCalTotal  = t.totalKiloCalories!=0 ? 1 + (fCalorieDifferential  / t.totalKiloCalories ) : 1;
	             
	             SlotStore ss = asi.slotStore();

	             // All slot rewrites share one transaction. It is marked successful only if every
	             // upsert returned a positive result, and the loop stops at the first failure.
	             asi.beginTransaction();

	             for( boolean hasRow = cursor.moveToFirst();
	                  hasRow && bRet;
	                  hasRow = cursor.moveToNext()           )
	             {
						  SlotRec slot = cursor.slotRec();
	                
	                if( !(slot!=null && slot.ok()) )
	                   throw new AssertionError();

	                // Slots with zero steps keep their distance and kilocalories, so only slots
	                // that have steps take the scaling.
	                if( slot.steps()!=0 )
	                {
	                	slot.setDistanceM( slot.distanceM() * fDiffForDistTotal );
	                	slot.setKcals( slot.kcals() * fDiffForCalTotal );
	                	bRet = ss.upsertSlot(slot)>0;
	                }
	             }
	             
	             if( bRet )
	            	 asi.setTransactionSuccessful();
	             
	             asi.endTransaction();
	          }
	       }
	    }
	    
	    if( cursor!=null )
	    	cursor.close();

	    return bRet;
	}


	
}
