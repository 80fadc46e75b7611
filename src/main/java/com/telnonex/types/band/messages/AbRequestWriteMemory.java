/*
 * Builds and parses a memory-write request: a 4-byte big-endian address, a length byte, a target
 * byte, then up to 246 data bytes copied from or into the reusable data buffer.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;

public class AbRequestWriteMemory extends AbRequest
{
    /**
     * The TO_ and FROM_ constants reuse the same two codes, 1 and 2.
     */
    public static final byte TO_SERIAL_FLASH = 1;
    public static final byte TO_MSP430 = 2;

    public static final byte FROM_SERIAL_FLASH = 1;
    public static final byte FROM_MSP430 = 2;
    
    public int address;
    public byte where;     // 1 = serial flash, 2 = MSP430
    public int writeLen;
    public final byte[] data;
    
    private static final int MAX_REQ = 246;
    
    public AbRequestWriteMemory()
    {
        // A size of 246 + 6 = 252 covers a full buffer plus the 6 fixed bytes.
        super(AbMessage.AB_WRITE_MEMORY, MAX_REQ + 6);
        data = new byte[MAX_REQ];
    }

    @Override
    protected void fillBytes(byte[] stream, int startPos)
    {
        int pos = startPos;
        DataUtils.int32ToBytesBE(stream, pos, address);
        pos += 4;
        stream[pos++] = (byte)writeLen;
        stream[pos++] = where;
        // writeLen must be 0 to 246; a larger value makes arraycopy throw because data holds 246
        // bytes.
        System.arraycopy(data, 0, stream, pos, writeLen);
        // Actual payload is shrunk to what was written: 4 address + 1 length + 1 target, i.e. writeLen
        // + 6.
        header.len = writeLen + 6;
    }

    @Override
    protected void readBytes(byte[] stream, int startPos)
    {
        int pos = startPos;
        address = DataUtils.bytesToInt32BE(stream, pos);
        pos += 4;
        // The length is read unsigned, so a length byte above 246 makes the copy below throw.
        writeLen = stream[pos++] & 0xFF;
        where = stream[pos++];
        System.arraycopy(stream, pos, data, 0, writeLen);
    }
}
