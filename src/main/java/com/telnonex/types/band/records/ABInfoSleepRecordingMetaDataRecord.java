/*
 * Holds the sleep-recording metadata subtype of an INFO record as three unsigned bytes. They are
 * read after the subtype byte and written back in the same order.
 */
package com.telnonex.types.band.records;

public class ABInfoSleepRecordingMetaDataRecord extends ABInfoRecord {

    public int type;
    public int sensitivity;
    public int location;

    public ABInfoSleepRecordingMetaDataRecord() {
        super(ABInfoRecord.SLEEP_RECORDING_META_DATA);
    }

    /**
     * The type parameter is the record type and must be INFO, while this.type is the first payload
     * byte. The explicit AssertionError makes the check run even when Java assertions are
     * disabled.
     */
    ABInfoSleepRecordingMetaDataRecord(int type, int subtype, int offset, byte[] src, int index)
    {
        super(INFO, SLEEP_RECORDING_META_DATA, offset);
        if (type != INFO || subtype != SLEEP_RECORDING_META_DATA) {
            throw new AssertionError();
        }
        this.type = src[index++] & 0xFF;
        sensitivity = src[index++] & 0xFF;
        location = src[index++] & 0xFF;
    }

    @Override
    public int toByteArray(byte[] dest, int index) {
        int curIndex = index;
        curIndex = super.toByteArray(dest, curIndex);
        dest[curIndex++] = (byte)type;
        dest[curIndex++] = (byte)sensitivity;
        dest[curIndex++] = (byte)location;
        return curIndex;
    }

    public String toString() {
        return String.format("INFO SLEEP RECORDING METADATA: type %d, sensitivity %d, loc %d", type, sensitivity, location);
    }
}
