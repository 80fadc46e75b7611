package com.telnonex.band;

/**
 * Monitors for various events that may indicate whether an Active Band is connected
 * to the host device.  Information received from the BandDetector is a best guess
 * and not guaranteed correct.
 */
public interface BandDetector {

    /**
     * Tells the detector to begin monitoring for signs of a connected band.
     * The BandDetector will call back to its {@link BandDetectorListener}
     * when it detects, or ceases to detect, band connectivity.
     */
    public void enable();


    /**
     * Called on shutdown.  Tells the Band Detector to abandon its monitoring.
     *
     * Sub-classes which have open resources such as wakelocks, threads, timers, and BroadCastReceivers
     * should gracefully shutdown in this function.
     */
    public void disable();

    /**
     * Sets the listener which the band detector will update when it detects that a band is connected (or probably connected).
     * @param listener
     */
    public void setBandDetectorListener(BandDetectorListener listener);

    /**
     * Tells the detection algorithm to run any continuous checks on the
     * current state of the device (such as the audio rate) and returns whether
     * an active band is connected.
     *
     * @return true if an active band is probably connected, false otherwise.
     */
    public boolean isBandConnected();
}
