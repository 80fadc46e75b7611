/*
 * Monitor ioctl request: a one-byte code followed by a private 251-byte data block, for a 252-byte
 * body.
 */
package com.telnonex.types.band.messages;

public class AbRequestMonitorIoctl extends AbRequest
{
    private static final int PAYLOAD_SIZE = AbMessage.AB_PROTOCOL_MAX_DATA_PAYLOAD - 1;

    public static final int MON_IOCTL_RC_OK                 = 0;
    public static final int MON_IOCTL_ENTER_MON             = 1;
    public static final int MON_IOCTL_PING                  = 2;
    public static final int MON_IOCTL_REBOOT                = 3;

    public int code;
    private final byte[] data = new byte[PAYLOAD_SIZE];

    /*--------------------------------------------------------------------------------*/
    public AbRequestMonitorIoctl()
    {
        super(AbMessage.AB_MONITOR_IOCTL, AbMessage.AB_PROTOCOL_MAX_DATA_PAYLOAD);
    }

    protected void fillBytes(byte[] stream, int startPos)
    {
        stream[startPos++] = (byte)code;
        // Always copies all 251 bytes, so the stream needs room for startPos + 252 bytes; data
        // holds zeros unless readBytes has filled it.
        System.arraycopy(data, 0, stream, startPos, PAYLOAD_SIZE);
    }

    protected void readBytes(byte[] stream, int startPos)
    {
        code = stream[startPos++];
        // Clamped to the bytes left, so a short packet updates only the front of data and leaves
        // the rest from earlier reads.
        System.arraycopy(stream, startPos, data, 0, Math.min(PAYLOAD_SIZE, stream.length - startPos));
    }


}
