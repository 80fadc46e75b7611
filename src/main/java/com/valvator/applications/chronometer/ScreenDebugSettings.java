/*
 * Builds a debug screen of buttons that each run one maintenance action on the app's settings,
 * local database or server account, plus two text fields that tune the progress ring timing.
 * onCreateView inflates the layout, routes each listed button to the single onClick dispatcher,
 * and fills the two fields from Settings. afterTextChanged writes the fields back on every edit.
 * onResume registers the screen for band events through CentralListener and onPause removes it, so
 * the registration lasts only while the screen is in front. Branches that open another screen set
 * a fragment and a container, and one shared block at the end of onClick swaps it in with a
 * back-stack entry.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.JsonWriter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABUserConfig;
import com.telnonex.activeband.ABWirelessDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Locale;

/**
 * One instance acts as click listener, text watcher and band event listener, so each view it
 * inflates reports back to this object.
 */
public class ScreenDebugSettings extends ScreenBase implements ABBandEventListener, View.OnClickListener, TextWatcher {
    private View root;
    private EditText editTextDelay;
    private EditText editTextDuration;
    private ABWirelessDevice device;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        root = inflater.inflate(R.layout.screen_debug_settings, container, false);

        root.findViewById(R.id.button_settings_add_new_watch).setOnClickListener(this);
        root.findViewById(R.id.button_clear_wizard).setOnClickListener(this);
        root.findViewById(R.id.button_reset_db).setOnClickListener(this);
        root.findViewById(R.id.button_dump_db).setOnClickListener(this);
        root.findViewById(R.id.button_dump_export_db).setOnClickListener(this);
        root.findViewById(R.id.button_upload_export).setOnClickListener(this);
        root.findViewById(R.id.button_download_import).setOnClickListener(this);
        root.findViewById(R.id.button_reset_export).setOnClickListener(this);
        root.findViewById(R.id.button_bug_me_not).setOnClickListener(this);
        root.findViewById(R.id.trigger_review).setOnClickListener(this);
        root.findViewById(R.id.button_make_toast).setOnClickListener(this);
        root.findViewById(R.id.button_worldtimer).setOnClickListener(this);
        root.findViewById(R.id.button_gen_tzids).setOnClickListener(this);
        root.findViewById(R.id.button_easel_leftovers).setOnClickListener(this);
        root.findViewById(R.id.button_theme_picker).setOnClickListener(this);

        // Shows the display name of the default locale, such as "English (United States)", so the
        // active language can be checked on the device.
        TextView tv = (TextView)root.findViewById(R.id.language_info);
        tv.setText(Locale.getDefault().getDisplayName());

        editTextDelay = (EditText) root.findViewById(R.id.edit_ring_delay);
        // Each field is filled before its watcher is attached, so setting the initial text does
        // not fire afterTextChanged and write the same values back to Settings.
        editTextDelay.setText(Integer.toString(Settings.progressRingDelay()));
        editTextDelay.addTextChangedListener(this);

        editTextDuration = (EditText) root.findViewById(R.id.edit_ring_duration);
        editTextDuration.setText(Integer.toString(Settings.progressRingDuration()));
        editTextDuration.addTextChangedListener(this);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here rather than in onCreateView pairs with the removal in onPause, so no
        // band events arrive while the screen is paused.
        CentralListener.addBandEventListener(this);
        setTitle(getString(R.string.settings_temp));

        updateAll();
    }

    @Override
    public void onPause() {
        super.onPause();

        CentralListener.removeBandEventListener(this);
    }

    private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run() {
            updateAll();
        }
    };

    private void updateAll()
    {

    }

    public void onClick(View view) {

        // fragment stays null for actions that run in place; only the branches that assign it lead
        // to the transaction at the end. The middle pane is the default target, and the pairing
        // branch overrides it.
        Fragment fragment = null;
        int containerId = R.id.fragment_middle;
        if (view.getId() == R.id.button_settings_add_new_watch) {
            fragment = new ScreenPairing();
            containerId = R.id.fragment_root;
        } else if (view.getId() == R.id.button_clear_wizard) {
            Settings.debug_clearWizardDone();

            // when you clear the wizard you need to make sure that you're logged out
            Settings.AccountType accountType = Settings.getUserAccountType();
            // Only an account with a type other than NONE gets a server logout; with NONE there is
            // no session to end, so only the toast is shown.
            if (accountType != Settings.AccountType.NONE) {

                Toast.makeText(getLatchedActivity(), "Forcing log out to fully clear wizard...", Toast.LENGTH_SHORT).show();
                new MXServiceTask(this, MXServiceTask.Op.LOGOUT) {

                    public void onSuccess() {
                        // Stored credentials and the account type are cleared only inside
                        // onSuccess, so if the logout task does not succeed they stay as they
                        // were.
                        Settings.setUserEmail("");
                        Settings.setUserPassword("");
                        Settings.setUserAccountType(Settings.AccountType.NONE);

                        Toast.makeText(getLatchedActivity(), "Wizard cleared!  Account logged out!", Toast.LENGTH_SHORT).show();
                    }
                }.execute();
            }
            else {
                Toast.makeText(getLatchedActivity(), "Account logged out!", Toast.LENGTH_SHORT).show();
            }
        } else if (view.getId() == R.id.button_reset_db) {
            showResetDialog();
        } else if (view.getId() == R.id.button_dump_db) {
            // Copies the raw database file from the app's private database directory to a fixed
            // folder on external storage. mkdirs creates the folder on first use, and any
            // IOException from the copy is logged and shown in a long toast.
            File source = getLatchedActivity().getDatabasePath("database.db");
            File dest = new File("/sdcard/FPRecords/"+ "database.db");

            try {
                dest.getParentFile().mkdirs();
                Utils.copyFile(source, dest);
                Toast.makeText(getLatchedActivity(), "Database copied to "+dest, Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Log.d("BKC DEBUG", "copyFile threw exception", e);
                Toast.makeText(getLatchedActivity(), "Database copy to "+dest+" failed: "+e, Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.button_dump_export_db) {
            // The JSON export goes to the app-specific external files directory, not to the fixed
            // folder used by the raw copy.
            File dest = new File(getLatchedActivity().getExternalFilesDir(null), "android_export.json");
            Log.d("BKC DEBUG", "Trying to dump to " + dest);

            try {
                // The inner finally closes the writer even when writeExport throws. The outer
                // catch turns any exception, including failure to open the file, into a long
                // toast.
                android.util.JsonWriter dumpOut = new android.util.JsonWriter(new OutputStreamWriter(new FileOutputStream(dest), "UTF-8"));
                Log.d("ScreenDebugSettings", "dest=" + dest);
                try {
                    ABDatabase.database().getDataExport().writeExport(dumpOut, 500);
                    // Flushing before the toast means success is reported only after the buffered
                    // JSON has been pushed to the file stream.
                    dumpOut.flush();
                    Toast.makeText(getLatchedActivity(), "Database JSON export to " + dest, Toast.LENGTH_SHORT).show();
                } finally {
                    dumpOut.close();
                }
            } catch (Exception e) {
                Log.d("BKC DEBUG", "", e);
                Toast.makeText(getLatchedActivity(), "Database JSON export to "+dest+" failed: "+e, Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.button_upload_export) {
            // Starts the upload through ServerSync, then fetches the email preferences URL on a
            // separate thread only to log it, which keeps that client call off the UI thread.
            ServerSync.getInstance().triggerUpload();

            new Thread() {
                public void run() {
                    try {
                        URL emailPrefsUrl = MXServiceTask.getActrackClient(
                            getLatchedActivity(),
                            Settings.getUserEmail(),
                            Settings.getUserPassword(),
                            Settings.getUserNameFirst(),
                            Settings.getUserNameLast()
                        ).fetchEmailPrefsURL();
                        Log.d("BKC DEBUG", "emailPrefsUrl=" + emailPrefsUrl);
                    } catch (Exception e) {
                        Log.wtf("BKC DEBUG", "", e);
                    }
                }
            }.start();
        } else if (view.getId() == R.id.button_reset_export) {
            try {
                // Unlike the upload branch, this client call runs on the UI thread; any exception
                // is logged and shown in a long toast.
                MXServiceTask.getActrackClient(
                    getLatchedActivity(),
                    Settings.getUserEmail(),
                    Settings.getUserPassword(),
                    Settings.getUserNameFirst(),
                    Settings.getUserNameLast()
                ).resetBackupState();
            } catch (Exception e) {
                Log.wtf("BKC DEBUG", "", e);
                e.printStackTrace();
                Toast.makeText(getLatchedActivity(), "Reset backup state failed: "+e, Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.button_download_import) {
            ServerSync.getInstance().triggerDownload();
        } else if (view.getId() == R.id.button_bug_me_not) {
        } else if (view.getId() == R.id.trigger_review) {

            Settings.forceTriggerReview();
            Toast.makeText(getLatchedActivity(), "Review will be requested next clean launch", Toast.LENGTH_SHORT).show();

        }else if (view.getId() == R.id.button_make_toast) {

            Context context = getLatchedActivity();
            // Returns when no activity is attached, since both the inflater and the Toast need a
            // context.
            if (context == null) return;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.toast_sample, null);

            // A Toast built with its constructor has no view of its own, so setView must be called
            // before show.
            Toast toast = new Toast(context);
            toast.setView(layout);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.show();

        } else if (view.getId() == R.id.button_worldtimer) {

            // Reads the current user config, changes only the world time zone fields and writes it
            // back. The ABResult from setUserConfig is shown in the toast rather than checked.
            ABDatabase abdb = ABDatabase.database();
            ABUserConfig user = abdb.userConfig();
            user.setWorldTimezonePriorityList(new String[]{"Pacific/Honolulu"});
            user.setWorldTimezoneSupport(true);
            ABDefs.ABResult result = abdb.setUserConfig(user);
            Toast.makeText(getLatchedActivity(), "Set WorldTimeZone to Honolulu got "+result, Toast.LENGTH_SHORT).show();
        } else if (view.getId() == R.id.button_gen_tzids) {
            Toast.makeText(getLatchedActivity(), "Dumping time zone churn, check your logs", Toast.LENGTH_SHORT).show();
            // The work runs on a background thread and reports only through the log, so the toast
            // appears before it starts.
            new Thread() {
                @Override
                public void run() {
                    TimeZoneUtils.generateAndDumpFilteredZones();
                }
            }.start();
        } else if (view.getId() == R.id.button_easel_leftovers) {
            // Starts a separate Activity instead of a fragment, so fragment stays null and the
            // shared transaction block is skipped. With no attached activity nothing is started.
            Activity activity = getLatchedActivity();
            if (activity != null) {
                Intent intent = new Intent(activity, ScreenEaselLeftovers.class);
                startActivity(intent);
            }
        } else if (view.getId() == R.id.button_theme_picker) {
            fragment = new ScreenThemePicker();
            Bundle bundle = new Bundle();
            // The flag is passed as a fragment argument for ScreenThemePicker to read. The picker
            // opens in the default middle container.
            bundle.putBoolean("USE_DEBUG_LAYOUT", true);
            fragment.setArguments(bundle);
        }

        // Shared by the pairing and theme picker branches. replace puts the new screen in
        // containerId, and Util.hideHiddenFragments is handed the same open transaction, so its
        // changes commit together with the replace. addToBackStack(null) lets Back return to this
        // screen.
        if (fragment != null) {
            FragmentManager mgr = getFragmentManager();
            FragmentTransaction ft = mgr.beginTransaction();
            ft.replace(containerId, fragment);
            Util.hideHiddenFragments(mgr, ft, containerId);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * Asks for confirmation before resetting the ABDatabase. No only dismisses the dialog. Yes
     * calls reset and throws an Error on any result other than OK, and nothing here catches that
     * Error.
     */
    private void showResetDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getLatchedActivity());

        alert.setTitle(getString(R.string.popup_title_reset));
        alert.setMessage(getString(R.string.settings_reset_popup_text));

        alert.setPositiveButton(getString(R.string.general_button_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ABDatabase abdb = ABDatabase.database();
                ABDefs.ABResult result = abdb.reset();
                if (result != ABDefs.ABResult.OK) {
                    throw new Error("Got bad return code "+result);
                }
            }
        });

        alert.setNegativeButton(getString(R.string.general_button_no), null);

        alert.show();
    }

    @Override
    public void bandEvent(ABBandEvent event) {
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {
        // no-op
    }

    @Override
    public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
        // no-op
    }

    /**
     * Fires after edits to either field, so it re-reads both fields instead of using the editable
     * argument. Each value is parsed in its own try, so a bad entry in one field does not block
     * the other. For example, delay "250" with an empty duration stores 250 and leaves the
     * duration unchanged.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        try {
            int delay = Integer.parseInt(editTextDelay.getText().toString());
            // Only positive values are stored: "0" or "-5" parse but change nothing, and empty or
            // non-numeric text throws NumberFormatException, which is ignored. In every such case
            // Settings keeps the last accepted value.
            if (delay > 0) {
                Settings.progressRingDelay(delay);
            }
        } catch (NumberFormatException e) {
            // ignore
        }
        try {
            int dur = Integer.parseInt(editTextDuration.getText().toString());
            if (dur > 0) {
                Settings.progressRingDuration(dur);
            }
        } catch (NumberFormatException e) {
            // ignore
        }
    }

}
