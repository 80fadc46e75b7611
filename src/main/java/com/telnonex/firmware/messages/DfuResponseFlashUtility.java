/*
 * Parses the flash-utility reply, whose result fields share the same payload bytes; which field is
 * meaningful depends on the op that was requested.
 */
package com.telnonex.firmware.messages;

import com.telnonex.support.DataUtils;

public class DfuResponseFlashUtility extends DfuResponse
{
    public int crc16;
    public int ofMemCmp;
    public boolean found;
    public int address;
    public byte [] md5  = new byte[16];

    DfuResponseFlashUtility(DfuHeader head)
    {
        super(head);
    }

    @Override
    protected void unpackResponse(byte[] rawData, int readIndex)
    {
        // The result fields overlap in the payload; which ones are valid depends on the op.
        crc16 = DataUtils.bytesToInt16(rawData, readIndex);
        readIndex += 2;

        ofMemCmp = DataUtils.bytesToInt16(rawData, readIndex);
        // Steps back so that found reads the same four bytes as crc16 and ofMemCmp; from offset 6,
        // crc16 is bytes 6-7, ofMemCmp is 8-9 and found is 6-9.
        readIndex -= 2;

        found = (DataUtils.bytesToInt32(rawData, readIndex) != 0);
        readIndex += 4;

        address = DataUtils.bytesToInt32(rawData, readIndex);
        
        // md5 is the 16 bytes from the start of the payload, so rawData must be at least 22 bytes
        // long from offset 6 or arraycopy throws.
        System.arraycopy(rawData, readIndex-4, md5, 0, 16);
    }
}
