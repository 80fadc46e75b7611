/*
 * Read-only snapshot of a connected band: band clock and zone, serial number, firmware version
 * split into major, minor and build, hardware version, battery state and device count.
 */
package com.telnonex.activeband;

import java.util.Date;
import java.util.TimeZone;

public interface ABDeviceInfo {

    public Date getBandTimeGMT();

    public TimeZone getBandTimeZone();

    public String getSerialNumber();

    public int getFirmwareVersionMajor();

    public int getFirmwareVersionMinor();

    public int getFirmwareVersionBuild();

    public int getHardwareVersion();

    public boolean isLowBattery();

    public int getBatteryChargePercent();

    public boolean isInaugural();

    public void setInauguralStopSync(boolean stopSync);

    public int getTotalDevicesInDatabase();

}
