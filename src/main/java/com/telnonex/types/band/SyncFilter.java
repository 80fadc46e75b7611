package com.telnonex.types.band;

/**
 * Sync filter; SIZE is the binary length, 24 = 2 ints plus 4 filter times at 4 bytes each.
 */
public class SyncFilter {


    public static final int     SIZE = 24;
    public static final int MAX_TIME_FILTERS = 4;

    public int      timeFilter;        // describes which of the time range filters are active
    public int      recordFilter;      // describes which sleep records should be synced, if any

    public final int [] filterTimes; // the time filter values, MAX_TIME_FILTERS entries
    {
        filterTimes = new int [MAX_TIME_FILTERS];
    }


    /**
     * Clears every field but keeps the same filterTimes array, which is final.
     */
    public void reset() {
        timeFilter = recordFilter = 0;
		int numTimes = filterTimes.length;
		for (int i = 0; i < numTimes; i++) {
			filterTimes[i] = 0;
		}
    }

}
