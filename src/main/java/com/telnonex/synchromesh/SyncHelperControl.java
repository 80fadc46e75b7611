/*
 * A process-wide singleton that keeps the list of sync helpers (one SyncHelper per generator
 * serial, plus any RecoveryHelpers). It fans broadcast app events out to every helper and relays
 * helper events to the synchronizer's band event listener. get() creates the instance lazily and
 * subscribes it to the Broadcaster. destroy() shuts each helper down, waits on this monitor until
 * the helper leaves the list through releaseMe or killMe, and then unsubscribes. Most instance
 * methods are synchronized, so changes to the list and passes over it do not overlap.
 * Exportable-data notices run on a single-thread executor rather than the broadcasting thread.
 */
package com.telnonex.synchromesh;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABSynchronizer;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.DataAccessManager;
import com.telnonex.activitystorage.Generator;
import com.telnonex.bandito.RecoveryHelper;
import com.telnonex.support.ExecutorLoggingService;
import com.telnonex.support.Logger;
import com.telnonex.support.broadcaster.BroadcastListener;
import com.telnonex.support.broadcaster.Broadcaster;
import com.telnonex.support.broadcaster.PortEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;

public class SyncHelperControl implements SyncHelperListener, BroadcastListener
{
    private final static String LOG_MODULE_ID = "Hctl";

    private static final Logger log = Logger.getLogger(SyncHelperControl.class);

    private static SyncHelperControl gSHC = null;
    /**
     * Created by the constructor, so the list exists only after get() has built the singleton.
     */
    private static ArrayList<SyncHelper> gList;
    /**
     * One worker thread, so submitted notices run one at a time in submission order.
     */
    private static ExecutorLoggingService dispatchQueue = new ExecutorLoggingService(Executors.newSingleThreadExecutor());

    /**
     * Looks up the listener when it runs, not when it is submitted.
     */
    private static Runnable exportableDataAvailableRunnable = new Runnable() {
        @Override public void run() {
            ABBandEventListener listener =  ABSynchronizer.getSynchronizer().bandEventListener();
            if(listener != null) listener.bandEvent(ABBandEvent.createWithEvent(ABDefs.ABBandEventCode.EXPORTABLE_DATA_AVAILABLE));
        }
    };

    private SyncHelperControl()
    {
        gList = new ArrayList<>();

        Broadcaster.get().subscribe(this);
    }

    /**
     * Static and unsynchronized. It returns the first helper whose generator serial equals inUUID,
     * or null. Callers in this class hold the monitor while calling it.
     */
    public static SyncHelper findSerial(String inUUID)
    {
        SyncHelper pRet = null;

        Iterator<SyncHelper> iter = gList.iterator();
        for (; iter.hasNext();)
        {
            SyncHelper pL = iter.next();
            if ( pL.getGen().serial().equals(inUUID) )
            {
                pRet = pL;
                break;
            }
        }
        return pRet;
    }

    // Forwards an event from a SyncHelper to the synchronizer's band event listener.
    @Override
    public void shNotifyEvent(SyncHelper inSH, ABDefs.ABBandEventCode inEventCode, Object... inObjects)
    {
        // Only the first two extra objects are passed on. Missing ones stay null and any further
        // ones are dropped.
        ABBandEventListener firmwareUpdateListener = ABSynchronizer.getSynchronizer().bandEventListener();
        if(firmwareUpdateListener != null){

            Object param1 = null;
            Object param2 = null;
            int count = inObjects.length;
            if(count>0) param1 = inObjects[0];
            if(count>1) param2 = inObjects[1];

            ABBandEvent event = ABBandEvent.createWithEvent(inEventCode, inSH.asABDevice(), param1, param2);
            firmwareUpdateListener.bandEvent(event);
        }
    }

    /**
     * Intentionally empty: the list is cleaned up by releaseMe and killMe, not by this callback.
     */
    @Override
    public void shDying(SyncHelper inSH)
    {
    }

    public static synchronized SyncHelperControl get()
    {
        if (gSHC == null)
        {
            gSHC = new SyncHelperControl();
        }
        return gSHC;
    }

    /**
     * Repeatedly shuts down the head of the list and waits while it is still present. wait()
     * releases this monitor so releaseMe or killMe can remove the helper and notify. An interrupt
     * is swallowed and the wait resumes. The method returns only once the list is empty.
     */
    private synchronized void destroy_all_sync_helpers()
    {   
        for (;;)
        {
            int c = gList.size();
            if ( c == 0 )
                break;

            SyncHelper pShot = gList.get(0);
            pShot.eschaton();

            while ( !gList.contains( pShot ) == false )
            {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // suppress
                }
            }
        }
    }

    /**
     * Holds the class lock for the whole teardown, so get() and other destroy calls block until
     * every helper is gone.
     */
    public static synchronized void destroy()
    {
        if ( gSHC != null )
        {
            gSHC.destroy_all_sync_helpers();
            Broadcaster.get().unsubscribe(gSHC);
            gSHC = null;
        }
    };

    /**
     * Keeps one SyncHelper per serial: an existing one is returned unchanged, and a new one is
     * wired back to this control before being added.
     */
    public synchronized SyncHelper syncHelperForGenerator(Generator inGen)
    {
        SyncHelper pRet = null;
        SyncHelper pL = findSerial(inGen.serial());

        if (pL == null)
        {
            pRet = new SyncHelper(inGen);
            pRet.addListener(this);
            pRet.setSyncHelperControl(this);

            gList.add(pRet);
        }
        else
        {
            pRet = pL;
        }

        return pRet;
    }

    /**
     * Always creates a new helper, even if one already exists for the same serial. findSerial then
     * returns whichever was added first.
     */
    public synchronized RecoveryHelper recoveryHelperForGenerator(Generator inGen)
    {
        RecoveryHelper pRet = new RecoveryHelper( inGen );
        pRet.addListener(this);
        pRet.setSyncHelperControl(this);

        gList.add(pRet);

        return pRet;
    }

    public synchronized void begin()
    {
        Iterator<SyncHelper> iter = gList.iterator();
        while (iter.hasNext())
        {
            SyncHelper pL = iter.next();
            pL.begin();
        }
    }

    public synchronized void kickSyncAll()
    {
        Iterator<SyncHelper> iter = gList.iterator();
        while (iter.hasNext())
        {
            SyncHelper pL = iter.next();
            pL.sync();
        }
    }

    public synchronized void pairingScanStart()
    {
        Iterator<SyncHelper> iter = gList.iterator();
        while (iter.hasNext())
        {
            SyncHelper pL = iter.next();
            pL.pairingScanStart();
        }
    }

    public synchronized void pairingScanEnd()
    {
        Iterator<SyncHelper> iter = gList.iterator();
        while (iter.hasNext())
        {
            SyncHelper pL = iter.next();
            pL.pairingScanEnd();
        }
    }

    /**
     * Matches on the helper's BLE uuid rather than the generator serial. An empty list gives
     * false.
     */
    public synchronized boolean haveBleUuid(String inStr)
    {
        Iterator<SyncHelper> iter = gList.iterator();
        boolean bRet = false;
        for (; iter.hasNext();)
        {
            SyncHelper pL = iter.next();
            bRet = inStr.equals(pL.uuid());
            if (bRet)
            {
                break;
            }
        }

        return bRet;
    }

    public synchronized void foreground_all()
    {
        Iterator<SyncHelper> iter = gList.iterator();
        for (; iter.hasNext();)
        {
            SyncHelper pL = iter.next();
            pL.inForeground();
        }
    }

    public synchronized void background_all()
    {
        Iterator<SyncHelper> iter = gList.iterator();
        for (; iter.hasNext();)
        {
            SyncHelper pL = iter.next();
            pL.inBackground();
        }
    }

    /**
     * Returns whether a helper existed and kills it. The method does not remove the helper from
     * the list itself.
     */
    public synchronized boolean stopEngineDeleteGenerator(Generator pGen)
    {
        SyncHelper pHelper = findSerial(pGen.serial());
        boolean bRet = pHelper != null;
        if (bRet)
        {
            pHelper.kill();
        }

        return bRet;

    }

    /**
     * READY turns BLE on in every helper. Any other finder state turns it off in every helper.
     */
    public synchronized void wirelessManagerDidUpdateState(ABDefs.ABDeviceFinderState state)
    {
        if (ABDefs.ABDeviceFinderState.READY == state)
        {
            Iterator<SyncHelper> iter = gList.iterator();
            for (; iter.hasNext();)
            {
                SyncHelper pL = iter.next();
                pL.bleOn();
            }

        }
        else
        {
            Iterator<SyncHelper> iter = gList.iterator();
            for (; iter.hasNext();)
            {
                SyncHelper pL = iter.next();
                pL.bleOff();
            }
        }
    }

    public synchronized int wirelessDeviceCount()
    {
        return gList.size();
    }

    /**
     * notify wakes the teardown loop waiting in destroy_all_sync_helpers.
     */
    synchronized void releaseMe(SyncHelper inSH)
    {
        gList.remove(inSH);
        log.info("SyncHelper for generator %s %s deallocated", inSH.getGen().name(), inSH.getGen().serial());
        this.notify();
    }

    /**
     * Only the removal and the notify are done under the lock. Logging and database deletion run
     * outside it, so they do not block other helpers.
     */
    public void killMe(SyncHelper inSyncHelper, boolean zapGen)
    {
        synchronized (this)
        {
            gList.remove(inSyncHelper);
            this.notify();
        }
        Generator genGone = inSyncHelper.getGen();

        String msg = (inSyncHelper instanceof RecoveryHelper) ? "RecoveryHelper" : "SyncHelper";
        log.info(msg + " dead for: " + genGone.name());

        if (zapGen)
        {
            log.info("Delete generator %s %s from DB", genGone.name(), genGone.serial());
            DataAccessManager dam = new DataAccessManager(ActivityStoreInternal.getInstance());
            boolean ret = dam.deleteGenerator( genGone );
            // A failed delete is only logged. BAND_DELETE_COMPLETE is still sent below.
            if(!ret) log.error("Uh oh, deleteGenerator failed!");

            ABBandEventListener deleteListener = ABSynchronizer.getSynchronizer().bandEventListener();
            if(deleteListener != null) deleteListener.bandEvent(ABBandEvent.createWithEvent(ABDefs.ABBandEventCode.BAND_DELETE_COMPLETE));
        }
    }

    /**
     * Not synchronized itself; each branch calls a synchronized method.
     */
    @Override
    public void broadcastEvent(PortEvent inEvent, Object inRef)
    {
        if (inEvent == PortEvent.TIMED_RECORDING_CALIBRATED || inEvent == PortEvent.USER_RESET_CALIBRATION)
        {
            this.kickSyncAll();
        }
        else if (inEvent == PortEvent.APP_IN_FOREGROUND)
        {
            this.foreground_all();
        }
        else if (inEvent == PortEvent.APP_IN_BACKGROUND)
        {
            this.background_all();
        }
        else if (inEvent == PortEvent.NEW_GENERATOR_IMPORTED)
        {
            // Only a Generator reference is acted on. Its helper is created or reused and then
            // begun, even if it was already running.
            if (inRef != null && inRef instanceof Generator)
            {
                Generator gen = (Generator)inRef;

                syncHelperForGenerator(gen).begin();
            }
        }
        else if(inEvent == PortEvent.EXPORTABLE_DATA_AVAILABLE)
        {
            dispatchQueue.submit(exportableDataAvailableRunnable);
        }
    }
}
