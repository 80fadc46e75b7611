/*
 * Request that carries one starting record ID. The ID is written and read as a 4-byte big-endian
 * integer, matching the 4-byte payload given to the AbRequest constructor.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;

public class AbRequestNextRecordList extends AbRequest
{
	public static final byte END = (byte)255;
	public static final byte CONT = (byte)254;
	
	public long startingRecordID;
	
	public AbRequestNextRecordList()
	{
		super(AbMessage.AB_NEXT_RECORD_LIST, 4);
	}

	@Override
	protected void fillBytes(byte[] stream, int index)
	{
		int i = index;
		// The long is cast to int, so only its low 32 bits are written.
		DataUtils.int32ToBytesBE(stream, i, (int)startingRecordID);
	}

	@Override
	protected void readBytes(byte[] stream, int index)
	{
		int i = index;
		startingRecordID = DataUtils.bytesToInt32BE(stream, i);
	}

}
