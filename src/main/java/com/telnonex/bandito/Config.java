/*
 * Static accessors store sync intervals, connect rates and a background-suspend flag in one
 * private SharedPreferences file, and return built-in defaults for keys that were never written.
 * Each setter commits its value synchronously and then transmits GLOBAL_CONFIG_CHANGE to announce
 * the change. setContext has to be called before any getter or setter, because every access finds
 * the preferences through the stored context.
 */
package com.telnonex.bandito;

import android.content.Context;
import android.content.SharedPreferences;

import com.telnonex.support.broadcaster.Broadcaster;
import com.telnonex.support.broadcaster.PortEvent;

public final class Config {

	private static final String PREFS_KEY = "MotionXPrefs";
	private static final String PREFS_KEY_SYNC_INTERVAL_FG = "SYNC_INTERVAL_FG";
	/**
	 * The background interval is stored under the plain "SYNC_INTERVAL" name, unlike the _FG keys;
	 * changing any key string strands the values already stored under the old name.
	 */
	private static final String PREFS_KEY_SYNC_INTERVAL_BG = "SYNC_INTERVAL";
	private static final String PREFS_KEY_CONNECT_RATE_FG = "CONNECT_RATE_FG";
	private static final String PREFS_KEY_CONNECT_RATE_BG = "CONNECT_RATE_BG";
	private static final String PREFS_KEY_CONNECT_RATE_FASTEST = "CONNECT_RATE_FASTEST";
	private static final String PREFS_KEY_BG_SUSPEND_ENABLE = "BG_SUSPEND";

	/**
	 * Defaults are returned only when a key is absent, not when a stored value is zero.
	 */
	private static final int DEFAULT_SYNC_INTERVAL_FG = 1;
	private static final int DEFAULT_SYNC_INTERVAL_BG = 20;
	private static final int DEFAULT_CONNECT_RATE_FG = 200;
	private static final int DEFAULT_CONNECT_RATE_BG = 1000;
	private static final int DEFAULT_CONNECT_RATE_FASTEST = 50;
	private static final boolean DEFAULT_SYNC_BG_SUSPEND_ENABLE = false;

	/**
	 * Stays null until setContext is called; prefs() and edit() then throw NullPointerException.
	 */
	private static Context context;

	public static void setContext(Context c) {
		context = c;
	}

	private static SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
	}

	/**
	 * Opens the same file as prefs(), but changes made through the returned editor take effect
	 * only once they are committed.
	 */
	private static SharedPreferences.Editor edit() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY,
				Context.MODE_PRIVATE);
		return prefs.edit();
	}

	public static void setForegroundSyncInterval(int s) {
		SharedPreferences.Editor edit = edit();
		edit.putInt(PREFS_KEY_SYNC_INTERVAL_FG, s);
		// commit writes synchronously before the broadcast is sent, so a value read after the
		// event is already the new one.
		edit.commit();
		broadcast();
	}

	public static int getForegroundSyncInterval() {
		return prefs().getInt(PREFS_KEY_SYNC_INTERVAL_FG,
				DEFAULT_SYNC_INTERVAL_FG);
	}

	public static void setBackgroundSyncInterval(int s) {
		SharedPreferences.Editor edit = edit();
		edit.putInt(PREFS_KEY_SYNC_INTERVAL_BG, s);
		edit.commit();
		broadcast();
	}

	public static int getBackgroundSyncInterval() {
		return prefs().getInt(PREFS_KEY_SYNC_INTERVAL_BG,
				DEFAULT_SYNC_INTERVAL_BG);
	}

	public static void setForegroundConnectRate(int s) {
		SharedPreferences.Editor edit = edit();
		edit.putInt(PREFS_KEY_CONNECT_RATE_FG, s);
		edit.commit();
		broadcast();
	}

	public static int getForegroundConnectRate() {
		return prefs().getInt(PREFS_KEY_CONNECT_RATE_FG,
				DEFAULT_CONNECT_RATE_FG);
	}

	public static void setBackgroundConnectRate(int s) {
		SharedPreferences.Editor edit = edit();
		edit.putInt(PREFS_KEY_CONNECT_RATE_BG, s);
		edit.commit();
		broadcast();
	}

	public static int getBackgroundConnectRate() {
		return prefs().getInt(PREFS_KEY_CONNECT_RATE_BG,
				DEFAULT_CONNECT_RATE_BG);
	}

	public static void setFastestConnectRate(int s) {
		SharedPreferences.Editor edit = edit();
		edit.putInt(PREFS_KEY_CONNECT_RATE_FASTEST, s);
		edit.commit();
		broadcast();
	}

	public static int getFastestConnectRate() {
		return prefs().getInt(PREFS_KEY_CONNECT_RATE_FASTEST,
				DEFAULT_CONNECT_RATE_FASTEST);
	}

	public static void setBackgroundSuspendEnable(boolean s) {
		SharedPreferences.Editor edit = edit();
		edit.putBoolean(PREFS_KEY_BG_SUSPEND_ENABLE, s);
		edit.commit();
		broadcast();
	}

	public static boolean getBackgroundSuspendEnable() {
		return prefs().getBoolean(PREFS_KEY_BG_SUSPEND_ENABLE,
				DEFAULT_SYNC_BG_SUSPEND_ENABLE);
	}

	/**
	 * Sent by every setter, even when the stored value did not change.
	 */
	private static void broadcast() {
		Broadcaster.get().transmit(PortEvent.GLOBAL_CONFIG_CHANGE);
	}
}
