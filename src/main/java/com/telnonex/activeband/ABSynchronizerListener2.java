/*
 * Adds a completion callback that also reports the last sync time and its time zone.
 */
package com.telnonex.activeband;

public interface ABSynchronizerListener2 extends ABSynchronizerListener {
    void syncCompleted(ABDefs.ABResult result, int lastSyncTime, int lastSyncTimeZone);
}
