/*
 * fillBytes writes the opcode, the address at +1, the low 16 bits of dataLen at +5, and then
 * dataLen bytes of data from +7. transmitLength counts the same 7 + dataLen bytes.
 */
package com.telnonex.firmware.ram_dfu_messages;

import com.telnonex.support.DataUtils;

/** Writes dataLen bytes of data to the band's memory at address:
 * opcode, address (32 bits), dataLen (16 bits), then the data.
 */
public class RamDfuRequestSetMem extends RamDfuRequest
{
    private static final int NON_DATA_BYTES = 1 + 4 + 2;

    public int address;
    public int dataLen;
    public byte [] data;

    public RamDfuRequestSetMem()
    {
        super(RamDfuRequest.SET_MEM);
    }

    @Override
    public int transmitLength()
    {
        return NON_DATA_BYTES + dataLen;
    }

    @Override
    public void fillBytes(byte[] stream, int startPos)
    {
        int offset = startPos;
        super.fillBytes(stream, offset);
        offset += 1;

        DataUtils.int32ToBytes(stream, offset, address);
        offset += 4;

        DataUtils.int16ToBytes(stream, offset, dataLen);
        offset += 2;

        // data must hold at least dataLen bytes, and stream must have room from startPos for the
        // whole request.
        System.arraycopy(data, 0, stream, offset, dataLen);
    }
}
