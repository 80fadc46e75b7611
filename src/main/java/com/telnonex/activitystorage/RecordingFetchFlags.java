/*
 * Bit flags that select which recordings a fetch returns. Each constant is a distinct bit, and
 * flags hold them combined with bitwise OR; the no-argument constructor leaves flags at 0.
 */
package com.telnonex.activitystorage;

public class RecordingFetchFlags {
	
	public static final int REDUNDANT_YES = 1 << 0;
    public static final int REDUNDANT_NO = 1 << 1;
    public static final int DELETED_NO = 1 << 2;
    public static final int CAL_PEND = 1 << 3;
    public static final int CAN_CAL = 1 << 4;
    public static final int HIDDEN_YES = 1 << 5;
    public static final int HIDDEN_NO = 1 << 6;
    public static final int DELETE_NOTE_PEND = 1 << 7;
    
    /**
     * Fetches only non-redundant, non-deleted, non-hidden recordings: 2 | 4 | 64 = 70.
     */
    private static final int DEFAULT_FETCH_INT = REDUNDANT_NO | DELETED_NO | HIDDEN_NO;
    
    public static final RecordingFetchFlags DEFAULT_FETCH = new RecordingFetchFlags(DEFAULT_FETCH_INT);
    
    public int flags;
    
    public RecordingFetchFlags() {
    	
    }
    
    public RecordingFetchFlags(int flags) {
    	this.flags = flags;
    }
}

// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:
