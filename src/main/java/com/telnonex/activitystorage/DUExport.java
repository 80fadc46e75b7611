/*
 * Queues changed activity-store items as exportable entries, then writes them out in batches as
 * one JSON document. The static note methods run when slots, recordings, generators, users,
 * settings and status records change. When JSON export is enabled, each one upserts an entry of a
 * DUType, sometimes with an item key or prebuilt JSON. The static export method creates a DUExport
 * and writes a meta section, then the generator, recording, slot and user sections, stopping once
 * the running record count reaches the caller's max. Every entry it picks up is kept in the
 * instance, and markAsHandled later deletes exactly those entries from the store, so the next
 * export goes on with what is left.
 */
package com.telnonex.activitystorage;

import android.util.JsonReader;
import android.util.JsonWriter;

import com.telnonex.support.Logger;
import com.telnonex.support.thread.BreakableThread;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * One batch of an export: the entries taken from the store while writing, plus a count of
 * generators that were written without any entry. export creates one per call.
 */
public class DUExport {
    /**
     * Written as exportFormatVersion in the meta section of every document this class produces.
     */
    public static final int FORMAT_VERSION = 1;
    private static final Logger log = Logger.getLogger(DUExport.class);
    /**
     * Entries taken from the store during this export, in the order they were read. Their number
     * counts toward the max limit, and markAsHandled deletes each of them.
     */
    private final ArrayList<DU> dus = new ArrayList<DU>();
    /**
     * Creation time in milliseconds. The meta section writes it divided by 1000, so for example
     * 12,345 ms becomes 12.
     */
    private final long timestamp;
    /**
     * Store that supplied the entries and from which markAsHandled deletes them again.
     */
    private final ActivityStore activityStore;
    /**
     * Generators written to the generator section. They come straight from the generator store and
     * have no entry in dus, so they are counted here to keep them inside the max limit.
     */
    private int extraCount;

    /**
     * Package-private; export makes one per batch, passing the store it reads from.
     */
    DUExport(ActivityStore activityStore) {
        this.activityStore = activityStore;
        // Taken once here, so every section of one document shares a single export time.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Records this export holds so far, tested against max before each item is taken. For example,
     * 3 generators plus 7 entries give 10, which stops a batch whose max is 10.
     */
    public int getRecordCount() {
        return dus.size() + extraCount;
    }

    /**
     * Deletes every gathered entry so that it is not exported again, and returns true in every
     * case. Until this runs, the next export picks up the same entries again. Generators counted
     * in extraCount have no entry, so they are written again by every export.
     */
    public boolean markAsHandled() {
        for (DU du : dus) {
            activityStore.deleteExportable(du);
        }
        return true;
    }

    /**
     * True when this export took no entries. Generators counted in extraCount do not affect it, so
     * a batch that wrote only the generator section still counts as finished.
     */
    public boolean finished() {
        return dus.isEmpty();
    }

    /**
     * Resets exportables on the ActivityStoreInternal singleton rather than on the store passed
     * in.
     */
    public static void resetExportables(final ActivityStore activityStore) {
        ActivityStoreInternal.getInstance().resetExportables();
    }
    /**
     * Negated JSON export flag of the store. With export off, the note methods that call this
     * store nothing and return true.
     */
    private static boolean notExporting(ActivityStore activityStore) {
        return !activityStore.jsonExportEnabled();
    }


    /**
     * Queues a changed slot of one of the five types accepted by validSlotType, with no item key
     * and no JSON; the export later reloads the slot by this id. Slots of server generators are
     * not queued and still return true, while a generator that is not ok makes the call return
     * false.
     */
    public static boolean noteModifiedSlot(final Slot slot) {
        boolean ok = true;
        ActivityStore activityStore = ActivityStoreInternal.getInstance();
        // The export flag and the slot type are checked before any lookup, so an ignored slot
        // causes no generator read.
        if (!notExporting(activityStore) && validSlotType(slot.getType())) {
            Generator gen = activityStore.genStore().getGeneratorById(slot.getGeneratorId());
            if (!gen.ok()) {
                ok = false;
            } else
                if (gen.type() != GenType.SERVER) {
                // DUTypeForSlot throws AssertionError for other types, which the validSlotType
                // test above has already ruled out.
                ok = activityStore.upsertExportable(DUTypeForSlot(slot.getType()), slot.dbid(), null, null);
            }
        }
        return ok;
    }

    public static boolean noteDeletedSlot(final Slot slot) {
        // not implemented
        return true;
    }

    /**
     * Stores a finished recording and its slots as prebuilt JSON entries, or as a delete note when
     * isDeleteNote is set or the delete state is DELETE_NOTE_PEND. The JSON is built now, so the
     * export writes it from the stored text without reloading the recording. Any other state,
     * doNotExport, or export being off returns true with nothing stored.
     */
    private static boolean noteModifiedRecording(final Recording recording, boolean isDeleteNote, boolean doNotExport) {
        ActivityStore activityStore = ActivityStoreInternal.getInstance();
        boolean ok = true;
        // All three conditions must hold. Otherwise control falls through and the initial true is
        // returned.
        if (!notExporting(activityStore) && !doNotExport && recording.getState() == RecordingState.FINISHED) {
            // A pending delete note overrides the caller, so a call through noteModifiedRecording
            // can still produce a delete note.
            if (recording.getDeleteState() == DeleteState.DELETE_NOTE_PEND) isDeleteNote = true;
            Generator gen = recording.getGenerator();
            if (!gen.ok())
                ok = false;
            else {
                // Server recordings keep the identity recorded in the origin table. A missing row
                // is logged and fails the call before anything is stored.
                ServerRecordingOriginTable originTable = new ServerRecordingOriginTable(activityStore);
                RecordingIdentity recordingIdentity;
                if (gen.type() == GenType.SERVER) {
                    recordingIdentity = originTable.recordingIdentityFor(recording);
                    if (recordingIdentity == null) {
                        log.error("all server recordings must be in there", new Exception());
                        return false;   // error
                    }
                } else {
                    // Other generators get an identity built here from the generator's identity
                    // tuple, the recording's unique id and its database id.
                    recordingIdentity = new RecordingIdentity(gen.identityTuple(), recording.getUniqueId(), 0, recording.dbid());
                }
                DUType duType;
                DUType duJsonType;
                // The recording entry and its slot entries use a matching pair of types. SLEEP and
                // NAP share the sleep pair, and any other type is logged and fails.
                switch (recording.getType()) {
                    case TIMED:
                        duType = DUType.SlotRecordingTimed;
                        duJsonType = DUType.RecordingTimedJson;
                        break;
                    case SLEEP:
                    case NAP:
                        duType = DUType.SlotRecordingSleep;
                        duJsonType = DUType.RecordingSleepJson;
                        break;
                    default:
                        log.error("invalid recording type", new Exception());
                        return false;   // error
                }
                // A delete note stores no recording JSON. The export therefore finds these slots
                // only under item key 0 and writes them with a null recording.
                if (!isDeleteNote) {
                    StringWriter jsonBuffer = new StringWriter();
                    try {
                        JsonWriter out = new JsonWriter(jsonBuffer);
                        // Builds the full recording object, including genIdentity from the chosen
                        // identity, in an in-memory buffer.
                        asJxxObject(recording, recordingIdentity, out);
                    } catch (IOException e) {
                        log.error("unexpected exception", e);
                        return false;   // error
                    }
                    // Keyed by the recording's database id. The slot entries below use the same id
                    // as their item key, so the export can join them.
                    if (!activityStore.upsertExportable(duJsonType, recording.dbid(), null, jsonBuffer.toString()))
                        return false;
                }
                // A null cursor makes the call return false; the recording entry may already have
                // been stored by then.
                SlotCursor cursor = recording.slots((ActivityStoreInternal) activityStore);
                if (cursor != null) {
                    try {
                        for (boolean ok2 = cursor.moveToFirst(); ok2; ok2 = cursor.moveToNext()) {
                            Slot slot = cursor.slot();
                            // Slots of server recordings are written with uniqueRecId 0.
                            if (gen.type() == GenType.SERVER) slot.setUniqueId(0);
                            StringWriter jsonBuffer = new StringWriter();
                            try {
                                JsonWriter out = new JsonWriter(jsonBuffer);
                                // Each slot is stored as an object with identity and slot members,
                                // which the export parses back through DUImport.FatRecordingSlot.
                                out.beginObject();
                                out.name("identity");
                                // The same recording identity goes into the JSON of every slot of
                                // this recording.
                                asJxxObject(recordingIdentity, out);
                                if (slot instanceof SlotRec) {
                                    out.name("slot");
                                    asJxxObject((SlotRec) slot, out);
                                } else if (slot instanceof SlotSleep) {
                                    out.name("slot");
                                    asJxxObject((SlotSleep) slot, out);
                                } else {
                                    // Other slot types are logged and skipped. The buffer is
                                    // dropped without an upsert, and continue still runs the
                                    // loop's moveToNext.
                                    log.error("unexpected recording slot type:" + slot);
                                    out.endObject();
                                    continue;
                                }
                                out.endObject();
                            } catch (IOException e) {
                                log.error("unexpected exception", e);
                                return false;   // error
                            }
                            // The upsert result feeds the loop test, so a failed upsert ends the
                            // walk over the remaining slots. The item key is the recording id, for
                            // example 42, or 0 for a delete note.
                            ok2 = activityStore.upsertExportable(duType, slot.dbid(),
                                    isDeleteNote ? "0" : String.valueOf(recording.dbid()), jsonBuffer.toString());
                        }
                    } finally {
                        // Closed in finally, so an early return on a write error still releases
                        // the cursor.
                        cursor.close();
                    }
                } else {
                    ok = false;
                }
            }
        }
        return ok;
    }


    /**
     * Queues the recording as changed, unless a pending delete state turns the call into a delete
     * note.
     */
    public static boolean noteModifiedRecording(final Recording recording, boolean doNotExport) {
        return noteModifiedRecording(recording, false, doNotExport);
    }

    /**
     * Queues a delete note: for it, only slot entries with item key 0 are stored, and no recording
     * JSON.
     */
    public static boolean noteDeletedRecording(final Recording recording, boolean doNotExport) {
        return noteModifiedRecording(recording, true, doNotExport);
    }

    /**
     * Every generator change is queued as SomeGeneratorDeleted. The export takes these entries
     * without writing anything for them, because the generator section lists generators from the
     * generator store.
     */
    public static boolean noteModifiedGenerator(final Generator generator) {
        ActivityStore activityStore = ActivityStoreInternal.getInstance();
        return notExporting(activityStore) || activityStore.upsertExportable(DUType.SomeGeneratorDeleted, generator.dbid(), null, null);
    }

    /**
     * Status records are keyed by their own id, with the generator id as item key. The export only
     * collects these entries for deletion and writes no JSON for them.
     */
    public static boolean noteNewBatteryInfo(final long id, final long genId) {
        ActivityStore activityStore = ActivityStoreInternal.getInstance();
        return notExporting(activityStore) || activityStore.upsertExportable(DUType.GenBattery, id, String.valueOf(genId), null);
    }

    /**
     * Restart records follow the same id and generator-key pattern as battery records.
     */
    public static boolean noteGeneratorRestart(final long id, final long genId) {
        ActivityStore activityStore = ActivityStoreInternal.getInstance();
        return notExporting(activityStore) || activityStore.upsertExportable(DUType.GenRestart, id, String.valueOf(genId), null);
    }

    /**
     * Stat records follow the same pattern.
     */
    public static boolean noteStatRecord(final long id, final long genId) {
        ActivityStore activityStore = ActivityStoreInternal.getInstance();
        return notExporting(activityStore) || activityStore.upsertExportable(DUType.GenStat, id, String.valueOf(genId), null);
    }

    /**
     * Hardware stat records follow the same pattern.
     */
    public static boolean noteHardwareStats(final long id, final long genId) {
        ActivityStore activityStore = ActivityStoreInternal.getInstance();
        return notExporting(activityStore) || activityStore.upsertExportable(DUType.GenStatHw, id, String.valueOf(genId), null);
    }

    /**
     * Log slots use the slot's database id and its generator id in the same way.
     */
    public static boolean noteLogSlot(final SlotLog activity) {
        ActivityStore activityStore = ActivityStoreInternal.getInstance();
        return notExporting(activityStore) || activityStore.upsertExportable(DUType.GenHardwareLog, activity.dbid(), String.valueOf(activity.getGeneratorId()), null);
    }

    /**
     * Only battery-critical markers are queued. Any other marker returns true without storing.
     */
    public static boolean noteMarkerSlot(final SlotMark activity) {
        ActivityStore activityStore = ActivityStoreInternal.getInstance();
        return notExporting(activityStore) || activity.markerType() != MarkerType.BATTERY_CRITICAL || activityStore.upsertExportable(DUType.GenMarkerBatteryCritical, activity.dbid(), String.valueOf(activity.getGeneratorId()), null);
    }

    /**
     * Uses the fixed id 1, so every settings change names the same entry.
     */
    public static boolean noteModifiedGlobalSettings() {
        ActivityStore activityStore = ActivityStoreInternal.getInstance();
        return notExporting(activityStore) || activityStore.upsertExportable(DUType.GlobalSettings, 1, null, null);
    }

    /**
     * Keyed by user id; the user section reloads the user by that id when exporting.
     */
    public static boolean noteModifiedUser(long userId) {
        ActivityStore activityStore = ActivityStoreInternal.getInstance();
        return notExporting(activityStore) || activityStore.upsertExportable(DUType.UserConfig, userId, null, null);
    }

    /**
     * Slot types that noteModifiedSlot queues. The list must match the cases in DUTypeForSlot,
     * which throws for anything else.
     */
    private static boolean validSlotType(SlotType type) {
        switch (type) {
            case MONITOR:
            case RMR:
            case HEART_RATE:
            case WEIGHT:
            case RESPIRATION:
                return true;
            default:
                return false;
        }
    }

    /**
     * Maps each accepted slot type to its entry type. Its caller checks validSlotType first, so
     * the AssertionError branch is not reached from there.
     */
    private static DUType DUTypeForSlot(SlotType type) {
        switch (type) {
            case MONITOR:
                return DUType.SlotMon;
            case RMR:
                return DUType.SlotRMR;
            case HEART_RATE:
                return DUType.SlotUserHeart;
            case WEIGHT:
                return DUType.SlotUserWeight;
            case RESPIRATION:
                return DUType.SlotRespiration;
            default:
                throw new AssertionError();
        }
    }

    /**
     * Gives the same slot entry types that noteModifiedRecording chooses inline for each recording
     * type.
     */
    private static DUType DUTypeForRecording(RecordingType type) {
        switch (type) {
            case TIMED:
                return DUType.SlotRecordingTimed;
            case SLEEP:
            case NAP:
                return DUType.SlotRecordingSleep;
            default:
                throw new AssertionError();
        }
    }

    /**
     * Count of waiting entries, as reported by the store.
     */
    public static int exportDataCount(ActivityStore store) {
        return store.exportDataCount();
    }

    /**
     * True when the store reports at least one waiting entry.
     */
    public static boolean exportDataAvailable(ActivityStore store) {
        return exportDataCount(store) > 0;
    }

    /**
     * Writes one batch as a JSON object and returns the DUExport holding the entries it took,
     * which stay in the store until markAsHandled. max caps getRecordCount, tested before each
     * item: with max 10, three generators leave room for seven entries. Once a section reaches the
     * cap, later sections still write their objects with empty arrays and itemCount 0.
     */
    public static DUExport export(final ActivityStore activityStore, JsonWriter out, int max) throws IOException, InterruptedException {
        DUExport export = new DUExport(activityStore);
        out.beginObject();
        {
            // Meta section: format version, export time in seconds, a library version fixed at 0
            // and the store's schema version.
            out.name("alohaMetaSection");
            out.beginObject();
            out.name("exportFormatVersion");
            out.value(FORMAT_VERSION);
            out.name("exportTime");
            out.value(export.timestamp / 1000);
            out.name("libraryVersion");
            out.value(0L);
            out.name("schemaVersion");
            out.value(activityStore.getVersion());
            out.endObject();
            // Called between sections, giving a breakable thread a point to stop; export declares
            // InterruptedException for this.
            BreakableThread.checkCurrentThread();
            out.name("generatorSection");
            // The sections run in this fixed order and share one count, so earlier sections take
            // the room first.
            exportGeneratorSection(activityStore, out, max, export);
            BreakableThread.checkCurrentThread();
            out.name("recordingSection");
            exportRecordingSection(activityStore, out, max, export);
            BreakableThread.checkCurrentThread();
            out.name("slotSection");
            exportSlotSection(activityStore, out, max, export);
            BreakableThread.checkCurrentThread();
            out.name("userSection");
            exportUserSection(activityStore, out, max, export);
            BreakableThread.checkCurrentThread();
        }
        // The JSON object is complete here; the rest of the method adds no output.
        out.endObject();
        // gather status records
        DUCursor cursor = activityStore.getExportables(
                DUType.GenBattery,
                DUType.GenRestart,
                DUType.GenStat,
                DUType.GenStatHw,
                DUType.GenHardwareLog,
                DUType.GenMarkerBatteryCritical,
                DUType.ExportedDataOut
        );
        try {
            // Status and ExportedDataOut entries are taken while room remains under max, but they
            // are not written into the JSON. They join dus only so that markAsHandled deletes
            // them.
            for (boolean ok = cursor.moveToFirst(); ok && export.getRecordCount() < max; ok = cursor.moveToNext()) {
                DU du = cursor.du();
                export.dus.add(du);
            }
        } finally {
            cursor.close();
        }
        return export;
    }

    /**
     * Writes every generator from the generator store, not from entries, counting each in
     * extraCount. It then takes SomeGeneratorDeleted entries while room remains, and those entries
     * produce no JSON.
     */
    private static void exportGeneratorSection(ActivityStore activityStore, JsonWriter out, int max, DUExport export) throws IOException {
        int itemCount = 0;
        out.beginObject();
        {
            out.name("generators");
            out.beginArray();
            {
                GeneratorCursor cursor = activityStore.genStore().getGenerators(null, null, 0, null, GenFetch.ALL);
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            // Tested before writing, so no generator is written past max. For
                            // example, with max 2 and five generators, two are written and
                            // itemCount is 2.
                            if (export.getRecordCount() >= max) break;
                            Generator gen = cursor.generator();
                            asJxxObject(gen, out);
                            ++export.extraCount;
                            ++itemCount;
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
            out.endArray();
            // itemCount follows the array and counts only the generators written, which can be
            // fewer than the generators stored.
            out.name("itemCount");
            out.value(itemCount);
            log.info("exportGeneratorSection:itemCount="+itemCount+",export.recordCount="+export.getRecordCount());
        }
        out.endObject();

        // Taken only while room remains after the generators, and cleared once the batch is
        // handled.
        DUCursor duCursor = activityStore.getExportables(DUType.SomeGeneratorDeleted);
        try {
            for (boolean ok = duCursor.moveToFirst(); ok && export.getRecordCount() < max; ok = duCursor.moveToNext()) {
                DU du = duCursor.du();
                export.dus.add(du);
            }
        } finally {
            duCursor.close();
        }
    }

    /**
     * Writes sleep recordings first, then timed ones, each kind as its own object with a slot
     * array.
     */
    private static void exportRecordingSection(ActivityStore activityStore, JsonWriter out, int max, DUExport export) throws IOException {
        out.beginObject();
        {
            out.name("sleepRecordings");
            // Each call opens and closes its own object, so the two kinds stay apart in the
            // output.
            exportRecordingSlotsOfType(DUType.RecordingSleepJson, DUType.SlotRecordingSleep, "sleepRecordingSlotArray", activityStore, out, max, export);
            out.name("timedRecordings");
            exportRecordingSlotsOfType(DUType.RecordingTimedJson, DUType.SlotRecordingTimed, "timedRecordingSlotArray", activityStore, out, max, export);
        }
        out.endObject();
    }

    /**
     * Writes one recording kind as a flat array of slot objects, each with identity, slot and
     * recording members. Orphan slots stored under item key 0 come first; then each recording
     * entry is followed by its slots, with the recording's stored JSON copied into every one of
     * them. itemCount counts slots, so a recording with no slot entries is taken but writes
     * nothing.
     */
    private static void exportRecordingSlotsOfType(DUType recordingType, DUType slotType, String arrayName, final ActivityStore activityStore, JsonWriter out, int max, DUExport export) throws IOException {
        int itemCount = 0;
        out.beginObject();
        {
            out.name(arrayName);
            out.beginArray();
            // slots whose recording was deleted are exported without a recording
            DUCursor slotCursor = activityStore.getItemExportables(slotType, "0");
            try {
                // Orphan slots stop at max like the other sections do.
                for (boolean ok = slotCursor.moveToFirst(); ok && export.getRecordCount() < max; ok = slotCursor.moveToNext()) {
                    final DU slotDU = slotCursor.du();
                    export.dus.add(slotDU);
                    // The slot JSON stored by noteModifiedRecording is parsed back here instead of
                    // reloading the slot. This way, slots of a deleted recording can still be
                    // written.
                    DUImport.FatRecordingSlot fatRecordingSlot = new DUImport.FatRecordingSlot(recordingType, new JsonReader(new StringReader(slotDU.json)));
                    out.beginObject();
                    {
                        out.name("identity");
                        asJxxObject(fatRecordingSlot.identity, out);
                        // The cast follows the recording kind: timed uses SlotRec and sleep uses
                        // SlotSleep, and any other kind throws AssertionError.
                        switch (recordingType) {
                            case RecordingTimedJson:
                                out.name("slot");
                                asJxxObject((SlotRec) fatRecordingSlot.slot, out);
                                break;
                            case RecordingSleepJson:
                                out.name("slot");
                                asJxxObject((SlotSleep) fatRecordingSlot.slot, out);
                                break;
                            default:
                                throw new AssertionError();
                        }
                        out.name("recording");
                        // Orphan slots have no recording, so this member is JSON null.
                        out.nullValue();
                    }
                    out.endObject();
                    ++itemCount;
                }
            } finally {
                slotCursor.close();
            }
            // Recording entries of this kind, walked in the order the store returns them.
            DUCursor recordingCursor = activityStore.getExportables(recordingType);
            try {
                // max is tested only between recordings. The inner loop takes every slot of a
                // recording once it starts, so the count can pass max: at count 9 with max 10, a
                // recording with 5 slots ends at 15.
                for (boolean ok = recordingCursor.moveToFirst(); ok && export.getRecordCount() < max; ok = recordingCursor.moveToNext()) {
                    final DU recordingDU = recordingCursor.du();
                    export.dus.add(recordingDU);
                    // Slot entries of this recording are found by its id as item key, the same key
                    // noteModifiedRecording stored.
                    DUCursor slotCursor2 = activityStore.getItemExportables(slotType, String.valueOf(recordingDU.id));
                    try {
                        for (boolean ok2 = slotCursor2.moveToFirst(); ok2; ok2 = slotCursor2.moveToNext()) {
                            final DU slotDU = slotCursor2.du();
                            export.dus.add(slotDU);
                            DUImport.FatRecordingSlot fatRecordingSlot = new DUImport.FatRecordingSlot(recordingType, new JsonReader(new StringReader(slotDU.json)));
                            out.beginObject();
                            {
                                out.name("identity");
                                asJxxObject(fatRecordingSlot.identity, out);
                                switch (recordingType) {
                                    case RecordingTimedJson:
                                        out.name("slot");
                                        asJxxObject((SlotRec) fatRecordingSlot.slot, out);
                                        break;
                                    case RecordingSleepJson:
                                        out.name("slot");
                                        asJxxObject((SlotSleep) fatRecordingSlot.slot, out);
                                        break;
                                    default:
                                        throw new AssertionError();
                                }
                                out.name("recording");
                                // Copies the stored recording JSON unchanged. A fresh reader is
                                // made for each slot because a JsonReader is read forward only
                                // once.
                                DUImport.copyJsonValue(new JsonReader(new StringReader(recordingDU.json)), out);
                            }
                            out.endObject();
                            ++itemCount;
                        }
                    } finally {
                        slotCursor2.close();
                    }
                }
            } finally {
                recordingCursor.close();
            }
        }
        // The array closes after both orphan and joined slots, and itemCount totals the two.
        out.endArray();
        out.name("itemCount");
        out.value(itemCount);
        out.endObject();
    }

    /**
     * Writes only the flags that are set, as an array of names; a recording with no flags gives
     * [].
     */
    private static void exportRecordingFlags(Recording recording, JsonWriter out) throws IOException {
        out.beginArray();
        {
            if (recording.getUserChangedTime()) out.value("userChangedTime");
            if (recording.getUserCreated()) out.value("UserRecovered");
            if (recording.genAutoStopped()) out.value("GenAutoStopped");
            if (recording.hidden()) out.value("Hidden");
            if (recording.getManuallyCreated()) out.value("ManuallyCreated");
            if (recording.hideFromServer()) out.value("HideFromServer");
        }
        out.endArray();
    }

    /**
     * Writes monitor, RMR, user heart rate and user weight slots in that order, each in the column
     * layout named by its field labels.
     */
    private static void exportSlotSection(ActivityStore activityStore, JsonWriter out, int max, DUExport export) throws IOException {
        out.beginObject();
        {
            out.name("monitorSlots");
            exportMonitorSlots(activityStore, out, max, export);
            out.name("rmrSlots");
            exportRMRSlots(activityStore, out, max, export);
            out.name("userHeartRateSlots");
            exportUserHeartRateSlots(activityStore, out, max, export);
            out.name("userWeightSlots");
            exportUserWeightSlots(activityStore, out, max, export);
        }
        out.endObject();
    }

    /**
     * Each monitor entry is reloaded from the slot store by id. An entry whose slot is gone or is
     * not a SlotAct is still taken, so it gets cleared, but it writes nothing and is not counted.
     */
    private static void exportMonitorSlots(final ActivityStore activityStore, JsonWriter out, int max, DUExport export) throws IOException {
        int itemCount = 0;
        out.beginObject();
        {
            out.name("slotArrayFields");
            // Column names for the positional rows below. Their order must match the value order
            // in the SlotAct writer.
            slotActivityJxxArrayFieldLabels(out);
            out.name("slotDataArray");
            out.beginArray();
            {
                DUCursor cursor = activityStore.getExportables(DUType.SlotMon);
                try {
                    // The max test sits in the loop condition, so an entry is taken only while
                    // room remains.
                    for (boolean ok = cursor.moveToFirst(); ok && export.getRecordCount() < max; ok = cursor.moveToNext()) {
                        DU du = cursor.du();
                        export.dus.add(du);
                        // The entry id is the slot database id that noteModifiedSlot queued.
                        Slot slot = activityStore.slotStore().getSlotById(du.id);
                        if (slot != null && slot instanceof SlotAct) {
                            ++itemCount;
                            asJxxObject((SlotAct) activityStore.slotStore().getSlotById(du.id), out);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            out.endArray();
            out.name("itemCount");
            out.value(itemCount);
            log.info("exportMonitorSlots:itemCount="+itemCount+",export.recordCount="+export.getRecordCount());
        }
        out.endObject();
    }

    /**
     * RMR slots use the same layout, reloaded by id and written only when they are SlotRMR.
     */
    private static void exportRMRSlots(final ActivityStore activityStore, JsonWriter out, int max, DUExport export) throws IOException {
        int itemCount = 0;
        out.beginObject();
        {
            out.name("slotArrayFields");
            slotRMRJxxArrayFieldLabels(out);
            out.name("slotDataArray");
            out.beginArray();
            {
                DUCursor cursor = activityStore.getExportables(DUType.SlotRMR);
                try {
                    for (boolean ok = cursor.moveToFirst(); ok && export.getRecordCount() < max; ok = cursor.moveToNext()) {
                        DU du = cursor.du();
                        export.dus.add(du);
                        Slot slot = activityStore.slotStore().getSlotById(du.id);
                        if (slot != null && slot instanceof SlotRMR) {
                            ++itemCount;
                            asJxxObject((SlotRMR) activityStore.slotStore().getSlotById(du.id), out);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            out.endArray();
            out.name("itemCount");
            out.value(itemCount);
            log.info("exportRMRSlots:itemCount="+itemCount+",export.recordCount="+export.getRecordCount());
        }
        out.endObject();
    }

    /**
     * User heart rate slots use the same pattern; missing or mistyped slots are taken but not
     * written.
     */
    private static void exportUserHeartRateSlots(final ActivityStore activityStore, JsonWriter out, int max, DUExport export) throws IOException {
        int itemCount = 0;
        out.beginObject();
        {
            out.name("slotArrayFields");
            slotHeartJxxArrayFieldLabels(out);
            out.name("slotDataArray");
            out.beginArray();
            {
                DUCursor cursor = activityStore.getExportables(DUType.SlotUserHeart);
                try {
                    for (boolean ok = cursor.moveToFirst(); ok && export.getRecordCount() < max; ok = cursor.moveToNext()) {
                        DU du = cursor.du();
                        export.dus.add(du);
                        Slot slot = activityStore.slotStore().getSlotById(du.id);
                        if (slot != null && slot instanceof SlotHeart) {
                            ++itemCount;
                            asJxxObject((SlotHeart) slot, out);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            out.endArray();
            out.name("itemCount");
            out.value(itemCount);
            log.info("exportUserHeartRateSlots:itemCount="+itemCount+",export.recordCount="+export.getRecordCount());
        }
        out.endObject();
    }

    /**
     * User weight slots use the same pattern, written only when the reloaded slot is a SlotWeight.
     */
    private static void exportUserWeightSlots(final ActivityStore activityStore, JsonWriter out, int max, DUExport export) throws IOException {
        int itemCount = 0;
        out.beginObject();
        {
            out.name("slotArrayFields");
            slotWeightJxxArrayFieldLabels(out);
            out.name("slotDataArray");
            out.beginArray();
            {
                DUCursor cursor = activityStore.getExportables(DUType.SlotUserWeight);
                try {
                    for (boolean ok = cursor.moveToFirst(); ok && export.getRecordCount() < max; ok = cursor.moveToNext()) {
                        DU du = cursor.du();
                        export.dus.add(du);
                        Slot slot = activityStore.slotStore().getSlotById(du.id);
                        if (slot != null && slot instanceof SlotWeight) {
                            ++itemCount;
                            asJxxObject((SlotWeight) activityStore.slotStore().getSlotById(du.id), out);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            out.endArray();
            out.name("itemCount");
            out.value(itemCount);
            log.info("exportUserWeightSlots:itemCount="+itemCount+",export.recordCount="+export.getRecordCount());
        }
        out.endObject();
    }

    /**
     * Writes each queued user, reloaded by id. A user that no longer exists is still taken but
     * adds no item.
     */
    private static void exportUserSection(final ActivityStore activityStore, JsonWriter out, int max, DUExport export) throws IOException {
        int itemCount = 0;
        out.beginObject();
        {
            out.name("userConfigs");
            out.beginArray();
            {
                DUCursor cursor = activityStore.getExportables(DUType.UserConfig);
                try {
                    for (boolean ok = cursor.moveToFirst(); ok && export.getRecordCount() < max; ok = cursor.moveToNext()) {
                        DU du = cursor.du();
                        export.dus.add(du);
                        // The entry id is the user id that noteModifiedUser queued.
                        User user = activityStore.userStore().getUserById(du.id);
                        if (user != null) {
                            asJxxObject(user, activityStore, out);
                            ++itemCount;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            out.endArray();
            out.name("itemCount");
            out.value(itemCount);
            log.info("exportUserSection:itemCount="+itemCount+",export.recordCount="+export.getRecordCount());
        }
        out.endObject();
    }

    /**
     * Writes a generator as one object. A null name, UUID or address is written as an empty
     * string, and the location as null when missing or invalid. Enum values become strings through
     * DUImport's enum helpers.
     */
    private static void asJxxObject(Generator gen, JsonWriter out) throws IOException {
        out.beginObject();
        {
            out.name("id");
            out.value(gen.dbid());
            out.name("userId");
            out.value(gen.userId());
            out.name("batteryLevel");
            out.beginObject();
            {
                out.name("hostGmtOffset");
                out.value(gen.batteryLevel().hostUtOffset);
                out.name("percent");
                out.value(gen.batteryLevel().batteryPercent);
                out.name("time");
                out.value(gen.batteryLevel().timestamp);
            }
            out.endObject();
            out.name("channel");
            out.value(DUImport.GenChannelTypeEnum.getString(gen.syncChannelType()));
            out.name("createTime");
            out.value(gen.createTime());
            out.name("deleteTime");
            // deleteTime and the two sensor flag arrays are written as fixed values: 0 and empty
            // arrays.
            out.value(0);
            out.name("dfuFlavor");
            out.value(DUImport.GenDfuFlavorEnum.getString(gen.dfuFlavor()));
            out.name("envSensorFlags");
            out.beginArray();
            out.endArray();
            out.name("firmwareVersion");
            out.value(gen.firmwareVersion());
            out.name("flags");
            out.beginArray();
            {
                // Only flags that are set are listed, each by a short name.
                if (gen.vibrateOnLoss()) out.value("vibe");
                if (gen.hideFromUser()) out.value("hide");
                if (gen.deleteAfterReset()) out.value("del");
                if (gen.syncDisabled()) out.value("nosync");
            }
            out.endArray();
            out.name("hwPlatformId");
            out.value(gen.hwPlatformId());
            out.name("invalid");
            out.value(gen.invalid());
            out.name("lastRecordId");
            out.value(gen.lastRecordId());
            out.name("lastRecordIdSeenByFcs");
            out.value(gen.lastRecordId());
            out.name("lastSyncHostGmtOfs");
            out.value(gen.syncTimeRange().hostGmtOffsetLastSync);
            out.name("lastSyncNewestGmtOfs");
            out.value(gen.syncTimeRange().gmtOffsetNewest);
            out.name("lastSyncOldestGmtOfs");
            out.value(gen.syncTimeRange().gmtOffsetOldest);
            out.name("lastSyncStartTime");
            out.value(gen.syncTimeRange().r.start);
            out.name("lastSyncStopTime");
            out.value(gen.syncTimeRange().r.end);
            out.name("lastSyncTime");
            out.value(gen.lastSyncTimeUT());
            out.name("location");
            asJxxObject(gen.location(), out);
            out.name("name");
            out.value(gen.name() != null ? gen.name() : "");
            out.name("preferredTimezones");
            out.beginArray();
            {
                // Time zones are written by name, in list order.
                TZInfoVector vecTzi = gen.preferredTimeZoneIdList(false).asTZInfoVector();
                for(TimeZoneInfo tzi : vecTzi) {
                    out.value(tzi.name());
                }
            }
            out.endArray();
            out.name("maxPreferredTimezones");
            out.value(gen.maxPreferredTimezones());
            out.name("preferredTimezonesEnabled");
            out.beginObject();
            {
                out.name("value");
                out.value(DUImport.TriStateEnum.getString(gen.preferredTimezonesEnabled(false)));
            }
            out.endObject();
            out.name("prodInfo");
            out.beginObject();
            {
                out.name("config");
                out.value(gen.productionInfo().brandId());
                out.name("day");
                out.value(gen.productionInfo().day());
                out.name("hwRev");
                out.value(gen.productionInfo().hardwareRevision());
                out.name("mon");
                out.value(gen.productionInfo().month());
                out.name("other");
                out.value(gen.productionInfo().modelId());
                out.name("set");
                out.value(gen.productionInfo().isSet());
                out.name("test");
                out.value(gen.productionInfo().testInfo());
                out.name("year");
                out.value(gen.productionInfo().year());
            }
            out.endObject();
            out.name("protoSupportChecker");
            out.beginObject();
            {
                // bits as a string of '0'/'1', most significant bit of each byte first
                out.name("bits");
                StringBuilder sb = new StringBuilder();
                // A null bit array gives an empty string.
                if (gen.pduBits() != null)
                    for (byte b : gen.pduBits()) {
                        // i runs from 7 down to 0, so each byte yields eight characters. A byte of
                        // 5 gives 00000101, and -128 gives 10000000, because the shift and mask
                        // read only the low eight bits.
                        for (int i = 7; i >= 0; i--) {
                            if (((b >> i) & 1) != 0)
                                sb.append("1");
                            else
                                sb.append("0");
                        }
                    }
                out.value(sb.toString());
                out.name("level");
                out.value(gen.protocol());                          // use sync proto level
            }
            out.endObject();
            out.name("sensorFlags");
            out.beginArray();
            out.endArray();
            out.name("serial");
            out.value(gen.serial());
            out.name("sleepMeasurementSite");
            out.value(DUImport.SleepMeasurementSiteEnumForGen.getString(gen.sleepMeasurementSite()));
            out.name("syncProtoLevel");
            // Writes the same protocol level as level inside protoSupportChecker.
            out.value(gen.protocol());
            out.name("type");
            out.value(DUImport.GenTypeEnum.getString(gen.type()));
            out.name("userPriority");
            out.value(gen.priority());
            out.name("uuidBLE");
            out.value(gen.uuidBle() == null ? "" : gen.uuidBle());
            out.name("bleMacAddress");
            out.value(gen.bleMacAddress() == null ? "" : gen.bleMacAddress());
            out.name("wifiMacAddress");
            out.value(gen.wifiMacAddress() == null ? "" : gen.wifiMacAddress());
            out.name("uuidFs");
            out.value(gen.uuidFs());
        }
        out.endObject();
    }

    /**
     * Writes a timed recording slot as a named object, the form stored in slot entry JSON and
     * written again by the recording section.
     */
    private static void asJxxObject(final SlotRec slot, JsonWriter out) throws IOException {
        out.beginObject();
        {
            out.name("activeTime");
            out.value(slot.activeTime());
            out.name("activityType");
            out.value(DUImport.ActTypeEnum.getString(slot.activityType()));
            out.name("dbid");
            out.value(slot.dbid());
            out.name("distanceM");
            out.value(slot.distanceM());
            out.name("generatorId");
            out.value(slot.getGeneratorId());
            out.name("gmtOffset");
            out.value(slot.utOffset());
            out.name("isAerobic");
            out.value(slot.aerobic());
            out.name("kCals");
            out.value(slot.kcals());
            out.name("location");
            asJxxObject(slot.getLocation(), out);
            out.name("steps");
            out.value(slot.steps());
            out.name("tsBLT");
            out.value(slot.getBandLocalTimestamp());
            out.name("tsGMT");
            out.value(slot.getTimestamp());
            out.name("gmtOffset");
            out.value(slot.utOffset());
            out.name("type");
            out.value(DUImport.SlotTypeEnum.getString(slot.getType()));
            out.name("uniqueRecId");
            out.value(slot.getUniqueId());
            out.name("userPriority");
            out.value(slot.getUserPriority());
        }
        out.endObject();
    }

    /**
     * Labels for monitor slot rows: the label at position i names value i written by the SlotAct
     * writer, so a field added to one must go at the same place in the other.
     */
    private static void slotActivityJxxArrayFieldLabels(JsonWriter out) throws IOException {
        out.beginArray();
        {
            out.value("dbid");
            out.value("generatorId");
            out.value("location");
            out.value("uniqueRecId");
            out.value("tsGMT");
            out.value("tsBLT");
            out.value("gmtOffset");
            out.value("userPriority");
            out.value("type");
            out.value("steps");
            out.value("distanceM");
            out.value("kCals");
            out.value("activeTime");
            out.value("isAerobic");
            out.value("activityType");
        }
        out.endArray();
    }

    /**
     * Writes a monitor slot as a positional array; the location column holds an object or null.
     */
    private static void asJxxObject(final SlotAct slot, JsonWriter out) throws IOException {
        out.beginArray();
        {
            out.value(slot.dbid());
            out.value(slot.getGeneratorId());
            asJxxObject(slot.getLocation(), out);
            out.value(slot.getUniqueId());
            out.value(slot.getTimestamp());
            out.value(slot.getBandLocalTimestamp());
            out.value(slot.utOffset());
            out.value(slot.getUserPriority());
            out.value(DUImport.SlotTypeEnum.getString(slot.getType()));
            out.value(slot.steps());
            out.value(slot.distanceM());
            out.value(slot.kcals());
            out.value(slot.activeTime());
            out.value(slot.aerobic());
            out.value(DUImport.ActTypeEnum.getString(slot.activityType()));
        }
        out.endArray();
    }

    /**
     * Writes a sleep recording slot as a named object, in the same form as the SlotRec writer.
     */
    private static void asJxxObject(final SlotSleep slot, JsonWriter out) throws IOException {
        out.beginObject();
        {
            out.name("dbid");
            out.value(slot.dbid());
            out.name("generatorId");
            out.value(slot.getGeneratorId());
            out.name("location");
            asJxxObject(slot.getLocation(), out);
            out.name("metric");
            out.value(slot.sleepMetric());
            out.name("sleepType");
            out.value(DUImport.SleepTypeEnum.getString(slot.sleepType()));
            out.name("tsBLT");
            out.value(slot.getBandLocalTimestamp());
            out.name("tsGMT");
            out.value(slot.getTimestamp());
            out.name("gmtOffset");
            out.value(slot.utOffset());
            out.name("type");
            out.value(DUImport.SlotTypeEnum.getString(slot.getType()));
            out.name("uniqueRecId");
            out.value(slot.getUniqueId());
            out.name("userPriority");
            out.value(slot.getUserPriority());
        }
        out.endObject();
    }

    /**
     * Ten column labels for RMR rows, in the order the SlotRMR writer emits its values.
     */
    private static void slotRMRJxxArrayFieldLabels(JsonWriter out) throws IOException {
        out.beginArray();
        {
            out.value("dbid");
            out.value("generatorId");
            out.value("location");
            out.value("uniqueRecId");
            out.value("tsGMT");
            out.value("tsBLT");
            out.value("gmtOffset");
            out.value("userPriority");
            out.value("type");
            out.value("KCals");
        }
        out.endArray();
    }

    /**
     * RMR row: the nine leading columns shared with the other slot rows, then kcals.
     */
    private static void asJxxObject(final SlotRMR slot, JsonWriter out) throws IOException {
        out.beginArray();
        {
            out.value(slot.dbid());
            out.value(slot.getGeneratorId());
            asJxxObject(slot.getLocation(), out);
            out.value(slot.getUniqueId());
            out.value(slot.getTimestamp());
            out.value(slot.getBandLocalTimestamp());
            out.value(slot.utOffset());
            out.value(slot.getUserPriority());
            out.value(DUImport.SlotTypeEnum.getString(slot.getType()));
            out.value(slot.kcals());
        }
        out.endArray();
    }

    /**
     * Heart rate rows add bpm, signal strength and two enum columns after the nine shared ones.
     */
    private static void slotHeartJxxArrayFieldLabels(JsonWriter out) throws IOException {
        out.beginArray();
        {
            out.value("dbid");
            out.value("generatorId");
            out.value("location");
            out.value("uniqueRecId");
            out.value("tsGMT");
            out.value("tsBLT");
            out.value("gmtOffset");
            out.value("userPriority");
            out.value("type");
            out.value("bpm");
            out.value("signalStrength");
            out.value("sensorType");
            out.value("sensorLocation");
        }
        out.endArray();
    }

    /**
     * Sensor type and sensor location are written as strings from DUImport's enum helpers.
     */
    private static void asJxxObject(final SlotHeart slot, JsonWriter out) throws IOException {
        out.beginArray();
        {
            out.value(slot.dbid());
            out.value(slot.getGeneratorId());
            asJxxObject(slot.getLocation(), out);
            out.value(slot.getUniqueId());
            out.value(slot.getTimestamp());
            out.value(slot.getBandLocalTimestamp());
            out.value(slot.utOffset());
            out.value(slot.getUserPriority());
            out.value(DUImport.SlotTypeEnum.getString(slot.getType()));
            out.value(slot.bpm());
            out.value(slot.signalStrength());
            out.value(DUImport.HRSensorTypeEnum.getString(slot.sensorType()));
            out.value(DUImport.HRSensorLocEnum.getString(slot.sensorLoc()));
        }
        out.endArray();
    }

    /**
     * Weight rows end with a single weightKg column.
     */
    private static void slotWeightJxxArrayFieldLabels(JsonWriter out) throws IOException {
        out.beginArray();
        {
            out.value("dbid");
            out.value("generatorId");
            out.value("location");
            out.value("uniqueRecId");
            out.value("tsGMT");
            out.value("tsBLT");
            out.value("gmtOffset");
            out.value("userPriority");
            out.value("type");
            out.value("weightKg");
        }
        out.endArray();
    }

    private static void asJxxObject(final SlotWeight slot, JsonWriter out) throws IOException {
        out.beginArray();
        {
            out.value(slot.dbid());
            out.value(slot.getGeneratorId());
            asJxxObject(slot.getLocation(), out);
            out.value(slot.getUniqueId());
            out.value(slot.getTimestamp());
            out.value(slot.getBandLocalTimestamp());
            out.value(slot.utOffset());
            out.value(slot.getUserPriority());
            out.value(DUImport.SlotTypeEnum.getString(slot.getType()));
            out.value(slot.weightKg());
        }
        out.endArray();
    }

    /**
     * A null or invalid location becomes JSON null, so every caller can pass an absent location.
     * Otherwise it writes an object with altitude, latitude, longitude and timestamp.
     */
    private static void asJxxObject(final ActivityLocation location, JsonWriter out) throws IOException {
        if (location == null || !location.valid()) {
            out.nullValue();
        } else {
            out.beginObject();
            {
                out.name("altM");
                out.value(location.altitudeM);
                out.name("lat");
                out.value(location.latitude);
                out.name("lon");
                out.value(location.longitude);
                out.name("ts");
                out.value(location.timestamp);
            }
            out.endObject();
        }
    }

    /**
     * Writes one user's settings, nesting the alarm, alert, goal, nap and profile writers below,
     * followed by name formats, measurement site and time zones.
     */
    private static void asJxxObject(final User user, final ActivityStore activityStore, JsonWriter out) throws IOException {
            out.beginObject();
            {
                out.name("id");
                out.value(user.id);
                out.name("timestamp");
                out.value(user.timestamp());
                out.name("uuid");
                out.value(user.uuid());
                out.name("alarms");
                asJxxObject(user.alarms, out);
                out.name("alert");
                asJxxObject(user.alert, out);
                out.name("goal");
                asJxxObject(user.goal, out);
                out.name("nap");
                asJxxObject(user.nap, out);
                out.name("profile");
                asJxxObject(user.profile, out);
                out.name("defaultDeviceNameEnabled");
                out.value(user.defaultGenNameEnabled());
                out.name("defaultDeviceNameFormat");
                out.value(user.defaultGenNameFormat());
                out.name("defaultRecordingNameEnabled");
                out.value(user.defaultRecordingNameEnabled());
                out.name("defaultRecordingNameFormat");
                out.value(user.defaultRecordingNameFormat());
                out.name("snoozeDurMins");
                out.value(user.snoozeDurMins);
                out.name("sleepMeasurementSite");
                // Uses the generator variant of the measurement-site helper, as the generator
                // writer does.
                out.value(DUImport.SleepMeasurementSiteEnumForGen.getString(user.sleepMeasurementSite()));
                out.name("rmrCaloriesEnabled");
                out.value(user.rmrEnabled());
                out.name("sleepStopStepThreshold");
                out.value(user.sleepStopStepThreshold());
                out.name("preferredTimezones");
                out.beginArray();
                {
                    // Time zones are written by name, in list order.
                    TZInfoVector vecTzi = user.timezoneIdList().asTZInfoVector();
                    for(TimeZoneInfo tzi : vecTzi) {
                        out.value(tzi.name());
                    }
                }
                out.endArray();
                out.name("preferredTimezonesEnabled");
                out.value(user.preferredTimezonesEnabled());
            }
            out.endObject();
    }

    /**
     * Profile values are written exactly as the getters return them.
     */
    private static void asJxxObject(final Profile profile, JsonWriter out) throws IOException {
        out.beginObject();
        {
            out.name("heightCm");
            out.value(profile.heightCm());
            out.name("isFemale");
            out.value(profile.isFemale());
            out.name("birthTime");
            out.value(profile.birthTime());
            out.name("weightKg");
            out.value(profile.weightKg());
        }
        out.endObject();
    }

    /**
     * Goal type becomes steps, kcals or dist. Any other type throws AssertionError, which leaves
     * export, with the cursors closed by their finally blocks on the way out.
     */
    private static void asJxxObject(final Goal goal, JsonWriter out) throws IOException {
        out.beginObject();
        {
            out.name("aerobicSteps");
            out.value(goal.aerobicSteps());
            out.name("sleepSecs");
            out.value(goal.sleepSecs());
            out.name("startTimeMins");
            out.value(goal.startTimeMins());
            out.name("stopTimeMins");
            out.value(goal.stopTimeMins());
            out.name("thresholdCompleted");
            out.value(goal.thresholdCompleted());
            out.name("thresholdMajorityCompleted");
            out.value(goal.thresholdMajorityComplete());
            out.name("thresholdPartialCompleted");
            out.value(goal.thresholdPartialComplete());
            out.name("type");
            switch (goal.type()) {
                case STEPS:
                    out.value("steps");
                    break;
                case CALORIES:
                    out.value("kcals");
                    break;
                case DISTANCE:
                    out.value("dist");
                    break;
                default:
                    throw new AssertionError();
            }
        }
        out.endObject();
    }

    /**
     * Alert uses the same type names and the same AssertionError rule as the goal writer.
     */
    private static void asJxxObject(final Alert alert, JsonWriter out) throws IOException {
        out.beginObject();
        {
            out.name("enabled");
            out.value(alert.enabled());
            out.name("dayMask");
            out.value(alert.dayMask());
            out.name("durationMins");
            out.value(alert.durationMins());
            out.name("startTimeMins");
            out.value(alert.startTimeMins());
            out.name("stopTimeMins");
            out.value(alert.stopTimeMins());
            out.name("threshold");
            out.value(alert.threshold());
            out.name("type");
            switch (alert.type()) {
                case STEPS:
                    out.value("steps");
                    break;
                case CALORIES:
                    out.value("kcals");
                    break;
                case DISTANCE:
                    out.value("dist");
                    break;
                default:
                    throw new AssertionError();
            }
        }
        out.endObject();
    }

    /**
     * Writes calculatedDurationSecs under mxCalculatedOptimalDuration, next to the flag for using
     * it.
     */
    private static void asJxxObject(final Nap nap, JsonWriter out) throws IOException {
        out.beginObject();
        {
            out.name("defaultDurationSecs");
            out.value(nap.defaultDurationSecs());
            out.name("maxDurationSecs");
            out.value(nap.maxDurationSecs());
            out.name("mxCalculatedOptimalDuration");
            out.value(nap.calculatedDurationSecs());
            out.name("useMxCalculatedOptimalDuration");
            out.value(nap.useCalculatedDuration());
        }
        out.endObject();
    }

    /**
     * Alarms are written in list order; an empty list gives [].
     */
    private static void asJxxObject(SmartAlarmList alarms, JsonWriter out) throws IOException {
        out.beginArray();
        {
            for (SmartAlarm alarm : alarms) {
                asJxxObject(alarm, out);
            }
        }
        out.endArray();
    }

    /**
     * Numeric alarm type 1 writes win plus an extra windowMins member read from alarm.win; 2
     * writes dur, 3 writes cyc, and anything else writes none. Only type 1 reads win.
     */
    private static void asJxxObject(final SmartAlarm alarm, JsonWriter out) throws IOException {
        out.beginObject();
        {
            out.name("id");
            out.value(alarm.id);
            out.name("userId");
            out.value(alarm.userId);
            out.name("enabled");
            out.value(alarm.enabled);
            out.name("inUse");
            out.value(alarm.inUse);
            out.name("stopTimeMins");
            out.value(alarm.stopTimeMins);
            out.name("dayMask");
            out.value(alarm.dayMask);
            out.name("type");
            switch (alarm.type) {
                case 1:
                    out.value("win");
                    out.name("windowMins");
                    out.value(alarm.win.windowMins);
                    break;
                case 2:
                    out.value("dur");
                    break;
                case 3:
                    out.value("cyc");
                    break;
                default:
                    out.value("none");
                    break;
            }
        }
        out.endObject();
    }

    /**
     * Histogram rows are two-element arrays of steps and cadence, labelled by
     * histogramArrayFields, with itemCount equal to the row count. For example, two entries give
     * [[s1,c1],[s2,c2]] and itemCount 2.
     */
    private static void asJxxObject(ArrayList<HistogramEntry> histogram, JsonWriter out) throws IOException {
        out.beginObject();
        {
            out.name("histogramArrayFields");
            out.beginArray();
            {
                out.value("steps");
                out.value("cadence");
            }
            out.endArray();
            out.name("histogramData");
            out.beginArray();
            {
                for (HistogramEntry e : histogram) {
                    out.beginArray();
                    {
                        out.value(e.getSteps());
                        out.value(e.getCadence());
                    }
                    out.endArray();
                }
            }
            out.endArray();
            out.name("itemCount");
            out.value(histogram.size());
        }
        out.endObject();
    }

    /**
     * Writes the members shared by every recording into an object the caller has already opened,
     * so the caller can add members for the recording kind before closing it. A null name becomes
     * an empty string, and genIdentity is written only when an identity is given.
     */
    private static void appendJxxObject(Recording recording, RecordingIdentity recordingIdentity, JsonWriter out) throws IOException {
        out.name("id");
        out.value(recording.dbid());
        out.name("type");
        out.value(DUImport.RecordingTypeEnum.getString(recording.getType()));
        out.name("state");
        out.value(DUImport.RecordingStateEnum.getString(recording.getState()));
        out.name("startTimeGmt");
        out.value(recording.getTimestampStart());
        out.name("startTimeBlt");
        out.value(recording.getBandLocalTimestampStart());
        out.name("gmtOffset");
        out.value(recording.utOffsetStart());
        out.name("endTimeGmt");
        out.value(recording.getTimestampEnd());
        out.name("endTimeBlt");
        out.value(recording.getBandLocalTimestampEnd());
        out.name("gmtOffsetEnd");
        out.value(recording.utOffsetEnd());
        out.name("duration");
        out.value(recording.getDuration());
        out.name("generatorId");
        out.value(recording.getGeneratorId());
        out.name("uniqueId");
        out.value(recording.getUniqueId());
        out.name("location");
        asJxxObject(recording.getLocation(), out);
        out.name("deleteState");
        out.value(DUImport.DeleteStateEnum.getString(recording.getDeleteState()));
        out.name("recordingFlags");
        exportRecordingFlags(recording, out);
        out.name("name");
        out.value(recording.getName() != null ? recording.getName() : "");
        out.name("redundantForTime");   // redundant with start/end times
        out.value(recording.getRedundantForTime());
        if (recordingIdentity!= null) {
            out.name("genIdentity");
            asJxxObject(recordingIdentity.genIdentity, out);
        }
    }

    /**
     * Opens the recording object, adds the shared members, then adds timed or sleep members by
     * runtime class. A recording of neither class gets only the shared members.
     */
    private static void asJxxObject(Recording rec, RecordingIdentity recordingIdentity, JsonWriter out) throws IOException {
        out.beginObject();
        {
            appendJxxObject(rec, recordingIdentity, out);
            if (rec instanceof RecordingTimed) {
                RecordingTimed recording = (RecordingTimed) rec;
                out.name("distanceM");
                out.value(recording.getDistanceM());
                out.name("steps");
                out.value(recording.getSteps());
                out.name("kCals");
                out.value(recording.getKcals());
                out.name("activeTime");
                out.value(recording.getActiveTime());
                out.name("canUseToCal");
                out.value(recording.getCanUseToCalibrate());
                out.name("useToCal");
                out.value(recording.getUseToCalibrate());
                out.name("calDistanceM");
                out.value(recording.getCalibratedDistanceM());
                out.name("calState");
                out.value(DUImport.RecordingCalStateEnum.getString(recording.getCalState()));
                out.name("histogramSection");
                // The histogram is written as its own nested section with labels and an item
                // count.
                asJxxObject(recording.getHistogram(), out);
            } else if (rec instanceof RecordingSleep) {
                RecordingSleep recording = (RecordingSleep) rec;
                out.name("tts");
                out.value(recording.getTimeToSleep());
                out.name("secsSleep");
                out.value(recording.getSecsSleep());
                out.name("secsLight");
                out.value(recording.getSecsLight());
                out.name("secsDeep");
                out.value(recording.getSecsDeep());
                out.name("secsAwake");
                out.value(recording.getSecsAwake());
                out.name("deepToLightTransitions");
                out.value(recording.getDeepToLight());
                out.name("lightToDeepTransitions");
                out.value(recording.getLightToDeep());
                out.name("sleepToAwakeTransitions");
                out.value(recording.getSleepToAwake());
                out.name("awakeToSleepTransitions");
                out.value(recording.getAwakeToSleep());
                out.name("measurementSite");
                // Sleep recordings use SleepMeasurementSiteEnum, not the generator variant used
                // for generators and users.
                out.value(DUImport.SleepMeasurementSiteEnum.getString(recording.getMeasurementSite()));
                out.name("measurementSensitivity");
                out.value(recording.getMeasurementSensitivity());
                out.name("measurementType");
                out.value(recording.getMeasurementType());
                out.name("alarmFireTimes");
                out.beginArray();
                // Alarm fire times are written as numbers, in the order returned.
                for(long t : recording.getAlarmFireTimes()) {
                    out.value(t);
                }
                out.endArray();
            }
        }
        out.endObject();
    }

    /**
     * Writes a generator identity as serial, platform, brand, model and file system UUID.
     * Recording identities and recording JSON both use it.
     */
    private static void asJxxObject(GeneratorIdentity genIdentity, JsonWriter out) throws IOException {
        out.beginObject();
        {
            out.name("serial");
            out.value(genIdentity.serial);
            out.name("hwPlatformId");
            out.value(genIdentity.hwPlatformId);
            out.name("brandId");
            out.value(genIdentity.brandId);
            out.name("modelId");
            out.value(genIdentity.modelId);
            out.name("uuidFs");
            out.value(genIdentity.fsuuid);
        }
        out.endObject();
    }

    /**
     * Identity written with each recording slot. A serverDeviceId of 0 is written as -1, and
     * recordingId is left out when it is 0; for example, serverDeviceId 0 with recordingId 42
     * writes -1 and 42.
     */
    private static void asJxxObject(RecordingIdentity recordingIdentity, JsonWriter out) throws IOException {
        out.beginObject();
        {
            out.name("genIdentity");
            asJxxObject(recordingIdentity.genIdentity, out);
            out.name("uniqueId");
            out.value(recordingIdentity.uniqueRecId);
            out.name("serverDeviceId");
            out.value(recordingIdentity.serverDeviceId != 0 ? recordingIdentity.serverDeviceId: -1);  // -1 when not set
            if (recordingIdentity.recordingId != 0) {
                out.name("recordingId");
                out.value(recordingIdentity.recordingId);
            }
        }
        out.endObject();
    }

}
