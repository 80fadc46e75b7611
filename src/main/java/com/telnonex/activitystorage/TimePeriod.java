/*
 * Mutable pair of times. assign copies another period's bounds into this one, and toString prints
 * them as [start, end].
 */
package com.telnonex.activitystorage;

/**
 * A span of time in GMT epoch seconds; the end is inclusive.
 */
public class TimePeriod {
    public long start;
    public long end;

    public TimePeriod(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public void assign(TimePeriod rhs) {
        start = rhs.start;
        end = rhs.end;
    }

    @Override
    public String toString() {
        return "[" + start + ", " + end + "]";
    }
}
