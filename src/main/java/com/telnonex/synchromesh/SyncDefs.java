package com.telnonex.synchromesh;

import com.telnonex.support.lang.EnumHelper;
import com.telnonex.support.lang.FPEnum;

class SyncDefs
{
    enum PlatformType implements FPEnum
    {
        /**
         * The numeric values are what value() and fromValue() map to and from.
         */
        UNKNOWN	(0),
        IPHONE	(1),
        MAC		(2),
        WINDOWS	(3),
        OTHERMOBILE (4),
        OTHERPC		(5)
        ;

        public static final PlatformType UNDEFINED = PlatformType.UNKNOWN;

        /**
         * Filled lazily so values() copies the array only once.
         */
        private static PlatformType[] values = null;

        private final int value;

        private PlatformType(int inValue)
        {
            value = inValue;
        }

        @Override
        public int value()
        {
            return value;
        }

        /**
         * Lookup by number is done by EnumHelper.findValue over all constants.
         */
        public static PlatformType fromValue(int inValue)
        {
            if (values == null) values = values();
            return EnumHelper.findValue(values, inValue);
        }
    }

    enum StreamType implements FPEnum
    {
        V1						(1),
        V2						(2),
        ;

        private static StreamType[] values = null;

        private final int value;

        private StreamType(int inValue)
        {
            value = inValue;
        }

        @Override
        public int value()
        {
            return value;
        }

        public static StreamType fromValue(int inValue)
        {
            if (values == null) values = values();
            return EnumHelper.findValue(values, inValue);
        }
    }

    enum HSMConnectIntervalType
    {
        IFAST,
        IFG,
        IBG,
        IFASTER_THAN_FAST
    }

    /**
     * The stray semicolon after the constants is legal and has no effect.
     */
    enum HSMSyncType
    {
        BIGFAST,
        FG,
        BG
    };

    enum HSMSituationQuery
    {
        NOW_CONNECTED,   //YES if a wireless connection exists to the transmitter
        NOW_NO_BLE,      //YES if BLE is disabled
        NOW_DISABLED,    //YES if this Generator disabled
        NOW_BIGFAST,     //YES if it's BIGFAST time (even if disabled)
        NOW_HAVE_WB,     //YES if the wireless manager is on
        NOW_IN_FOREGROUND, //YES if app in foreground
        NOW_IN_BACKGROUND, //YES if app in background
        NOW_IN_BG_SUSPEND, //YES if app in background and a connection suspend was requested
        /**
         * Flags describe situation queries; each names a condition answered YES or NO.
         */
        FW_FULL,        //YES when we didn't shorten the firmware record accumulation context.
        BLE_JUST_STARTED, // YES immediately after wireless manager made available after being unavailable. as soon as we query this cannot be true
        NEEDS_MORE_DELAY, // YES if we still need more inclusive delay around getting BLE reading.
        NOW_INITED // YES if we previously ran through our initialization
    }
}
