/*
 * Monitor data request whose body is the first header.len bytes of data; header.len starts at the
 * full 252-byte payload, and a larger value makes System.arraycopy throw in either direction.
 */
package com.telnonex.types.band.messages;

public class AbRequestMonitorData extends AbRequest
{
    private static final int PAYLOAD_SIZE = AbMessage.MONITOR_DATA_PAYLOAD_SIZE;

    public final byte[] data = new byte[PAYLOAD_SIZE];

    /*--------------------------------------------------------------------------------*/
    public AbRequestMonitorData()
    {
        super(AbMessage.AB_MONITOR_DATA, PAYLOAD_SIZE);
    }

    protected void fillBytes(byte[] stream, int startPos)
    {
        System.arraycopy(data, 0, stream, startPos, header.len);
    }

    protected void readBytes(byte[] stream, int startPos)
    {
        System.arraycopy(stream, startPos, data, 0, header.len);
    }
}
