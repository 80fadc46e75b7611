/*
 * Item kinds with fixed integer codes; DU reads the code from eItemType and converts it with
 * fromValue. Codes 0 to 19 cover slots, settings, generator records and recording JSON, and
 * ExportedDataOut stands apart at 1000.
 */
package com.telnonex.activitystorage;

public enum DUType
{
     Undefined                  (0)
    ,SlotRecordingSleep         (1)
    ,SlotRecordingTimed         (2)
    ,SlotHeart                  (3)
    ,SlotMon                    (4)   
    ,SlotRespiration            (5)
    ,SlotRMR                    (6)
    ,SlotUserHeart              (7)
    ,SlotUserWeight             (8)
    ,GlobalSettings             (9)
    ,UserConfig                 (10)
    ,GenBattery                 (11)
    ,GenRestart                 (12)
    ,GenStat                    (13)
    ,GenStatHw                  (14)
    ,GenHardwareLog             (15)
    ,GenMarkerBatteryCritical   (16)
    ,RecordingTimedJson         (17)
    ,RecordingSleepJson         (18)
    ,SomeGeneratorDeleted       (19)
    //----------------------
    ,ExportedDataOut            (1000)
    ;
    
    public int value()
    {
        return value;
    }
    
    DUType(int value)
    {
        this.value = value;
    }
    
    /**
     * Scans, in order, a values() array taken once at class initialization; returns null for any
     * unlisted code, such as 20.
     */
    public static DUType fromValue(int value)
    {
        for ( DUType type : values )
        {
            if ( type.value == value )
                return type;
        }
        return null;
    }
    
    public final int value;
    /**
     * Enum constants are always created before this static field is set, so values() already holds
     * every constant when it is read here.
     */
    private static final DUType[] values = DUType.values();

}
