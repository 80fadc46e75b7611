/*
 * Coordinates backing up local data to a server and restoring it, through one shared instance. The
 * public trigger methods, called on startup, on band events and by other callers, either schedule
 * an upload or start ServerSyncService with an intent flag. The service then calls startUpload,
 * startDownload or startActivationRecordSend on its own thread. ActrackClient reports back through
 * the progress, error and finish callbacks here, which pass the news on to registered Listeners.
 * The persisted needUploadBeforeDownload flag orders the work: while it is set, a requested
 * download becomes an upload, and a clean upload finish clears the flag and then triggers the
 * download.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.actrack.ActrackClient;
import com.telnonex.app.DeviceID;
import com.telnonex.support.ExecutorLoggingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDate;

public class ServerSync implements ABBandEventListener, ActrackClient.BackupProgressListener, ActrackClient.RestoreProgressListener {
    /**
     * Passed to uploadBackup as the batch size for each upload call.
     */
    static private final int UPLOAD_BATCH_SIZE = 1000;
    /**
     * Created eagerly, and the constructor is private, so getInstance is the only way to reach the
     * sync state.
     */
    private static ServerSync instance = new ServerSync();
    /**
     * Pending delayed upload. Each trigger cancels it with cancel(false), which does not interrupt
     * a run already started, so repeated triggers within the delay collapse into one upload.
     */
    private Future uploadFuture;
    /**
     * Filled by notifyJustPaired and trimmed in bandEvent when that band's sync ends; a serial
     * added twice needs two sync ends to leave.
     */
    private ArrayList<String> justPairedSerials;
    /**
     * Single-thread scheduled pool, used only for the delayed upload trigger.
     */
    private ExecutorLoggingService executor;
    /**
     * Copy-on-write, so listeners can be added or removed while a callback loop is iterating.
     */
    private List<Listener> listeners;
    private boolean uploadInProgress;
    private boolean downloadInProgress;
    /**
     * Thread currently inside startUpload or startDownload, kept so stopInProgress can interrupt
     * it; null when idle.
     */
    private Thread serverSyncThread;
    private boolean disabled;
    /**
     * Monitor on which stopInProgressAndWait waits for both in-progress flags to clear.
     */
    private Object lock;
    /**
     * Runs on the executor thread after the delay. triggerUpload cancels this same future, which
     * has no effect once it is running.
     */
    private Runnable triggerUploadRunnable = new Runnable() {
        public void run() {
            ServerSync.this.triggerUpload();
        }
    };
    /**
     * Set by either onError overload, then read and reset by onFinished, so a failed run does not
     * record a sync time or chain a download.
     */
    private boolean wasError;
    private int uploadProgressPercent;
    /**
     * Remaining count at the first progress report of a run; it is the 0% baseline.
     */
    private int totalBatchSize;

    private ServerSync() {
        super();
        this.listeners = new CopyOnWriteArrayList<>();
        this.uploadInProgress = false;
        this.downloadInProgress = false;
        this.serverSyncThread = null;
        this.lock = new Object();
        this.justPairedSerials = new ArrayList<>();
        this.executor = new ExecutorLoggingService(Executors.newScheduledThreadPool(1));
    }

    public static ServerSync getInstance() {
        return instance;
    }

    public void addListener(Listener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Starts the upload now, so any scheduled delayed upload is cancelled first; does nothing
     * while disabled.
     */
    public void triggerUpload() {
        if (!this.disabled) {
            if (this.uploadFuture != null) {
                uploadFuture.cancel(false);
            }
            ChronometerApplication.getApplication().startService(new Intent(ChronometerApplication.getApplication(), ServerSyncService.class).putExtra("upload", true));
        }
    }

    public void triggerUploadDelayed() {
        triggerUploadDelayed(true);
    }

    /**
     * With true, persists the flag so the next download is turned into an upload first. Each call
     * restarts the 15-second timer.
     */
    public void triggerUploadDelayed(boolean forceNeedUploadBeforeDownload) {
        if (!this.disabled) {
            if (forceNeedUploadBeforeDownload) {
                Settings.needUploadBeforeDownload(true);
            }
            if (this.uploadFuture != null) {
                uploadFuture.cancel(false);
            }
            this.uploadFuture = executor.schedule(triggerUploadRunnable, 15, TimeUnit.SECONDS);
        }
    }

    public void triggerDownload() {
        if (!this.disabled) {
            // When the flag is set, uploads instead; onFinished then clears the flag after a clean
            // upload and calls this method again, so the download follows.
            if (Settings.needUploadBeforeDownload()) {
                this.triggerUpload();
            } else {
                ChronometerApplication.getApplication().startService(new Intent(ChronometerApplication.getApplication(), ServerSyncService.class).putExtra("download", true));
            }
        }
    }

    public void triggerUploadOrDownloadForStartup() {
        if (!this.disabled) {
            // If exportable data is newer than the last successful sync, for example lastData 2000
            // and lastSent 1000, it uploads first and lets the flag chain the download; otherwise
            // it downloads directly.
            long lastSent = Settings.getLastServerSyncTime();
            long lastData = Settings.getLastExportableTime();
            if (lastData > lastSent) {
                Settings.needUploadBeforeDownload(true);
                triggerUpload();
            } else {
                triggerDownload();
            }
        }
    }

    public void triggerActivationRecordSend() {
        if (!this.disabled) {
            LocalDate today = new LocalDate();
            LocalDate previous = new LocalDate(Settings.getLastActivationRecordSendTime());
            // Sends at most once per calendar day in the default time zone, and only while at
            // least one device is present.
            if (!today.equals(previous) && Util.deviceCount() > 0) {
                ChronometerApplication.getApplication().startService(new Intent(ChronometerApplication.getApplication(), ServerSyncService.class).putExtra("activation", true));
            }
        }
    }

    public void stopInProgress() {
        // Read into a local because the worker thread sets the field to null in its finally block.
        // It interrupts only and does not wait.
        Thread s = this.serverSyncThread;
        Log.d("BKC DEBUG", "in stopInProgress, serverSyncThread = " + s);
        if (s != null) {
            s.interrupt();
        }
    }

    public void stopInProgressAndWait() {
        this.stopInProgress();
        // The flags are read under the lock, so the loop rechecks them after each notifyAll from
        // the finally blocks in startUpload and startDownload and cannot miss one.
        synchronized(lock) {
            while (this.uploadInProgress || this.downloadInProgress) {
                try {
                    lock.wait();
                } catch (InterruptedException ex) {
                    Log.wtf("ServerSync", "stopInProgressAndWait got interrupted:", ex);
                    // Returns with the work possibly still running; the caller cannot tell this
                    // from a normal return.
                    return;
                }
            }
        }
    }

    public boolean uploadInProgress() {
        return this.uploadInProgress;
    }

    public boolean downloadInProgress() {
        return this.downloadInProgress;
    }

    public void enable() {
        this.disabled = false;
    }

    public void disable() {
        this.disabled = true;
    }

    /**
     * Affects only band events that arrive after this call for the same serial.
     */
    public void notifyJustPaired(String deviceSerial) {
        this.justPairedSerials.add(deviceSerial);
    }

    /**
     * Blocks on the service worker thread until uploadBackup returns. It is skipped when there is
     * no email, the account type is NONE, or either run is already in progress.
     */
    void startUpload() {
        final Context context = ChronometerApplication.getApplication();
        String email = Settings.getUserEmail();
        final Settings.AccountType accountType = Settings.getUserAccountType();
        if (email == null || email.length() <= 0 || accountType == Settings.AccountType.NONE || this.uploadInProgress || this.downloadInProgress) {
            // Gives the reason in priority order; an empty email or NONE account falls through to
            // "no account".
            Log.d("BKC DEBUG", "Not doing server backup because " + (
                    this.uploadInProgress() ? "backup already in progress" :
                            (this.downloadInProgress() ? "restore still in progress" :
                                    "no account to back up to")));
            return;
        }
        this.uploadInProgress = true;
        // Recorded so stopInProgress can interrupt the blocking network work.
        this.serverSyncThread = Thread.currentThread();
        try {
            // Checked after the flag is set, so the finally block still clears it and wakes any
            // waiter.
            if (this.disabled) {
                return;
            }
            ActrackClient at = MXServiceTask.getActrackClient(context, Settings.getUserEmail(), Settings.getUserPassword(), Settings.getUserNameFirst(), Settings.getUserNameLast());
            Log.d("BKC DEBUG", "Calling actrackClient.init");
            ActrackClient.Result result = at.init(null, null, false, true, "CHRONOS");
            if (result.isSuccess()) {
                // -1 means no id came back; the previously stored id is kept.
                if (result.initiatingDeviceId != -1L) {
                    Settings.lastKnownInitiatingDeviceId(result.initiatingDeviceId);
                }
                Log.d("BKC DEBUG", "Calling actrackClient.uploadBackup");
                for (ServerSync.Listener listener : listeners) {
                    listener.onStart(false);
                }
                // Progress arrives through remainingCountToBeUploaded, the onError overloads and
                // onFinished while this call runs.
                at.uploadBackup(ServerSync.this, UPLOAD_BATCH_SIZE);
            } else if (result.isAuthFailed()) {
                // An auth failure logs the user out, posted to the UI thread of the current
                // screen.
                ScreenBase.getCurrentScreen().getLatchedActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        ScreenBase.getCurrentScreen().forceLogOut();
                    }
                });
            } else {
                Log.e("CCDEBUG", "Backup failed");
            }
            Log.d("BKC DEBUG", "Backup over");
        } catch (Exception ex) {
            // Exceptions thrown here are reported to listeners as upload errors (false).
            for (ServerSync.Listener listener : listeners) {
                listener.onError(false);
            }
            Log.d("BKC DEBUG", "Upload JSON export failed:", ex);
        } finally {
            // Cleared under the lock so stopInProgressAndWait sees the change when notifyAll wakes
            // it.
            synchronized (this.lock) {
                this.uploadInProgress = false;
                this.lock.notifyAll();
            }
            this.serverSyncThread = null;
            // Clears any interrupt left by stopInProgress, so it does not carry into later code on
            // this thread.
            Thread.interrupted();
        }
    }

    /**
     * Runs only for NORMAL accounts and, unlike startUpload, does not check the in-progress flags.
     */
    void startDownload() {
        final Context context = ChronometerApplication.getApplication();
        Settings.getUserEmail();
        final Settings.AccountType accountType = Settings.getUserAccountType();
        if (accountType != Settings.AccountType.NORMAL) {
            Log.e("BKC DEBUG", "Not doing download-and-restore because accountType is " + accountType);
            return;
        }
        this.downloadInProgress = true;
        try {
            this.serverSyncThread = Thread.currentThread();
            if (this.disabled) {
                return;
            }
            Log.d("BKC DEBUG", "Attempting to restore from server...");
            ActrackClient at = MXServiceTask.getActrackClient(context, Settings.getUserEmail(), Settings.getUserPassword(), Settings.getUserNameFirst(), Settings.getUserNameLast());
            ActrackClient.Result result = at.init(null, null, false, true, "CHRONOS");
            if (result.isSuccess()) {
                if (result.initiatingDeviceId != -1L) {
                    Settings.lastKnownInitiatingDeviceId(result.initiatingDeviceId);
                }
                /**
                 * Notify all listeners that the restore has started.
                 * If something goes wrong, all listeners are also notified that an error has happened.
                 */
                for (ServerSync.Listener listener : listeners) {
                    listener.onStart(true);
                }
                // downloadInProgress stays true until the finally block, so callbacks fired during
                // the restore report isDownload as true.
                at.restoreBackup(ServerSync.this);
            }
            Log.d("BKC DEBUG", "restore backup done!");
        } catch (Exception ex) {
            for (ServerSync.Listener listener : listeners) {
                listener.onError(true);
            }
            Log.d("BKC DEBUG", "restore backup got exception:", ex);
        } finally {
            synchronized (this.lock) {
                this.downloadInProgress = false;
                this.lock.notifyAll();
            }
            this.serverSyncThread = null;
            Thread.interrupted();
        }
        // Reached only when the try block completes or its exception is caught; the early returns
        // skip it, since a return leaves the method after finally.
        this.triggerUpload();
    }

    void startActivationRecordSend() {
        // Device count is checked again because devices may have been removed between the trigger
        // and this run.
        if (Util.deviceCount() == 0) {
            Log.d("BKC DEBUG", "Was about to send activation records, but no longer have any devices!");
        } else {
            Log.d("BKC DEBUG", "Sending activation records");
            try {
                Map<String, String> values = new LinkedHashMap<>();
                values.put("appVersion", "5.0.1");
                // Offset in seconds; for example UTC+2 gives 7200000 ms, which becomes "7200".
                String gmtOffsetStr = String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
                values.put("gmtOffset", gmtOffsetStr);
                values.put("osType", "Android");
                values.put("lastKnownDeviceId", Long.toString(Settings.lastKnownInitiatingDeviceId()));
                ActrackClient.uploadActivationSyncRecord(
                        Config.getConfig(),
                        "CHRONOS",
                        DeviceID.id(ChronometerApplication.getApplication()),
                        values
                );
                // Recorded only after a successful send, so after a failure the next
                // triggerActivationRecordSend tries again.
                Settings.setLastActivationRecordSendTime();
                Log.d("BKC DEBUG", "Sending activation records success!");
            } catch (Exception ex) {
                Log.d("BKC DEBUG", "Sending activation records fail!", ex);
            }
            Log.d("BKC DEBUG", "Sending activation records done");
        }
    }

    public void bandEvent(ABBandEvent event) {
        switch (event.event) {
            case SYNC_END_OK:
            case SYNC_END_FAIL:
                // false here, so band syncs do not set the upload-before-download flag.
                this.triggerUploadDelayed(false);
                if (this.justPairedSerials.contains(event.device.serialNumber())) {
                    // Clears the stored send time before triggerActivationRecordSend compares it
                    // with today.
                    Settings.clearLastActivationRecordSendTime();
                    this.justPairedSerials.remove(event.device.serialNumber());
                }
                this.triggerActivationRecordSend();
                break;
            case SYNC_USER_CONFIG_SENT:
                if (this.justPairedSerials.contains(event.device.serialNumber())) {
                    // Once a just-paired band has its config, the upload starts at once rather
                    // than after the delay.
                    this.triggerUpload();
                }
                break;
            case BAND_DELETE_COMPLETE:
                this.triggerUpload();
                break;
            case EXPORTABLE_DATA_AVAILABLE:
                this.triggerUploadDelayed(false);
                // Compared against the last server sync time in triggerUploadOrDownloadForStartup.
                Settings.setLastExportableTime(System.currentTimeMillis());
                break;
        }
    }

    /**
     * Only the page number is forwarded to listeners; resultLimitSize is only logged.
     */
    public void onRestoreProgress(int page, int resultLimitSize) {
        Log.d("BKC DEBUG", "onRestoreProgress:page=" + page + ",resultLimitSize=" + resultLimitSize);
        for (ServerSync.Listener listener : listeners) {
            listener.onDownloadProgress(page);
        }
    }

    public void onError(Exception ex) {
        Log.d("BKC DEBUG", "listener.onError got:", ex);
        this.wasError = true;
        for (ServerSync.Listener listener : listeners) {
            // Tells listeners whether the failed run was a download by reading the live flag.
            listener.onError(this.downloadInProgress);
        }
    }

    public void onError(int httpResponseCode, String internalCode, String message) {
        Log.d("BKC DEBUG", String.format("listener.onError got: %d, %s, %s", httpResponseCode, internalCode, message));
        this.wasError = true;
        for (ServerSync.Listener listener : this.listeners) {
            listener.onError(this.downloadInProgress);
        }
    }

    /**
     * Turns the remaining count into a percentage of the first count seen. For example, 400 sets
     * the base and gives 0%; 100 gives 100 - 100*100/400 = 75. A count of 0 resets the base
     * without reporting, so the next run starts a fresh baseline.
     */
    public void remainingCountToBeUploaded(int count) {
        Log.d("BKC DEBUG", "listener.remainingCount got " + count);
        if (count == 0) {
            this.totalBatchSize = 0;
        } else if (this.totalBatchSize == 0) {
            this.totalBatchSize = count;
        }
        if (this.totalBatchSize != 0) {
            this.uploadProgressPercent = 100 - count * 100 / this.totalBatchSize;
            for (ServerSync.Listener listener : listeners) {
                listener.onUploadProgress(this.uploadProgressPercent);
            }
        }
    }

    public void onFinished() {
        Log.d("BKC DEBUG", "listener.onFinished");
        // Called for both upload and restore. Only a clean upload records the sync time and chains
        // a pending download.
        if (!this.wasError && !this.downloadInProgress) {
            Settings.setLastServerSyncTime(System.currentTimeMillis());
            if (Settings.needUploadBeforeDownload()) {
                Settings.needUploadBeforeDownload(false);
                this.triggerDownload();
            }
        }
        this.wasError = false;
        for (ServerSync.Listener listener : listeners) {
            listener.onFinished(this.downloadInProgress);
        }
    }

    /**
     * Defaults do nothing, so subclasses override only the events they need. onNewData is called
     * on each restore page and when a restore finishes.
     */
    public static abstract class Listener {

        public void onStart(boolean isDownload) {
        }

        public void onError(boolean isDownload) {

        }

        /**
         * @param percent 0 - 100
         */
        public void onUploadProgress(int percent) {
        }

        public void onDownloadProgress(int page) {
            onNewData();
        }

        public void onFinished(boolean wasDownload) {
            if (wasDownload) {
                onNewData();
            }
        }

        public void onNewData() {

        }
    }
}
