/*
 * getResponse reads byte 0 as unsigned, creates the matching subclass, sets id and calls
 * unpackResponse. Each subclass overrides unpackResponse to read its own fields from offset.
 */
package com.telnonex.firmware.ram_dfu_messages;

/** A reply of the band's RAM bootloader: byte 0 is ACK (0x81) or NAK (0xFF), the reply's
 * fields follow.  An ACK to GET_HW_VERSION carries the version byte.
 */
public class RamDfuResponse
{
    public static final int ACK = 0x81;
    public static final int NAK = 0xFF;

    public int id;

    protected RamDfuResponse()
    {
    }

    public static RamDfuResponse getResponse(byte[] data)
    {
        // Fields start at byte 1, right after the ACK or NAK byte.
        return getResponse(data, 1);
    }

    /** @param offset where the reply's fields start */
    public static RamDfuResponse getResponse(byte[] data, int offset)
    {
        RamDfuResponse response;
        int id = data[0] & 0xFF;

        if (id == NAK)
            response = new RamDfuResponseNak();
        else if (id == ACK)
            response = new RamDfuResponseHwVer();
        else
            response = new RamDfuResponse();

        response.id = id;
        response.unpackResponse(data, offset);
        return response;
    }

    void unpackResponse(byte[] data, int offset)
    {
    }
}
