/*
 * Acts as a process-wide synchronizer that turns sync, reset, firmware-package and band-detection
 * requests into calls on the ModemManager singleton and the ChannelSelector, and turns their
 * callbacks back into ABResult values for the inherited listener. The single instance is created
 * lazily by getFullpowerSynchronizer, whose constructor registers it as the modem manager's
 * listener and the channel selector's band-detector listener, so callbacks reach it only after
 * that first call. Once destroy has cleared the instance, the sync, day-limit and reset requests
 * return UN_INIT_ERR, and cancel and detection calls do nothing. The inherited audioModemInUse
 * flag is raised when a sync or connection probe starts, and lowered by the completion callbacks
 * or as soon as a blocking call returns.
 */
package com.telnonex.bandito;

import android.location.Location;

import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABDiagnostics;
import com.telnonex.activeband.ABSynchronizer;
import com.telnonex.activeband.ABSynchronizerListener2;
import com.telnonex.activeband.BandStats;
import com.telnonex.activitystorage.ActivityLocation;
import com.telnonex.activitystorage.Generator;
import com.telnonex.activitystorage.TimePeriod;
import com.telnonex.band.BandDetector;
import com.telnonex.band.BandDetectorListener;
import com.telnonex.bandito.db.ABDeviceImpl;
import com.telnonex.synchromesh.ABError;

/**
 * Implements ABSynchronizer interface methods to transfer data between band and
 * database, detect connected band, reset band, build ABDeviceInfo objects, and
 * report progress, errors upward.
 */
public class ABSynchronizerImpl extends ABSynchronizer implements ModemManagerListener, BandDetectorListener {

    private final ModemManager modemManager;

    private BandDetector bandDetector;

    /**
     * Holds the one instance; written by the synchronized getFullpowerSynchronizer and cleared by
     * destroy, and the request methods test it to decide whether to act.
     */
    private static ABSynchronizerImpl sharedInstance = null;

    private ABSynchronizerImpl() {
        // Gives the modem manager the same database name that the ABDatabaseImpl singleton
        // reports, so both work on one database.
        modemManager = ModemManager.getSingleton();
        modemManager.setDatabaseName(ABDatabaseImpl.getSingleton().databaseName());
        modemManager.setModemManagerListener(this);
        ChannelSelector.getChannelSelector().setBandDetectorListener(this);
        audioModemInUse = false;
    }

    /**
     * Returns the sole instance of ABSynchronizer, allocating one if needed.
     */
    public synchronized static ABSynchronizerImpl getFullpowerSynchronizer() {
        if (sharedInstance == null)
            sharedInstance = new ABSynchronizerImpl();
        return sharedInstance;
    }

    public static void destroy() {
        // Band detection is disabled before the field is cleared because enableBandDetection does
        // nothing once sharedInstance is null; swapping the two steps would leave automatic
        // detection running.
        if (sharedInstance != null)
            sharedInstance.enableBandDetection(false);

        sharedInstance = null;
    }

    /**
     * Report location that will be associated with future uploaded activity
     * slots.
     */
    @Override
    public void setCurrentLocation(Location l) {
        // Android reports location time in milliseconds; integer division by 1000 truncates to
        // whole seconds, e.g. 12345 ms becomes 12 s.
        modemManager.setCurrentLocation(new ActivityLocation(l.getLatitude(),
                l.getLongitude(), l.getAltitude(), (int) (l.getTime() / 1000)));
    }

    /**
     * Returns the location last set via setCurrentLocation.
     */

    public ActivityLocation getCurrentLocation() {
        return modemManager.getCurrentLocation();
    }
    //~~ ModemManagerListener implementation

    // Forwards sync progress to the listener
    @Override
    public void setModemTransferProgressBarValue(float percentComplete) {
        if (listener != null)
            listener.syncProgressAsFloat(percentComplete);
    }

    @Override
    public void setConnectedDeviceInfo(ConnectedDeviceInfo conInfo) {
        if (listener != null) {
            // Wraps the modem manager's device info for the listener, then copies the
            // inaugural-stop flag back into conInfo so the modem manager can read whether to stop
            // the sync; with no listener the flag is left untouched.
            ABDeviceInfoImpl devInfo = ABDeviceInfoImpl.create(conInfo);
            listener.syncConnectedDeviceInfo(devInfo);
            conInfo.modemManagerShouldStopSync = devInfo.getInauguralStopSync();
        }
    }

    @Override
    public void syncCompleted(ABError error) {

        audioModemInUse = false;
        if (listener != null)
            listener.syncCompleted(ABDefs.ABResult.getResultForError(error));

    }

    @Override
    public void syncCompleted(ABError error, TimePeriod range) {

        audioModemInUse = false;
        if (listener != null) {
            // The ranged callback is used only when the listener implements
            // ABSynchronizerListener2 and a range was supplied; otherwise the plain callback is
            // sent and the range is dropped. Range ends are narrowed to int.
            if (listener instanceof ABSynchronizerListener2 && range != null)
                ((ABSynchronizerListener2) listener).syncCompleted(ABDefs.ABResult.getResultForError(error), (int) range.start, (int) range.end);
            else
                listener.syncCompleted(ABDefs.ABResult.getResultForError(error));
        }
    }



    @Override
    public void bandResetCompleted(ABError error) {
        audioModemInUse = false;
        if (listener != null)
            listener.syncBandResetCompleted(ABDefs.ABResult.getResultForError(error));
    }

    //~~ ABSynchronizer API implementation

    @Override
    public BandStats bandStats() {
        // No statistics are produced here; callers always get null.
        return null;
    }

    public ABDefs.ABResult syncToDbAndBlockUntilDone(boolean doBlock, Object showVolumeWarning) {
        ABDefs.ABResult rc;
        if (sharedInstance == null) rc = ABDefs.ABResult.UN_INIT_ERR;
        else {
            // The busy flag is raised before starting. When doBlock is true it is cleared as soon
            // as syncWithBand returns; otherwise it stays set until a syncCompleted callback
            // clears it.
            audioModemInUse = true;
            // showVolumeWarning is passed through unchanged: null from the plain overload,
            // Boolean.TRUE from the volume-warning overload.
            rc = ABDefs.ABResult.getResultForError(modemManager.syncWithBand(1, showVolumeWarning, doBlock));
            if (doBlock)
                audioModemInUse = false;
        }
        return rc;
    }

    @Override
    public ABDefs.ABResult limitSyncDataToDaysPast(int daysToSync) {
        // The day count is handed to the modem manager without validation, and OK is returned
        // whenever the instance exists.
        ABDefs.ABResult rc = ABDefs.ABResult.OK;
        if (sharedInstance == null) rc = ABDefs.ABResult.UN_INIT_ERR;
        else
            modemManager.syncDaysInPast(daysToSync);

        return rc;
    }

    @Override
    public ABDefs.ABResult syncToDbAndBlockUntilDone(boolean doBlock) {
        return syncToDbAndBlockUntilDone(doBlock, null);
    }

    @Override
    public ABDefs.ABResult syncToDbAndBlockUntilDoneWithVolumeWarning(boolean doBlock) {
        return syncToDbAndBlockUntilDone(doBlock, Boolean.TRUE);
    }

    //~~ resetBandAndBlockUntilDone

    @Override
    public ABDefs.ABResult resetBandAndBlockUntilDone(boolean doBlock) {
        ABDefs.ABResult rc;
        if (sharedInstance == null) rc = ABDefs.ABResult.UN_INIT_ERR;
        else {
            // A blocking reset clears the busy flag on return; a non-blocking reset leaves that to
            // bandResetCompleted.
            rc = ABDefs.ABResult.getResultForError(modemManager.resetBand(doBlock));
            if (doBlock)
                audioModemInUse = false;
        }
        return rc;
    }

    @Override
    public ABDefs.ABResult resetBandAndBlockUntilDone(ABDevice device, boolean doBlock) {
        ABDefs.ABResult rc;

        // Checks run in order: no instance gives UN_INIT_ERR, then a null device or any non-WIRED
        // device gives PARAM_ERR, and only then is the device cast to ABDeviceImpl.
        if (sharedInstance == null)
            rc = ABDefs.ABResult.UN_INIT_ERR;
        else if (device == null)
            rc = ABDefs.ABResult.PARAM_ERR;
        else if (device.type() != ABDefs.ABDeviceType.WIRED)
            rc = ABDefs.ABResult.PARAM_ERR;
        else {

            Generator generator = ((ABDeviceImpl) device).asGenerator();
            if (generator == null)
                rc = ABDefs.ABResult.INTERNAL_ERROR; // Should never happen; if is type WIRED it must be a Generator
            else {
                rc = ABDefs.ABResult.getResultForError(modemManager.resetBandWithGenerator(generator, doBlock));
                if (doBlock)
                    audioModemInUse = false;
            }
        }
        return rc;
    }

    @Override
    public void cancelSyncInProgress() {

        if (sharedInstance != null)
            modemManager.cancelSyncInProgress();

    }

    /**
     * Enables or disables automatic band detection.
     */

    @Override
    public void enableBandDetection(boolean b) {

        if (sharedInstance != null)
            ChannelSelector.getChannelSelector().enableAutoBandDetection(b);
    }

    @Override
    public boolean isBandConnected() {

        // The busy flag is held only while the connection probe runs and is cleared before
        // returning, whatever the result; with no instance the answer is false.
        audioModemInUse = true;
        boolean rtnVal = false;

        if (sharedInstance != null)
            rtnVal = ChannelSelector.getChannelSelector().isAnyBandConnected();;

        audioModemInUse = false;
        return rtnVal;

    }

    @Override
    public void bandMayBeConnected() {
        if (listener != null)
            listener.maybeBandConnected();
    }

    @Override
    public void bandIsDisconnected() {

    }

    //~~ ModemManagerListener -- unimplemented
    @Override
    public void animateModemTxLED() {
    }

    @Override
    public void animateModemRxLED() {
    }

    @Override
    public int getLastSyncTime() {

        ABDatabaseImpl abdi = ABDatabaseImpl.getSingleton();
        // The database value is a long and is narrowed to int to fit this method's return type.
        return (int) abdi.lastSyncTime();

    }

    @Override
    public int getLastSyncTimeZone() {

        ABDatabaseImpl abdi = ABDatabaseImpl.getSingleton();
        return abdi.lastSyncTimeZone();

    }

    @Override
    public ABDiagnostics diagnostics() {

        ABDiagnosticsImpl rtnDiagImpl = null;
        // If constructing the diagnostics object throws IllegalArgumentException, null is returned
        // instead of letting the exception escape.
        try {
            rtnDiagImpl = new ABDiagnosticsImpl(this);
        } catch (IllegalArgumentException iae) {
            rtnDiagImpl = null;
        }

        return rtnDiagImpl;

    }

    @Override
    public ABDefs.ABResult updateDeviceWithMxuPackage(byte[] packageData) {
        ABDefs.ABResult rc;

        // A null package is rejected before the modem manager is involved; this path does not
        // check whether the instance still exists.
        if (packageData == null) {
            rc = ABDefs.ABResult.PARAM_ERR;
        } else {
            rc = ABDefs.ABResult.getResultForError(
                    modemManager.reprogramDeviceWithMxuPackage(packageData));
        }
        return rc;
    }

    /**
     * Lets other components set the inherited busy flag directly, outside the sync and reset
     * paths.
     */
    public void setAudioModemInUse(boolean audioInUse) {
        audioModemInUse = audioInUse;
    }


    @Override
    public void audioSessionInterrupt(int interruptionState) {

        if (listener != null)
            listener.audioSessionInterrupt(interruptionState);
    }

}
