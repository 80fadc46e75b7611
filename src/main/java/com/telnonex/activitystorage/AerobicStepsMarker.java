/*
 * Marks runs of sustained stepping as aerobic in the slot store. processPeriod widens the period
 * 20 minutes earlier, reads its MONITOR slots into a list and feeds them in order to a three-state
 * machine. A slot above 60 steps moves the machine from start to countdown, and four such
 * consecutive slots move it to activity. A gap, a zero-step slot or more than one low slot returns
 * it to start, and each finished activity run is marked with markAsAerobicSlotsInRangeInclusive.
 * Slots count as consecutive when their timestamps are at most 60 apart.
 */
package com.telnonex.activitystorage;

import java.util.ArrayList;

public class AerobicStepsMarker
{
    public static boolean processPeriod(ActivityStoreInternal asi, TimePeriod p, long generatorId)
    {
        // Changes the caller's period and clamps at 0: a start of 600 becomes 0.
        p.start = Math.max(0, p.start - 1200); // Start 20 minutes before the period
        boolean b = false;
        SlotStore ss = asi.slotStore();
        ArrayList<SlotType> slist = new ArrayList<SlotType>(1);
        slist.add(SlotType.MONITOR);
        // Returns false without marking when the slot query yields no cursor; the cursor is closed
        // once its rows are copied out.
        SlotCursor sc = ss.getSlots(slist, p.start, p.end, false, true);
        if (sc != null)
        {
            ArrayList<Slot> vs = sc.vector();
            sc.close();
            b = process_aerobic_steps(vs, ss);
        }
        return b;
    }

    /**
     * Walks the slots once and stops as soon as a marking call returns false, which becomes the
     * result.
     */
    private static boolean process_aerobic_steps(ArrayList<Slot> slots, SlotStore ss)
    {
        // Runs a State Machine here to process the aerobic steps

        boolean b = true;
        final int stateStart     = 1;
        final int stateCountdown = 2;
        final int stateActivity  = 3;
        int nState = stateStart;

        int nAerobicStepCount  = 0;
        int nAerobicStepAcc    = 0;
        int nAerobicRestSlots  = 0;
        int nAerobicSlotCount  = 0;

        // More than 60 steps counts as active. Four active slots in a row start an activity, and
        // two consecutive slots of 1 to 60 steps end it.
        final int  nAerobicActivityThreshold = 60;
        final int  nAerobicActivitySlotMax = 4;
        final int  nAerobicRestThreshold = 60;
        final int  nAerobicRestSlotMax = 1;

        long tAerobicStart = 0;
        // Starts at zero, so the first slot shows a large gap; the start state ignores the gap.
        long tLastRec = 0;

        int nCount = slots.size();
        SlotMon sl = null;
        for (int i = 0; (b) && (i < nCount); i++)
        {
            // Every slot must be a SlotMon; a null entry throws AssertionError.
            sl = (SlotMon)slots.get(i);
            if (sl == null)
                throw new AssertionError();
            long tNext = sl.getTimestamp();
            long tDel = tNext - tLastRec;
            tLastRec = tNext;

            switch (nState)
            {
                case (stateStart):
                    {
                        // The first slot above the threshold counts as one of the four and sets
                        // the run's start time.
                        if (sl.steps() > nAerobicActivityThreshold)
                        {
                            // next state...
                            nAerobicStepCount = sl.steps();
                            nAerobicSlotCount = 1;
                            nState = stateCountdown;
                            tAerobicStart = tNext;
                        }
                    }
                    break;
                case (stateCountdown):
                    {
                        // check for timestamp continuity
                        if (tDel <= 60)
                        {
                            if (sl.steps() > nAerobicActivityThreshold)
                            {
                                nAerobicStepCount += sl.steps();
                                // Example: slots of 70, 80, 90 and 75 steps, one minute apart,
                                // take the count from 1 to 4 and enter the activity state.
                                int nNewCount = ++nAerobicSlotCount;
                                if (nNewCount == nAerobicActivitySlotMax)
                                {
                                    // next state
                                    nAerobicStepAcc = nAerobicStepCount;
                                    nAerobicStepCount = 0;
                                    nAerobicSlotCount = 0;
                                    nAerobicRestSlots = 0;
                                    nState = stateActivity;
                                }
                                // else stay in this state ...
                            }
                            else
                            {
                                // reset state
                                nAerobicStepCount = 0;
                                nAerobicSlotCount = 0;
                                nState = stateStart;
                            }
                        }
                        else
                        {
                            // reset state
                            nAerobicStepCount = 0;
                            // On the repeat pass tLastRec already equals this slot's time, so the
                            // start state sees a zero gap.
                            nAerobicSlotCount = 0;
                            nState = stateStart;
                            // Current record is lost, since it marks end of continuity.
                            // Reprocess current record.
                            i--;
                        }
                    }
                    break;
                case (stateActivity):
                    {
                        // check if time is continuous
                        if (tDel <= 60)
                        {
                            // check for zero steps, end aerobic activity if yes
                            if (0 == sl.steps())
                            {
                                // Aerobic activity ends
                                // set state
                                nAerobicRestSlots = 0;
                                nState = stateStart;
                                // Marks the run through this zero-step slot, inclusive.
                                b = ss.markAsAerobicSlotsInRangeInclusive(tAerobicStart, sl.getTimestamp());
                                nAerobicStepCount = 0; // reset step accumulator
                            }
                            else
                            {
                                if (sl.steps() > nAerobicRestThreshold)
                                {
                                    // reset state
                                    nAerobicRestSlots = 0;
                                }
                                else
                                {
                                    // Possible rest
                                    nAerobicStepAcc += sl.steps();
                                    // One low slot is tolerated; a second low slot in a row ends
                                    // the run and marks through that slot.
                                    if (++nAerobicRestSlots > nAerobicRestSlotMax)
                                    {
                                        nAerobicRestSlots = 0; // reset state
                                        nState = stateStart;
                                        b = ss.markAsAerobicSlotsInRangeInclusive(tAerobicStart, sl.getTimestamp());
                                    }
                                    // else
                                    // step count has been added to accumulator
                                }
                            }
                        }
                        else
                        {
                            // mark end of period
                            nAerobicRestSlots = 0;
                            // Steps back to the last slot before the gap so the run ends there;
                            // the loop's increment then reprocesses the slot after the gap in the
                            // start state.
                            i--;
                            sl = (SlotMon)slots.get(i);
                            b = ss.markAsAerobicSlotsInRangeInclusive(tAerobicStart, sl.getTimestamp());
                            nState = stateStart;
                            nAerobicStepCount = 0; // reset step accumulator
                        }
                    }
                    break;
            }
        }
        // Marks a run that is still open when the slots run out through the last slot.
        if (nState == stateActivity)
        {
            b = ss.markAsAerobicSlotsInRangeInclusive(tAerobicStart, sl.getTimestamp());
        }
        return b;
    }
}
