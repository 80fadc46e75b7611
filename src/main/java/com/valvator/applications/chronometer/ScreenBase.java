package com.valvator.applications.chronometer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABWirelessDevice;
import com.telnonex.activeband.ABWirelessDeviceFinder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * General fragment screen. Some important stuff happens in here.
 */
public abstract class ScreenBase extends Fragment {

    protected static final int REQUEST_ENABLE_BT = 12345;
    /**
     * Set when the enable-Bluetooth request is cancelled, so the very next checkForBluetoothOff
     * call skips one prompt instead of re-asking at once; it is cleared on that call.
     */
    private boolean skipNextBluetoothDialog;

    /**
     * Shared by every screen: whichever one last ran onResume. It is never cleared on pause, so it
     * may point at a screen that is no longer showing.
     */
    private static ScreenBase currentScreen = null;

    private ArrayList<View> titles;

    private TextView generalText;
    private View backButton;

    /**
     * Keeps the last non-null activity so calls made while detached, between getActivity()
     * returning null and a new attach, still have an activity to use. It stays null until one has
     * been seen.
     */
    private FragmentActivity latchedActivity;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getLatchedActivity();
        this.backButton = activity.findViewById(R.id.back_button);
        generalText = (TextView) activity.findViewById(R.id.top_bar_title_text_generic);
    }

    public FragmentActivity getLatchedActivity() {
        // update the activity whenever one is available
        FragmentActivity current = getActivity();
        // Only overwrite when an activity is present; a null here keeps the previously latched
        // one.
        if (current != null) {// maybe we're in the middle of a config change??
            latchedActivity = current;
        }
        return latchedActivity;
    }

    protected void setTitle(CharSequence text) {
        // generalText is only set in onActivityCreated, so calling this earlier throws a
        // NullPointerException.
        generalText.setText(text);
    }

    protected void setBackButtonVisible(boolean visible) {
        if (backButton != null) {
            backButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected boolean checkForBluetoothSupport() {
        boolean deviceSupports = ABWirelessDeviceFinder.getWirelessDeviceFinder().deviceSupportsBle();
        if (deviceSupports == false) {
            AlertDialog.Builder dialog = newDialogBuilder();
            dialog.setTitle(R.string.general_popup_no_ble_support_title);
            dialog.setMessage(R.string.general_popup_no_ble_support_text);
            dialog.setPositiveButton(R.string.general_ok, null);
            // Closing the no-BLE dialog in any way finishes the host activity, since the app
            // cannot work without BLE.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Activity activity = getLatchedActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            });
            dialog.show();
        }
        // Returns at once, before the dialog is dismissed; callers should stop their setup when
        // this is false.
        return deviceSupports;
    }

    /**
     * Check if bluetooth is off; if so, prompt user to turn on
     */
    protected void checkForBluetoothOff() {
        if (this.skipNextBluetoothDialog) {
            skipNextBluetoothDialog = false;
        } else if (bluetoothEnabled() == false) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only a cancelled enable-Bluetooth request is recorded; other results and other request
    	// codes are ignored and do not call super.
    	if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            skipNextBluetoothDialog = true;
    	}
    }

    /**
     * Use this if you want to create a dialog in a screen.
     * This will automatically use the themed dialog builder.
     *
     * @return theme aware dialog builder
     */
    public final AlertDialog.Builder newDialogBuilder() {
        return new AlertDialog.Builder(getLatchedActivity(), R.style.DialogTheme);
    }

    public final AlertDialog createPleaseWaitDialog(int titleId, int messageID) {
        AlertDialog dialog = newDialogBuilder()
            .setTitle(titleId)
            .setView(View.inflate(getLatchedActivity(), R.layout.popup_spinner, null))
            .setMessage(messageID)
            .create();
        return dialog;
    }

    /**
     * Use this to give easy access to the application context
     * @return ChronometerApplication instance
     */
    public ChronometerApplication getApp() {
        return ChronometerApplication.getApplication();
    }

    /**
     * Use this to get a normal NumberPicker but with text looking similar to the normal text in this theme.
     * @param displayValues See SDK instructions.
     * @param currentValue See SDK instructions.
     * @return A NumberPicker.
     */
    public NumberPicker newNumberPicker(int[] displayValues, int currentValue) {
        // Picks the entry closest to currentValue. Ties keep the earlier index because the test is
        // strict. An empty array leaves index 0 with no valid entry.
        int bestDiff = Integer.MAX_VALUE; int bestIndex = 0;
        String[] v = new String[displayValues.length];

        for (int i = 0; i < v.length; i++) {
            v[i] = String.valueOf(displayValues[i]);

            // Math.abs of a difference that overflows int can come out negative and win; e.g.
            // values near Integer.MIN_VALUE against a positive current value.
            int diff = Math.abs(displayValues[i] - currentValue);
            if (diff < bestDiff) {
                bestDiff = diff;
                bestIndex = i;
            }
        }

        return newNumberPicker(v, bestIndex);
    }

    /**
     * @see ScreenBase#newNumberPicker(int[] displayValues, int currentValue)
     */
    public NumberPicker newNumberPicker(String[] displayValues, int currentValue) {
        NumberPicker np = new NumberPicker(getLatchedActivity());
        // Blocks the soft keyboard and text editing inside the picker, so only scrolling changes
        // the value.
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Set the range before setDisplayedValues: NumberPicker requires the displayed array to be
        // at least as long as max - min + 1.
        np.setMaxValue(displayValues.length - 1);
        np.setMinValue(0);
        // currentValue is an index into displayValues, not a displayed value; NumberPicker clamps
        // it into 0..length-1.
        np.setValue(currentValue);
        np.setDisplayedValues(displayValues);
        np.setWrapSelectorWheel(false);
        return np;
    }

    /**
     * @see ScreenBase#newNumberPicker(int[] displayValues, int currentValue)
     */
    public NumberPicker newNumberPicker(int stringArrayResId, int currentValue) {
        return newNumberPicker(getResources().getStringArray(stringArrayResId), currentValue);
    }

    /**
     * Replace this screen with another screen without adding this screen to the backstack.
     * @param screen The screen to show.
     */
    public void swapScreen(ScreenBase screen) {
        FragmentManager fm = getLatchedActivity().getSupportFragmentManager();
        // Pops the current entry first, so after the push below this screen has no back-stack
        // entry of its own and Back skips it. The pop is asynchronous but runs ahead of the commit
        // below.
        fm.popBackStack();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragment_middle, screen);
        Util.hideHiddenFragments(fm, ft, R.id.fragment_middle);
        // Still added to the back stack, so this new screen replaces the popped entry at the same
        // depth.
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Add screen to the stack.
     * @param screen The screen to show.
     * @param bundle The bundle to use for creation of the fragment. I won't call setArguments(bundle) if bundle is null.
     */
    public void showScreen(ScreenBase screen, Bundle bundle) {
        showScreen(screen, bundle, null);
    }

    /**
     * Add screen to the stack. Will not call setArguments if bundle is null.
     * @param screen The screen to show.
     * @param bundle The bundle to use for creation of the fragment.
     * @param backStackName The name to use for this fragment in the backstack.
     */
    public void showScreen(ScreenBase screen, Bundle bundle, String backStackName) {
        if (bundle != null)
            screen.setArguments(bundle);

        FragmentManager fm = getLatchedActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragment_middle, screen);
        Util.hideHiddenFragments(fm, ft, R.id.fragment_middle);
        ft.addToBackStack(backStackName);
        ft.commit();
    }

    /**
     * @see ScreenBase#showScreen(ScreenBase screen, Bundle bundle)
     */
    public void showScreen(ScreenBase screen) {
        showScreen(screen, null, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Order matters: the static current-screen pointer is updated before sync listeners fire,
        // so callbacks see this screen as current.
        currentScreen = this;
        ServerSync.getInstance().addListener(syncListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the addListener in onResume so that only resumed screens receive onNewData.
        ServerSync.getInstance().removeListener(syncListener);
        Activity activity = getLatchedActivity();
        // The keyboard is hidden only when the host is Main; other hosts are left as they are.
        if (activity != null && activity instanceof Main) {
            ((Main) activity).hideKeyboard();
        }
    }

    public static ScreenBase getCurrentScreen() {
        return currentScreen;
    }

    // Bluetooth stuff

    /**
     * @return true if bluetooth is turned on, otherwise false
     */
    @SuppressWarnings("deprecation")
	public boolean bluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = null;
        // At API 17 or lower the static default adapter is used; newer levels use
        // BluetoothManager, which needs an activity. With no activity the result is false.
        if (android.os.Build.VERSION.SDK_INT <= 17) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } else {
            Activity activity = getLatchedActivity();
            if (activity != null) {
                final BluetoothManager bluetoothManager =
                        (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
        }
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Empty hook for subclasses to override.
     */
    public void onBluetoothStatusChanged() {

    }

    // End Bluetooth stuff

    // Last sync time stuff

    /**
     * Set the passed TextView to display information about the last successful api sync.
     * Also sets a postDelayed to itself to keep refreshing and adds an OnAttachStateChangeListener to the tv
     * to stop this (so no need for onResume, onPause, onStop, etc for a normal screen).
     *
     * @param tv The TextView to update.
     */
    public void setLastSyncTimeColloquial(final TextView tv) {
        // With no activity ever latched, getResources below would fail, so nothing is scheduled.
        if (getLatchedActivity() == null) {
            return; // we are probably in a static context
        }

        // A one-element array lets the anonymous listener flip a flag that the Runnable reads;
        // both run on the UI thread.
        final boolean[] attached = {true}; // final using an array here but that's okay as we don't need to care about concurrency
        final String txt = getLastSyncTimeColloquial();
        long refreshInterval = 60 * 1000; // every minute
        // An empty string means no sync time is known; poll every 5 s until one appears, then
        // every 60 s.
        if (txt.length() == 0) {
            refreshInterval = 5 * 1000; // if unknown then probably the user just finished a sync so update 5 seconds from now
        }

        tv.setText(txt);
        tv.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (attached[0]) {
                    // Each run re-enters this method, which adds another attach listener each
                    // time; listeners build up on the view for as long as it stays attached.
                    setLastSyncTimeColloquial(tv);
                }
            }
        }, refreshInterval);

        // Once the view detaches the flag stops the chain of repeated postDelayed refreshes.
        tv.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
            }
            @Override public void onViewDetachedFromWindow(View v) {
                attached[0] = false;
            }
        });
    }

    /**
     * Simple helper method to return the last successful sync time.
     * It fetches the time from the application's database if it is available.
     *
     * @return The time in seconds since epoch.
     */
    public long getLastSyncTime() {
        // Returns 0 when the app is not initialised or no sync time is later than 0; callers treat
        // 0 as unknown.
        long syncTime = 0;

        if (ChronometerApplication.getApplication().initted() == false) {
            return syncTime;
        }

        ABDatabase abdb = ABDatabase.database();
        long lastSuccessful = abdb.lastSuccessfulSyncTime();
        if (syncTime < lastSuccessful)
            syncTime = lastSuccessful;

        return syncTime;
    }

    @SuppressLint("SimpleDateFormat")
    private String getLastSyncTimeColloquial() {
        // Database time is in seconds; multiply by 1000 for Date. Zero stays zero and means
        // unknown, giving an empty string.
        long lastSyncTime = getLastSyncTime()*1000; // ms
        String colloquial;
        if (lastSyncTime == 0) {
            colloquial = "";
        } else {
            java.util.Calendar cal = java.util.Calendar.getInstance();
            java.util.Date timeStamp = new java.util.Date(lastSyncTime);
            // cal is moved back step by step, and each branch checks against the new point:
            // now-2min, now-10min, then +10 for now, then yesterday, then 6 days back.
            cal.add(java.util.Calendar.MINUTE, -2);
            if (timeStamp.compareTo(cal.getTime()) > 0) {
                // under 2 mins ago
                colloquial = getResources().getString(R.string.last_sync_just_now);
            } else {
                // 10 mins ago
                cal.add(java.util.Calendar.MINUTE, -8);
                if (timeStamp.compareTo(cal.getTime()) > 0) {
                    long timeStampNow = System.currentTimeMillis();
                    // Whole minutes since sync, rounded down; a sync 7 min 50 s ago shows 7.
                    int minutes = (int) ((timeStampNow - lastSyncTime)/(60*1000));
                    colloquial = getResources().getString(R.string.last_sync_n_mins_ago, minutes);
                } else {
                    // today
                    cal.add(java.util.Calendar.MINUTE, 10);
                    if (Utils.isSameDay(cal.getTime(), timeStamp)) {
                        SimpleDateFormat sdf = Util.getBestTimeFormat(getLatchedActivity());
                        colloquial = getResources().getString(R.string.last_sync_at, sdf.format(timeStamp));
                    } else {
                        // yesterday
                        cal.add(java.util.Calendar.DAY_OF_YEAR, -1);
                        if (Utils.isSameDay(cal.getTime(), timeStamp)) {
                            SimpleDateFormat sdf = Util.getBestTimeFormat(getLatchedActivity());
                            colloquial = getResources().getString(R.string.last_sync_yester_at, sdf.format(timeStamp));
                        } else {
                            // last 7 days
                            cal.add(java.util.Calendar.DAY_OF_YEAR, -5);
                            if (timeStamp.compareTo(cal.getTime()) > 0) {
                                // Uses the default locale for the day name, not getLocale().
                                SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
                                colloquial = getResources().getString(R.string.last_sync_on, sdf.format(timeStamp));
                            } else {
                                // over a week ago
                                SimpleDateFormat sdf = new SimpleDateFormat("MMMM d");
                                colloquial = getResources().getString(R.string.last_sync_on, sdf.format(timeStamp));
                            }
                        }
                    }
                }
            }
        }
        return colloquial;
    }

    // End Last sync time stuff

    // Colloquial date stuff

    public String getColloquialDateShort(Date date) {
        return getColloquialDate(date, 0, 0, true);
    }

    /**
     * Returns a converted date, given as a timestamp,
     * into a more appropriate string preceded by extra information for multiple activities.
     *
     * @param date The date to convert.
     * @param numRecordings Total number of recordings.
     * @param currentRecording Current recording.
     * @return String representation of date plus some extra contextual information.
     */
    public String getColloquialDate(Date date, int numRecordings, int currentRecording) {
        return getColloquialDate(date, numRecordings, currentRecording, false);
    }

    @SuppressLint("SimpleDateFormat")
    private String getColloquialDate(Date date, int numRecordings, int currentRecording, boolean shorter) {
        String extra;
        if (numRecordings > 1) {
            extra = getString(R.string.graph_date_n_of_n, currentRecording, numRecordings);
        } else {
            extra = "";
        }

        String dateStr;
        if (Utils.isSameDay(date, new Date())) {
            dateStr = getString(R.string.general_today);
        } else if (Utils.isSameDay(date, new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24))) {
            dateStr = getString(R.string.general_yesterday);
        } else {
            // Is the date in the same year as this one or should we include the year in the string?
            Calendar cal = Calendar.getInstance();
            int thisYear = cal.get(Calendar.YEAR);

            cal.setTime(date);
            int thatYear = cal.get(Calendar.YEAR);
            if (thatYear == thisYear) {
                SimpleDateFormat sdf = new SimpleDateFormat(
                        DateFormat.getBestDateTimePattern(getLocale(), shorter? "EEEMMMd" : "EEEEMMMd"));
                dateStr = sdf.format(date);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat(
                        DateFormat.getBestDateTimePattern(getLocale(), shorter? "MMMdyyyy" : "EEEMMMdyyyy"));
                dateStr = sdf.format(date);
            }
        }
        // trim removes the trailing space when extra is empty.
        return (dateStr + " " + extra).trim();
    }

    // Colloquial date stuff ends

    // Devices

    public boolean isAnyDeviceConnected() {
        // Only wireless devices can report connected; other device types are skipped.
        ABDevice[] devices = ABDatabase.database().deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
        for (ABDevice d : devices) {
            if (d instanceof ABWirelessDevice)
                if (((ABWirelessDevice) d).connected())
                    return true;
        }
        return false;
    }

    public List<ABWirelessDevice> getConnectedDevices() {
        ABDevice[] devices = ABDatabase.database().deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
        ArrayList<ABWirelessDevice> devs = new ArrayList<>(devices.length);
        for (ABDevice d : devices) {
            if (d instanceof ABWirelessDevice)
                if (((ABWirelessDevice) d).connected())
                    devs.add((ABWirelessDevice) d);
        }
        return devs;
    }

    // Devices end

    /**
     * Helper method to return current locale from resources.
     * @return The users' locale.
     */
    public final Locale getLocale() {
        return getResources().getConfiguration().locale;
    }

    private ServerSync.Listener syncListener = new ServerSync.Listener() {
        @Override
        public void onNewData() {
            ScreenBase.this.onNewData();
        }
    };

    protected void onNewData() {}

    protected boolean shouldGoBack() {
        return true;
    }

    public void finish() {
        // Pops asynchronously; the screen is still present until the transaction runs.
        getFragmentManager().popBackStack();
    }

    public <T extends ScreenBase> void finishToScreen(Class<T> screen) {
        FragmentManager fm = getFragmentManager();
        Fragment f = fm.findFragmentById(R.id.fragment_middle);
        // Pops back stack entries until the fragment in the middle container is exactly the given
        // class (subclasses do not match) or the stack is empty. If the stack runs out, the target
        // is not reached.
        while (f != null && !f.getClass().equals(screen)) {
            // Each pop runs immediately, so findFragmentById below sees the new top fragment.
            if (fm.popBackStackImmediate())
                fm.beginTransaction().commit();
            else
                return;

            f = fm.findFragmentById(R.id.fragment_middle);
        }
    }

    /**
     * Force log user out of account
     */
    public final void forceLogOut() {
        MXServiceTask task = new MXServiceTask(ScreenBase.this, MXServiceTask.Op.LOGOUT) {
            @Override
            public void onSuccess() {
                Settings.setUserAccountType(Settings.AccountType.NONE);

                ScreenBase.this.newDialogBuilder()
                    .setTitle(ScreenBase.this.getString(R.string.account_auth_failed_popup_title))
                    .setMessage(ScreenBase.this.getString(R.string.account_auth_failed_popup_message))
                    .setNegativeButton(ScreenBase.this.getString(R.string.ota_update_available_button_not_now), null)
                    .setPositiveButton(ScreenBase.this.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The screen is found when the button is pressed, not when the dialog
                            // was built, so the account screen is pushed from whichever screen is
                            // current then. A null current screen throws here.
                            if (ScreenBase.getCurrentScreen().getClass() != ScreenAccountChoose.class) {
                                ScreenBase.getCurrentScreen().showScreen(new ScreenAccountChoose());
                            }
                        }
                    })
                    .show();
                // Runs right after the dialog is shown, without waiting for the user's choice.
                ScreenBase.this.onForceLogout();
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void onForceLogout() { }

    private void updatePWFields(boolean showPassword, EditText[] pwFields) {
        // change the inputType of all the pw fields correctly
        int inputType;
        // Both modes combine TYPE_CLASS_TEXT with the matching password variation.
        if (showPassword)
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        else
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

        for (EditText et : pwFields) {
            et.setInputType(inputType);
        }
    }

    /**
     * Account pages. This will set up the functionality for the show password checkbox if it exists in root.
     * @param root The root view.
     * @param pwFields The password edit text fields.
     */
    protected void setupShowPasswordCheckbox(View root, final EditText... pwFields) {
        CompoundButton showCheckbox = (CompoundButton) root.findViewById(R.id.cbShowPW);
        boolean initial = false;
        if (showCheckbox != null) {
            initial = showCheckbox.isChecked();
            showCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updatePWFields(isChecked, pwFields);
                }
            });
        }
        // Applied even when the checkbox is absent, so the fields always start in the
        // hidden-password mode in that case.
        updatePWFields(initial, pwFields);
    }
}
