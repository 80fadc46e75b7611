/*
 * Plain mutable holder for a connected device's firmware and hardware versions, battery state,
 * clock and GMT offset, serial number and sync flags.
 */
package com.telnonex.bandito;

public class ConnectedDeviceInfo {
	public int firmwareVersionMinor;
	public int firmwareVersionMajor;
	public int firmwareVersionBuild;
	public int hardwareVersion;
	public boolean deviceHasLowBattery;
	public int batteryChargePercent;
	public int totalDevicesInDatabase;
	public int deviceTimeEpochSecs;
	public int offsetFromGmtSecs;
	public String serialNumber;
	public boolean modemManagerShouldStopSync;
	public boolean inaugural;
}
