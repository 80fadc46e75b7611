/*
 * Declares what callers can do with a Bluetooth LE band beyond the base ABDevice contract:
 * firmware transfer from an MXU package, hand alignment, recordings, sync control, alerts and
 * world timezone settings. Commands return an ABResult, while state queries return booleans, ints,
 * arrays or objects directly. Setters split the same way: some return void and others return an
 * ABResult.
 */
package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABRecordingType;
import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activeband.ABDefs.ABSyncInterval;

/**
 * A Bluetooth LE wireless device.
 */
public interface ABWirelessDevice extends ABDevice {

    public String uuid();

    public ABResult beginkilldirect_v18();

    public ABResult beginkilldirect_v30();

    public ABResult beginsetpower2();

    public ABResult beginsetpower3();

    /**
     * @param value value for the register
     */
    public ABResult begin_set_register_32(int value);

    /**
     * Redeclares the ABDevice method with an unchanged signature, next to the wireless-only
     * firmware calls that follow.
     */
    @Override
    public ABResult updateDeviceWithMxuPackage(byte[] mxuPackage);

    public ABResult downloadFirmwareFromMxuPackage(byte[] mxuPackage);

    public ABResult activateFirmware();

    public boolean resetting();

    public ABResult beginHandAlignment();

    public ABResult saveHandAlignment();

    /**
     * Hand alignment can be adjusted in degrees as an int or in steps as a byte, so a step count
     * is limited to the byte range -128 to 127.
     */
    public ABResult adjustHandAlignmentByDegrees(ABHand hand, int degrees);

    public ABResult adjustHandAlignmentBySteps(ABHand hand, byte steps);

    public boolean vibrateOnLoss();

    public void setVibrateOnLoss(boolean vibrateOnLoss);

    public ABRecording inProgressRecording();

    public ABRecordingType recordingInProgress();

    public ABResult startRecordingOfType(ABRecordingType type);

    public ABResult stopRecording();

    public void setBackgroundSyncInterval(ABSyncInterval backgroundSyncInterval);

    public ABSyncInterval backgroundSyncInterval();

    public boolean hasMxu();

    public boolean liveStepsMode();

    public void setSyncEnabled(boolean yesOrNo);

    public boolean syncEnabled();

    public ABResult enableLiveStepData(boolean enable);

    public boolean connecting();

    public boolean connected();

    /**
     * @return true if this band is in diagnostic mode.
     */
    public boolean diagnosticMode();

    public ABResult playUserAlert(int playUserAlert);

    public ABResult beginCallNotification();

    public ABResult beginSMSNotification();

    public void setAdvertisedName(String deviceName);

    public int syncPercentDone();

    public boolean sendingMxu();

    public int mxuPercentDone();

    public boolean needsMxu();

    public void sync();

    public boolean syncing();

    public ABResult resetWorldTimezoneSupport ();

    public boolean worldTimezoneSupport();

    /**
     * Unlike setVibrateOnLoss and setSyncEnabled, which return void, this setter reports an
     * ABResult.
     */
    public ABResult setWorldTimezoneSupport (boolean set);

    public String[] worldTimezonePriorityList();

    public ABResult setWorldTimezonePriorityList(String timezones[]);

    public ABResult resetWorldTimezonePriorityList();

    public ABResult setMattressCalibrationEnabled (boolean enabled);

    public ABResult dismissAlarmWithSnooze(boolean snooze);
}
