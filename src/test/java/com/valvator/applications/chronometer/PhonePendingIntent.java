/*
 * Replaces PendingIntent.getBroadcast in the test runtime so each pending broadcast holds its own
 * intent snapshot.
 */
package com.valvator.applications.chronometer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * The host's pending broadcasts as a phone keeps them: a copy of the intent as it was when the
 * app asked for it. Robolectric keeps the app's own intent object, so an intent that the app
 * goes on to change (the alarm's Stop, then Snooze) changes every pending intent made from it.
 * robolectric.properties names this shadow.
 */
@Implements(PendingIntent.class)
public class PhonePendingIntent extends ShadowPendingIntent {
    @Implementation
    protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
        // new Intent(intent) copies the action, data and extras at call time and the superclass
        // stores that copy, while requestCode and flags pass through unchanged.
        return ShadowPendingIntent.getBroadcast(context, requestCode, new Intent(intent), flags);
    }
}
