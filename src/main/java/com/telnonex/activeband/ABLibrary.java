/*
 * Starts and stops the band library for the whole process. init stores the Android context, sets
 * up time handling and config, starts an optional band detector by reflection, opens the activity
 * store and database, applies an optional starting location, and starts the sync helper on a
 * background thread after a short delay; term tears these down in a fixed order. The static
 * initted flag ties them together: init refuses to run twice, term ignores calls before init, and
 * the two enable flags may change only while it is false. quickCheckMxuPackage parses a firmware
 * package buffer and does not read initted.
 */
package com.telnonex.activeband;

import android.content.Context;
import android.location.Location;

import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activitystorage.ActivityLocation;
import com.telnonex.activitystorage.ActivityOpenHelper;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.DUImport;
import com.telnonex.activitystorage.DailyNightlyCache;
import com.telnonex.activitystorage.DataAccessManager;
import com.telnonex.activitystorage.StoreConfig;
import com.telnonex.bandito.ABDatabaseImpl;
import com.telnonex.bandito.ABModemChannel;
import com.telnonex.bandito.ABSynchronizerImpl;
import com.telnonex.bandito.ABWirelessDeviceFinderImpl;
import com.telnonex.bandito.Config;
import com.telnonex.bandito.ModemManager;
import com.telnonex.bandito.WBMAccess;
import com.telnonex.bandito.db.ABWirelessDeviceImpl;
import com.telnonex.firmware.ABFirmwareHelper;
import com.telnonex.firmware.ABFirmwarePackage;
import com.telnonex.support.Logger;
import com.telnonex.support.SystemAccess;
import com.telnonex.support.broadcaster.Broadcaster;
import com.telnonex.support.broadcaster.PortEvent;
import com.telnonex.synchromesh.ABError;
import com.telnonex.synchromesh.SyncHelperControl;
import com.telnonex.types.band.BandAidConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.danlew.android.joda.JodaTimeAndroid;

public class ABLibrary {

    /**
     * Set only when init finishes the store setup and cleared by term; read under the class lock
     * by init, term and the enable methods.
     */
    private static boolean initted = false;

    private static final Logger log = Logger.getLogger(ABLibrary.class);

    public static ABResult init(Context context, String storefileName) {
        return init(context, storefileName, null);
    }

    /**
     * SystemAccess must hold the context first, because the two-argument init reads it from there.
     */
    public static ABResult init(Context context, String storefileName, Location loc) {
        SystemAccess.setContext(context);

        return init(storefileName, loc);
    }

    /**
     * Returns DB_ERROR if the database cannot be opened or user data cannot be marked dirty,
     * leaving initted false so init may be retried; otherwise returns OK. Calling it again before
     * term throws IllegalStateException.
     */
    public static synchronized ABResult init(String storefileName, Location location) {

        if (initted) {
            throw new IllegalStateException("Cannot call init when already initted");
        }

        Context context = SystemAccess.getContext();

        try {
            JodaTimeAndroid.init(context);
        } catch (Throwable th) {
            // don't hard fail
            System.out.println("JodaTimeAndroid.init threw " + th);
        }

        Config.setContext(context);

        // The AutoBandDetector is an optional module, so it is started by reflection
        if (ABModemChannel.isImplemented()) {
            // Every reflection failure is ignored, so init continues without the detector when the
            // class is absent, has no public no-argument startup method, or startup throws.
            try {
                Class<?> clazz = Class.forName("com.telnonex.modem.AutoBandDetector");
                Method m = clazz.getMethod("startup");
                m.invoke(null);
            } catch (ClassNotFoundException e)
            {
                // don't crash if that module is not available
            } catch (NoSuchMethodException e)
            {
            } catch (IllegalAccessException e)
            {
            } catch (InvocationTargetException e)
            {
            }
        }

        ActivityOpenHelper.setContext(context);
        StoreConfig.ACTIVITY_STORE_NAME = storefileName;

        WBMAccess.init();

        if (location != null) {
            //we did receive a location to init with...use it!
            ModemManager mm = ModemManager.getSingleton();
            // Location time is in milliseconds, so dividing by 1000 gives seconds, e.g.
            // 1500000000123 becomes 1500000000.
            mm.setCurrentLocation(new ActivityLocation(
                    location.getLatitude(), location.getLongitude(), location.getAltitude(),
                    (int) (location.getTime() / 1000)));
        }

        ABResult rc;
        ABDatabase database = ABDatabase.database(storefileName);

        ActivityStoreInternal store;
        DataAccessManager dam;
        if (database == null) {
            rc = ABResult.DB_ERROR;
        } else {
            // The do/while(false) block lets a failed step break out to the shared return with rc
            // already set.
            do {
                ABWirelessDeviceFinder.getWirelessDeviceFinder();
                store = ActivityStoreInternal.getInstance();
                dam = new DataAccessManager(store);

                // remove any hidden recordings
                dam.deleteHiddenRecordings();

                // enable the json export if configured
                store.enableJsonExport(BandAidConfig.jsonExportEnabled);

                DUImport.MAX_BANDS_PAIRED = WBMAccess.getCapabilities().getMaxSupportedBands();

                // A failure here stops init before the sync helper starts and before initted is
                // set.
                if (!dam.markAllUserDataDirty()) {
                    rc = ABResult.DB_ERROR;
                    break;
                }

                rc = ABDatabaseImpl.preInstanceWirelessDevices();
                // The sync helper is started only when the wireless devices were pre-instanced
                // successfully.
                if (rc == ABResult.OK) {
                    // Start up the sync helper
                    Thread t = new Thread() {
                        public void run() {
                            try {
                                // The 250 ms pause delays begin; an interrupt just ends the pause
                                // early.
                                sleep(250);
                            } catch (InterruptedException e) {
                                // don't care
                            }
                            SyncHelperControl.get().begin();
                        }
                    };
                    t.start();
                }

                initted = true;
                rc = ABResult.OK;
            } while (false);
        }

        return rc;
    }

    /**
     * Does nothing but log unless init succeeded. Shutdown first stops the detector, synchronizer,
     * sync helper, WBM access, device finder and device layer, then broadcasts TERMINATING, then
     * shuts down the database and clears the daily and nightly caches, and destroys the
     * broadcaster last so the event can still be sent.
     */
    public static synchronized void term() {
        if (!initted) {
            log.error("ABLibrary.term called while not initted, ignoring");
        } else {

            // As in init, a missing detector class or method, or a failing shutdown call, is
            // ignored.
            if (ABModemChannel.isImplemented()) {
                try {
                    Class<?> clazz = Class.forName("com.telnonex.modem.AutoBandDetector");
                    Method m = clazz.getMethod("shutdown");
                    m.invoke(null);
                } catch (ClassNotFoundException e)
                {  // don't crash if that module is not available
                } catch (NoSuchMethodException e)
                {
                } catch (IllegalAccessException e)
                {
                } catch (InvocationTargetException e)
                {
                }
            }
            ActivityOpenHelper.setContext(null);

            // the synchronizer is destroyed before the database is shut down
            ABSynchronizerImpl.destroy();
            SyncHelperControl.destroy();
            WBMAccess.destroy();
            ABWirelessDeviceFinderImpl deviceFinder = (ABWirelessDeviceFinderImpl) ABWirelessDeviceFinderImpl.getWirelessDeviceFinder();
            deviceFinder.destroy();
            ABWirelessDeviceImpl.term();
            Broadcaster.get().transmit(PortEvent.TERMINATING);

            ABDatabaseImpl database = (ABDatabaseImpl) ABDatabase.database();
            if (database != null) {
                database.shutdown();
            }

            DailyNightlyCache.dailyCache.clear();
            DailyNightlyCache.nightlyCache.clear();

            Broadcaster.destroy();
            Config.setContext(null);
            // Clearing the flag allows a later init.
            initted = false;
        }
    }

    /**
     * Not synchronized and does not check initted; it only sends the event.
     */
    public static void foreground() {
        Broadcaster.get().transmit(PortEvent.APP_IN_FOREGROUND);
    }

    public static void background() {
        Broadcaster.get().transmit(PortEvent.APP_IN_BACKGROUND);
    }

    /* These flags must be set before init is called.
     */

    public static synchronized void enableLocalBand(boolean enable) {
        // Uses the same initted flag as init, so the setting may be changed again after term.
        if (initted) {
            throw new AssertionError();
        }

        BandAidConfig.localBandEnabled = enable;
    }

    public static synchronized void enableJsonExport(boolean enable) {
        // init passes jsonExportEnabled to the store, so a change made after init would not reach
        // it.
        if (initted) {
            throw new AssertionError();
        }

        BandAidConfig.jsonExportEnabled = enable;
    }

    /**
     * Returns true only if the buffer is non-null and parses to NOERR. On success it writes HW_VER
     * to outHwPlatform[0] and the firmware version to outFirmwareVersion[0]; each out array is
     * skipped when null or empty, and neither is written on failure.
     */
    public static boolean quickCheckMxuPackage(byte[] mxuPackageRAM, int[] outHwPlatform, String[] outFirmwareVersion) {
        ABError rc = ABError.NOERR;
        ABFirmwarePackage pkg = new ABFirmwarePackage();
        ABFirmwareHelper pkgHelper = new ABFirmwareHelper();

        if (mxuPackageRAM == null) {
            rc = ABError.PARAM_ERR;
        } else {
            rc = pkgHelper.mxuRamToPackage(mxuPackageRAM, pkg);
            if (rc == ABError.NOERR) {

                if (outHwPlatform != null && outHwPlatform.length > 0) {
                    outHwPlatform[0] = pkg.getNumericValueForKey("HW_VER");
                }

                if (outFirmwareVersion != null && outFirmwareVersion.length > 0) {
                    outFirmwareVersion[0] = pkg.firmwareVersion();
                }
            }
        }

        return rc == ABError.NOERR;
    }
}
