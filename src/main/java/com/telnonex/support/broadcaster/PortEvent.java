/*
 * Kinds of application-wide notification that Broadcaster delivers, identified by name alone with
 * no attached values.
 */
package com.telnonex.support.broadcaster;

public enum PortEvent {
    
    TIMED_RECORDING_CALIBRATED,
    USER_RESET_CALIBRATION,
    APP_IN_FOREGROUND,
    APP_IN_BACKGROUND,
    IN_PROGRESS_RECORDING_START,
    IN_PROGRESS_RECORDING_STOP,
    GLOBAL_CONFIG_CHANGE,
    TERMINATING,
    TODAYS_CUMULATIVE_TOTALS_HAVE_CHANGED,
    NEW_GENERATOR_IMPORTED,
    EXPORTABLE_DATA_AVAILABLE;

}
