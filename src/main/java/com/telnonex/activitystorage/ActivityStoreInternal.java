/*
 * Extends ActivityStore into a process-wide singleton that owns the store opened under one name
 * and reads and writes its calibration, band-local-time, battery, hardware-stat, log, error and
 * hardware-personality rows directly. Callers get it through getInstance, which can also switch
 * back to the default store name, and releaseSingleton clears it. Most methods build ContentValues
 * and issue single statements on the shared db handle, while slot and recording work goes to
 * slotStore() and recordingStore(). Compiled statements are created on demand and released through
 * closeAllCompiledStatements, which also closes those held by the slot and recording stores.
 */
package com.telnonex.activitystorage;

import android.content.ContentValues;
import android.database.Cursor;

import android.util.Pair;
import com.telnonex.types.band.ProductionInfo;

import java.util.ArrayList;
import java.util.List;

public class ActivityStoreInternal extends ActivityStore
{

    static {
        // Runs once when the class is initialized, so the stores named in firstCallAtStartup are
        // prepared before any instance exists.
        firstCallAtStartup();
    }

    /**
     * The single live instance and the name it was opened with; getInstance sets both together and
     * releaseSingleton clears both together.
     */
    private static ActivityStoreInternal theInstance = null;
    private static String theName = null;

    private ActivityStoreInternal(String szEmail)
    {
        super(szEmail);
    }

    /**
     * Creates the instance and runs postInitFixup on the first call. A later call with the same
     * name returns the same object. A different name is accepted only when it is
     * StoreConfig.ACTIVITY_STORE_NAME, which replaces the instance, and any other name throws
     * AssertionError. The method synchronizes on the class, so concurrent first calls build only
     * one instance.
     */
    public synchronized static ActivityStoreInternal getInstance(String szEmail)
    {
        if (null == theInstance)
        {
            theInstance = new ActivityStoreInternal(szEmail);
            theName = szEmail;
            theInstance.postInitFixup();
        }
        else if (false == theName.equals(szEmail))
        {
            if (szEmail.equals(StoreConfig.ACTIVITY_STORE_NAME))
            {
                theInstance = new ActivityStoreInternal(szEmail);
                theName = szEmail;
                theInstance.postInitFixup();
            }
            else
            {
                throw new AssertionError();
            }
        }
        return theInstance;
    }

    /**
     * With no store opened yet, or with the default store open, this opens or returns the default
     * store; when another name is open it returns that instance unchanged.
     */
    public synchronized static ActivityStoreInternal getInstance()
    {
        if ((null == theName) || (theName.equals(StoreConfig.ACTIVITY_STORE_NAME)))
        {
            return getInstance(StoreConfig.ACTIVITY_STORE_NAME);
        }
        return theInstance;
    }

    synchronized static void releaseSingleton()
    {
        // Clears the name with the instance, so a later getInstance() opens a store again.
        theInstance = null;
        theName = null;
    }


    // Sync state
    public long getStrideTableTimestampForUser(long nId)
    {
        // Reads the timestamp from the user's type 1 calibration row, the same row that
        // createCalibrationEntryForUser inserts.
        String whereClause = "_userId=? AND eType=1";
        long timestamp = db.longForQuery(
                "TCalibration",
                "tTimestamp",
                whereClause, new String[] { String.valueOf(nId) });
        return timestamp;
    }

    /**
     * Ensures the calibration row exists first so the update has a row to hit. The update matches
     * on user id alone, so it returns true only when that user has exactly one calibration row.
     */
    public boolean setStrideTableTimestampForUser(long nId, int dwTimestamp)
    {
        ContentValues cv = new ContentValues();
        cv.put("tTimestamp", dwTimestamp);
        if (false == createCalibrationEntryForUser(nId))
            return false; // - Error

        String whereClause = "_userId=?";
        return db.update("TCalibration", cv, whereClause, new String[] { String.valueOf(nId)
            }) == 1;
    }

    /**
     * Returns the stored length of the calibration blob, which setCalibrationStateBytesForUser
     * writes alongside it.
     */
    public int getCalibrationStateLengthForUser(long userId) {
        String whereClause = "_userId=? AND eType=1";
        int length = db.intForQuery(
                "TCalibration",
                "nDataLength",
                whereClause, new String[] { String.valueOf(userId) });
        return length;
    }

    public byte[] getCalibrationStateBytesForUser(long userId) {
        String whereClause = "_userId=? AND eType=1";
        byte[] blob = db.blobForQuery(
                "TCalibration",
                "blobData",
                whereClause, new String[]{String.valueOf(userId)});
        return blob;
    }

    /**
     * Writes the length and the bytes together into the type 1 row, creating that row first if it
     * is absent. nLen must equal blob.length or AssertionError is thrown, and the method returns
     * true only when exactly one row was updated.
     */
    public boolean setCalibrationStateBytesForUser(long userId, int nLen, byte[] blob) {
        if (nLen != blob.length) {
            throw new AssertionError();
        }
        ContentValues cv = new ContentValues();
        cv.put("nDataLength", nLen);
        cv.put("blobData", blob);
        boolean bOk = true;
        if (false == createCalibrationEntryForUser(userId)) {
            return false; // - Error
        }

        String whereClause = "_userId=? AND eType=1";
        bOk = (db.update("TCalibration",
                cv, whereClause, new String[]{String.valueOf(userId)}) == 1);
        return bOk;
    }

    public boolean inTransaction()
    {
        return db.inTransaction();
    }

    public boolean yieldIfContendedSafely()
    {
        return db.yieldIfContendedSafely();
    }

    public boolean yieldIfContendedSafely(long sleepAmount)
    {
        return db.yieldIfContendedSafely(sleepAmount);
    }

    /**
     * Clears bCalibrationPending on every TRecording row; the update count is ignored, so the
     * method always returns true.
     */
    public boolean clearPendingRecordings()
    {
        ContentValues cv = new ContentValues();
        cv.put("bCalibrationPending", 0);
        db.update("TRecording", cv, null, null);
        return true;
    }

    public long upsertSlot(Slot slot)
    {
        return slotStore().upsertSlot(slot);
    }

    /**
     * Appends one TError row; the insert result is discarded.
     */
    public void addError(long timestamp, String szErr, String szAddlInfo)
    {
        ContentValues cv = new ContentValues();
        cv.put("tTimestamp", timestamp);
        cv.put("szErrorMessage", szErr);
        cv.put("szAdditionalInfo", szAddlInfo);
        db.insert("TError", cv);
    }

    /**
     * Uses the GMT-timestamp lookup, not band-local-time mode.
     */
    public int gmtFromSlotClosestToTime(long c)
    {
        return gmtFromSlotClosestToTime(c, false);
    }

    /**
     * Finds the GMT offset in seconds in effect at time c from TBandLocalTime. With isBltMode, c
     * is compared with each row's timestamp plus its offset; otherwise c is compared with
     * tTimestamp directly.
     */
    public int gmtFromSlotClosestToTime(long c, boolean isBltMode)
    {

        if (isBltMode)
        {
            // Holds one row: its band-local time, its GMT timestamp and its offset.
            class Tuple
            {
                long blt;
                long gmt;
                int offset;
            }
            Tuple[] list;
            // Loads every row ordered by band-local time, so the scan below can stop at the first
            // row that is later than c.
            Cursor cursor = db.query("TBandLocalTime",
                    new String[] { "tTimestamp+nOffsetFromGmtSecs as blt",
                            "tTimestamp",
                            "nOffsetFromGmtSecs" }, null, null,
                    null, null, "blt", null);
            list = new Tuple[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                Tuple current = new Tuple();
                current.blt = cursor.getLong(0);
                current.gmt = cursor.getLong(1);
                current.offset = cursor.getInt(2);
                list[i++] = current;
            }
            cursor.close();
            int idx;
            int count = list.length;
            // Leaves idx at the last row whose blt is not after c, at -1 when the first row is
            // already later, or at count when no row is later.
            for (idx = 0; idx < count; idx++) {
                if (list[idx].blt > c) {
                    idx--;
                    break;
                }
            }
            // Empty table: fall back to the host's offset.
            if (0 == count) {
                return Time.hostGmtOffset();
            } else if ((-1 == idx) || (1 == count)) {
                return list[0].offset;
            } else if (idx == count) {
                // we've reached the end of the loop without finding one
                // that's later.
                idx--; // back up one
                // When sorting by blt placed a row with a later GMT timestamp before the last row,
                // the choice is made by GMT. Example: rows with gmt 2000 offset 0 and gmt 1000
                // offset 3600 sort as blt 2000 then blt 4600. For c 5000, 2000 + 3600 = 5600 is
                // after c, so 3600 is returned; for c 6000 the result is 0.
                if (list[idx - 1].gmt > list[idx].gmt) {
                    if (list[idx - 1].gmt + list[idx].offset <= c) {
                        return list[idx - 1].offset;
                    } else {
                        return list[idx].offset;
                    }
                } else {
                    return list[idx].offset;
                }
            } else {
                // A later row was found: use the offset of the row just before it.
                return list[idx].offset;
            }
        }
        else
        {
            int tz;
            Cursor cursor;
            String whereClause = "tTimestamp<=?";
            // Fetches at most one row: the latest one at or before c.
            cursor = db.query("TBandLocalTime",
                    new String[] { "nOffsetFromGmtSecs" },
                    whereClause, new String[] { String.valueOf(c) }, null, null,
                    "tTimestamp DESC",
                    "1");
            if (null == cursor) {
                tz = Time.hostGmtOffset();
            } else if (cursor.moveToFirst()) {
                tz = cursor.getInt(0);
            } else {
                // No row at or before c: close this cursor before replacing it with a query for
                // the earliest row.
                cursor.close();
                // c must be before any of our entries
                cursor = db.query("TBandLocalTime",
                        new String[]{"tTimestamp",
                                "nOffsetFromGmtSecs"},
                        null, null, null, null, "tTimestamp ASC", "1");
                if (null != cursor && cursor.moveToFirst() && (c < cursor.getLong(0))) {
                    tz = cursor.getInt(1);
                } else {
                    // What do we do if we have no record?
                    tz = Time.hostGmtOffset();
                }
            }
            // Closes whichever cursor is current, either the first query's or the fallback's.
            if (null != cursor) {
                cursor.close();
            }
            return tz;
        }
    }

    /**
     * Compiled statements. mostRecentBLT builds getRecentBLT on demand, and the close methods
     * close all three and set them to null.
     */
    private ActivityDBStatement getRecentBLT;
    private ActivityDBStatement offsetForLast;
    private ActivityDBStatement offsetFromBLT;

    /**
     * Returns the offset of the newest TBandLocalTime row, or -1 when the query reports no result.
     * The statement is compiled once and reused until closeCompiledSyncStatements drops it.
     */
    public int mostRecentBLT()
    {
        if (null == getRecentBLT)
        {
            getRecentBLT = db.getCompiledStatement("SELECT " +
                    "nOffsetFromGmtSecs" +
                    " FROM " + "TBandLocalTime" +
                    " ORDER BY " + "tTimestamp" +
                    " DESC LIMIT 1");
        }
        // A one-element array acts as an out parameter that receives the query's success flag.
        boolean[] querySuccess = new boolean[1];
        int temp = getRecentBLT.simpleQueryForInt(querySuccess);
        int ret;
        if (querySuccess[0])
            ret = temp;
        else
            ret = -1;
        return ret;
    }

    /**
     * Stores an offset keyed by timestamp: it updates the row at tTimestamp if one exists and
     * inserts otherwise. The existence check reads the matching row's tTimestamp value, so any
     * positive value counts as present. On the update path it returns the number of rows updated;
     * on the insert path it returns the new row id.
     */
    public long storeNewBLT(long tTimestamp, int nNew)
    {
        ContentValues cv = new ContentValues();
        cv.put("tTimestamp", tTimestamp);
        cv.put("nOffsetFromGmtSecs", nNew);

        String whereClause = "tTimestamp=?";
        String[] whereArgs = new String[] { String.valueOf(tTimestamp) };

        long count = db.longForQuery("TBandLocalTime",
                "tTimestamp", whereClause, whereArgs);
        if (count > 0) {
            return (db.update("TBandLocalTime", cv, whereClause,
                    whereArgs));
        } else {
            return db.insert("TBandLocalTime", cv);
        }
    }

    /**
     * Inserts one TBattery row; returns false for null input or when insert returns a negative id.
     */
    public boolean saveBatteryInfo(BatteryInfo pbi) {
        boolean b = (pbi != null);
        if (b)
        {
            ContentValues cv = new ContentValues();
            cv.put("_generatorId", pbi.generatorId);
            cv.put("tTimestamp", pbi.timestamp);
            cv.put("nPercent", pbi.percentCharge);
            cv.put("nVoltage", pbi.voltage);
            long record = db.insert("TBattery", cv);
            b = (record >= 0);
        }
        return b;
    }

    /**
     * Follows the same pattern as saveBatteryInfo but writes a THardwareStats row.
     */
    public boolean saveDeviceHardwareStats(DeviceHardwareStats rec)
    {
        boolean b = (rec != null);
        if (b)
        {
            ContentValues cv = new ContentValues();
            cv.put("_generatorId", rec.generatorId);
            cv.put("tTimestamp", rec.timestamp);
            cv.put("nVibratorOnSecs", rec.vibratorOnSecs);
            cv.put("nLedOnSecs", rec.ledOnSecs);
            cv.put("nGmtOffset", rec.gmtOffset);
            long record = db.insert("THardwareStats", cv);
            b = (record >= 0);
        }
        return b;
    }

    /**
     * Follows the same pattern but writes a TStatRec row.
     */
    public boolean saveStatRecord(StatRecord psr) {
        boolean b = (psr != null);
        if (b) {
            ContentValues cv = new ContentValues();
            cv.put("_generatorId", psr.generatorId);
            cv.put("tTimestamp", psr.timestamp);
            cv.put("nSecondsActive", psr.secondsActive);
            cv.put("nSecondsRest", psr.secondsRest);
            cv.put("nSecondsIdle", psr.secondsIdle);
            long record = db.insert("TStatRec", cv);
            b = (record >= 0);
        }
        return b;
    }

    /**
     * String.format has no q, Q or z conversions and throws on them, so they are mapped to %s
     * before formatting; the result goes to log(String).
     */
    public boolean log(String format, Object... args) {
        // replace %q, %Q and %z with %s
        return log(String.format(format.replaceAll("%[qQz]", "%s"), args));
    }

    /**
     * Inserts a timestamped TLog row and trims old rows in one transaction. If the insert returns
     * no positive id, the transaction ends without being marked successful, so nothing is
     * committed and the method returns false.
     */
    boolean log(String szMsg) {
        boolean ret = false;
        ContentValues cv = new ContentValues();
        cv.put("tTimestamp", Time.time());
        cv.put("szText", szMsg);
        db.beginTransaction();
        long id = db.insert("TLog", cv);
        if (id > 0) {
            // Keep the last 1024 entries around
            db.delete("TLog", "_id" + " < ? - 1024", new String[] { String.valueOf(id) });
            ret = true;
            db.setTransactionSuccessful();
        }
        db.endTransaction();
        return ret;
    }

    /**
     * Upserts one personality blob keyed by platform, brand, model and type. It updates matching
     * rows first; only when none changed does it add the key columns to the same values and
     * insert.
     */
    public void setHardwarePersonality(int platform, int brand, int model, int type, byte[] data) {
        ContentValues cv = new ContentValues();
        cv.put("blob", data);
        String whereClause = "nHardwarePlatform" + "=? AND "
                + "nBrand" + "=? AND "
                + "nModel" + "=? AND "
                + "nPersonalityType" + "=?";
        String[] whereParams = new String[] {
                String.valueOf(platform),
                String.valueOf(brand),
                String.valueOf(model),
                String.valueOf(type)
        };
        int numRows = db.update("THardwarePersonality", cv, whereClause, whereParams);
        if (numRows == 0)
        {
            cv.put("nHardwarePlatform", platform);
            cv.put("nBrand", brand);
            cv.put("nModel", model);
            cv.put("nPersonalityType", type);
            db.insert("THardwarePersonality", cv);
        }
    }

    /**
     * Takes the platform from the generator, and the brand and model from its production info.
     */
    public List<Pair<Integer, byte[]>> getHardwarePersonality(Generator gen) {
        final ProductionInfo gpi = gen.productionInfo();
        return getHardwarePersonality(gen.hwPlatformId(), gpi.brandId(), gpi.modelId());
    }

    /**
     * Returns every (personality type, blob) pair stored for the key, in the order the query
     * yields them, or an empty list when none match.
     */
    public List<Pair<Integer, byte[]>> getHardwarePersonality(int platform, int brand, int model) {
        String[] columns = new String[] {
            "nPersonalityType",
            "blob"
        };
        String whereClause = "nHardwarePlatform" + "=? AND "
                + "nBrand" + "=? AND "
                + "nModel" + "=?";
        String[] whereParams = new String[] {
                String.valueOf(platform),
                String.valueOf(brand),
                String.valueOf(model)
        };
        Cursor cursor = db.query(
                "THardwarePersonality",
                columns,
                whereClause, whereParams,
                null, null, null);
        int count = cursor.getCount();
        List<Pair<Integer, byte[]>> ret = new ArrayList<Pair<Integer, byte[]>>(count);
        while (cursor.moveToNext())
        {
            ret.add(new Pair<Integer, byte[]>(cursor.getInt(0), cursor.getBlob(1)));
        }
        cursor.close();
        return ret;
    }

    // Makes sure the store classes run their static initializers at startup
    private static boolean firstCallAtStartup() {
        GenStore.static_initializer();
        SlotStore.static_initializer();
        RecordingStore.static_initializer();
        return true;
    }

    /**
     * Both format strings come from the default user in the user store.
     */
    public String getAutoNameFormatString()
    {
        return userStore().defaultUser().defaultRecordingNameFormat();
    }

    public String getGeneratorAutoNameFormatString()
    {
        return userStore().defaultUser().defaultGenNameFormat();
    }

    /**
     * Package-private accessor for the shared database handle.
     */
    ActivityDatabase db()
    {
        return db;
    }

    /**
     * Drops every index; endBulkInsertMode restores them.
     */
    public boolean beginBulkInsertMode() {
        return opener.dropAllIndices();
    }

    /**
     * Drops the indices again, recreates the app's set, then runs ANALYZE to refresh query-planner
     * statistics. Each step runs only if the previous one returned true.
     */
    public boolean endBulkInsertMode() {
        boolean ret;
        ret = opener.dropAllIndices();
        if (ret)
            ret = opener.setIndicesForApp();
        if (ret)
        {
            db.execSQL("ANALYZE");
        }
        return ret;
    }

    /*
     * Calibration Data Interface
     */

    private boolean createCalibrationEntryForUser(long userId)
    {
        // Insert the initial calibration entry (type 1) in case it doesn't exist
        boolean bOk = true;
        // Counts the user's type 1 rows and inserts one with timestamp 0 only when there are none.
        // The method returns false only if that insert fails, so an existing row yields true.
        String whereClause = "_userId=? AND eType=1";
        long exists = db.longForQuery(
                "TCalibration", "count(*)", whereClause, new String[]{String.valueOf(userId)});
        if (0 == exists) {
            ContentValues cv = new ContentValues();
            cv.put("_userId", userId);
            cv.put("eType", 1);
            cv.put("tTimestamp", 0);
            long recordId = db.insert("TCalibration", cv);
            bOk = (recordId >= 0);
        }
        return bOk;
    }

    /**
     * Closes getRecentBLT and sets it to null, so the next mostRecentBLT call compiles it again.
     */
    @Override
    protected void closeCompiledSyncStatements() {
        if (null != getRecentBLT) {
            getRecentBLT.close();
        }
        getRecentBLT = null;
    }

    /**
     * Releases every compiled statement held here and in the slot and recording stores.
     */
    @Override
    protected void closeAllCompiledStatements() {
        closeCompiledSyncStatements(); // closes getRecentBLT
        slotStore().closeAllCompiledStatements();
        recordingStore().closeAllCompiledStatements();
        if (null != offsetFromBLT) {
            offsetFromBLT.close();
        }
        offsetFromBLT = null;
        if (null != offsetForLast) {
            offsetForLast.close();
        }
        offsetForLast = null;
    }
}
