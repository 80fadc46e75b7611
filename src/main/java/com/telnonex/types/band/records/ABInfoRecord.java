/*
 * Base for INFO records (type 9), which carry a one-byte subtype after the 16-bit type/offset
 * header. The static factory reads that subtype and hands the rest of the buffer to the matching
 * subclass. Encoding runs the other way: each subclass calls up the chain, so the header is
 * written first, then the subtype, then the subclass payload. Every subtype reports the same fixed
 * size.
 */
package com.telnonex.types.band.records;

import com.telnonex.support.Logger;

public abstract class ABInfoRecord extends ABRecord {

    /**
     * Subtype codes stored in the byte after the header. No constant uses 6, so that value passes
     * the range check in the constructor but falls to the factory's default branch.
     */
    public static final int VERSION = 1;
    public static final int ALERT_CONFIG = 2;
    public static final int GOAL_CONFIG = 3;
    public static final int SMART_ALARM_CONFIG = 4;
    public static final int BATTERY = 5;
    public static final int HOST_NOTE = 7;
    public static final int FP_NAP_CONFIG = 8;
    public static final int LOCATION = 9;
    public static final int TYPE_BLE_STAT = 10;
    public static final int DAILY_STAT = 11;
    public static final int HW_STAT = 12;
    public static final int SLEEP_RECORDING_META_DATA = 13;

    private static final Logger log = Logger.getLogger(ABInfoRecord.class);

    public int subtype;

    /**
     * An out-of-range subtype is only logged. It is still stored, and later written back as its
     * low byte.
     */
    protected ABInfoRecord(int subtype) {
        super(INFO);
        if (subtype < VERSION || subtype > SLEEP_RECORDING_META_DATA) {
            log.error("Unknown Info record subtype = " + subtype);
        }
        this.subtype = subtype;
    }

    /**
     * The chained constructor fixes the record type to INFO but takes no offset, so the parsed
     * header offset has to be set here afterwards.
     */
    protected ABInfoRecord(int type, int subtype, int offset) {
        this(subtype);
        assert type == INFO;
        this.offset = offset;
    }

    /**
     * index points just past the header. The subtype is read as a signed byte, so 128–255 arrive
     * negative and go to the default branch like any other unknown code. That branch yields a
     * payload-less unsupported record rather than throwing.
     */
    public static ABRecord createFromByteArray(int type, int offset, byte[] src, int index) {
        ABInfoRecord rec;
        assert type == INFO;
        int subtype = src[index++];
        switch (subtype) {
            case VERSION:
                rec = new ABInfoVersionRecord(type, subtype, offset, src, index);
                break;
            case ALERT_CONFIG:
                rec = new ABInfoAlertRecord(type, subtype, offset, src, index);
                break;
            case GOAL_CONFIG:
                rec = new ABInfoGoalRecord(type, subtype, offset, src, index);
                break;
            case SMART_ALARM_CONFIG:
                rec = new ABInfoAlarmRecord(type, subtype, offset, src, index);
                break;
            case BATTERY:
                rec = new ABInfoBatteryRecord(type, subtype, offset, src, index);
                break;
            case HOST_NOTE:
                rec = new ABInfoHostNoteRecord(type, subtype, offset, src, index);
                break;
            case FP_NAP_CONFIG:
                rec = new ABInfoNapRecord(type, subtype, offset, src, index);
                break;
            case LOCATION:
                rec = new ABInfoLocationRecord(type, subtype, offset, src, index);
                break;
            case TYPE_BLE_STAT:
                rec = new ABInfoBleStatRecord(type, subtype, offset, src, index);
                break;
            case DAILY_STAT:
                rec = new ABInfoDailyStatRecord(type, subtype, offset, src, index);
                break;
            case HW_STAT:
                rec = new ABInfoHwStatRecord(type, subtype, offset, src, index);
                break;
            case SLEEP_RECORDING_META_DATA:
                rec = new ABInfoSleepRecordingMetaDataRecord(type, subtype, offset, src, index);
                break;
            default:
                String err = "Info record subtype = " + subtype + ", index= " + index;
                log.error(err);
                rec = new ABInfoUnsupportedRecord(type, subtype, offset, src, index);
                break;
        }
        return rec;
    }

    /**
     * Fixed at the INFO entry of the size table (18) for every subtype. It is final, so subclasses
     * cannot change it.
     */
    public final int getSize() {
        return 18;
    }

    /**
     * Writes the header, then the subtype byte, and returns the index where a subclass writes its
     * payload.
     */
    @Override
    public int toByteArray(byte[] dest, int index) {
        int curIndex = index;
        curIndex = super.toByteArray(dest, curIndex);
        dest[curIndex++] = (byte) subtype;
        return curIndex;
    }

    @Override
    public int toByteArrayEmbeddedForBand(byte[] dest, int index) {
        int curIndex = index;
        curIndex = super.toByteArrayEmbeddedForBand(dest, curIndex);
        dest[curIndex++] = (byte) subtype;
        return curIndex;
    }
}
