package com.telnonex.types.commandstatus;

/**
 * This class contains all known message and notification
 * IDs sent to and from the band.
 */
public final class CommandStatusIDs
{
    /* ID ranges
     * 0x1000: settings, 0x2000: notifications, 0x3000: data requests
     */
    private static final int ID_BASE = 0x1000;
    /**
     * The ID bases split the ID space by category. Each group adds small offsets to its base,
     * which must stay below 0x1000 so groups do not overlap.
     */
    private static final int NOTF_ID_BASE = 0x2000;
    private static final int REQ_ID_BASE = 0x3000;

    /* Settings
     * --------
     */
    public static final int ID_BLE_SET_CONNECTION_INTERVAL = ID_BASE+0x01;
    public static final int ID_BLE_SET_CONNECTION_INTERVAL_V2 = ID_BASE+0x06;
    public static final int ID_READ_BAND_UTC = ID_BASE + 0x02;
    public static final int ID_BLE_SET_BAND_ADVERTISED_NAME = ID_BASE + 0x03;
    public static final int ID_BLE_REQUEST_PAIRING = ID_BASE + 0x04;
    public static final int ID_SET_AUTH_RESPONSE = ID_BASE + 0x05;

    /* Notifications
     * -------------
     */
    //tells the phone to change the connection interval
    public static final int NOTF_ID_BLE_CONNECTION_INTERVAL = NOTF_ID_BASE+0x01;
    //tells the phone to sync
    public static final int NOTF_ID_SYNC_ME_REQUEST = NOTF_ID_BASE + 0x02;
    //sends information about an incoming call or other notification
    public static final int NOTF_ID_ALERT_NOTIFICATION = NOTF_ID_BASE+0x03;
    //reports the pairing status
    public static final int NOTF_ID_BLE_PAIRING_STATUS = NOTF_ID_BASE+0x04;
    //indicates changes of the battery state
    public static final int NOTF_ID_BATTERY_LOW = NOTF_ID_BASE+0x05;
    public static final int NOTF_ID_BATTERY_FULLY_CHARGED = NOTF_ID_BASE+0x06;
    //alerts the phone that we need more info on the authentication response
    public static final int NOTF_ID_REQUEST_AUTH_RESPONSE = NOTF_ID_BASE + 0x0F;
    //indicates a fatal error has been detected and is stored in the data field
    public static final int NOTF_ID_FATAL_ERROR_DETECTED = NOTF_ID_BASE+0x10;
    //indicates that power mode has changed on the band
    public static final int NOTF_ID_POWER_MODE = NOTF_ID_BASE+0x11;
    //reports the band configuration
    public static final int NOTF_ID_BAND_CONFIGURATION = NOTF_ID_BASE + 0x12;
    //alert on phone when gesture detected
    public static final int NOTF_ID_BAND_GESTURE_DETECT = NOTF_ID_BASE + 0x13;
    //minute-wise step count
    public static final int NOTF_ID_BAND_PARTIAL_MIN_STEP_CUM = NOTF_ID_BASE + 0x14;
    public static final int NOTF_ID_BLE_CONNECTION_TIMEOUT = NOTF_ID_BASE + 0x15;

    //sends latest status for steps, alarm time, distance etc. for workout-mode screen on phone
    public static final int NOTF_ID_WORKOUT_STEPS = NOTF_ID_BASE+0x08;
    //indicates a button has been pressed
    public static final int NOTF_ID_BUTTON_PRESS = NOTF_ID_BASE+0x09;
    /**
     * VALUE_ID constants are payload values for the notification just above them, not message IDs.
     */
    public static final int VALUE_ID_BUTTON_PRESS_SINGLE = 0x01;
    public static final int VALUE_ID_BUTTON_PRESS_DOUBLE = 0x02;
    //indicates the band is disconnecting and disabling
    public static final int NOTF_ID_DISCONNECT_AND_DISABLE = NOTF_ID_BASE+0x0A;
    //reports the battery state
    public static final int NOTF_ID_BATTERY_INFO = NOTF_ID_BASE+0x0B;
    public static final int VALUE_ID_BATTERY_INFO_FULLY_CHARGED = 0x01;
    public static final int VALUE_ID_BATTERY_INFO_LOW = 0x02;
    public static final int VALUE_ID_BATTERY_INFO_ON_CHARGER = 0x03;
    public static final int VALUE_ID_BATTERY_INFO_OFF_CHARGER = 0x04;
    //indicates a recording was started in a given type (with value depending on type)
    public static final int NOTF_ID_RECORDING_STARTED = NOTF_ID_BASE+0x0C;
    public static final int VALUE_ID_RECORDING_TYPE_TIMED_STEP = 0x01;
    public static final int VALUE_ID_RECORDING_TYPE_SLEEP = 0x02;
    public static final int VALUE_ID_RECORDING_TYPE_POWER_NAP = 0x03;
    //indicates a recording was stopped
    public static final int NOTF_ID_RECORDING_STOPPED = NOTF_ID_BASE+0x0D;
    //indicates a recording was automatically stopped
    public static final int NOTF_ID_RECORDING_AUTO_STOPPED = NOTF_ID_BASE+0x0E;
    //indicates the smart alarm was dismissed
    public static final int NOTF_ID_SMART_ALARM_DISMISSED = NOTF_ID_BASE + 0x07;
    public static final int VALUE_ID_SMART_ALARM_DISMISSED_NORMAL = 0x00;
    public static final int VALUE_ID_SMART_ALARM_DISMISSED_WITH_SNOOZE = 0x01;
    public static final int VALUE_ID_SMART_ALARM_DISMISSED_WITH_TIMEOUT = 0x02;

    /* Data Requests
     * -------------
     */
    public static final int REQ_ID_CURRENT_DAILY_STEP_TOTALS = REQ_ID_BASE+0x01;
    public static final int REQ_ID_BLE_BAND_ADVERTISED_NAME = REQ_ID_BASE + 0x03;
}
