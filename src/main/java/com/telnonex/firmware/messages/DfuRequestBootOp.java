/*
 * Encodes and decodes the payload of a boot-operation request: a 32-bit address followed by one op
 * byte, five bytes in all, which matches the length passed to the superclass.
 */
package com.telnonex.firmware.messages;

import com.telnonex.support.DataUtils;

public class DfuRequestBootOp extends DfuRequest
{
    // Define the possible values of the op field
    public static final int BOOT_OP_ACTIVATE = 2;
    public static final int BOOT_OP_APP = 1;
    public static final int BOOT_OP_RESET = 3;
    public static final int BOOT_OP_SET_PC = 4;
    

    public int op;
    public int address;


    public DfuRequestBootOp()
    {
        super(DfuRequest.BOOT_OP, 5);
    }

    public void fillBytes(byte[] stream, int startPos)
    {
        int offset = startPos;

        DataUtils.int32ToBytes(stream, offset, address);
        offset += 4;

        stream[offset] = (byte)op;

    }

    protected void readBytes(byte[] rawData, int readStart)
    {
        int offset = readStart;

        address = DataUtils.bytesToInt32(rawData, offset);
        offset += 4;

        // The op is read as a signed byte, so op codes 1 to 4 come back unchanged.
        op = rawData[offset];
    }
}
