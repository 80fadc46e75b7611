/*
 * A time slot that also carries the sleep type for that slot.
 */
package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABSleepType;

public interface ABSleepSlot extends ABSlot {

    public ABSleepType sleepType();
}
