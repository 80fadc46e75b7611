/*
 * Query over recordings that also holds which recording types to include and whether it is a range
 * query; the range flag changes how the join clause is written. The copy constructor shares the
 * types list with its source, so clear() or setRecordingTypes(type) on either query changes both.
 */
package com.telnonex.activitystorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RecordingQuery extends Query {

    public RecordingQuery() {
    }
    
    public RecordingQuery(RecordingQuery rhs) {
    	
        assign(rhs);
        
    }
    
    public void setRecordingTypes(ArrayList<RecordingType> all) {
    	// Stores the caller's list itself, so later changes to that list show up here.
    	recordingTypes = all;
    }
    
    public void setRecordingTypes(RecordingType type) {
    	recordingTypes.clear();
    	recordingTypes.add(type);
    }
    
    public ArrayList<RecordingType> recordingTypesRef() { return recordingTypes; }
    
    public void flagRangeQuery() { bRange = true; }
    boolean rangeQuery() { return bRange; }
    
    @Override
    public void clear() {
        
        super.clear();
        
        recordingTypes.clear();
        
        bRange = false;
    }
    
    @Override
    protected String generateJoin() {
        
        StringBuilder sb = new StringBuilder();
        
        // The map is cloned so that removing TRecording below leaves the query's own join map
        // intact.
        HashMap<String, String> mapJoinClone = (HashMap<String, String>)join.clone();
        
        if (mapJoinClone.size() != 0) {
            
            // A range query requires a TRecording join, which is emitted first as an inner join so
            // that only matching rows remain; if it is missing, an AssertionError is thrown.
            if (rangeQuery()) {
                String str = mapJoinClone.get("TRecording");
                if (str == null)
                    throw(new AssertionError());
                
                sb.append("JOIN TRecording ON " + str + " ");
                mapJoinClone.remove("TRecording");
            }
            
            // The remaining tables follow as LEFT JOINs in HashMap order, which is unspecified.
            // For example, TRecording plus one table T gives "JOIN TRecording ON ... LEFT JOIN T
            // ON ... ".
            for (Map.Entry<String, String> entry : mapJoinClone.entrySet()) {
                sb.append("LEFT JOIN " + entry.getKey() + " ON " + entry.getValue() + " ");
            }
            
        }
        
        return sb.toString();
    }
    
    private void assign(RecordingQuery rhs) {
        super.assign(rhs);
        recordingTypes = rhs.recordingTypes;
        bRange = rhs.bRange;
    }

    private ArrayList<RecordingType> recordingTypes;
    private boolean bRange;
}

// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:
