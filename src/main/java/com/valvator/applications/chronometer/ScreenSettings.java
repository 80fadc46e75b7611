/*
 * Shows the settings menu and opens the chosen sub-screen. onCreateView builds the entries, each a
 * string id plus a theme attribute for its icon, resolves the icons through the theme and hands
 * the entries to SettingsAdapter. The adapter alternates row backgrounds and shows a red dot on
 * the my-watch row when its watch needs a firmware update. A tap maps the entry's string id to a
 * fragment and swaps it into a container, adding the change to the back stack. Between onResume
 * and onPause the screen listens for band events: connect, disconnect and new data refresh the
 * list on the UI thread, and delete completion dismisses the progress dialog and may open pairing.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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

import java.util.ArrayList;

public class ScreenSettings extends ScreenBase implements ABBandEventListener, View.OnClickListener, AdapterView.OnItemClickListener
{
    private static final String kMe = "ScreenSettings";

    private View root;
    private SettingsAdapter adapter;
    private ListView list;

    /**
     * Background resource ids resolved from theme attributes in onCreateView; 0 if the theme lacks
     * the attribute.
     */
    private int colorResourceIdEven;
    private int colorResourceIdOdd;

	@Override public void onCreate(Bundle aSavedInstanceState)
	{
		super.onCreate(aSavedInstanceState);

		// Runs once per fragment creation, before any view exists.
		Settings.clearCWT();

	}

    @Override
    public View onCreateView(final LayoutInflater aInflater, final ViewGroup aContainer, final Bundle aSavedInstanceState)
    {
        root = aInflater.inflate(R.layout.screen_settings, aContainer, false);

        final TypedArray colors = getLatchedActivity().obtainStyledAttributes(new int[] {
                R.attr.settings_list_button_dark,
                R.attr.settings_list_button_light
        });
        // Index order follows the attribute array: the dark attribute colors even rows, the light
        // one odd rows.
        colorResourceIdEven = colors.getResourceId(0, 0);
        colorResourceIdOdd = colors.getResourceId(1, 0);
        colors.recycle();

        list = (ListView)root.findViewById(R.id.list);

        // The order of adds is the display order; the theme picker entry is inserted, when shown,
        // between General and Account.
        final ArrayList<SettingsEntry> items = new ArrayList<SettingsEntry>();
        items.add(new SettingsEntry(R.string.settings_my_watch, R.attr.settings_icon_my_watch));
        items.add(new SettingsEntry(R.string.settings_goals, R.attr.settings_icon_goals));
        items.add(new SettingsEntry(R.string.settings_sleep_setting, R.attr.settings_icon_sleep_mode));

        items.add(new SettingsEntry(R.string.settings_user_profile, R.attr.settings_icon_user_profile));

        items.add(new SettingsEntry(R.string.settings_general, R.attr.settings_icon_general));
        if (shouldShowThemePicker())
        {
            items.add(new SettingsEntry(R.string.settings_brand_experience, R.attr.settings_icon_my_watch));
        }

        items.add(new SettingsEntry(R.string.settings_account, R.attr.settings_icon_account));
        items.add(new SettingsEntry(R.string.settings_add_new_watch, R.attr.settings_icon_add_watch));

        items.add(new SettingsEntry(R.string.settings_send_feedback, R.attr.settings_icon_feedback));

        // Attribute ids are copied in item order, so index s of the TypedArray supplies the
        // drawable for item s.
        final int[] icon = new int[items.size()];
        for (int s = 0; s < icon.length; s++)
            icon[s] = items.get(s).iconId;
        final TypedArray icons = getLatchedActivity().obtainStyledAttributes(icon);
        for (int s = 0; s < icons.length(); s++)
            items.get(s).drawable = icons.getDrawable(s);
        icons.recycle();

        adapter = new SettingsAdapter(getLatchedActivity(), items);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        return root;
    }

    private boolean shouldShowThemePicker()
    {
        // When Settings forces the picker, the device list is not read at all.
        boolean show = Settings.alwaysShowThemePicker();

        // Show the theme picker if any band in the database lacks a brand or model ID.

        if (!show && ChronometerApplication.getApplication().initted())
        {
            ABDatabase abdb = ABDatabase.database();
            ABDevice[] devices = abdb.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
            for (ABDevice baseDevice : devices)
            {
                if (baseDevice.brandId() == -1 || baseDevice.modelId() == -1)
                {
                    show = true;
                    break;
                }
            }
        }

        return show;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Registered here and removed in onPause, so band events reach this screen only while it
        // is resumed.
        CentralListener.addBandEventListener(this);

        setTitle(getString(R.string.settings_title));
        updateAll();

        // Casts the host activity to Main, so this screen must be hosted by Main.
        if( Settings.shouldShowCWT() )
        	((Main)getLatchedActivity()).showNeedsSyncToast();
    }

    @Override
    public void onPause()
    {
    	super.onPause();
    	CentralListener.removeBandEventListener(this);
    }


    /**
     * Held in a field so the same instance can be posted to the UI thread by both bandEvent and
     * onNewData.
     */
    private final Runnable updateAllRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            updateAll();
        }
    };

    private void updateAll()
    {
        // notifyDataSetChanged re-runs getView for visible rows, which re-evaluates the red dot on
        // the my-watch row.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(final View aView)
    {
        switch (aView.getId())
        {
        }
    }

    @Override
    public void onItemClick(final AdapterView aParent, final View aView, final int aPosition, final long aId)
    {
        Fragment f = null;
        // Sub-screens replace the middle container by default; the pairing screens replace the
        // root container.
        int destFragment = R.id.fragment_middle;
        // Dispatch goes by the entry's string id, not by its position, so the optional theme entry
        // does not shift the mapping.
        final int stringId = adapter.getItem(aPosition).stringId;
        if (stringId == R.string.settings_my_watch)
        {
            // Without a watch this opens pairing instead; with one, the details screen receives
            // its serial number under "serial".
            final ABDevice device = Util.whichWatchForMyWatch();

            if (device == null)
            {
                destFragment = R.id.fragment_root;
                f = new ScreenPairing();
            }
            else
            {
                f = new ScreenBandDetails();
                final Bundle args = new Bundle();
                args.putString("serial", device.serialNumber());
                f.setArguments(args);
            }
        }
        else if (stringId == R.string.settings_goals)
        {
            f = new ScreenGoals();
        }
        else if (stringId == R.string.settings_user_profile)
        {
            f = new ScreenProfile();
        }
        else if (stringId == R.string.settings_account)
        {
            f = new ScreenAccountChoose();
        }
        else if (stringId == R.string.settings_add_new_watch)
        {
            destFragment = R.id.fragment_root;
            f = new ScreenPairing();
        }
        else if (stringId == R.string.settings_help_and_faq)
        {
            final String[] url = Config.getUrlsFAQ(getLatchedActivity());

            final Bundle args = new Bundle();
            args.putStringArray("urls", url);
            // This branch shows its screen directly and leaves f null, so the transaction below is
            // skipped.
            showScreen(new ScreenWebview(), args);
        }
        else if (stringId == R.string.settings_about)
        {
            f = new ScreenAbout();
        }
        else if (stringId == R.string.settings_brand_experience)
        {
            f = new ScreenThemePicker();

            final Bundle args = new Bundle();
            args.putBoolean("USE_DEBUG_LAYOUT", false);
            f.setArguments(args);
        }
        else if( stringId == R.string.settings_temp )
        {
        	throw new AssertionError();
        }
        else if (stringId == R.string.settings_alarms)
        {
            f = new ScreenAlarms();
        }
        else if (stringId == R.string.settings_alerts)
        {
        	f = new ScreenAlert();
        }
        else if (stringId == R.string.settings_sleep_setting)
        {
            f = new ScreenSleepSetting();
        }
        else if (stringId == R.string.settings_send_feedback)
        {
            f = new ScreenSendFeedback();
        }
        else if (stringId == R.string.settings_general)
        {
            f = new ScreenGeneral();
        }
        else if (stringId != 0)
            Log.e(kMe, "onItemClick got unexpected id " + stringId + ", do you need to update the switch statement?");
        // Hidden fragments in the destination container are handled in the same transaction, and
        // the back stack entry lets Back return to this menu.
        if (f != null)
        {
            final FragmentManager fm = getLatchedActivity().getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            ft.replace(destFragment, f);
            Util.hideHiddenFragments(fm, ft, destFragment);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    public class SettingsAdapter extends ArrayAdapter<SettingsEntry>
    {
        public SettingsAdapter(final Context aContext, final ArrayList<SettingsEntry> aItems)
        {
            // Resource 0 is passed because getView inflates its own row layout.
            super(aContext, 0, aItems);
        }

        @Override
        public View getView(final int aPosition, View aV, final ViewGroup aParent)
        {
            final LayoutInflater inflater = getLatchedActivity().getLayoutInflater();
            final SettingsEntry entry = getItem(aPosition);

            // Recycled rows keep their old background and dot state, so both are set again on
            // every call, not only when the row is inflated.
            if (aV == null)
                aV = inflater.inflate(R.layout.list_item_settings, aParent, false);

            // Parity picks the color: row 0 uses the even background, row 1 the odd one, and so
            // on.
            if ((aPosition & 1) == 0)
                aV.setBackgroundResource(colorResourceIdEven);
            else
                aV.setBackgroundResource(colorResourceIdOdd);

            final TextView tv = (TextView)aV.findViewById(R.id.settings_list_text);
            tv.setText(entry.stringId);
            final ImageView iv = (ImageView)aV.findViewById(R.id.imageView);
            iv.setImageDrawable(entry.drawable);
            final View redDot = aV.findViewById(R.id.settings_notifier);
			if( entry.stringId == R.string.settings_my_watch )
			{
				// Only the my-watch row can show the dot, and only when FirmwareUpdate reports
				// that the watch from Util.whichWatchForMyWatch needs an update.
				final boolean showNotifier = FirmwareUpdate.doesDeviceNeedUpdate(Util.whichWatchForMyWatch());
				redDot.setVisibility(showNotifier ? View.VISIBLE : View.GONE);
			}
			else redDot.setVisibility(View.GONE);


            return aV;
        }
    }

    /**
     * iconId holds a theme attribute rather than a drawable id; drawable is filled from it in
     * onCreateView.
     */
    public class SettingsEntry
    {
        public int stringId;
        public int iconId;
        public Drawable drawable;
        public SettingsEntry(final int aStringId, final int aIconId)
        {
            stringId = aStringId;
            iconId = aIconId;

        }
    }

    private AlertDialog deleteProgressDialog;
    /**
     * When true, the next delete-complete event clears it and opens the pairing screen.
     */
    private boolean deletingForAdd;

    private void deleteAndAddDevice() {
        ABDatabase abdb = ABDatabase.database();

        ABDevice[] devices;
        devices = abdb.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);

        // Ensure that there is a device to delete.
        if (devices.length == 0)
            throw new AssertionError();

        deleteProgressDialog = ProgressDialog.show(getLatchedActivity(),
                                                   getString(R.string.band_details_delete_band_title),
                                                   getString(R.string.band_details_delete_band_in_progress));

        deletingForAdd = true;

        abdb.deleteDevice(devices[0]);
    }

	@Override
	public void bandEvent(final ABBandEvent aEvent)
	{
		// The activity can be null when the fragment is detached; the handlers below then do
		// nothing.
		final Activity a = getLatchedActivity();
		switch(aEvent.event)
		{
		case BAND_DELETE_COMPLETE:
            final Runnable deleteCompleteRunnable = new Runnable() {
                @Override
                public void run() {
                    // The dialog is nulled and the flag cleared before anything else, so a
                    // repeated delete-complete event neither dismisses twice nor pushes a second
                    // pairing screen.
                    if (deleteProgressDialog != null) {
                        deleteProgressDialog.dismiss();
                        deleteProgressDialog = null;
                    }
                    if (deletingForAdd) {
                        deletingForAdd = false;
                        Fragment destFragment = new ScreenPairing();
                        int targetViewId = R.id.fragment_root;
                        // This uses the fragment's own getFragmentManager(), while onItemClick
                        // uses the activity's support manager.
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(targetViewId, destFragment);
                        Util.hideHiddenFragments(fm, ft, targetViewId);
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                }
            };
            if (a != null)
                a.runOnUiThread(deleteCompleteRunnable);
            break;
		// Connection changes only refresh the list; other event types are ignored here.
		case CONNECTED:
		case DISCONNECTED:
			if (a != null)
				a.runOnUiThread(updateAllRunnable);
			break;
		}
	}

    @Override
    protected void onNewData()
    {
        // New data takes the same refresh path as connection changes, on the UI thread and only
        // while an activity is attached.
        final Activity a = getLatchedActivity();
        if (a != null)
            a.runOnUiThread(updateAllRunnable);
    }
}
