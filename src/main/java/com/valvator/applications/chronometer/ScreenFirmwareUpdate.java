/*
 * Drives the band firmware update screen. pushScreenIfNotExist pushes a single tagged instance
 * over the root container. The screen picks one child in each of its four containers from the
 * device state and the current FirmwareSendStatus. Band events for this device update that status
 * and redraw on the UI thread. Button taps either start the transfer through
 * FirmwareUpdate.passFirmwareToDevice or pop the screen. While resumed, the screen registers as a
 * band listener and a back-key blocker, and Back is refused while the device needsMxu or a
 * transfer status exists but is not complete.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABWirelessDevice;

/**
 * The band firmware update screen, can show several different messages depending on the state of the update.
 */
public class ScreenFirmwareUpdate extends ScreenBase implements ABBandEventListener, View.OnClickListener, BackKeyBlocker {
    /**
     * Used both as the fragment tag and as the back stack entry name, which lets
     * pushScreenIfNotExist detect an instance that is already showing.
     */
    public static final String STACK_TAG = "FIRMWARE_UPDATE";
    private static final String UNPAIRED_RECOVERY = "UNPAIRED_RECOVERY";
    private static final String logTag = "ScreenFirmwareUpdate";
    /**
     * How long, in milliseconds, after the first disconnect the screen keeps saying "preparing"
     * before it shows a dropped connection. bandEvent schedules a redraw after this delay.
     */
    private static final int DISCONNECTED_TIME_TOLERANCE = 10000; // 10 seconds

    private View root;
    private ABWirelessDevice device;
    private Handler handler;
    /**
     * Latches true once updateAll sees the device connected, and stays true.
     */
    private boolean everConnected;
    private boolean unpairedRecoveryDevice;

    private ViewGroup titleContainer;
    private ViewGroup textContainer;
    private ViewGroup graphicsContainer;
    private ViewGroup buttonContainer;

    private ProgressBar progressBar;
    private TextView progressText;

    private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run() {
            updateAll();
        }
    };

    /**
     * Static across instances. It stops a second push while the first transaction, which commit
     * runs asynchronously, has not yet made the tag findable. It is cleared in onPause.
     */
    private static boolean pushFragmentInProgress;

    public static void pushScreenIfNotExist(FragmentManager fm, ABWirelessDevice device) {
        pushScreenIfNotExist(fm, device, false);
    }

    public static void pushScreenIfNotExist(FragmentManager fm, ABWirelessDevice device, boolean unpairedRecoveryDevice) {
        if (fm.findFragmentByTag(STACK_TAG) == null && !pushFragmentInProgress) {
            pushFragmentInProgress = true;
            ScreenFirmwareUpdate f = new ScreenFirmwareUpdate();
            Bundle args = new Bundle();
            args.putString("serial", device.serialNumber());
            args.putBoolean(UNPAIRED_RECOVERY, unpairedRecoveryDevice);
            f.setArguments(args);

            int targetId = R.id.fragment_root;
            FragmentTransaction t;
            // The fields are set directly so the first onStart skips the database lookup. After
            // the system recreates the fragment these fields are null and are rebuilt from the
            // arguments.
            f.device = device;
            f.unpairedRecoveryDevice = unpairedRecoveryDevice;
            t = fm.beginTransaction();
            t.replace(targetId, f, STACK_TAG);
            Util.hideHiddenFragments(fm, t, targetId);
            // The fragment is tagged and the transaction is named with STACK_TAG, so
            // findFragmentByTag finds an existing instance.
            t.addToBackStack(STACK_TAG);
            t.commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used only to post the delayed redraw after a DISCONNECTED event.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.screen_firmware_update, container, false);

        titleContainer = (ViewGroup)root.findViewById(R.id.ota_update_title_container);
        textContainer = (ViewGroup)root.findViewById(R.id.ota_update_text_container);
        graphicsContainer = (ViewGroup)root.findViewById(R.id.ota_update_image_container);
        buttonContainer = (ViewGroup)root.findViewById(R.id.ota_update_button_container);

        buttonContainer.findViewById(R.id.ota_update_button_begin).setOnClickListener(this);
        buttonContainer.findViewById(R.id.ota_update_button_success).setOnClickListener(this);
        buttonContainer.findViewById(R.id.ota_update_button_try_later).setOnClickListener(this);
        buttonContainer.findViewById(R.id.ota_update_button_retry).setOnClickListener(this);
        buttonContainer.findViewById(R.id.ota_update_button_cancel).setOnClickListener(this);

        progressBar = (ProgressBar)root.findViewById(R.id.ota_update_progressbar);
        progressText = (TextView)root.findViewById(R.id.ota_update_text_progress);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        final Bundle bundle = getArguments();
        // device is null only on a fresh or recreated instance. It is then looked up from the
        // "serial" argument, and the recovery flag falls back to false.
        if (device == null && bundle != null) { // first time through...
            final String serial = bundle.getString("serial");
            ABDatabase abdb = ABDatabase.database();
            device = (ABWirelessDevice)abdb.deviceForSerial(serial);
            unpairedRecoveryDevice = bundle.getBoolean(UNPAIRED_RECOVERY, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        CentralListener.addBandEventListener(this);

        ((ActivityBase)getLatchedActivity()).addBackKeyBlocker(this);

        updateAll();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reset on pause, so a later pushScreenIfNotExist is no longer blocked by this push.
        pushFragmentInProgress = false;
        FirmwareSendStatus status = FirmwareUpdate.getFirmwareStatus(device);
        // A successful status is cleared when leaving, so it is not carried into the next showing.
        // Failed or unfinished statuses are kept.
        if ((status != null) && status.success) {
            FirmwareUpdate.clearFirmwareStatus(device);
        }
        ((ActivityBase)getLatchedActivity()).removeBackKeyBlocker(this);
        CentralListener.removeBandEventListener(this);
    }

    @Override
    public boolean blockBack() {
        FirmwareSendStatus status = FirmwareUpdate.getFirmwareStatus(device);
        boolean pendingUpdate = device.needsMxu();
        if (pendingUpdate) {
            return true;
        }
        return ((status != null) && !status.complete);
    }

    private void updateAll() {
        Activity activity = getLatchedActivity();
        if (activity == null) {
            return;
        }

        // Branches are checked in order, so the first match wins. With no status: a required
        // update comes first, then no connection, low watch battery, low phone battery, and an
        // available update. With a status: success, then connection error, the preparing window,
        // disconnect, and finally progress.
        FirmwareSendStatus status = FirmwareUpdate.getFirmwareStatus(device);
        everConnected = (everConnected || device.connected());
        long now = System.currentTimeMillis();

        if (status == null) {
            // A required update takes priority over connection and battery checks; low watch
            // battery only changes the text shown.
            if (device.needsMxu()) {
                showView(titleContainer, R.id.ota_update_title_update);
                // check for low battery
                if (Util.isLowBattery(device)) {
                    showView(textContainer, R.id.ota_update_text_update_required_and_low_battery_too);
                }
                else {
                    showView(textContainer, R.id.ota_update_text_update_required_to_resume_normal_operation);
                }
                showView(graphicsContainer, R.id.ota_update_image_available);
                showView(buttonContainer, R.id.ota_update_button_begin);
            } else if (! device.connected()) {
                showView(titleContainer, R.id.ota_update_title_update);
                showView(textContainer, R.id.ota_update_text_explanation_not_connected);
                showView(graphicsContainer, R.id.ota_update_image_connection_dropped);
                showView(buttonContainer, R.id.ota_update_button_try_later);
            } else if (Util.isLowBattery(device)) {
                showView(titleContainer, 0);
                showView(textContainer, R.id.ota_update_text_low_battery_watch);
                showView(graphicsContainer, R.id.ota_update_image_low_battery_watch);
                showView(buttonContainer, R.id.ota_update_button_try_later);
            } else if (isLowBattery()) {
                showView(titleContainer, 0);
                showView(textContainer, R.id.ota_update_text_low_battery_phone);
                showView(graphicsContainer, R.id.ota_update_image_low_battery_phone);
                showView(buttonContainer, R.id.ota_update_button_try_later);
            } else if (FirmwareUpdate.doesDeviceNeedUpdate(device)) {
                showView(titleContainer, R.id.ota_update_title_update);
                showView(textContainer, R.id.ota_update_text_explanation);
                showView(graphicsContainer, R.id.ota_update_image_available);
                showView(buttonContainer, R.id.ota_update_button_begin);
            } else {
                // When no update is needed and nothing blocks one, the screen pops itself off the
                // back stack.
                Log.wtf("BKC DEBUG", "got unhandled else!");
                android.support.v4.app.FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    fm.popBackStack();
                }
            }
        } else if (status.success) {
            showView(titleContainer, R.id.ota_update_title_success);
            showView(textContainer, unpairedRecoveryDevice ? R.id.ota_update_text_success_not_paired : R.id.ota_update_text_success);
            showView(graphicsContainer, R.id.ota_update_image_success);
            showView(buttonContainer, R.id.ota_update_button_success);
        } else if (status.connectionError) {
            showView(titleContainer, 0);
            showView(textContainer, R.id.ota_update_text_connection_dropped);
            showView(graphicsContainer, R.id.ota_update_image_connection_dropped);
            // The retry and cancel buttons appear only while the device is connected; otherwise no
            // button is shown.
            showView(buttonContainer, device.connected() ?
                            R.id.ota_update_button_retry_cancel_subcontainer : 0);
        } else if ((status.downloadProgressTime == 0) && ((status.initialDisconnectTime == 0) ||
                        ((now - status.initialDisconnectTime) <= DISCONNECTED_TIME_TOLERANCE))) {
            showView(titleContainer, R.id.ota_update_title_updating);
            showView(textContainer, R.id.ota_update_text_preparing_for_update);
            showView(graphicsContainer, R.id.ota_update_image_progress_subcontainer);
            showView(buttonContainer, 0);
            progressBar.setVisibility(View.INVISIBLE);
            progressText.setVisibility(View.INVISIBLE);
        } else if (! device.connected()) {
            showView(titleContainer, 0);
            showView(textContainer, R.id.ota_update_text_connection_dropped);
            showView(graphicsContainer, R.id.ota_update_image_connection_dropped);
            showView(buttonContainer, 0);
        } else {
            showView(titleContainer, R.id.ota_update_title_updating);
            showView(textContainer, R.id.ota_update_text_updating);
            showView(graphicsContainer, R.id.ota_update_image_progress_subcontainer);
            showView(buttonContainer, 0);
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            // The percent text and the bar both come from status.progress, so the bar assumes that
            // value fits its maximum.
            progressText.setText(getString(R.string.general_percent_format, status.progress));
            progressBar.setProgress(status.progress);
        }
    }

    private boolean isLowBattery() {
        Context context = getLatchedActivity();
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
        // registering anything, so nothing needs to be unregistered.
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        return isLowBattery(batteryStatus);
    }

    private boolean isLowBattery(Intent batteryStatus) {
        // How full is the battery?
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level 20 with scale 100 gives 0.20.
        float batteryPct = level / (float)scale;
        // Are we charging / charged?
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING) ||
                             (status == BatteryManager.BATTERY_STATUS_FULL);
        // The limit is lower while charging or full. With 0.20 charged, a phone that is not
        // charging (limit 0.25) is low, while a charging one (limit 0.15) is not.
        float LOW_BATTERY_THRESHOLD = (isCharging) ? 0.15f : 0.25f;
        return batteryPct <= LOW_BATTERY_THRESHOLD;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Begin and retry start the transfer and redraw right away. Success, try later and cancel
        // all pop the back stack.
        if (id == R.id.ota_update_button_begin) {
            FirmwareUpdate.passFirmwareToDevice(device);
            updateAll();
        } else if (id == R.id.ota_update_button_success) {
            getFragmentManager().popBackStack();
        } else if (id == R.id.ota_update_button_try_later) {
            getFragmentManager().popBackStack();
        } else if (id == R.id.ota_update_button_retry) {
                // Retry does nothing unless the device is currently connected.
                if (device.connected()) {
                    FirmwareUpdate.passFirmwareToDevice(device);
                    updateAll();
                }
        } else if (id == R.id.ota_update_button_cancel) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Shows only the child of parent whose id matches and hides every other child. Passing 0 hides
     * them all.
     */
    private void showView(ViewGroup parent, int id) {
        boolean found = false;
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = parent.getChildAt(i);
            int childId = child.getId();
            child.setVisibility((childId == id) ?  View.VISIBLE : View.GONE);
            if (childId == id) {
                found = true;
            }
        }
        // An id that matches no child throws after every child has been hidden, so each id passed
        // to showView must be a direct child of that container.
        if (!found && (id != 0)) {
            throw new AssertionError("Child view id " + id + " not present in parent " + parent);
        }
    }

    @Override
    public void bandEvent(ABBandEvent e) {
        Activity activity = getLatchedActivity();
        switch (e.event) {
        case FIRMWARE_DOWNLOAD_PROGRESS:
        case FIRMWARE_DOWNLOAD_COMPLETE:
        case FIRMWARE_DOWNLOAD_FAIL:
        case CONNECTED:
        case DISCONNECTED:
        case FIRMWARE_UPDATE_REQUIRED:
            // Events for other bands are ignored, and only these six event codes update the
            // status.
            if (e.device.serialNumber().equals(device.serialNumber())) {
                FirmwareUpdate.updateFirmwareStatus(e);
                // When the band reports an update is required while a status already exists, the
                // firmware is sent again.
                if (e.event == ABDefs.ABBandEventCode.FIRMWARE_UPDATE_REQUIRED) {
                    FirmwareSendStatus status = FirmwareUpdate.getFirmwareStatus(device);
                    if (status != null) {
                        FirmwareUpdate.passFirmwareToDevice(device);
                    }
                }
                // The redraw goes through runOnUiThread because it touches views.
                activity.runOnUiThread(updateAllRunnable);
                if (e.event == ABDefs.ABBandEventCode.DISCONNECTED) {
                    // After a disconnect, a second redraw runs once the tolerance has passed, so
                    // the screen can leave the "preparing" state even if no further event arrives.
                    handler.postDelayed(updateAllRunnable, DISCONNECTED_TIME_TOLERANCE);
                }
            }
            break;
        default:
            break;
        }
    }

}
