/*
 * Handles the get-control-register reply, whose payload is one 16-bit big-endian value read into
 * and written from value.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;

public class AbResponseGetControlReg 
    extends AbResponse
{
    public int value;
    
    AbResponseGetControlReg(AbHeader head) 
    {
        super(head);
    }
    
    public AbResponseGetControlReg()
    {
        super((byte) -110, 2);
    }
    
    @Override
    protected void unpackResponse(byte[] rawData, int readIndex)
    {
        // Reads only two bytes, matching the size 2 given by the no-argument constructor.
        value = DataUtils.bytesToInt16BE(rawData, readIndex);
    }

    @Override
    protected void fillBytes(byte[] stream, int startPos)
    {
       DataUtils.int16ToBytesBE(stream, startPos, value);
    }
}
