/*
 * On each broadcast, starts looping the default notification sound and posts a high-priority
 * wake-up notification. Its Stop and Snooze actions and its dismissal are sent to
 * NotificationReceiver.
 */
package com.telnonex.synchromesh;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.valvator.applications.chronometer.R;

public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Static so that a later broadcast can release the still-looping player from an earlier one
	 * before starting a new one.
	 */
	public static MediaPlayer player  = null;
	Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

	@Override
	public void onReceive( Context context, Intent intent ) {
		Log.d("START NOTIF", "START NOTIF");

		String context_r = "android.resource://" + context.getPackageName() + "/" + R.raw.flynn_rider_whatu;
		Uri.parse(context_r);
		if (player != null) {
			player.release();
		}
		// Plays the default notification sound held in uri, and loops until another component
		// stops the player.
		player = MediaPlayer.create(context, this.uri);
		player.setLooping(true);
		player.start();

		RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

		// The vibrate pattern alternates 1000 ms waits and 1000 ms vibrations.
		notificationBuilder.setSmallIcon(R.drawable.theme_standard_settings_icon_smart_sleep_alarm)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))

				.setContentTitle("MMT-365 Smart Alarm")
				.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

				.setContentText( String.format( "Wake Up", "Wake Up" ) )
						// NOTE: this makes it a heads-up notification
				.setPriority(NotificationCompat.PRIORITY_HIGH);


		// Stop and Snooze share request code 0 and the same target, so only their action tells
		// them apart; FLAG_CANCEL_CURRENT replaces an earlier matching PendingIntent.
		Intent delete_intent=new Intent(context,NotificationReceiver.class);
		PendingIntent piDismiss = PendingIntent.getBroadcast(context.getApplicationContext(), 0, delete_intent, 0);

		delete_intent.setAction("Stop");
		PendingIntent piSnooze = PendingIntent.getBroadcast(context.getApplicationContext(), 0, delete_intent, PendingIntent.FLAG_CANCEL_CURRENT);
		notificationBuilder.addAction(R.drawable.delete, "Stop", piSnooze);

		delete_intent.setAction("Snooze");
		PendingIntent piSnooze2 = PendingIntent.getBroadcast(context.getApplicationContext(), 0, delete_intent, PendingIntent.FLAG_CANCEL_CURRENT);
		notificationBuilder.addAction(R.drawable.restart, "Snooze", piSnooze2);

		notificationBuilder.setDeleteIntent(piDismiss);

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each new alarm replace the previous notification.
		mNotificationManager.notify(0 /* ID of notification */, notificationBuilder.build());


	}
	



}
