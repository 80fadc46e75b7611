/*
 * Callbacks from a synchronizer: sync progress, completion and band-reset results, connected
 * device info, audio session interrupts and a possible band connection.
 */
package com.telnonex.activeband;

public interface ABSynchronizerListener {
    void syncProgressAsFloat(double progress);

    void syncCompleted(ABDefs.ABResult result);

    void syncConnectedDeviceInfo(ABDeviceInfo deviceInfo);

    void syncBandResetCompleted(ABDefs.ABResult result);

    void audioSessionInterrupt(int typeOfInterruption);

    void maybeBandConnected();
}
