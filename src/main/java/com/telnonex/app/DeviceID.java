/*
 * Returns a per-installation identifier. It is read or computed at most once per process, then
 * kept in a static field and in private SharedPreferences, so later launches reuse the stored
 * value.
 */
package com.telnonex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import java.util.UUID;

public class DeviceID {
    private static String uniqueID = null;
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

    synchronized public static String id(Context ctx) {
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = ctx.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID); 
                // For this one ANDROID_ID value a random UUID is used. Otherwise a name-based UUID
                // is built from the application class name plus ANDROID_ID, so the same inputs
                // give the same ID.
                if ("9774d56d682e549c".equals(id)) {
                    uniqueID = UUID.randomUUID().toString();
                } else {
                    ApplicationInfo ai = ctx.getApplicationInfo();
                    uniqueID = UUID.nameUUIDFromBytes((ai.className + id).getBytes()).toString();
                }
                // commit writes synchronously while the class lock is still held.
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                editor.commit();
            }
        }
        return uniqueID;
    }
}
