/*
 * Base class for outgoing and parsed requests. The constructor turns a payload size into
 * header.len by adding the two id bytes, and the static factory maps a header id to the matching
 * subclass. Parsing runs in order: unpack the header, pick a class with getRequestForHeader, then
 * call readBytes from offset 6. Only HELLO is handled by this class itself; for any other id the
 * base readBytes and fillBytes throw.
 */
package com.telnonex.firmware.messages;

public class DfuRequest extends DfuMessage
{
    // only HELLO is generally used by itself so far
    public static final int HELLO             = 1;
    
    protected DfuRequest(int id, int size)
    {
        // For example, a 5-byte payload gives header.len 7, and transmitLength then reports 11
        // bytes on the wire.
        super(id, size + 2);  // the +2 covers the header's id field
    }

    public static DfuRequest getRequest(int id)
    {
        // A one-byte payload: the HELLO stream is 7 bytes, and because fillBytes writes nothing,
        // its last byte stays zero.
        return new DfuRequest(id, 1);
    }

    public static DfuRequest getRequest(byte[] rawData)
    {

        DfuHeader newHeader = new DfuHeader();
        newHeader.unpack(rawData);

        // An unknown id yields null; readBytes is then skipped and null is returned.
        DfuRequest request = getRequestForHeader(newHeader);

        if (request != null)
        {
            request.readBytes(rawData, DfuHeader.SIZE); 
        }

        return request;
    }
    
    public static DfuRequest getRequestForHeader(DfuHeader head)
    {
        DfuRequest request = null;


        // There is no default case, so ids without a subclass, such as NAK, leave request null.
        switch(head.id)
        {
        case DfuRequest.ERASE_FLASH:
            request = new DfuRequestEraseFlash();
            break;
            
        case DfuRequest.FLASH_UTILITY:
            request =  new DfuRequestFlashUtility();
            break;
  
        case DfuRequest.HELLO:
            request =  DfuRequest.getRequest(DfuRequest.HELLO);
            break;
            
        case DfuRequest.WRITE_MEM:
            request =  new DfuRequestWriteMem();
            break;
            
        case DfuRequest.READ_MEM:
            request =  new DfuRequestReadMem(); 
            break;
            
        case DfuRequest.BOOT_OP:
            request =  new DfuRequestBootOp(); 
            break;
        }

        return request;
    }

    /** Return total length of the request */
    public int transmitLength()
    {
        // Matches the length of the array that getByteStream allocates.
        return header.len + DfuHeader.LEN_SIZE;
    }
    
    
    protected void readBytes(byte[] rawData, int readStart)
    {
    	// only HELLO is generally used by itself so far
        if (header.id != HELLO)
        {
            throw new AssertionError("You must override readBytes() in subclasses of DfuRequest");
        }
    }
    
    public void fillBytes(byte[] stream, int startPos)
    {
    	// only HELLO is generally used by itself so far
        if (header.id != HELLO)
        {
            throw new AssertionError("You must override fillBytes() in subclasses of DfuRequest");
        }
    }
}
