/*
 * Turns band records that arrive during a sync into rows in the activity store: slots, recordings,
 * statistics, battery, hardware and location data. Public calls from the sync side only deposit a
 * work item, and process() handles each one in turn, so any failure is reported later through
 * getLastError. The expected order is startSync, then hereComeRecords and processRecord for each
 * batch, then datacomRequestingMoreRecords to commit that batch, then storeLastRecordId and
 * endSync. Open sleep, timed and nap recordings are cached between records, and syncTimeRange
 * grows to cover every stored record and closed recording. It is stamped on the generator at the
 * end.
 */
package com.telnonex.synchromesh;

import android.database.sqlite.SQLiteConstraintException;

import com.telnonex.activeband.ABDefs;
import com.telnonex.activitystorage.ActType;
import com.telnonex.activitystorage.ActivityLocation;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.BatteryInfo;
import com.telnonex.activitystorage.DataAccessManager;
import com.telnonex.activitystorage.DeviceHardwareStats;
import com.telnonex.activitystorage.GenChannelType;
import com.telnonex.activitystorage.GenStore;
import com.telnonex.activitystorage.Generator;
import com.telnonex.activitystorage.HistogramEntry;
import com.telnonex.activitystorage.MarkerType;
import com.telnonex.activitystorage.Recording;
import com.telnonex.activitystorage.RecordingCalState;
import com.telnonex.activitystorage.RecordingCursor;
import com.telnonex.activitystorage.RecordingFetchFlags;
import com.telnonex.activitystorage.RecordingNap;
import com.telnonex.activitystorage.RecordingSleep;
import com.telnonex.activitystorage.RecordingState;
import com.telnonex.activitystorage.RecordingStore;
import com.telnonex.activitystorage.RecordingTimed;
import com.telnonex.activitystorage.RecordingType;
import com.telnonex.activitystorage.SleepMeasurementSite;
import com.telnonex.activitystorage.Slot;
import com.telnonex.activitystorage.SlotAct;
import com.telnonex.activitystorage.SlotLog;
import com.telnonex.activitystorage.SlotMark;
import com.telnonex.activitystorage.SlotMon;
import com.telnonex.activitystorage.SlotRMR;
import com.telnonex.activitystorage.SlotRec;
import com.telnonex.activitystorage.SlotSleep;
import com.telnonex.activitystorage.SlotType;
import com.telnonex.activitystorage.StatRecord;
import com.telnonex.activitystorage.SyncTimeRange;
import com.telnonex.activitystorage.Time;
import com.telnonex.support.ConsumerThread;
import com.telnonex.support.Logger;
import com.telnonex.support.broadcaster.Broadcaster;
import com.telnonex.support.broadcaster.PortEvent;
import com.telnonex.types.SleepType;
import com.telnonex.types.band.records.ABCalStepHistRecord;
import com.telnonex.types.band.records.ABEpochRecord;
import com.telnonex.types.band.records.ABGmtRecord;
import com.telnonex.types.band.records.ABInfoBatteryRecord;
import com.telnonex.types.band.records.ABInfoHostNoteRecord;
import com.telnonex.types.band.records.ABInfoHwStatRecord;
import com.telnonex.types.band.records.ABInfoLocationRecord;
import com.telnonex.types.band.records.ABInfoRecord;
import com.telnonex.types.band.records.ABInfoSleepRecordingMetaDataRecord;
import com.telnonex.types.band.records.ABInfoVersionRecord;
import com.telnonex.types.band.records.ABLocationRecord;
import com.telnonex.types.band.records.ABMarkerRecord;
import com.telnonex.types.band.records.ABRecord;
import com.telnonex.types.band.records.ABSleepRecord;
import com.telnonex.types.band.records.ABStatRecord;
import com.telnonex.types.band.records.ABStepRecord;
import com.telnonex.types.band.records.ABSummaryRecord;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The sync-facing methods keep no database state of their own, apart from lastRecordQueued. All
 * writes and the recording caches are touched from process() and the helpers it calls.
 */
public class ABDatabaseInserter extends ConsumerThread {

    private static final Logger log = Logger.getLogger(ABDatabaseInserter.class);

    /**
     * Helper over the same activity store, used for conflict-resolving slot saves, recording saves
     * and the end-of-sync chores.
     */
    private final DataAccessManager dam;
    private final Generator generator;

    /**
     * Latched error: once it is not NOERR, record and batch work items are skipped until
     * getLastError resets it. START_SYNC and EndSync items still run.
     */
    private ABError lastError = ABError.NOERR;

    /**
     * Sentinel items that carry no data. process() tells them apart by reference identity, so each
     * must stay a distinct instance.
     */
    private static final WorkItem START_SYNC = new WorkItem();
    private static final WorkItem STORE_LAST_RECORD_ID = new WorkItem();
    private static final WorkItem REQUESTING_MORE_RECORDS = new WorkItem();
    private static final WorkItem HERE_COME_RECORDS = new WorkItem();

    /**
     * Queued form of a processRecord call; the caller's output array is not carried, and process()
     * passes null in its place.
     */
    private static class ProcessRecordData extends WorkItem {
        final ABRecord record;
        final boolean last;
        public ProcessRecordData(ABRecord rec, boolean f) { record = rec; last = f; }
    }

    /**
     * Queued arguments of endSync; range is the caller's object, which is filled in when the item
     * is processed.
     */
    private static class EndSync extends WorkItem {
        public final boolean ok;
        public final boolean completelyComplete;
        public final SyncTimeRange range;

        public EndSync(boolean o, boolean cc, SyncTimeRange rng) {
            ok = o; completelyComplete = cc; range = rng;
        }
    }

    private int currentBLT;	// most recent band local time GMT offset; updated when an
                            // ABGmtRecord carries an offset different from it
    private RecordingTimed currentRecordingTimed;
    private RecordingSleep currentRecordingSleep;
    private RecordingNap currentRecordingNap;
    /**
     * Earliest and latest epoch times, with their GMT offsets, of the data stored in this sync;
     * reset by startSync_real and copied out by endSync_real.
     */
    private SyncTimeRange syncTimeRange;
    /**
     * Location stamped on every new slot and recording; starts as the generator's location and
     * changes when a location record differs in 2D.
     */
    private ActivityLocation currentLocation;
    /**
     * Database ids of recordings that were paused or in progress when the sync started. They are
     * compared at the end to broadcast start and stop events, and they protect BLE recordings from
     * auto-deletion.
     */
    private ArrayList<Long> startInProgressIds;

    private ActivityStoreInternal activityStore;

    private ABCalibrator calibrator;

    /**
     * Expands each record before it is stored and tracks the next expected record id, which is
     * used to work out the last record seen.
     */
    private ABInflater inflater;

    /**
     * Short date-time formatter used only by the format helpers.
     */
    private final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                                                 DateFormat.SHORT);

    /**
     * Parallel to RECORDING_MAX_DURATIONS: index i of each array must describe the same recording
     * type, so both must keep the same order and length.
     */
    private static final RecordingType[] RECORDING_TYPES
        = { RecordingType.SLEEP, RecordingType.TIMED, RecordingType.NAP };

    /**
     * Limits in seconds, compared against a record's epoch time minus the recording's start.
     */
    private static final int[] RECORDING_MAX_DURATIONS
        = { 20 * 3600,  // sleep recordings can be 20 hours long
            12 * 3600,  // timed recordings can be 12 hours long
            20 * 3600}; // nap   recordings can be 20 hours long

    /**
     * Counter kept on the caller's side at queue time, not in process(); it predicts each record
     * id so that gaps in epoch record ids can be logged.
     */
    private long lastRecordQueued = 0;

    private long generatorId;

    /**
     * Looks the generator up by id and delegates; an id that the store cannot resolve fails when
     * the other constructor dereferences it.
     */
    public ABDatabaseInserter(ActivityStoreInternal as, long generatorId, ABCalibrator c) {
        this(as, as.genStore().getGeneratorById(generatorId), c);
    }
    /**
     * Both the store and the calibrator are required and throw NullPointerException when null; the
     * generator is dereferenced at once, so it must also be non-null.
     */
    public ABDatabaseInserter(ActivityStoreInternal as, Generator generator, ABCalibrator c) {
        super(false, 128, null);

        // assert!
        if (as == null) throw new NullPointerException();
        if (c == null) throw new NullPointerException();

        this.activityStore = as;
        this.generatorId = generator.dbid();
        this.calibrator = c;
        this.generator = generator;

        // The initial location comes from the generator, so slots stored before any location
        // record use the band's last known position.
        currentLocation = generator.location();
        dam = new DataAccessManager(as);
        syncTimeRange = new SyncTimeRange();
        inflater = new ABInflater();
    }

    /**
     * Always reports true; whether the reset worked is known only after process() runs it, through
     * getLastError.
     */
    public boolean startSync() {
        this.deposit(START_SYNC);
        return true;
    }

    public boolean storeLastRecordId() {
        this.deposit(STORE_LAST_RECORD_ID);
        return true;
    }

    /**
     * Reports true at once; the real result of the end-of-sync chores is latched as DB_ERROR on
     * failure.
     */
    public boolean endSync(boolean ok, boolean completelyComplete, SyncTimeRange outRange) {
        this.deposit(new EndSync(ok, completelyComplete, outRange));
        return true;
    }

    /**
     * reqRecId is not used; the queued item commits the current batch and refreshes the sync
     * times.
     */
    public ABError datacomRequestingMoreRecords(long reqRecId) {
        this.deposit(REQUESTING_MORE_RECORDS);
        return ABError.NOERR;
    }

    public ABError hereComeRecords() {
        this.deposit(HERE_COME_RECORDS);
        return ABError.NOERR;
    }

    /**
     * Queues the record, then updates lastRecordQueued right away on the calling thread. Example:
     * after epoch record 100 and two other records the counter is 102, so an epoch record 105 logs
     * an error before the counter jumps to 105. outLastRecordSeen therefore reports the queued id,
     * not the stored one.
     */
    public ABError processRecord(ABRecord record, boolean last, long[] outLastRecordSeen) {
        this.deposit(new ProcessRecordData(record, last));

        if(record instanceof ABEpochRecord) {
            ABEpochRecord epochRec = (ABEpochRecord)record;
            if ((lastRecordQueued != 0) && ((lastRecordQueued + 1) != epochRec.recordId))
                log.error("DB inserter got unexpected epoch record id " + epochRec.recordId + " when expecting " + (lastRecordQueued + 1));
            lastRecordQueued = epochRec.recordId;
        } else {
            lastRecordQueued++;
        }
        if (outLastRecordSeen != null) outLastRecordSeen[0] = lastRecordQueued;

        return ABError.NOERR;
    }

    /**
     * Dispatches one queued payload: sentinels by identity, the others by class. Each failure is
     * written to lastError under the object lock, so it lines up with getLastError's
     * read-and-reset.
     */
    @Override
    protected void process(Object payload, int numItems) {

        if (payload == START_SYNC) {
            boolean result = startSync_real();
            if(result == false) {
                log.error("DB inserter got error from startSync()");
                synchronized(this) { lastError = ABError.DB_ERROR; }
            }
        } else if (payload == STORE_LAST_RECORD_ID) {
            if(lastError == ABError.NOERR) {
                // The inflater's next id minus one is the last record inflated. A value of 0 or
                // less means nothing was inflated, and then the generator is not saved.
                long lastRecordSeen = inflater.getNextRecordId() - 1;
                if (lastRecordSeen > 0) {
                    int now = (int)(System.currentTimeMillis() / 1000);
                    GenStore gs = activityStore.genStore();
                    generator.setLastRecordId(lastRecordSeen);
                    if(gs.upsertGenerator(generator) <= 0) {
                        log.error("DB inserter got error from storeLastRecordId()");
                        synchronized(this) { lastError = ABError.DB_ERROR; }
                    }
                }
            }
        } else if (payload == REQUESTING_MORE_RECORDS) {
            if(lastError == ABError.NOERR) {
                ABError result = requestingMoreRecords_real();
                if(result != ABError.NOERR) {
                    log.error("DB inserter got error from requestingMoreRecords(): " + result);
                    synchronized(this) { lastError = result; }
                }
            }
        } else if (payload == HERE_COME_RECORDS) {
            if(lastError == ABError.NOERR) {
                ABError result =  hereComeRecords_real();
                if(result != ABError.NOERR) {
                    log.error("DB inserter got error from hereComeRecords(): " + result);
                    synchronized(this) { lastError = result; }
                }
            }
        } else if (payload instanceof EndSync) {
            EndSync endSync = (EndSync)payload;
            boolean result = endSync_real(endSync.ok, endSync.completelyComplete, endSync.range);
            if(result != true) {
                log.error("DB inserter got error from endSync()");
                synchronized(this) { lastError = ABError.DB_ERROR; }
            }
        } else if (payload instanceof ProcessRecordData) {
            if(lastError == ABError.NOERR) {
                ProcessRecordData prd = (ProcessRecordData) payload;
                // No output array is passed here; the last record seen is reported only through
                // processRecord's queue-time counter.
                ABError result = processRecord_real(prd.record, prd.last, null);
                if (result != ABError.NOERR) {
                    log.error("DB inserter got error from processRecord(): " + result);
                    synchronized(this) { lastError = result; }
                }
            }
        } else {
            // Any other payload type is a programming error and stops processing with an exception
            // after logging.
            log.error("DB inserter got unkown object to process: " + payload);
            throw new IllegalArgumentException();
        }
    }

    /**
     * Reads and clears in one synchronized step, so a given error is returned to only one caller.
     */
    public synchronized ABError getLastError() {
        ABError ret = lastError;
        lastError = ABError.NOERR;
        return ret;
    }

    /**
     * Returns the latched error without clearing it.
     */
    public ABError peekLastError() {
        return lastError;
    }

    /**
     * Clears the recording caches so each type is reloaded from the store on first use in this
     * sync, and snapshots the ids of recordings in progress. The snapshot must be taken before any
     * record is processed.
     */
    private boolean startSync_real() {
        currentRecordingTimed = null;
        currentRecordingSleep = null;
        currentRecordingNap = null;
        startInProgressIds = in_progress();
        syncTimeRange.reset();
        // Seeds the band local time offset from the store, so only a GMT record with a different
        // offset writes a new entry.
        currentBLT = activityStore.mostRecentBLT();
        return true;
    }

    /**
     * Requires startSync_real to have run first, because startInProgressIds is used and cleared
     * here.
     */
    private boolean endSync_real(boolean ok, boolean completelyComplete, SyncTimeRange out) {

        syncTimeRange.lastSync = Time.time();
        syncTimeRange.hostGmtOffsetLastSync = Time.hostGmtOffset();
        if (completelyComplete == true) {
            // The successful-sync time advances only when the whole sync completed, while lastSync
            // is stamped on every end.
            generator.setLastSuccessfulSyncTime(syncTimeRange.lastSync);
        }
        boolean result = dam.doSyncEndChores(ok, generator, syncTimeRange);
        // Runs after the chores and before the range is copied out, so open recordings end one
        // second past the newest stored record, or at the current time for a complete sync.
        updateOpenRecordingEndTimes(completelyComplete);
        if (out != null) out.assign(syncTimeRange);
        // In-progress start and stop events are broadcast only for a sync that ended ok; the
        // snapshot is cleared either way.
        if (ok) fire_in_progress(startInProgressIds, this.in_progress());
        startInProgressIds.clear();
        return result;
    }

    /**
     * Marks the end of a batch: stamps the sync times on the generator and, if a transaction is
     * open, saves the generator and commits, so records stored so far persist before more are
     * requested.
     */
    private ABError requestingMoreRecords_real() {
        syncTimeRange.lastSync = Time.time();
        syncTimeRange.hostGmtOffsetLastSync = Time.hostGmtOffset();
        generator.updateLastSyncTimes(syncTimeRange);
        if (activityStore.inTransaction()) {
            // Save the generator, then commit the open transaction.
            if(activityStore.genStore().upsertGenerator(generator) <= 0) {
                // On a failed generator save the transaction is ended without being marked
                // successful, and DB_ERROR latches, so the rest of the records in this sync are
                // skipped.
                activityStore.endTransaction();
                return ABError.DB_ERROR;
            }
            // Fixed to false, so the branch below always commits instead of yielding.
            final boolean yieldDontCommit = false;

            if (yieldDontCommit) activityStore.yieldIfContendedSafely();
            else { activityStore.setTransactionSuccessful();
                   activityStore.endTransaction();  }
        }
        return ABError.NOERR;
    }

    private ABError hereComeRecords_real() {
        // Opens a transaction per batch unless one is already open; datacomRequestingMoreRecords
        // commits it.
        if (!activityStore.inTransaction()) {
        	activityStore.beginTransaction();
        }
        GenStore gs = activityStore.genStore();
        // Reloads the generator row into the shared generator object so that fields written by
        // others, such as lastServerRecordId, are current before records are handled.
        Generator gen = gs.getGeneratorById(generator.dbid());
        ABError e;
        if (gen != null && gen.ok()) {
        	generator.assign(gen);
        	e = ABError.NOERR;
        } else {
        	e = ABError.DB_ERROR;
        }
        return e;
    }

    /**
     * Stores one inflated record and advances the sync time range. A DB_ERROR or constraint
     * failure from the store is logged in the store's error table and not returned, so one bad
     * record does not stop the sync. Only a record of size 0 or less and a failed forced close
     * return an error.
     */
    private ABError processRecord_real(ABRecord record, boolean last, long[] outLastRecordSeen) {

        ABError err;
        if (record.getSize() <= 0) err = ABError.BAD_CONTENT;
        else {
            // Inflation and the generator's last record id advance before the time check, so a
            // record with an early timestamp still counts as seen though nothing is stored.
            inflater.inflate(record);
            //todo, add active seconds to stat record
            if(!(record instanceof ABGmtRecord)) {
                generator.setLastRecordId(record.recordId);
            }
            // Records stamped before 1262304000 seconds return here, before the range, BLT or any
            // table is touched.
            if (record.epochTime < 1262304000) {  // Jan 1, 2010 00:00:00 GMT, in seconds since 1970
                return ABError.NOERR;  //判断时间是否有效
            }
            // The first stored record of a sync seeds both ends of the range and both offsets.
            if (syncTimeRange.isNotSet()) {
                syncTimeRange.r.start = syncTimeRange.r.end = record.epochTime;
                syncTimeRange.gmtOffsetOldest = syncTimeRange.gmtOffsetNewest = record.gmtOffset;
            }
            // We get the sync time range from the earliest and latest
            // records we stash in the DB.  Database errors below are
            // ignored with respect to the sync time range.
            if (record.gmtOffset != currentBLT && record instanceof ABGmtRecord) {
                // Only a GMT record whose offset differs from the current one writes a new band
                // local time entry.
                activityStore.storeNewBLT(record.epochTime, record.gmtOffset);
                currentBLT = record.gmtOffset;
            }

            if (outLastRecordSeen != null) {

                // The last record seen is the one before the inflater's next record id.
                
                long lastRecordSeen = inflater.getNextRecordId();
                // A next id of 0 stays 0 instead of becoming -1.
                if (lastRecordSeen > 0) lastRecordSeen--;
                outLastRecordSeen[0] = lastRecordSeen;
            }
            // Preset to NOERR so that a constraint exception, which skips the assignment in the
            // try, leaves err at NOERR.
            err = ABError.NOERR;
            try {
                err = put_cooked_rec_in_db(record);
                if (err == ABError.DB_ERROR) {
                    activityStore.addError(System.currentTimeMillis(), "Got DB_ERROR", record.toString());
                    err = ABError.NOERR;
                }
            }
            catch (SQLiteConstraintException sqlce) {
                activityStore.addError(System.currentTimeMillis(), sqlce.toString(), record.toString());
            }
            if(err == ABError.NOERR) {
                // Checked after every stored record, so a recording whose close marker never
                // arrives is ended once a later record is past its maximum length.
                err = force_close_excessively_long_open_recordings(record);
            }
            if(err == ABError.NOERR) {
                // The range end moves only after a fully handled record, so a failed forced close
                // leaves it at the previous record.
                syncTimeRange.r.end = record.epochTime;
                syncTimeRange.gmtOffsetNewest = record.gmtOffset;
            }
            
        }

        return err;
    }

    /**
     * Switches on the numeric record type and casts to the matching record class. Types 3 to 7 and
     * 9 to 11 are handled and any other type is only logged. Most database failures return
     * DB_ERROR at once, and all other paths end with NOERR.
     */
    ABError put_cooked_rec_in_db(ABRecord record) {

        // The record is "cooked" here: the caller has already inflated it
        // into the form stored in the database.

        ABError rc;

        log.debug("put_cooked_rec_in_db, record is " + record.getClass().toString());

        switch(record.getType()) {

                
        // Step records: stepRecordType 0 makes a monitor slot saved with conflict resolution, and
        // type 1 makes a slot tied to the open timed recording.
        case 3: {
            ABStepRecord stepRec = (ABStepRecord)record;
            Slot slot = createStepSlot(stepRec);
            if (slot.getType() == SlotType.MONITOR) {
                if (!dam.resolveAnyConflictAndSave(slot)) {
                    rc = ABError.DB_ERROR; return rc;
                }
            } else if (slot.getType() == SlotType.RECORDING) {
                Recording recording = validate_cache_for(RecordingType.TIMED);
                if (recording == null || !recording.ok()) {
                    // No stopwatch recording open: we cannot store
                    // this orphan step record.  Log about it and return
                    // a NOERR.  Note that this will happen for a step
                    // record that is part of a sliced recording.
                    log.warn("DB inserter got orphaned stopwatch slot (sliced recording?), discarding");
                    rc = ABError.NOERR; break;
                }
                // The slot's timestamp was moved back by its duration, so it can fall before the
                // recording's start; the start is then pulled back to match.
                if (slot.getTimestamp() < recording.getTimestampStart()) {
                    // We update the start time of the recording here because a
                    // step slot starts earlier by its duration
                    final long dur = slot.getTimestamp() - recording.getTimestampStart();
                    if(dur < -1) {
                        throw new AssertionError();
                    }
                    recording.setTimestampStart(slot.getTimestamp());
                }
                ((SlotRec)slot).setRecordingId(recording.dbid());
                // The recording start change above is kept only on the cached object here; it is
                // saved when the recording is next saved.
                if (activityStore.slotStore().upsertSlot(slot) <= 0) {
                    rc = ABError.DB_ERROR; return rc;
                }
            } else throw new AssertionError();
            break;
        }

        // Sleep records go to the open sleep recording, then to the open nap recording. With
        // neither open, the slot is saved with recording id 0.
        case 4: {
            ABSleepRecord sleepRec = (ABSleepRecord)record;
            Recording recording = validate_cache_for(RecordingType.SLEEP);
            if (recording == null || !recording.ok())
                recording = validate_cache_for(RecordingType.NAP);
            SlotSleep slot = createSleepSlot(sleepRec, (recording != null && recording.ok()) ? recording.dbid() : 0);
            if (activityStore.slotStore().upsertSlot(slot) <= 0) { rc = ABError.DB_ERROR; return rc; }
            break;
        }

        case 5: {
            ABSummaryRecord summaryRec = (ABSummaryRecord)record;

            // Summary types 2 to 5 close the timed recording; close_current_recording maps the
            // same four values to a calibration state.
            switch (summaryRec.summaryType) {
            case 2:
            case 3:
            case 4:
            case 5:
                rc = close_current_recording(RecordingType.TIMED, summaryRec);
                if (rc != ABError.NOERR) return rc;
                break; 
            default:
                // Other summary types are ignored
                break;
            }

            break;
        }

        case 6: {
            ABMarkerRecord markerRec = (ABMarkerRecord)record;

            // With the high bit set the marker is a log entry whose code is the low seven bits;
            // otherwise it is a regular marker.
            if ((markerRec.markerType & 0x80) != 0) {

                SlotLog slot = createLogSlot(markerRec);

                if (activityStore.slotStore().upsertSlot(slot) <= 0) {
                    rc = ABError.DB_ERROR; return rc;
                }

                // A log code at or above the boot-reason base means the band reset, so every open
                // recording is ended at once.
                if (slot.logCode() >= ABDefs.ABBandFaultCode.BOOT_REASON_CODE_BASE.value()) {
                    log.info("Band RESET seen.  Closing any open recordings.");
                    rc = force_close_all_open_recordings();
                    if (rc != ABError.NOERR) return rc;
                }

            } else {

                SlotMark slot = createMarkerSlot(markerRec);

                if (activityStore.slotStore().upsertSlot(slot) <= 0) {
                    rc = ABError.DB_ERROR; return rc;
                }

                ABDefs.ABMarker markerType = ABDefs.ABMarker.fromValue(markerRec.markerType);

                switch(markerType) {
                case TIMED_RECORDING_START:
                    // A start marker opens a recording only if its record id is past the
                    // generator's last server record id; the marker slot is saved in any case.
                    if (the_server_has_not_sent_this_recording_down(markerRec)) {
                        rc = open_current_recording(RecordingType.TIMED, markerRec);
                        if (rc != ABError.NOERR) return rc;
                        break;
                    }
                    break;
                case SLEEP_MODE_START:
                    if (the_server_has_not_sent_this_recording_down(markerRec)) {
                        rc = open_current_recording(RecordingType.SLEEP, markerRec);
                        if (rc != ABError.NOERR) return rc;
                        break;
                    }
                    break;
                case FULLPOWER_NAP_MODE_START:
                    if (the_server_has_not_sent_this_recording_down(markerRec)) {
                        rc = open_current_recording(RecordingType.NAP, markerRec);
                        if (rc != ABError.NOERR) return rc;
                        break;
                    }
                    break;
                // Manual and automatic stops close the same recording; close_current_recording
                // reads the marker again to set autoStopped.
                case SLEEP_MODE_STOP:
                case SLEEP_MODE_AUTO_STOP:
                    rc = close_current_recording(RecordingType.SLEEP, markerRec);
                    if (rc != ABError.NOERR) return rc;
                    break;
                case FULLPOWER_NAP_MODE_STOP:
                case FULLPOWER_NAP_MODE_AUTO_STOP:
                    rc = close_current_recording(RecordingType.NAP, markerRec);
                    if (rc != ABError.NOERR) return rc;
                    break;
                default: break;
                }

            }

            break;
        }
            
        case 7: {
            /*
             * 统计记录，用来计算每小时的卡路里
             */
            ABStatRecord statRec = (ABStatRecord)record;

            // The RMR slot is written only for a positive calorie result, and its save result is
            // not checked.
            double kcals = RMRCalorieMaker.calculate(activityStore, statRec, currentLocation, generator);
            if (kcals > 0) {
                SlotRMR slot = createRMRSlot(statRec, kcals);
                dam.resolveAnyConflictAndSave(slot);
            }

            // 保存一份统计的对象到数据库中
        	StatRecord sr = new StatRecord();
        	// The stat record is saved for every stat record, whether or not calories were
        	// computed.
        	sr.generatorId = generator.dbid();
        	sr.timestamp = statRec.epochTime;
        	sr.secondsActive = statRec.secondsActive;
        	sr.secondsRest = statRec.secondsRest;
        	sr.secondsIdle = statRec.secondsIdle;
        	activityStore.saveStatRecord(sr);
        	
            break;
        }

        case 10: {
            // Histogram entries attach only to an open timed recording; with none open the record
            // is dropped without error.
            RecordingTimed recording = (RecordingTimed)validate_cache_for(RecordingType.TIMED);
            if(recording != null && recording.ok()) {
                ABCalStepHistRecord cshRec = (ABCalStepHistRecord)record;
                HistogramEntry hist = new HistogramEntry(cshRec.cadence, cshRec.stepCount);
                if (recording.addAndSaveHistogramEntryOn(hist, activityStore) == false) {
                    rc = ABError.DB_ERROR; return rc;
                }
            }
            break;
        }

        case 9: {
            ABInfoRecord infoRec = (ABInfoRecord)record;

            switch (infoRec.subtype) {
            case 1:
                {
                ABInfoVersionRecord versionRec = (ABInfoVersionRecord) record;
                // Version is stored as major.minor.build, for example 2.1.37, against the record's
                // epoch time.
                String verStr = String.format("%d.%d.%d",
                                              versionRec.major,
                                              versionRec.minor,
                                              versionRec.build);
                dam.setGeneratorVersionAtTime(generatorId, verStr, record.epochTime);
                
                }
                break;
                
            case 9:
                {
                ABInfoLocationRecord infoLocRec = (ABInfoLocationRecord)record;
                ABLocationRecord locRec = infoLocRec.locationRec;
                rc = put_location_record_in_db(locRec);
                if (rc != ABError.NOERR) return rc;
                }
                break;

            case 12:
                {
                ABInfoHwStatRecord statRec = (ABInfoHwStatRecord)record;

                DeviceHardwareStats dhs = new DeviceHardwareStats();
                // round back to the start of the local day (the previous day if just past midnight)
                int secsIntoNewDay = (record.epochTime + record.gmtOffset) % 86400;
                // Rolls back to local midnight in UTC seconds. Example: offset 0 and epoch 864100
                // give 100 seconds into the day and a timestamp of 864000. Epoch 864003 gives 3
                // seconds, which is under 5, so the stats are filed under the previous day,
                // 777600.
                dhs.timestamp = record.epochTime - secsIntoNewDay;
                if (secsIntoNewDay < 5) { dhs.timestamp -= 86400; }
                // The stored offset comes from the slot nearest that midnight, not from the
                // record.
                dhs.gmtOffset = activityStore.gmtFromSlotClosestToTime(dhs.timestamp, false);
                dhs.generatorId = generator.dbid();
                dhs.vibratorOnSecs = statRec.vibratorOnSecs;
                dhs.ledOnSecs = statRec.ledOnSecs;

                if (activityStore.saveDeviceHardwareStats(dhs) == false) {
                    rc = ABError.DB_ERROR; return rc;
                }
                }
                break; 

            case 7:
                {
                ABInfoHostNoteRecord hostNoteRec = (ABInfoHostNoteRecord)record;
                // Only subSubType 1 is acted on: the first int of the note is used as a recording
                // unique id, and that recording is deleted for this generator.
                if (hostNoteRec.subSubType == 1) {
                    long uniqueId = (((long)hostNoteRec.getInt(0))  & ~0L); 
                    dam.deleteRecordingByGenAndUniqueId(generatorId, uniqueId);
                }
                }
                break;

            case 5:
                {
            	ABInfoBatteryRecord batRec = (ABInfoBatteryRecord)record;
            	
            	BatteryInfo bi = new BatteryInfo();
            	bi.generatorId = generatorId;
            	bi.timestamp = record.epochTime;
            	bi.percentCharge = batRec.batteryPercent;
            	// Voltage is the raw ADC reading over the scaling factor, for example 3700 /
            	// 1000.0 = 3.7.
            	bi.voltage = ((float)batRec.batteryADCreading) / batRec.batteryADCscalingFactor;
            	
            	activityStore.saveBatteryInfo(bi);
                }
                break;

            case 13:
                {
                ABInfoSleepRecordingMetaDataRecord metaRec = (ABInfoSleepRecordingMetaDataRecord)record;
                // Measurement details go to the open sleep recording, or else to the open nap
                // recording, and are saved at once.
                Recording recording = validate_cache_for(RecordingType.SLEEP);
                if (recording == null || !recording.ok())
                    recording = validate_cache_for(RecordingType.NAP);
                if (recording != null && recording.ok()) {
                    RecordingSleep sleep = (RecordingSleep)recording;
                    sleep.setMeasurementSite(SleepMeasurementSite.fromValue(metaRec.location));
                    sleep.setMeasurementSensitivity(metaRec.sensitivity);
                    sleep.setMeasurementType(metaRec.type);
                    log.info("Set/save sleep recording measurement details. Site: %d Sensitivity: %d Type: %d", metaRec.location, metaRec.sensitivity, metaRec.type);
                    if (!dam.saveRecording(sleep)) {
                        rc=ABError.DB_ERROR; return rc;
                    }
                } else {
                    log.warn("?? Sleep recording meta data arrived with no open sleep recording ??");
                }
                }
                break;

            default:
                // Unhandled info subtypes are logged and still count as stored.
                log.info("DB inserter not inserting info record of subtype " + infoRec.subtype);
                break;
            }

            break;
        }

        // A plain location record takes the same path as the location info subtype.
        case 11: {
            ABLocationRecord locRec = (ABLocationRecord)record;
            rc = put_location_record_in_db(locRec);
            if (rc != ABError.NOERR) return rc;
            break;
        }

        default: 
            {
            log.info("DB inserter not inserting record of type " + record.getType());
            }
        }

        return ABError.NOERR;
    }

    /**
     * Walks the three recording types in table order. Any open recording older than its limit is
     * force closed, saved and cleared, and the range is widened to cover it. The first failed save
     * returns DB_ERROR and leaves later types unchecked.
     */
    private ABError force_close_excessively_long_open_recordings(ABRecord record) {
        for (int i = 0; i < RECORDING_TYPES.length; ++i) {
            RecordingType rt = RECORDING_TYPES[i];
            Recording recording = validate_cache_for(rt);
            if (recording != null && recording.ok()) {
                // Example: a timed recording starting at 1000 has a limit of 43200, so a record at
                // 44201 closes it and a record at 44200 does not.
                if (recording.getTimestampStart() + RECORDING_MAX_DURATIONS[i] < record.epochTime) {
                    recording_force_close_self_wrapper(recording);
                    if (!dam.saveRecording(recording)) {
                        log.error("Error saving force closed recording " + rt);
                        return ABError.DB_ERROR;
                    }
                    // Widen the range before clear(), while the recording still holds its start
                    // and end times.
                    maybe_adjust_sync_time_range_at_recording_close(recording);
                    log.info("Force closed recording due to excessive length: " + recording);
                    recording.clear();
                }
            }
        }
        return ABError.NOERR;
    }

    /**
     * Only one recording per type is kept open, so an earlier open one is force closed and saved
     * before the new one replaces the cache.
     */
    private ABError open_current_recording(RecordingType type, ABMarkerRecord inRec) {

        // A recording of this type may still be open: force close it
        // before opening the new one.
        
        Recording recording = validate_cache_for(type);
        if (recording != null && recording.ok()) {
            log.warn("Opening " + type + " recording, but already have one open (Number " + recording.dbid() +").  Force close.");
            recording_force_close_self_wrapper(recording);
            if (!dam.saveRecording(recording)) {
                 log.error("Error saving force closed " + type + " recording");
                 return ABError.DB_ERROR;
            }
            maybe_adjust_sync_time_range_at_recording_close(recording);
            log.info("Force closed recording " + recording.dbid() + " saved");
            recording.clear();
        }
        
        if (type == RecordingType.SLEEP) {
            currentRecordingSleep = createSleepRecording(inRec);
            recording = currentRecordingSleep;
        } else if (type == RecordingType.TIMED) {
            currentRecordingTimed = createTimedRecording(inRec);
            recording = currentRecordingTimed;
        } else if (type == RecordingType.NAP) {
            currentRecordingNap = createNapRecording(inRec);
            recording = currentRecordingNap;
        } else throw new AssertionError();

        // The new recording is written at once, so later slots can reference its database id.
        if (activityStore.recordingStore().upsertRecording(recording) <= 0) {
            return ABError.DB_ERROR;
        }
        log.info("Opened " + type + " recording " + recording.dbid());

        return ABError.NOERR;
    }

    /**
     * Closes the open recording of the given type from the record that ends it. TIMED expects an
     * ABSummaryRecord and SLEEP and NAP expect an ABMarkerRecord, because the record is cast by
     * recording type. A close with no open recording, and a recording that cannot be closed, both
     * return NOERR.
     */
    private ABError close_current_recording(RecordingType type, ABRecord inRec) {
        Recording recording = validate_cache_for(type);
        ABError e;
        if (recording != null && recording.ok()) {

            // BLE recordings that were already in progress when the sync
            // started must not be auto-deleted.
            final boolean canAutoDelete
                = generator.syncChannelType() != GenChannelType.BLE
                    || !startInProgressIds.contains(recording.dbid());

            final boolean closeResult;

            switch(recording.getType()) {
            
            case TIMED: {
                RecordingTimed recordingTimed = (RecordingTimed)recording;
                ABSummaryRecord summaryRec = (ABSummaryRecord)inRec;
                final RecordingCalState calState;
                switch(summaryRec.summaryType) {
                case 2:
                    calState = RecordingCalState.UNDEFINED;
                    break;
                case 3:
                    calState = RecordingCalState.NO_CAL;
                    break;
                case 4: 
                    calState = RecordingCalState.DEFAULT_CAL;
                    break;
                case 5:
                    calState = RecordingCalState.ADJUSTED_CAL;
                    break;
                default:
                    throw new AssertionError();
                }
                // Calories come from the summary's distance and active time through the calibrator
                // and are divided by 1000, as for step slots.
                recordingTimed.setKcals(calibrator.getCalories(summaryRec.cumulativeDistanceM, summaryRec.cumulativeActiveTimeS)/1000.0);
                closeResult = recordingTimed.close(activityStore, inRec.epochTime, inRec.gmtOffset,
                                                   summaryRec.cumulativeDistanceM, summaryRec.cumulativeActiveTimeS, summaryRec.cumulativeSteps,
                                                   summaryRec.autoStopped, calState);
                // Calibration is tried only after a successful close, using the default user's id,
                // and its result marks whether the recording may be used for calibration.
                if (closeResult == true) {
                    recordingTimed.setCanUseToCalibrate
                        (calibrator.tryCalibrateWithRecording
                         (activityStore,
                          activityStore.userStore().defaultUserId(),
                          recordingTimed));
                }
                break;
            }
            case NAP:
            case SLEEP: {
                RecordingSleep recordingSleep = (RecordingSleep)recording;
                ABMarkerRecord markerRec = (ABMarkerRecord)inRec;
                // The stop marker's own type decides autoStopped, so an auto-stop marker on either
                // sleep or nap sets it.
                ABDefs.ABMarker markerType = ABDefs.ABMarker.fromValue(markerRec.markerType);
                boolean autoStopped = false;
                if (markerType == ABDefs.ABMarker.FULLPOWER_NAP_MODE_AUTO_STOP ||
                    markerType == ABDefs.ABMarker.SLEEP_MODE_AUTO_STOP) autoStopped = true;
                closeResult = recordingSleep.close(activityStore, inRec.epochTime, inRec.gmtOffset, autoStopped);
                break;
            }
            default: throw new AssertionError();
            }

            if (closeResult == false) {
                // The recording could not be closed: delete or hide it.
                if (canAutoDelete) {
                    log.warn("Deleting un-closeable recording " + recording.dbid());
                    activityStore.recordingStore().deleteRecording(recording);
                } else {
                    log.warn("Hiding un-closeable recording " + recording.dbid());
                    recording.setHidden();
                    activityStore.recordingStore().upsertRecording(recording);
                }
                recording.clear();
                e = ABError.NOERR;
            } else {

                // Only a timed recording gets a synthesized stop slot. It is stamped from the
                // summary record, and a failed save returns before the recording is saved.
                if (type == RecordingType.TIMED) {
                    
                    // Synthesize a stop marker slot for the closed timed recording.
                    
                    SlotMark slot = new SlotMark();
                    initBaseSlot(slot, inRec);
                    if (recording.genAutoStopped()) slot.setMarkerType(MarkerType.TIMED_AUTO_STOP);
                    else slot.setMarkerType(MarkerType.TIMED_STOP);
                    // check return value from upsertSlot
                    if (activityStore.slotStore().upsertSlot(slot) <= 0) return ABError.DB_ERROR;
                    log.info("Stop timed recording MARKER synthesized");
                }

                // The same canAutoDelete rule applies when saving a closed recording as when
                // handling one that cannot be closed.
                if (!dam.saveRecording(recording, canAutoDelete)) {
                    e = ABError.DB_ERROR;
                } else {
                    maybe_adjust_sync_time_range_at_recording_close(recording);
                    log.info("Closed " + type + " recording " + recording.dbid());
                    recording.clear();
                    e = ABError.NOERR;
                }

            }
        } else {
            log.warn("Close marker for " + type + " recording, but no open recording.  Ignoring");
            e = ABError.NOERR;
        }
        return e;
    }

    /**
     * Called when the band reset. Closes open recordings in sleep, timed, nap order and stops at
     * the first failed save, leaving any later recording open in the cache.
     */
    private ABError force_close_all_open_recordings() {
        ABError rc = ABError.NOERR;
        Recording[] recording_array = new Recording[] {
            validate_cache_for(RecordingType.SLEEP),
            validate_cache_for(RecordingType.TIMED),
            validate_cache_for(RecordingType.NAP)
        };
        for (int i = 0; i < recording_array.length; ++i) {
            Recording recording = recording_array[i];
            if (recording != null && recording.ok()) {
                recording_force_close_self_wrapper(recording);
                // Off BLE any recording may be auto-deleted; on BLE only ones that were not
                // already in progress when the sync started.
                final boolean bCanAutoDelete = (generator.syncChannelType() != GenChannelType.BLE) || (startInProgressIds.contains(recording.dbid()) == false);

                if (!dam.saveRecording(recording, bCanAutoDelete)) {
                    rc = ABError.DB_ERROR;
                    break;
                }
                maybe_adjust_sync_time_range_at_recording_close(recording);
                log.info("Closed recording " + recording);
                recording.clear();
            }
        }
        return rc;
    }
        
    /**
     * Example: with lastServerRecordId 500, a start marker with id 480 returns false and no
     * recording is opened, while id 501 returns true.
     */
    private boolean the_server_has_not_sent_this_recording_down(ABMarkerRecord recording) {
        return generator.lastServerRecordId() < recording.recordId;
    }

    /**
     * Widens the sync range to cover a closed recording. If the range is unset, or the recording
     * starts before it, both ends restart at the recording's start. The end is then always set to
     * the recording's end.
     */
    private void maybe_adjust_sync_time_range_at_recording_close(final Recording recording) {
        if (syncTimeRange.isNotSet() ||
            (recording.ok() && recording.getTimestampStart() < syncTimeRange.r.start)) {
            syncTimeRange.r.start = syncTimeRange.r.end = recording.getTimestampStart();
            syncTimeRange.gmtOffsetOldest = recording.utOffsetStart();
            log.info("Sync time range adjusted to " + recording.getType() + " recording start at BLT " + recording.getBandLocalTimestampStart());
        }
        syncTimeRange.r.end = recording.getTimestampEnd();
        syncTimeRange.gmtOffsetNewest = recording.utOffsetEnd();
    }
    
    /**
     * Extends the end time of each cached recording still in progress and saves it. Nothing
     * happens when no record was stored, which leaves the range end at 0.
     */
    private ABError updateOpenRecordingEndTimes(boolean completelyComplete) {
        long endTimeEpochSecs = syncTimeRange.r.end;
        ABError e;
        if (endTimeEpochSecs == 0) {
            e = ABError.NOERR;
        } else {
            // Example: a range ending at 5000 gives 5001; on a complete sync at a current time of
            // 9000 the end becomes 9000. A current time that is earlier does not move it back.
            ++ endTimeEpochSecs;
            if (completelyComplete) {
                long nowSecs = System.currentTimeMillis() / 1000;
                if (nowSecs > endTimeEpochSecs) {
                    endTimeEpochSecs = nowSecs;
                }
            }
            // The first failed save returns DB_ERROR and leaves later types unchanged.
            for (int i = 0; i < RECORDING_TYPES.length; ++i) {
                RecordingType rt = RECORDING_TYPES[i];
                Recording recording = validate_cache_for(rt);
                if (recording != null && recording.ok()) {
                    if (recording.inProgress()) {
                        recording.updateTimestampEndOfOpenRecording(endTimeEpochSecs);
                        if (!dam.saveRecording(recording)) {
                            log.error("Error saving end-time of open recording " + rt);
                            return ABError.DB_ERROR;
                        }
                    }
                }
            }
            e = ABError.NOERR;
        }
        return e;
    }
    
    private ABError put_location_record_in_db(ABLocationRecord locRec) {
        // Band units are converted: centidegrees over 100 and decametres times 10. For example,
        // 4523 becomes 45.23 degrees and 12 becomes 120 metres.
        ActivityLocation locNew
            = new ActivityLocation(locRec.latCentiDegs / 100.0,
                                   locRec.lonCentiDegs / 100.0,
                                   locRec.altDecaMeters * 10.0,
                                   locRec.epochTime);
        log.info("Got location record with <lat:" + locNew.latitude + ", lon:" + locNew.longitude + ">");
        log.info("New location equals old?  " + currentLocation.equals2D(locNew));
        // Only a change in latitude or longitude updates the shared location and saves the
        // generator; a change in altitude alone is not saved.
        if (!currentLocation.equals2D(locNew)) {
            currentLocation = locNew;
            generator.setLocation(locNew);
            if (activityStore.genStore().upsertGenerator(generator) <= 0) {
                return ABError.DB_ERROR;
            }
        }
        return ABError.NOERR;
    }
    
    /**
     * Returns the cached open recording of a type. A cache that is null or no longer ok is
     * refilled from the store's current recording for this generator, so a cleared recording is
     * looked up again on next use. An unknown type returns null.
     */
    private Recording validate_cache_for(RecordingType type) {
        /*
         * 从缓存中获取要求的Recording类型，缓存无效时从数据库中按照类型获取
         */
        Recording retr;

        if (type == RecordingType.SLEEP) {
            if (currentRecordingSleep == null || currentRecordingSleep.ok() == false) {
                Recording r = dam.getCurrentRecording(type, generatorId);
                currentRecordingSleep = (RecordingSleep)r;
            }
            retr = currentRecordingSleep;
        } else if (type == RecordingType.TIMED) {
            if (currentRecordingTimed == null || currentRecordingTimed.ok() == false) {
                Recording r = dam.getCurrentRecording(type, generatorId);
                currentRecordingTimed = (RecordingTimed)r;
            }
            retr = currentRecordingTimed;
        } else if (type == RecordingType.NAP) {
            if (currentRecordingNap == null || currentRecordingNap.ok() == false) {
                Recording r = dam.getCurrentRecording(type, generatorId);
                currentRecordingNap = (RecordingNap)r;
            } 
            retr = currentRecordingNap;
        } else retr = null;
        return retr;
    }
    
    /**
     * Collects the database ids of this generator's recordings that are paused, auto-paused or in
     * progress, skipping rows that do not load as ok. A null cursor gives a null list instead of
     * an empty one.
     */
    private ArrayList<Long> in_progress() {
		RecordingStore rs = activityStore.recordingStore();
		ArrayList<RecordingState> states = new ArrayList<RecordingState>(3);
		states.add(RecordingState.PAUSED);
		states.add(RecordingState.AUTO_PAUSED);
		states.add(RecordingState.IN_PROGRESS);
		RecordingCursor cursor = rs.getRecordings(null,
												  0, 0,
												  Integer.MAX_VALUE, 0,
												  false, false,
												  RecordingFetchFlags.DEFAULT_FETCH,
												  states,
												  generatorId);
		ArrayList<Long> ret;
		if (cursor == null) {
			ret = null;
		} else {
			ret = new ArrayList<Long>(cursor.getCount());
			while (cursor.moveToNext()) {
				Recording recording = cursor.recording();
				if (recording != null && recording.ok()) {
					ret.add(recording.dbid());
				}
			}
			cursor.close();
		}
		return ret;
	}
    
    /**
     * Diffs the two id lists. Example: start [1, 2] and end [2, 3] broadcast a start event for 3
     * and a stop event for 1, while 2 gets none.
     */
    private void fire_in_progress(ArrayList<Long> start, ArrayList<Long> end) {
        log.info("fire_in_progress, start:" + start + ", end:" + end + ".");

        for (Long id: end) {
            if (!start.contains(id)) {
                Broadcaster.get().transmit(PortEvent.IN_PROGRESS_RECORDING_START, id);
            }
        }

        for (Long id: start) {
            if (!end.contains(id)) {
                Broadcaster.get().transmit(PortEvent.IN_PROGRESS_RECORDING_STOP, id);
            }
        }
    }

    /**
     * For a timed recording, calories are set from its stored distance and active time before the
     * forced close. Calibration is tried after it, as on a normal close.
     */
    private void recording_force_close_self_wrapper(final Recording recording) {
        if (recording instanceof RecordingTimed) {
            RecordingTimed recordingTimed = (RecordingTimed) recording;
            recordingTimed.setKcals(calibrator.getCalories(recordingTimed.getDistanceM(), recordingTimed.getActiveTime())/1000.0);
        }
        recording.forceCloseSelf();
        if (recording instanceof RecordingTimed) {
            final RecordingTimed recordingTimed = (RecordingTimed)recording;
            recordingTimed.setCanUseToCalibrate
                (calibrator.tryCalibrateWithRecording
                 (activityStore,
                  activityStore.userStore().defaultUserId(),
                  recordingTimed));
        }
    } 
    
    /**
     * A step slot's kind follows stepRecordType: 0 is monitor walking and 1 is recording running.
     * Any other value throws an AssertionError.
     */
    private SlotAct createStepSlot(ABStepRecord stepRec) {
        final SlotAct slot;
        if (stepRec.stepRecordType == 0) {
            slot = new SlotMon();
            slot.setActivityType(ActType.WALKING);
        } else if (stepRec.stepRecordType == 1) {
            slot = new SlotRec();
            slot.setActivityType(ActType.RUNNING);
        } else throw new AssertionError();
        initBaseSlot(slot, stepRec);
        // The band stamps the end of the step interval, so the start is the end minus the slot's
        // duration. For example, 1000 with a 60-second slot gives 940.
        slot.setTimestamp(slot.getTimestamp() - slot.duration());
        slot.setDistanceM(stepRec.measuredDistanceM);
        slot.setSteps(stepRec.measuredSteps);
        // Calibrator calories are divided by 1000 before being stored on the slot.
        slot.setKcals(calibrator.getCalories(stepRec.measuredDistanceM, stepRec.measuredActiveTimeS)/1000.0);
        slot.setActiveTime(stepRec.measuredActiveTimeS);
        return slot;
    }

    private SlotMark createMarkerSlot(ABMarkerRecord rec) {
        SlotMark slot = new SlotMark();
        initBaseSlot(slot, rec);
        MarkerType mt = MarkerType.fromValue(rec.markerType);
        // A marker value with no matching MarkerType throws an AssertionError instead of storing
        // an untyped slot.
        if (mt == null) throw new AssertionError();
        slot.setMarkerType(mt);
        return slot;
    }
    
    private SlotSleep createSleepSlot(ABSleepRecord rec, long recordingId) {
        SlotSleep slot = new SlotSleep();
        initBaseSlot(slot, rec);
        slot.setSleepType(SleepType.fromValue(rec.activityType));
        slot.setSleepMetric(rec.sleepMetric);
        // Recording id 0 is used for sleep slots with no open sleep or nap recording.
        slot.setRecordingId(recordingId);
        return slot;
    }

    private SlotRMR createRMRSlot(ABStatRecord rec, double kcals) {
        SlotRMR slot = new SlotRMR();
        initBaseSlot(slot, rec);
        // The slot is stamped at the start of the preceding hour.
        long timestamp = (rec.epochTime / 3600) * 3600 - 3600;
        // Example: epoch 7300 is floored to 7200, then one hour is taken off, giving 3600.
        slot.setTimestamp(timestamp);
        slot.setKcals(kcals);
        return slot;
    }

    private SlotLog createLogSlot(ABMarkerRecord rec) {
        SlotLog slot = new SlotLog();
        initBaseSlot(slot, rec);
        // Drops the high bit that marked this as a log entry, so 0x85 is stored as log code 5.
        slot.setLogCode(rec.markerType & 0x7f);
        return slot;
    }

    /**
     * Fills the fields shared by every slot. The band record id becomes the slot's unique id, and
     * the location and generator priority come from the current state.
     */
    private void initBaseSlot(Slot slot, ABRecord rec) {
        slot.setTimestamp(rec.epochTime);
        slot.setGeneratorId(generatorId);
        slot.setUniqueId(rec.recordId);
        slot.setUtOffset(rec.gmtOffset);
        slot.setLocation(currentLocation);
        slot.setUserGeneratorPriority(generator.priority());
    }

    private RecordingSleep createSleepRecording(ABMarkerRecord inRec) {
        RecordingSleep recording = new RecordingSleep();
        initBaseRecording(recording, inRec);
        return recording;
    }
    private RecordingTimed createTimedRecording(ABMarkerRecord inRec) {
        RecordingTimed recording = new RecordingTimed();
        initBaseRecording(recording, inRec);
        return recording;
    }
    private RecordingNap createNapRecording(ABMarkerRecord inRec) {
        RecordingNap recording = new RecordingNap();
        initBaseRecording(recording, inRec);
        return recording;
    }
    
    /**
     * The marker's record id becomes the recording's unique id, which the server comparison and
     * the host-note delete also rely on.
     */
    private void initBaseRecording(Recording recording, ABMarkerRecord inRec) {
        recording.setGeneratorId(generatorId);
        recording.setTimestampStart(inRec.epochTime);
        recording.setUtOffsetStart(inRec.gmtOffset);
        recording.setUniqueId(inRec.recordId);
        recording.setLocation(currentLocation);
        recording.setName("In Progress");
        recording.setState(RecordingState.IN_PROGRESS);
    }

    /**
     * Empty base type shared by the sentinel items and the payload classes.
     */
    private static class WorkItem { }

    // converters

    private String format(int t) {
        // Takes epoch seconds; multiplying by 1000L widens to long first, so large second counts
        // do not overflow int.
        return df.format(new Date(t * 1000L));
    }
    /**
     * Takes epoch milliseconds, unlike the int overload.
     */
    private String format(long t) {
        return df.format(new Date(t));
    }
}
