/*
 * One-byte body naming the register number, truncated to eight bits when written and sign-extended
 * when read.
 */
package com.telnonex.types.band.messages;

public class AbRequestGetControlReg extends AbRequest
{
    public AbRequestGetControlReg()
    {
        super(AbMessage.AB_GET_CONTROL_REG, 1);
    }

    public int regNum;


    protected void fillBytes(byte[] stream, int startPos)
    {
        stream[startPos++] = (byte)regNum;
    }

    protected void readBytes(byte[] stream, int startPos)
    {
        regNum = stream[startPos++];
    }

}
