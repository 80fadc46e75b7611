/*
 * Carries an erase-flash payload of two 32-bit fields, start address and then page count, written
 * and read in the same order so the eight bytes round-trip.
 */
package com.telnonex.firmware.messages;

import com.telnonex.support.DataUtils;

public class DfuRequestEraseFlash extends DfuRequest
{
    public int pageAlignedStartAddr;
    public int pagesToErase;

    public DfuRequestEraseFlash()
    {
        super(DfuRequest.ERASE_FLASH, 8);
    }

    public void fillBytes(byte[] stream, int startPos)
    {
        int offset = startPos;

        DataUtils.int32ToBytes(stream, offset, pageAlignedStartAddr);
        offset += 4;

        // The second field starts at startPos + 4, so with startPos 0 the page count fills bytes 4
        // to 7.
        DataUtils.int32ToBytes(stream, offset, pagesToErase);
    }

    protected void readBytes(byte[] rawData, int readStart)
    {
        int offset = readStart;

        pageAlignedStartAddr = DataUtils.bytesToInt32(rawData, offset);
        offset += 4;

        pagesToErase = DataUtils.bytesToInt32(rawData, offset);
    }
}
