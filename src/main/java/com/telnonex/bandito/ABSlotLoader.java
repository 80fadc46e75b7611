package com.telnonex.bandito;

import com.telnonex.activeband.ABActivitySlot;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABSleepSlot;
import com.telnonex.activitystorage.ActivityBucketizer;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.RecordingSleep;
import com.telnonex.activitystorage.SleepBucketizer2;
import com.telnonex.activitystorage.SlotCursor;
import com.telnonex.activitystorage.TimeMode;
import com.telnonex.activitystorage.TimePeriod;
import com.telnonex.bandito.db.ABActivitySlotImpl;
import com.telnonex.bandito.db.ABSleepSlotImpl;

/**
 * Bulk instantiation and initialization utilities for
 * ABActivitySlots and ABSleepSlots.
 */
public abstract class ABSlotLoader {
    /**
     * Create and initialize a bunch of slots from a cursor
     *
     * @param cursor        slot cursor
     * @param resolution    ABResolution
     * @param period        request time period
     * @param useLocalTime  true -> bundle slots in band local time;
     *                      false -> bundle slots in host local time
     * @param outTotalSecs  output; measured total seconds of activity in the period, null ok
     * @return slot array, chronological; or null on error
     */
    public static ABActivitySlot[] loadActivitySlotsFromCursor(SlotCursor cursor, int resolution,
                                                               TimePeriod period, boolean useLocalTime, int[] outTotalSecs) {
        return loadActivitySlotsFromCursor(cursor, resolution, period, useLocalTime ? ABDefs.ABTimeMode.BAND_LOCAL : ABDefs.ABTimeMode.HOST_LOCAL, outTotalSecs);
    }

    /**
     * Create and initialize a bunch of slots from a cursor
     *
     * @param cursor        slot cursor
     * @param resolution    ABResolution
     * @param period        request time period
     * @param timeMode      specifies which mode of time to use
     * @param outTotalSecs  output; measured total seconds of activity in the period, null ok
     * @return slot array, chronological; or null on error
     */
    public static ABActivitySlot[] loadActivitySlotsFromCursor(SlotCursor cursor, int resolution,
                                                               TimePeriod period, ABDefs.ABTimeMode timeMode, int[] outTotalSecs) {
        ABActivitySlotImpl[] resultVector;

        // A null result from the bucketizer is passed on as a null array. Callers must check for
        // null; they never get an empty array in its place.
        ActivityBucketizer.ActivityBucketizerResult ret = ActivityBucketizer.bucketizeFromCursor(cursor, resolution,
                period.start, period.end,
                timeModeFromABTimeMode(timeMode));

        if (ret == null)
            resultVector = null;
        else {
            int len = ret.bucketArray.length;
            resultVector = new ABActivitySlotImpl[len];
            for (int i = 0; i < len; i++)
                resultVector[i] = new ABActivitySlotImpl(ret.bucketArray[i]);

            if (outTotalSecs != null)
                outTotalSecs[0] = (ret.endTime > ret.startTime) ? (int) (ret.endTime - ret.startTime + 1L) : 0;
        }

        return resultVector;
    }

    /**
     * Create and initialize a bunch of ABSleepSlots for a sleep recording
     *
     * @param cursor         slotcursor (unused)
     * @param nResolution    ABResolution (unused)
     * @param period         request time period (unused)
     * @param alarmFireTimes alarm fire times (unused)
     * @param outInts        output, null ok: [0] totalSecsLight, [1] totalSecsDeep,
     *                       [2] totalSecsAwake, [3] timeToSleep
     * @param sr             sleep recording to bucketize
     * @return ABSleepSlot[] array of slots, chronological; or null on error
     */
    public static ABSleepSlot[] loadSleepSlotsFromCursor(SlotCursor cursor, int nResolution,
                                                         TimePeriod period, int[] alarmFireTimes, int[] outInts, final RecordingSleep sr) {
        ABSleepSlotImpl[] resultVector;

        ActivityStoreInternal asi = ActivityStoreInternal.getInstance();
        // Only the recording sr is bucketized. The cursor, resolution, period and alarm times are
        // never read here.
        SleepBucketizer2.SleepBucketizerResult results = SleepBucketizer2.bucketize(asi, sr);

        // A result that exists but is not ok() is treated the same as no result, and outInts is
        // then left untouched.
        if (results == null || results.ok() == false)
            resultVector = null;
        else {
            // Each output is written only if the array is long enough, so a short outInts receives
            // a prefix of the totals and never throws.
            if (outInts != null && outInts.length >= 1) outInts[0] = results.totalSecsLight;
            if (outInts != null && outInts.length >= 2) outInts[1] = results.totalSecsDeep;
            if (outInts != null && outInts.length >= 3) outInts[2] = results.totalSecsAwake;

            if (outInts != null && outInts.length >= 4) {
                outInts[3] = results.timeToSleep;
            }

            resultVector = new ABSleepSlotImpl[results.bucketArray.length];
            for (int i = 0; i < results.bucketArray.length; i++)
                resultVector[i] = new ABSleepSlotImpl(results.bucketArray[i]);
        }

        return resultVector;
    }

    /**
     * Mode codes 0, 1 and 2 map to UTC, BLT and HLT. Any other code yields null, which is passed
     * on to the bucketizer unchanged.
     */
    private static TimeMode timeModeFromABTimeMode(ABDefs.ABTimeMode timeMode) {
        TimeMode mode = null;
        switch (timeMode.getModeCode()) {
            case 0:
                mode = TimeMode.UTC;
                break;
            case 1:
                mode = TimeMode.BLT;
                break;
            case 2:
                mode = TimeMode.HLT;
                break;
        }
        return mode;
    }
}
