/*
 * Builds the read-memory request: address, count and reserved1 written as three 4-byte values, a
 * 12-byte payload with header.len 14.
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

        DataUtils.int32ToBytes(stream, offset, reserved1);
    }

}
