package com.telnonex.bandwireless;

import com.telnonex.support.Logger;

/**
 * Provides name of class used to access API for Bluetooth LE.
 */
public enum BleAPI
{
	Android		("android.bluetooth.BluetoothGatt"),
	
	// No BleAPI available.
	None		("");
	
	private final static Logger log = Logger.getLogger(BleAPI.class);
	private final String value;
	BleAPI(String value) {this.value = value;}
	private String getClassName() {return value;}
	
	/*
	 * Platform test for host
	 */

	// Set the BleAPI for this platform:
	public static BleAPI PLATFORM = getPlatform();
	
	/**
	 * Probes each constant's class name in declaration order and takes the first that loads.
	 */
	private static BleAPI getPlatform()
	{
		BleAPI ret = None;
		for (BleAPI item : BleAPI.values())
		{
			try
			{
				log.debug("item: " + item.name() + " class: " + item.getClassName());
				// None has an empty name, which never loads, so the loop returns None by default
				// when Android classes are missing.
				Class.forName(item.getClassName());
				ret = item;
				break;
			}
			catch (Exception e)
			{
				log.error(item.name() + " not found");
			}
		}
		return ret;
	}
}
