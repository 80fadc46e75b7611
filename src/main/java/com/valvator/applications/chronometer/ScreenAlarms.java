/*
 * Lists the smart alarms in use from the manifest, followed by an add row while free slots remain
 * and a snooze-settings row, and opens ScreenAlarmEdit or the snooze screen when a row is tapped.
 * onResume reloads the manifest and the adapter's notifyDataSetChanged rebuilds its map from list
 * position to manifest slot; getCount decides whether the add row exists, and getItemViewType
 * relies on that. Binding each alarm row also schedules or cancels weekly AlarmManager broadcasts
 * to AlarmReceiver for its days when the first device in priority order has a given hardware
 * version. onCreateView first cancels every request code those broadcasts can use. The edit screen
 * receives a slot index, negative for a new alarm.
 */
package com.valvator.applications.chronometer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABSmartAlarm;
import com.telnonex.activeband.ABSmartAlarmManifest;
import com.telnonex.synchromesh.AlarmReceiver;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ScreenAlarms extends ScreenBase implements View.OnClickListener {

    /**
     * Request code built by joining two numbers as decimal digits: 1 and 3 give "13", which is 13,
     * while 0 and 3 give "03", which is 3.
     */
    int alarm_id;
    private ABSmartAlarmManifest manifest;

    private View root;

    private ListView lv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.screen_alarms, container, false);

        lv = (ListView) root.findViewById(R.id.listView);
        lv.setAdapter(new AlarmsListAdapter());
        
        // Cancels every slot and day pairing, using the same request codes and intent that
        // scheduleNotification builds, so any earlier broadcast matches and is removed.
        for (int j=0; j < ABSmartAlarmManifest.MAX_ALARMS; j++){
        	for (int i = 0; i < 7 ; i++){
        		alarm_id = Integer.parseInt("" + j + i);
        		removeNotification(alarm_id);
        		Log.d("REMOVE ALARM INIT", j + "_" + i);
        	}
        }
        
        return root;

    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(getString(R.string.settings_alarms));

        // Reloading on each resume makes edits saved by ScreenAlarmEdit.onPause appear, and the
        // overridden notifyDataSetChanged rebuilds the index map before the list redraws.
        manifest = ABDatabase.database().userConfig().alarms();
        ((BaseAdapter)lv.getAdapter()).notifyDataSetChanged();

    }

   
    @Override
    public void onClick(View v) {

        int index = 0;
        boolean createOrEditAlarm = false;
        // A row's tag tells its kind: alarm rows carry their ABSmartAlarm, while the add and
        // snooze rows carry a ViewType.
        if (v.getTag() != null && v.getTag() instanceof ABSmartAlarm) {
            ABSmartAlarm alarm = (ABSmartAlarm) v.getTag();
            // look up index of this alarm
            for (int i = 0; i < ABSmartAlarmManifest.MAX_ALARMS; i++) {
                // Matching is by reference, so the tag must be the very object the current
                // manifest returns, which populateAlarmListItem guarantees when it binds the row.
                if (alarm == manifest.getAlarm(i)) {
                    index = i;
                    createOrEditAlarm = true;
                    break;
                }
            }
        } else if (v.getTag() != null && v.getTag() instanceof ViewType) {
            switch ((ViewType) v.getTag()) {
            case ADD_ALARM:
                // find first unused alarm and edit it
                for (int i = 0; i < ABSmartAlarmManifest.MAX_ALARMS; i++) {
                    ABSmartAlarm a = manifest.getAlarm(i);
                    if (!a.inUse()) {
                        // New alarms are passed as -1 - i, so slot 0 becomes -1 and slot 2 becomes
                        // -3; if every slot is in use nothing opens.
                        index = -1 - i;
                        createOrEditAlarm = true;
                        break;
                    }
                }
                break;
            case SET_SNOOZE:
            	showScreen(new ScreenAlarmsSetSnooze());
                break;
            default:
                // Alarm rows are tagged with the alarm object, not ViewType.ALARM, so this branch
                // is reached only by an unexpected tag.
                throw new AssertionError();
            }
        }

        if (createOrEditAlarm) {
            Bundle bundle = new Bundle();
            bundle.putInt("alarmIndex", index);
            showScreen(new ScreenAlarmEdit(), bundle, ScreenAlarmEdit.STACK_TAG);
            if (!isAnyDeviceConnected()) {
                // The edit screen still opens, but a toast reminding the user to connect the watch
                // is requested when no device is connected.
                Settings.setShowToast(Settings.ConnectWatchToast.CWT_SMART_ALARM);
            }
        }
    }

	/**
	 * The day argument is a Calendar DAY_OF_WEEK value (callers pass i + 1, so 1 is Sunday); the
	 * method finds the next such day at the given time and repeats it weekly.
	 */
	private void scheduleNotification(int day, int hour, int minute, int alarm_id) {
		AlarmManager alarmMgr = (AlarmManager)this.getContext().getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(getContext(), AlarmReceiver.class);
	    int flags = (int)System.currentTimeMillis();
		// The request code alone tells broadcasts apart, since the intent is the same for all of
		// them.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(getContext(), alarm_id, intent, 0);
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(System.currentTimeMillis());
		//Difference in days between the requested day of week and today
		int diff = day - cal.get(Calendar.DAY_OF_WEEK);
		int diff2 = 0;
		// First places the target time on today's date so it can be compared with now.
		cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		//Alarm is for today but its time has already passed
		if (System.currentTimeMillis() > cal.getTimeInMillis() && diff == 0)
			diff2 = 1;
		//Move to next week when the day is already past
		if (diff < 0 || diff2 == 1)
			diff += 7;
		//Add the difference in days to the current day.
		cal.add(Calendar.DAY_OF_MONTH, diff);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Log.d("test3", String.format("value = %d", cal.getTimeInMillis()));
		// Fires with RTC_WAKEUP at the computed time and then every seven days.
		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, alarmIntent);
	}
	
	/**
	 * Builds a PendingIntent equal to the one scheduleNotification made for this request code, so
	 * cancel removes that alarm.
	 */
	private void removeNotification(int alarm_id) {
		AlarmManager alarmMgr = (AlarmManager)this.getContext().getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(getContext(), AlarmReceiver.class);
		int flags = (int)System.currentTimeMillis();
		PendingIntent alarmIntent = PendingIntent.getBroadcast(getContext(), alarm_id, intent, 0);
		alarmMgr.cancel(alarmIntent);
	}
    
    class AlarmsListAdapter extends BaseAdapter {

        /**
         * Set by notifyDataSetChanged; canAddMore is set only by getCount; indexMap takes row
         * positions below numAlarms to manifest slots.
         */
        int numAlarms = 0;
        boolean canAddMore = false;
        int[] indexMap = new int[ABSmartAlarmManifest.MAX_ALARMS];

        @Override
        public int getViewTypeCount() {
            return ViewType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            if (canAddMore) {
                // positions below numAlarms are existing alarm rows
                if (position == numAlarms) {
                    return ViewType.ADD_ALARM.ordinal();
                } else if (position > numAlarms) {
                    return ViewType.SET_SNOOZE.ordinal();
                }
            } else {
                // positions below numAlarms are existing alarm rows
                if (position == numAlarms) {
                    return ViewType.SET_SNOOZE.ordinal();
                }
            }

            return ViewType.ALARM.ordinal();
        }

        @Override
        public synchronized View getView(int position, View view,
                ViewGroup parent) {
            ViewType type = ViewType.values()[getItemViewType(position)];

            switch (type) {
            case ALARM: {
                if (view == null) {
                    view = View.inflate(getLatchedActivity(),
                            R.layout.list_item_alarms, null);
                }
                populateAlarmListItem(view, position);
                break;
            }
            case ADD_ALARM: {
                if (view == null) {
                    view = View.inflate(getLatchedActivity(),
                            R.layout.list_item_alarm_add, null);
                }
                // The ViewType tag is what sends a tap on this row to the matching case in
                // onClick.
                view.setTag(type);
                break;
            }
            case SET_SNOOZE: {
                if (view == null) {
                    view = View.inflate(getLatchedActivity(),
                            R.layout.list_item_alarm_set_snooze, null);
                }
                view.setTag(type);
                break;
            }
            }

            view.setOnClickListener(ScreenAlarms.this);

            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            // Collects the slots in use in slot order, so a gap in the manifest does not leave an
            // empty row.
            numAlarms = 0;
            for (int i = 0; i < ABSmartAlarmManifest.MAX_ALARMS; i++) {
                if (manifest.getAlarm(i).inUse()) {
                    indexMap[numAlarms++] = i;
                }
            }
            super.notifyDataSetChanged();
        }

        private void populateAlarmListItem(View view, int position) {
            TextView window, time, onoff, days;
            View overlay;

            window = (TextView) view.findViewById(R.id.list_alarm_window);
            time = (TextView) view.findViewById(R.id.list_alarm_time);
            onoff = (TextView) view.findViewById(R.id.list_alarm_onoff);
            days = (TextView) view.findViewById(R.id.list_alarm_days);
            overlay = view.findViewById(R.id.list_alarm_off_overlay);

            // Translates the row position to its manifest slot through the map built in
            // notifyDataSetChanged.
            ABSmartAlarm alarm = manifest.getAlarm(indexMap[position]);

            int mins = (alarm.stopTimeMinsPastMidnight() - alarm
                    .startTimeMinsPastMidnight());
            if (mins < 0) {
                mins += 1440;
            }
            window.setText(getResources().getString(R.string.alarm_list_window,
                    mins));

            Util.setTimeFieldFormatted(getLatchedActivity(), time,
                    alarm.stopTimeMinsPastMidnight());

            // Stop time split into hour and minute for scheduleNotification: 450 gives 7 and 30.
            int min = alarm.stopTimeMinsPastMidnight();
            int hour = min / 60;
            min -= hour * 60;

            String str = "";
            // 127 is all seven day bits set, shown as every day and scheduled on every weekday.
            if (alarm.dayMask() == 127) {
                str = getResources().getString(R.string.alarm_list_every_day);
                
                ABDatabase abdb = ABDatabase.database();
                // Devices come sorted by priority, and only the first entry counts as primary in
                // the loop below.
                final ABDevice[] devices = abdb.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
                
        		for (ABDevice dev : devices){
        		final boolean isPrimary = devices[0].serialNumber().equals(dev.serialNumber()); 

            	if (dev.hardwareVersion() == 31 && isPrimary){
            		// Each day index i maps to DAY_OF_WEEK i + 1; an enabled alarm is scheduled
            		// and a disabled one cancelled under the same request code.
            		for (int i = 0; i < 7; i ++){
            			alarm_id = Integer.parseInt(""+position+""+i);
            			if (alarm.enabled()){
            				scheduleNotification(i+1, hour, min, alarm_id);
            				Log.d("ADD ALARM", position + "_" + i);
            			}else {
            				removeNotification(alarm_id);
            				Log.d("REMOVE ALARM", position + "_" + i);
            			}
            		}
            	}	
        		}
                
            } else {
                // Otherwise the row lists the abbreviations of the set days, and only those days
                // are scheduled or cancelled: mask 0x0A shows Monday and Wednesday.
                for (int i = 0; i < 7; i++) {
                    if ((alarm.dayMask() & (1 << i)) != 0) {
                        if (str.length() > 0) {
                            str += ",";
                        }
                        str += getResources().getStringArray(
                                R.array.array_days_of_week_abrev)[i];
                        
                        ABDatabase abdb = ABDatabase.database();
                        final ABDevice[] devices = abdb.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
                        
                		for (ABDevice dev : devices){
                		final boolean isPrimary = devices[0].serialNumber().equals(dev.serialNumber()); 

                    	if (dev.hardwareVersion() == 31 && isPrimary){
                    			alarm_id = Integer.parseInt(""+position+""+i);
                    			if (alarm.enabled()){
                    				scheduleNotification(i+1, hour, min, alarm_id);
                    				Log.d("ADD ALARM", position + "_" + i);
                    			}else {
                    				removeNotification(alarm_id);
                    				Log.d("REMOVE ALARM", position + "_" + i);
                    			}
                    	}	
                		}
                    }
                }
            }
            days.setText(str);

            onoff.setText(alarm.enabled() ? R.string.general_button_on
                    : R.string.general_button_off);

            // Tagging the row with the alarm lets onClick find its slot by reference.
            view.setTag(alarm);
            view.setOnClickListener(ScreenAlarms.this);

            // The overlay covers the row only while the alarm is disabled.
            overlay.setVisibility(alarm.enabled() ? View.GONE : View.VISIBLE);
        }

        @Override
        public synchronized int getCount() {
            // Decides here whether the add row exists; the count is the alarms plus the snooze
            // row, plus the add row while a slot is free.
            if (numAlarms < ABSmartAlarmManifest.MAX_ALARMS) {
                canAddMore = true;
            } else {
                canAddMore = false;
            }
            return numAlarms + (canAddMore ? 2 : 1);
        }

        @Override
        public Object getItem(int position) {
            // Rows are identified through view tags, so item and id lookups are not used.
            return null;
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }
    }

    /**
     * The ordinals serve as the adapter's view type ids, so getViewTypeCount returns 3.
     */
    enum ViewType {
        ALARM, ADD_ALARM, SET_SNOOZE;
    }

}
