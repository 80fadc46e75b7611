/*
 * Base class for the band synchronizer: getSynchronizer hands out the implementation from
 * ABSynchronizerImpl, while this class holds the listener references and an audio-modem flag that
 * subclasses set. Subclasses supply connection, sync, reset, firmware update and diagnostics
 * operations. The static background-interval methods translate between ABSyncInterval and two
 * Config settings, an interval value and a suspend flag, so the interval lives in Config rather
 * than in a synchronizer instance.
 */
package com.telnonex.activeband;

import android.location.Location;

import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activeband.ABDefs.ABSyncInterval;
import com.telnonex.bandito.ABSynchronizerImpl;
import com.telnonex.bandito.Config;
import com.telnonex.support.Logger;

public abstract class ABSynchronizer {

    /**
     * Delegates to ABSynchronizerImpl.getFullpowerSynchronizer for the concrete instance.
     */
    public static ABSynchronizer getSynchronizer() {
        return ABSynchronizerImpl.getFullpowerSynchronizer();
    }

    public void setSynchronizerListener(ABSynchronizerListener listener) {
        this.listener = listener;
    }

    // implement in the sub class
    public void setAudioSessionInterruptData(Object info) {
    }

    public ABBandEventListener bandEventListener() {
        return bandEventListener;
    }

    public void setBandEventListener(ABBandEventListener abbel) {
        bandEventListener = abbel;
    }

    public boolean isAudioModemInUse() {
        return audioModemInUse;
    }

    public abstract void enableBandDetection(boolean state);

    public abstract void setCurrentLocation(Location loc);

    public abstract boolean isBandConnected();

    public abstract void cancelSyncInProgress();

    public abstract int getLastSyncTime();

    public abstract int getLastSyncTimeZone();

    /**
     * Band data that stays the same between syncs, e.g. the serial number.
     *
     * @return BandStats
     */
    public abstract BandStats bandStats();

    /**
     * Blocks the calling thread until the sync ends when doBlock is true.
     */
    public abstract ABResult syncToDbAndBlockUntilDone(boolean doBlock);

    public abstract ABResult syncToDbAndBlockUntilDoneWithVolumeWarning(boolean doBlock);

    public abstract ABResult resetBandAndBlockUntilDone(boolean doBlock);

    /**
     * Blocks until the reset ends when doBlock is true.
     */
    public abstract ABResult resetBandAndBlockUntilDone(ABDevice device, boolean doBlock);

    public abstract ABResult updateDeviceWithMxuPackage(byte mxuPackageRAM[]);

    public abstract ABResult limitSyncDataToDaysPast(int daysInPastToSync);

    public abstract ABDiagnostics diagnostics();

    private ABBandEventListener bandEventListener;
    /**
     * Protected so subclasses can record whether the audio modem is busy; isAudioModemInUse only
     * reads it.
     */
    protected boolean audioModemInUse;
    /**
     * Stored by setSynchronizerListener for subclasses to notify; this class never calls it.
     */
    protected ABSynchronizerListener listener;

    private static final Logger log = Logger.getLogger(ABSynchronizer.class);

    private static ABSyncInterval tempDeleteMe = ABSyncInterval.TWENTY_MIN;

    /**
     * NEVER turns background suspend on and stores interval 0; each other listed interval stores
     * its value and turns suspend off. An unlisted constant is only logged and leaves Config
     * unchanged, and a null interval throws NullPointerException from the switch.
     */
    public static void setBackgroundSyncInterval(ABSyncInterval interval) {
        int modValue;
        switch (interval) {
            case RARELY:
            case ONE_MIN:
            case FIVE_MIN:
            case TWENTY_MIN:
            case SIXTY_MIN:
                modValue = interval.value();
                Config.setBackgroundSyncInterval(modValue);
                Config.setBackgroundSuspendEnable(false);
                break;
            case NEVER:
                Config.setBackgroundSuspendEnable(true);
                Config.setBackgroundSyncInterval(0);
                break;
            default:
                log.warn("Invalid requested interval");
                break;
        }
    }

    /**
     * Suspend takes precedence: while it is on the result is NEVER whatever interval is stored;
     * otherwise the stored value is mapped back through fromValue.
     */
    public static ABSyncInterval backgroundSyncInterval() {
        ABSyncInterval interval;
        if (Config.getBackgroundSuspendEnable()) {
            interval = ABSyncInterval.NEVER;
        } else {
            int value = Config.getBackgroundSyncInterval();
            interval = ABSyncInterval.fromValue(value);
        }
        return interval;
    }
}
