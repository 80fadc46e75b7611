/*
 * Holds one static Android Context, set through setContext, and routes directory, system-service,
 * asset, preference and error-report access through it. The directory, service, asset and
 * update-time accessors use the context directly, so they throw NullPointerException until
 * setContext has been called. setPreference, getPreference and reportError check for a null
 * context first and then do nothing or return the default. Ordinary settings go to the default
 * shared preferences, typed by the value's runtime class. Error reports go to a separate named
 * preferences file, and each report overwrites the four keys of the previous one.
 */
package com.telnonex.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SystemAccess {

    /**
     * Name of the separate preferences file used only by reportError; the four keys below are
     * written only into that file.
     */
    public static final String ERROR_SHARED_PREFERENCES = "MotionXError";
    public static final String PREF_ERROR_SOURCE = "SOURCE";
    public static final String PREF_ERROR_DESCRIPTION = "DESC";
    public static final String PREF_ERROR_EXCEPTION = "EXCEP";
    public static final String PREF_ERROR_STACK = "STACK";

    /**
     * Shared by every static method here; it stays null until setContext is called, and
     * setContext(null) makes the guarded methods silent again.
     */
    private static Context context;
    
    public static void setContext(Context c) {
        context = c;
    }

    public static Context getContext() {

        return context;
    }
    
    public static File getDataFileDir() {
        return context.getFilesDir();
    }

    public static SensorManager getSensorHandle() {
        return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public static LocationManager getLocationHandle() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
    
    public static boolean hasContext() {
        return (context != null);
    }

    public static long getUptimeMillis() {
        return SystemClock.uptimeMillis(); // doesn't include sleep time
    }

    public static File getCacheDir() {
        return context.getCacheDir();
    }
    
    public static InputStream openAssetsFile(String fileName) throws IOException {
        return context.getAssets().open(fileName);
    }
    
    /**
     * A null value removes the key. Integer, Boolean, String, Float and Long are stored with the
     * matching typed put. Any other type, such as a Double, throws AssertionError, but only when a
     * context is set, because the null-context check comes first. Each call is its own edit,
     * written synchronously by commit().
     */
    public static void setPreference(String key, Object value) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (value == null) {
                prefs.edit().remove(key).commit();
            } else if (value instanceof Integer) {
                prefs.edit().putInt(key, (Integer)value).commit();
            } else if (value instanceof Boolean) {
                prefs.edit().putBoolean(key, (Boolean)value).commit();
            } else if (value instanceof String) {
                prefs.edit().putString(key, (String)value).commit();
            } else if (value instanceof Float) {
                prefs.edit().putFloat(key, (Float)value).commit();
            } else if (value instanceof Long) {
                prefs.edit().putLong(key, (Long)value).commit();
            } else {
                throw new AssertionError("Dont know how to put an item of type: " + value.getClass());
            }
        }
    }
    
    // without a context the default is returned; with one, an unsupported default type yields null
    public static Object getPreference(String key, Object defaultValue) {
        // The default's class picks the typed getter: getPreference("k", 0) reads an int and
        // getPreference("k", 0L) reads a long. If the stored value has a different type,
        // SharedPreferences throws ClassCastException, so callers must pass a default of the type
        // that was stored.
        Object result = defaultValue;
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (defaultValue instanceof Integer) {
                result = prefs.getInt(key, (Integer)defaultValue);
            } else if (defaultValue instanceof Boolean) {
                result = prefs.getBoolean(key, (Boolean)defaultValue);
            } else if (defaultValue instanceof String) {
                result = prefs.getString(key, (String)defaultValue);
            } else if (defaultValue instanceof Float) {
                result = prefs.getFloat(key, (Float)defaultValue);
            } else if (defaultValue instanceof Long) {
                result = prefs.getLong(key, (Long)defaultValue);
            } else {
                result = null;
            }
        }
        return result;
    }
    
    /**
     * Writes exactly one report, replacing any earlier one. A null source or description is stored
     * as an empty string so all four keys are always rewritten.
     */
    public static void reportError(String source, String description, Throwable ex) {
        int prefsMode = Context.MODE_PRIVATE;
        // From Honeycomb on, MODE_MULTI_PROCESS makes SharedPreferences reload the file when
        // another process of the app has changed it, so a report written here can be read
        // elsewhere.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            prefsMode |= Context.MODE_MULTI_PROCESS;
        }
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(ERROR_SHARED_PREFERENCES, prefsMode);
            SharedPreferences.Editor editPrefs = prefs.edit();
            editPrefs.putString(PREF_ERROR_SOURCE, source != null ? source : "");
            editPrefs.putString(PREF_ERROR_DESCRIPTION, description != null ? description : "");
            if (ex != null) {
                editPrefs.putString(PREF_ERROR_EXCEPTION, ex.toString());
                StackTraceElement[] stackArray = ex.getStackTrace();
                // The first frame is taken as is, and each later one is prefixed with a newline
                // and four spaces; frames a and b give "a\n    b". With an empty stack the string
                // stays null, and putString with null removes the key.
                String stackString = null;
                for (StackTraceElement ste : stackArray) {
                    if (stackString == null) {
                        stackString = ste.toString();
                    } else {
                        stackString += "\n    " + ste.toString();
                    }
                }
                editPrefs.putString(PREF_ERROR_STACK, stackString);
            } else {
                editPrefs.putString(PREF_ERROR_EXCEPTION, "");
                editPrefs.putString(PREF_ERROR_STACK, "");
            }
            editPrefs.commit();
        }
    }

    /**
     * Returns the installed APK file's last-modified time in milliseconds since the epoch;
     * File.lastModified gives 0 if the file can't be read. A missing package surfaces as
     * NameNotFoundException.
     */
    public static long getApplicationUpdateTime() throws Exception {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
        final String appFile = appInfo.sourceDir;
        File apk = new File(appFile);
        return apk.lastModified();
    }


}
