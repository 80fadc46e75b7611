/*
 * Keeps one process-wide wireless band manager, its event forwarder and the local band in static
 * fields. init creates the manager, takes the forwarder and makes it the manager's listener, with
 * the forwarder's own queue as the dispatch queue. Callers then register a listener and queue pair
 * with acquireWirelessBandManager and drop it with releaseWirelessBandManager. destroy detaches
 * the manager and shuts it down under a one-permit semaphore, then clears every static field, so
 * init must run again before acquire, release or getState are used.
 */
package com.telnonex.bandito;

import com.telnonex.bandwireless.WirelessAPICapabilities;
import com.telnonex.bandwireless.WirelessBand;
import com.telnonex.bandwireless.WirelessBandManager;
import com.telnonex.bandwireless.WirelessBandManagerListener;
import com.telnonex.bandwireless.WirelessBandManagerState;
import com.telnonex.support.ExecutorLoggingService;
import com.telnonex.support.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

public class WBMAccess 
{
	private static Forwarder forwarder = null;
    private static WirelessBandManager wirelessBandManager;
    private static WirelessBand localWirelessBand;
	private static final Logger log = Logger.getLogger(WBMAccess.class);
	private static Semaphore semaphore = null;
	
	
    public static void setBandManager(WirelessBandManager wbm)
    {
    	wirelessBandManager = wbm;
    }
    public static void setLocalBand(WirelessBand band)
    {
    	localWirelessBand = band;
    }
    public static WirelessBand getLocalWirelessBand()
    {
    	return localWirelessBand;
    }
    
    /**
     * Writes the forwarder's static listener and queue only after init has set the forwarder;
     * before that the call does nothing.
     */
    public static void setStateListener(WirelessBandManagerListener stateListener, ExecutorLoggingService stateQueue)
    {
    	if (forwarder != null)
    	{
    		Forwarder.stateListener = stateListener;
    		Forwarder.stateQueue = stateQueue;
    	}
    }

    /**
     * Every caller gets the same shared manager, and its listener and queue are handed to the
     * forwarder, so init must have run first.
     */
    public static WirelessBandManager acquireWirelessBandManager(WirelessBandManagerListener listener, ExecutorLoggingService queue)
    { 	
    	forwarder.add(listener, queue);
    	return wirelessBandManager;
    }
    
    /**
     * Compares by identity, so an equal but different listener object yields false.
     */
    static boolean isThisListening(WirelessBandManagerListener listener)
    {
    	return (Forwarder.mainListener == listener);
    }

    public static void releaseWirelessBandManager(WirelessBandManagerListener listener, ExecutorLoggingService queue)
    {
    	 forwarder.remove(listener, queue);
    }
    
    public static WirelessBandManagerState getState()
    {
    	return wirelessBandManager.getState();
    }

    public static void init()
    {
    	// The semaphore is built only when none exists, while each init call replaces the manager
    	// and rewires the forwarder.
    	if (semaphore == null)
    		semaphore = new Semaphore(1);
    	
    	wirelessBandManager = WirelessBandManager.getNewWirelessBandManager();
    	forwarder = Forwarder.getForwarder();
        wirelessBandManager.setWirelessBandManagerListener(forwarder);
        wirelessBandManager.setDispatchQueue(Forwarder.forwarderQueue);
    }
    
    public static void destroy()
    {   	 
    	Semaphore tempSem = null;
    	
    	try
    	{
    		// Interruption is swallowed, so teardown continues even without the permit.
    		semaphore.acquire();
    	}
    	catch(InterruptedException x)
    	{}
    	
    	wirelessBandManager.setWirelessBandManagerListener(null);
    	wirelessBandManager.setDispatchQueue(null);
        wirelessBandManager.shutdown();

    	forwarder.destroy();
    	forwarder = null;
    	wirelessBandManager = null;
    	localWirelessBand = null;
    	// The field is nulled before the permit goes back, so the next init builds a new
    	// semaphore.
    	tempSem = semaphore;
    	semaphore = null;
    	tempSem.release();
    }
    public static WirelessAPICapabilities getCapabilities()
    {
    	// When no shared manager is set, capabilities come from the local band's own manager.
    	if (wirelessBandManager != null)
    		return wirelessBandManager.getCapabilities();
    	else
    		return localWirelessBand.getManager().getCapabilities();
    }
	
	// Always check array to be certain that the UUIDs match.
	public static WirelessBand getLocalBand(ArrayList<String> arr)
	{
		String s;
		
		// Returns the local band only when its UUID matches a list entry by content; no local
		// band, an empty list or no match gives null.
		if (localWirelessBand != null)
		{
			Iterator<String> i = arr.iterator();
			while (i.hasNext())
			{
				s = i.next();
				if (s.contentEquals(localWirelessBand.getUUID()))
				{
					return localWirelessBand;
				}
			}
			return null;
		}
		return null;
	}

}
