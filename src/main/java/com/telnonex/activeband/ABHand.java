/*
 * Enum of four hand kinds, each tied to a fixed int code that fromValue maps back to a constant.
 */
package com.telnonex.activeband;

import com.telnonex.support.lang.EnumHelper;
import com.telnonex.support.lang.FPEnum;

public enum ABHand implements FPEnum {

    MINUTE(0),
    HOUR(1),
    PROGRESS(2),
    DAY(3);

    private static ABHand[] values = null;
    private final int value;

    ABHand(int value)
    {
        this.value = value;
    }

    @Override
    public int value()
    {
        return value;
    }

    /**
     * values() builds a new array on every call, so the array is cached in the static field on
     * first use and passed to EnumHelper.findValue.
     */
    public static ABHand fromValue(int value)
    {
        if (values == null)
        {
            values = ABHand.values();
        }
        return EnumHelper.findValue(values, value);
    }
}
