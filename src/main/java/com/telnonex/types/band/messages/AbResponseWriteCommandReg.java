/*
 * Carries a single 16-bit status word as the whole response body, decoded by unpackResponse and
 * encoded by fillBytes big-endian at the body offset that AbResponse passes in.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;

public class AbResponseWriteCommandReg extends AbResponse {

	public int status;
	
	AbResponseWriteCommandReg(AbHeader head){
		super(head);
	}
	
	/**
	 * Builds an outgoing response, passing both arguments unchanged to AbResponse.
	 */
	public AbResponseWriteCommandReg(){
		super((byte) -96, 2);
	}

	@Override
	protected void unpackResponse(byte[] data, int bytesUsedSoFar) {
		status = (int)DataUtils.bytesToInt16BE(data, bytesUsedSoFar);
	}

	@Override
	protected void fillBytes(byte[] result, int bytesUsedSoFar) {
		DataUtils.int16ToBytesBE(result, bytesUsedSoFar, status);
	}

}
