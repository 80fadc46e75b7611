/*
 * Wraps a Cursor over TUser rows and turns the current row into a User, then loads that user's
 * alarms from TAlarm with a second query keyed on the user id.
 */
package com.telnonex.activitystorage;

import android.database.Cursor;
import android.util.Log;

/**
 * Cursor for User records.
 */
public class UserCursor extends BaseCursor {
	private static final String kMe = "UserCursor";
	
	public UserCursor(Cursor c) {
		super(c);
	}
	
	public User user() {
		if( !positionValid() )
			return null;
		User ret = new User(this);
	    
        Cursor c = ActivityStoreInternal.getInstance().db.query("TAlarm LEFT JOIN TBlob on TBlob._id = TAlarm._blobId",
                SmartAlarmCursor.ALARM_COLUMNS_V2,
        		"_userId=?", new String[]{String.valueOf(ret.id())});
	    // Returns null, not a User without alarms, when the alarm query yields no cursor.
	    if( c == null ) {
	    	Log.e(kMe, "UserCursor could not fetch alarms");
	    	return null;
	    }

	    ret.setAlarms(new SmartAlarmList(new SmartAlarmCursor(c)));
	    c.close();
	    
		return ret;
	}

	public User first() {
		return moveToFirst() ? user() : null;
	}
}
