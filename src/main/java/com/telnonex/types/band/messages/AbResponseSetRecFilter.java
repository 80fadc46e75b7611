/*
 * Decodes and encodes a SyncFilter as six big-endian 32-bit ints in this order: recordFilter,
 * timeFilter, then the four filterTimes entries.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;
import com.telnonex.types.band.SyncFilter;

public class AbResponseSetRecFilter extends AbResponse
{
	public SyncFilter filter;


	AbResponseSetRecFilter( AbHeader h )
	{
		super( h );
		// unpackResponse writes into filter's fields, so the object is created before any decode.
		filter = new SyncFilter();
	}

	public AbResponseSetRecFilter( )
	{
		// 24 bytes = 6 ints × 4: two filter ints plus four filterTimes.
		super( (byte)0x85, 24 );
	}

	@Override
	protected void unpackResponse(byte[] buffer, int startPos)
	{
		filter.recordFilter = DataUtils.bytesToInt32BE( buffer, startPos );
		startPos += Integer.SIZE / Byte.SIZE;
		filter.timeFilter = DataUtils.bytesToInt32BE( buffer, startPos );
		startPos += Integer.SIZE / Byte.SIZE;
		// Exactly four entries are read, so filterTimes needs at least four slots; the loop in
		// fillBytes must keep the same count.
		for( int i=0; i< 4; i++ )
		{
			filter.filterTimes[i] = DataUtils.bytesToInt32BE( buffer, startPos );
			startPos += Integer.SIZE / Byte.SIZE;
		}
	}

	@Override
	protected void fillBytes(byte[] buffer, int startPos)
	{
		DataUtils.int32ToBytesBE( buffer, startPos, filter.recordFilter );
		startPos += Integer.SIZE / Byte.SIZE;	
		DataUtils.int32ToBytesBE( buffer, startPos, filter.timeFilter );
		startPos += Integer.SIZE / Byte.SIZE;
		for( int i=0; i< 4; i++ )
		{
			DataUtils.int32ToBytesBE( buffer, startPos, filter.filterTimes[i] );
			startPos += Integer.SIZE / Byte.SIZE;	
		}
	}

}
