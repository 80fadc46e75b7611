/*
 * Lists the DFU flavors as stable integer codes. fromValue scans a lazily cached values() array
 * for the matching code and returns null when none matches, so callers must check the result
 * before using it.
 */
package com.telnonex.activitystorage;

public enum GenDfuFlavor {
    UNDEFINED(0),
    UNSUPPORTED(1),
    MSP_2010(2),
    SYNC_PROTO_DOWNLOAD_AND_ACTIVATE(3),
    DIRECT_BURN_2014(4);
    private static GenDfuFlavor[] values = null;
    private final int value;
    GenDfuFlavor(int value)
    {
        this.value = value;
    }
    public int value()
    {
        return value;
    }
    public static GenDfuFlavor fromValue(int value)
    {
        if (values == null)
            values = GenDfuFlavor.values();
        for (int i = 0; i < values.length; i++)
            if (values[i].value() == value)
                return values[i];
        return null;
    }
};
