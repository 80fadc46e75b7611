/*
 * Reacts to a notification broadcast. For Stop, Snooze or any other action, it re-enables sync and
 * dismisses the alarm on every wireless device in the database. Snooze also asks each device to
 * snooze and schedules an AlarmReceiver broadcast for later. After any action, it stops whichever
 * of the two shared media players is playing and cancels notification 0.
 */
package com.telnonex.synchromesh;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABWirelessDevice;

public class NotificationReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("BroadcastReceiver","BroadcastReceiver");
		//Get the action out of the intent
		String action = intent.getAction();
		if ("Stop".equals(action)) {
			Log.v("shuffTest", "Pressed Stop");
			ABDatabase abdb = ABDatabase.database();
			ABDevice[] devices = abdb.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
			for (ABDevice dev : devices) {
				if(dev instanceof ABWirelessDevice ) {
					ABWirelessDevice wirelessDevice = (ABWirelessDevice) dev;
					wirelessDevice.setSyncEnabled(true);
					wirelessDevice.dismissAlarmWithSnooze(false);
				}
			}
		} else if ("Snooze".equals(action)) {
			Log.v("shuffTest", "Pressed Snooze");
			ABDatabase abdb = ABDatabase.database();
			ABDevice[] devices = abdb.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
			// The snooze length is read once before the loop and reused for each device.
			int snoozeMins = ABDatabase.database().userConfig().alarms().getSnoozeDurationMins();
			for (ABDevice dev : devices) {
				if(dev instanceof ABWirelessDevice ) {
					ABWirelessDevice wirelessDevice = (ABWirelessDevice) dev;
					wirelessDevice.setSyncEnabled(true);
					wirelessDevice.dismissAlarmWithSnooze(true);

					AlarmManager alarmMgr;
					PendingIntent alarmIntent;

					alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
					Intent inte = new Intent(context, AlarmReceiver.class);
					// Request code 999 with an identical intent yields the same PendingIntent on
					// each pass, so AlarmManager.set replaces the earlier alarm and only one stays
					// scheduled.
					alarmIntent = PendingIntent.getBroadcast(context, 999, inte, 0);
					// Converts minutes to milliseconds, so 9 minutes gives 540000 ms past the
					// current elapsed time.
					int interval = snoozeMins * 60 * 1000;
					long futureInMillis = SystemClock.elapsedRealtime() + interval;
					// ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes
					// the device when the alarm is due.
					alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, alarmIntent);

				}
			}
		} else {
			Log.v("shuffTest", "Pressed SWIPE");
			ABDatabase abdb = ABDatabase.database();
			ABDevice[] devices = abdb.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
			for (ABDevice dev : devices) {
				if(dev instanceof ABWirelessDevice ) {
					ABWirelessDevice wirelessDevice = (ABWirelessDevice) dev;
					wirelessDevice.setSyncEnabled(true);
					wirelessDevice.dismissAlarmWithSnooze(false);
				}
			}

		}
		if( SyncHelper.player != null ) {
			if(SyncHelper.player.isPlaying()) {
				SyncHelper.player.stop();
				// reset returns the stopped player to its idle state; each player is touched only
				// while it is playing.
				SyncHelper.player.reset();
			}
		}
		if( AlarmReceiver.player != null )
			if ( AlarmReceiver.player.isPlaying()) {
				AlarmReceiver.player.stop();
				AlarmReceiver.player.reset();
			}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes this app's notification with ID 0, whatever action arrived.
		manager.cancel(0);
	}

}
