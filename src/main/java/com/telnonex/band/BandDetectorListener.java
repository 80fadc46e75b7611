package com.telnonex.band;

/**
 *
 * A listener for the band detection service.  Only makes a binary distinction as to
 * whether or not the band may be connected, but no other distinguishing details are
 * provided.
 *
 */
public interface BandDetectorListener {

    /**
     * Tell the Band Detector Listener that a band may be connected.
     *
     * This callback function may be invoked even if the band was previously detected.
     */
    public void bandMayBeConnected();


    /**
     * Tell the Band Detector Listener that the band in use has become disconnected
     */
    public void bandIsDisconnected();
}
