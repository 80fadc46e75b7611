/*
 * Packs a flash-utility request into 22 bytes: op and byteValue as single bytes, then
 * startAddress, count, compareAddress, reserved1 and scanBackward as 32-bit fields. fillBytes and
 * readBytes step through the same offsets, so a filled buffer reads back into the same field
 * values.
 */
package com.telnonex.firmware.messages;

import com.telnonex.support.DataUtils;

public class DfuRequestFlashUtility extends DfuRequest
{
    // Define the possible values of the op field
    public static final int FUITL_OP_MEMCMP = 3;
    public static final int FUTIL_OP_CRC_16 = 4;
    public static final int FUTIL_OP_MD5 = 5;
    public static final int FUTIL_OP_MEMSCAN_FIND = 1;
    public static final int FUTIL_OP_MEMSCAN_FIND_NOT = 2;

    public int op;
    public int byteValue;

    public int startAddress;
    public int count;

    public int compareAddress;
    public int reserved1;
    public boolean scanBackward;

    public DfuRequestFlashUtility()
    {
        super(DfuRequest.FLASH_UTILITY, 22);
    }

    public void fillBytes(byte[] stream, int startPos)
    {
        int offset = startPos;

        stream[offset] = (byte)op;
        ++offset;
        // Only the low 8 bits are written, so 0x1FF goes out as 0xFF.
        stream[offset] = (byte)byteValue;
        ++offset;

        DataUtils.int32ToBytes(stream, offset, startAddress);
        offset += 4;

        DataUtils.int32ToBytes(stream, offset, count);
        offset += 4;

        DataUtils.int32ToBytes(stream, offset, compareAddress);
        offset += 4;

        DataUtils.int32ToBytes(stream, offset, reserved1);
        offset += 4;

        // The boolean is widened to a full 32-bit field holding 1 or 0, which brings the total to
        // 1 + 1 + 5 × 4 = 22 bytes.
        DataUtils.int32ToBytes(stream, offset, (scanBackward ? 1 : 0));
        
    }

    protected void readBytes(byte[] rawData, int readStart)
    {
        int offset = readStart;

        op = rawData[offset];
        ++offset;
        // Masking keeps the byte unsigned, so a sent 0xFF reads back as 255 rather than -1.
        byteValue = rawData[offset] & 0xFF;
        ++offset;

        startAddress = DataUtils.bytesToInt32(rawData, offset);
        offset += 4;

        count = DataUtils.bytesToInt32(rawData, offset);
        offset += 4;

        compareAddress = DataUtils.bytesToInt32(rawData, offset);
        offset += 4;

        reserved1 = DataUtils.bytesToInt32(rawData, offset);
        offset += 4;

        // Any nonzero value counts as true, not only 1.
        scanBackward = DataUtils.bytesToInt32(rawData, offset) != 0;
    }
}
