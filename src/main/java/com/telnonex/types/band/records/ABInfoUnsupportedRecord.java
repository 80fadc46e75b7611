/*
 * Represents INFO subtypes the factory does not recognise. It keeps the subtype but reads no
 * payload, so writing it back emits only the header and subtype byte.
 */
package com.telnonex.types.band.records;

public class ABInfoUnsupportedRecord extends ABInfoRecord {

    public ABInfoUnsupportedRecord(int subtype) {
        super(subtype);
    }

    ABInfoUnsupportedRecord(int type, int subtype, int offset, byte[] src, int index) {
        super(INFO, subtype, offset);
    }

    @Override
    public int toByteArray(byte[] dest, int index) {
        int curIndex = index;
        curIndex = super.toByteArray(dest, curIndex);
        return curIndex;
    }

    public String toString() {
        return "INFO UNSUPPORTED RECORD (SUBTYPE " + subtype + ")";
    }
}
