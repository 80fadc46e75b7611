/*
 * Writes one monitor slot for generator 7 into a new activity store and reads it back through a
 * cursor filtered by slot type, a window of 60 seconds on either side of its timestamp, and that
 * generator. The cursor must hold exactly that one row with the same timestamp, steps and
 * distance, and once it has moved past the last row, slot() must return null.
 */
package com.telnonex.activitystorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the store alone, without the app's start-up
public class ActivityStoreTest {
    @Test
    public void slotWrittenIsReadBackThroughItsCursor() {
        // Set before the store is created, so the store has a context to work with.
        ActivityOpenHelper.setContext(RuntimeEnvironment.getApplication());
        ActivityStore store = ActivityStore.getNewActivityStore();

        SlotMon slot = new SlotMon();
        slot.setTimestamp(1700000000L);
        slot.setGeneratorId(7);
        slot.setSteps(1234);
        slot.setDistanceM(950.5);
        assertTrue(store.slotStore().upsertSlot(slot) > 0);

        // The window runs from 1699999940 to 1700000060 and so holds the slot's timestamp
        // 1700000000.
        SlotCursor cursor = store.slotStore().getSlots(new ArrayList<SlotType>(Arrays.asList(SlotType.MONITOR)),
                1700000000L - 60, 1700000000L + 60, false, false, 7);
        try {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            SlotMon read = (SlotMon) cursor.slot();
            assertEquals(1700000000L, read.getTimestamp());
            assertEquals(1234, read.steps());
            // The tolerance of 0.001 allows for any rounding of the stored distance.
            assertEquals(950.5, read.distanceM(), 0.001);
            assertFalse(cursor.moveToNext());
            assertEquals(null, cursor.slot());
        } finally {
            // Closed in finally, so the cursor is released even when an assertion fails.
            cursor.close();
        }
    }
}
