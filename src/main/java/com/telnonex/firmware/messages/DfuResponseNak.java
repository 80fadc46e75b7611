/*
 * Parses a NAK reply, which is a 4-byte param32, a 2-byte param16 and a one-byte error code, and
 * logs it at error level as soon as it is unpacked.
 */
package com.telnonex.firmware.messages;

import com.telnonex.support.DataUtils;
import com.telnonex.support.Logger;

public class DfuResponseNak extends DfuResponse
{
	public int param32;
	public int param16;
    public int errorCode;
	
	public final static int PARAM_ERR = 1;
	public final static int UNIMPL_OP = 2;
	public final static int UNIMPL_PDU = 3;
	public final static int BAD_ADDR = 4;
	public final static int GENERAL_FAIL = 5;

	
	DfuResponseNak(DfuHeader head)
    {
		super(head);
    }

    @Override
    public String toString() {
    	return "NAK error: " + errorCodeToString();
    }
    
	
    @Override
    protected void unpackResponse(byte[] rawData, int readIndex)
    {
    	param32 = DataUtils.bytesToInt32(rawData, readIndex);
        readIndex += 4;

        param16 = DataUtils.bytesToInt16(rawData, readIndex);
        readIndex += 2;

        // Read without masking, so codes 128..255 come out negative and receive no label.
        errorCode = rawData[readIndex];
        
        //log it by default, whether legitimate error or not
        log.error(toString());
    }

	private String errorCodeToString() {
		String result = Integer.toString(errorCode);
		 // Unknown codes keep just the number; errorCode 4 gives "NAK error: 4 - BAD_ADDRESS"
		 // through toString.
		 switch(errorCode) {
		 case PARAM_ERR:
			 result += " - PARAMETER ERROR";
			 break;
		
		 case UNIMPL_OP:
			 result += " - UNIMPLEMENTED OPCODE";
			 break;
	
		 case UNIMPL_PDU:
			 result += " - UNIMPLMENTED PDU"; 
			 break;
		
		 case BAD_ADDR:
			 result += " - BAD_ADDRESS";
			 break;
		
		 case GENERAL_FAIL:
			 result += " - GENERAL FAILURE";
			 break;
		 }
		 return result;		
		}
	
	
	private static final Logger log = Logger.getLogger(DfuResponseNak.class);

}
