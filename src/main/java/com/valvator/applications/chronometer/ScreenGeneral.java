/*
 * Builds the general settings screen and keeps it in step with stored settings and server sync
 * state. onCreateView inflates the layout, reads the current values into the toggles, and routes
 * every button and toggle to this fragment. It then creates the Handler. onResume refreshes the
 * whole screen through updateAll and registers a sync listener that reposts updateAll whenever an
 * upload or download starts or finishes; onPause removes that listener. Clicks open dialogs that
 * write the sync range, snooze length or reset choice into Settings or ABDatabase and then refresh
 * the screen, while the full application reset runs on a background thread and restarts at the
 * splash activity.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABSmartAlarmManifest;
import com.telnonex.activeband.ABUserConfig;
import com.telnonex.activeband.ABWirelessDevice;
import com.telnonex.actrack.ActrackClient;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Acts as both click listener and checked-change listener for its own views and dispatches on view
 * id, so each control wired in onCreateView needs a matching branch in onClick or
 * onCheckedChanged.
 */
public class ScreenGeneral extends ScreenBase implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private View root;
    private TextView tvSyncRange;
    private Button buttonSnooze;
    private View cloudSyncContainer;
    private TextView cloudSyncPercentText;
    private TextView cloudSyncStatusText;
    private View cloudSyncSpinnerContainer;
    private View cloudSyncSpinnerContainerOffline;
    private View cloudSyncSpinnerContainerStatic;
    private View offerAccountContainer;
    /**
     * Counts taps on the version text for the hidden toggle in onClick; it lives only as long as
     * this fragment instance, so recreating the screen starts the count again from zero.
     */
    private int versionTapCount;

    /**
     * The callbacks never touch views themselves: they post updateAllRunnable to the handler so
     * the refresh runs on the thread that created it, and isDownload is ignored because updateAll
     * reads the current upload and download state directly.
     */
    private ServerSync.Listener listener = new ServerSync.Listener() {

        @Override
        public void onStart(boolean isDownload) {
            handler.post(updateAllRunnable);
        }

        @Override
        public void onFinished(boolean isDownload) {
            handler.post(updateAllRunnable);
        }
    };

    /**
     * Assigned only at the end of a complete onCreateView, so it stays null on the early-return
     * path and onResume uses that null to skip updating views that were never looked up.
     */
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.screen_general, container, false);

        // Until the application is initialised only the bare layout is returned, with no
        // listeners, no field lookups and a null handler.
        if (!ChronometerApplication.getApplication().initted())
            return root;

        ToggleButton tb = (ToggleButton) root.findViewById(R.id.settings_button_distance_units);
        tb.setChecked(Settings.isMetricDistance());
        tb.setOnCheckedChangeListener(this);

        // Looked up as a Button but stored as a TextView, since only its text and click listener
        // are used.
        tvSyncRange = (Button) root.findViewById(R.id.settings_button_sync_range);
        tvSyncRange.setOnClickListener(this);

        ToggleButton tbSleepMode = (ToggleButton) root.findViewById(R.id.settings_button_sleep_mode);
        // Sleep mode shows as on whenever the stored stop-step threshold is nonzero;
        // onCheckedChanged writes 250 or 0 to match this test.
        tbSleepMode.setChecked(ABDatabase.database().sleepStopStepThreshold() != 0);
        tbSleepMode.setOnCheckedChangeListener(this);

        TextView tv = (TextView) root.findViewById(R.id.version_text);
        // Joins this app's version string and the band library's version string with a hyphen; the
        // click listener feeds the tap counter handled in onClick.
        tv.setText(Version.getVersionString() + "-" + com.telnonex.activeband.Version.getVersionString());
        tv.setOnClickListener(this);

        root.findViewById(R.id.settings_reset_button).setOnClickListener(this);

        ToggleButton tbBmr = (ToggleButton) root.findViewById(R.id.settings_bmr_button);
        tbBmr.setChecked(Settings.isBMREnabled());
        tbBmr.setOnCheckedChangeListener(this);

        ToggleButton tbHomeViewCycle = (ToggleButton) root.findViewById(R.id.settings_home_view_cycle_button);
        tbHomeViewCycle.setChecked(Settings.isHomeViewCycleEnabled());
        tbHomeViewCycle.setOnCheckedChangeListener(this);

        root.findViewById(R.id.buttonEndUserLicenceAgreementLink).setOnClickListener(this);

        buttonSnooze = (Button) root.findViewById(R.id.settings_button_snooze);
        buttonSnooze.setOnClickListener(this);

        root.findViewById(R.id.view_privacy_policy).setOnClickListener(this);

        cloudSyncContainer = root.findViewById(R.id.settings_cloud_sync_status_container);
        cloudSyncPercentText = (TextView) root.findViewById(R.id.settings_general_cloud_status_percentage);
        cloudSyncStatusText = (TextView) root.findViewById(R.id.settings_general_cloud_status_text);
        cloudSyncSpinnerContainer = root.findViewById(R.id.sync_spinner_container);
        cloudSyncSpinnerContainerOffline = root.findViewById(R.id.sync_spinner_container_offline);
        cloudSyncSpinnerContainerStatic = root.findViewById(R.id.sync_spinner_container_static);

        offerAccountContainer = root.findViewById(R.id.settings_offer_account);
        Button createAccountButton = (Button) root.findViewById(R.id.button_creat_account);
        createAccountButton.setOnClickListener(this);

        handler = new Handler();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(getString(R.string.settings_general));
        // Skips the refresh and the listener registration when onCreateView took its early return,
        // because the fields updateAll uses were never assigned.
        if (handler == null)
            return;
        updateAll();

        // Registered after the first refresh so later sync events keep the screen current; the
        // removal in onPause must pair with this, or a paused screen would keep receiving updates.
        ServerSync.getInstance().addListener(listener);
    }

    @Override
    public void onPause() {
        super.onPause();
        ServerSync.getInstance().removeListener(listener);
    }

    private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run() {
            updateAll();
        }
    };

    private void updateAll() {
        // binarySearch needs the values array sorted ascending and the names array parallel to it.
        // On a miss it returns minus the insertion point minus one, and the next lines turn that
        // back into the insertion point: with values 1, 7, 30 and 10 stored days the search
        // returns -3, giving index 2, so the name for 30 is shown.
        int index = Arrays.binarySearch(getResources().getIntArray(R.array.settings_sync_days_values), Settings.getSyncDays());
        if (index < 0)
            index = -(index + 1);
        tvSyncRange.setText(getResources().getStringArray(R.array.settings_sync_days_names)[index]);

        int snoozeMins = ABDatabase.database().userConfig().alarms().getSnoozeDurationMins();
        // The stored minute count picks the plural form and is also passed as the format argument,
        // so 1 and 5 get different wording.
        buttonSnooze.setText(getResources().getQuantityString(R.plurals.sleep_snooze_button, snoozeMins, snoozeMins));
        // Only a NORMAL account shows the cloud sync block; any other account type hides it and
        // shows the offer to create an account instead.
        if (Settings.getUserAccountType() == Settings.AccountType.NORMAL) {
            offerAccountContainer.setVisibility(View.GONE);
            cloudSyncContainer.setVisibility(View.VISIBLE);
            cloudSyncPercentText.setVisibility(View.GONE);

            ServerSync ss = ServerSync.getInstance();
            boolean isNetworkAvailable = Util.isNetworkAvailable(getLatchedActivity());

            // An upload outranks a download when both run, and neither spinner shows without a
            // network; that case falls through to the last-sync text with the offline icon.
            if (isNetworkAvailable && ss.uploadInProgress()) {
                cloudSyncStatusText.setText(R.string.settings_general_cloud_status_upload);
                cloudSyncSpinnerContainer.setVisibility(View.VISIBLE);
                cloudSyncSpinnerContainerOffline.setVisibility(View.GONE);
                cloudSyncSpinnerContainerStatic.setVisibility(View.GONE);
            } else if (isNetworkAvailable && ss.downloadInProgress()) {
                cloudSyncStatusText.setText(R.string.settings_general_cloud_status_download);
                cloudSyncSpinnerContainer.setVisibility(View.VISIBLE);
                cloudSyncSpinnerContainerOffline.setVisibility(View.GONE);
                cloudSyncSpinnerContainerStatic.setVisibility(View.GONE);
            } else {
                long lastSyncTime = Settings.getLastServerSyncTime();
                // A stored time of 0 means never synced; any other value is a millisecond
                // timestamp shown as a short colloquial date.
                if (lastSyncTime == 0) {
                    cloudSyncStatusText.setText(R.string.settings_general_cloud_status_never_synced);
                } else {
                    String lastSyncDate = getColloquialDateShort(new Date(lastSyncTime));
                    cloudSyncStatusText.setText(getString(R.string.settings_general_cloud_status_last_synced, lastSyncDate));
                }
                cloudSyncSpinnerContainer.setVisibility(View.GONE);

                // Every branch leaves exactly one of the three spinner containers visible:
                // animated while syncing, offline without a network, static otherwise.
                if (isNetworkAvailable) {
                    cloudSyncSpinnerContainerOffline.setVisibility(View.GONE);
                    cloudSyncSpinnerContainerStatic.setVisibility(View.VISIBLE);
                } else {
                    cloudSyncSpinnerContainerOffline.setVisibility(View.VISIBLE);
                    cloudSyncSpinnerContainerStatic.setVisibility(View.GONE);
                }
            }
        } else {
            cloudSyncContainer.setVisibility(View.GONE);
            offerAccountContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.settings_button_sync_range) {
            int index = Arrays.binarySearch(getResources().getIntArray(R.array.settings_sync_days_values), Settings.getSyncDays());
            if (index < 0)
                index = -(index + 1);

            newDialogBuilder().setTitle(R.string.popup_title_choose_sync_range).setItems(R.array.settings_sync_days_names,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which indexes the values array that runs parallel to the
                                    // names shown in the list, and updateAll then rewrites the
                                    // range label from the new setting.
                                    if (which >= 0) {
                                        Settings.setSyncDays(getResources().getIntArray(R.array.settings_sync_days_values)[which]);
                                        updateAll();
                                    }
                                }
                            }).setNegativeButton(R.string.general_button_cancel, null).show();
        } else if (id == R.id.settings_reset_button) {
            // The order of these items fixes the switch cases below: 0 resets calibration, 1
            // resets the application, 2 resets the watch.
            String[] items = new String[]{
                    getResources().getString(R.string.popup_item_reset_calibrartion),
                    getResources().getString(R.string.popup_item_reset_application),
                    getResources().getString(R.string.popup_item_reset_watch),
            };

            newDialogBuilder().setTitle(R.string.popup_title_reset).setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            newDialogBuilder().setTitle(R.string.popup_title_confirm_reset)
                                    .setMessage(R.string.popup_message_confirm_reset_calibration).setPositiveButton(R.string.settings_reset, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The calibration reset is applied to the database at once;
                                    // with no band connected a connect-watch toast for it is
                                    // recorded in Settings instead of being shown now.
                                    ABDatabase.database().resetUserCalibration();

                                    if (!isAnyDeviceConnected())
                                        Settings.setShowToast(Settings.ConnectWatchToast.CWT_RESET_CALIBRATION);
                                }
                            }).setNegativeButton(R.string.general_button_cancel, null).show();
                            break;
                        case 1:
                            newDialogBuilder().setTitle(R.string.popup_title_confirm_reset)
                                    .setMessage(R.string.popup_message_confirm_reset_app).setPositiveButton(R.string.settings_reset, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    performApplicationReset();
                                }
                            }).setNegativeButton(R.string.general_button_cancel, null).show();
                            break;
                        case 2:
                            // The connected devices are read once, when this item is chosen; with
                            // none the user is only told to connect a watch, otherwise confirming
                            // resets just the first device in the list.
                            final List<ABWirelessDevice> devs = getConnectedDevices();
                            if (devs.size() == 0) {
                                newDialogBuilder().setTitle(R.string.popup_title_reset_watch)
                                        .setMessage(R.string.popup_message_connect_watch_to_reset)
                                        .setNegativeButton(R.string.general_ok, null).show();
                            } else {
                                newDialogBuilder().setTitle(R.string.popup_title_confirm_reset)
                                        .setMessage(R.string.popup_message_confirm_reset_watch)
                                        .setPositiveButton(R.string.settings_reset, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        devs.get(0).resetBand();
                                    }
                                }).setNegativeButton(R.string.general_button_cancel, null).show();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }).setNegativeButton(R.string.general_button_cancel, null).show();
        } else if (id == R.id.buttonEndUserLicenceAgreementLink) {
            Bundle b = new Bundle();
            b.putStringArray("urls", new String[]{getResources().getString(R.string.url_eula)});
            showScreen(new ScreenWebview(), b);
        } else if (id == R.id.settings_button_snooze) {
            int curValue = ABDatabase.database().userConfig().alarms().getSnoozeDurationMins();
            // The picker preselects the entry nearest the stored snooze length, and on a tie the
            // earlier entry wins because only a strictly smaller delta replaces it. A stored 7
            // gives deltas 6, 2, 3 and so preselects index 1, showing 5 minutes; a stored 3 ties 1
            // and 5 at 2 and keeps 1 minute.
            final int[] values = new int[]{1, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60};
            int index = 0;
            int bestDelta = Integer.MAX_VALUE;
            String[] displayValues = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                displayValues[i] = getResources().getQuantityString(R.plurals.format_minute, values[i], values[i]);
                int delta = Math.abs(values[i] - curValue);
                if (delta < bestDelta) {
                    index = i;
                    bestDelta = delta;
                }
            }

            final NumberPicker np = newNumberPicker(displayValues, index);

            newDialogBuilder().setTitle(R.string.popup_title_snooze)
                    .setView(np)
                    .setNegativeButton(R.string.general_button_cancel, null)
                    .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The picker value is used as an index into values and is
                            // bounds-checked first; the user config is read, changed and written
                            // back whole, then an upload is scheduled and the button label
                            // refreshed.
                            if (np.getValue() >= 0 && np.getValue() < values.length) {
                                ABUserConfig config = ABDatabase.database().userConfig();
                                ABSmartAlarmManifest alarms = config.alarms();
                                alarms.setSnoozeDurationMins(values[np.getValue()]);
                                config.setAlarms(alarms);
                                ABDatabase.database().setUserConfig(config);

                                ServerSync.getInstance().triggerUploadDelayed();
                                updateAll();
                            }

                        }
                    }).show();
        } else if (id == R.id.button_creat_account) {
            showScreen(new ScreenAccountChoose());
        } else if (id == R.id.view_privacy_policy) {
            Bundle b = new Bundle();
            b.putStringArray("urls", Config.getUrlsPrivacyPolicy());
            showScreen(new ScreenWebview(), b);
        } else if (id == R.id.version_text) {
            // Every seventh tap toggles whether the theme picker is always shown, reports the new
            // state in a toast and returns to the home screen. Subtracting seven keeps any taps
            // beyond seven, which with single increments is always zero.
            ++versionTapCount;
            if (versionTapCount >= 7) {
                versionTapCount -= 7;
                Settings.alwaysShowThemePicker(!Settings.alwaysShowThemePicker());
                Toast.makeText(getLatchedActivity(),
                        "Brand experience button "+(Settings.alwaysShowThemePicker() ? "ENABLED" : "DISABLED"),
                        Toast.LENGTH_SHORT).show();
                Util.popToHome(getFragmentManager());
            }
        }

    }

    private void performApplicationReset() {
        final Activity activity = getLatchedActivity();

        // The progress dialog cannot be cancelled, so the user cannot leave the screen while the
        // reset thread is still wiping data.
        final ProgressDialog dialog = new ProgressDialog(activity, R.style.DialogTheme);
        dialog.setIndeterminate(true);
        dialog.setTitle(R.string.popup_title_reset);
        dialog.setMessage(getString(R.string.popup_message_reset_in_progress));
        dialog.setCancelable(false);
        dialog.show();

        new Thread() {
            @Override
            public void run() {
                // The reset runs off the main thread because stopping sync blocks. The in-progress
                // flag is set before anything is cleared and dropped only after re-initialisation.
                ChronometerApplication.getApplication().resetInProgress(true);

                CentralListener.mute();
                ServerSync ss = ServerSync.getInstance();
                ss.disable();

                // Listener events are muted and sync is disabled and drained before the backup
                // status, database and settings are cleared, so neither can write into data while
                // it is being wiped.
                ss.stopInProgressAndWait();

                ActrackClient.clearBackupRestoreStatusLite();
                ABDatabase.database().reset();
                Settings.reset();

                // Hardware personality and the world timer are rebuilt on the freshly reset state
                // before the listener and sync are turned back on, in the reverse of the order
                // they were stopped.
                ChronometerApplication.initHardwarePersonality(activity);
                ChronometerApplication.initWorldTimer();

                CentralListener.unmute();
                ss.enable();
                ChronometerApplication.getApplication().resetInProgress(false);
                dialog.dismiss();

                // The app restarts from the splash activity and the current activity finishes, so
                // no screen is left showing values from before the reset.
                activity.startActivity(new Intent(activity, ScreenSplash.class));
                activity.finish();
            }
        }.start();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each toggle writes its new state straight to storage without calling updateAll, since
        // the toggle itself already shows the value.
        if (buttonView.getId() == R.id.settings_button_distance_units) {
            Settings.setMetricDistance(isChecked);
        } else if (buttonView.getId() == R.id.settings_button_sleep_mode) {
            ABDatabase abdb = ABDatabase.database();
            // Any nonzero threshold reads back as sleep mode on, and 0 as off; with no band
            // connected, a connect-watch toast for this change is recorded in Settings.
            if (isChecked)
                abdb.setSleepStopStepThreshold(250);
            else
                abdb.setSleepStopStepThreshold(0);

            if (!isAnyDeviceConnected())
                Settings.setShowToast(Settings.ConnectWatchToast.CWT_SLEEP_MODE_AUTO_STOP);

        } else if (buttonView.getId() == R.id.settings_bmr_button) {
            Settings.setBMREnabled(isChecked);
        } else if (buttonView.getId() == R.id.settings_home_view_cycle_button) {
            Settings.setHomeViewCycleEnabled(isChecked);
        }
    }
}
