/*
 * Stores preferred time zone ids as a list, converting to and from a comma-separated string.
 * asTZInfoVector resolves each id through the TUserPreferredTimeZone table into a TimeZoneInfo.
 * Order and duplicates are kept as added.
 */
package com.telnonex.activitystorage;

import android.util.Log;

import com.telnonex.types.FPError;
import com.telnonex.types.FPException;

import java.util.ArrayList;

public class PreferredTimeZoneIdList
{
	private ArrayList<Long> vec;		
	
	// c'tors, etc
	public PreferredTimeZoneIdList() {vec = new ArrayList<Long>();}
	public PreferredTimeZoneIdList(PreferredTimeZoneIdList rhs) {vec = new ArrayList<Long>(); vec.addAll(rhs.vec);}
	/**
	 * Skips empty elements and drops, with a log line, any element that is not a long. For
	 * example, "3,,x,5" yields [3, 5].
	 */
	public PreferredTimeZoneIdList(String strIdList) {
		vec = new ArrayList<Long>();
		String[] elements = strIdList.split(",");
		for (String s : elements) {
			if (s.equals("")) continue;
			
			try {
				long id = Long.parseLong( s );
				vec.add( id );
			} catch (NumberFormatException e) {
				Log.e("PreferredTimeZoneIdList", "Error parsing string: \"" + s + "\"", e);
			}
		}
	}

	public boolean has(long id)
	{
		return vec.contains(id);
	}

	/**
	 * Writes the ids joined by commas, then trims the trailing comma. An empty list gives "",
	 * which the String constructor turns back into an empty list.
	 */
	@Override public String toString() {
		StringBuilder sb = new StringBuilder();
		for (long id : vec) {
			sb.append(id);
			sb.append(',');
		}
		if (sb.length() > 0) {
			sb.setLength(sb.length()-1);
		}
		return sb.toString();
	}
	
	/**
	 * Stops at the first id whose name or offset data is invalid. The exception is caught and
	 * logged, so the vector holds only the zones converted before that id, and the caller cannot
	 * tell the result was cut short.
	 */
	public TZInfoVector asTZInfoVector() {
		TZInfoVector ret = new TZInfoVector();
		try {
			String nameIana;
			TimeZoneInfo TZI;
			ActivityStoreInternal asi = ActivityStoreInternal.getInstance();
			String[] whereArgs = new String[1];
			for (long id : vec) {
				whereArgs[0] = String.valueOf(id);
				nameIana = asi.db.stringForQuery("TUserPreferredTimeZone", "szNameIana", "_id=?", whereArgs);
				TZI = TimeZoneInfo.timezoneInfoForIanaName(nameIana);
				if (!TZI.validName()) throw new FPException(FPError.PARSE_ERROR);
				if (!TZI.validOffsetData()) throw new FPException(FPError.SYSTEM_SERVICE_ERROR);
				TZI.setId(id);
				ret.add(TZI);
			}
		} catch (FPException e) {Log.e("BKC DEBUG", "Exception converting id list to tz info:", e);}
		return ret;
	}
	public void clear() {vec.clear();}
	public void copyFrom(PreferredTimeZoneIdList rhs) {vec.clear(); vec.addAll(rhs.vec);}
	public int size() {return vec.size();}
	public void add(long id) {vec.add(id);}
}
