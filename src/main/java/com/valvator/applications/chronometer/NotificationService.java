/*
 * Notification listener that turns every posted notification into a local broadcast, so only
 * receivers inside this app hear it. Call-category notifications are reported as "ring" instead of
 * by package.
 */
package com.valvator.applications.chronometer;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Listens to the notifications posted on the phone and tells the app about each one with the
 * local broadcast "GPSLocationUpdates": the extra "Status" holds the posting app's package name,
 * or "ring" for a ringing call. The receiver decides whether the band is told.
 */
public class NotificationService extends NotificationListenerService
{
    private static final String logTag = "NotificationService";

    @Override
    public void onNotificationPosted(StatusBarNotification sbn)
    {
        String status = sbn.getPackageName();
        // category may be null; calling equals on the constant handles that.
        if (Notification.CATEGORY_CALL.equals(sbn.getNotification().category))
        {
            status = "ring";
        }
        Log.i(logTag, "posted by " + sbn.getPackageName() + " -> " + status);

        // A receiver must register for this exact action name with LocalBroadcastManager to hear
        // it.
        Intent intent = new Intent("GPSLocationUpdates");
        intent.putExtra("Status", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
