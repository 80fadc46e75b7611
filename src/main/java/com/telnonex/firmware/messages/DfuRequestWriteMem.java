package com.telnonex.firmware.messages;

import com.telnonex.support.DataUtils;

public class DfuRequestWriteMem extends DfuRequest
{

    public static final int WRITE_MEM_NON_DATA_OVERHEAD_BYTES = 16; 
 
    public int address;
    public int count;
    public int reserved1;  // This is a 16 bit reserved

    public byte [] data;
    public DfuRequestWriteMem()
    {
        super(DfuRequest.WRITE_MEM, 3);
    }

    public void fillBytes(byte[] stream, int startPos)
    {
        int offset = startPos;

        DataUtils.int32ToBytes(stream, offset, address);
        offset += 4;

        DataUtils.int32ToBytes(stream, offset, count);
        offset += 4;

        DataUtils.int32ToBytes(stream, offset, reserved1);
        offset += 2;  // reserved1 only occupies 16 bits on the wire
        
        // Copy all of the data from our data, into the correct offset in the request.
        System.arraycopy(data, 0, stream, offset, data.length);
    }

    protected void readBytes(byte[] rawData, int readStart)
    {
        int offset = readStart;

        address = DataUtils.bytesToInt32(rawData, offset);
        offset += 4;

        count = DataUtils.bytesToInt32(rawData, offset);
        offset += 4;

        reserved1 = DataUtils.bytesToInt16(rawData, offset);
        offset += 2;  // reserved1 only occupies 16 bits on the wire

        data = new byte[count];
        System.arraycopy(rawData, offset, data, 0, count);
    }
}
