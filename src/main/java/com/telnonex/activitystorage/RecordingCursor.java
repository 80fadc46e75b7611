/*
 * Wraps a database cursor of recording rows and turns the current row into the Recording subclass
 * that matches the row's type, either one row at a time or as a list of every row. It also
 * computes totals for the whole result: it wraps the query's SQL in an aggregate SELECT, runs it,
 * and lets Recording and then each queried type read their columns from the single result row. The
 * totals are cached and are rebuilt only when no cached totals report ok().
 */
package com.telnonex.activitystorage;

import android.database.Cursor;

import java.util.ArrayList;

public class RecordingCursor extends BaseCursor {
    
    public RecordingCursor(Cursor cursor, RecordingQuery query) {
        
        super(cursor);
        totalsCache = new RecordingTotals();
        this.query = query;
        
    }
    
    public RecordingCursor(RecordingCursor rhs) {
        
        super(rhs.cursor);
        // The copy gets its own totals and query, built from the source's, but it is constructed
        // on the same cursor object as the source.
        totalsCache = new RecordingTotals(rhs.totalsCache);
        query = new RecordingQuery(rhs.query);
        
    }
    
    public Recording recording() {
        
    	Recording ret;
        if (!positionValid())
            ret = null;
        else {
            
        	// An unknown type reaches the default branch and throws AssertionError.
        	RecordingType type = Recording.typeAtRow(this);
            switch(type) {
            	case TIMED:
            		ret = new RecordingTimed(this);
            		break;
            	case SLEEP:
            		ret = new RecordingSleep(this);
            		break;
            	case NAP:
            		ret = new RecordingNap(this);
            		break;
            	default: {
            		throw (new AssertionError());
            	}
            }
            
            // A recording that reports ok() but whose snapshot() fails is dropped as null; one
            // that is not ok() is still returned.
            if (ret.ok() && !ret.snapshot())
                ret = null;
            
        }
        return ret;
    }
    
    public Recording first() {
        return moveToFirst() ? recording() : null;
    }
    
    public ArrayList<Recording> vector() {
        ArrayList<Recording> recordings = new ArrayList<Recording>(getCount());
        // The position is saved and restored, so this can be called in the middle of an iteration;
        // entries are null wherever recording() rejects a row.
        int posSave = getPosition();
        boolean more = moveToFirst();
        while (more) {
            recordings.add(recording());
            more = moveToNext();
        }
        moveToPosition(posSave);
        return recordings;
    }
    
    public RecordingTotals totals() {
        
        if (totalsCache == null || !totalsCache.ok()) {
            
            ArrayList<String> vecAgg = new ArrayList<String>();
            // Aggregate columns are appended in type order. For example, types [SLEEP, NAP] give
            // Sleep's aggregates followed by Nap's, which add none; the collectors below read them
            // in the same order.
            for (RecordingType type : query.recordingTypesRef()) {
            	if (type == RecordingType.TIMED) {
	                ArrayList<String> vec = RecordingTimed.db_aggregates();
	                vecAgg.addAll(vec);
            	}
            	else if (type == RecordingType.SLEEP) {
	                ArrayList<String> vec = RecordingSleep.db_aggregates();
	                vecAgg.addAll(vec);
            	}
            	else if (type == RecordingType.NAP) {
	                ArrayList<String> vec = RecordingNap.db_aggregates();
	                vecAgg.addAll(vec);
            	}
            	else {
            		throw (new AssertionError());
            	}
            }
            
            RecordingQuery query = new RecordingQuery(this.query);
            
            String strQuery = query.sql();
            // The query's own SQL becomes a subquery, so the aggregates cover exactly the rows
            // this cursor returns.
            String biggerQuery = "SELECT " + Util.toStringWithDelim(vecAgg, ",", false) + " FROM (" + strQuery + ")";
            
            Cursor cursor = ActivityStoreInternal.getInstance().db().rawQuery(biggerQuery, null);
            // If there is no result row, the previous totalsCache is kept and is not marked set.
            if (cursor != null && cursor.moveToFirst()) {
                totalsCache = new RecordingTotals();
                // Columns shared by all types are collected first, then each queried type adds its
                // own.
                Recording.collect_totals(cursor, totalsCache, query);
                
                for (RecordingType type : query.recordingTypesRef()) {
                	if (type == RecordingType.TIMED) {
                		RecordingTimed.collect_totals(cursor, totalsCache, query);
                	}
                	else if (type == RecordingType.SLEEP) {
                		RecordingSleep.collect_totals(cursor, totalsCache, query);
                	}                	
                	else if (type == RecordingType.NAP) {
                		RecordingNap.collect_totals(cursor, totalsCache, query);
                	}
                	else {
	            		throw (new AssertionError());
                	}
                }
                totalsCache.set = true;
            }
            if (cursor != null)
                cursor.close();
        }
        
        return totalsCache;
    }
    
    public long size() {
        return getCount();
    }
    
    private RecordingTotals totalsCache;
    private final RecordingQuery query;
}

// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:
