/*
 * Static switches shared by all callers; only btWirelessBandEnabled starts true.
 */
package com.telnonex.types.band;

public class BandAidConfig {

	public static boolean localBandEnabled = false;
	public static boolean btWirelessBandEnabled = true;
	public static boolean jsonExportEnabled = false;

}
