/*
 * Holds the version subtype of an INFO record as three single bytes (major, minor, build)
 * following the subtype byte.
 */
package com.telnonex.types.band.records;

public class ABInfoVersionRecord extends ABInfoRecord {

    public int major;
    public int minor;
    public int build;

    public ABInfoVersionRecord() {
        super(ABInfoRecord.VERSION);
    }

    /**
     * Bytes are read without an 0xFF mask, so values above 127 become negative. Writing casts back
     * to byte, so the original byte survives a round trip.
     */
    ABInfoVersionRecord(int type, int subtype, int offset, byte[] src, int index) {
        super(INFO, VERSION, offset);
        assert type == INFO;
        assert subtype == VERSION;
        this.major = src[index++];
        this.minor = src[index++];
        this.build = src[index++];
    }

    @Override
    public int toByteArray(byte[] dest, int index) {
        int curIndex = index;
        curIndex = super.toByteArray(dest, curIndex);
        dest[curIndex++] = (byte) major;
        dest[curIndex++] = (byte) minor;
        dest[curIndex++] = (byte) build;
        assert (curIndex - index) == sizeForType(ABRecord.INFO);
        return curIndex;
    }

    public String toString() {
        return "INFO VERSION: major: " + major + " minor: " + minor + " build: " + build;
    }

}
