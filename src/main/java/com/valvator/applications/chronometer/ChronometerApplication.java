/*
 * Boots the app process. onCreate sets up settings, Joda-Time zone naming, a locale-change
 * receiver and the chat SDK on the main thread, and starts init on a separate thread to load
 * config, the band library database, listeners and migrations. init and term both run under
 * initTermLock, flip the initted flag and call notifyAll, so code on other threads can call
 * waitForInitted to block until startup finishes. The instance is kept in a static field for
 * getApplication. Static helpers read the shared ABDatabase to seed world-timer settings, enable
 * band sync and pick the first activity to show.
 */
package com.valvator.applications.chronometer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.braunster.androidchatsdk.firebaseplugin.firebase.BChatcatNetworkAdapter;
import com.braunster.chatsdk.Utils.helper.ChatSDKUiHelper;
import com.braunster.chatsdk.network.BDefines;
import com.braunster.chatsdk.network.BNetworkManager;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABLibrary;
import com.telnonex.activeband.ABSynchronizer;
import com.telnonex.activeband.ABUserConfig;
import com.telnonex.activeband.ABWirelessDevice;

import java.io.File;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTimeZone;

public class ChronometerApplication extends Application
{
    private static final String kMe = ChronometerApplication.class.getSimpleName();
    /**
     * Set in onCreate and returned by getApplication; null until the process has created the
     * application.
     */
    private static ChronometerApplication instance;

    // the name of our database
    public static final String DATABASE_NAME = "database.db";

    /**
     * Read and cleared by launchAppropriateActivity; when true, the wizard is shown once even with
     * no paired devices.
     */
    public static boolean skipNextPair = false;

    /**
     * Monitor for init, term and waitForInitted; guards initted and carries their wait/notifyAll
     * handshake.
     */
    private final Object initTermLock = new Object();
    private boolean initted;

    /**
     * Only stored and returned by the two resetInProgress methods, with no lock around either.
     */
    private boolean resetInProgress;

    public static final String BUNDLE_KEY_SERIAL    = "serial";
    public static final String BUNDLE_KEY_NESTED    = "nested";
    

    public static final String BUNDLE_KEY_DEVICE_NEEDS_UPDATE = "needs_update";

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // MultiDex.install must run here, before onCreate, so classes in secondary dex files can
        // be loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Published first so getApplication works for anything started later in this method.
        instance = this;

        Settings.init(this);

        JodaTimeAndroid.init(this);

        // The same provider instance is handed to Joda-Time and to the locale receiver registered
        // below.
        FastNameProvider nameProvider = new FastNameProvider();
        DateTimeZone.setNameProvider(nameProvider);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        
        localeReceiver = new LocaleChangedReceiver(nameProvider);
        registerReceiver(localeReceiver, intentFilter);

        TimeZoneUtils.init(this);

        // init runs off the main thread so onCreate returns quickly; the chat SDK setup below runs
        // at the same time, and callers that need the library must use waitForInitted.
        new Thread()
        {
            @Override
            public void run()
            {
                ChronometerApplication.this.init("startup");
            }
        }.start();

        BDefines.BAppVersion = "5.0.1";

        // Initialize the network manager with the application context
        Context context = getApplicationContext();

        ChatSDKUiHelper.initDefault();

        BNetworkManager.init(getApplicationContext());

        BChatcatNetworkAdapter networkAdapter = new BChatcatNetworkAdapter(context);
        // Set the network adapter to the network manager
        BNetworkManager.sharedManager().setNetworkAdapter(networkAdapter);
    }


    public void init(String txt)
    {
        Log.d("ChronInit", "init getting lock");
        // The whole startup runs while holding the lock, so a concurrent term or a second init
        // waits until this one completes.
        synchronized (initTermLock)
        {
            Log.d(kMe, String.format("******** CALLING INIT (%s) ********", txt));

            Log.d("ChronInit", "init: CHKPT 0");

            // on a flavor change, reset the account type
            boolean newFlavor = Settings.newFlavor(false);
            // Settings.newFlavor is passed false; when it reports a flavor change, the stored
            // account type goes back to NONE.
            if (newFlavor)
            {
                Settings.setUserAccountType(Settings.AccountType.NONE);
            }

            Log.d("ChronInit", "init: CHKPT 1A");
            // Config is loaded before the band library starts; Config.init also launches its own
            // background download.
            Config.init(this);

            Log.d("ChronInit", "init: CHKPT 1B");
            ABLibrary.enableJsonExport(true);

            Log.d("ChronInit", "init: CHKPT 2");

            File oldFile = this.getDatabasePath("com.telnonex.android.santa");
            // Renames the database file with the older name to DATABASE_NAME before ABLibrary.init
            // opens it; the result of renameTo is not checked.
            if (oldFile.exists())
            {
                // migrate the old database file to our database name
                File newFile = this.getDatabasePath(DATABASE_NAME);
                oldFile.renameTo(newFile);
            }

            Log.d("ChronInit", "init: CHKPT 3");
            // getLocation may return null when the network provider has no last known fix.
            ABLibrary.init(this, DATABASE_NAME, this.getLocation());

            Log.d("ChronInit", "init: CHKPT 4");
            CentralListener.init();
            CentralListener.addBandEventListener(ServerSync.getInstance());

            Log.d("ChronInit", "init: CHKPT 5");
            // Each init replaces the pool, so getThreadPool returns null until the first init
            // reaches this step.
            this.threadPool = new ScheduledThreadPoolExecutor(2);

            Log.d("ChronInit", "init: CHKPT 6a");

            final ABDatabase db = ABDatabase.database();

            initHardwarePersonality(this);

            Log.d("ChronInit", "init: CHKPT 6b");

            Log.d("ChronInit", "init: CHKPT 7");

            FirmwareUpdate.initAsync(this);

            Log.d("ChronInit", "init: CHKPT 8");

            Log.d("ChronInit", "init: CHKPT 9");

            // Runs once, since Settings.migratedSleepMeasurementSite marks it done. Example: the
            // user config holds site A and devices in priority order hold A, B, C; the first
            // differing device holds B, so the user config becomes B, then every device's own site
            // is reset.
            if (Settings.needMigrateSleepMeasurementSite())
            {
                // Move the first differing device sleep measurement site into the user config, then reset it on all devices
                ABDevice devices[] = db.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);

                ABUserConfig userConfig = db.userConfig();

                ABDefs.ABSleepMeasurementSite newSleepMeasurementSite = userConfig.sleepMeasurementSite();
                for (ABDevice device : devices)
                {
                    if (device.sleepMeasurementSite() != newSleepMeasurementSite)
                    {
                        newSleepMeasurementSite = device.sleepMeasurementSite();

                        userConfig.setSleepMeasurementSite(newSleepMeasurementSite);
                        db.setUserConfig(userConfig);
                        break;
                    }
                }

                for (ABDevice device : devices)
                {
                    device.resetSleepMeasurementSite();
                }
                Settings.migratedSleepMeasurementSite();
            }

            Log.d("ChronInit", "init: CHKPT 10");
            ChronometerApplication.initWorldTimer();

            Log.d("ChronInit", "init: CHKPT 11");
            
            Log.d("ChronInit", "init setting initted to true");
            // Set only after every step above, so waiters never see true during a partial startup.
            initted = true;
            
            Log.d(kMe, String.format("******** INIT DONE (%s) ********", txt));
            
            Log.d("ChronInit", "init calling notifyAll");
            // Woken waiters cannot return from wait until this block exits, so they also wait for
            // enableSyncOnAllBands below.
            initTermLock.notifyAll();
            
            Log.d("ChronInit", "init back from notifyAll, calling enableSyncOnAllBands");
            enableSyncOnAllBands();
            Log.d("ChronInit", "init back from enableSyncOnAllBands, really done now");
        }
        Log.d("ChronInit", "init gave up lock");
    }

    public void term(String txt)
    {
        synchronized (initTermLock)
        {
            Log.d(kMe, String.format("******** CALLING TERM (%s) ********", txt));

            // Cleared before ABLibrary.term so threads in waitForInitted that wake on notifyAll
            // see false and keep waiting for the next init.
            initted = false;
            ABLibrary.term();

            Log.d(kMe, String.format("******** TERM DONE (%s) ********", txt));
            initTermLock.notifyAll();
        }
    }

    public static void initHardwarePersonality(Context c)
    {
        ABDatabase db = ABDatabase.database();
        // Stores each hardware personality from ModelLookup in the database under its brand and
        // model, with the fixed values 18 and 1 for the other arguments.
        for (ModelLookup.HwPersonality p : ModelLookup.fetchHwPersonalities(c))
        {
            db.setHardwarePersonality(18,
                    p.brand, p.model, 1, p.data);
        }
    }

    public static void initWorldTimer()
    {
        ABDatabase db = ABDatabase.database();
        ABUserConfig config = db.userConfig();

        String[] timezones = config.worldTimezonePriorityList();
        // A missing or empty priority list is replaced with Europe/Zurich and the fake zone
        // setting becomes Europe/Geneva; a non-empty list is left as it is.
        if (timezones == null || timezones.length == 0)
        {
            config.setWorldTimezonePriorityList(new String[]{"Europe/Zurich"});
            db.setUserConfig(config);
            Settings.setFakeZoneId("Europe/Geneva");
        }

        // World timezone support is forced on each time this runs; the config is written back only
        // when it changed.
        if (!config.worldTimezoneSupport())
        {
            config.setWorldTimezoneSupport(true);
            db.setUserConfig(config);
        }
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
        // term takes initTermLock, so it waits for any init still in progress before the receiver
        // is removed.
        term("app onTerminate");

        if (localeReceiver != null)
        {
            // clear the field before unregistering so a repeated call
            // won't unregister the receiver twice
            LocaleChangedReceiver tmp = localeReceiver;
            localeReceiver = null;
            unregisterReceiver(tmp);
        }
    }

    public void enableSyncOnAllBands()
    {
        ABDatabase db = ABDatabase.database();

        // Only ABWirelessDevice entries are touched; other device types keep their sync settings.
        ABDevice[] devices = db.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
        for (ABDevice device : devices)
        {
            if (device instanceof ABWirelessDevice)
            {
                ABWirelessDevice wirelessDevice = (ABWirelessDevice) device;

                wirelessDevice.setSyncEnabled(true); // enable sync on every wireless device
                wirelessDevice.setBackgroundSyncInterval(ABDefs.ABSyncInterval.RARELY); // background sync only rarely
            }
        }
    }

    static ChronometerApplication getApplication()
    {
        return instance;
    }

    Location getLocation()
    {
        // Returns the network provider's last cached fix without requesting a new one, so the
        // result can be null.
        return ((LocationManager) this.getSystemService(Context.LOCATION_SERVICE))
                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    void setLocation()
    {
        Location loc = getLocation();
        // Only a non-null fix is passed to the synchronizer; otherwise its current location is
        // left unchanged.
        if (loc != null)
        {
            ABSynchronizer.getSynchronizer().setCurrentLocation(loc);
        }
    }

    public boolean initted()
    {
        // Read without the lock, so another thread may briefly see an old value; waitForInitted is
        // the blocking form.
        return initted;
    }

    public void waitForInitted()
    {
        Log.d("ChronInit", "waitForInitted acquiring lock");
        synchronized (initTermLock)
        {
            Log.d("ChronInit", "waitForInitted, initted = " + initted);
            // Loops so spurious wakeups and the notifyAll from term do not end the wait early; an
            // InterruptedException is swallowed and the loop keeps waiting.
            while (!initted)
            {
                try
                {
                    Log.d("ChronInit", "waitForInitted waiting on lock");
                    initTermLock.wait();
                }
                catch (InterruptedException ex)
                {
                }

                Log.d("ChronInit", "waitForInitted loop, initted = " + initted);
            }
        }
    }

    public boolean resetInProgress()
    {
        return resetInProgress;
    }

    public void resetInProgress(boolean resetInProgress)
    {
        this.resetInProgress = resetInProgress;
    }

    public static void launchAppropriateActivity(Context context)
    {
        // Finished wizard goes to Main; otherwise no devices and no skip flag goes to Intro, and
        // any other case goes to WizardActivity.
        if (Settings.isWizardDone())
        {
            context.startActivity(new Intent(context, Main.class));
        }
        else
        {
            final ABDatabase db = ABDatabase.database();
            ABDevice[] aDevices = db.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);

            if (aDevices.length == 0 && !skipNextPair)
            {
                context.startActivity(new Intent(context, Intro.class));
            }
            else
            {
                context.startActivity(new Intent(context, WizardActivity.class));
            }
            // Cleared here so the flag affects only one launch; the Main branch leaves it
            // untouched.
            skipNextPair = false;
        }
    }

    public ScheduledThreadPoolExecutor getThreadPool()
    {
        return threadPool;
    }

    private ScheduledThreadPoolExecutor threadPool;
    private LocaleChangedReceiver localeReceiver;
}
