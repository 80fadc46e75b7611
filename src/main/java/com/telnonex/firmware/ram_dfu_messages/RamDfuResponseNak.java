/*
 * unpackResponse reads, from offset on, param32 (four little-endian bytes), param16 (two bytes,
 * sign-extended by bytesToInt16) and the code byte, then logs the NAK through toString.
 */
package com.telnonex.firmware.ram_dfu_messages;

import com.telnonex.support.DataUtils;
import com.telnonex.support.Logger;

/** NAK of the RAM bootloader: param32, param16, then the error code (1 bad reset vector,
 * 2 CRC failed, 3 memory compare failed, 4 unknown command).
 */
public class RamDfuResponseNak extends RamDfuResponse
{
    public int param32;
    public int param16;
    public int code;

    RamDfuResponseNak()
    {
    }

    @Override
    public String toString() {
        return "NAK error: " + code + " param32: " + param32 + " param16: " + param16;
    }

    @Override
    void unpackResponse(byte[] data, int offset)
    {
        param32 = DataUtils.bytesToInt32(data, offset);
        offset += 4;

        param16 = DataUtils.bytesToInt16(data, offset);
        offset += 2;

        // The code sits at offset + 6 and is read as a signed byte.
        code = data[offset];

        log.error(toString());
    }

    private static final Logger log = Logger.getLogger(RamDfuResponseNak.class);
}
