/*
 * Shows the current time in one chosen time zone and lets the user pick another zone from a
 * searchable, sortable list in a dialog. A single-thread work executor builds the sorted master
 * zone list and runs searches, and every view change is posted back to the UI thread. The list is
 * rebuilt only when it is missing, when the default locale changes, or when the earliest upcoming
 * zone transition has passed. onStart restores the chosen zone from the user config and the
 * fake-zone setting, then starts a timer aligned to minute boundaries that refreshes the screen,
 * the master list and the times in the list. A shared lock object signals when the master list is
 * ready, so a click that comes before then shows a wait dialog and a helper thread opens the
 * picker once the list exists.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABUserConfig;
import com.telnonex.support.ExecutorLoggingService;
import com.valvator.applications.chronometer.TimeZoneUtils.FakeZone;
import com.valvator.applications.chronometer.TimeZoneUtils.WrappedZone;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.joda.time.DateTimeZone;

/**
 * The fragment itself handles the picker button click, item clicks in the zone list, sort radio
 * changes, search text changes and dismissal of the picker dialog.
 */
public class ScreenWorldTimer extends ScreenBase implements View.OnClickListener,
        AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener,
        SearchView.OnQueryTextListener, DialogInterface.OnDismissListener {
    /**
     * Posted to the UI thread by UpdateTimerTask so that the text views are only touched there.
     */
    private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run() {
            updateAll();
        }
    };

    /**
     * The adapter exists only after updateListView has run, that is, after the picker was shown at
     * least once, hence the null check.
     */
    private final Runnable notifyDataSetChangedRunnable = new Runnable() {
        @Override
        public void run() {
            if (zoneAdapter != null) {
                zoneAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * This is the Runnable we post to the workExecutor to generate new lists whenever needed.
     * It kinda replaces a synchronized method.
     */
    private final Runnable generateListAsNeeded = new Runnable() {
        @Override
        public synchronized void run() {
            long now = System.currentTimeMillis();

            // The locale test compares by reference, so a different Locale instance also triggers
            // a rebuild, as does the first run or a reached transition time.
            if (lastLocale == null ||
                    !masterListReady ||
                    lastLocale != Locale.getDefault() ||
                    now >= nextTransition) {

                lastLocale = Locale.getDefault();
                // Reset to MAX_VALUE so the loop below can take the minimum; if no zone reports a
                // later transition, transitions never force another rebuild.
                nextTransition = Long.MAX_VALUE;
                // Cleared during the rebuild so onClick and the waiting thread treat the list as
                // not ready.
                masterListReady = false;

                final long start = System.currentTimeMillis();

                masterList = TimeZoneUtils.getSortedZones(
                        activity, Settings.isTimeZoneSortByName(), now);

                final long stop = System.currentTimeMillis();

                Log.d("DEV DEBUG", "Fetching & sorting the list took " +
                        (stop - start) + " ms");

                // Kept so that onCheckedChanged re-sorts against the same instant the list was
                // built for.
                lastTimeMillis = now;
                masterListReady = true;
                // Wakes waitThenShowPickerDialog, which waits on this same lock.
                synchronized (listReadyNotifier) {
                    listReadyNotifier.notifyAll();
                }

                for (WrappedZone wz: masterList) {
                    final long nextHere = wz.tz.nextTransition(now);

                    // Takes the earliest next transition over all zones. For example, transitions
                    // three hours and ten days away give nextTransition = now + 3h, so the first
                    // timer tick after that rebuilds the list. A result equal to now is skipped so
                    // it cannot force a rebuild on every run.
                    if (nextHere < nextTransition && nextHere != now) {
                        nextTransition = nextHere;
                    }
                }
            }
        }
    };

    /**
     * Runs on its own thread when the picker button is clicked before the master list
     * is ready; waits for the list, then shows the picker dialog.
     */
    private final Runnable waitThenShowPickerDialog = new Runnable() {
        @Override
        public void run() {
            synchronized (listReadyNotifier) {
                // The loop also ends if the wait dialog was cleared, and it re-checks after each
                // wake-up; wait() releases the lock so the list builder can notify.
                while (!masterListReady && pleaseWaitDialog != null) {
                    try {
                        listReadyNotifier.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // Only show the picker if the wait dialog is still pending
            if (pleaseWaitDialog != null) {
                pleaseWaitDialog.dismiss();
                pleaseWaitDialog = null;

                // Building the picker creates views, so it must run on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPickerDialog();
                    }
                });
            }
        }
    };

    /**
     * This Runnable happens as the fulfillment of the searchView.onQueryTextChange()
     * which requires that we perform an update on the contents of the list.
     *
     * An actual update of the listView must be posted to the UI thread.
     */
    private Runnable updateListViewRunnable = new Runnable() {
        @Override
        public void run() {
            updateListView();
        }
    };

    /**
     * Filters the zone list by the current search string, narrowing the previous
     * results when the new search extends the previous one.
     */
    private final Runnable doSearchRunnable = new Runnable() {
        @Override
        public void run() {
            String searchString;
            // Trimmed and lowercased so that matching ignores case and surrounding spaces.
            if (currentSearch != null) {
                searchString = currentSearch.trim().toLowerCase();
            } else {
                // even the trim() would throw an exception on this,
                // so test carefully
                searchString = null;
            }

            // If no query string, restore the entire list and exit.
            if (searchString == null || searchString.length() == 0) {
                // Null results make updateListView fall back to masterList.
                listSearchResults = null;

                // tell each item to forget its match status...
                for (WrappedZone wz: masterList) {
                    wz.clearMatch();
                }

                activity.runOnUiThread(updateListViewRunnable);
                // Remembering the empty string means the next non-empty search filters the full
                // master list.
                previousSearch = searchString;
                return;
            }

            // Nothing changed since the last search
            if (searchString.equals(previousSearch)) {
                return;
            }

            // Boil it down to just the listSearchResults contents or the full master list.
            List<WrappedZone> workingList;

            // A search that extends the previous one only needs to filter the previous results.
            if (previousSearch != null &&
                    previousSearch.length() > 0 &&
                    searchString.startsWith(previousSearch)) {

                // For example, after "lon" the query "lond" only filters the "lon" results. This
                // relies on every zone that matches the longer string also matching its prefix.
                workingList = new ArrayList<WrappedZone>(listSearchResults);
            } else {
                workingList = new ArrayList<WrappedZone>(masterList);
            }

            Iterator<WrappedZone> iter = workingList.iterator();

            while (iter.hasNext()) {
                WrappedZone wz = iter.next();

                if (!wz.matches(searchString)) {
                    iter.remove();
                }
            }

            // The filtered list is published before the UI update is posted, so updateListView
            // sees the new results.
            listSearchResults = workingList;

            activity.runOnUiThread(updateListViewRunnable);
            previousSearch = searchString;
        }
    };

    /**
     * Forces a complete search from the master list, then dismisses the wait dialog.
     */
    private final Runnable fullSearchRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing previousSearch makes doSearchRunnable filter the re-sorted master list, so
            // the results take the new sort order.
            previousSearch = null;
            listSearchResults = new ArrayList<WrappedZone>();
            doSearchRunnable.run();

            // The wait dialog created in onCheckedChanged is dismissed on the UI thread only after
            // the search has finished.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pleaseWaitDialog.dismiss();
                    updateListView();
                }
            });
        }
    };

    /**
     * Signaled once the master list has been built.
     */
    private final Object listReadyNotifier = new Object();

    private View root;
    private Activity activity;

    private ListView listView;
    private SearchView searchView;

    private TextView tvName;
    private TextView tvOffset;
    private TextView tvTime;

    private ZoneAdapter zoneAdapter;

    /** Time-only format */
    private SimpleDateFormat timeFormat;
    /** Date and time format, "HmMd" for 24-hour users, "hmaMd" otherwise */
    private SimpleDateFormat dateTimeFormat;

    private int backgroundResourceIdEven;
    private int backgroundResourceIdOdd;

    /**
     * Real zone ID; it is saved to the user config and falls back to "UTC".
     */
    private String chosenId;
    /**
     * Set only when a fake zone is chosen. It takes precedence over chosenId when the current row
     * is located in the list.
     */
    private String fakeZoneId;
    /**
     * The zone shown on the main screen.
     */
    private WrappedZone chosenZone;

    /**
     * Raw text from the search view; previousSearch holds the trimmed, lowercased query that was
     * last processed.
     */
    private String currentSearch;
    private String previousSearch;
    private List<WrappedZone> listSearchResults;

    /** All zones, sorted for the list view. */
    private List<WrappedZone> masterList;
    /**
     * Written only by generateListAsNeeded.
     */
    private boolean masterListReady;
    private Locale lastLocale;

    /**
     * The ms time the master list was generated, used when re-sorting it.
     */
    private long lastTimeMillis;

    /**
     * The earliest upcoming zone transition; the master list is regenerated once it is reached.
     */
    private long nextTransition;

    private Timer timer;
    private TimerTask timerTask;

    private AlertDialog pleaseWaitDialog;
    private AlertDialog pickerDialog;

    /**
     * A single thread, so list generation and searches run one at a time in submission order.
     */
    private ExecutorLoggingService workExecutor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate rather than onStart, so it lasts across stop and start cycles.
        workExecutor = new ExecutorLoggingService(Executors.newSingleThreadExecutor());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.screen_worldtime, container, false);

        // Rows alternate between these two backgrounds by position parity.
        backgroundResourceIdEven = R.drawable.no_theme_worldtime_list_button_light;
        backgroundResourceIdOdd = R.drawable.no_theme_worldtime_list_button_dark;

        root.findViewById(R.id.choose_worldtime_button).setOnClickListener(this);

        tvName = root.findViewById(R.id.selected_timezone);
        tvOffset = root.findViewById(R.id.zone_offset);
        tvTime = root.findViewById(R.id.zone_time);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Fetched again on each start before any work uses it.
        activity = getLatchedActivity();
        // Submitted first so that building the list overlaps the config lookup below.
        workExecutor.submit(generateListAsNeeded);

        ABDatabase abdb = ABDatabase.database();
        ABUserConfig user = abdb.userConfig();

        String[] chosenIds = user.worldTimezonePriorityList();

        // Only the first entry of the priority list is used.
        if (chosenIds != null && chosenIds.length > 0) {
            chosenId = chosenIds[0];
        } else {
            chosenId = "UTC";
        }

        fakeZoneId = Settings.getFakeZoneId();

        // A saved fake zone must map to the real chosenId. If it is not found, the fake ID is
        // dropped and the real zone is used; if it maps to a different real ID, startup fails with
        // an assertion.
        if (fakeZoneId != null) {
            // make sure they match
            ArrayList<FakeZone> fakers =
                    TimeZoneUtils.getFakeZones(activity, System.currentTimeMillis());
            chosenZone = null;
            for (FakeZone faker : fakers) {
                if (faker.fakeId.equals(fakeZoneId)) {
                    chosenZone = faker;
                    break;
                }
            }

            if (chosenZone == null) {
                fakeZoneId = null;
                chosenZone = TimeZoneUtils.zoneForId(chosenId, System.currentTimeMillis(), activity);
            } else if (!chosenZone.tz.getID().equals(chosenId)) {
                Log.wtf("DEV DEBUG", String.format(
                        "fakeZone is %s -> %s, but chosenId is %s",
                        fakeZoneId, chosenZone.tz.getID(), chosenId));
                throw new AssertionError();
            }
        } else {
            chosenZone = TimeZoneUtils.zoneForId(chosenId, System.currentTimeMillis(), activity);
        }

        timeFormat = Util.getBestTimeFormat(activity);
        // The skeleton is chosen by the user's 12- or 24-hour preference.
        dateTimeFormat = Util.getBestDateTimeFormat(Util.is24HourFormat(activity) ? "HmMd" : "hmaMd");

        // First update at the next minute boundary, then once a minute.
        timer = new Timer("WorldTimerUpdater");
        final long MINUTE_MS = 60 * 1000;

        // For example, if now % 60000 is 42,500, firstDelay is 17,500 ms, so ticks land on whole
        // minutes.
        final long firstDelay = MINUTE_MS - System.currentTimeMillis() % MINUTE_MS;

        timer.scheduleAtFixedRate(new UpdateTimerTask(), firstDelay, MINUTE_MS);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(getString(R.string.titlebar_world_timer));

        // Refreshes the time right away instead of waiting for the next timer tick.
        updateAll();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (timer != null) {
            // The timer is recreated in each onStart, so it is cancelled here.
            timer.cancel();
            timer = null;
        }

        if (pickerDialog != null) {
            // Closes the picker so that a stopped screen does not keep it open.
            pickerDialog.dismiss();
            pickerDialog = null;
        }
    }

    private void updateAll() {
        tvName.setText(chosenZone.cityName);
        tvOffset.setText(chosenZone.displayOffset);

        tvTime.setText(formatNowColloquial());
    }

    private String formatNowColloquial() {
        return formatNowColloquial(chosenZone);
    }

    private String formatNowColloquial(WrappedZone zone) {
        long now = System.currentTimeMillis();
        // Fixed-offset zone matching the zone's current offset
        SimpleTimeZone stz = new SimpleTimeZone(zone.tz.getOffset(now), zone.displayName);

        timeFormat.setTimeZone(stz);
        dateTimeFormat.setTimeZone(stz);

        String dayString;

        final long MILLIS_IN_DAY = 86400000L;
        int hereOffset = DateTimeZone.getDefault().getOffset(now);
        int thereOffset = zone.tz.getOffset(now);
        // Day numbers since the epoch in local wall time. For example, at 20:00 UTC with here at
        // -5h and there at +9h, here is still the same day while there has reached the next one,
        // so dayDelta = 1 and the text reads "tomorrow".
        long hereDayOfEpoch = (now + hereOffset) / MILLIS_IN_DAY;
        long thereDayOfEpoch = (now + thereOffset) / MILLIS_IN_DAY;
        int dayDelta = (int) (thereDayOfEpoch - hereDayOfEpoch);

        switch (dayDelta) {
            case -1:
                dayString = activity.getString(R.string.general_yesterday);
                break;

            case 0:
                dayString = activity.getString(R.string.general_today);
                break;

            case 1:
                dayString = activity.getString(R.string.general_tomorrow);
                break;

            // Any dayDelta other than -1, 0 or 1 shows the date with the time instead of a day
            // word.
            default:
                // more than a day apart: show the date along with the time
                return dateTimeFormat.format(Long.valueOf(now));
        }

        // The time comes first, then the day word.
        return String.format("%s %s", timeFormat.format(Long.valueOf(now)), dayString);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.choose_worldtime_button) {
            // If the list is not ready, a wait dialog shows and a separate thread waits, rather
            // than the work executor, which may be busy building the list.
            synchronized (listReadyNotifier) {
                if (masterListReady) {
                    showPickerDialog();
                } else {
                    pleaseWaitDialog = createPleaseWaitDialog(
                            R.string.titlebar_world_timer,
                            R.string.worldtimer_please_wait_popup_message);
                    pleaseWaitDialog.show();

                    new Thread(waitThenShowPickerDialog).start();
                }
            }
        }
    }

    private boolean isSearching() {
        return currentSearch != null && currentSearch.length() > 0;
    }

    /**
     * Resetting both makes the submitted search restore the full list and clear each zone's match
     * marks.
     */
    private void clearSearch() {
        previousSearch = null;
        currentSearch = null;

        workExecutor.submit(doSearchRunnable);
    }

    private void showPickerDialog() {
        AlertDialog.Builder dialog = newDialogBuilder();
        dialog.setTitle(R.string.worldtimer_choose_zone_popup_title);

        View view = View.inflate(activity, R.layout.popup_worldtimer, null /* ViewGroup */);

        dialog.setView(view);

        searchView = view.findViewById(R.id.timezone_search_bar);
        searchView.setOnQueryTextListener(this);

        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);

        // Fills the list, showing search results or the master list, before the dialog appears.
        updateListView();

        RadioGroup rg = (RadioGroup) view.findViewById(R.id.radio_group_sort_by);
        // The saved order is checked before the listener is attached, so the initial check does
        // not call onCheckedChanged.
        rg.check(Settings.isTimeZoneSortByName() ?
                R.id.radio_button_sort_by_name : R.id.radio_button_sort_by_offset);
        rg.setOnCheckedChangeListener(this);

        dialog.setNegativeButton(R.string.general_button_cancel, null);
        // Clears the search however the dialog closes.
        dialog.setOnDismissListener(this);

        pickerDialog = dialog.show();
    }

    private void updateListView() {
        List<WrappedZone> list;

        if (isSearching()) {
            list = listSearchResults;
        } else {
            list = masterList;
        }

        // A new adapter is made for each list change; the timer uses zoneAdapter to refresh the
        // times.
        zoneAdapter = new ZoneAdapter(activity, list);
        listView.setAdapter(zoneAdapter);

        int size = list.size();

        // The fake ID takes precedence because a fake zone shares its tz ID with a real zone;
        // realOrFakeId gives the ID to compare.
        String searchId = fakeZoneId != null ? fakeZoneId : chosenId;

        for (int i = 0; i < size; i++) {
            WrappedZone zone = list.get(i);
            if (zone.realOrFakeId().equals(searchId)) {
                // Scrolls to the first row that matches the current choice.
                listView.setSelection(i);
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        WrappedZone zone = (WrappedZone) parent.getItemAtPosition(position);
        chosenZone = zone;
        // chosenId always holds the real tz ID, even for a fake zone, whose own ID is kept in
        // Settings.
        chosenId = zone.tz.getID();
        fakeZoneId = zone instanceof FakeZone ? ((FakeZone) zone).fakeId : null;
        Settings.setFakeZoneId(fakeZoneId);

        pickerDialog.dismiss();
        pickerDialog = null;

        updateAll();

        // Persist the chosen zone to the user config
        ABDatabase abdb = ABDatabase.database();
        ABUserConfig user = abdb.userConfig();
        // Replaces the whole priority list with the single chosen zone.
        user.setWorldTimezonePriorityList(new String[] {
                chosenId
        });
        abdb.setUserConfig(user);

        // Flags the connect-watch toast when no device is connected.
        if (!isAnyDeviceConnected()) {
            Settings.setShowToast(Settings.ConnectWatchToast.CWT_WORLD_TIMER);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.radio_button_sort_by_offset:
                Settings.setTimeZoneSortByName(false);
                break;

            case R.id.radio_button_sort_by_name:
                Settings.setTimeZoneSortByName(true);
                break;

            default:
                // Only the two sort buttons exist in this group.
                throw new AssertionError();
        }

        TimeZoneUtils.WrappedZoneComparator wzc =
                new TimeZoneUtils.WrappedZoneComparator(lastTimeMillis, Settings.isTimeZoneSortByName());
        // Re-sorts in place against lastTimeMillis, the instant the list was built for.
        Collections.sort(masterList, wzc);

        // Without a search the sorted master list can be shown at once. Search results are still
        // in the old order, so they are rebuilt on the executor behind a wait dialog.
        if (!isSearching()) {
            updateListView();
        } else {
            // rerun the search on the work executor...
            pleaseWaitDialog = createPleaseWaitDialog(
                    R.string.titlebar_world_timer,
                    R.string.worldtimer_please_wait_popup_message);
            pleaseWaitDialog.show();

            workExecutor.submit(fullSearchRunnable);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Log.d("DEV DEBUG", "query text is " + newText);

        // keep the search essentially WYSIWYG
        currentSearch = newText;

        // An empty query skips the executor: updateListView shows masterList because isSearching()
        // is false.
        if (currentSearch.length() > 0) {
            workExecutor.submit(doSearchRunnable);
        } else {
            updateListView();
        }

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard; returning true marks the submit as handled, since results already
        // follow each keystroke.
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

        return true;
    }

    /**
     * Resets the search so the next picker opens showing the full list.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // very benign action done no matter how the dialog exits
        clearSearch();
    }

    private class ZoneAdapter extends ArrayAdapter<WrappedZone> {
        public ZoneAdapter(Context context, List<WrappedZone> list) {
            // Resource 0 is passed because getView inflates its own row layout.
            super(context, 0, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            View retval = convertView;
            WrappedZone item = getItem(position);

            // Recycled rows are reused, so the background is set again each time; a row may have
            // come from a position of the other parity.
            if (retval == null) {
                retval = layoutInflater.inflate(R.layout.list_item_worldtimer, parent, false);
            }

            if ((position & 1) == 0) {
                retval.setBackgroundResource(backgroundResourceIdEven);
            } else {
                retval.setBackgroundResource(backgroundResourceIdOdd);
            }

            TextView tvName = (TextView) retval.findViewById(R.id.text_city_name);
            tvName.setText(item.combinedCityCountrySpannable);

            tvName = (TextView) retval.findViewById(R.id.text_name);
            tvName.setText(item.zoneNameSpannable);

            TextView tvOffset = (TextView) retval.findViewById(R.id.text_offset);
            tvOffset.setText(item.displayOffsetSpannable);

            TextView tvTime = (TextView) retval.findViewById(R.id.text_localtime);
            // The local time is computed at bind time, which is why the timer's
            // notifyDataSetChanged refreshes the times shown.
            tvTime.setText(formatNowColloquial(item));

            return retval;
        }
    }

    /**
     * Answer the call of the update timer, which runs every 60s, allowing the main screen
     * to stay current.
     */
    private class UpdateTimerTask extends TimerTask {
        /**
         * Runs on the timer thread each minute.
         */
        @Override
        public void run() {
            // First task, refresh the main screen
            activity.runOnUiThread(updateAllRunnable);

            // Second task, regenerate the master list if needed
            Future f = workExecutor.submit(generateListAsNeeded);

            // Blocks the timer thread until any rebuild finishes, so the adapter refresh comes
            // after it. Interruption is ignored and an execution failure is only logged.
            try {
                f.get();
            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
                Log.e("DEV DEBUG", "f.get() got exception!", e);
            }

            // third task, refresh the times shown in the list
            if (zoneAdapter != null) {
                // Rebinding the rows recomputes each row's local time.
                activity.runOnUiThread(notifyDataSetChangedRunnable);
            }
        }
    }
}
