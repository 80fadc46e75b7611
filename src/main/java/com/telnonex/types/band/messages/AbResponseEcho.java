/*
 * Handles an echo reply that carries a fixed 252-byte block, copied in both directions without
 * regard to the header length.
 */
package com.telnonex.types.band.messages;

public class AbResponseEcho 
    extends AbResponse
{
    public byte[] data;
    
    private static final int MAX_REQ = 252;
    
    AbResponseEcho(AbHeader head) 
    {
        super(head);
        
        data = new byte[MAX_REQ];
    }
    
    public AbResponseEcho()
    {
        // data is allocated only by the header constructor, so it must be assigned before
        // fillBytes runs on an object built here.
        super((byte) -99, MAX_REQ);
    }
    

    @Override
    protected void fillBytes(byte[] stream, int startPos)
    {
        System.arraycopy(data, 0, stream, startPos, MAX_REQ);
    }

    @Override
    protected void unpackResponse(byte[] rawData, int readIndex)
    {
        // rawData must hold readIndex + 252 bytes or arraycopy throws.
        System.arraycopy(rawData, readIndex, data, 0, MAX_REQ);            
    }
    
}
