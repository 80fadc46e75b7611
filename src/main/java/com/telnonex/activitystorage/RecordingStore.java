/*
 * Reads and writes activity recordings in an SQL database. Filter arguments (types, states,
 * fetch-flag bits, ids and a time window) are turned into WHERE and ORDER BY fragments, then into
 * a RecordingQuery whose SQL is run to give a RecordingCursor. Paged reads first copy the matching
 * recording ids, in sort order, into a temporary table TRangeTemp whose numbered rows give each
 * recording a 1-based position, then join back to TRecording for just the wanted window. Inserts,
 * updates and deletes each run in one database transaction, and their steps are chained so that a
 * failed step stops the success mark. Heart-rate slots go through the SlotStore, histograms are
 * upserted for timed recordings, and DUExport is told of changes.
 */
package com.telnonex.activitystorage;

import android.database.Cursor;
import android.util.Log;

import com.telnonex.types.FPError;
import com.telnonex.types.FPException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * Actual dbstore, got database and slotstore to make database store
 *
 */
public class RecordingStore {

    /**
     * Log tag for the warnings and errors this class writes.
     */
    private static final String kMe = "RecordingStore";

    /**
     * Database that every query, temp table and transaction here goes through.
     */
    private final ActivityDatabase db;
    /**
     * Slot store, used here only to upsert the start and end heart-rate slots of a newly inserted
     * recording.
     */
    private final SlotStore ss;

    /**
     * ActivityDatabase reference
     * @param adb
     * @param slot
     */
    public RecordingStore(ActivityDatabase adb, SlotStore slot) {
        db = adb;
        ss = slot;
    }

    /**
     * Get Recording Cursor with full parametric control
     * @param recordingTypes - Types to be included. If empty, use All.
     * @param timeIndexStart  - Start time index
     * @param timeIndexEnd - End time index
     * @param firstCursorRow - Row (in special pagination coordinates) or cursor should be prepositioned at
     * @param rowCount - How many rows of cursor to grab
     * @param bUseEndTime - If set, use end time else start time.
     * @param bUseBLT - If set, use BLT times.
     * @param theFetchFlags - Bitfield flags to include/exclude portions of the cursor
     * @param stateList - States to be included. If empty, use All.
     * @param _generatorId - Generator id
     * @param _recordingId - Recording id
     * @param bNewestFirst - If true, order will be newest first, else oldest first
     * @param nLimit - Row limit of the query
     * @param pExtraJoin - Extra where clauses.
     * @param bIncludeUnended - Include recordings with no end time
     * @return data cursor or null on exception
     */
    public RecordingCursor getRecordings(ArrayList<RecordingType> recordingTypes, long timeIndexStart, long timeIndexEnd,
                                         int firstCursorRow,
                                         int rowCount,
                                         boolean bUseEndTime, boolean bUseBLT,
                                         RecordingFetchFlags theFetchFlags,
                                         ArrayList<RecordingState> stateList, long _generatorId, long _recordingId,
                                         boolean bNewestFirst, int nLimit /* = 0 */ ,
                                         ArrayList<String> pExtraJoin, boolean bIncludeUnended) {
        // Filled by build_where_and_order with one SQL condition per filter and then extended by
        // pExtraJoin; orderBy receives the ORDER BY suffix and any LIMIT.
        ArrayList<String> whereList = new ArrayList<>();
        StringBuilder orderBy = new StringBuilder();
        Cursor cumulc;
        RecordingQuery rq;
        RecordingCursor rc = null;

        // Null type and state lists become empty lists, which downstream means all types and all
        // states. A caller's non-null list can be changed in place, since a looked-up type or the
        // three default types are added to it.
        if (recordingTypes == null)
            recordingTypes = new ArrayList<>();

        if (stateList == null)
            stateList = new ArrayList<>();

        try {
            // Throws FPException when timeIndexEnd is below timeIndexStart, or when _recordingId
            // has no row of a known type. The catch below then logs it and the method returns
            // null.
            build_where_and_order(recordingTypes, timeIndexStart, timeIndexEnd,
                    bUseEndTime, bIncludeUnended, bUseBLT, theFetchFlags,
                    stateList, _generatorId, _recordingId, bNewestFirst, nLimit,
                    whereList, orderBy);

            // Extra clauses join the built ones, so order_where sorts them together, and on the
            // range path they also filter what goes into TRangeTemp.
            if (null != pExtraJoin) {
                whereList.addAll(pExtraJoin);
            }

            // Example: the three-argument overload passes Integer.MAX_VALUE and 0, so valid() is
            // false and a plain query runs. firstCursorRow 40 with rowCount 20 takes the range
            // path and reads positions 41 through 60.
            if (valid(firstCursorRow, rowCount)) {      // Range query using a temp table, then rewound.

                // The temp table fill and the joined query run in one transaction, so TRangeTemp
                // is built and read together.
                db.beginTransaction();
                rq = range_query_builder(firstCursorRow, rowCount, recordingTypes, whereList, orderBy.toString(), theFetchFlags);
                cumulc = db.rawQuery(rq.sql(), null);
                // The cursor is going to persist past the transaction boundary, so last op has to be rewinding it, so its ready for reading later.
                cumulc.moveToFirst();
                cumulc.moveToPrevious();

                db.setTransactionSuccessful();
                db.endTransaction();
            }
            else {                                      // Plain query.
                // With no window, the query reads straight from TRecording with the per-type joins
                // and the full ordered where list.
                rq = query_builder(recordingTypes, whereList, orderBy.toString(), theFetchFlags);
                cumulc = db.rawQuery(rq.sql(), null);
            }
            rc = new RecordingCursor(cumulc, rq);
        } catch (FPException e) {
            Log.e(kMe, "Recording store exception", e);
        }

        return rc;
    }

    /**
     * Defaults bIncludeUnended to false, so rows with a zero end time are not added when filtering
     * on end time.
     */
    public RecordingCursor getRecordings(ArrayList<RecordingType> recordingTypes, long timeIndexStart, long timeIndexEnd,
                                         int firstCursorRow,
                                         int rowCount,
                                         boolean bUseEndTime, boolean bUseBLT,
                                         RecordingFetchFlags theFetchFlags,
                                         ArrayList<RecordingState> stateList, long _generatorId, long _recordingId,
                                         boolean bNewestFirst, int nLimit,
                                         ArrayList<String> pExtraJoin) {
        return getRecordings(recordingTypes, timeIndexStart, timeIndexEnd,
                firstCursorRow, rowCount, bUseEndTime, bUseBLT, theFetchFlags,
                stateList, _generatorId, _recordingId, bNewestFirst, nLimit, pExtraJoin, false);
    }

    /**
     * Defaults to no extra clauses and bIncludeUnended false.
     */
    public RecordingCursor getRecordings(ArrayList<RecordingType> recordingTypes, long timeIndexStart, long timeIndexEnd,
                                         int firstCursorRow,
                                         int rowCount,
                                         boolean bUseEndTime, boolean bUseBLT,
                                         RecordingFetchFlags theFetchFlags,
                                         ArrayList<RecordingState> stateList, long _generatorId, long _recordingId,
                                         boolean bNewestFirst, int nLimit) {
        return getRecordings(recordingTypes, timeIndexStart, timeIndexEnd,
                firstCursorRow, rowCount, bUseEndTime, bUseBLT, theFetchFlags,
                stateList, _generatorId, _recordingId, bNewestFirst, nLimit, null, false);
    }

    /**
     * Package-private. Defaults to oldest-first ordering, no LIMIT and no extra clauses.
     */
    RecordingCursor getRecordings(ArrayList<RecordingType> recordingTypes,
                                  long timeIndexStart, long timeIndexEnd,
                                  int firstCursorRow,
                                  int rowCount,
                                  boolean bUseEndTime, boolean bUseBLT,
                                  RecordingFetchFlags theFetchFlags,
                                  ArrayList<RecordingState> stateList, long _generatorId, long _recordingId) {
        return getRecordings(recordingTypes, timeIndexStart, timeIndexEnd,
                firstCursorRow, rowCount, bUseEndTime, bUseBLT, theFetchFlags,
                stateList, _generatorId, _recordingId, false, 0, null, false);
    }

    /**
     * Passes recording id 0, so there is no id filter and no type lookup.
     */
    public RecordingCursor getRecordings(ArrayList<RecordingType> recordingTypes, long timeIndexStart, long timeIndexEnd,
                                         int firstCursorRow,
                                         int rowCount,
                                         boolean bUseEndTime, boolean bUseBLT, RecordingFetchFlags theFetchFlags,
                                         ArrayList<RecordingState> stateList, long _generatorId) {
        return getRecordings(recordingTypes, timeIndexStart, timeIndexEnd,
                firstCursorRow, rowCount, bUseEndTime, bUseBLT,
                theFetchFlags, stateList, _generatorId, 0);
    }

    /**
     * Generator and recording ids are both 0, so neither is filtered on.
     */
    public RecordingCursor getRecordings(ArrayList<RecordingType> recordingTypes, long timeIndexStart, long timeIndexEnd,
                                         int firstCursorRow,
                                         int rowCount,
                                         boolean bUseEndTime, boolean bUseBLT, RecordingFetchFlags theFetchFlags,
                                         ArrayList<RecordingState> stateList) {
        return getRecordings(recordingTypes, timeIndexStart, timeIndexEnd,
                firstCursorRow, rowCount, bUseEndTime, bUseBLT,
                theFetchFlags, stateList, 0, 0);
    }

    /**
     * Null states means all states.
     */
    public RecordingCursor getRecordings(ArrayList<RecordingType> recordingTypes, long timeIndexStart, long timeIndexEnd,
                                         int firstCursorRow,
                                         int rowCount,
                                         boolean bUseEndTime, boolean bUseBLT, RecordingFetchFlags theFetchFlags) {
        return getRecordings(recordingTypes, timeIndexStart, timeIndexEnd,
                firstCursorRow, rowCount, bUseEndTime, bUseBLT,
                theFetchFlags, null, 0, 0);
    }

    /**
     * Uses RecordingFetchFlags.DEFAULT_FETCH and no state, generator or id filters.
     */
    public RecordingCursor getRecordings(ArrayList<RecordingType> recordingTypes, long timeStart, long timeEnd,
                                         int firstCursorRow,
                                         int rowCount,
                                         boolean bUseEndTime, boolean bUseBLT) {
        return getRecordings(recordingTypes, timeStart, timeEnd, firstCursorRow, rowCount,
                bUseEndTime, bUseBLT, RecordingFetchFlags.DEFAULT_FETCH, null, 0, 0);
    }

    /**
     * Filters and sorts on the plain start time, not the BLT or end time.
     */
    public RecordingCursor getRecordings(ArrayList<RecordingType> recordingTypes, long timeStart, long timeEnd, int firstCursorRow, int rowCount) {
        return getRecordings(recordingTypes, timeStart, timeEnd, firstCursorRow, rowCount,
                false, false, RecordingFetchFlags.DEFAULT_FETCH, null, 0, 0);
    }

    public RecordingCursor getRecordings(ArrayList<RecordingType> recordingTypes, long timeStart, long timeEnd) {
        // Integer.MAX_VALUE with a zero count tells valid() there is no window, so this overload
        // always runs the plain, unpaged query.
        return getRecordings(recordingTypes, timeStart, timeEnd, Integer.MAX_VALUE, 0,
                false, false, RecordingFetchFlags.DEFAULT_FETCH, null, 0, 0);
    }


    /**
     * Counts TRecording rows of the given types that are not deleted, not redundant, have mask 8
     * of nFlags clear, and have nDurationS at least minDurationS. Null or empty types counts rows
     * of every type.
     */
    public int getRecordingCountOfMinimumDuration(ArrayList<RecordingType> recordingTypes, int minDurationS) {
        int nRet;
        StringBuilder where_str = new StringBuilder();


        if (null != recordingTypes && recordingTypes.size() > 0) {
            // Each type value is followed by a comma and the last comma is overwritten by the
            // closing parenthesis, so two types give one comma between them.
            where_str.append("eType IN (");
            for (RecordingType rec_type : recordingTypes) {
                where_str.append(rec_type.value()).append(',');
            }
            where_str.setCharAt(where_str.length()-1, ')');
            where_str.append(" AND ");
        }

        where_str.append("eDeleteState=0 AND bRedundantForTime=0 AND ");
        where_str.append("TRecording.nFlags&").append(8).append("=0");
        where_str.append(" AND ");
        // The duration is bound as a query argument. The other values in this string are fixed
        // text or enum values.
        where_str.append("nDurationS>=?");

        final String where = where_str.toString();
        final String[] where_argv = { Integer.toString(minDurationS) };
        nRet = db.intForQuery("TRecording", "count(*)", where, where_argv);

        return nRet;
    }

    /**Recording with recording slots.
     * @param recordingId - Id of the recording
     * @return - recording
     */
    public Recording getRecordingById(long recordingId) {
        Recording rec;
        // Id 0 is treated as no recording and returns null without touching the database.
        if (0 == recordingId)
            rec = null;
        else {
            // Fresh fetch flags and no types are passed, so build_where_and_order reads the
            // recording's eType by id and limits the query to that type. An id with an unknown
            // type makes it throw, getRecordings returns null, and so does this method.
            final RecordingFetchFlags noFlags = new RecordingFetchFlags();

            final RecordingCursor cursor = getRecordings(null, 0, 0,
                    Integer.MAX_VALUE, 0, false, false, noFlags, null,
                    0, recordingId);

            rec = null;
            // Only the first row is used.
            if (null != cursor && cursor.moveToFirst()) {
                rec = cursor.recording();
            }

            // The cursor is closed on every non-null path, whether or not a row was found.
            if (null != cursor) {
                cursor.close();
            }

            Log.w(kMe, "getRecordingById(" + recordingId + ") -> " + rec);
        }
        return rec;
    }


    /**
     * Insert or update a recording.
     * @param pRecording
     * @return id of the recording, 0 or negative on failure
     */
    public long upsertRecording(Recording pRecording) {
        // Passes ignoreDU false on to DUExport.
        return upsertRecording(pRecording, false);
    }

    /**
     * Writes a recording in one transaction and returns its row id. On failure it returns 0, or a
     * non-positive base insert result, and the transaction is ended without the success mark. An
     * existing row is updated; otherwise the recording is inserted together with its location,
     * heart-rate slots, histogram and user-data blob.
     */
    public long upsertRecording(Recording pRecording, boolean ignoreDU) {
        Log.d("upsertRecording DEBUGG",String.format("name: %s type: %s ",pRecording.getName(),pRecording.getType()));
        if (null == pRecording) {
            throw new AssertionError();
        }
        // A recording without a generator id is rejected before any transaction starts.
        if (0 == pRecording.getGeneratorId()) {
            throw new AssertionError();
        }

        db.beginTransaction();

        long recordingId;
        // A zero in-memory id means the recording was never stored. Otherwise the row is looked up
        // by dbid(), and if that lookup gives 0 the insert path below runs.
        if (0 == pRecording.id) {
            recordingId = 0;
        }
        else {
            recordingId = db.longForQuery(pRecording.getBaseTableName(), "_id", "_id=?", new String[] { String.valueOf(pRecording.dbid()) });
        }

        // Each update step below runs only if the one before succeeded, so the first failure
        // leaves didDBUpdates false for every later step.
        if (0 != recordingId) { // pre existing recording
            long locId;
            boolean didDBUpdates = false;

            // The location is upserted first, so its id is set on the recording before the base
            // row values are built.
            locId = Util.upsertLocation(db, pRecording.getLocation());
            boolean didLocUpsert = locId != 0;
            if (didLocUpsert) {
                pRecording.setLocationId(locId);
            }

            // The base row update counts as success only when it changes at least one row.
            if (didLocUpsert && db.update(pRecording.getBaseTableName(), pRecording.getBaseContentValues(),
                    pRecording.getBaseWhereString(), pRecording.getBaseWhereArgs()) != 0) {
                didDBUpdates = true;
            }

            if (didDBUpdates && db.update(pRecording.getDerivedTableName(), pRecording.getDerivedContentValues(), pRecording.getDerivedWhereString(),
                    pRecording.getDerivedWhereArgs()) != 0) {
                didDBUpdates = true;
            }
            else {
                didDBUpdates = false;
            }

            // Histogram entries are upserted only for timed recordings; other types pass this
            // step.
            if (didDBUpdates && upsert_histogram_of(pRecording)) {
                didDBUpdates = true;
            }
            else {
                didDBUpdates = false;
            }

            // DUExport's result takes part in the chain here, while the insert path below ignores
            // it.
            if( didDBUpdates && DUExport.noteModifiedRecording(pRecording, ignoreDU)) {
                didDBUpdates = true;
            }
            else {
                didDBUpdates = false;
            }

            if ( didDBUpdates) {
                db.setTransactionSuccessful();
            }
            else {
                // Any failed step returns 0, and with no success mark the location and row updates
                // are not kept.
                recordingId = 0;
                Log.d("BKC DEBUG","upsertRecording failed update");
            }

        }
        else { // new recording
            long locId;

            locId = Util.upsertLocation(db, pRecording.getLocation());
            // A zero location id skips all inserts and leaves recordingId at 0.
            if (0 != locId) {
                boolean didDBInserts = true;
                long HRStartId = 0;
                long HREndId = 0;
                long blobId = 0;
                // Start and end heart-rate slots are stored only when present and ok(). A zero
                // slot id fails the insert, while an absent slot keeps id 0 in the base row.
                SlotHeart pSlotHR = pRecording.heartSlotStartNoQuery();
                if (null != pSlotHR && pSlotHR.ok()) {
                    HRStartId = ss.upsertSlot(pSlotHR);
                    if (0 == HRStartId) {
                        didDBInserts = false;
                    }
                }
                pSlotHR = pRecording.heartSlotEndNoQuery();
                if (null != pSlotHR && pSlotHR.ok()) {
                    HREndId = ss.upsertSlot(pSlotHR);
                    if (0 == HREndId) {
                        didDBInserts = false;
                    }
                }

                if (didDBInserts && upsert_histogram_of(pRecording)) {
                    didDBInserts = true;
                }
                else {
                    didDBInserts = false;
                }

                if (didDBInserts) {
                    // Passes blob id 0 with the user data; the returned id goes into the base row.
                    blobId = Util.upsertBlob(db, blobId, pRecording.getUserData());
                }

                if (didDBInserts) {
                    // The base row goes first, so its new row id can key the derived row.
                    long newRecId = db.insert(pRecording.getBaseTableName(), null, pRecording.getBaseContentValues(locId, blobId, HRStartId, HREndId));
                    if (newRecId > 0) {
                        if (db.insert(pRecording.getDerivedTableName(), null, pRecording.getDerivedContentValues(newRecId)) > 0) {
                            // In-memory ids are set only after both inserts succeed, so a failed
                            // insert leaves the object's ids as they were.
                            pRecording.setHeartRateStartId(HRStartId);
                            pRecording.setHeartRateEndId(HREndId);
                            pRecording.setBlobId(blobId);
                            pRecording.setLocationId(locId);
                            pRecording.id = newRecId;

                            DUExport.noteModifiedRecording(pRecording, ignoreDU);
                            db.setTransactionSuccessful();

                            recordingId = newRecId;
                        }
                        else {
                            recordingId = 0;
                        }
                    }
                    else {
                        // A non-positive base insert result is returned unchanged, so callers may
                        // see 0 or a negative value.
                        recordingId = newRecId;
                    }
                }
                else {
                    recordingId = 0;
                }
            }

            if (0 == recordingId) { Log.d("BKC DEBUG","upsertRecording failed insert"); }
        }

        // One end for both paths: the transaction is kept only if setTransactionSuccessful was
        // reached above.
        db.endTransaction();

        return recordingId;
    }

    /**
     * Updates the histogram entry when a row with its dbid() exists and returns that id; otherwise
     * inserts it and returns the insert result. upsert_histogram_of treats a result of 0 or less
     * as failure. Requires a non-null entry with a nonzero recordingId.
     */
    public long upsertHistogram(HistogramEntry pHistEnt) {
        if (null == pHistEnt) {
            throw new AssertionError();
        }
        if (0 == pHistEnt.recordingId) {
            throw new AssertionError();
        }

        long ret;

        ret = db.intForQuery(pHistEnt.getTableName(), "_id", "_id=?", new String[] { String.valueOf(pHistEnt.dbid()) });
        if (0 != ret) { // already exists, update
            db.update(pHistEnt.getTableName(), pHistEnt.getContentValues(), pHistEnt.getWhereString(), pHistEnt.getWhereArgs());
        }
        else { // insert
            long inserted = db.insert(pHistEnt.getTableName(), null, pHistEnt.getContentValues());
            ret = inserted;
        }
        return ret;
    }

    /**
     * Delete recording, release slots.
     * @param pRecording - recording to delete
     * @return true if deleted
     */
    public boolean deleteRecording(Recording pRecording) {
        // Passes ignoreDU false on to DUExport.
        return deleteRecording(pRecording, false);
    }

    /**
     * Delete recording, release slots.
     * @param pRecording - recording to delete
     * @param ignoreDU - omit deletion from DU
     * @return true if deleted
     */
    public boolean deleteRecording(Recording pRecording, boolean ignoreDU) {
        boolean bRet = false;
        if (null == pRecording) {
            throw new AssertionError();
        }

        boolean didOps = true;
        db.beginTransaction();

        // DUExport is told before the deletes and its result is not checked; only the deletes and
        // the slot release decide success.
        DUExport.noteDeletedRecording(pRecording, ignoreDU);

        // Each delete must remove exactly one row. Zero or several rows fail the chain, and the
        // transaction is not marked successful.
        if (db.delete(pRecording.getBaseTableName(), pRecording.getBaseWhereString(), pRecording.getBaseWhereArgs()) == 1) {
            didOps = true;
        }
        else {
            didOps = false;
        }

        if (didOps && db.delete(pRecording.getDerivedTableName(), pRecording.getDerivedWhereString(), pRecording.getDerivedWhereArgs()) == 1) {
            didOps = true;
        }
        else {
            didOps = false;
        }

        // The slot release runs in the same transaction, so a failure here also leaves both
        // deletes unkept.
        if (didOps && pRecording.dbReleaseRecordingSlots(db)) {
            didOps = true;
        }
        else {
            didOps = false;
        }

        if (didOps) {
            db.setTransactionSuccessful();
            bRet = true;
            // The in-memory recording is cleared only after a successful delete.
            pRecording.clear();
        }

        db.endTransaction();

        return bRet;
    }

    /**
     * Releases the recording's slots in a transaction of its own, marked successful only when the
     * release reports success. The recording rows are not touched.
     */
    public boolean releaseSlotsOfRecording(Recording pRecording) {
        boolean bRet = false;

        if (null == pRecording) {
            throw new AssertionError();
        }

        db.beginTransaction();
        boolean didOps = true;

        didOps = pRecording.dbReleaseRecordingSlots(db);

        if (didOps) {
            db.setTransactionSuccessful();
            bRet = true;
        }
        db.endTransaction();

        return bRet;
    }

    /**
     * Utility function for getting the next number in the Auto Name scheme.
     * @return - recording number
     */
    public int nextAutoNameNumber() {
        // Delegates to Util with the TRecording table and its nAutoName column.
        return Util.nextAutoNameNumber(db, "TRecording", "nAutoName");
    }

    /**
     * Reads bRedundantForTime of the one row with this _id.
     */
    public boolean idIsRedundant(long id) {
        String where = "_id=?";
        String[] whereArg = { Long.toString(id)};
        return db.boolForQuery("TRecording", "bRedundantForTime", where, whereArg);
    }

    public boolean idIsNotRedundant(long id) {
        return !idIsRedundant(id);
    }

    /**
     * Get recording count with full control
     * @param recordingTypes - Types to be included. If empty, use All.
     * @param timeIndexStart - Start time index
     * @param timeIndexEnd - End time index
     * @param bUseEndTime - If set, use end time else start time.
     * @param bUseBLT - If set, use BLT times.
     * @param theFetchFlags - Bitfield flags to include/exclude portions of the cursor
     * @param stateList - States to be included. If empty, use All.
     * @param _generatorId - Generator id
     * @param _recordingId   - Recording id
     * @param pExtraJoin - Unused.
     * @param bIncludeUnended - Include recordings with no end time
     * @return Count  of recordings
     */
    int getRangeCount(ArrayList<RecordingType> recordingTypes,
                      long timeIndexStart, long timeIndexEnd,
                      boolean bUseEndTime, boolean bUseBLT,
                      RecordingFetchFlags theFetchFlags,
                      ArrayList<RecordingState> stateList, long _generatorId, long _recordingId, ArrayList<String> pExtraJoin,
                      boolean bIncludeUnended) {

        // Counts matching recordings by filling TRangeTemp with the same filters a paged read uses
        // and counting its rows. pExtraJoin is not applied, and the order suffix only affects how
        // the rows are numbered.
        ArrayList<String> whereList = new ArrayList<>();
        StringBuilder ignoreOrderBy = new StringBuilder();
        int ret = 0;

        // The temp table is built and counted in one transaction. The finally block always ends
        // it, so an FPException leaves it unmarked and the method returns 0.
        db.beginTransaction();
        try {
            build_where_and_order(recordingTypes, timeIndexStart, timeIndexEnd,
                    bUseEndTime, bIncludeUnended, bUseBLT, theFetchFlags,
                    stateList, _generatorId, _recordingId, false, 0, whereList,
                    ignoreOrderBy);

            if (build_range_temp(recordingTypes, whereList, ignoreOrderBy.toString())) {
                ret = db.intForQuery("TRangeTemp", "count(_id)", null, null);
                db.setTransactionSuccessful();
            }
            else {
                Log.w(kMe, "Could not build temp range table");
            }
        } catch (FPException e) {
            Log.e(kMe, "Recording store getRangeCount() got exception ", e);
        } finally {
            db.endTransaction();
        }

        return ret;
    }

    /**
     * All states, no time window and no ids: counts every row of the given types that the default
     * fetch flags allow.
     */
    public int getRangeCount(ArrayList<RecordingType> recordingTypes) {
        return getRangeCount(recordingTypes, 0, 0, false, false,
                RecordingFetchFlags.DEFAULT_FETCH, null, 0, 0, null, false);
    }

    /**
     * Lists a generator's recordings in FINISHED state that are marked deleted, oldest first by
     * start time.
     */
    public RecordingCursor deletedRecordings(long _generatorId) {
        ArrayList<RecordingState> states = new ArrayList<>(1);
        states.add(RecordingState.FINISHED);
        RecordingFetchFlags flags = new RecordingFetchFlags();
        // 0x80 with mask 4 clear gives the deleted-only clause TRecording.eDeleteState=1. Masks 1,
        // 2, 0x20 and 0x40 are clear, so build_where_and_order adds no redundancy or nFlags
        // clause.
        flags.flags = 128;

        return getRecordings(null, 0, 0, Integer.MAX_VALUE,
                0, false, false, flags, states, _generatorId);
    }

    /**
     * One raw SQL join of TRecordingTimed to TRecording counts rows with calibration pending that
     * are not deleted and not redundant. The generator id is bound as an argument.
     */
    public int calibrationPendingCount(long _genId) {
        String[] args = {String.valueOf(_genId)};
        return db.intForQuery("SELECT count(_id) FROM TRecordingTimed JOIN TRecording ON _recordingId=_id WHERE bCalibrationPending=1 AND eDeleteState=0 AND bRedundantForTime=0 AND _generatorId=?", args);
    }

    /**
     * Timed recordings of one generator with TRecordingTimed.bCalibrationPending set, read oldest
     * first with the default fetch flags.
     */
    public RecordingCursor calibrationPendingRecordings(long _genId) {
        ArrayList<String> extraWhere = new ArrayList<>(1);
        extraWhere.add("TRecordingTimed.bCalibrationPending=1");
        ArrayList<RecordingType> recordingTypes = new ArrayList<>(1);
        recordingTypes.add(RecordingType.TIMED);
        return getRecordings(recordingTypes, 0, 0, Integer.MAX_VALUE,
                0, false, false, RecordingFetchFlags.DEFAULT_FETCH, null,
                _genId, 0, false, 0, extraWhere);
    }

    /**
     * Roll up sleep recordings in a time range.
     * @param timeMode - Time mode
     * @param includeNaps - Which naps to include
     * @param startTime - Start time
     * @param endTime - End time
     * @param outRollup - Receives the rollup
     * @return - true if OK else false
     */
    public boolean rollupSleep(TimeMode timeMode, NapIncludeType includeNaps,
                               long startTime, long endTime, SleepRecordingRollup outRollup) {
        boolean bRet = false;

        // A null outRollup returns false without querying. Otherwise
        // RecordingSleep.fast_sleep_rollup fills it, and its result is returned.
        if (null != outRollup) {
            bRet = RecordingSleep.fast_sleep_rollup(db, timeMode, includeNaps, startTime, endTime, outRollup);
        }

        return bRet;
    }


    /**
     * Runs the static initializers of Recording and of the timed, sleep and nap recording classes;
     * it uses no store state.
     */
    static void static_initializer() {
        Recording.static_initializer();
        RecordingTimed.static_initializer();
        RecordingSleep.static_initializer();
        RecordingNap.static_initializer();
    }

    // No compiled statements are held.
    void closeAllCompiledStatements() {}


    /**
     * Upserts every histogram entry of a timed recording and returns false at the first
     * non-positive id. Other types, and timed recordings with no entries, return true.
     */
    private boolean upsert_histogram_of(Recording pRecording) {
        boolean didOps = true;
        if (pRecording.getType() == RecordingType.TIMED) {
            RecordingTimed pRecTimed = (RecordingTimed) pRecording;
            for (HistogramEntry he : pRecTimed.getHistogram()) {
                long nHistId = upsertHistogram(he);
                if (nHistId <= 0) {
                    didOps = false;
                    break;
                }
            }
        }

        return didOps;
    }

    /**
     * Single-clause form: wraps where in a list and uses an empty order suffix.
     */
    private RecordingQuery query_builder(ArrayList<RecordingType> recordingTypes, String where, RecordingFetchFlags theFetchFlags) {
        ArrayList<String> arrayOfStr = new ArrayList<>(1);
        arrayOfStr.add(where);
        return query_builder(recordingTypes, arrayOfStr, "", theFetchFlags);
    }

    /**
     * Single-clause form that keeps the given order suffix.
     */
    private RecordingQuery query_builder(ArrayList<RecordingType> recordingTypes, String where, String orderBy, RecordingFetchFlags theFetchFlags ) {
        ArrayList<String> arrayOfStr = new ArrayList<>(1);
        arrayOfStr.add(where);
        return query_builder(recordingTypes, arrayOfStr, orderBy, theFetchFlags);
    }

    /**
     * Builds the full RecordingQuery over TRecording. An empty type list is filled in place with
     * TIMED, SLEEP and NAP. Each type then adds its join map entries, its columns and its
     * fetch-flag clauses, and the clauses go into the caller's whereList. The clauses are then
     * ordered by order_where, and the order suffix is kept as given.
     */
    private RecordingQuery query_builder(ArrayList<RecordingType> recordingTypes, ArrayList<String> whereList,
                                         String orderBy, RecordingFetchFlags theFetchFlags) {
        HashMap<String, String> mapJoin = new HashMap<>();
        ArrayList<String> columns = new ArrayList<>();
        ArrayList<String> orderedWhere;
        RecordingQuery queryRet;

        if (0 == recordingTypes.size()) {
            recordingTypes.add(RecordingType.TIMED);
            recordingTypes.add(RecordingType.SLEEP);
            recordingTypes.add(RecordingType.NAP);
        }
        queryRet = new RecordingQuery();

        for (RecordingType recordingType : recordingTypes) {
            // Join maps are merged with putAll, so a join key shared by two types keeps the later
            // type's condition. Each type's columns are appended whole, duplicates included.
            switch (recordingType) {
                case TIMED:
                    mapJoin.putAll(RecordingTimed.db_join_map());
                    columns.addAll(RecordingTimed.db_columns());
                    RecordingTimed.db_where_for_flags(whereList, theFetchFlags);
                    break;
                case SLEEP:
                    mapJoin.putAll(RecordingSleep.db_join_map());
                    columns.addAll(RecordingSleep.db_columns());
                    RecordingSleep.db_where_for_flags(whereList, theFetchFlags);
                    break;
                case NAP:
                    mapJoin.putAll(RecordingNap.db_join_map());
                    columns.addAll(RecordingNap.db_columns());
                    RecordingNap.db_where_for_flags(whereList, theFetchFlags);
                    break;
                case UNDEFINED:
                default:
                    throw new AssertionError();	// this should be impossible
            }
        }

        // order_where removes the clauses it matches from whereList, so the caller's list is
        // changed by this call.
        orderedWhere = order_where(whereList);
        queryRet.setRecordingTypes(recordingTypes);
        queryRet.setColumns(columns);
        queryRet.setTables("TRecording");
        queryRet.setJoinMap(mapJoin);
        queryRet.setWhere(orderedWhere);
        queryRet.setSuffixStr(orderBy);

        return queryRet;
    }

    /**
     * Recreates TRangeTemp and fills it with the _id of every matching recording in the given
     * order. The NULL column lands in the INTEGER PRIMARY KEY, so each row gets the next number in
     * insertion order (1, 2, 3...), which gives each recording its position. Returns true whenever
     * the statements run.
     */
    private boolean build_range_temp(ArrayList<RecordingType> recordingTypes, ArrayList<String> whereList, String orderBy) {
        RecordingQuery query = new RecordingQuery();
        ArrayList<String> columns = new ArrayList<>();

        columns.add("NULL");
        columns.add("_id");
        query.setRecordingTypes(recordingTypes);
        query.setColumns(columns);
        query.setTables("TRecording");
        query.setWhere(whereList);
        query.setSuffixStr(orderBy);

        // Dropping first makes each call start numbering from 1 and discards the rows of any
        // earlier call.
        db.execSQL("DROP TABLE IF EXISTS TRangeTemp");
        db.execSQL("CREATE TEMP TABLE TRangeTemp (_id INTEGER PRIMARY KEY,_recordingId INTEGER)");
        db.execSQL("INSERT INTO TRangeTemp " + query.sql());

        return true;
    }

    /**
     * Builds the joined query for positions rangeStart+1 through rangeStart+rangeLength of the
     * temp-table numbering. Example: rangeStart 20 and rangeLength 10 give TRangeTemp._id BETWEEN
     * 21 AND 30. A rangeLength of 0 builds no temp table and returns a blank RecordingQuery.
     */
    private RecordingQuery range_query_builder(int rangeStart, int rangeLength, ArrayList<RecordingType> recordingTypes,
                                               ArrayList<String> whereList, String orderBy, RecordingFetchFlags theFetchFlags) {
        RecordingQuery ret;
        final String range_query_suffix = "ORDER BY TRangeTemp._id ASC";

        if (0 != rangeLength && build_range_temp(recordingTypes, whereList, orderBy)) {
            ret = query_builder(recordingTypes, whereList, orderBy, theFetchFlags);
            String fixed_where;
            if (0 == rangeLength) {
                fixed_where = "TRangeTemp._id=" + (rangeStart + 1);
            }
            else {
                fixed_where = "TRangeTemp._id BETWEEN " + (rangeStart + 1) + " AND " + (rangeStart + rangeLength);
            }
            // The outer query selects by position, because the filters already chose which ids
            // went into TRangeTemp.
            ret.setWhere(fixed_where);
            // Reading from TRangeTemp, joining TRecording on _recordingId and sorting by the temp
            // _id keeps the order used when the table was filled.
            ret.setTables("TRangeTemp");
            ret.setSuffixStr(range_query_suffix);
            ret.mapJoinRef().put("TRecording", "TRangeTemp._recordingId=TRecording._id");
            ret.flagRangeQuery();
        }
        else {
            ret = new RecordingQuery();
        }

        return ret;
    }

    /**
     * Turns the filter arguments into SQL condition strings added to outWhereList, and an ORDER BY
     * with optional LIMIT added to outOrderBy. It may add a looked-up type to recordingTypes. It
     * throws FPException for an inverted time window or for an id whose type is UNDEFINED.
     */
    private void build_where_and_order(ArrayList<RecordingType> recordingTypes,
                                       long timeIndexStart, long timeIndexEnd,
                                       boolean bUseEndTime, boolean bIncludeUnended,
                                       boolean bUseBLT,
                                       RecordingFetchFlags theFetchFlags,
                                       ArrayList<RecordingState> stateList,
                                       long _generatorId, long _recordingId,
                                       boolean bNewestFirst, int limit,
                                       ArrayList<String> outWhereList,
                                       StringBuilder outOrderBy)
        throws FPException {

        // Rows with a zero timestamp are let through only when filtering on end time with
        // bIncludeUnended; start-time filters ignore bIncludeUnended.
        boolean bSelectCriteriaEndTime = (bUseEndTime && bIncludeUnended);
        ArrayList<String> whereList = outWhereList;
        StringBuilder buffer = new StringBuilder();

        // With a null outWhereList the clauses go into a local list and are lost; only the order
        // suffix reaches the caller.
        if (null == whereList) {
            whereList = new ArrayList<>();
        }

        // A timeIndexEnd of 0 with start 100 also fails here, since 0 < 100. A read with no time
        // filter passes 0 for both.
        if (timeIndexEnd < timeIndexStart) {
            throw new FPException(FPError.PARAM_ERR);
        }

        // One state gives eState=v. Several give eState IN (v1,v2,...), with the trailing comma
        // turned into the closing parenthesis.
        if (null != stateList && 0 != stateList.size()) {
            if (1 == stateList.size()) {
                buffer.append("TRecording.eState=");
                buffer.append(stateList.get(0).value());
            }
            else {
                buffer.append("TRecording.eState IN (");
                for (RecordingState state : stateList) {
                    buffer.append(state.value());
                    buffer.append(',');
                }
                buffer.setCharAt(buffer.length()-1, ')');
            }
            whereList.add(buffer.toString());
            buffer.setLength(0);
        }
        // Masks 1 and 2 choose redundancy: 2 alone gives non-redundant rows, 1 alone gives
        // redundant rows, and both or neither add no clause. Masks 4 and 0x80 pair the same way
        // for alive and deleted rows, as do 0x40 and 0x20 for mask 8 of TRecording.nFlags.
        if (0 != (theFetchFlags.flags & 2) &&
                0 == (theFetchFlags.flags & 1)) { // non-redundant only
            whereList.add("TRecording.bRedundantForTime=0");
        }
        if (0 != (theFetchFlags.flags & 1) &&
                0 == (theFetchFlags.flags & 2)) { // redundant only
            whereList.add("TRecording.bRedundantForTime=1");
        }
        if ( 0 == (theFetchFlags.flags & 4) &&
                0 != (theFetchFlags.flags & 0x80)) { // deleted only
            whereList.add("TRecording.eDeleteState=1");
        }
        if (0 != (theFetchFlags.flags & 4) &&
                0 == (theFetchFlags.flags & 0x80)) { // alive only
            whereList.add("TRecording.eDeleteState=0");
        }
        if (0 != (theFetchFlags.flags & 0x40) &&
                0 == (theFetchFlags.flags & 0x20)) {  // without autorunning-calorie flag
            whereList.add("TRecording.nFlags&8==0");
        }
        if (0 != (theFetchFlags.flags & 0x20) &&
                 0 == (theFetchFlags.flags & 0x40)) { // with autorunning-calorie flag
            whereList.add("TRecording.nFlags&8");
        }

        // When only an id is given, the type is read from its row, so query_builder adds only that
        // type's joins and columns instead of all three.
        if (0 != _recordingId) {
            if (0 == recordingTypes.size()) { // no type given, look it up from the recording
                String recordingIdStr = String.valueOf(_recordingId);
                int recordingTypeInt = db.intForQuery("TRecording", "eType", "_id=?", new String[] { recordingIdStr });
                RecordingType rt = RecordingType.fromValue(recordingTypeInt);
                if (rt == RecordingType.UNDEFINED) {
                    throw new FPException(FPError.NOT_FOUND);
                }
                recordingTypes.add(rt);
            }
            whereList.add("TRecording._id=" + _recordingId);
        }

        if (0 != _generatorId) {
            whereList.add("TRecording._generatorId=" + _generatorId);
        }

        // End or start time, each with or without BLT, picks one of four timestamp columns. The
        // same column drives both the time filter and the ORDER BY.
        final String strTsField = (bUseEndTime ?
            (bUseBLT ? "TRecording.tTimeBLTEnd" : "TRecording.tTimeEnd") :
            (bUseBLT ? "TRecording.tTimeBLTStart" : "TRecording.tTimeStart") );

        // A zero timeIndexEnd means no time filter at all.
        if (0 != timeIndexEnd) {
            if (bSelectCriteriaEndTime) {
                buffer.append("(").append(strTsField).append("=0 OR ");
            }

            if (timeIndexStart == timeIndexEnd) {	// degenerate case, make it exact match
                buffer.append( strTsField + "=" + timeIndexStart);
            }
            else {
                // Example: start 100 and end 200 give BETWEEN 100 AND 199, and start 100 with end
                // 101 gives =100. With unended rows included, the clause becomes (field=0 OR field
                // BETWEEN 100 AND 199).
                final long inclusiveEnd = timeIndexEnd - 1;	// end is exclusive
                if (timeIndexStart == inclusiveEnd) {	// degenerate case, make it exact match
                    buffer.append(strTsField + "=" + timeIndexStart);
                }
                else {
                    buffer.append(strTsField + " BETWEEN " + timeIndexStart + " AND " + inclusiveEnd);
                }
            }
            if (bSelectCriteriaEndTime) {
                buffer.append(")");
            }
            whereList.add(buffer.toString());
            buffer.setLength(0);
        }

        // This includes any type looked up from the id above, since that step runs first.
        if (0 != recordingTypes.size()) {
            if (1 == recordingTypes.size()) {
                buffer.append("TRecording.eType=" + recordingTypes.get(0).value());
            }
            else {
                buffer.append("TRecording.eType IN (");
                for (RecordingType recordingType : recordingTypes) {
                    buffer.append(recordingType.value());
                    buffer.append(',');
                }
                buffer.setCharAt(buffer.length()-1, ')');
            }
            whereList.add(buffer.toString());
            buffer.setLength(0);
        }

        // The suffix always has an ORDER BY. LIMIT is added only for a nonzero limit; for example,
        // limit 50 newest-first gives ORDER BY field DESC LIMIT 50.
        buffer.append("ORDER BY ").append(strTsField).append(' ').append( bNewestFirst ? "DESC" : "ASC" );
        if (0 != limit) {
            buffer.append(" LIMIT " + limit);
        }

        if (null != outOrderBy) {
            outOrderBy.append(buffer);
        }
    }

    private ArrayList<String> order_where(ArrayList<String> in) {
		/*
		** Order the where clauses by the priority list below; clauses
		** matching no entry follow in their original order.
		*/
        ArrayList<String> out = new ArrayList<>();
        // n follows the list's shrinking size as matched clauses are removed in place from the
        // caller's list.
        int n = in.size();
        String[] priority = { "tTime", "_generatorId", "eType", "bRedundantForTime", "eState" };

        // Only the first clause containing each sentinel is moved, and any later clause with the
        // same sentinel stays among the extras. Matching is by substring, so tTimeStart and
        // tTimeBLTEnd clauses both match tTime. Example: [eState=2, _generatorId=5,
        // tTimeStart=100] becomes [tTimeStart=100, _generatorId=5, eState=2].
        for (String sentinel: priority) {
            for (int ii=0; ii < n; ii++) {
                String s = in.get(ii);
                if (s.length() > 0) {
                    if (s.contains(sentinel)) {
                        out.add(s);
                        // Breaking right after the remove keeps the loop from reading indices that
                        // have shifted.
                        in.remove(ii);
                        n--;
                        break;	// we found the field of interest, go on to the next
                    }
                }
            }
        }

        for (int ii=0; ii < n; ii++) {	// stick the extras where ever else they happen to be.
            // Empty strings are dropped in both passes.
            if (in.get(ii).length() > 0) {
                out.add(in.get(ii));
            }
        }

        return out;
    }

    /**
     * True for every pair except (Integer.MAX_VALUE, 0). For any other pair getRecordings takes
     * the temp-table path, and a zero count there gets a blank query from range_query_builder.
     */
    private static boolean valid(int firstRow, int rowCount) {
        // Integer.MAX_VALUE with a zero count means no range.
        return ! (Integer.MAX_VALUE == firstRow && 0 == rowCount);
    }
}
