/*
 * Plain holder for one weight reading in kilograms with its timestamp, offset and database id.
 */
package com.telnonex.activeband;

public class ABWeight {
    public double weightKg;
    public int timestamp;
    public int offset;
    public long dbid;
}
