/*
 * Decodes and encodes a record-list page: a big-endian 32-bit next record id followed by
 * header.len - 4 bytes of record data. Both directions log the offset and sizes at debug level
 * before and after copying.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;
import com.telnonex.support.Logger;

public class AbResponseNextRecordList extends AbResponse
{
	private static final int PAYLOAD_SIZE = 248;

	private static final Logger log = Logger.getLogger( AbResponse.class );

	public static final int END = 0xFF;
	public static final int CONT = 0xFE;

	public int nextRecordId;
	public final byte[] data;

	AbResponseNextRecordList( AbHeader h )
	{
		super( h );
		// A header length below 4 gives a negative size and a NegativeArraySizeException.
		data = new byte[ h.len - 4 ];
	}
	public AbResponseNextRecordList( )
	{
		// 252 = the 4-byte id + 248 data bytes (PAYLOAD_SIZE), so data is exactly the header
		// length minus the id.
		super( (byte)0x8B, 252 );
		data = new byte[ PAYLOAD_SIZE ];
	}

	@Override
	protected void unpackResponse(byte[] buffer, int startPos)
	{
		log.debug( ".unpackResponse ,pos = " + startPos + ", rawdata = " + buffer + ", my data size = " + data.length + " , header len : " + header.len );
		nextRecordId = DataUtils.bytesToInt32BE( buffer, startPos );
		startPos += Integer.SIZE / Byte.SIZE;
		// The copy length comes from header.len, not data.length; the two agree when data was
		// sized from the same length, as both constructors do.
		System.arraycopy( buffer, startPos, data, 0, header.len - 4 );
		log.debug( "Done AbResponseNextRecordList.unpackResponse"
			+ " ,pos = " + startPos
			+ ", rawdata = " + buffer
			+ ", my data size = " + data.length + " , header len : "
			+ header.len );

	}

	@Override
	protected void fillBytes(byte[] buffer, int startPos)
	{
		log.debug( ".fillBytes,pos = " + startPos
			+ ", data size = " + data.length
			+ " , header len : "
			+ header.len );
		DataUtils.int32ToBytesBE( buffer, startPos, nextRecordId );
		startPos += Integer.SIZE / Byte.SIZE;
		System.arraycopy( data, 0, buffer, startPos, header.len - 4 );
		log.debug( "Done AbResponseNextRecordList.fillBytes"
			+ ",pos = " + startPos
			+ ", data = " + data
			+ ", buffer size = " + buffer.length);
	}
}
