package com.telnonex.activitystorage;

import android.util.Log;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * This class is used to return a array of filled buckets, representing the calories, steps etc for
 * a block of time between starttime and end time.  The implementation here is generic and does not
 * depend on the presense of the database.
 */
public class ActivityBucketizer {
    private static final String kMe = "ActivityBucketizer";


    //
    // The bucketizer returns one bucket per requested window, and the
    // bucket gets populated with data summed from all slots that are contained inside
    // that time window. The timestamps for the buckets are based on the start time and the
    // requested duration. If no data falls in a bucket, its active time and calories stay zero.
    //
    //  window               |------------durationInSecs-------------|
    //  slot period          |---bucketPeriod---|---bucketPeriod---|---bucketPeriod---|---bucketPeriod--|
    //
    public static ActivityBucketizerResult bucketizeFromCursor(SlotCursor cursor, int durationInSecs,
                                                               long startTime,
                                                               long endTime, TimeMode timeMode) {
        // A reversed range gives null rather than failing, which makes the assertion that follows
        // unreachable.
        if (startTime > endTime) {
            return null;
        }
        if (endTime < startTime) {
            throw new AssertionError();
        }
        if (durationInSecs <= 0) {
            throw new AssertionError();
        }
        int durationSecs = (int)(endTime - startTime);
        // Ceiling division, so a partial window still gets a bucket: 3700 secs in 3600-sec windows
        // gives 2.
        int numBuckets = (durationSecs + durationInSecs - 1) / durationInSecs;

        Log.i(kMe, String.format("Loading %d bucket(s) covering %d seconds. Time is %s",
                numBuckets, durationSecs, timeMode == TimeMode.BLT ? "BLT" :
                timeMode == TimeMode.HLT ? "LOCAL" : "UTC"));

        // Reached when startTime equals endTime.
        if (numBuckets == 0) {
            return null;
        }

        // Without any slot, start from an empty monitoring slot at the start time.
        Slot firstSlot;
        if (cursor.moveToFirst()) {
            firstSlot = cursor.slot();
        } else {
            // The slot is built in the host's current GMT offset, so the first bucket's activity
            // type falls back to WALKING.
            firstSlot = new SlotMon(startTime, Time.hostGmtOffsetMillis());
        }
        if (firstSlot == null)
            throw new AssertionError();

        ActivityBucketizerResult res = new ActivityBucketizerResult(numBuckets);
        long firstTimestamp = firstSlot.getTimestamp(); 
        res.endTime = firstTimestamp;
        res.startTime = firstTimestamp;

        long curBucketStart = startTime;
        long nextBucketStart = curBucketStart + durationInSecs;

        int currentBucket = 0;

        res.bucketArray[currentBucket] = new ActivityBucket();
        res.bucketArray[currentBucket].timestamp = curBucketStart;
        res.bucketArray[currentBucket].offsetFromGmtSecs = 0; 
        if (firstSlot instanceof SlotAct)
            res.bucketArray[currentBucket].activityType = ((SlotAct)firstSlot).activityType();
        else
            res.bucketArray[currentBucket].activityType = ActType.WALKING;

        // RMR slots are collected here and distributed after the buckets are built.
        ArrayList<Slot> arrayRMR= new ArrayList<Slot>();

        do {
            Slot myMakes = cursor.slot();
            if (myMakes == null) break;


            if (myMakes.getType() == SlotType.RMR)
            {
                arrayRMR.add(myMakes);
                // Using continue inside do-while still evaluates moveToNext, so the cursor keeps
                // advancing.
                continue;   // have to continue or we'll not advance the cursor
            }

            // Slots must be in time order and must not start before startTime.
            if (myMakes.timestampForMode(timeMode) < curBucketStart)
                throw new AssertionError();

            // step over buckets until we find the time for this slot
            while (myMakes.timestampForMode(timeMode) >= nextBucketStart) {
                // Buckets that are passed over stay at zero totals; the loop leaves early once the
                // array is full.
                currentBucket++;
                curBucketStart = nextBucketStart;
                nextBucketStart = curBucketStart + durationInSecs;
                if (currentBucket >= numBuckets) {
                    break;
                }
                res.bucketArray[currentBucket] = new ActivityBucket();
                res.bucketArray[currentBucket].timestamp = curBucketStart;
                res.bucketArray[currentBucket].offsetFromGmtSecs = res.bucketArray[currentBucket - 1].offsetFromGmtSecs;

                // stop at the bucket holding this slot; skipped buckets carry over the previous activity type
                if (myMakes.timestampForMode(timeMode) < nextBucketStart) {
                    break;
                }
                    // Only buckets skipped entirely inherit the type; the bucket that holds the
                    // slot gets its type from the slot further down.
                    res.bucketArray[currentBucket].activityType = res.bucketArray[currentBucket - 1].activityType;
            }

            // slot lies beyond the last bucket
            if (currentBucket >= numBuckets) {
                // The slot lies beyond the last bucket. The loop stops here, so any later RMR
                // slots are never collected.
                break;
            }

            // Only activity calculates the rest of this
            if (!(myMakes instanceof SlotAct)) {
                continue;
            }
            SlotAct myAct = (SlotAct)myMakes;

            // Measure total aerobic steps.
            if (myAct.aerobic())
                res.totalAerobicSteps += myAct.steps();

            // Distance ------------------------
            // the distance property is saved for this time slot only, so its NOT cumulative
            res.bucketArray[currentBucket].offsetFromGmtSecs = 0;
            // Later slots in the same bucket overwrite this flag, as they also do for isAerobic
            // and activityType.
            res.bucketArray[currentBucket].redundantForTime = myAct.getRedundantForTime();

            res.bucketArray[currentBucket].distanceMeters += myAct.distanceM();

            // Steps --------------------------------------
            res.bucketArray[currentBucket].steps += myAct.steps();

            // Calories
            res.bucketArray[currentBucket].kiloCalories += myAct.kcals();

            // active time
            res.bucketArray[currentBucket].activeTime += myAct.activeTime();
            res.bucketArray[currentBucket].isAerobic = myAct.aerobic();

            res.bucketArray[currentBucket].activityType = myAct.activityType();

        } while (cursor.moveToNext());

        // fill any remaining slots with the previous one
        while (++currentBucket < numBuckets)
        {
            // Buckets after the last slot are created empty and carry forward the GMT offset and
            // activity type.
            curBucketStart = nextBucketStart;
            nextBucketStart = curBucketStart + durationInSecs;

            res.bucketArray[currentBucket] = new ActivityBucket();
            res.bucketArray[currentBucket].timestamp = curBucketStart;
            res.bucketArray[currentBucket].offsetFromGmtSecs = res.bucketArray[currentBucket - 1].offsetFromGmtSecs;
            res.bucketArray[currentBucket].activityType = res.bucketArray[currentBucket - 1].activityType;
        }

        // startTime and endTime are reported in the requested time mode; endTime is the end of the
        // last bucket.
        res.startTime = firstSlot.timestampForMode(timeMode);
        res.endTime = nextBucketStart;

        // Distribute baseline RMR across buckets.
        // We do this AFTER the buckets are built, because each RMR slot covers one hour
        // and may span more than one bucket.
        int countOfRMR= arrayRMR.size();
        if (countOfRMR != 0)
        {
            // split each RMR slot across all the buckets it overlaps
            int rmrSlotIndex= 0;
            int bucketIndex= 0;
            // The returned formatter is discarded; this line has no effect.
            DateFormat.getTimeInstance(DateFormat.LONG);

            // This is a two-pointer walk over buckets and hourly RMR slots, both in ascending time
            // order.
            while (bucketIndex < numBuckets && rmrSlotIndex < countOfRMR)
            {
                {
                    SlotRMR rmr = (SlotRMR)arrayRMR.get(rmrSlotIndex);

                    // The RMR start is taken in timeMode, the same clock as the bucket times.
                    long startRMR = rmr.timestampForMode(timeMode);
                    long startBucket = res.bucketArray[bucketIndex].timestamp;

                    // if we have gone beyond the current RMR slot, advance to the next RMR slot.
                    if (startBucket >= startRMR + (60 * 60))
                    {
                        ++rmrSlotIndex;
                        continue;
                    }

                    // If this bucket ends before this RMR starts, move to the next bucket
                    if ((startBucket + durationInSecs) < startRMR) {
                        ++bucketIndex;
                        continue;
                    }

                    // Each bucket starts with its whole duration to claim
                    double secsClaim = durationInSecs;

                    // this bucket starts before this RMR slot, so remove the time it starts before it
                    if (startBucket < startRMR)
                        secsClaim -= startRMR - startBucket;

                    // if this bucket ends after this RMR slot, remove the time after the end
                    if ((startBucket + durationInSecs) > (startRMR + (60 * 60)))
                        secsClaim -= (startBucket + durationInSecs) - (startRMR + (60 * 60));

                    // Allocate the RMR in proportion to the claim.
                    double proportion = secsClaim / (60 * 60);

                    {
                        res.bucketArray[bucketIndex].kiloCaloriesRMR += rmr.kcals() * proportion;
                    }

                    // if this bucket ends before this RMR slot ends, move to the next bucket
                    if ((startBucket + durationInSecs) <= (startRMR + (60 * 60))) {
                        ++bucketIndex;
                    } else {
                        // move to the next RMR slot
                        ++rmrSlotIndex;
                    }
                }
            }
        }


        return res;
    }

    public static class ActivityBucketizerResult {

        public final ActivityBucket[] bucketArray;
        public final int totalEntries;

        public long timeOfFirstSlot;
        public long timeOfLastSlot;
        public long endTime;
        public long startTime;  // time of the first slot found
        public int  totalAerobicSteps;

        public ActivityBucketizerResult(int size) {
            bucketArray= new ActivityBucket[size];
            totalEntries= size;
        }

    }

}
