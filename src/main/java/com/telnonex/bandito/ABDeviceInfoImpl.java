/*
 * Presents a ConnectedDeviceInfo as an ABDeviceInfo by reading its fields on every call instead of
 * copying them, so later changes to that object show through. The stop-sync setter writes back
 * into the same object, and the two time getters turn the band's second-based values into Java
 * time objects.
 */
package com.telnonex.bandito;

import com.telnonex.activeband.ABDeviceInfo;

import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class ABDeviceInfoImpl implements ABDeviceInfo {

    private final ConnectedDeviceInfo deviceInfo;

    private ABDeviceInfoImpl(ConnectedDeviceInfo info)
    {
        deviceInfo = info;
    }

    /**
     * The private constructor makes this the only way to build one; the given info is kept as a
     * reference in the field.
     */
    public static ABDeviceInfoImpl create(final ConnectedDeviceInfo info)
    {
        return new ABDeviceInfoImpl(info);
    }

    public boolean isInaugural()
    {
        return deviceInfo.inaugural;
    }

    public boolean getInauguralStopSync()
    {
        return deviceInfo.modemManagerShouldStopSync;
    }

    public void setInauguralStopSync(boolean stop)
    {
        deviceInfo.modemManagerShouldStopSync = stop;
    }

    public int getTotalDevicesInDatabase()
    {
        return deviceInfo.totalDevicesInDatabase;
    }

    public String getSerialNumber()
    {
        return deviceInfo.serialNumber;
    }

    public int getFirmwareVersionMajor()
    {
        return deviceInfo.firmwareVersionMajor;

    }

    public int getFirmwareVersionMinor()
    {
        return deviceInfo.firmwareVersionMinor;
    }

    public int getFirmwareVersionBuild()
    {
        return deviceInfo.firmwareVersionBuild;
    }

    public int getHardwareVersion()
    {
        return deviceInfo.hardwareVersion;
    }

    public int getBatteryChargePercent()
    {
        return deviceInfo.batteryChargePercent;
    }

    public TimeZone getBandTimeZone()
    {
        // The offset is seconds times 1000 in int arithmetic, so 3600 becomes 3,600,000 ms; each
        // call returns a new zone named Band.
        return new SimpleTimeZone(deviceInfo.offsetFromGmtSecs * 1000, "Band");
    }

    public Date getBandTimeGMT()
    {
        // The 1000L makes the product a long, because epoch seconds such as 1,500,000,000 times
        // 1000 exceed the int range.
        return new Date(deviceInfo.deviceTimeEpochSecs * 1000L);
    }

    public boolean isLowBattery()
    {
        return deviceInfo.deviceHasLowBattery;
    }

}
