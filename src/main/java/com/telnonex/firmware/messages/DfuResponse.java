/*
 * Parses incoming responses. getResponse reads the six-byte header, getResponseForHeader picks a
 * subclass from its id, and unpackResponse then reads the payload from offset 6. Erase-flash,
 * write-memory and boot-op replies carry no parsed fields, so they become plain DfuResponse
 * objects whose unpackResponse does nothing. fillBytes writes no payload, so getByteStream on a
 * response yields only the header.
 */
package com.telnonex.firmware.messages;

import com.telnonex.support.Logger;

public class DfuResponse extends DfuMessage
{

    protected DfuResponse(DfuHeader head)
    {
        super(head.len);
        // Replaces the header the superclass created, so this response keeps the parsed id and
        // len.
        header = head;
    }

    protected DfuResponse(byte id, int size)
    {
        super(id, size);
    }

    public static DfuResponse getResponse(byte[] rawData)
    {
        DfuHeader newHeader = new DfuHeader();
        newHeader.unpack(rawData);
        
        DfuResponse response = getResponseForHeader(newHeader);
        
        if (response != null)
        {
            response.unpackResponse(rawData, DfuHeader.SIZE);
        }

        return response;
    }
    
    private static DfuResponse getResponseForHeader(DfuHeader head)
    {
        DfuResponse response = null;

        log.debug("RESPONSE ID: " + (head.id & 0x7F));
        
        // NAK is matched on the full id first, because 255 & 0x7F is 127, which matches no case
        // below.
        if (head.id == DfuMessage.NAK)
        {
            response = new DfuResponseNak(head);
        }
        else
        {
            // The top bit is dropped, so a reply id of 0x81 is handled as HELLO (1); an id with no
            // case returns null, and getResponse then skips unpacking.
            switch((head.id & 0x7F))
            {
            case DfuMessage.ERASE_FLASH:
                response = new DfuResponse(head);
                break;
                
            case DfuMessage.FLASH_UTILITY:
                response =  new DfuResponseFlashUtility(head);
                break;
      
            case DfuMessage.HELLO:
                response =  new DfuResponseHello(head);
                break;
                
            case DfuMessage.WRITE_MEM:
                response =  new DfuResponse(head);
                break;
                
            case DfuMessage.READ_MEM:
                response =  new DfuResponseReadMem(head); 
                break;
                
            case DfuMessage.BOOT_OP:
                response =  new DfuResponse(head); 
                break;
            }
        }

        return response;
    }

    protected void readBytes(byte[] rawData, int readStart)
    {
    	// Routes readBytes to whichever unpackResponse the subclass overrides.
    	unpackResponse(rawData, readStart);
    }
    
    void unpackResponse(byte[] rawData, int readStart) {
		
	}

    public void fillBytes(byte[] stream, int startPos)
    {
    }
    
	private static final Logger log = Logger.getLogger(DfuResponse.class);
}
