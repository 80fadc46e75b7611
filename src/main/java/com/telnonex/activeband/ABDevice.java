/*
 * Declares one band device as the library exposes it: identity and firmware queries, sleep
 * measurement site settings, sync bookkeeping, opaque user data with a name and priority, battery
 * readings, history queries, and firmware package checks, update and reset operations. Time values
 * are ints, and each method named with TimeZone returns the zone that goes with the matching time.
 * A listener can be attached for band events, and diagnostics gives access to test operations.
 */
package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABDeviceType;
import com.telnonex.activeband.ABDefs.ABLocation;
import com.telnonex.activeband.ABDefs.ABMarker;
import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activeband.ABDefs.ABSleepMeasurementSite;

import java.util.ArrayList;

public interface ABDevice {

    void setListener(ABBandEventListener listener);

    ABBandEventListener listener();

    ABDeviceType type();

    String serialNumber();

    String firmwareVersion();

    ABSleepMeasurementSite sleepMeasurementSite();

    ABResult setSleepMeasurementSite(ABSleepMeasurementSite site);

    ABResult resetSleepMeasurementSite();

    int lastSyncTime();

    int lastSyncHostTimeZone();

    int lastSuccessfulSyncTime();

    int lastSyncOldestRecTime();

    int lastSyncNewestRecTime();

    int lastSyncOldestRecTimeZone();

    int lastSyncNewestRecTimeZone();

    ABResult limitSyncDataToDaysPast(int daysInPastToSync);

    boolean needsSync();

    byte[] userData();

    void setUserData(byte[] userData);

    String userName();

    void setUserName(String userName);

    int userPriority();

    void setUserPriority(int userPriority);

    int batteryLevelTime();

    int batteryLevelPercent();

    int batteryLevelHostTimeZone();

    int brandId();

    int modelId();

    int hardwareVersion();

    boolean supportsDownloadAndActivate();

    /**
     * Each history query below takes a start and an end bound in GMT; markers can be asked for as
     * a set, giving marker and time pairs, or singly, giving only the times.
     */
    ArrayList<ABErrorLogEvent> getErrorLogEventsFromTime(int startTimeGMT, int endTimeGMT);

    ABMarkerTime[] getMarkersWithTime(ABMarker[] markers, int startTimeGMT, int endTimeGMT);

    int[] getTimesOfMarker(ABMarker marker, int startTimeGMT, int endTimeGMT);

    ABChargeInfo[] chargeHistoryFromDate(int startDateGMT, int endDateGMT);

    ABBatteryInfo[] batteryHistoryFromDate(int startDateGMT, int endDateGMT);

    ABHardwareStats[] hardwareStatisticsFromDate(int startDateGMT, int endDateGMT);

    ABLocation location();

    ABResult updateDeviceWithMxuPackage(byte[] mxuPackageRAM);

    ABResult quickCheckMxuPackage(byte[] mxu);

    ABResult quickCheckMxuPackage(byte[] mxu, String[] outFirmwareVersion);

    ABResult resetBand();

    ABResult resetBandDeleteDevice();

    ABDiagnostics diagnostics();
}
