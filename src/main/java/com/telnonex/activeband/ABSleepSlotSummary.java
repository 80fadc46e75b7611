/*
 * Slot summary with time to sleep, totals for light, deep and awake sleep, and the slot array.
 */
package com.telnonex.activeband;

public interface ABSleepSlotSummary extends ABSlotSummary {
    public int timeToSleepSecs();

    public int totalSleepSecsLight();

    public int totalSleepSecsDeep();

    public int totalSleepSecsAwake();

    public ABSleepSlot[] sleepSlotArray();
}
