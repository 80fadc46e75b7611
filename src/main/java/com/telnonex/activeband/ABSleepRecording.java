/*
 * Extends a recording with sleep details: nap flag, measurement site, alarm fire times, and slot
 * summaries at default or caller-chosen seconds per slot.
 */
package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABSleepMeasurementSite;

public interface ABSleepRecording extends ABRecording {

    public boolean isFullpowerNap();

    public ABSleepMeasurementSite measurementSite();

    public int[] smartAlarmFireDateArrayGMT();

    public ABSleepSlotSummary sleepSlotSummary();

    public ABSleepSlotSummary sleepSlotSummaryUsingSecondsPerSlot(int slotLengthSecs);
}
