package com.telnonex.activitystorage;

/**
 * Shared date and time fields for a daily or nightly summary record.
 */
public class DailyNightlyHeader {

	public long id;								// id of database summary record

	public long userId;
	public int scoreRoomVersion;
	public long dayStartGmtSecs;				// start of day in seconds since January 1, 1970 UTC
	public int offsetFromGmtSecsStart;			// time in seconds that this date deviates from UTC
	public long dayEndGmtSecs;					// end of day in seconds since January 1, 1970 UTC
	public int offsetFromGmtSecsEnd;			// time in seconds that this date deviates from UTC

	public byte seconds;
	public byte minute;
	public byte hour;

	public byte day;
	public byte month;
	public short year;

	public byte DOW;			// day of week
	

	/**
	 * Zeroes every field so the header can be reused for another record.
	 */
	public void reset() {
		id = 0;
        userId = 0;
        scoreRoomVersion = 0;
        dayStartGmtSecs = 0;
        offsetFromGmtSecsStart = 0;
        dayEndGmtSecs = 0;
        offsetFromGmtSecsEnd = 0;
        seconds = minute = hour = 0;
        day = month = 0; year = 0;
        DOW = 0;
	}
}
