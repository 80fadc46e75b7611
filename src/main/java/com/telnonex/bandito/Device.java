/*
 * Returns the Android device model name, read from Build.MODEL.
 */
package com.telnonex.bandito;

import android.os.Build;

class Device {
	public static String getModelName() {
		return Build.MODEL;
	}
}
