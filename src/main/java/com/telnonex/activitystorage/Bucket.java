/*
 * Plain holder that pairs a timestamp and its GMT offset in seconds with a location and a
 * redundancy flag.
 */
package com.telnonex.activitystorage;

public class Bucket
{
	public long timestamp;
	public int offsetFromGmtSecs;
	public ActivityLocation location;
	public boolean redundantForTime;
}
