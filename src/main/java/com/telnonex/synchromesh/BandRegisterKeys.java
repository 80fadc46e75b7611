/*
 * Collects the numeric constants for band control registers: register addresses, the values some
 * registers accept, BLE notification mask bits, and multi-byte key values. Addresses are mostly
 * byte constants, written in hex for the control registers and in decimal for the BLE registers.
 * Value, mask and key constants are ints, because they are register contents rather than addresses
 * and some exceed the byte range.
 */
package com.telnonex.synchromesh;

public class BandRegisterKeys {
	/**
	 * Hex literals above 0x7f need the (byte) cast to compile, so this constant holds -1 as a
	 * signed Java byte.
	 */
	final public static byte FP_REGISTER_BUILD_CHECKSUM = (byte) 0xff;
	    	
    // Control Registers
    final public static byte FP_REGISTER_NORMAL_ACCEL_RATE_HZ = (byte) 0x0;
    final public static byte FP_REGISTER_IDLE_ACCEL_RATE_HZ = (byte) 0x1;
    final public static byte FP_REGISTER_REST_ACCEL_RATE_HZ = (byte) 0x2;
    final public static byte FP_REGISTER_COLLECT_RAW_ACCEL = (byte) 0x3;
    final public static byte FP_REGISTER_RECORD_RAW_SLEEP = (byte) 0x10;
    final public static byte FP_REGISTER_ERASE_FLASH            = (byte) 0x4;
    final public static byte FP_REGISTER_WRITE_FAKE_RECORDS   = (byte) 0x6;
    final public static byte FP_REGISTER_START_SERIAL_FLASH_IMAGE_WRITE = (byte) 0x7;
    final public static byte FP_REGISTER_ENTER_BSL = (byte) 0x05;
    final public static byte FP_REGISTER_TEST_MODE_CONTROL = (byte) 0x11;
    final public static byte FP_REGISTER_SLEEP_THRESHOLD_LIGHT = (byte) 0x08;
    final public static byte FP_REGISTER_SLEEP_THRESHOLD_AWAKE = (byte) 0x09;
    final public static byte FP_REGISTER_SMART_ALARM_ON_DURATION_MS = (byte) 0x0a;
    final public static byte FP_REGISTER_SMART_ALARM_REPEAT_PERIOD_MS = (byte) 0x0b;
    final public static byte FP_REGISTER_SMART_ALARM_MAX_RUN_TIME_S = (byte) 0x0c;
    final public static byte FP_REGISTER_HELLO_PDU_INFO_FLAGS  = (byte)0x0e;
    final public static byte FP_REGISTER_REBOOT  = (byte) 0x0f;
    /**
     * Stored as -16 as a signed byte; comparisons against raw register bytes must use the same
     * signed form.
     */
    public static final byte FP_REGISTER_READ_ACCEL_ID = (byte) 0xf0;
    /**
     * No cast is needed here because 0x3a fits in a signed byte.
     */
    public static final byte FP_REGISTER_SLEEP_MEASUREMENT_TYPE = 0x3a;
    public static final byte FP_REGISTER_SLEEP_MEASUREMENT_SENSITIVITY = 0x3b;
    public static final byte FP_REGISTER_UI_LED_MAPPING_CONTROL = (byte) 0x3c;
    public static final byte FP_REGISTER_CLOCK_ADJUST_HANDS = (byte) 0x3d;
    public static final byte FP_REGISTER_UI_PLAY_USER_ALERT = (byte) 0x41;
    
    /**
     * The mode-change and battery registers continue the control block in the 0x12 to 0x1c range.
     */
    final public static byte FP_REGISTER_MODE_CHANGE_UI_DURATION_MS = (byte) 0x14;
    public static final byte FP_REGISTER_IGNORE_CRITICAL_BATTERY_LEVEL = 0x16;
    public static final byte FP_REGISTER_ALLOW_STORING_VBAT_MEAS = 0x12;
    public static final byte FP_REGISTER_FILESYS_UUID = 0x13;
    public static final byte FP_REGISTER_ENABLE_SHOW_GOAL_STATUS = (byte) 0x15;
    public static final byte FP_REGISTER_AUTO_STOP_RECORDING_AT_SYNC_MASK = (byte) 0x17;
    final public static byte FP_REGISTER_DISABLE_MODEM_LIGHTS = (byte)0x18;
    final public static byte FP_REGISTER_RECORD_SLEEP_24_7 = (byte)0x1A;
    final public static byte FP_REGISTER_VIRTUAL_DISCONNECT_USB = (byte)0x1B;
    final public static byte FP_REGISTER_BATTERY_MON_RATE_CTRL = 0x1c;
    /**
     * This and the smart-alarm snooze and dismiss registers, 0x31 to 0x33, sit apart from the 0x0a
     * to 0x0c smart-alarm timing registers.
     */
    final public static byte FP_REGISTER_SLEEP_RECORDING_AUTO_STOP_STEP_TRHESHOLD = 0x31;
    public static final byte FP_REGISTER_SMART_ALARM_SNOOZE_DURATION_MINS = (byte) 0x32;
    public static final byte FP_REGISTER_SMART_ALARM_DISMISS_CONTROL = (byte) 0x33;
    public static final byte FP_REGISTER_BLE_TX_OUTPUT_POWER_NEG_DBM = (byte) 0x21;
    			
    /**
     * Accelerometer bandwidth choices are indices 0 to 5; the named rate halves with each step,
     * from 1000 Hz down to 31.25 Hz.
     */
    public final static int FP_REGISTER_VALUE_ACCEL_BW_1000HZ = 0;
    public final static int FP_REGISTER_VALUE_ACCEL_BW_500HZ = 1;
    public final static int FP_REGISTER_VALUE_ACCEL_BW_250HZ = 2;
    public final static int FP_REGISTER_VALUE_ACCEL_BW_125HZ = 3;
    public final static int FP_REGISTER_VALUE_ACCEL_BW_62_5HZ = 4;
    public final static int FP_REGISTER_VALUE_ACCEL_BW_31_25HZ = 5;
    /**
     * Declared as int, unlike the byte register addresses around it, so code that needs a byte
     * address must cast it.
     */
    public static final int FP_REGISTER_ACCEL_BW = 0x66;
    public static final byte FP_REGISTER_BAND_POWER_MODE = 0x65;
    public static final byte FP_REGISTER_APP_SYNC_STATE = 0x64;
    public static final int FP_REGISTER_VALUE_BAND_POWER_MODE_1 = 1;
    public static final int FP_REGISTER_VALUE_BAND_POWER_MODE_2 = 2;
    public static final int FP_REGISTER_VALUE_BAND_POWER_MODE_3 = 3;
    public static final int FP_REGISTER_VALUE_BAND_POWER_MODE_4 = 4;
    /**
     * Values 1 through 4 run in order, and this one is set to 2.
     */
    public static final int FP_REGISTER_VALUE_BAND_POWER_MODE_5 = 2;
    /**
     * Given in decimal: 29 is 0x1d, and the BLE registers below use decimal numbers 29 to 41.
     */
    public static final byte FP_REGISTER_BLE_INITIAL_CONN_INTERVAL_MS = 29;
    public static final byte FP_REGISTER_EXTERNAL_NOTIFICATION = 0x40;
    final public static byte FP_REGISTER_CONTROL_RECORDING = 0x19;
    /**
     * Values written to the smart-alarm dismiss control: 0 and 1.
     */
    public static final int FP_REGISTER_VALUE_SMART_ALARM_STOP = 0;
    public static final int FP_REGISTER_VALUE_SMART_ALARM_SNOOZE = 1;
    public static final byte FP_REGISTER_MEASUREMENT_LOCATION = 0x37;
    /**
     * The (byte) cast turns 0xc8 into -56 as a signed byte.
     */
    public static final byte FP_REGISTER_FATAL_ERROR_CODE = (byte)0xc8;
    /**
     * Measurement location values run from 0 for unknown through 5.
     */
    public static final int FP_REGISTER_VALUE_MEASUREMENT_LOCATION_UNKNOWN = 0;
    public static final int FP_REGISTER_VALUE_MEASUREMENT_LOCATION_WRIST = 1;
    public static final int FP_REGISTER_VALUE_MEASUREMENT_LOCATION_MATTRESS = 2;
    public static final int FP_REGISTER_VALUE_MEASUREMENT_LOCATION_CHEST = 3;
    public static final int FP_REGISTER_VALUE_MEASUREMENT_LOCATION_POCKET = 4;
    public static final int FP_REGISTER_VALUE_MEASUREMENT_LOCATION_PAJAMA = 5;
    public static final byte FP_REGISTER_BLE_FAST_ADVERTISING_INTERVAL_MS = 38;
    public static final byte FP_REGISTER_BLE_FAST_ADVERTISING_TIMEOUT_S = 39;
    public static final byte FP_REGISTER_BLE_CLEAN_DISCONNECT_MODE = 40;
    public static final int FP_REGISTER_VALUE_DISCONNECT_RESUME_ADVERTISING = 0;
    public static final int FP_REGISTER_VALUE_DISCONNECT_SLEEP_ONCE  = 1;
    /**
     * An int value of 233; it would not fit a signed byte without wrapping.
     */
    public static final int FP_REGISTER_VALUE_DISCONNECT_SLEEP_ALWAYS = 0xe9; 
    public static final byte FP_REGISTER_BLE_MAX_ADVERTISE_TIME_M = 41;
    public static final byte FP_REGISTER_BLE_SLOW_ADVERTISING_INTERVAL_MS = 30;
    public static final byte FP_REGISTER_BLE_ADVERTISING_TIMEOUT_S = 31;
    public static final byte FP_REGISTER_BLE_SLEEP_TIMEOUT_S = 32;
    public static final byte FP_REGISTER_BLE_UPDATE_REQ_MODULUS_M = 34;
    /**
     * Registers 35, 36 and 37 read the notification mask, set bits in it and clear bits from it,
     * in that order.
     */
    public static final byte FP_REGISTER_BLE_NOTIFICATION_MASK = 35;
    public static final byte FP_REGISTER_BLE_NOTIFICATION_MASK_SET = 36;
    /**
     * Each mask constant is a single bit from 0x1 to 0x40, so they combine with OR; for example
     * UPDATE_REQ | BATTERY gives 0x9.
     */
    public static final int FP_BLE_NOTIFICATION_MASK_BIT_UPDATE_REQ = 0x1;
    public static final int FP_BLE_NOTIFICATION_MASK_BIT_GET_ACTIVE = 0x2;
    public static final int FP_BLE_NOTIFICATION_MASK_BIT_SMART_ALARM = 0x4;
    public static final int FP_BLE_NOTIFICATION_MASK_BIT_BATTERY = 0x8;
    public static final int FP_BLE_NOTIFICATION_MASK_BIT_VIBRATE_ON_LOSS = 0x10;
    public static final int FP_BLE_NOTIFICATION_MASK_BIT_REPORT_WORKOUT_STEPS = 0x20;
    public static final int FP_BLE_NOTIFICATION_MASK_BIT_RECORDING_START_STOP = 0x40;
    public static final byte FP_REGISTER_BLE_NOTIFICATION_MASK_CLEAR = 37;
    /**
     * These key values are 16-bit ints, wider than a register byte, so they are kept as int.
     */
    public static final int FP_REGISTER_ERASE_FLASH_KEY = 0x5777;
    public static final int FP_REGISTER_WRITE_FAKE_RECORDS_KEY = 0xdead;
    public static final int FP_REGISTER_ENTER_BSL_KEY = 0x4476;
    public static final int FP_REGISTER_REBOOT_KEY = 0x1337;
    public static final int FP_REGISTER_DEFERRED_ERASE_FLASH_KEY = 0x6445;

    /**
     * The one constant with the MMT prefix rather than FP.
     */
    public static final byte MMT_REGISTER_ANCS_CATEGORY_ACTIVATION = (byte) 0x49;
    /**
     * External notification values 1 and 2 go with the FP_REGISTER_EXTERNAL_NOTIFICATION register.
     */
    public static final int FP_EXTERNAL_NOTIFICATION_NEW_CALL = 1;
    public static final int FP_EXTERNAL_NOTIFICATION_NEW_MESSAGE = 2;
}
