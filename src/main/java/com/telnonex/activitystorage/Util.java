/*
 * Static helpers for ActivityDatabase. They store a location only when no row already matches it
 * exactly on all four fields. They also find the smallest unused positive number in a column, and
 * insert, update, delete and read rows in TBlob. Two blob helpers get the database from the
 * ActivityStoreInternal singleton, and the last helper joins list items into a delimited string.
 */
package com.telnonex.activitystorage;

import android.content.ContentValues;

import java.util.ArrayList;

class Util {

    /**
     * Matches on exact latitude, longitude, altitude and timestamp. upsertLocation treats a result
     * of 0 as no match.
     */
    private static long dbidForLocation(ActivityDatabase db, ActivityLocation loc) {
        String where = "nLat=? AND nLon=? AND nAlt=? AND tTimestamp=?";
        String args[] = {
                String.valueOf(loc.latitude),
                String.valueOf(loc.longitude),
                String.valueOf(loc.altitudeM),
                String.valueOf(loc.timestamp)
        };
        long id = db.longForQuery("TLocation", new String[]{"_id"}, where, args);
        return id;
    }

    public static long upsertLocation(ActivityDatabase db, ActivityLocation loc) {
        // A null location is stored with the values of a default-constructed ActivityLocation.
        if (loc == null) loc = new ActivityLocation();
        long locId = dbidForLocation(db, loc);
        if (locId == 0) {
            ContentValues cv = new ContentValues();
            cv.put("nLat", loc.latitude);
            cv.put("nLon", loc.longitude);
            cv.put("nAlt", loc.altitudeM);
            cv.put("tTimestamp", loc.timestamp);
            locId = db.insert("TLocation", null, cv);
        }
        return locId;
    }

    /**
     * Returns the smallest positive integer not yet present in the column. Example: with values 1,
     * 2 and 4, the first query branch gives 3 and 5 and the second gives nothing because 1 exists,
     * so the result is 3. With values 2 and 3 the result is 1, and with no values it is also 1.
     * The table and column names are pasted into the SQL, so they must be plain identifiers.
     */
    public static int nextAutoNameNumber(ActivityDatabase db, String table, String column) {
        int ret = 0;
        db.beginTransaction();
        try {
            // Drops any leftover temp table first so that the CREATE cannot fail.
            db.execSQL("DROP TABLE IF EXISTS temp.foo");
            db.execSQL("CREATE TEMP TABLE foo (n INTEGER)");
            db.execSQL("INSERT INTO foo SELECT " + column + " FROM " + table + " WHERE " + column + " IS NOT NULL");
            ret = db.intForQuery("SELECT x.n+1 AS n FROM foo as x WHERE NOT EXISTS ( SELECT 1 FROM foo AS xx WHERE xx.n = x.n+1 ) UNION SELECT 1 AS n WHERE NOT EXISTS (SELECT 1 FROM foo AS xxx WHERE xxx.n=1) ORDER BY 1 LIMIT 1");
            db.execSQL("DROP TABLE IF EXISTS temp.foo");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return ret;
    }

    /**
     * Insert if blobId is 0, otherwise update.
     */
    public static long upsertBlob(ActivityDatabase db, long blobId, byte[] blob) {
        // With blobId 0 and null or empty data, nothing is written and 0 is returned.
        if (blobId != 0) {
            ContentValues cv = new ContentValues();
            cv.put("blob", blob);
            db.update("TBlob", cv, "_id=?", new String[]{String.valueOf(blobId)});
        } else if (blob != null && blob.length != 0) {
            ContentValues cv = new ContentValues();
            cv.put("blob", blob);
            blobId = db.insert("TBlob", null, cv);
            if (blobId == 0) {
                throw new AssertionError();
            }
        }
        return blobId;
    }

    public static boolean deleteBlob(long blobId) {
        ActivityStoreInternal asi = ActivityStoreInternal.getInstance();
        return deleteBlob(asi.db(), blobId);
    }

    public static boolean deleteBlob(ActivityDatabase db, long blobId) {
        int deleteCount = db.delete("TBlob", "_id=?", new String[]{String.valueOf(blobId)});
        // True only when exactly one row was removed.
        return deleteCount == 1;
    }

    public static byte[] readBlob(long id) {
        ActivityStoreInternal asi = ActivityStoreInternal.getInstance();
        byte[] blob = asi.db().blobForQuery("TBlob", new String[]{"blob"}, "_id=?", new String[]{String.valueOf(id)});
        return blob;
    }

    /**
     * Skips items whose text is empty and puts the delimiter only between kept items, followed by
     * a newline if requested. Example: items "a", "" and "b" with delimiter "," and newline false
     * give "a,b".
     */
    public static String toStringWithDelim(ArrayList l, Object delim, boolean newline) {
        StringBuilder sb = new StringBuilder();
        for (Object o : l) {
            String s = o.toString();
            if (s.length() > 0) {
                if (sb.length() > 0) {
                    sb.append(delim);
                    if (newline) {
                        sb.append("\n");
                    }
                }
                sb.append(s);
            }
        }
        return sb.toString();
    }

}
