/*
 * One-byte body with the starting index; reading sign-extends, so 0x80 gives -128, and writing
 * keeps only the low eight bits.
 */
package com.telnonex.types.band.messages;

public class AbRequestGetCalTable extends AbRequest
{
    public int startIndex;

    public AbRequestGetCalTable()
    {
        super(AbMessage.AB_GET_CAL_TABLE, 1);
    }

    protected void fillBytes(byte[] stream, int startPos)
    {
        stream[startPos++] = (byte)startIndex;
    }

    protected void readBytes(byte[] stream, int startPos)
    {
        startIndex = stream[startPos++];
    }
}
