/*
 * Keeps the channel-negotiation reply as raw bytes in a 252-byte buffer, copying only as many
 * bytes as the header declares and the input holds.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.Logger;

public class AbResponseChannelNegotiation extends AbResponse
{
    public final byte[] data;
    private static final Logger log = Logger.getLogger(AbResponseChannelNegotiation.class);

    public static final int PROTOCOL_LEN        = 1;
    public static final int HW_VERSION_LEN      = 2;
    public static final int SUPPORTED_FSK_LEN   = 1;
    /**
     * Offsets chain from the field lengths: PROTOCOL 1, HW_VERSION 1 + 1 = 2, SUPPORTED_FSK 2 + 2
     * = 4.
     */
    public static final int PROTOCOL            = 1;
    public static final int HW_VERSION          = PROTOCOL + PROTOCOL_LEN;
    public static final int SUPPORTED_FSK       = HW_VERSION + HW_VERSION_LEN;

    AbResponseChannelNegotiation(AbHeader head)
    {
        super(head);
        data = new byte[252];
    }

    protected void unpackResponse(byte[] rawData, int readIndex)
    {
        log.debug("CH HEADER LEN: " + header.len);
        // Clamps to the buffer and to the bytes left: header.len 300 with 100 bytes after
        // readIndex copies 100. A result of 0 or less copies nothing.
        int len = Math.min(header.len, data.length);
        len = Math.min(len, rawData.length - readIndex);
        if (len > 0)
        {
            System.arraycopy(rawData, readIndex, data, 0, len);
        }
    }

    @Override
    protected void fillBytes(byte[] stream, int startPos)
    {
        // Copies header.len bytes without clamping, so header.len must not exceed 252.
        System.arraycopy(data, 0, stream, startPos, header.len);
    }
}
