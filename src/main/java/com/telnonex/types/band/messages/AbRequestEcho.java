/*
 * Echo request whose body is always the full 252-byte data buffer; both directions copy MAX_REQ
 * bytes, so a stream with fewer than startPos + 252 bytes makes arraycopy throw.
 */
package com.telnonex.types.band.messages;

public class AbRequestEcho extends AbRequest
{
    public static final int MAX_REQ = AbMessage.AB_PROTOCOL_MAX_DATA_PAYLOAD;

    public final byte[] data = new byte[MAX_REQ];

    /*--------------------------------------------------------------------------------*/
    public AbRequestEcho()
    {
        super(AbMessage.AB_ECHO, MAX_REQ);
    }

    protected void fillBytes(byte[] stream, int startPos)
    {
        System.arraycopy(data, 0, stream, startPos, MAX_REQ);
    }

    protected void readBytes(byte[] stream, int startPos)
    {
        System.arraycopy(stream, startPos, data, 0, MAX_REQ);
    }
}
