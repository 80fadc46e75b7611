/*
 * Direct command request: a one-byte command id followed by a fixed four-byte commandData block,
 * five body bytes in all, with reading and filling using the same layout.
 */
package com.telnonex.types.band.messages;

public class AbRequestMonitorDirectCommand extends AbRequest
{
    /**
     * All four data bytes are sent for every command, so unused ones go out with whatever
     * commandData holds, which is zero unless set.
     */
    private static final int MAX_REQ_LEN = 4;

    // Monitor Direct Command ID's
            public static final int SET_LED         = 1;
            /**
             * Command ids run consecutively from 1 (SET_LED) to 15 (DISABLE_CHARGER); nothing here
             * checks commandId against them.
             */
            public static final int SET_VIBRATE     = 2;
            public static final int READ_ACCEL      = 3;
            public static final int SET_SHIPPING_MODE = 4;
            public static final int READ_BUTTON     = 5;
            public static final int TEST_FLASH      = 6;
            public static final int READ_TEMP      = 7;
            public static final int PROD_CONFIG     = 8;
            public static final int PROD_HW_REV     = 9;
            public static final int PROD_DATE       = 10;
            public static final int PROD_TEST       = 11;
            public static final int PROD_OTHER      = 12;
            public static final int READ_BATTERY    = 13;
            public static final int READ_CHG_COMPLETE    = 14;
            public static final int DISABLE_CHARGER    = 15;



    public int  commandId;
    public final byte[] commandData = new byte[ MAX_REQ_LEN ];

    /*--------------------------------------------------------------------------------*/
    public AbRequestMonitorDirectCommand()
    {
        // one byte command id followed by the command data
        super( AbMessage.AB_MONITOR_DIRECT_COMMAND , 1+MAX_REQ_LEN);
    }

    protected void fillBytes(byte[] stream, int startPos)
    {
        stream[startPos++] = (byte)commandId;
        System.arraycopy(commandData, 0, stream, startPos, MAX_REQ_LEN);
    }

    protected void readBytes(byte[] stream, int startPos)
    {
        // Sign-extends, so a raw 0x90 becomes -112 rather than 144; every id listed above fits in
        // one byte and reads back unchanged.
        commandId = stream[startPos++];
        System.arraycopy(stream, startPos, commandData, 0, MAX_REQ_LEN);
    }
}
