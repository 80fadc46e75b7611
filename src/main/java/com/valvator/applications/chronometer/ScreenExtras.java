/*
 * Builds and handles the Extras menu: a list of entries, each a string resource paired with a
 * themed icon, shown through ExtrasAdapter with alternating row backgrounds. onCreateView
 * assembles the entries in display order. A notification entry is added only when the first device
 * in the priority-sorted list has hardware version 30. Taps go to onItemClick, which matches on
 * the entry's string id. Most choices build a fragment that replaces the middle container and goes
 * on the back stack. The messenger, settings and share entries instead open an activity, call
 * showScreen or show a dialog. The screen registers for band events while resumed and, on detach,
 * clears the Extras button in the bottom fragment.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABWirelessDevice;
import com.telnonex.activeband.ABWorkoutRecording;

import java.util.ArrayList;

public class ScreenExtras extends ScreenBase implements ABBandEventListener, View.OnClickListener, AdapterView.OnItemClickListener {
    private final static String logTag = "ScreenExtras";

    private View root;
    private ExtrasAdapter adapter;
    /**
     * Background resources for even and odd rows, read once in onCreateView and used by
     * ExtrasAdapter.getView; 0 if the theme does not define the attribute.
     */
    int colorResourceIdEven;
    int colorResourceIdOdd;
    private ListView list;

    private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run() {
            updateAll();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.screen_settings, container, false);
        // Index 0 of the resolved array is the dark button attribute (even rows) and index 1 the
        // light one (odd rows), so the order in this int array decides which rows get which
        // colour.
        TypedArray colors = getLatchedActivity().obtainStyledAttributes(new int[] { R.attr.settings_list_button_dark, R.attr.settings_list_button_light });
        colorResourceIdEven = colors.getResourceId(0, 0/*default*/);
        colorResourceIdOdd  = colors.getResourceId(1, 0/*default*/);
        colors.recycle();

        list = (ListView)root.findViewById(R.id.list);

        ArrayList<ExtrasEntry> items = new ArrayList<ExtrasEntry>();
        // Settings is always the first row, at position 0, so it always gets the even background
        // and is the only row that can show the red update dot.
        items.add(new ExtrasEntry(R.string.settings_title, R.attr.icon_extras_settings));


                // devices[0] is only read inside the loop, so an empty device list adds no entry
                // and never indexes the array.
                ABDatabase abdb = ABDatabase.database();
                ABDevice[] devices = abdb.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
                for (ABDevice dev : devices) {
                    // A device counts as primary when its serial matches the first entry of the
                    // priority-sorted list, so with one qualifying device at most one notification
                    // row is added.
                    boolean isPrimary = (devices[0].serialNumber().equals(dev.serialNumber()));
                    Log.e("do", "test_device: " + dev.serialNumber() + " priority: " + isPrimary + " HW: " + dev.hardwareVersion());

                    // if the device supports notifications (hardwareVersion = 30) and is the default (priority) band
                    if (dev.hardwareVersion() == 30 && isPrimary) {
                        items.add(new ExtrasEntry(R.string.settings_notification, R.attr.settings_icon_notification));

                    }

                }


        items.add(new ExtrasEntry(R.string.settings_messenger, R.attr.settings_icon_messenger));
       items.add(new ExtrasEntry(R.string.settings_promote, R.attr.settings_icon_promote));
        items.add(new ExtrasEntry(R.string.settings_alarms, R.attr.settings_icon_smart_sleep_alarm));
        items.add(new ExtrasEntry(R.string.settings_alerts, R.attr.settings_icon_active_alert));
        items.add(new ExtrasEntry(R.string.titlebar_world_timer, R.attr.settings_icon_worldtimer));
        items.add(new ExtrasEntry(R.string.watchmode_sleep_mode, R.attr.icon_extras_sleep_mode));
        items.add(new ExtrasEntry(R.string.watchmode_powernap, R.attr.icon_extras_powernap));
        items.add(new ExtrasEntry(R.string.watchmode_timed_activity, R.attr.icon_extras_timed_activity));
        items.add(new ExtrasEntry(R.string.general_button_share, R.attr.icon_extras_share));

        // The icon attributes are resolved in one batch in list order, so index i of the
        // TypedArray is the icon for items.get(i); adding or reordering entries keeps this
        // pairing.
        int[] icon = new int[items.size()];
        for (int i = 0; i < icon.length; i++) {
            icon[i] = items.get(i).iconId;
        }
        TypedArray icons = getLatchedActivity().obtainStyledAttributes(icon);
        for (int i = 0; i < icons.length(); i++) {
            items.get(i).drawable = icons.getDrawable(i);
        }
        icons.recycle();
        // The adapter is backed by this list, and onItemClick reads entries back from the adapter
        // by position.
        adapter = new ExtrasAdapter(getLatchedActivity(), items);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so band events only reach this screen while it
        // is in the foreground.
        CentralListener.addBandEventListener(this);
        setTitle(getString(R.string.watchmode_title));
        updateAll();
        // The host activity is cast to Main here, so this screen must be hosted by Main whenever
        // this setting is on.
        if (Settings.shouldShowCWT()) {
            ((Main)getLatchedActivity()).showNeedsSyncToast();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CentralListener.removeBandEventListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // On detach the bottom bar's Extras button is reset, but only if the bottom container
        // currently holds a FragmentBottom.
        forceExtrasButtonToUnchecked();
    }

    private void forceExtrasButtonToUnchecked() {
        Fragment f = getFragmentManager().findFragmentById(R.id.fragment_bottom);
        if (f instanceof FragmentBottom) {
            FragmentBottom fragmentBottom = (FragmentBottom)f;
            fragmentBottom.forceExtrasButtonToUnchecked();
        }
    }

    private void updateAll() {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
    }

    /**
     * One menu row: stringId is both the label and the key onItemClick matches on, iconId is a
     * theme attribute, and drawable is filled in by onCreateView after the attributes are
     * resolved.
     */
    public class ExtrasEntry {
        public int stringId;
        public int iconId;
        public Drawable drawable;

        public ExtrasEntry(int stringId, int iconId) {
            this.stringId = stringId;
            this.iconId = iconId;
        }
    }

    public class ExtrasAdapter extends ArrayAdapter<ExtrasEntry> {
        /**
         * The layout resource passed to the superclass is 0 because getView inflates
         * list_item_extras itself and never uses the default row view.
         */
        public ExtrasAdapter(Context context, ArrayList<ExtrasEntry> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflater = getLatchedActivity().getLayoutInflater();
            View v = convertView;
            ExtrasEntry entry = getItem(position);

            // A recycled row is reused as is, so the background, text, icon and dot visibility are
            // all set again below for every position.
            if (v == null) {
                v = inflater.inflate(R.layout.list_item_extras, parent, false);
            }
            // Checks the lowest bit: position 3 is odd and gets colorResourceIdOdd, position 4
            // gets colorResourceIdEven.
            if ((position & 1) == 0) {
                v.setBackgroundResource(colorResourceIdEven);
            } else {
                v.setBackgroundResource(colorResourceIdOdd);
            }
            TextView tv = (TextView)v.findViewById(R.id.settings_list_text);
            tv.setText(entry.stringId);
            ImageView iv = (ImageView)v.findViewById(R.id.imageView);
            iv.setImageDrawable(entry.drawable);

            View redDot = v.findViewById(R.id.settings_notifier);
            // Only the Settings row can show the red dot, and only when the watch returned by
            // Util.whichWatchForMyWatch needs a firmware update. Every other row hides the dot so
            // a recycled view cannot keep it.
            if (entry.stringId == R.string.settings_title) {
                boolean showNotifier = FirmwareUpdate.doesDeviceNeedUpdate(Util.whichWatchForMyWatch());
                redDot.setVisibility(showNotifier ? View.VISIBLE : View.GONE);
            } else {
                redDot.setVisibility(View.GONE);
            }

            return v;
        }
    }

    @Override
    public void bandEvent(ABBandEvent e) {}

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long rowId) {
        // Branches that set f get the shared replace-and-back-stack transaction at the end.
        // Branches that start an activity, call showScreen or show a dialog leave f null and skip
        // it.
        Fragment f = null;
        int targetId = R.id.fragment_middle;
        int id = adapter.getItem(position).stringId;

        if (id == R.string.watchmode_sleep_mode) {
            f = new ScreenSleepMode();
        } else if (id == R.string.settings_promote) {
            f = new ScreenPromote();
        } else if (id == R.string.settings_messenger) {
            startActivity(new Intent(getActivity(), ScreenMessengerLogin.class));
        } else if (id == R.string.settings_notification) {


            // The device list is read again at tap time, so if the primary device has changed
            // since the menu was built, no details screen may open.
            ABDatabase abdb = ABDatabase.database();
            ABDevice[] devices = abdb.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
            ArrayList<ABWirelessDevice> mDL = new ArrayList<ABWirelessDevice>();

            for (ABDevice dev : devices) {
                boolean isPrimary = (devices[0].serialNumber().equals(dev.serialNumber()));
                Log.e("do", "test_device: " + dev.serialNumber() + " priority: " + isPrimary + " HW: " + dev.hardwareVersion());

                // if the device supports notifications (hardwareVersion = 30) and is the default (priority) band
                if (dev.hardwareVersion() == 30 && isPrimary) {

                    f = new ScreenBandDetails();
                    Bundle args = new Bundle();
                    // The details screen receives the band through its "serial" argument.
                    args.putString("serial", dev.serialNumber());
                    f.setArguments(args);
                }


            }
        } else if (id == R.string.watchmode_powernap) {
            f = new ScreenPowernapMode();
        } else if (id == R.string.watchmode_timed_activity) {
            f = new ScreenTimedActivityMode();
        } else if (id == R.string.general_button_share) {
            // The dialog item index maps to the switch below: 0 sleep, 1 steps, 2 workouts, 3
            // export.
            String[] items = {
                    getResources().getString(R.string.popup_share_sleep),
                    getResources().getString(R.string.popup_share_steps),
                    getResources().getString(R.string.workout_screen_title),
                    getResources().getString(R.string.popup_share_export) };
            newDialogBuilder().setTitle(R.string.popup_title_share)
            .setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                    case 0:
                        showScreen(new ScreenSleep().enableShareButton());
                        break;
                    case 1:
                        showScreen(new ScreenActivity().enableShareButton());
                        break;
                    case 2:
                        // At most 50 recordings are shared. With 73 recordings, count becomes 50
                        // and the range is location 0, length 50.
                        int count = ABDatabase.database().workoutRecordingCount();
                        if (count > 0) {
                            if (count > 50) {
                                count = 50;
                            }
                            ABDefs.ABRange range = new ABDefs.ABRange();
                            range.length = count;
                            range.location = 0;
                            ABWorkoutRecording[] workouts = ABDatabase.database().workoutRecordingsForRange(range);
                            // The fetched array is reversed before the ids are taken, and the
                            // workout screen opens at index 0 of that reversed order.
                            Utils.reverse(workouts);
                            long[] ids = new long[workouts.length];
                            for (int i = 0; i < workouts.length; i++) {
                                ids[i] = workouts[i].dbid();
                            }
                            Bundle args = new Bundle();
                            args.putLongArray("dbids", ids);
                            args.putInt("index", 0);
                            showScreen(new ScreenWorkout().enableShareButton(), args);
                        } else {
                            // ScreenExtras.this is needed because this code runs inside the
                            // dialog's anonymous listener.
                            ScreenExtras.this.newDialogBuilder()
                            .setTitle(R.string.popup_title_error)
                            .setMessage(R.string.popup_error_no_workouts)
                            .setNegativeButton(R.string.general_ok, null)
                            .show();
                        }
                        break;
                    case 3:
                        showScreen(new ScreenExport());
                        break;
                    default:
                        break;
                    }
                }})
                .setNegativeButton(R.string.general_button_cancel, null)
                .show();
        } else if (id == R.string.coach_tips_today) {
            showScreen(new ScreenCoachTip());
        } else if (id == R.string.extras_home) {
            Util.popToHome(getFragmentManager());
        } else if (id == R.string.settings_title) {
            showScreen(new ScreenSettings());
        } else if (id == R.string.settings_alarms) {
            f = new ScreenAlarms();
        } else if (id == R.string.settings_alerts) {
            f = new ScreenAlert();
        } else if (id == R.string.titlebar_world_timer) {
            f = new ScreenWorldTimer();
        } else if (id != 0) {
            Log.e(logTag, "onItemClick got unexpected id " + id + ", do you need to update the switch statement?");
        }

        // The new screen replaces the middle container, other fragments in it are hidden by
        // Util.hideHiddenFragments, and the transaction is added to the back stack so Back returns
        // to this menu.
        if (f != null) {
            FragmentManager fm = getLatchedActivity().getSupportFragmentManager();
            FragmentTransaction t = fm.beginTransaction();
            t.replace(targetId, f);
            Util.hideHiddenFragments(fm, t, targetId);
            t.addToBackStack(null);
            t.commit();
        }
    }
}
