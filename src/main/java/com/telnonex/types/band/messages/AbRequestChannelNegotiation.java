/*
 * Channel negotiation request whose body is a raw copy of the 252-byte data buffer, clamped in
 * each direction to the room left in the stream.
 */
package com.telnonex.types.band.messages;

public class AbRequestChannelNegotiation extends AbRequest
{
    // Channel Id's
    public static final byte PROTOCOL = (byte) 1;
    public static final byte HW_VERSION = (byte) 2;
    public static final byte SUPPORTED_FSK = (byte) 3;

    // Channel Id byte sizes
    public static final int PROTOCOL_LEN = 1;
    public static final int HW_VERSION_LEN = 2;
    public static final int SUPPORTED_FSK_LEN = 1;

    public static final byte PROTOCOL_VERSION = (byte) 1;

    public final byte[] data = new byte[AbMessage.AB_PROTOCOL_MAX_DATA_PAYLOAD];

    /*--------------------------------------------------------------------------------*/
    public AbRequestChannelNegotiation()
    {
        super(AB_CHANNEL_NEGOTIATE, AbMessage.AB_PROTOCOL_MAX_DATA_PAYLOAD);
    }

    protected void fillBytes(byte[] stream, int startPos)
    {
        // getByteStream gives a 255-byte stream (252 + 2 + 1), which leaves 253 bytes after index
        // 2, so all 252 are copied; a shorter stream copies fewer.
        int count = Math.min( AbMessage.AB_PROTOCOL_MAX_DATA_PAYLOAD, stream.length - startPos);
        System.arraycopy(data, 0, stream, startPos, count);
    }

    protected void readBytes(byte[] stream, int startPos)
    {
        int count = Math.min( AbMessage.AB_PROTOCOL_MAX_DATA_PAYLOAD, stream.length - startPos);
        // A short raw packet copies fewer bytes and leaves the rest of the reused data buffer as
        // it was; a stream shorter than startPos gives a negative count, and arraycopy throws.
        System.arraycopy(stream, startPos, data, 0, count);
    }
}
