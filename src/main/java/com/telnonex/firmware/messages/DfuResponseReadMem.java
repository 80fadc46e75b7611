/*
 * Parses the read-memory reply by copying the bytes after the header into data.
 */
package com.telnonex.firmware.messages;

public class DfuResponseReadMem extends DfuResponse
{
	
	
    DfuResponseReadMem(DfuHeader head)
    {
        super(head);
    }

    @Override
    protected void unpackResponse(byte[] rawData, int readIndex)
    {
		// For example, header.len 10, a 14-byte rawData and readIndex 6 give min(10, 14) - 6 = 4
		// bytes; a negative result is clamped to 0, so data comes out empty instead of the
		// allocation or copy throwing.
		int readLength =  Math.min(header.len, rawData.length) - readIndex;
		if (readLength < 0)
		{
			readLength = 0;
		}
		data = new byte[readLength];	
		
		System.arraycopy(rawData, readIndex, data, 0, readLength);
    }
    
    public byte[] data;
}
