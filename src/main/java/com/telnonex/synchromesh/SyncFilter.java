/*
 * Holds the sync filter fields: a time filter, a record filter and four filter times. reset zeroes
 * all of them so the object can be reused.
 */
package com.telnonex.synchromesh;

public class SyncFilter
{
    public static final int SIZE        = 24;  // sizeof(FPSyncFilter)
    public static final int MAX_TIME_FILTERS = 4;
    
    public int timeFilter;
    public int recordFilter;
    public final int[] filterTimes = new int[MAX_TIME_FILTERS];
    
    public void reset()
    {
        timeFilter = 0;
        recordFilter = 0;
        for(int i=0, c=filterTimes.length; i<c; ++i)
        {
            filterTimes[i] = 0;
        }
    }
}
