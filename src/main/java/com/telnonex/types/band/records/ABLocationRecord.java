/*
 * Location record (type 11): a packed type/offset header, then two 16-bit coordinates and a
 * one-byte altitude, seven bytes in all. It can be decoded from a body that starts after the
 * header, or from a buffer that still includes the header. It can be encoded big-endian or with
 * the band helpers.
 */
package com.telnonex.types.band.records;

import com.telnonex.support.DataUtils;
import com.telnonex.support.Logger;

public class ABLocationRecord extends ABRecord {

    private static final Logger log = Logger.getLogger(ABLocationRecord.class);

    public int latCentiDegs;
    public int lonCentiDegs;
    public int altDecaMeters;

    public ABLocationRecord() {
        super(ABRecord.LOCATION_REC);
    }

    /**
     * On the factory path index is already past the header. Altitude is masked to 0–255, while lat
     * and lon are kept exactly as the helper returns them.
     */
    ABLocationRecord(int type, int offset, byte[] src, int index) {
        super(ABRecord.LOCATION_REC, offset);
        assert type == ABRecord.LOCATION_REC;
        latCentiDegs = DataUtils.bytesToInt16(src, index);
        index += 2;
        lonCentiDegs = DataUtils.bytesToInt16(src, index);
        index += 2;
        altDecaMeters = src[index++] & 0xFF;
    }

    /**
     * The parameter offset is the read position of the header. The header's 10-bit field (bits
     * 6–15) goes into this.offset, and the body after it is read big-endian.
     */
    ABLocationRecord(byte[] src, int offset) {
        super(ABRecord.LOCATION_REC);
        log.debug("bytes: " + DataUtils.bytesToHexString(src) + ", index: " + offset);
        int typeoff = DataUtils.bytesToInt16(src, offset) & 0xFFFF;
        int type = typeoff & 0x3F;
        assert type == ABRecord.LOCATION_REC;
        offset += 2;
        this.offset = typeoff >> 6 & 0x3FF;
        latCentiDegs = DataUtils.bytesToInt16BE(src, offset);
        offset += 2;
        lonCentiDegs = DataUtils.bytesToInt16BE(src, offset);
        offset += 2;
        altDecaMeters = (src[offset++]) & 0xFF;
    }

    @Override
    public int getSize() {
        return 7;
    }

    @Override
    public int toByteArray(byte[] dest, int index) {
        int curIndex = index;
        curIndex = super.toByteArray(dest, curIndex);
        DataUtils.int16ToBytesBE(dest, curIndex, latCentiDegs);
        curIndex += 2;
        DataUtils.int16ToBytesBE(dest, curIndex, lonCentiDegs);
        curIndex += 2;
        dest[curIndex++] = (byte) altDecaMeters;
        return curIndex;
    }

    @Override
    public int toByteArrayEmbeddedForBand(byte[] dest, int index) {
        int curIndex = index;
        curIndex = super.toByteArrayEmbeddedForBand(dest, curIndex);
        DataUtils.int16ToBytes(dest, curIndex, latCentiDegs);
        curIndex += 2;
        DataUtils.int16ToBytes(dest, curIndex, lonCentiDegs);
        curIndex += 2;
        dest[curIndex++] = (byte) altDecaMeters;
        return curIndex;
    }

    /**
     * Scales the stored units for display; for example, latCentiDegs 3775 gives 37.75 and
     * altDecaMeters 25 gives 2.5.
     */
    public String toString() {
        return "LOCATION: lat: " + (latCentiDegs/100.0) + " lon: " + (lonCentiDegs/100.0) + " alt: " + (altDecaMeters/10.0);
    }

}
