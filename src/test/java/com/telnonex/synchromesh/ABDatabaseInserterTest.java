package com.telnonex.synchromesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.telnonex.activitystorage.ActivityLocation;
import com.telnonex.activitystorage.ActivityOpenHelper;
import com.telnonex.activitystorage.ActivityStore;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.Generator;
import com.telnonex.activitystorage.SlotCursor;
import com.telnonex.activitystorage.SlotMon;
import com.telnonex.activitystorage.SlotType;
import com.telnonex.types.band.records.ABEpochRecord;
import com.telnonex.types.band.records.ABRecord;
import com.telnonex.types.band.records.ABStepRecord;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules a sync rests on: band records carry only an offset from the last epoch record, so
 * the inserter times each step slot from it (a slot is stamped at its end), and records that come
 * before any epoch record have no valid clock and are not stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the store alone, without the app's start-up
public class ABDatabaseInserterTest {
    private static final int EPOCH = 1790000000;

    private static ABStepRecord steps(int offset, int n) {
        ABStepRecord r = new ABStepRecord();
        r.offset = offset;
        r.stepRecordType = ABStepRecord.SRT_ONE_MINUTE_SLOT;
        r.measuredSteps = n;
        r.measuredDistanceM = 75;
        r.measuredActiveTimeS = 60;
        return r;
    }

    private static ABEpochRecord epoch(int time, long id) {
        ABEpochRecord r = new ABEpochRecord();
        r.epochTimestamp = time;
        r.recordId = id;
        return r;
    }

    @Test
    public void stepSlotsAreTimedFromTheLastEpochRecordAndUntimedOnesDropped() {
        ActivityOpenHelper.setContext(RuntimeEnvironment.getApplication());
        ActivityStoreInternal store = (ActivityStoreInternal) ActivityStore.getNewActivityStore();
        Generator gen = Generator.factory(14, "00A1B2C3D4E5F607", 13, "1.1.0", new ActivityLocation(), "C0:C3:D4:E5:F6:07", new byte[8]);
        assertTrue(store.genStore().upsertGenerator(gen) > 0);
        try {
            insertAndCheck(store, gen);
        } finally {
            // the store outlives this test in the JVM: the app started by a later test must not see this band
            store.genStore().deleteGenerator(gen);
        }
    }

    private static void insertAndCheck(ActivityStoreInternal store, Generator gen) {
        ABDatabaseInserter inserter = new ABDatabaseInserter(store, gen, new ABCalibrator(store));
        inserter.startSync();
        inserter.hereComeRecords();
        ABRecord[] recs = {
            steps(60, 99),            // id 1: before any epoch record, no clock
            epoch(EPOCH, 2),          // id 2
            steps(60, 100),           // id 3: the minute ending at EPOCH + 60
            steps(120, 110),          // id 4
            epoch(EPOCH + 600, 5),    // id 5: a new epoch, offsets count from it
            steps(60, 120),           // id 6: the minute ending at EPOCH + 660
        };
        for (int i = 0; i < recs.length; i++) {
            inserter.processRecord(recs[i], i == recs.length - 1, null);
        }
        inserter.storeLastRecordId();
        inserter.endSync(true, true, null);
        inserter.flushAndNotify().blockUntilDone();
        assertEquals(ABError.NOERR, inserter.getLastError());

        SlotCursor cursor = store.slotStore().getSlots(new ArrayList<SlotType>(Arrays.asList(SlotType.MONITOR)),
                0, EPOCH + 3600, false, false, gen.dbid());
        ArrayList<String> got = new ArrayList<String>();
        try {
            while (cursor.moveToNext()) {
                SlotMon s = (SlotMon) cursor.slot();
                got.add((s.getTimestamp() - EPOCH) + ":" + s.steps());
            }
        } finally {
            cursor.close();
        }
        assertEquals(Arrays.asList("0:100", "60:110", "600:120"), got);
        assertEquals("the next sync starts after the last record", 6, store.genStore().getGeneratorById(gen.dbid()).lastRecordId());
    }
}
