/*
 * Builds SQL queries over TSlot and its per-type detail tables, and writes, deletes and aggregates
 * slot rows through the shared ActivityDatabase. The public getSlots overloads and the recording
 * and generator helpers all feed one private getSlots. It turns filter arguments into AND-ed WHERE
 * fragments plus an ORDER BY/LIMIT suffix. It then hands them to query_builder, or to
 * get_recording_slots when a recording id is given. Either way a SlotQuery is filled, its sql() is
 * run, and the bare cursor is wrapped in a SlotCursor. upsertSlot and deleteSlot change the base
 * table, the derived table and DUExport inside one transaction. That transaction is marked
 * successful only when every step succeeds.
 */
package com.telnonex.activitystorage;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class SlotStore {
    /**
     * Log tag, used when a recording id has no matching recording.
     */
    private static final String kMe = "SlotStore";

    void closeAllCompiledStatements() {
    }

    // ----------------------------------------------------------
    //                       class data
    // ----------------------------------------------------------
    private final ActivityDatabase db;

    /**
     * Central query builder behind all getSlots variants. A zero id, a false flag or a null or
     * empty list means "no filter"; each filter that is present adds one AND-ed WHERE fragment.
     * Returns null when tEnd < tStart, or when _slotId names a row whose type reads as UNDEFINED.
     * Values are concatenated into the SQL text rather than bound as arguments.
     */
    private SlotCursor getSlots(
        ArrayList<SlotType> slotTypes,
        ArrayList<GenType> genTypes, boolean bIncludeGenType,
        ArrayList<Long> genIds, boolean bIncludeGenIds,
        long tStart, long tEnd, boolean bUseBLT,
        boolean bExcludeRedundantSlots,
        long _generatorId, long _slotId, long _recordingId,
        boolean bDescending, int nLimit)
    {
        SlotCursor curRet;
        SlotQuery query = null;

        ArrayList<String> ar_where = new ArrayList<String>();

        StringBuilder strQuery = new StringBuilder();

        // A reversed range returns null rather than an empty cursor, so callers must null-check
        // the result.
        if (tEnd < tStart) {
            curRet = null;
            return curRet;
        }

        String strTimestamp;
        // The chosen column is used both for the time filter and for the ORDER BY below.
        if (bUseBLT) {
            strTimestamp = "TSlot.tBlt";
        }
        else {
            strTimestamp = "TSlot.tTimestamp";
        }

        // tEnd is exclusive and tEnd == 0 disables the time filter even if tStart is set. Example:
        // tStart=100, tEnd=160 gives "BETWEEN 100 AND 159"; tEnd=101 gives "=100". When tStart ==
        // tEnd the single value tStart is still matched.
        if (tEnd != 0) {
            strQuery.setLength(0);
            if (tStart == tEnd)
                strQuery.append(strTimestamp + "=" + tStart);
            else if (tStart == tEnd-1)
                strQuery.append(strTimestamp + "=" + tStart);
            else
                strQuery.append(strTimestamp + " BETWEEN " + tStart + " AND " + (tEnd-1));
            ar_where.add(strQuery.toString());
        }

        // Check for Recording first. If found, do thru recordings.
        if (_recordingId != 0) {
            // In the recording path only the time fragment built above is carried over. Slot type,
            // generator, slot id and redundancy filters are not applied.
            curRet = get_recording_slots(_recordingId, ar_where, bDescending, nLimit);

            return curRet;
        }

        // An empty list lets query_builder fill in its default set of types. A caller-supplied
        // list can be extended by this method or by query_builder.
        if (slotTypes == null) {
            slotTypes = new ArrayList<SlotType>();
        }

        if (slotTypes.size() != 0) {
            strQuery.setLength(0);

            // One type gives "=" and several give an IN list. For example, types whose values are
            // 1 and 3 give "TSlot.eSlotType IN (1,3)".
            if (slotTypes.size() == 1)
            {
                strQuery.append("TSlot.eSlotType=" + slotTypes.get(0).value());
            }
            else
            {
                strQuery.append("TSlot.eSlotType IN (");

                for (int i = 0; i < slotTypes.size(); i++)
                {
                    strQuery.append(slotTypes.get(i).value());
                    if (i < (slotTypes.size() - 1)) {
                        strQuery.append(',');
                    }
                    else {
                        strQuery.append(')');
                    }
                }
            }

            ar_where.add(strQuery.toString());
        }

        // Redundant rows are left out only on request; the short overloads below turn this on by
        // default.
        if (bExcludeRedundantSlots) {
            ar_where.add("TSlot.bRedundantForTime=0");
        }

        if (_generatorId != 0) {
            ar_where.add("TSlot._generatorId=" + _generatorId);
        }

        // When a slot id is given without types, that row's eSlotType is looked up first.
        // query_builder then joins only that type's detail tables instead of every default type. A
        // type read as UNDEFINED ends the query with null.
        if (_slotId != 0) {
            if (slotTypes.size() == 0) {
                long slotTypeI = db.longForQuery(
                    "TSlot",
                    "eSlotType",
                    "_id=?",
                    new String[]{ String.valueOf(_slotId) });

                SlotType st = SlotType.fromValue((int)slotTypeI);
                if (st == SlotType.UNDEFINED) {
                    return null;
                }

                slotTypes.add(st);
            }
            ar_where.add("TSlot._id=" + _slotId);
        }

        // bIncludeGenType false inserts NOT, so the listed generator types are excluded instead of
        // selected. For example, values 2 and 5 give "TGenerator.eType NOT IN (2,5)".
        if ((null != genTypes) && (genTypes.size() > 0))
        {
            strQuery.setLength(0);

            strQuery.append("TGenerator.eType ");

            if (bIncludeGenType == false) {
                strQuery.append("NOT ");
            }

            // Convert the types to Integers for the IN list
            ArrayList<Integer> genTypesInt = new ArrayList<Integer>();
            for (GenType type : genTypes) {
                genTypesInt.add(type.value());
            }

            strQuery.append("IN (")
                    .append(Util.toStringWithDelim(genTypesInt, ",", false))
                    .append(")");


            ar_where.add(strQuery.toString());
        }

        // The same include/exclude switch is applied to generator ids on TSlot._generatorId.
        if ((null != genIds) && (genIds.size() > 0))
        {
            strQuery.setLength(0);

            strQuery.append("TSlot._generatorId ");

            if (bIncludeGenIds == false) {
                strQuery.append("NOT ");
            }

            strQuery.append("IN (")
                    .append(Util.toStringWithDelim(genIds, ",", false))
                    .append(")");

            ar_where.add(strQuery.toString());
        }

        strQuery.setLength(0);

        // The suffix begins with a space so it can follow the WHERE clause directly.
        strQuery.append(" ORDER BY " + strTimestamp + ' ' + (bDescending ? "DESC" : "ASC"));

        // nLimit 0 means no LIMIT clause.
        if (nLimit != 0) {
            strQuery.append(" LIMIT " + nLimit);
        }

        query = query_builder(slotTypes, ar_where, strQuery.toString());

        // No bind arguments are passed because every value is already inlined in the SQL.
        Cursor bareCur = db.rawQuery(query.sql(), null);
        curRet = new SlotCursor(bareCur, query);
        return curRet;
    }


    /**
     * Public entry point with every generator type and id allowed, ascending order and no limit.
     */
    public SlotCursor getSlots(
        ArrayList<SlotType> slotTypes,
        long tStart, long tEnd, boolean bUseBLT,
        boolean bExcludeRedundantSlots,
        long _generatorId, long _slotId, long _recordingId)
    {
        return
            getSlots(
                slotTypes,
                null, true, // Include any generator type
                null, true, // Include any generator slots
                tStart, tEnd, bUseBLT,
                bExcludeRedundantSlots,
                _generatorId, _slotId, _recordingId, false, 0);
    }

    /**
     * Private form without a recording id; getSlotById relies on it to fetch a single row.
     */
    private SlotCursor getSlots(
            ArrayList<SlotType> slotTypes,
            long tStart, long tEnd, boolean bUseBLT,
            boolean bExcludeRedundantSlots,
            long _generatorId, long _slotId)
    {
        return
            getSlots(
                slotTypes,
                null, true, // Include any generator type
                null, true, // Include any generator slots
                tStart, tEnd, bUseBLT,
                bExcludeRedundantSlots,
                _generatorId, _slotId, 0, false, 0);
    }



    /**
     * Filters by generator only; a zero _generatorId means any generator.
     */
    public SlotCursor getSlots(
        ArrayList<SlotType> slotTypes,
        long tStart, long tEnd, boolean bUseBLT,
        boolean bExcludeRedundantSlots,
        long _generatorId)
    {
        return
            getSlots(
                slotTypes,
                null, true, // Include any generator type
                null, true, // Include any generator slots
                tStart, tEnd, bUseBLT,
                bExcludeRedundantSlots,
                _generatorId, 0, 0, false, 0);
    }

    public SlotCursor getSlots(
        ArrayList<SlotType> slotTypes,
        long tStart, long tEnd, boolean bUseBLT,
        boolean bExcludeRedundantSlots)
    {
        return
            getSlots(
                slotTypes,
                null, true, // Include any generator type
                null, true, // Include any generator slots
                tStart, tEnd, bUseBLT,
                bExcludeRedundantSlots,
                0, 0, 0, false, 0);
    }

    /**
     * Unlike the longer overloads, this one always excludes redundant slots.
     */
    public SlotCursor getSlots(
        ArrayList<SlotType> slotTypes,
        long tStart, long tEnd, boolean bUseBLT)
    {
        return
            getSlots(
                slotTypes,
                null, true, // Include any generator type
                null, true, // Include any generator slots
                tStart, tEnd, bUseBLT,
                true, 0, 0, 0, false, 0);
    }

    /**
     * Filters and orders on tTimestamp rather than tBlt, and excludes redundant slots.
     */
    public SlotCursor getSlots(
        ArrayList<SlotType> slotTypes,
        long tStart, long tEnd)
    {
        return
            getSlots(
                slotTypes,
                null, true, // Include any generator type
                null, true, // Include any generator slots
                tStart, tEnd, false,
                true, 0, 0, 0, false, 0);
    }

    /**
     * tStart and tEnd of 0 skip the time filter, so every slot of the recording is returned.
     */
    public SlotCursor getSlotsForRecording(long nId)
    {
        return
            getSlots(
                null, 0, 0,
                false, false, 0, 0, nId);
    }

    /**
     * An upper bound of Long.MAX_VALUE becomes "BETWEEN timestampSecs AND Long.MAX_VALUE-1". In
     * effect this selects the recording's slots at or after timestampSecs.
     */
    public SlotCursor getSlotsForRecordingAfterTime(
            long nId, long timestampSecs)
    {
        return
                getSlots(
                    null, timestampSecs, Long.MAX_VALUE, false,
                    false, 0, 0, nId);
    }



    /**
     * Return the slots requested, by slot and generator type
     *
     * @param slotTypes The types of slots expected to be returned
     * @param genTypes The types of generators expected for the slots
     * @param bIncludeGenType Whether or not to select the generator types listed (true) or to exclude them (false)
     * @param genIds List of generator IDs
     * @param bIncludeGenIds  Whether or not to select the generator IDs listed (true) or to exclude them (false)
     * @param bUseBLT  Whether to filter and order on the BLT timestamp (true) or the plain timestamp (false)
     * @param bExcludeRedundantSlots Whether slots marked redundant for time are excluded (true).
     * @param bDescending Whether the result is ordered by timestamp descending (true) or ascending (false)
     * @param nLimit The result set limit. 0 means no limit.
     */
    public SlotCursor getSlotsByGeneratorCharacteristics(
            ArrayList<SlotType> slotTypes,
            ArrayList<GenType> genTypes, boolean bIncludeGenType,
            ArrayList<Long> genIds, boolean bIncludeGenIds,
            long tStart, long tEnd, boolean bUseBLT,
            boolean bExcludeRedundantSlots,
            boolean bDescending, int nLimit)
    {
        // No single generator, slot or recording id is applied here; generator filtering goes only
        // through the type and id lists.
        return
            getSlots(
                slotTypes,
                genTypes, bIncludeGenType,
                genIds, bIncludeGenIds,
                tStart, tEnd, bUseBLT,
                bExcludeRedundantSlots,
                0, 0, 0, bDescending, nLimit);
    }


    /**
     * Returns null when the id matches no row or its type is UNDEFINED. The cursor is closed
     * before returning.
     */
    public Slot getSlotById(long nId)
    {
        SlotCursor rc = getSlots(null, 0, 0, false, false, 0, nId);

        Slot s = null;

        if ( rc != null ) {
            if (rc.moveToFirst()) {
                s = rc.slot();
            }
            rc.close();
        }

        return s;
    }

    /**
     * Latest tTimestamp among MONITOR slots, using a bound parameter for the type value.
     */
    public long maxMonSlotTime() {
        long max = db.longForQuery(
            "TSlot",
            new String[]{"max(tTimestamp)"},
            "eSlotType=?",
            new String[]{ String.valueOf(SlotType.MONITOR.value()) });

        return max;
    }

    /**
     * Returns the row id, or 0 on failure, and always writes that result back into slot.id. A
     * failed update therefore leaves the slot with id 0. The update path is taken only when
     * slot.id is non-zero and slot.dbid() is found in the base table.
     */
    public long upsertSlot(Slot slot) {
        if (slot == null) {
            throw new AssertionError();
        }

        long nId = 0;
        boolean ok = true;

        // The transaction covers the existence check and every write. It is ended once at the
        // bottom on every path that does not throw.
        db.beginTransaction();

        if (slot.id == 0)
            nId = 0;
        else {
            nId = db.longForQuery(
                    slot.getBaseTableName(),
                    "_id",
                    "_id=?",
                    new String[]{ String.valueOf(slot.dbid()) });
        }

        if (nId != 0) { // update
            // The location is written first and its id stored on the slot before the slot rows are
            // updated; a location id of 0 counts as failure.
            long locId = Util.upsertLocation(db, slot.getLocation());
            if (0 == locId) { ok = false; }
            if (ok) { slot.setLocationId(locId); }

            if (ok) {
                long nUpdated = db.update(
                    slot.getBaseTableName(),
                    slot.getBaseContentValues(),
                    slot.getBaseWhereString(),
                    slot.getBaseWhereArgs());
                // Each update must touch at least one row, otherwise the whole upsert is treated
                // as failed.
                ok = (0 != nUpdated);
            }

            if (ok) {
                long nUpdated = db.update(
                    slot.getDerivedTableName(),
                    slot.getDerivedContentValues(),
                    slot.getDerivedWhereString(),
                    slot.getDerivedWhereArgs());
                ok = (0 != nUpdated);
            }

            if (ok) {
                // The DUExport notice is part of the success condition, so its refusal keeps the
                // transaction from being marked successful.
                ok = DUExport.noteModifiedSlot(slot);
            }

            if (ok) {
                db.setTransactionSuccessful();
            }
            else {
                Log.d("BKC DEBUG", "upsertSlot failed update");
                nId = 0;
            }
        }
        else { // insert
            // On insert, the location id goes into the base row's values and the new base row id
            // goes into the derived row's values.
            long nLocId = Util.upsertLocation(db, slot.getLocation());
            if (nLocId != 0) {
                long nSlotId = db.insert(
                    slot.getBaseTableName(),
                    null,
                    slot.getBaseContentValues(nLocId));

                if (nSlotId != 0) {
                    nId = db.insert(
                        slot.getDerivedTableName(),
                        null,
                        slot.getDerivedContentValues(nSlotId));

                    if (nId != 0) {
                        // The derived row must get the same id as its base row; any mismatch
                        // throws.
                        if (nId != nSlotId) { throw new AssertionError(); }

                        slot.id = nId;
                        ok = DUExport.noteModifiedSlot(slot);
                        if (ok) {
                            // Unlike the update path, locationId is stored on the slot only once
                            // the whole insert has succeeded.
                            slot.locationId = nLocId;
                            db.setTransactionSuccessful();
                        }
                        else {
                            nId = 0;
                        }
                    }
                }
            }
            if (nId == 0) { // insert failed
                Log.d("BKC DEBUG", "upsertSlot failed insert");
            }
        }

        db.endTransaction();
        slot.id = nId;

        return nId;
    }

    /**
     * Returns true only when each of the two deletes removed exactly one row and DUExport accepted
     * the deletion. The slot is cleared on success, and also when its row no longer exists, in
     * which case false is returned.
     */
    public boolean deleteSlot(Slot slot)
    {
        boolean bRet = false;

        if (slot == null) {
            throw new AssertionError();
        }

        long nId = 0;

        db.beginTransaction();

        nId = db.longForQuery(
                slot.getBaseTableName(),
                "_id",
                "_id=?",
                new String[]{ String.valueOf(slot.dbid()) });

        if (nId == 0) { // Auto-clear vars, if we don't have a record anymore.
            slot.clear();
        }
        else {

            boolean ok = true;

            if (ok) {
                long nDeleted = db.delete(
                    slot.getBaseTableName(),
                    slot.getBaseWhereString(),
                    slot.getBaseWhereArgs());

                // Exactly one row is expected; zero or several count as failure.
                ok = (1 == nDeleted);
            }

            if (ok) {
                long nDeleted = db.delete(
                    slot.getDerivedTableName(),
                    slot.getDerivedWhereString(),
                    slot.getDerivedWhereArgs());

                ok = (1 == nDeleted);
            }

            if (ok) {
                ok = DUExport.noteDeletedSlot(slot);
            }

            if (ok) {
                db.setTransactionSuccessful();
                bRet = true;
                slot.clear();
            }
        }

        db.endTransaction();

        return bRet;
    }


    /**
     * Returns the tTimestamp of each MARKER slot of the given marker types, ascending. Both ends
     * of the range are inclusive, unlike getSlots. All values are bound as parameters. An empty
     * markerTypes list throws AssertionError.
     */
    public long[] getTimesOfMarkersWithActivityTypeForPeriod(
        long tStartTime, long tStopTime,
        ArrayList<MarkerType> markerTypes,
        long nGenId)
    {
        long[] ret = null;

        if (markerTypes.size() == 0) {
            throw new AssertionError();
        }
        else {
            ArrayList<String> whereArgsAL = new ArrayList<String>();

            StringBuilder sb = new StringBuilder();

            sb.append("SELECT tTimestamp FROM TSlot");
            sb.append(" JOIN TSlotMarkerDetail ON TSlot._id=TSlotMarkerDetail._slotId");
            sb.append(" WHERE tTimestamp BETWEEN ? AND ?");
            sb.append(" AND eSlotType=?");

            whereArgsAL.add(String.valueOf(tStartTime));
            whereArgsAL.add(String.valueOf(tStopTime));
            whereArgsAL.add(String.valueOf(SlotType.MARKER.value()));

            // A zero nGenId leaves out the generator filter.
            if (nGenId != 0) {
                sb.append(" AND _generatorId=?");
                whereArgsAL.add(String.valueOf(nGenId));
            }

            if (markerTypes.size() == 1) {
                sb.append(" AND TSlotMarkerDetail.eMarkerType=?");
                whereArgsAL.add(String.valueOf(markerTypes.get(0).value()));
            }
            else { // more than one type
                // One placeholder is added per type, matched by one argument each. For example,
                // three types give "IN (?,?,?)".
                sb.append(" AND TSlotMarkerDetail.eMarkerType IN (");

                int count = markerTypes.size();
                for (int i = 0; i < count; i++) {
                    sb.append("?");
                    whereArgsAL.add(String.valueOf(markerTypes.get(i).value()));

                    if (i == (count-1)) {
                        sb.append(")");
                    }
                    else {
                        sb.append(",");
                    }
                }
            }

            sb.append(" ORDER BY tTimestamp ASC");

            String[] whereArgs = new String[whereArgsAL.size()];
            whereArgs = whereArgsAL.toArray(whereArgs);

            Cursor cur = db.rawQuery(sb.toString(), whereArgs);

            // The array is sized from the row count, so the loop below fills each element exactly
            // once.
            ret = new long[cur.getCount()];

            int i = 0;
            for (boolean ok = cur.moveToFirst(); ok; ok = cur.moveToNext()) {
                ret[i++] = cur.getLong(0);
            }

            cur.close();
        }

        return ret;
    }


    public long[] getTimesOfMarkersWithActivityTypeForPeriod(
            long tStartTime, long tStopTime,
            ArrayList<MarkerType> markerTypes)
    {
        return getTimesOfMarkersWithActivityTypeForPeriod(
            tStartTime, tStopTime, markerTypes, 0);
    }

    /**
     * Loads marker slots as SlotMark objects in ascending time order. Restricting slotTypes to
     * MARKER makes query_builder join only the marker tables. The time filter is inclusive and
     * uses both bounds as given whenever either is non-zero, so a caller wanting an open end must
     * pass an explicit upper bound.
     */
    public ArrayList<SlotMark> getMarkersOfTypeForPeriod(
            ArrayList<MarkerType> markerTypes,
            long tStartTime, long tStopTime, long nGenId)
    {
        ArrayList<SlotType> slotTypes = new ArrayList<SlotType>(1);
        slotTypes.add(SlotType.MARKER);

        ArrayList<String> ar_where = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();

        if ((tStartTime != 0) || (tStopTime != 0)) {
            sb.append("TSlot.tTimestamp BETWEEN ");
            sb.append(tStartTime);
            sb.append(" AND ");
            sb.append(tStopTime);

            ar_where.add(sb.toString());
            sb.setLength(0);
        }

        // With marker types, the filter is on the marker detail; without them, it falls back to
        // requiring eSlotType MARKER.
        if (markerTypes != null && markerTypes.size() > 0) {
            sb.append("TSlotMarkerDetail.eMarkerType");

            if (markerTypes.size() == 1) {
                sb.append('=');
                sb.append(markerTypes.get(0).value());
            }
            else {
                sb.append(" IN (");
                int count = markerTypes.size();
                for (int i = 0; i < count; i++) {
                    sb.append(markerTypes.get(i).value());

                    if (i == (count - 1)) {
                        sb.append(")");
                    } else {
                        sb.append(",");
                    }

                }
            }
            ar_where.add(sb.toString());
            sb.setLength(0);
        }
        else {
            ar_where.add("TSlot.eSlotType=" + SlotType.MARKER.value());
        }

        if (nGenId != 0) {
            sb.append("TSlot._generatorId=");
            sb.append(nGenId);
            ar_where.add(sb.toString());
            sb.setLength(0);
        }

        SlotQuery query = query_builder(
            slotTypes, ar_where, "ORDER BY TSlot.tTimestamp ASC");

        Cursor bareCur = db.rawQuery(query.sql(), null);

        SlotCursor cursor = new SlotCursor(bareCur, query);

        ArrayList<SlotMark> result = new ArrayList<SlotMark>(cursor.getCount());

        // Iteration starts with moveToNext on the fresh cursor, not moveToFirst.
        boolean ok = cursor.moveToNext();

        while (ok) {
            SlotMark slot = cursor.slotMark();
            // Every row must decode as a SlotMark; a null result throws.
            if (slot == null) { throw new AssertionError(); }

            result.add(slot);
            ok = cursor.moveToNext();
        }
        cursor.close();

        return result;
    }

    /**
     * Sets bIsAerobic on the activity details of every slot whose tTimestamp lies in [tStart,
     * tEnd] inclusive. Always returns true, whatever number of rows was updated.
     */
    public boolean markAsAerobicSlotsInRangeInclusive(
        long tStart, long tEnd)
    {
        ContentValues cv = new ContentValues();
        cv.put("bIsAerobic", "1");
        db.update(
            "TSlotActivityDetail",
            cv,
            "_slotId IN (SELECT _id FROM TSlot WHERE tTimestamp BETWEEN ? AND ?)",
            new String[]{String.valueOf(tStart), String.valueOf(tEnd)} );

        return true;
    }

    /**
     * Returns false without querying when out is null; otherwise returns the result of
     * SlotAct.fast_slot_rollup, which fills out.
     */
    public boolean rollupActivity(
        TimeMode timeMode, long tStart, long tEnd, SlotRollup out)
    {
        boolean ok = false;

        if (out != null) {
            ok = SlotAct.fast_slot_rollup(db, timeMode, tStart, tEnd, out);
        }

        return ok;
    }

    /**
     * Runs the static setup of Slot and eight other slot classes in a fixed order.
     */
    static void static_initializer()
    {
        Slot.static_initializer();
        SlotAct.static_initializer();
        SlotRec.static_initializer();
        SlotSleep.static_initializer();
        SlotRMR.static_initializer();
        SlotMark.static_initializer();
        SlotLog.static_initializer();
        SlotHeart.static_initializer();
        SlotWeight.static_initializer();
    }

    // ----------------------------------------------------------
    //                    private class methods
    // ----------------------------------------------------------
    public SlotStore(ActivityDatabase db)
    {
        this.db = db;
    }

    /**
     * Picks the detail table, columns and join map from the recording's eType. TIMED uses the
     * recording columns over TSlotActivityDetail, typed TEN_SEC. SLEEP and NAP use
     * TSlotSleepDetail, typed SLEEP. A type of 0 is logged as a missing recording and throws; any
     * other type also throws. The query starts from the detail table rather than TSlot, and the
     * recording-id condition is appended to the caller's where list.
     */
    private SlotCursor get_recording_slots(
        long _recordingId,
        ArrayList<String> where,
        boolean bDesc, int nLimit)
    {
        int recTypeInt = (int)db.longForQuery(
            "TRecording",
            new String[] { "eType" },
            "_id=?",
            new String[] { String.valueOf(_recordingId) });

        ArrayList<SlotType> slotTypes = new ArrayList<SlotType>();

        SlotQuery query = new SlotQuery();

        HashMap<String,String> mapJoin = new HashMap<String,String>();

        ArrayList<String> columns = new ArrayList<String>();
        String strDetailTable;

        if (recTypeInt == RecordingType.TIMED.value()) {
            mapJoin.putAll(SlotRec.db_join_map());

            columns.addAll(SlotRec.db_columns());

            strDetailTable = "TSlotActivityDetail";

            slotTypes.add(SlotType.TEN_SEC);
        }
        else if ((recTypeInt == RecordingType.SLEEP.value())
             || (recTypeInt == RecordingType.NAP.value()))
        {
            mapJoin.putAll(SlotSleep.db_join_map());

            columns.addAll(SlotSleep.db_columns());

            strDetailTable = "TSlotSleepDetail";

            slotTypes.add(SlotType.SLEEP);
        }
        else if (recTypeInt == 0) {
            Log.w(kMe, "Recording " + _recordingId + " does not exist");
            throw new AssertionError("invalid recording ID");
        }
        else {
            throw new AssertionError("invalid recording type");
        }

        // Returns null only if the chosen class supplied an empty join map while a where list
        // exists.
        if ((mapJoin.size() == 0 && where != null)) {
            return null;
        }

        // Recording mode plus the detail table as the FROM table set this query apart from the
        // TSlot-based ones built by query_builder.
        query.setRecordingQueryMode();
        query.setSlotTypes(slotTypes);
        query.setColumns(columns);
        query.setTables(strDetailTable);
        query.setJoinMap(mapJoin);

        where.add(strDetailTable + "._recordingId=" + _recordingId);
        query.setWhere(where);
        // Built the same way as in getSlots: ascending or descending on tTimestamp, and no LIMIT
        // when nLimit is 0.
        String strSuffix = "ORDER BY TSlot.tTimestamp " + (bDesc ? "DESC" : "ASC") + ((nLimit !=0) ? " LIMIT " + nLimit : "");
        query.setSuffixStr(strSuffix);

        Cursor bareCur = db.rawQuery(query.sql(), null);
        SlotCursor curRet = new SlotCursor(bareCur, query);

        return curRet;
    }

    //  private methods for query builder call
    private SlotQuery query_builder(
        ArrayList<SlotType> slotTypes, String where)
    {
        // Wraps one WHERE fragment in a list and uses an empty suffix.
        ArrayList<String> where_array = new ArrayList<String>(1);

        where_array.add(where);
        return query_builder(slotTypes, where_array, "");
    }

    private SlotQuery query_builder(
        ArrayList<SlotType> slotTypes, String where, String orderBy)
    {
        // Same as the previous overload, but with a caller-supplied suffix.
        ArrayList<String> where_array = new ArrayList<String>(1);

        where_array.add(where);
        return query_builder(slotTypes, where_array, orderBy);
    }

    /**
     * Merges the join map and columns of each requested slot type into one SlotQuery over TSlot.
     */
    private SlotQuery query_builder(
        ArrayList<SlotType> slotTypes,
        ArrayList<String> whereList,
        String orderBy)
    {
        // An empty list is filled in place with seven default types, so the caller's list grows
        // too. LOG is handled below but is not part of this default set.
        if (slotTypes.size() == 0) {
            slotTypes.add(SlotType.MONITOR);
            slotTypes.add(SlotType.RECORDING);
            slotTypes.add(SlotType.SLEEP);
            slotTypes.add(SlotType.MARKER);
            slotTypes.add(SlotType.RMR);
            slotTypes.add(SlotType.HEART_RATE);
            slotTypes.add(SlotType.WEIGHT);
        }

        SlotQuery queryRet = new SlotQuery();

        {
            HashMap<String,String> mapJoin = new HashMap<String,String>();
            ArrayList<String> columns = new ArrayList<String>();

            // Join maps are merged by key, so a table shared by several types is joined once;
            // columns are appended in type order with duplicates kept. Any type without a case,
            // such as TEN_SEC, throws AssertionError.
            for (SlotType slotType : slotTypes) {
                switch (slotType) {
                    case MONITOR:
                        mapJoin.putAll(SlotMon.db_join_map());
                        columns.addAll(SlotMon.db_columns());
                        break;

                    case RECORDING:
                        mapJoin.putAll(SlotRec.db_join_map());
                        columns.addAll(SlotRec.db_columns());
                        break;

                    case SLEEP:
                        mapJoin.putAll(SlotSleep.db_join_map());
                        columns.addAll(SlotSleep.db_columns());
                        break;

                    case RMR:
                        mapJoin.putAll(SlotRMR.db_join_map());
                        columns.addAll(SlotRMR.db_columns());
                        break;

                    case HEART_RATE:
                        mapJoin.putAll(SlotHeart.db_join_map());
                        columns.addAll(SlotHeart.db_columns());
                        break;

                    case MARKER:
                        mapJoin.putAll(SlotMark.db_join_map());
                        columns.addAll(SlotMark.db_columns());
                        break;

                    case LOG:
                        mapJoin.putAll(SlotLog.db_join_map());
                        columns.addAll(SlotLog.db_columns());
                        break;

                    case WEIGHT:
                        mapJoin.putAll(SlotWeight.db_join_map());
                        columns.addAll(SlotWeight.db_columns());
                        break;

                    default:
                        throw new AssertionError();
                }
            }

            queryRet.setSlotTypes(slotTypes);
            queryRet.setColumns(columns);
            queryRet.setTables("TSlot");
            queryRet.setJoinMap(mapJoin);
            queryRet.setWhere(whereList);
            queryRet.setSuffixStr(orderBy);
        }

        return queryRet;
    }
}
