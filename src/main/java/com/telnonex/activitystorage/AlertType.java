/*
 * Alert kinds, each with a fixed integer value; fromValue maps an integer back to its constant.
 */
package com.telnonex.activitystorage;

public enum AlertType {
    
    UNDEFINED(0),
    STEPS(1),
    /**
     * CALORIES has its own value, so fromValue(2) returns CALORIES.
     */
    CALORIES(2),
    DISTANCE(3);
    
    private static AlertType[] values = null;
    private final int value;

    AlertType(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    /**
     * Caches the values() array on first use and scans it in order; returns null for an integer
     * that has no constant.
     */
    public static AlertType fromValue(int value)
    {
        if (null == values)
        {
            values = values();
        }
        for (int i = 0; i < values.length; i++)
        {
            if (values[i].value() == value)
            {
                return values[i];
            }
        }
        return null;
    }
}
