/*
 * Abstract entry point for finding and pairing bands: callers obtain an instance through the
 * static factory, tune discovery with sensitivity, shake timeout and RSSI voting threshold,
 * register an ABBandEventListener, then start discovery, which can be cancelled.
 */
package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABDeviceFinderState;
import com.telnonex.bandito.ABWirelessDeviceFinderImpl;

/**
 * Used to listen for discovery events and device connections. 
 */
public abstract class ABWirelessDeviceFinder  {
    /**
     * Hands back whatever ABWirelessDeviceFinderImpl supplies, so callers depend only on this
     * abstract type.
     */
    public static ABWirelessDeviceFinder getWirelessDeviceFinder ()
    {
        return ABWirelessDeviceFinderImpl.getWirelessDeviceFinderImpl();
    }
    public abstract ABDeviceFinderState getDeviceFinderState ();
    
    public abstract void setSensitivity (int sensitivity);
    
    public abstract int getSensitivity ();
    
    public abstract int getShakeTimeout();
    
    public abstract void setShakeTimeout(int timeoutMS);
    
    public abstract double getRSSIVotingThreshold();
    
    abstract public void setRSSIVotingThreshold(double rssiThreshold);
    
    /**
     * @return true if this phone supports Bluetooth LE (false otherwise). 
     */
    abstract public boolean deviceSupportsBle();
    
    abstract public void startDiscoveryAndPairOfNewDevice();
    
    abstract public void cancel();

    abstract public void setBandEventListener(ABBandEventListener abBandEventListener);
}
