/*
 * Sends a raw data chunk of header.len bytes, initially 252, which is the size of data.
 */
package com.telnonex.types.band.messages;

public class AbRequestBootDataWrite extends AbRequest
{
    public static final int AB_PROTOCOL_BEST_DATA_PAYLOAD = 249;

    public byte[] data = new byte[252];

    public AbRequestBootDataWrite()
    {
        super(AB_FPBOOT_DATA_WRITE, 252 );
    }

    protected void fillBytes(byte[] stream, int startPos)
    {
        // Copies header.len bytes, so lowering it shortens the chunk; a value above 252 makes
        // arraycopy throw.
        System.arraycopy(data, 0, stream, startPos, header.len);
    }

    protected void readBytes(byte[] stream, int startPos)
    {
        System.arraycopy(stream, startPos, data, 0, header.len);
    }
}
