/*
 * Plain holder for one heart-rate reading with its database id, offset and timestamp.
 */
package com.telnonex.activeband;

public class ABHeartRate {
    public long dbid;
    public int offset;
    public int timestamp;
    public int value;
}
