package com.telnonex.activitystorage;

/**
 * Convenience class for sync functions that appear to do about the same
 * thing going in and out.
 *
 */
public class SyncTimeRange {

    public SyncTimeRange() {
        reset();
    }

    /** The time period covered by a sync. */
    public final TimePeriod r = new TimePeriod(0L, 0L);

    /** GMT offset of the oldest record. Units:seconds. */
    public int gmtOffsetOldest;

    /** GMT offset of the newest record. Units:seconds. */
    public int gmtOffsetNewest;

    /** The time the host thinks it is when it successfully synched with a band. */
    public long lastSync;

    /** The difference between gmt and local that the host had at the last sync. */
    public int hostGmtOffsetLastSync;

    /**
     * Zeroes every field, which is the state isSet() treats as unset.
     */
    public void reset()  {
        r.start = r.end = 0;
        gmtOffsetOldest = 0;
        gmtOffsetNewest = 0;
        lastSync = 0;
        hostGmtOffsetLastSync = 0;
    }

    public void clear() {
        reset();
    }

    /**
     * A range counts as set only by a nonzero start, so a range starting exactly at epoch zero
     * reads as unset.
     */
    public boolean isSet() {
        return r.start != 0;
    }

    public boolean isNotSet() {
        return r.start == 0;
    }

    /**
     * Copies field by field into this object's own TimePeriod, since r is final and cannot be
     * replaced.
     */
    public void assign(SyncTimeRange rhs) {
        r.assign(rhs.r);
        gmtOffsetOldest = rhs.gmtOffsetOldest;
        gmtOffsetNewest = rhs.gmtOffsetNewest;
        lastSync = rhs.lastSync;
        hostGmtOffsetLastSync = rhs.hostGmtOffsetLastSync;
    }

}
