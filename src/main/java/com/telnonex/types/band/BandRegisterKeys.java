/*
 * Constants for the band's register interface: most FP_REGISTER_* constants are byte register ids,
 * and the int constants give values or keys to write. Pairing of a value or key with its register
 * rests on names and comments only; no code here links them. Ids above 0x7F need a (byte) cast and
 * hold negative Java values, so 0xF0 is -16, 0xC8 is -56 and 0xFF is -1. No two register ids here
 * are equal, so a new register needs an unused byte.
 */
package com.telnonex.types.band;

public class BandRegisterKeys {

    // register map

    public static final byte FP_REGISTER_READ_ACCEL_ID                      = (byte)0xF0;

    public static final byte FP_REGISTER_ENTER_BSL                          = 0x05;
    // And the value for writing to the enter-BSL register:
    public static final int FP_REGISTER_ENTER_BSL_KEY                       = 17526;    // 0x4476, "Dv"


    /**
     * Three rate registers at consecutive ids 0x00 to 0x02 for normal, idle and rest; their names
     * mark the value as hertz, unlike the coded bandwidth values further down.
     */
    public static final byte FP_REGISTER_NORMAL_ACCEL_RATE_HZ               = 0x00;

    public static final byte FP_REGISTER_IDLE_ACCEL_RATE_HZ                 = 0x01;

    public static final byte FP_REGISTER_REST_ACCEL_RATE_HZ                 = 0x02;


    //---------------------------------------------------------------------------------------------
    // New image programming
    //

    public static final byte FP_REGISTER_ERASE_FLASH                        = 0x04;
    /**
     * Keys are 16-bit patterns held in int; this one differs from
     * FP_REGISTER_DEFERRED_ERASE_FLASH_KEY, and the caller chooses which to write.
     */
    public static final int FP_REGISTER_ERASE_FLASH_KEY                     = 22391;    // 0x5777, "Ww"

    public static final byte FP_REGISTER_START_SERIAL_FLASH_IMAGE_WRITE    = 0x07;

    //---------------------------------------------------------------------------------------------
    //

    public static final byte FP_REGISTER_WRITE_FAKE_RECORDS                 = 0x06;
    /**
     * 0xDEAD is above Short.MAX_VALUE (32767), so narrowing it to short would make it negative.
     */
    public static final int FP_REGISTER_WRITE_FAKE_RECORDS_KEY              = 57005; //0xDEAD

    // Tell the band to do a software reset
    public static final byte FP_REGISTER_REBOOT                             = 0x0F;
    public static final int FP_REGISTER_REBOOT_KEY                          = 4919;   // 0x1337


    public static final byte FP_REGISTER_TEST_MODE_CONTROL                  = 0x11;


    /**
     * No value constants are defined for these two recording registers, so callers supply raw
     * values.
     */
    public static final byte FP_REGISTER_AUTO_STOP_RECORDING_AT_SYNC_MASK   = 0x17;

    public static final byte FP_REGISTER_CONTROL_RECORDING                  = 0x19;


    // Tell the band where its being worn. Values are in FP_REGISTER_VALUE_MEASUREMENT_LOCATION_ below
    public static final byte FP_REGISTER_MEASUREMENT_LOCATION               = 0x37;

    /**
     * Power modes are the plain integers 1 through 5; no constant defines a mode 0.
     */
    public static final byte FP_REGISTER_BAND_POWER_MODE                    = 0x65;
    public static final int FP_REGISTER_VALUE_BAND_POWER_MODE_1             = 1;
    public static final int FP_REGISTER_VALUE_BAND_POWER_MODE_2             = 2;
    public static final int FP_REGISTER_VALUE_BAND_POWER_MODE_3             = 3;
    public static final int FP_REGISTER_VALUE_BAND_POWER_MODE_4             = 4;
    public static final int FP_REGISTER_VALUE_BAND_POWER_MODE_5             = 5;


    // Values are FP_EXTERNAL_NOTIFICATION_ below
    public static final byte FP_REGISTER_EXTERNAL_NOTIFICATION              = 0x40;



    /**
     * Compare a received byte id against these constants, not the unsigned numbers, because as
     * bytes they are -56 and -1.
     */
    public static final byte FP_REGISTER_FATAL_ERROR_CODE                   = (byte)0xC8;

    public static final byte FP_REGISTER_BUILD_CHECKSUM                     = (byte)0xFF;


    /**
     * Sleep and battery switches grouped together although their ids (0x10, 0x1A, 0x18, 0x16) are
     * not consecutive; none has value constants.
     */
    public static final byte FP_REGISTER_RECORD_RAW_SLEEP                   = 0x10;
    public static final byte FP_REGISTER_RECORD_SLEEP_24_7                  = 0x1A;
    public static final byte FP_REGISTER_DISABLE_MODEM_LIGHTS               = 0x18;
    public static final byte FP_REGISTER_IGNORE_CRITICAL_BATTERY_LEVEL      = 0x16;


    public static final byte FP_REGISTER_COLLECT_RAW_ACCEL                  = 0x03;


    public static final byte FP_REGISTER_VIRTUAL_DISCONNECT_USB             = (byte) 0x1B;


    /**
     * Smart-alarm registers are scattered: on duration 0x0A, repeat period 0x0B, max run time
     * 0x0C, snooze duration 0x32 and dismiss control 0x33, the only one with value constants.
     */
    public static final byte FP_REGISTER_SMART_ALARM_REPEAT_PERIOD_MS       = 0x0B;

    // Configures accelerometer bandwidth.
    // Supported values are:
    public static final int FP_REGISTER_ACCEL_BW                            = 0x66;
    /**
     * FP_REGISTER_ACCEL_BW above is declared int, unlike the byte ids, so passing it as a byte
     * argument needs a cast. Codes 0x00 to 0x05 step through bandwidths that halve each time, so
     * code n is the 1000/2^n Hz entry, e.g. 0x03 is 125 Hz.
     */
    public static final int FP_REGISTER_VALUE_ACCEL_BW_1000HZ               = 0x00;
    public static final int FP_REGISTER_VALUE_ACCEL_BW_500HZ                = 0x01;
    public static final int FP_REGISTER_VALUE_ACCEL_BW_250HZ                = 0x02;
    public static final int FP_REGISTER_VALUE_ACCEL_BW_125HZ                = 0x03;
    public static final int FP_REGISTER_VALUE_ACCEL_BW_62_5HZ               = 0x04;
    public static final int FP_REGISTER_VALUE_ACCEL_BW_31_25HZ              = 0x05;



    public static final byte FP_REGISTER_ENABLE_SHOW_GOAL_STATUS            = 0x15;


    public static final byte FP_REGISTER_MODE_CHANGE_UI_DURATION_MS         = 0x14;



    // Update request modulus, in minutes
    public static final byte FP_REGISTER_BLE_UPDATE_REQ_MODULUS_M           = 0x22;


    public static final byte FP_REGISTER_SMART_ALARM_ON_DURATION_MS         = 0x0A;


    // These two registers control the sleep thresholds
    public static final byte FP_REGISTER_SLEEP_THRESHOLD_LIGHT              = 0x08;
    public static final byte FP_REGISTER_SLEEP_THRESHOLD_AWAKE              = 0x09;



    public static final byte FP_REGISTER_FILESYS_UUID                       = 0x13;

    public static final byte FP_REGISTER_ALLOW_STORING_VBAT_MEAS           = 0x12;


    public static final byte FP_REGISTER_HELLO_PDU_INFO_FLAGS               = 0x0E;


    /**
     * Location values 0 to 4 for register 0x37, with 0 meaning unknown.
     */
    public static final int FP_REGISTER_VALUE_MEASUREMENT_LOCATION_UNKNOWN = 0;
    public static final int FP_REGISTER_VALUE_MEASUREMENT_LOCATION_WRIST    = 1;
    public static final int FP_REGISTER_VALUE_MEASUREMENT_LOCATION_MATTRESS = 2;
    public static final int FP_REGISTER_VALUE_MEASUREMENT_LOCATION_CHEST    = 3;
    public static final int FP_REGISTER_VALUE_MEASUREMENT_LOCATION_POCKET   = 4;


    //---------------------------------------------------------------------------------------------

    public static final byte FP_REGISTER_APP_SYNC_STATE                     = 0x64;


    /**
     * BLE settings fill ids 0x1D to 0x29: advertising, connection interval, sleep timeout,
     * transmit power, update modulus, notification mask and disconnect mode.
     */
    public static final byte FP_REGISTER_BLE_ADVERTISING_TIMEOUT_S          = 0x1F;
    public static final byte FP_REGISTER_BLE_INITIAL_CONN_INTERVAL_MS       = 0x1D;
    public static final byte FP_REGISTER_BLE_SLOW_ADVERTISING_INTERVAL_MS   = 0x1E;


    public static final byte FP_REGISTER_BATTERY_MON_RATE_CTRL              = (byte)0x1C;

    /**
     * A second erase key distinct from FP_REGISTER_ERASE_FLASH_KEY (22391); no register is tied to
     * it here.
     */
    public static final int FP_REGISTER_DEFERRED_ERASE_FLASH_KEY            = 0x6445;


    public static final byte FP_REGISTER_UI_LED_MAPPING_CONTROL             = 0x3C;


    public static final byte FP_REGISTER_SMART_ALARM_MAX_RUN_TIME_S         = 0x0C;
    public static final byte FP_REGISTER_CLOCK_ADJUST_HANDS                 = 0x3D;


    public static final byte FP_REGISTER_UI_PLAY_USER_ALERT               = 0x41;


    public static final byte FP_REGISTER_BLE_FAST_ADVERTISING_INTERVAL_MS   = 0x26;
    public static final byte FP_REGISTER_BLE_FAST_ADVERTISING_TIMEOUT_S     = 0x27;

    public static final byte FP_REGISTER_BLE_NOTIFICATION_MASK              = 0x23;
    public static final byte FP_REGISTER_BLE_NOTIFICATION_MASK_SET          = 0x24;     // only supports setting
    public static final byte FP_REGISTER_BLE_NOTIFICATION_MASK_CLEAR        = 0x25;     // only supports clearing

    // Bits of the BLE notification mask
    public static final int FP_BLE_NOTIFICATION_MASK_BIT_UPDATE_REQ             = 1;
    /**
     * Each bit is a distinct power of two from 1 to 64, so they combine with |; e.g. UPDATE_REQ |
     * BATTERY is 9, and all seven together make 127.
     */
    public static final int FP_BLE_NOTIFICATION_MASK_BIT_GET_ACTIVE             = 2;
    public static final int FP_BLE_NOTIFICATION_MASK_BIT_SMART_ALARM            = 4;
    public static final int FP_BLE_NOTIFICATION_MASK_BIT_BATTERY                = 8;
    public static final int FP_BLE_NOTIFICATION_MASK_BIT_VIBRATE_ON_LOSS        = 16;
    public static final int FP_BLE_NOTIFICATION_MASK_BIT_REPORT_WORKOUT_STEPS   = 32;
    public static final int FP_BLE_NOTIFICATION_MASK_BIT_RECORDING_START_STOP   = 64;


    // Values are FP_REGISTER_VALUE_DISCONNECT_ below
    public static final byte FP_REGISTER_BLE_CLEAN_DISCONNECT_MODE          = 0x28;

    public static final byte FP_REGISTER_BLE_MAX_ADVERTISE_TIME_M           = 0x29;

    public static final byte FP_REGISTER_SMART_ALARM_SNOOZE_DURATION_MINS   = 0x32;
    /**
     * External-notification values 1 and 2 for register 0x40, declared among the smart-alarm and
     * BLE constants.
     */
    public static final int FP_EXTERNAL_NOTIFICATION_NEW_CALL               = 0x01;
    public static final int FP_EXTERNAL_NOTIFICATION_NEW_MESSAGE            = 0x02;


    public static final byte FP_REGISTER_BLE_SLEEP_TIMEOUT_S                = 0x20;
    public static final byte FP_REGISTER_BLE_TX_OUTPUT_POWER_NEG_DBM        = 0x21;



    public static final byte FP_REGISTER_SMART_ALARM_DISMISS_CONTROL        = 0x33;
    // ----
    public static final int FP_REGISTER_VALUE_SMART_ALARM_STOP              = 0x00;
    public static final int FP_REGISTER_VALUE_SMART_ALARM_SNOOZE            = 0x01;
    // ----


    public static final int FP_REGISTER_VALUE_DISCONNECT_RESUME_ADVERTISING = 0x00;
    /**
     * Disconnect-mode values for register 0x28.
     */
    public static final int FP_REGISTER_VALUE_DISCONNECT_SLEEP_ONCE         = 0x01;
    /**
     * 0xE9 is 233, above the signed byte range, so narrowing it to byte needs an explicit cast and
     * yields -23.
     */
    public static final int FP_REGISTER_VALUE_DISCONNECT_SLEEP_ALWAYS       = 0xE9;

}
