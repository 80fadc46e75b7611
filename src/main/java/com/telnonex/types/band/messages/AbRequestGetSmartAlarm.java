/*
 * One-byte body with the alarm index; writing keeps its low eight bits and reading sign-extends,
 * so 0xFF comes back as -1.
 */
package com.telnonex.types.band.messages;

public class AbRequestGetSmartAlarm extends AbRequest
{
    public int index;

    public AbRequestGetSmartAlarm()
    {
        super(AbMessage.AB_GET_SMART_ALARM, 1);
    }

    protected void fillBytes(byte[] stream, int startPos)
    {
        stream[startPos++] = (byte)index;
    }

    protected void readBytes(byte[] stream, int startPos)
    {
        index = stream[startPos++];
    }
}
