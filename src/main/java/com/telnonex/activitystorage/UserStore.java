/*
 * Reads and writes user rows and their alarm rows through an ActivityDatabase. getUsers queries
 * the user table for all rows or for one id, and getUserById adds a one-entry cache holding a copy
 * of the last user it read; upsertUser and deleteUser reset that cache. upsertUser runs in a
 * single transaction: it updates or inserts the user row, then uses save_alarms to replace all of
 * that user's alarm rows and their blobs, then marks the user as modified for export. save_alarms
 * and insert_alarm_blob must run inside an already open transaction.
 */
package com.telnonex.activitystorage;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.telnonex.types.FPError;
import com.telnonex.types.FPException;

public class UserStore {
    private final static String kMe = "UserStore";

    private final ActivityDatabase db;

    public UserStore(ActivityDatabase db) {
        this.db = db;
    }

    public UserCursor getUsers() {
        return getUsers(0);
    }

    /**
     * An id of 0 means no filter, so the cursor covers every user. If the query yields a null
     * cursor, the error is logged and null is returned.
     */
    public UserCursor getUsers(final long id) {
        UserCursor retval = null;
        Cursor my_cursor = null;
        if (id != 0) {
            String whereArgs[] = {String.valueOf(id)};
            my_cursor = db.query(User.getTableName(), User.db_select_string(), User.getWhereString(), whereArgs);
        } else {
            my_cursor = db.query(User.getTableName(), User.db_select_string(), null, null);
        }
        if (my_cursor == null) {
            Log.e(kMe, "getUsers got null cursor!");
        } else {
            retval = new UserCursor(my_cursor);
        }
        return retval;
    }

    private User cachedUser;

    /**
     * Returns null for id 0 or when no row matches. Callers always get a copy, so changing the
     * returned User does not change the cached one.
     */
    public User getUserById(long id) {
        if (id == 0) {
            return null;
        }
        User ret = null;
        if (cachedUser != null && cachedUser.id() == id) {
            ret = new User(cachedUser);
        } else {
            UserCursor c = getUsers(id);
            try {
                if (c.moveToFirst()) {
                    ret = c.user();
                    cachedUser = new User(ret);
                }
            } finally {
                c.close();
            }
        }
        return ret;
    }

    /**
     * Returns 0 when the alarm has no user data, and that 0 is stored as the alarm's blob id.
     * Passing 0 to upsertBlob makes it insert a new blob rather than update one.
     */
    private long insert_alarm_blob(SmartAlarm sa) {
        if (!db.inTransaction()) {
            throw new AssertionError();
        }
        long ret = 0;
        if (sa.userData != null && sa.userData.length != 0) {
            ret = Util.upsertBlob(db, 0, sa.userData);
        }
        return ret;
    }

    /**
     * Replaces the alarms instead of merging them: old blobs and alarm rows are deleted, and then
     * every alarm is inserted again. The blob delete must come first, because its subquery finds
     * blob ids through the TAlarm rows that the next statement removes.
     */
    private void save_alarms(long userId, User user) throws FPException {
        if (!db.inTransaction()) {
            throw new AssertionError();
        }
        SmartAlarmList saList = new SmartAlarmList(user.alarms());
        saList.partitionByDbId();

        String args[] = {String.valueOf(user.id())};

        db.execSQL("DELETE FROM TBlob WHERE _id IN (SELECT _blobId FROM TAlarm WHERE _userId=?)", new Object[]{new Long(userId)});

        db.delete("TAlarm", "_userId=?", new String[]{String.valueOf(userId)});

        for (int i = 0; i < saList.size(); ++i) {
            SmartAlarm sa = saList.get(i);

            // An enabled alarm with no days in its mask is saved as disabled.
            if (sa.enabled && sa.dayMask == 0) {
                sa.enabled = false;
            }

            long blob_id = insert_alarm_blob(sa);
            boolean ok = true;
            // A blob id of 0 is only an error when there was data to store. An alarm with no data
            // expects 0.
            if (blob_id <= 0 && sa.userData != null && sa.userData.length != 0) {
                ok = false;
            }
            if (!ok) {
                throw new FPException(FPError.DB_ERROR);
            }
            ContentValues cv = new ContentValues();
            // A known id is written back so the alarm keeps its id across the delete and reinsert.
            // With id 0, the database assigns a new id.
            if (sa.id != 0) {
                cv.put("_id", sa.id);
            }
            cv.put("_userId", userId);
            cv.put("_blobId", blob_id);
            cv.put("eAlarmType", sa.type);
            cv.put("bIsEnabled", sa.enabled ? 1 : 0);
            cv.put("bInUse", sa.inUse ? 1 : 0);
            cv.put("nAlarmStopTimeMins", sa.stopTimeMins);
            cv.put("nAlarmDayMask", sa.dayMask);
            // Alarm types: 1 = window, 2 = duration, 3 = cycles
            if (sa.type == 1) {
                cv.put("win_nWindowMins", sa.win.windowMins);
            } else if (sa.type == 2) {
                cv.put("dur_nDurationMins", sa.dur.sleepDurationMins);
            } else if (sa.type == 3) {
                cv.put("cyc_nCycles", sa.cyc.cycles);
                cv.put("cyc_nDurationMins", sa.cyc.durationMins);
            } else {
                // AssertionError is not an FPException, so upsertUser does not catch it and never
                // marks its transaction successful.
                throw new AssertionError("Bad alarm type");
            }
            // The new row id is stored on the alarm itself.
            sa.id = db.insert("TAlarm", cv);
            ok = true;
            if (sa.id <= 0) {
                ok = false;
            }
            if (!ok) {
                throw new FPException(FPError.DB_ERROR);
            }
        }
    }

    /**
     * Returns the user's row id, or 0 for a null user or when saving fails. Whether the row exists
     * is checked by querying _id with the user's where arguments, which decides between update and
     * insert. On FPException the error is logged and setTransactionSuccessful is never reached.
     */
    public long upsertUser(User u) {
        long ret = 0;
        cachedUser = null;
        if (u != null) {
            try {
                boolean insert = false;
                db.beginTransaction();
                ret = db.intForQuery(User.getTableName(), "_id", User.getWhereString(), u.getWhereArgs());
                if (ret != 0) {
                    db.update(User.getTableName(), u.getContentValues(), User.getWhereString(), u.getWhereArgs());
                } else {
                    insert = true;
                    ret = db.insert(User.getTableName(), u.getContentValues());
                }
                save_alarms(ret, u);
                DUExport.noteModifiedUser(ret);
                db.setTransactionSuccessful();
                // The id is set on the User only after success is marked, so a failed insert
                // leaves the object's id unchanged.
                if (insert) {
                    u.setId(ret);
                }
            } catch (FPException ex) {
                Log.e(kMe, "Exception in upsertUser():", ex);
                ret = 0;
            } finally {
                db.endTransaction();
            }
        }
        return ret;
    }

    /**
     * Returns true only if at least one row was deleted. Only then is the User cleared and the
     * transaction marked successful.
     */
    public boolean deleteUser(User u) {
        boolean ret = false;
        cachedUser = null;
        if (u != null) {
            try {
                db.beginTransaction();
                int my_i = db.delete(User.getTableName(), User.getWhereString(), u.getWhereArgs());
                if (my_i > 0) {
                    Log.i(kMe, "User " + u.id() + " deleted");
                    u.clear();
                    db.setTransactionSuccessful();
                    ret = true;
                }
            } finally {
                db.endTransaction();
            }
        }
        return ret;
    }

    /**
     * The default user is always id 1.
     */
    public long defaultUserId() {
        final long DEFAULT_USER_ID = 1;
        return DEFAULT_USER_ID;
    }

    public User defaultUser() {
        return getUserById(defaultUserId());
    }

}
