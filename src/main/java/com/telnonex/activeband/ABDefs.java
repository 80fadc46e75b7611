/*
 * Defines the shared value types of the band API: numeric-coded enums for gestures, markers,
 * events, faults, results and settings, plus plain holder classes for activity and sleep rollups,
 * dates, ranges, live step data and locations. Each enum stores an int code per constant, reports
 * it through value(), and maps an int back to a constant with fromValue(), which fills a per-enum
 * cache of values() on first use and then delegates the search to EnumHelper.findValue. ABResult
 * adds translation from an ABError, logging through the class-wide logger when a code cannot be
 * mapped. The rollup classes print their date fields through formatDate.
 */
package com.telnonex.activeband;

import com.telnonex.support.Logger;
import com.telnonex.support.lang.EnumHelper;
import com.telnonex.support.lang.FPEnum;
import com.telnonex.synchromesh.ABError;

import java.text.SimpleDateFormat;

public class ABDefs  {
    /**
     * Shared by the nested enums; in this file only ABResult's translation helpers write to it.
     */
    private static final Logger log = Logger.getLogger(ABDefs.class);

    private static SimpleDateFormat fmt = null;

    /**
     * Mutable holder with public fields and no constructor logic, so every number starts at 0
     * until a caller assigns it; nothing here checks that min, avg and max values are consistent
     * with one another.
     */
    public static class ABActivityRollup {
        /**
         * Kept as int, so when toString passes it to formatDate(long) it is widened to long, and
         * the output is just the decimal number.
         */
        public int earliestDataGmt;
        public int mostRecentDataGmt;
        public int stepsTotal;
        public int avgStepsDay;
        public int maxStepsDay;
        public int minStepsDay;
        public int daysWithData;

        public double dist;
        public double avgDistDay;
        public double maxDistDay;
        public double minDistDay;

        public double KCals;
        public double avgKCalsDay;
        public double maxKCalsDay;
        public double minKCalsDay;

        public double RMRCals;
        public double avgRMRCalsDay;
        public double maxKRMRCalsDay;
        public double minKRMRCalsDay;

        public int activeTimeTotal;
        public int avgActiveTimeDay;
        public int maxActiveTimeDay;
        public int minActiveTimeDay;
        
        /**
         * Starts with Object.toString(), the class name and hash code, then puts one field per
         * line, indented four spaces; the two date fields go through formatDate, so a value of
         * 1000 prints as "1000".
         */
        public String toString() {
            return super.toString() + " with:\n" +
                "    daysWithData = " + daysWithData + "\n" +
                "    earliestDataGmt = " + ABDefs.formatDate(earliestDataGmt) + "\n" +
                "    mostRecentDataGmt = " + ABDefs.formatDate(mostRecentDataGmt) + "\n" +
                "    stepsTotal = " + stepsTotal + "\n" +
                "    avgStepsDay = " + avgStepsDay + "\n" +
                "    maxStepsDay = " + maxStepsDay + "\n" +
                "    minStepsDay = " + minStepsDay + "\n" +
                "    dist = " + dist + "\n" +
                "    avgDistDay = " + avgDistDay + "\n" +
                "    maxDistDay = " + maxDistDay + "\n" +
                "    minDistDay = " + minDistDay + "\n" +
                "    KCals = " + KCals + "\n" +
                "    avgKCalsDay = " + avgKCalsDay + "\n" +
                "    maxKCalsDay = " + maxKCalsDay + "\n" +
                "    minKCalsDay = " + minKCalsDay + "\n" +
                "    RMRCals = " + RMRCals + "\n" +
                "    avgRMRCalsDay = " + avgRMRCalsDay + "\n" +
                "    maxKRMRCalsDay = " + maxKRMRCalsDay + "\n" +
                "    minKRMRCalsDay = " + minKRMRCalsDay + "\n" +
                "    activeTimeTotal = " + activeTimeTotal + "\n" +
                "    avgActiveTimeDay = " + avgActiveTimeDay + "\n" +
                "    maxActiveTimeDay = " + maxActiveTimeDay + "\n" +
                "    minActiveTimeDay = " + minActiveTimeDay;

        }
    }

    /**
     * Same pattern as ABActivityRollup: public int fields that default to 0, filled by whoever
     * builds it, with no validation of totals against averages.
     */
    public static class ABSleepRollup {
        public int daysWithData;
        public int earliestDataGmt;
        public int mostRecentDataGmt;
        public int timeToSleepAvg;
        public int timeToSleepMin;
        public int timeToSleepMax;
        public int lightAvg;
        public int lightTotal;
        public int deepAvg;
        public int deepTotal;
        public int awakeAvg;
        public int awakeTotal;
        public int inBedAvg;
        public int inBedMin;
        public int inBedMax;
        public int inBedTotal;
        public int sleepAvg;
        public int sleepMin;
        public int sleepMax;
        public int sleepTotal;
        
        /**
         * Layout matches ABActivityRollup.toString: Object's identity string first, then one
         * indented field per line, dates shown as raw numbers through formatDate.
         */
        public String toString() {
            return super.toString() + " with:\n" +
                "    daysWithData = " + daysWithData + "\n" +
                "    earliestDataGmt = " + ABDefs.formatDate(earliestDataGmt) + "\n" +
                "    mostRecentDataGmt = " + ABDefs.formatDate(mostRecentDataGmt) + "\n" +
                "    timeToSleepAvg = " + timeToSleepAvg + "\n" +
                "    timeToSleepMin = " + timeToSleepMin + "\n" +
                "    timeToSleepMax = " + timeToSleepMax + "\n" +
                "    lightAvg = " + lightAvg + "\n" +
                "    lightTotal = " + lightTotal + "\n" +
                "    deepAvg = " + deepAvg + "\n" +
                "    deepTotal = " + deepTotal + "\n" +
                "    awakeAvg = " + awakeAvg + "\n" +
                "    awakeTotal = " + awakeTotal + "\n" +
                "    inBedAvg = " + inBedAvg + "\n" +
                "    inBedMin = " + inBedMin + "\n" +
                "    inBedMax = " + inBedMax + "\n" +
                "    inBedTotal = " + inBedTotal + "\n" +
                "    sleepAvg = " + sleepAvg + "\n" +
                "    sleepMin = " + sleepMin + "\n" +
                "    sleepMax = " + sleepMax + "\n" +
                "    sleepTotal = " + sleepTotal;

        }
    }


    /**
     * Codes run 0 through 42 with no gaps, and the declared code always matches the ordinal,
     * though lookups go through fromValue rather than the ordinal.
     */
    public static enum ABGesture implements FPEnum {
        NONE(0),
        TAP_LEFT(1),
        TAP_RIGHT(2),
        SHAKE_SHAKE(3),
        SHAKE_MULTI(4),
        IDLE(5),
        ACTIVE(6),
        STEP(7),
        STEP_MODE_IDLE(8),
        STEP_MODE_ACTIVE(9),
        STEP_MODE_EXIT_MODE(10),
        ORIENT_X_UP(11),
        ORIENT_X_DOWN(12),
        ORIENT_Y_UP(13),
        ORIENT_Y_DOWN(14),
        ORIENT_Z_UP(15),
        ORIENT_Z_DOWN(16),
        TAP_TOP(17),
        TAP_BOTTOM(18),
        TAP_FRONT(19),
        TAP_BACK(20),
        FLIP(21),
        IDLE_SHORT(22),
        AMBIENT_LIGHT_PRESENT(23),
        AMBIENT_LIGHT_ABSENT(24),
        TAP_TRIPLE_LEFT(25),
        TAP_TRIPLE_RIGHT(26),
        TAP_TRIPLE_TOP(27),
        TAP_TRIPLE_BOTTOM(28),
        TAP_TRIPLE_FRONT(29),
        TAP_TRIPLE_BACK(30),
        
        STEP_MODE_DETECTING(31),
        STEP_MODE_FORCED_IDLE(32),
        ORIENT_ON_TABLE(33),
        ORIENT_ON_EAR(34),
        ORIENT_OTHER(35),
        SHAKE_OTHER(36),      // Undefined shake
        ORIENT_PENDING_CHANGE(37),
        SLEEP_AWAKE(38),
        SLEEP_LIGHT(39),
        SLEEP_DEEP(40),
        SLEEP_CALIBRATION_DETECT(41),
        ONE_MINUTE_TICK(42);
        
        /**
         * Lazily filled cache of values(), because each call to values() returns a new array; the
         * check and assignment are not synchronized, so two threads racing here would each store
         * an array of the same constants.
         */
        private static ABGesture[] values = null;
        private final int value;
        
        private ABGesture(int value) {
            this.value = value;
        }
        public int value() {return (value);}

        /**
         * Fills the cache on first call, then passes the array and the code to
         * EnumHelper.findValue; what comes back for a code with no matching constant is decided
         * there, so callers should be ready for that case.
         */
        public static ABGesture fromValue(int value) {
            if (values == null) values = values();
            return (EnumHelper.findValue(values, value));
        }
    }

    /**
     * NEVER is the only negative code; for ONE_MIN through SIXTY_MIN the code equals the minute
     * count in the name, so the codes are not contiguous.
     */
    public enum ABSyncInterval implements FPEnum {
        NEVER(-1),
        RARELY(0),
        ONE_MIN(1),
        FIVE_MIN(5),
        TWENTY_MIN(20),
        SIXTY_MIN(60);

        private static ABSyncInterval[] values = null;
        private final int value;

        private ABSyncInterval(int value) {
            this.value = value;
        }
        
        public int value() {return (value);}
        
        /**
         * Lookup by declared code: fromValue(5) is FIVE_MIN, and fromValue(2) has no constant to
         * match.
         */
        public static ABSyncInterval fromValue(int value) {
            if (values == null) values = values();
            return (EnumHelper.findValue(values, value));
        }

        /**
         * Indexes the cached array by position, not by code, so the two lookups differ:
         * fromOrdinal(2) gives ONE_MIN, whose code is 1, and fromOrdinal(0) gives NEVER. An index
         * below 0 or above 5 throws ArrayIndexOutOfBoundsException.
         */
        public static ABSyncInterval fromOrdinal(int value) {
            if (values == null) values = values();
            return (values[value]);
        }
    }

    /**
     * The only enum here without explicit codes; each constant's code is its ordinal, so
     * UNSUPPORTED is 0 and PILLOW_CLIP is 6, and adding or reordering constants changes the codes.
     */
    public enum ABSleepMeasurementSite implements FPEnum {
        UNSUPPORTED,
        WRIST_BAND,
        MATTRESS,
        CHEST,
        POCKET,
        PAJAMA_CLIP,
        PILLOW_CLIP;
        
        private static ABSleepMeasurementSite[] values = null;
        private final int value;
        
        /**
         * ordinal() can be called here because the Enum superclass constructor has already set it
         * before this body runs.
         */
        private ABSleepMeasurementSite() {
            this.value = ordinal();
        }
        public int value() {return (value);}
        
        public static ABSleepMeasurementSite fromValue(int value) {
            if (values == null) values = values();
            return (EnumHelper.findValue(values, value));
        }

    }

    /**
     * Plain pair of public ints, both 0 by default; nothing in this class sets either one to
     * ABNotFound.
     */
    public static class ABRange {
        /**
         * Equals Integer.MAX_VALUE; being a compile-time constant, it is copied into any code that
         * refers to it at compile time.
         */
        static public final int ABNotFound = Integer.MAX_VALUE;

        public int location;
        public int length;
    }

    /**
     * Public mutable month, day and year with no range checks; the order defined by compareTo
     * depends on all three, so changing a date stored in a sorted collection breaks that
     * collection's ordering.
     */
    public static class ABDate implements Comparable<ABDate> {
        public int month;
        public int day;
        public int year;

        /**
         * Compares year, then month, then day, returning the difference of the first field that
         * differs. Example: 3/15/2020 against 3/9/2020 gives 15 - 9 = 6, so the first is later;
         * 1/31/2021 against 12/1/2020 gives 2021 - 2020 = 1.
         */
        @Override
        public int compareTo(ABDate another) {
            // Month and day are only looked at when the years match, so a later month can never
            // outweigh an earlier year.
            if (year == another.year) {
                if (month == another.month) {
                    return day - another.day;
                } else {
                    return month - another.month;
                }
            }
            return year - another.year;
        }
        
        /**
         * Month first, then day, then year, with no zero padding, so March 9 2020 prints as
         * "ABDate: 3/9/2020".
         */
        public String toString() {
            return "ABDate: " + String.valueOf(month) + "/" + String.valueOf(day) + "/" + String.valueOf(year);
        }

    }

    /**
     * IN_PROGRESS is 0 and the stop and user states start at 10, so codes 1 through 9 have no
     * constant.
     */
    public enum ABRecordingState implements FPEnum {
        IN_PROGRESS(0),
        STOPPED_BY_USER(10),
        STOPPED_BY_SYSTEM(11),
        USER_CREATED(12),
        USER_EDITED(13);

        private static ABRecordingState[] values = null;
        private final int value;
        
        private ABRecordingState(int value) {
            this.value = value;
        }
        
        public int value() {return (value);}
        
        public static ABRecordingState fromValue(int value) {
            if (values == null) values = values();
            return (EnumHelper.findValue(values, value));
        }
    }

    /**
     * PENDING and UNKNOWN sit at 98 and 99, well apart from the real types 0 through 3.
     */
    public enum ABRecordingType implements FPEnum {
        NONE(0),
        WORKOUT(1),
        SLEEP(2),
        POWER_NAP(3),
        // Values indicating that the type of recording is pending or unknown.
        PENDING(98),
        UNKNOWN(99);
        
        private static ABRecordingType[] values = null;
        private final int value;
        
        /**
         * An alias, not a separate constant: TIMED_STEP == WORKOUT is true, it shares code 1,
         * fromValue(1) returns WORKOUT, and values() does not list it.
         */
        public static final ABRecordingType TIMED_STEP= WORKOUT;
        
        private ABRecordingType(int value) {
            this.value = value;
        }
        
        public int value() {return (value);}
        
        /**
         * Codes 4 through 97 have no constant.
         */
        public static ABRecordingType fromValue(int value) {
            if (values == null) values = values();
            return (EnumHelper.findValue(values, value));
        }
    }

    /**
     * Codes start at 1; 0 has no constant.
     */
    public enum ABButtonPressType implements FPEnum {
    	PRESS_SINGLE(1),
    	PRESS_DOUBLE(2);

        private static ABButtonPressType[] values = null;
        private final int value;

        private ABButtonPressType(int value) {
            this.value = value;
        }
        
        public int value() {return (value);}
        
        public static ABButtonPressType fromValue(int value) {
            if (values == null) values = values();
            return (EnumHelper.findValue(values, value));
        }
    } 

    /**
     * Codes 0 through 2 follow the declaration order.
     */
    public enum ABAlarmDismissedCode implements FPEnum {
    	BY_USER(0), // user tapped the dismiss button on the band
    	BY_USER_WITH_SNOOZE(1), // user tapped the dismiss button on the band, then tapped the snooze button
    	BY_TIMEOUT(2); // dismissal timer expired.

        private static ABAlarmDismissedCode[] values = null;
        private final int value;

        private ABAlarmDismissedCode(int value) {
            this.value = value;
        }
        
        public int value() {return (value);}
        
        public static ABAlarmDismissedCode fromValue(int value) {
            if (values == null) values = values();
            return (EnumHelper.findValue(values, value));
        }
    } 

    /**
     * Codes 1 through 6, with no constant for 0.
     */
    public enum ABPairFailCode implements FPEnum {
    	NO_BANDS_FOUND(1),
    	TOO_MANY_BANDS_FOUND(2),
    	NEED_SIMULTANEOUS_SHAKE(3),
    	CONNECT_TIMEOUT(4),
    	PAIR_TIMEOUT(5),
    	ABRESULT_ERROR(6);

        private static ABPairFailCode[] values = null;
        private final int value;

        private ABPairFailCode(int value) {
            this.value = value;
        }
        
        public int value() {return (value);}
        
        public static ABPairFailCode fromValue(int value) {
            if (values == null) values = values();
            return (EnumHelper.findValue(values, value));
        }
    } 

    /**
     * Codes 1 through 4; charge level and charger connection share a single code space, so one
     * event carries only one of them.
     */
    public enum ABBatteryState implements FPEnum {
    	CHARGED(1),
    	LOW(2),
    	ON_CHARGER(3),
    	OFF_CHARGER(4);

        private static ABBatteryState[] values = null;
        private final int value;

        private ABBatteryState(int value) {
            this.value = value;
        }
        
        public int value() {return (value);}
        
        public static ABBatteryState fromValue(int value) {
            if (values == null) values = values();
            return (EnumHelper.findValue(values, value));
        }
    } 

    /**
     * Every code from 1 through 64 has a constant, with UNKNOWN_n placeholders filling the unnamed
     * ones, so any marker code in that range has a constant to look up.
     */
    public enum ABMarker implements FPEnum {
        TIMED_RECORDING_START(1),             // The user has initiated a timed recording period.
        SLEEP_MODE_START(2),                      // The user has initiated SleepMode (a timed recording, sort of...)
        SLEEP_MODE_STOP(3),                       // The user has stopped Sleep Mode.
        USB_PLUGGED(4),                           // The band was connected to USB power.
        USB_UNPLUGGED(5),                         // USB power was removed from the band.
        SMART_ALARM_TRIGGER(6),                   // A Smart Alarm has been triggered.
        CALIBRATION_UPDATED(7),                   // Auto-calibration has updated the step weighting value.
        FULLPOWER_NAP_MODE_START(8),              // FullPower Nap Mode has begun.
        FULLPOWER_NAP_MODE_STOP(9),               // FullPower Nap Mode has been manually stopped by the user.
        FULLPOWER_NAP_ALARM_TRIGGER(10),
        GET_ACTIVE_ALERT(11),
        START_DFU_MODE(12),
        UNKNOWN_13(13),
        UNKNOWN_14(14),
        SINGLE_BUTTON_PRESS(15),
        DOUBLE_BUTTON_PRESS(16),
        SLEEP_MODE_AUTO_STOP(17),                 // Sleep Mode has been automatically stopped by SleepDetect.
        FULLPOWER_NAP_MODE_AUTO_STOP(18),         // Nap has been automatically stopped by SleepDetect.
        BATTERY_CHARGE_COMPLETE(19),
        TIMED_RECORDING_STOP(20),             // A timed recording period has been stopped manually.
        TIMED_RECORDING_AUTO_STOP(21),            // A timed recording period has been stopped automatically.
        SNOOZE_ALARM_TRIGGER(22),                 // A snooze alarm has been triggered.
        UNKNOWN_23(23),
        BATTERY_CRITICALLY_LOW(24),
        UNKNOWN_25(25),
        UNKNOWN_26(26),
        UNKNOWN_27(27),
        UNKNOWN_28(28),
        UNKNOWN_29(29),
        UNKNOWN_30(30),
        UNKNOWN_31(31),
        UNKNOWN_32(32),
        UNKNOWN_33(33),
        UNKNOWN_34(34),
        UNKNOWN_35(35),
        UNKNOWN_36(36),
        UNKNOWN_37(37),
        UNKNOWN_38(38),
        UNKNOWN_39(39),
        UNKNOWN_40(40),
        UNKNOWN_41(41),
        UNKNOWN_42(42),
        UNKNOWN_43(43),
        UNKNOWN_44(44),
        UNKNOWN_45(45),
        UNKNOWN_46(46),
        UNKNOWN_47(47),
        UNKNOWN_48(48),
        UNKNOWN_49(49),
        UNKNOWN_50(50),
        UNKNOWN_51(51),
        UNKNOWN_52(52),
        UNKNOWN_53(53),
        UNKNOWN_54(54),
        UNKNOWN_55(55),
        UNKNOWN_56(56),
        UNKNOWN_57(57),
        UNKNOWN_58(58),
        UNKNOWN_59(59),
        UNKNOWN_60(60),
        UNKNOWN_61(61),
        UNKNOWN_62(62),
        UNKNOWN_63(63),
        UNKNOWN_64(64),
        /**
         * The only negative marker code, outside the 1 to 64 run.
         */
        BAND_RESTARTED(-1);

        private static ABMarker[] values = null;
        private final int value;

        private ABMarker(int value) {
            this.value = value;
        }
        
        public int value() {return (value);}
        
        /**
         * Same cached lookup as the other enums; -1 gives BAND_RESTARTED and 65 has no constant.
         */
        public static ABMarker fromValue(int value) {
            if (values == null) values = values();
            return (EnumHelper.findValue(values, value));
        }

    } 

    /**
     * Codes come in separate blocks, 0 to 40, 60 to 64, 100 to 104 and 900, so the gaps between
     * blocks have no constants.
     */
    public enum ABBandEventCode implements FPEnum {
    	UNDEFINED(0),
    	ABDF_CANCELED(1),
    	ABDF_CONNECTING(2),
    	ABDF_FIRMWARE_UPDATE_REQUIRED(3),
    	ABDF_PAIRING_FAILED(4),
    	ABDF_PAIRING_START(5),
    	ABDF_PAIRING_SUCCESSFUL(6),
    	ABDF_STATE_CHANGE(7),
    	ABDF_MAX_BANDS_PAIRED(8),
    	ALARM_DISMISSED(9),
    	BAND_FATAL_FAULT(10),
    	BAND_RESET_FAIL(11),
    	BAND_RESET_OK(12),
    	BATTERY_STATE(13),
    	BUTTON_PRESS(14),
    	CONNECTED(15),
    	CONNECTING(16),
    	DISCONNECTED(17),
    	FIRMWARE_ACTIVATED(18),
    	FIRMWARE_DOWNLOAD_COMPLETE(19),
    	FIRMWARE_DOWNLOAD_FAIL(20),
    	FIRMWARE_DOWNLOAD_PROGRESS(21),
    	FIRMWARE_UPDATE_REQUIRED(22),
    	GET_ACTIVE_ALERT_FIRED(23),
    	LIVE_STEP_DATA(24),
    	NAP_ALARM_FIRED(25),
    	PAIR_BAND_AGAIN(26),
    	RECORDING_START_SEEN_BY_HOST(27),
    	RECORDING_START_SEEN_BY_BAND(28),
    	RECORDING_STOP_SEEN_BY_HOST(29),
    	RECORDING_STOP_SEEN_BY_BAND(30),
    	SMART_ALARM_FIRED(31),
    	SNOOZE_ALARM_FIRED(32),
    	SYNC_DISABLED(33),
    	SYNC_ENABLED(34),
    	SYNC_END_FAIL(35),
    	SYNC_END_OK(36),
    	SYNC_PROGRESS(37),
    	SYNC_START(38),
    	SYNC_USER_CONFIG_SENT(39),
    	UNRECOVERABLE_CONNECT_ERROR(40),
    	
    	/**
    	 * A second block starting at 60; codes 41 through 59 are unassigned.
    	 */
    	BAND_DELETE_COMPLETE(60),
    	ENABLE_LIVE_STEPS_RESULT(61),
    	START_RECORDING_RESULT(62),
    	STOP_RECORDING_RESULT(63),
    	DISMISS_ALARM_RESULT(64),
    	
    	/**
    	 * Third block starting at 100.
    	 */
    	GESTURE_DETECT(100),
    	PARTIAL_MINUTE_STEP_DATA(101),
    	NEW_HEART_RATE(102),
    	NEW_RESPIRATION_RATE(103),
    	EXPORTABLE_DATA_AVAILABLE(104),
    	/**
    	 * The trailing comma before the closing semicolon is legal Java.
    	 */
    	SET_ADVERTISED_NAME_RESULT(900),
    	;   	

        private static ABBandEventCode[] values = null;
        private final int value;

        private ABBandEventCode(int value) {
            this.value = value;
        }
        
        public int value() {return (value);}
        
        public static ABBandEventCode fromValue(int value) {
            if (values == null) values = values();
            return (EnumHelper.findValue(values, value));
        }
    }
    
    /**
     * Codes are not contiguous: 3, 6 and 7 have no constant.
     */
    public static enum ABDeviceType implements FPEnum {
        WIRED(0),
        UNDEFINED(1),
        USB(2),
        WIRELESS(4),
        LOCAL(5),
        STATION(8),
        WATCH(9);
        
        private static ABDeviceType[] values = null;
        private final int value;
        
        private ABDeviceType(int value) {
            this.value = value;
        }

        public int value() {return (value);}
        
        /**
         * Returns exactly what value() returns.
         */
        public int getDeviceTypeCode() { return value(); }


        public static ABDeviceType fromValue(int value) {
            if (values == null) values = values();
            return (EnumHelper.findValue(values, value));
        }

    }
    
    /**
     * Codes 0 through 4 match declaration order.
     */
    public static enum ABDeviceFinderState implements FPEnum {
        STATE_UNKNOWN(0),
        UNSUPPORTED(1),
        POWERED_OFF(2),
        NOT_AUTHORIZED(3),
        READY(4);
        
        private static ABDeviceFinderState[] values = null;
        private final int  value;

        
        private ABDeviceFinderState(int value) {
            this.value = value;
        }
        
        public int value() {return (value);}
        
        public int getDeviceFinderStateCode() { return value(); }


        /**
         * Cached lookup by code, as in every other enum here.
         */
        public static ABDeviceFinderState fromValue(int value) {
            if (values == null) values = values();
            return (EnumHelper.findValue(values, value));
        }

    }

    /**
     * Selector codes start at 1, not 0.
     */
    public enum ABSingleDatumSelector implements FPEnum {
        TOTAL_WORKOUT_DISTANCE_M(1),
        FARTHEST_WORKOUT_DISTANCE_M(2),
        TOTAL_STEPS_IN_WORKOUTS(3),
        TOTAL_TIME_IN_WORKOUTS_SECS(4);
        
        /**
         * Int twins of the selector codes, 1 through 4; as compile-time constants they can be used
         * as switch case labels, which value() calls cannot. Nothing ties them to the enum codes,
         * so each must be kept equal to its constant's code by hand.
         */
        public static final int TOTAL_WORKOUT_DISTANCE_M_INT = 0x01;
        public static final int FARTHEST_WORKOUT_DISTANCE_M_INT = TOTAL_WORKOUT_DISTANCE_M_INT + 1;
        public static final int TOTAL_STEPS_IN_WORKOUTS_INT = TOTAL_WORKOUT_DISTANCE_M_INT + 2;
        public static final int TOTAL_TIME_IN_WORKOUTS_SECS_INT = TOTAL_WORKOUT_DISTANCE_M_INT + 3;

        private static ABSingleDatumSelector[] values = null;
        private final int SELECTOR;
        
        private ABSingleDatumSelector(int selector) {
            SELECTOR = selector;
        }
        
        public int value() { return (SELECTOR); }

        /**
         * Returns exactly what value() returns.
         */
        public int getSelectorCode() { return value(); }

        public static ABSingleDatumSelector fromValue(int value) {
            if (values == null) values = values();
            return (EnumHelper.findValue(values, value));
        }
    }
    
    /**
     * Codes 0 through 5 follow declaration order.
     */
    public enum ABDeviceSortType implements FPEnum {
        UNDEFINED(0),
        CREATE_TIME(1),
        PRIORITY(2),
        NAME(3),
        SERIAL(4),
        SYNC_TIME(5);
        
        /**
         * Int twins of the codes, 0 through 5, usable as switch case labels; they have to match
         * the enum codes by hand.
         */
        public static final int UNDEFINED_INT = 0x00;
        public static final int CREATE_TIME_INT = UNDEFINED_INT + 1;
        public static final int PRIORITY_INT = UNDEFINED_INT + 2;
        public static final int NAME_INT = UNDEFINED_INT + 3;
        public static final int SERIAL_INT = UNDEFINED_INT + 4;
        public static final int SYNC_TIME_INT = UNDEFINED_INT + 5;

        private static ABDeviceSortType[] values = null;
        private final int SORT_TYPE;
        
        private ABDeviceSortType(int sortType) {
            SORT_TYPE = sortType;
        }

        public int value() { return (SORT_TYPE); }

        public int getSortCode() { return value(); }
        
        public static ABDeviceSortType fromValue(int value) {
            if (values == null) values = values();
            return (EnumHelper.findValue(values, value));
        }
        
    }
    
    /**
     * Codes 0 through 2; ONLY is 2.
     */
    public enum ABNapInclusionType implements FPEnum {
        NO(0),
        YES(1),
        ONLY(2);
        
        /**
         * Int twins 0, 1 and 2, kept equal to the enum codes by hand.
         */
        public static final int NO_INT = 0x00;
        public static final int YES_INT = NO_INT + 1;
        public static final int ONLY_INT = NO_INT + 2;
        
        private static ABNapInclusionType[] values = null;
        private final int NAP_TYPE;
        
        private ABNapInclusionType(int napType) {
            NAP_TYPE = napType;
        }

        public int value() { return (NAP_TYPE); }

        public int getNapInclusionCode() { return value(); }

        public static ABNapInclusionType fromValue(int value) {
            if (values == null) values = values();
            return (EnumHelper.findValue(values, value));
        }
        
    }
    
    /**
     * Codes 0 through 3.
     */
    public enum ABGoalType implements FPEnum {
        UNDEF(0),
        STEPS(1),
        CALORIES(2),
        DISTANCE(3);

        public static final int UNDEF_INT = 0x00;
        public static final int STEPS_INT = UNDEF_INT + 1;
        public static final int CALORIES_INT = UNDEF_INT + 2;
        public static final int DISTANCE_INT = UNDEF_INT + 3;
        /**
         * Equals DISTANCE_INT, 3, the highest goal code; adding a goal type means moving MAX_INT
         * and MAX together.
         */
        public static final int MAX_INT = DISTANCE_INT;
        
        /**
         * Alias of DISTANCE, the constant carrying the highest code, so MAX.value() and MAX_INT
         * are both 3.
         */
        public static final ABGoalType MAX = DISTANCE;

        private static ABGoalType[] values = null;
        private final int GOAL_TYPE;

        private ABGoalType(int goalType) {
            GOAL_TYPE = goalType;
        }

        public int value() { return (GOAL_TYPE); }

        public int getGoalCode() { return value(); }

        public static ABGoalType fromValue(int value) {
            if (values == null) values = values();
            return (EnumHelper.findValue(values, value));
        }

    }
    
    /**
     * Same shape and codes as ABGoalType, 0 through 3, but a separate type, so values of the two
     * enums cannot be swapped without converting through the int code.
     */
    public enum ABAlertType implements FPEnum {
        UNDEF(0),
        STEPS(1),
        CALORIES(2),
        DISTANCE(3);

        public static final int UNDEF_INT = 0x00;
        public static final int STEPS_INT = UNDEF_INT + 1;
        public static final int CALORIES_INT = UNDEF_INT + 2;
        public static final int DISTANCE_INT = UNDEF_INT + 3;
        /**
         * Equals DISTANCE_INT, 3, and pairs with the MAX alias below.
         */
        public static final int MAX_INT = DISTANCE_INT;
        
        public static final ABAlertType MAX = DISTANCE;

        private static ABAlertType[] values = null;
        private final int ALERT_TYPE;

        private ABAlertType(int alertType) {
            ALERT_TYPE = alertType;
        }

        public int value() { return (ALERT_TYPE); }

        public int getAlertCode() { return value(); }

        public static ABAlertType fromValue(int value) {
            if (values == null) values = values();
            return (EnumHelper.findValue(values, value));
        }

    }

    /**
     * Codes 0 through 3, with DEEP the highest.
     */
    public enum ABSleepType implements FPEnum {
        UNDEF(0),
        AWAKE(1),
        LIGHT(2),
        DEEP(3);

        public static final int UNDEF_INT = 0x00;
        public static final int AWAKE_INT = UNDEF_INT + 1;
        public static final int LIGHT_INT = UNDEF_INT + 2;
        public static final int DEEP_INT = UNDEF_INT + 3;
        /**
         * Equals DEEP_INT, 3, matching MAX.value().
         */
        public static final int MAX_INT = DEEP_INT;
        
        public static final ABSleepType MAX = DEEP;

        private static ABSleepType[] values = null;
        private final int SLEEP_TYPE;

        private ABSleepType(int sleepType) {
            SLEEP_TYPE = sleepType;
        }

        public int value() { return (SLEEP_TYPE); }

        public int getSleepCode() { return value(); }

        public static ABSleepType fromValue(int value) {
            if (values == null) values = values();
            return (EnumHelper.findValue(values, value));
        }

    }

	/**
	 * Plain holder with public fields that default to 0; nothing in this file fills or reads it.
	 */
	public static class ABLiveStepData {
		public int activeTimeS;
		public int steps;
		public double distM;
		public double kcals;
	}

	/**
	 * Plain holder; the timestamp is an int, while the coordinates and accuracies are doubles, all
	 * defaulting to 0.
	 */
	public static class ABLocation {
	    public double altitudeMeters;
	    public int timestamp;
	    public double horizontalAccuracy;
	    public double latitudeDegrees;
	    public double longitudeDegrees;
	    public double verticalAccuracy;
	}

    /**
     * Codes 0 through 127, with 113 the only one in that range without a constant; UNKNOWN_n
     * placeholders fill 20 to 99 and 117 to 127.
     */
    public enum ABBandFaultCode implements FPEnum {
        UNDEFINED(0),
        DCO_OSCILLATOR_FAULT(1),
        ACCEL_COMM_FAULT(2),
        SERIAL_FLASH_WRITE_FAULT(3),
        SERIAL_FLASH_COMM_FAULT(4),
        XT1_OSCILLATOR_FAULT(5),
        XT2_OSCILLATOR_FAULT(6),
        BLE_COMM_FAULT(7),
        ACCEL_RANGE_FAULT(8),
        VIBRATOR_FAULT(9),
        BATTERY_DISCHARGING_FAULT(10),
        BATTERY_CHARGE_COMPLETE_FAULT(11),
        FACTORY_RESET_FAULT(12),
        BLE_DEVICE_NOT_DETECTED_FAULT(13),
        BLE_DEVICE_SETUP_FAILED_FAULT(14),
        BLE_DEVICE_SETUP_FAULT(15),
        BATTERY_MEASUREMENT_FAULT(16),
        ACCEL_MISSING_SAMPLES(17),
        BLE_DEVICE_NOT_RESPONDING_FAULT(18),
        FP_BAND_ERROR_BETA_FIRMWARE_EXPIRED(19),
        UNKNOWN_20(20),
        UNKNOWN_21(21),
        UNKNOWN_22(22),
        UNKNOWN_23(23),
        UNKNOWN_24(24),
        UNKNOWN_25(25),
        UNKNOWN_26(26),
        UNKNOWN_27(27),
        UNKNOWN_28(28),
        UNKNOWN_29(29),
        UNKNOWN_30(30),
        UNKNOWN_31(31),
        UNKNOWN_32(32),
        UNKNOWN_33(33),
        UNKNOWN_34(34),
        UNKNOWN_35(35),
        UNKNOWN_36(36),
        UNKNOWN_37(37),
        UNKNOWN_38(38),
        UNKNOWN_39(39),
        UNKNOWN_40(40),
        UNKNOWN_41(41),
        UNKNOWN_42(42),
        UNKNOWN_43(43),
        UNKNOWN_44(44),
        UNKNOWN_45(45),
        UNKNOWN_46(46),
        UNKNOWN_47(47),
        UNKNOWN_48(48),
        UNKNOWN_49(49),
        UNKNOWN_50(50),
        UNKNOWN_51(51),
        UNKNOWN_52(52),
        UNKNOWN_53(53),
        UNKNOWN_54(54),
        UNKNOWN_55(55),
        UNKNOWN_56(56),
        UNKNOWN_57(57),
        UNKNOWN_58(58),
        UNKNOWN_59(59),
        UNKNOWN_60(60),
        UNKNOWN_61(61),
        UNKNOWN_62(62),
        UNKNOWN_63(63),
        UNKNOWN_64(64),
        UNKNOWN_65(65),
        UNKNOWN_66(66),
        UNKNOWN_67(67),
        UNKNOWN_68(68),
        UNKNOWN_69(69),
        UNKNOWN_70(70),
        UNKNOWN_71(71),
        UNKNOWN_72(72),
        UNKNOWN_73(73),
        UNKNOWN_74(74),
        UNKNOWN_75(75),
        UNKNOWN_76(76),
        UNKNOWN_77(77),
        UNKNOWN_78(78),
        UNKNOWN_79(79),
        UNKNOWN_80(80),
        UNKNOWN_81(81),
        UNKNOWN_82(82),
        UNKNOWN_83(83),
        UNKNOWN_84(84),
        UNKNOWN_85(85),
        UNKNOWN_86(86),
        UNKNOWN_87(87),
        UNKNOWN_88(88),
        UNKNOWN_89(89),
        UNKNOWN_90(90),
        UNKNOWN_91(91),
        UNKNOWN_92(92),
        UNKNOWN_93(93),
        UNKNOWN_94(94),
        UNKNOWN_95(95),
        UNKNOWN_96(96),
        UNKNOWN_97(97),
        UNKNOWN_98(98),
        UNKNOWN_99(99),
        /**
         * Boot-reason codes start at 100, so a code can be tested against
         * BOOT_REASON_CODE_BASE.value() to see whether it falls in the boot-reason range.
         */
        BOOT_REASON_CODE_BROWNOUT_BOR(100),
        BOOT_REASON_CODE_HW_RESET_BOR(101),
        BOOT_REASON_CODE_SOFTWARE_BOR(102),
        BOOT_REASON_CODE_SW_SLEEP_WAKEUP_BOR(103),
        BOOT_REASON_CODE_SECURITY_VIOLATION_BOR(104),
        BOOT_REASON_CODE_LOWSIDE_VOLTAGE_POR(105),
        BOOT_REASON_CODE_HIGHSIDE_VOLTAGE_POR(106),
        BOOT_REASON_CODE_LOWSIDE_OVP_POR(107),
        BOOT_REASON_CODE_HIGHSIDE_OVP_POR(108),
        BOOT_REASON_CODE_SOFTWARE_POR(109),
        BOOT_REASON_CODE_WD_TIMEOUT_PUC(110),
        BOOT_REASON_CODE_WD_PASSWORD_PUC(111),
        BOOT_REASON_CODE_FLASH_PASSWORD_PUC(112),
        /**
         * Code 113 is skipped, so fromValue(113) finds no constant.
         */
        BOOT_REASON_CODE_PERIPH_VIOLATION_PUC(114),
        BOOT_REASON_CODE_PMM_PASSWORD_PUC(115),
        BOOT_REASON_CODE_UNKOWN(116),
        UNKNOWN_117(117),
        UNKNOWN_118(118),
        UNKNOWN_119(119),
        UNKNOWN_120(120),
        UNKNOWN_121(121),
        UNKNOWN_122(122),
        UNKNOWN_123(123),
        UNKNOWN_124(124),
        UNKNOWN_125(125),
        UNKNOWN_126(126),
        UNKNOWN_127(127),
        
        ;
        
        
        /**
         * Alias of BOOT_REASON_CODE_BROWNOUT_BOR with code 100, not a separate constant, so
         * values() does not list it.
         */
        public static final ABBandFaultCode BOOT_REASON_CODE_BASE = BOOT_REASON_CODE_BROWNOUT_BOR;

        private static ABBandFaultCode[] values = null;
        private final int value;

        private ABBandFaultCode(int code) {
            this.value = code;
        }
        
        public int value() { return (this.value); }
        
        public static ABBandFaultCode fromValue(int value) {
            if (values == null) values = values();
            return (EnumHelper.findValue(values, value));
        }
    }
    
    /**
     * Positive codes are specific conditions, 0 is success and negative codes are errors;
     * declaration order goes from high to low, so the ordinal tells you nothing about the code.
     */
    public static enum ABResult implements FPEnum {
        // Negative numbers just describe errors.
        // 0 is OK
        // Some specific error codes are listed first, then general errors.

        // specific error codes
        SYNC_THREAD_EXCEPTION(200),
        /**
         * Positive codes above 0 are not contiguous: 100 to 104, then 150 and 200.
         */
        VOLUME_OVERRIDE(150),
        REPLUG_DEVICE(104),
        BAD_CHAN_ID(103),
        BAD_CHAN_PROTOCOL(102),
        LOW_AUDIO(101),
        NOAUDIO(100),
        
        OK(0),
        
        // general codes
        GENERAL_ERROR(-1),
        CANCEL(-2),
        TIMEOUT(-3),
        IOERR(-4),
        INTERRUPT(-5),
        PARAM_ERR(-6),
        UN_INIT_ERR(-7),    // API library not initialized
        NOMEM(-8),
        CHAN_OPEN_FAIL(-9),
        FILE_NOT_FOUND(-10),
        NOT_FOUND(-12),
        BUSY_ERROR(-14),
        INTERNAL_ERROR(-15),
        NO_BANDS_FOUND(-16),
        HW_VER_DIFFER(-25),
        TEST_FAILED(-27),
        OVERLAPPING(-28), 
        NO_DATA(-29),
        UNSUPPORTED_DEVICE(-30),
        
        // comm errors
        NAK(-100), // device didn't accept sent message
        BAD_HOST_TIME(-105),    // Host didn't provide valid time
        BAD_PROTOCOL(-200), // sync protocol error
        LOST_COMM(-201),    // lost communication during sync
        NOCOMM(-202),       // no communication with device
        DB_ERROR(-203), // database was not initialized by the library user
        
        // register error codes
        VALIDATE_FAIL(-558),
        ACTIVATE_FAIL(-559),
        ;
        
        /**
         * Int twins of the result codes for use as switch case labels; each must be kept equal to
         * its enum code by hand, since nothing checks that they agree.
         */
        public static final int SYNC_THREAD_EXCEPTION_INT = 200;
        public static final int VOLUME_OVERRIDE_INT = 150;
        public static final int REPLUG_DEVICE_INT = 104;
        public static final int BAD_CHAN_ID_INT = 103;
        public static final int BAD_CHAN_PROTOCOL_INT = 102;
        public static final int LOW_AUDIO_INT = 101;
        public static final int NOAUDIO_INT = 100;
        
        public static final int OK_INT = 0;
        public static final int GENERAL_ERROR_INT = -1;
        public static final int CANCEL_INT = -2;
        public static final int TIMEOUT_INT = -3;
        public static final int IOERR_INT = -4;
        public static final int INTERRUPT_INT = -5;
        public static final int PARAM_ERR_INT = -6;
        public static final int UN_INIT_ERR_INT = -7;
        public static final int NOMEM_INT = -8;
        public static final int CHAN_OPEN_FAIL_INT = -9;
        public static final int FILE_NOT_FOUND_INT = -10;
        public static final int NOT_FOUND_INT = -12;
        public static final int BUSY_ERROR_INT = -14;
        public static final int INTERNAL_ERROR_INT = -15;
        public static final int NO_BANDS_FOUND_INT = -16;
        public static final int TEST_FAILED_INT = -27;
        public static final int OVERLAPPING_INT = -28; 
        public static final int NO_DATA_INT = -29;
        public static final int UNSUPPORTED_DEVICE_INT = -30;

        public static final int NAK_INT = -100;
        public static final int BAD_HOST_TIME_INT = -105;
        public static final int BAD_PROTOCOL_INT = -200;
        public static final int LOST_COMM_INT = -201;
        public static final int NOCOMM_INT = -202;
        public static final int DB_ERROR_INT = -203;

        /**
         * Lazily filled cache of values(), set on the first fromValue call.
         */
        private static ABResult[] values = null;
        private final int RESULT;
       
        private ABResult(int result) {
            RESULT = result;
        }
        
        public int value() { return (RESULT); }

        /**
         * Returns exactly what value() returns.
         */
        public int getResultCode() { return value(); }

        /**
         * Reads the int code from the error and maps it through getResultForValue. A null result
         * is replaced with INTERNAL_ERROR and logged with the error's string form. The error
         * argument is dereferenced right away, so passing null throws NullPointerException.
         */
        public static ABResult getResultForError(ABError error) {
        	ABResult res = getResultForValue(error.getCode());
        	// Substitutes INTERNAL_ERROR so that, when this branch runs, callers get a result
        	// instead of null.
        	if (res == null) {
        		res = ABResult.INTERNAL_ERROR;
        		log.error("Failed to translate error " + error + ", returning " + ABResult.INTERNAL_ERROR);
        	}
        	return res;
        }
       
        /**
         * Cached lookup of a result by code; fromValue(-3) gives TIMEOUT and fromValue(0) gives
         * OK.
         */
        public static ABResult fromValue(int value) {
            if (values == null) values = values();
            return (EnumHelper.findValue(values, value));
        }

        /**
         * Looks up the code through fromValue and hands back the result unchanged; the only extra
         * step is logging.
         */
        public static ABResult getResultForValue(int value) {
        	ABResult res = fromValue(value);
        	// Logs whenever the lookup result is INTERNAL_ERROR, including when the input was -15
        	// itself, and returns that result anyway.
        	if (res == ABResult.INTERNAL_ERROR) {
        		log.error("Failed to translate value " + value + ", returning " + ABResult.INTERNAL_ERROR);
        	}
        	return res;
        }

    }


    /**
     * Codes 0 through 2 follow declaration order.
     */
    public static enum ABTimeMode implements FPEnum {
        UTC(0),
        BAND_LOCAL(1),
        HOST_LOCAL(2);
        
        /**
         * Int twins 0, 1 and 2 for use as switch case labels, kept equal to the enum codes by
         * hand.
         */
        public static final int UTC_INT = 0x00;
        public static final int BAND_LOCAL_INT = UTC_INT + 1;
        public static final int HOST_LOCAL_INT = UTC_INT + 2;
        

        private static ABTimeMode[] values = null;
        private final int MODE;
        
        private ABTimeMode(int mode) {
            MODE = mode;
        }

        /**
         * Returns exactly what value() returns.
         */
        public int getModeCode() { return value(); }

        
        public int value() { return (MODE); }

        
        /**
         * Cached lookup by code; fromValue(1) gives BAND_LOCAL.
         */
        public static ABTimeMode fromValue(int value) {
            if (values == null) values = values();
            return (EnumHelper.findValue(values, value));
        }
    }

    /**
     * Returns the number as decimal text with no date formatting or time-zone handling, so
     * formatDate(0) gives "0"; the rollup toString methods use it for their date fields.
     */
    public static String formatDate(long gmtUnixTimestamp) {
        return String.valueOf(gmtUnixTimestamp);
    }
}
