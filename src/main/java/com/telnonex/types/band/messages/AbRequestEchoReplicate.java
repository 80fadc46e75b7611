/*
 * Echo replicate request: one count byte followed by 251 data bytes, for a 252-byte body.
 */
package com.telnonex.types.band.messages;

public class AbRequestEchoReplicate extends AbRequest
{
    public static final int MAX_REQ = AbMessage.AB_PROTOCOL_MAX_DATA_PAYLOAD - 1;

    public int replicateCount;
    public final byte[] data = new byte[MAX_REQ];

    /*--------------------------------------------------------------------------------*/
    public AbRequestEchoReplicate()
    {
        super(AbMessage.AB_ECHO_REPLICATE, MAX_REQ  + 1);
    }

    protected void fillBytes(byte[] stream, int startPos)
    {
        stream[startPos++] = (byte)replicateCount;
        System.arraycopy(data, 0, stream, startPos, MAX_REQ);
    }

    protected void readBytes(byte[] stream, int startPos)
    {
        // The byte is sign-extended, so a raw 0xC8 reads back as -56, and fillBytes keeps only the
        // low eight bits of the count.
        replicateCount = stream[startPos++];
        System.arraycopy(stream, startPos, data, 0, MAX_REQ);
    }
}
