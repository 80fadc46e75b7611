/*
 * One-byte body holding readLen; values above 127 are held as negative bytes but carry the same
 * bits on the wire.
 */
package com.telnonex.types.band.messages;

public class AbRequestBootDataRead extends AbRequest
{
    public byte readLen;

    public AbRequestBootDataRead()
    {
        super(AB_FPBOOT_DATA_READ, 1);
    }

    protected void fillBytes(byte[] stream, int startPos)
    {
        stream[startPos++] = readLen;
    }

    protected void readBytes(byte[] stream, int startPos)
    {
        readLen = stream[startPos++];
    }    
}
