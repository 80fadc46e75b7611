/*
 * Serializes a read-memory request as three consecutive 32-bit fields (address, count and
 * reserved1), which fill the 12 bytes given to the superclass; readBytes decodes them in the same
 * order.
 */
package com.telnonex.firmware.messages;

import com.telnonex.support.DataUtils;

public class DfuRequestReadMem extends DfuRequest
{
    public int address;
    public int count;
    public int reserved1;

    public DfuRequestReadMem()
    {
        super(DfuRequest.READ_MEM, 12);
    }

    public void fillBytes(byte[] stream, int startPos)
    {
        int offset = startPos;

        DataUtils.int32ToBytes(stream, offset, address);
        offset += 4;

        DataUtils.int32ToBytes(stream, offset, count);
        offset += 4;

        // The last field ends at startPos + 12, so it fills bytes 8 to 11 when startPos is 0.
        DataUtils.int32ToBytes(stream, offset, reserved1);
    }

    protected void readBytes(byte[] rawData, int readStart)
    {
        int offset = readStart;

        address = DataUtils.bytesToInt32(rawData, offset);
        offset += 4;

        count = DataUtils.bytesToInt32(rawData, offset);
        offset += 4;

        reserved1 = DataUtils.bytesToInt32(rawData, offset);
    }
}
