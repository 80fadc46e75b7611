package com.telnonex.activitystorage;

import android.util.Log;

import com.telnonex.types.SleepType;

import java.util.ArrayList;
import java.util.Collections;

public class SleepBucketizer2  {

    /**
     * Every 5-minute bucket boundary is a multiple of this from the start time; the end time is
     * also rounded up to it.
     */
    private static final int BUCKET_RESOLUTION = 300;  // divide up output into this granularity (in seconds)
    /**
     * A run of non-awake time this long (15 minutes) sets time to sleep for non-nap recordings.
     */
    private static final int CONSECUTIVE_SLEEP_SEC_FOR_TTS = 900;
    /**
     * Recordings shorter than this (2700 s) skip sleep_beauty_pass entirely.
     */
    private static final int MINIMUM_SECONDS_FOR_SLEEP_BEAUTY = 45*60;
    private static final int MINIMUM_MINUTES_FOR_SLEEP_BEAUTY = 45;

    private static final int UNSET = 0;

    /**
     * Prints the time as seconds relative to a fixed offset, for log output only.
     */
    private static String formatTime(long time) {
        final long offsetForPrint = 1374278400L;
        long tt = (time - offsetForPrint);
        return String.valueOf(tt);
    }


    /**
     * Output of bucketize: the buckets plus totals and transition counts for the recording.
     */
    public static class SleepBucketizerResult {
        public long startTime;
        public long endTime;

        public int timeToSleep;

        // buckets are appended to this array object
        public SleepBucket[] bucketArray;

        public int totalSecsLight;
        public int totalSecsDeep;
        public int totalSecsAwake;
        public int totalDeepToLightTransitions;
        public int totalLightToDeepTransitions;
        public int totalSleepToAwakeTransitions;
        public int totalAwakeToSleepTransitions;

        /**
         * The array holds numEntries null slots; bucketize fills each one before returning.
         */
        public SleepBucketizerResult(int numEntries) {
            bucketArray = new SleepBucket[numEntries];
        }

        /**
         * False when the time span was shorter than one bucket.
         */
        public boolean ok() {
            return bucketArray.length != 0;
        }

        /**
         * Resets every total and count, but not the buckets or the start and end times.
         */
        public void clearStats() {
            timeToSleep = 0;
            totalSecsLight = 0;
            totalSecsDeep = 0;
            totalSecsAwake = 0;
            totalDeepToLightTransitions = 0;
            totalLightToDeepTransitions = 0;
            totalSleepToAwakeTransitions = 0;
            totalAwakeToSleepTransitions = 0;            
        }

    }

    /**
     * Splits the recording's sleep slots into 5-minute buckets, then applies the post-passes and
     * converts the result to 1-minute buckets. Returns null when no slots can be read.
     */
    public static SleepBucketizerResult bucketize(ActivityStoreInternal asi, RecordingSleep sleep)
    {
        // This is a local midnight at least 12 hours before the recording, so buckets before the
        // recording are padding.
        long startTime = compute_buckets_start_time(sleep);
        long endTime   = compute_buckets_end_time(sleep);
        
        // E.g. a start 32 h before an end already on a 300 s boundary gives 115200 s, which is 384
        // buckets.
        int totalSecondsInResult = ((int)(endTime - startTime));
        int numBuckets = totalSecondsInResult / BUCKET_RESOLUTION;
        
        // with time range, create a sorted (on time) vector of sleep slots - a pseudo awake slot is added at the beginning
        ArrayList<SlotSleep> vecSlots = get_slots(asi, sleep, startTime);

        // return null if there are no slots
        if ((vecSlots == null) || (vecSlots.size() == 0)) {
            // Callers must handle null. No buckets are built in this case.
            return null;
        }

        int    slotVectorIndex    = 0;
        // Index 0 is always the awake pseudo slot that get_slots adds at startTime.
        SlotSleep firstSlot = vecSlots.get(slotVectorIndex);
        long   slotTimeBegin      = startTime;
        long   slotTimeEnd        = slotTimeBegin + BUCKET_RESOLUTION;

        // for the first bucket, the offset and sleep type come from the first slot
        // for the first bucket, the sleep type can be changed later by maybe_fuzzify() and/or other stages

        int currentBucket = 0;
        SleepBucketizerResult ret = new SleepBucketizerResult(numBuckets);
        ret.bucketArray[currentBucket] = new SleepBucket();

        ret.bucketArray[currentBucket].timestamp = slotTimeBegin;
        ret.bucketArray[currentBucket].offsetFromGmtSecs = firstSlot.utOffset();
        ret.bucketArray[currentBucket].secondsSleepLight = 0;
        ret.bucketArray[currentBucket].secondsSleepDeep = 0;
        ret.bucketArray[currentBucket].secondsSleepAwake = 0;
        ret.bucketArray[currentBucket].sleepType = firstSlot.sleepType();

        long lastTime = slotTimeBegin;
        SleepType currentSleepType = ret.bucketArray[currentBucket].sleepType;  // sleep type of the previous slot

        // 1 = before the recording, 2 = first slot in the recording, 3 = in the recording, 4 = past the end of the recording
        int recordingState = 1;
        long timeToSleepTime = UNSET;   // absolute time of sleep or 0 if none

        // The index of the bucket holding the recording start. E.g. a start 13 h after startTime
        // gives 46800 / 300 = 156.
        int firstBucketInRecording = (int)(sleep.getTimestampStart() - startTime)/ BUCKET_RESOLUTION;

        while (true)
        {
            SlotSleep slot = vecSlots.get(slotVectorIndex);
            long slotTimestamp = slot.getTimestamp();

            // Slots must be sorted by time and never earlier than the current bucket; otherwise
            // this assertion stops processing.
            if (slotTimestamp < slotTimeBegin) {
                throw new AssertionError();
            }

            if (slotTimestamp < slotTimeEnd)
            {
                // the slot lies in the current bucket
                long elapsed = UNSET;

                // Only the first slot at or after the recording start takes this branch, so the
                // stats are cleared once. Everything counted before it is discarded.
                if (    recordingState == 1
                        && slotTimestamp >= sleep.getTimestampStart()) {
                    // just transitioned into the recording: time is counted from the start of the recording
                    recordingState = 2;
                    // The first in-recording slot is charged only from the recording start, not
                    // from the previous slot, so padding time is not counted.
                    elapsed = slotTimestamp - sleep.getTimestampStart();
                    ret.clearStats();
                    // If the recording begins in a later bucket than this one, the search starts
                    // one slot earlier so the slot covering the start is examined. time_to_sleep
                    // may move slot timestamps forward to the recording start.
                    timeToSleepTime = time_to_sleep(sleep, vecSlots,
                            currentBucket != firstBucketInRecording
                                    ? (slotVectorIndex > 0 ? slotVectorIndex - 1 : 0)
                                    : slotVectorIndex,
                            ret);
                    // In the first in-recording slot, elapsed time is credited to this slot's own
                    // type, not the padding type.
                    currentSleepType = slot.sleepType();
                }
                else if (recordingState == 2) {
                    recordingState = 3;
                }
                else if (   recordingState == 3
                        && slotTimestamp > sleep.getTimestampEnd()) {
                    recordingState = 4;
                }

                if (    recordingState == 2
                        || recordingState == 3)
                {
                    // slots before the time to sleep are forced to awake
                    if (slotTimestamp < timeToSleepTime) {
                        slot.forceAwake();
                    }
                }

                // once in the recording, the elapsed time is measured from the previous slot
                if (recordingState > 2) {
                    // The cast truncates to int; gaps are assumed to fit in an int.
                    elapsed = ((int)(slotTimestamp - lastTime));
                }

                update_elapsed(ret, currentBucket, currentSleepType, elapsed);

                // count transitions from the previous slot's sleep type to this one
                switch (currentSleepType) {
                case AWAKE:
                    if (slot.sleepType() == SleepType.DEEP || slot.sleepType() == SleepType.LIGHT) {
                        ret.totalAwakeToSleepTransitions++;
                    }
                    break;
                case LIGHT:
                    if (slot.sleepType() == SleepType.DEEP) {
                        ret.totalLightToDeepTransitions++;
                    }
                    else if (slot.sleepType() == SleepType.AWAKE) {
                        ret.totalSleepToAwakeTransitions++;
                    }
                    break;
                case DEEP:
                    if (slot.sleepType() == SleepType.LIGHT) {
                        ret.totalDeepToLightTransitions++;
                    }
                    else if (slot.sleepType() == SleepType.AWAKE) {
                        ret.totalSleepToAwakeTransitions++;
                    }
                    break;
                default:
                    throw new AssertionError();
                }

                // More slots remain, so the current slot becomes the previous one and the loop
                // continues within the same bucket.
                if (((++slotVectorIndex) < vecSlots.size()))
                {
                    lastTime = slotTimestamp;  // time of previous slot
                    currentSleepType = slot.sleepType();  // sleep type of previous slot
                    // loop back for next slot
                    continue;
                }

                // at end of slots vector, cover the time from the last slot to the end of the recording
                int fromFinalSlotToEndOfRecording = (int)(sleep.getTimestampEnd() - slotTimestamp);
                update_elapsed(ret, currentBucket, slot.sleepType(), fromFinalSlotToEndOfRecording);
                // The final bucket takes the last slot's type directly, without the quarter-awake
                // rule.
                ret.bucketArray[currentBucket].sleepType = slot.sleepType();

                // fill-in any remaining empty buckets at the end with the type of the last slot
                int lastOffset = slot.utOffset();
                SleepType lastSleepType = slot.sleepType();
                // Trailing buckets get a type and offset but zero seconds.
                while (++currentBucket < numBuckets) {
                    slotTimeBegin = slotTimeEnd;
                    slotTimeEnd = slotTimeBegin + BUCKET_RESOLUTION;
                    ret.bucketArray[currentBucket] = new SleepBucket();
                    ret.bucketArray[currentBucket].timestamp = slotTimeBegin;
                    ret.bucketArray[currentBucket].offsetFromGmtSecs = lastOffset;
                    ret.bucketArray[currentBucket].sleepType = lastSleepType;
                }
                ret.startTime = startTime;
                // This is the end of the last bucket, which is at or after the rounded end time.
                ret.endTime   = slotTimeEnd;

                // POST-PASSES - change the bucketized data based on app considerations

                // drop single-bucket deep sequences between light buckets
                deep_dropper(ret, sleep, firstBucketInRecording);

                // force a wake/sleep/wake pattern
                sleep_beauty_pass(ret, sleep, firstBucketInRecording);

                // for user-edited or clip recordings, recompute the stats from the buckets
                maybe_fuzzify(ret, sleep, firstBucketInRecording);

                // convert to 1-min buckets for display
                oneify(ret, sleep, firstBucketInRecording);

                return ret;
            }

            // advance from the last slot time to the end of the current bucket, and on through buckets until the slot is reached
            do {
                // Everything from the previous slot to the bucket end is credited to the previous
                // slot's type.
                int elapsedToBucketEnd = (int)(slotTimeEnd - lastTime);
                update_elapsed(ret, currentBucket, currentSleepType, elapsedToBucketEnd);

                // the first bucket of the recording is only measured from the last slot
                int bucketWidth;
                if (currentBucket == firstBucketInRecording) {
                    // The padding time before the recording was cleared, so the percentage is
                    // taken over the measured part only.
                    bucketWidth = (int)(slotTimeEnd - lastTime);
                }
                else {
                    bucketWidth = BUCKET_RESOLUTION;
                }

                // a bucket is awake if more than a quarter of it is awake, otherwise the larger of light and deep
                int percentAwake = ret.bucketArray[currentBucket].secondsSleepAwake * 100 / bucketWidth;
                if (percentAwake > 25) {
                    ret.bucketArray[currentBucket].sleepType = SleepType.AWAKE;
                }
                else if (ret.bucketArray[currentBucket].secondsSleepLight >= ret.bucketArray[currentBucket].secondsSleepDeep) {
                    ret.bucketArray[currentBucket].sleepType = SleepType.LIGHT;
                }
                else {
                    ret.bucketArray[currentBucket].sleepType = SleepType.DEEP;
                }

                //start a new bucket because we crossed into its time range
                slotTimeBegin = slotTimeEnd;
                slotTimeEnd = slotTimeBegin + BUCKET_RESOLUTION;
                // A slot past the last bucket means the slots run beyond the end time; this
                // asserts.
                if (++currentBucket == numBuckets) {
                    throw new AssertionError();
                }

                // create the items for the next bucket to hold the next time period
                ret.bucketArray[currentBucket] = new SleepBucket();
                ret.bucketArray[currentBucket].timestamp = slotTimeBegin;
                // The new bucket takes its offset from the upcoming slot.
                ret.bucketArray[currentBucket].offsetFromGmtSecs = slot.utOffset();
                lastTime = slotTimeBegin;
            } while (slotTimestamp >= slotTimeEnd);
        }
   }


    /**
     * Adds the time to both the bucket and the running total for that type. The long is truncated
     * to int.
     */
    private static void update_elapsed(SleepBucketizerResult result, int currentBucket, SleepType sleepType, long timeElapsed) {
        int elapsed = ((int)timeElapsed);

        switch(sleepType) {
        case AWAKE:
            result.bucketArray[currentBucket].secondsSleepAwake += elapsed;
            result.totalSecsAwake += elapsed;
            break;
        case LIGHT:
            result.bucketArray[currentBucket].secondsSleepLight += elapsed;
            result.totalSecsLight += elapsed;
            break;
        case DEEP:
            result.bucketArray[currentBucket].secondsSleepDeep += elapsed;
            result.totalSecsDeep += elapsed;
            break;
        default:
            throw new AssertionError();
        }
    }


    /**
     * The loop steps back one midnight at a time until the gap is at least 43200 s. E.g. a start
     * at 08:00 local first gives a midnight 8 h back, which is too close, so it moves to the
     * midnight 32 h back.
     */
    private static long compute_buckets_start_time(RecordingSleep sleep) {
       // go back to the first local midnight that is at least 12 hours before the start of the recording
       long tt = Time.previousMidnight((int)sleep.getTimestampStart(), sleep.utOffsetStart());
       // The subtraction of 1 moves into the previous day so that previousMidnight returns an
       // earlier midnight.
       for ( ; (sleep.getTimestampStart() - tt) < 1 * 60 * 60 * 12 ; tt = Time.previousMidnight((int)(tt - 1), sleep.utOffsetStart())) {
       }
       return tt;
    }

    /**
     * Rounds up to the next multiple of 300. E.g. 1000 becomes 1200, while 900 stays 900.
     */
    private static long compute_buckets_end_time(RecordingSleep sleep) {
        long remainder;

        long tt = sleep.getTimestampEnd();
        // set end time to next bucket increment, [IE - end time will not be before what it was before this call]
        if ((remainder = (tt % BUCKET_RESOLUTION)) != 0)
              tt = (tt - remainder) + BUCKET_RESOLUTION;

        return tt;
    }

    /**
     * Returns the sleep slots from startTime to the recording end, preceded by an awake pseudo
     * slot at startTime. Returns null when the store gives no cursor.
     */
    private static ArrayList<SlotSleep> get_slots(ActivityStoreInternal asi, RecordingSleep sleep, long startTime) {
        ArrayList<SlotSleep> ret = null;

        // Look for SLEEP Slots, around this sleepRecord, to analyze
        ArrayList<SlotType> vecType = new ArrayList<SlotType>(1);
        vecType.add(SlotType.SLEEP);
        SlotCursor slotCursor = asi.slotStore().getSlots(vecType /*types*/,
                startTime /*From*/,
                sleep.getTimestampEnd() /*To*/,
                false /*showAll*/,
                true /*exActiveType*/,
                sleep.getGeneratorId());

        if (slotCursor != null) {
            //add a pseudo slot, an awake one at starttime
            SlotSleep pseudoSleepSlot = new SlotSleep();
            pseudoSleepSlot.setTimestamp(startTime);
            pseudoSleepSlot.forceAwake();

            ret = slotCursor.vectorSleep();
            // The pseudo slot goes at index 0 so the first bucket always starts awake, at
            // startTime.
            ret.add(0, pseudoSleepSlot);
            slotCursor.close();
        }
        return ret;
    }


    /**
     * Sets result.timeToSleep and returns the absolute sleep time, or 0 when none is found. In
     * that case timeToSleep stays at the value clearStats gave it.
     */
    private static long time_to_sleep(RecordingSleep sleep, ArrayList<SlotSleep> vecSlots, int slotVectorIndex, SleepBucketizerResult result)
    {
        long ret = 0;

        /** Called when the first slot in the Recording is reached; sets TimeToSleep and returns the absolute time of sleep (0 if none) */

        // after user manually entered values, a non-awake first entry sets tts to 0
        long tentativeSleepStartTS = UNSET;

        // Only the first examined slot is checked here. A user-edited recording that starts
        // non-awake gets a time to sleep of 0.
        if (    sleep.userTouched()
                && vecSlots.get(slotVectorIndex).sleepType() != SleepType.AWAKE) {
            result.timeToSleep = 0;
            return ret;
        }

        do   // for slot loop
        {
            SlotSleep slot = vecSlots.get(slotVectorIndex);

            // This changes the shared slot, so the later bucketing sees the clamped time.
            if (slot.getTimestamp() < sleep.getTimestampStart()) {
                // slots before the start of the recording are clamped to its start
                slot.setTimestamp(sleep.getTimestampStart());
            }

            if (sleep.getType() == RecordingType.NAP)
            {
                // for naps, time to sleep is the first non-awake slot
                if (slot.sleepType() != SleepType.AWAKE)
                {
                    result.timeToSleep = (int)(slot.getTimestamp() - sleep.getTimestampStart());
                    ret = slot.getTimestamp();
                    break;
                }
            }
            else    // look for 15 min of continuous non-awake time
            {
                // tentative timetosleep (not final yet)
                if (tentativeSleepStartTS != UNSET)
                {
                    // The run is measured to the start of this slot. E.g. sleep beginning at t and
                    // a slot at t+900 ends the search with sleep at t.
                    long ss = slot.getTimestamp() - tentativeSleepStartTS;
                    if (ss >= CONSECUTIVE_SLEEP_SEC_FOR_TTS)
                    {
                        result.timeToSleep = (int)(tentativeSleepStartTS - sleep.getTimestampStart());

                        ret = tentativeSleepStartTS;
                        break;
                    }

                    //otherwise, if the slot is awake, then reset the tentativeSleepStartTS time
                    if (slot.sleepType() == SleepType.AWAKE)
                    {
                        // Any awake slot before the 900 s mark restarts the search.
                        tentativeSleepStartTS = 0;
                    }
                }
                else if (slot.sleepType() != SleepType.AWAKE)
                {
                    tentativeSleepStartTS = slot.getTimestamp();  //tentative timetosleep - firstNonAwakeSlot time
                }

            }

            slotVectorIndex++;

        } while (slotVectorIndex < vecSlots.size());

        return ret;
    }

    /**
     * Runs over all buckets, padding included, and changes only types, never seconds.
     */
    private static void sleep_beauty_pass(SleepBucketizerResult result, RecordingSleep recording, int firstBucketInRecording) {
        /** sleep beauty - smooth direct awake/deep transitions to go through light, adjust alarm buckets,
             and make the recording start and end awake unless it was user edited
         */

        // in all cases, sleep and nap, bail out if the recording is shorter than 45 minutes
        if (recording.getDuration() < MINIMUM_SECONDS_FOR_SLEEP_BEAUTY) {
            return;
        }

        boolean isNap = false;
        if (recording.getType() == RecordingType.NAP)
            isNap = true;

        int numBuckets = result.bucketArray.length;
        // At least two buckets are needed, because the bucket after the recording's first is read below.
        if (numBuckets < 2) {
            return;
        }

            //find the alarm buckets
            long[] alarmFireTimes = recording.getAlarmFireTimes();

            ArrayList<Integer>alarmBucketIndexArray = new ArrayList<Integer>();

            long firstBucketTime = result.bucketArray[0].timestamp;
            for (int ii=0; ii < alarmFireTimes.length; ii++) {
                // Alarm index = (fire time - bucket 0 time) / 300.
                // Duplicate indexes are kept once.
                int abi = (int)((alarmFireTimes[ii] - firstBucketTime) / BUCKET_RESOLUTION);
                if (alarmBucketIndexArray.contains(abi) == false)
                    alarmBucketIndexArray.add(abi);
            }

            Collections.sort(alarmBucketIndexArray);

            // look for awake/deep or deep/awake transitions
            // iterate bucket by bucket from the end
            // we can touch up to 2 buckets (containing the current one)
            // alarm buckets of a non-nap get their type from their own seconds, and a deep bucket before them becomes light

            for (int ii = (numBuckets-1); ii > 0; --ii) {
                int jj = ii-1;

                boolean isAlarmWakeBucket = alarmBucketIndexArray.contains(ii);

                if (isAlarmWakeBucket == true && isNap == false) {
                    if (    result.bucketArray[ii].secondsSleepLight == 0
                            && result.bucketArray[ii].secondsSleepAwake == 0) {
                        // A bucket with only deep seconds, or no seconds at all, stays DEEP.
                        result.bucketArray[ii].sleepType = SleepType.DEEP;
                    }
                    else {
                        if (result.bucketArray[ii].secondsSleepAwake != 0)
                            result.bucketArray[ii].sleepType = SleepType.AWAKE;
                        else
                            result.bucketArray[ii].sleepType = SleepType.LIGHT;

                        if (result.bucketArray[jj].sleepType == SleepType.DEEP)
                            result.bucketArray[jj].sleepType = SleepType.LIGHT;

                    }
                }
                else if    (   (result.bucketArray[ii].sleepType == SleepType.AWAKE
                        &&    result.bucketArray[jj].sleepType == SleepType.DEEP)
                        ||  (   result.bucketArray[ii].sleepType == SleepType.DEEP
                        &&    result.bucketArray[jj].sleepType == SleepType.AWAKE)) {

                    // Only the earlier bucket of an awake/deep pair becomes LIGHT.
                    result.bucketArray[jj].sleepType = SleepType.LIGHT;
                    continue;
                }
            }

        // set last and first buckets to awake, if not a user edited
        if (recording.userTouched() == false) {
            // A recording still in progress keeps its last bucket's type.
            if (recording.inProgress() == false) {
                result.bucketArray[numBuckets-1].sleepType = SleepType.AWAKE;
            }
            result.bucketArray[firstBucketInRecording].sleepType = SleepType.AWAKE;

            //and change second bucket to light if that was a deep
            if (result.bucketArray[firstBucketInRecording + 1].sleepType == SleepType.DEEP)
                result.bucketArray[firstBucketInRecording + 1].sleepType = SleepType.LIGHT;
        }
    }


    /**
     * Turns a single DEEP bucket between LIGHT buckets into LIGHT. E.g. L D L becomes L L L, while
     * L D D L is unchanged.
     */
    private static void deep_dropper(SleepBucketizerResult result, RecordingSleep sleep, int firstBucketInRecording) {
        // drops a single bucket-wide deep sequence that sits between light buckets

        int numBuckets = result.bucketArray.length;
        if (numBuckets < 3) {
            return;
        }

        // 1 = start, 2 = after light, 3 = after light then deep
        int currentState = 1;

        // The scan starts at the recording's first bucket, so padding is never changed.
        for (int ii = firstBucketInRecording; ii < numBuckets; ++ii) {
            SleepType type = result.bucketArray[ii].sleepType;

            switch(currentState)
            {
                case 1:
                    if (type == SleepType.LIGHT)
                    {
                        currentState = 2;
                    }
                    break;
                case 2:
                    if (type == SleepType.AWAKE)
                    {
                        currentState = 1;
                    }
                    else if (type == SleepType.DEEP)
                    {
                        currentState = 3;
                    }
                    break;

                case 3:
                    // A second DEEP returns to the start state, so longer deep runs survive.
                    if (type == SleepType.AWAKE || type == SleepType.DEEP)
                    {
                        currentState = 1;
                    }
                    else
                    {
                        // set the single deep bucket to light
                        result.bucketArray[ii-1].sleepType = SleepType.LIGHT;
                        currentState = 2;
                    }
                    break;
                default:
                    throw new AssertionError();
            }
        }

    }


    /**
     * Runs only for user-edited, pajama-clip or pillow-clip recordings. It rebuilds the totals
     * from the bucket types, at 300 s per bucket, and overwrites the slot-based stats.
     */
    private static void maybe_fuzzify(SleepBucketizerResult result, RecordingSleep sleep, int firstBucketInRecording) {

        boolean doOnThisSleepRecord = false;
        if (   sleep.userTouched() == true
            || sleep.getMeasurementSite() == SleepMeasurementSite.PAJAMA_CLIP
            || sleep.getMeasurementSite() == SleepMeasurementSite.PILLOW_CLIP) {
            doOnThisSleepRecord = true;
        }
        if (doOnThisSleepRecord == false) {
            return;
        }

        int numBuckets = result.bucketArray.length;
        // At least two buckets are required, or this asserts.
        if (numBuckets <= 1) {
            throw new AssertionError();
        }

        // recompute the totals and transitions from the buckets, then find the first time that
        // there is 15 min of non-awake time, starting from the first bucket in the recording
        // do this only when first bucket is "awake"

        result.clearStats();
        SleepBucket b;

        // Because priorType starts equal to the first bucket's type, the first iteration never
        // counts a transition.
        SleepType priorType = result.bucketArray[firstBucketInRecording].sleepType;
        for (int ii = firstBucketInRecording; ii < numBuckets; ii++)
        {
            SleepType curType = result.bucketArray[ii].sleepType;

            if (priorType == SleepType.AWAKE)
            {
                result.totalSecsAwake += BUCKET_RESOLUTION;

                if (curType == SleepType.DEEP || curType == SleepType.LIGHT)
                {
                    ++result.totalAwakeToSleepTransitions;
                }
            }
            else if (priorType == SleepType.LIGHT)
            {
                result.totalSecsLight += BUCKET_RESOLUTION;

                if (curType == SleepType.DEEP)
                {
                    ++result.totalLightToDeepTransitions;
                }
                else if (curType == SleepType.AWAKE)
                {
                    ++result.totalSleepToAwakeTransitions;
                }
            }
            else if (priorType == SleepType.DEEP)
            {
                result.totalSecsDeep += BUCKET_RESOLUTION;

                if (curType == SleepType.LIGHT)
                {
                    ++result.totalDeepToLightTransitions;
                }
                else if (curType == SleepType.AWAKE)
                {
                    ++result.totalSleepToAwakeTransitions;
                }
            }
            else
            {
                throw new AssertionError();
            }

            priorType = curType;
        }

        // The 900 s search runs only when the first recording bucket is awake. Otherwise
        // timeToSleep stays 0 from clearStats.
        if (SleepType.AWAKE == result.bucketArray[firstBucketInRecording].sleepType)
        {
            long tentativeSleepStartTS = 0;

            int ii=firstBucketInRecording;
            do
            {
                b = result.bucketArray[ii];

                if (tentativeSleepStartTS != 0)
                {
                    // Bucket timestamps are 300 s apart, so three non-awake buckets after the
                    // first one are needed.
                    long ss = b.timestamp - tentativeSleepStartTS;

                    if (ss >= CONSECUTIVE_SLEEP_SEC_FOR_TTS)
                    {
                        result.timeToSleep = (int)(tentativeSleepStartTS - sleep.getTimestampStart());

                        return;
                    }
                    else if (b.sleepType == SleepType.AWAKE)
                    {
                        tentativeSleepStartTS = 0;
                    }
                }
                else if (b.sleepType != SleepType.AWAKE)
                {
                    tentativeSleepStartTS = b.timestamp;  //tentative timetosleep (the first non-awake one)
                }

                ii++;

            } while (ii < result.bucketArray.length);
        }
    }


    /**
     * Replaces the 5-minute buckets, from firstSlotBucketIdx on, with 1-minute buckets covering
     * the recording rounded out to whole minutes. Each minute gets an even share of its bucket's
     * seconds.
     */
    private static void oneify(SleepBucketizerResult result, RecordingSleep recording, int firstSlotBucketIdx) {
        /** Take 5-min buckets and create 1-min buckets evenly distributed over the 5-minute window of activity.
         */
        if (result == null) {
            return;
        }
        if (result.bucketArray.length == 0) {
            return;
        }

        long startReal = recording.getTimestampStart();
        long endReal = recording.getTimestampEnd();

        // Rounds the start down to a minute and the end up to a minute. E.g. an end of 610 becomes
        // 660, while 600 stays 600.
        long startRoundDown = startReal - (startReal % 60L);
        long endRoundUp;
        if (endReal % 60L != 0) {
            endRoundUp = (endReal - (endReal % 60L));
            endRoundUp += 60L;
        }
        else {
            endRoundUp = endReal;
        }

        int result_counter = 0;
        int newArraySize;

        int bb = (int)(endRoundUp - startRoundDown);
        // This is the number of minutes in the rounded recording.
        newArraySize = bb / 60;
        if (newArraySize < 0) {
            Log.d("BKC DEBUG", "oneify aborting due to negative count");
            return;
        }
        SleepBucket[] resultArray = new SleepBucket[newArraySize];

        // current second being processed, also serves as sentinel for end of processing
        long current_workinprogress_time = startRoundDown;

        int ii = firstSlotBucketIdx;   //input CURSOR

        // start of the 5-min bucket containing the rounded-down start of the recording
        long alignedstartOfBucketWidthLeftOfPaddedRecording = (startRoundDown - (startRoundDown % BUCKET_RESOLUTION));

        // minutes of the first (possibly partial) bucket, limited by the length of the recording
        int scrap = (int)Math.min(   ((BUCKET_RESOLUTION - (startRoundDown - alignedstartOfBucketWidthLeftOfPaddedRecording)) / 60)   // minutes left in the first bucket after the padded start minute of the recording
                , bb / 60   // total minutes of the padded recording
        );

        if (scrap > newArraySize) {
            throw new AssertionError();
        }

        for (int ll=0; ll <  scrap; ++ll)
        {
            resultArray[result_counter] = new SleepBucket();
            resultArray[result_counter].timestamp = current_workinprogress_time;
            resultArray[result_counter].offsetFromGmtSecs = result.bucketArray[ii].offsetFromGmtSecs;
            // The bucket's seconds are split evenly over the scrap minutes, using integer
            // division.
            resultArray[result_counter].secondsSleepLight = result.bucketArray[ii].secondsSleepLight / scrap;
            resultArray[result_counter].secondsSleepDeep = result.bucketArray[ii].secondsSleepDeep / scrap;
            resultArray[result_counter].secondsSleepAwake = result.bucketArray[ii].secondsSleepAwake / scrap;
            resultArray[result_counter].sleepType = result.bucketArray[ii].sleepType;

            ++result_counter;
            current_workinprogress_time += 60;   // increment by one minute
        }


        // When scrap is 0, the same input bucket is used again by the loop below.
        if (0 != scrap) ++ii;


        // process the other buckets - the last one may be partial
        while (true)
        {

            if (result_counter >= newArraySize) {
                break;
            }

            // remaining time, a multiple of 60, limited to one bucket
            int dd = (int)(endRoundUp - current_workinprogress_time);

            if (dd > (BUCKET_RESOLUTION)) {
                dd = (BUCKET_RESOLUTION);
            }

            int n = dd / 60;


            // From here on, minute timestamps come from the input bucket rather than from
            // current_workinprogress_time.
            long bar_current_wip_time = result.bucketArray[ii].timestamp;
            int bar_secondsSleepLight = result.bucketArray[ii].secondsSleepLight / n;
            int bar_secondsSleepDeep = result.bucketArray[ii].secondsSleepDeep / n;
            int bar_secondsSleepAwake = result.bucketArray[ii].secondsSleepAwake / n;
            int bar_offsetFromGmtSecs = result.bucketArray[ii].offsetFromGmtSecs;
            SleepType bar_sleepType = result.bucketArray[ii].sleepType;

            for (int kk = 0; kk < n; ++kk)
            {
                resultArray[result_counter] = new SleepBucket();
                resultArray[result_counter].timestamp = bar_current_wip_time;
                resultArray[result_counter].offsetFromGmtSecs = bar_offsetFromGmtSecs;
                resultArray[result_counter].secondsSleepLight = bar_secondsSleepLight;
                resultArray[result_counter].secondsSleepDeep = bar_secondsSleepDeep;
                resultArray[result_counter].secondsSleepAwake = bar_secondsSleepAwake;
                resultArray[result_counter].sleepType = bar_sleepType;

                ++result_counter;
                bar_current_wip_time += 60;
            }

            if (0 != dd) ++ii;

            current_workinprogress_time += dd;
        }

        // The 5-minute buckets are discarded; callers see only the 1-minute array.
        result.bucketArray = resultArray;
        return;
    }

}
