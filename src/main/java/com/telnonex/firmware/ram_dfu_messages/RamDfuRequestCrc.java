/*
 * fillBytes lays out 11 bytes from startPos using DataUtils' little-endian writers: the opcode,
 * address at +1, dataLen at +5 and expectedCrc at +9. The caller's stream must have that much
 * room.
 */
package com.telnonex.firmware.ram_dfu_messages;

import com.telnonex.support.DataUtils;

/** Asks the band to check the CRC-16 of dataLen bytes at address against expectedCrc:
 * opcode, address (32 bits), dataLen (32 bits), expectedCrc (16 bits).
 */
public class RamDfuRequestCrc extends RamDfuRequest
{
    public int address;
    public int dataLen;
    public short expectedCrc;

    public RamDfuRequestCrc()
    {
        super(RamDfuRequest.CRC);
    }

    @Override
    public int transmitLength()
    {
        return 1 + 4 + 4 + 2;
    }

    @Override
    public void fillBytes(byte[] stream, int startPos)
    {
        int offset = startPos;
        super.fillBytes(stream, offset);
        offset += 1;

        DataUtils.int32ToBytes(stream, offset, address);
        offset += 4;

        DataUtils.int32ToBytes(stream, offset, dataLen);
        offset += 4;

        // expectedCrc widens to int with sign extension, but only its low 16 bits are written.
        DataUtils.int16ToBytes(stream, offset, expectedCrc);
    }
}
