/*
 * Holds the nap configuration subtype of an INFO record. It decodes two unsigned 16-bit values
 * that follow the shared header and subtype byte. It writes them back big-endian after the parent
 * has written those three bytes.
 */
package com.telnonex.types.band.records;

import com.telnonex.support.DataUtils;

public class ABInfoNapRecord extends ABInfoRecord {

    public int defaultDurationSecs;
    public int maxDurationSecs;

    public ABInfoNapRecord() {
        super(ABInfoRecord.FP_NAP_CONFIG);
    }

    /**
     * The INFO factory calls this with index already past the subtype byte. Each 0xFFFF mask keeps
     * the value in 0–65535.
     */
    ABInfoNapRecord(int type, int subtype, int offset, byte[] src, int index) {
        super(INFO, FP_NAP_CONFIG, offset);
        assert type == INFO;
        assert subtype == FP_NAP_CONFIG;
        defaultDurationSecs = DataUtils.bytesToInt16(src, index) & 0xFFFF;
        index += 2;
        maxDurationSecs = DataUtils.bytesToInt16(src, index) & 0xFFFF;
    }

    @Override
    public int toByteArray(byte[] dest, int index) {
        int curIndex = index;
        curIndex = super.toByteArray(dest, curIndex);
        DataUtils.int16ToBytesBE(dest, curIndex, defaultDurationSecs);
        curIndex += 2;
        DataUtils.int16ToBytesBE(dest, curIndex, maxDurationSecs);
        curIndex += 2;
        assert (curIndex - index) == sizeForType(ABRecord.INFO);
        return curIndex;
    }

    public String toString() {
        return "INFO NAP: default duration: " + defaultDurationSecs + " max duration: " + maxDurationSecs;
    }

}
