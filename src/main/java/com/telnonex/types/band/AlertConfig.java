package com.telnonex.types.band;

/**
 * Alert settings; SIZE is the binary length, which differs from the sum of the Java field widths.
 */
public class AlertConfig {
    public static final byte FP_ALERT_TYPE_STEPS 		= 0x01;
    public static final byte FP_ALERT_TYPE_CALORIES		= 0x02;
    public static final byte FP_ALERT_TYPE_DISTANCE 	= 0x03;

    public static final int SIZE = 10;	///< The binary size of an AlertConfig

    public byte type;				///< The type of alert triggered
    public byte dayMask;				///< The mask of Days on which to alert
    public int startTimeMins;			///< The time in minutes at which to start alerting
    public int stopTimeMins;			///< The time in minutes at which to stop alerting
    public int durationMins;			///< The duration that the condition must be satisfied before an alert can be triggered
    public int threshold;			///< The threshold value for the alert condition to be satisfied


    @Override
    public boolean equals(Object rhs) {
        // Compares all six fields; a null or other type returns false.
        if ((rhs instanceof AlertConfig)) {
            if (rhs == this) {
                return true;
            }
            AlertConfig rhs1 = (AlertConfig) rhs;
            return (   type == rhs1.type
                    && dayMask == rhs1.dayMask
                    && startTimeMins == rhs1.startTimeMins
                    && stopTimeMins == rhs1.stopTimeMins
                    && durationMins == rhs1.durationMins
                    && threshold == rhs1.threshold);
        }
        return false;
    }
};
