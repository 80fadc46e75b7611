/*
 * Runs each sync request from ServerSync as a queued IntentService job, one at a time.
 * onHandleIntent picks a runnable by boolean extra, runs it on a BreakableThread, and does not
 * return until that thread ends.
 */
package com.valvator.applications.chronometer;

import android.app.IntentService;
import android.content.Intent;

import com.telnonex.support.thread.BreakableThread;

public class ServerSyncService extends IntentService {
    private static final Runnable startDownload = new Runnable() {
        public void run() {
            ServerSync.getInstance().startDownload();
        }
    };
    private static final Runnable startUpload = new Runnable() {
        public void run() {
            ServerSync.getInstance().startUpload();
        }
    };
    private static final Runnable startActivationRecordSend = new Runnable() {
        public void run() {
            ServerSync.getInstance().startActivationRecordSend();
        }
    };

    public ServerSyncService() {
        super("ServerSyncService");
    }

    public void onHandleIntent(Intent intent) {
        Runnable r = null;
        // When several extras are set, the later check wins: activation over upload over download.
        if (intent.getBooleanExtra("download", false)) {
            r = startDownload;
        }
        if (intent.getBooleanExtra("upload", false)) {
            r = startUpload;
        }
        if (intent.getBooleanExtra("activation", false)) {
            r = startActivationRecordSend;
        }
        if (r != null) {
            BreakableThread brt = new BreakableThread(r);
            brt.start();
            boolean done = false;
            // An interrupt of the service thread is passed on to the worker, and the wait
            // continues until the worker ends.
            while (!done) {
                try {
                    brt.join();
                    done = true;
                } catch (InterruptedException ex) {
                    brt.interrupt();
                }
            }
        }
    }

}
