/*
 * Nap recordings reuse the sleep recording's columns and joins but add no aggregates,
 * where-clauses or totals of their own. static_initializer() must run after RecordingSleep's lists
 * exist; until it runs, db_columns(), db_join_map() and db_aggregates() return null.
 */
package com.telnonex.activitystorage;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class RecordingNap extends RecordingSleep {
    
    public RecordingNap() {
    	setType(RecordingType.NAP);
    }

    public RecordingNap(RecordingNap rhs) {
    	
        assign(rhs);
        
    }
    
    public RecordingNap(Cursor cursor) {
        super(cursor);
        // The type is set after the sleep constructor has read the row, so the object reports NAP.
        setType(RecordingType.NAP);
    }

    static ArrayList<String> db_columns() { return s_cols; }
    static HashMap<String, String> db_join_map() { return s_join; }
    static ArrayList<String> db_aggregates() { return s_aggregates; }
    
    static void db_where_for_flags(ArrayList<String> vecWhere, RecordingFetchFlags fetchFlags) {
    }
    
    static void collect_totals(Cursor cursor, RecordingTotals outTotals, RecordingQuery query) {
    }
    
    static void static_initializer() {
        
        // These are shallow clones: Nap gets its own list and map that it can change, and shares
        // only the string entries.
        s_cols = (ArrayList<String>) RecordingSleep.db_columns().clone();
        s_join = (HashMap<String, String>) RecordingSleep.db_join_map().clone();
        s_aggregates = new ArrayList<String>();
        
    }
    
    private static ArrayList<String> s_cols;
    private static HashMap<String, String> s_join;
    private static ArrayList<String> s_aggregates;
}

// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:
