/*
 * Callbacks that SyncHelperControl implements to receive a helper's events and its dying notice.
 */
package com.telnonex.synchromesh;

import com.telnonex.activeband.ABDefs;

public interface SyncHelperListener
{
    void shNotifyEvent(SyncHelper inSH, ABDefs.ABBandEventCode inEventCode, Object ... inObjects);
    void shDying(SyncHelper inSH);
}
