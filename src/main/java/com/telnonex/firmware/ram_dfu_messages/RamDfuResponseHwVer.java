/*
 * Reads the version byte as 0 to 255; when data ends before offset, version stays 0.
 */
package com.telnonex.firmware.ram_dfu_messages;

/** ACK to GET_HW_VERSION: one byte of hardware version. */
public class RamDfuResponseHwVer extends RamDfuResponse
{
    public int version;

    RamDfuResponseHwVer()
    {
    }

    @Override
    void unpackResponse(byte[] data, int offset)
    {
        if (offset < data.length)
            version = data[offset] & 0xFF;
    }
}
