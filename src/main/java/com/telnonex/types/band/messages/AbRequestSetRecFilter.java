/*
 * Request that sets the band's record filter. It sends a dontSet byte, then a SyncFilter's record
 * filter, time filter and four filter times, each as a big-endian 32-bit value. The constants
 * supply bits for the record filter word, and each method walks the same order.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;
import com.telnonex.types.band.SyncFilter;
import com.telnonex.types.band.records.ABRecord;

public class AbRequestSetRecFilter extends AbRequest
{
	/**
	 * Bit 16 lies in the upper half selected by SEMANTIC_FILTER_MASK, not in the TYPE_FILTER_MASK
	 * half.
	 */
	public static final int NO_ONE_MIN_SLOT			= (1<<16);
	public static final int SEMANTIC_FILTER_MASK	= 0xFFFF0000;
	public static final int TYPE_FILTER_MASK		= 0x0000FFFF;
	/**
	 * The per-record-type bits come from ABRecord for record types 1 through 10.
	 */
	public static final int NO_ACC 					= ABRecord.filterBitForABRecType(1);
	public static final int NO_TS  					= ABRecord.filterBitForABRecType(2);
	public static final int NO_STEP					= ABRecord.filterBitForABRecType(3);
	public static final int NO_SLEEP 				= ABRecord.filterBitForABRecType(4);
	public static final int NO_SUM 					= ABRecord.filterBitForABRecType(5);
	public static final int NO_MARK 				= ABRecord.filterBitForABRecType(6);
	public static final int NO_STATS 				= ABRecord.filterBitForABRecType(7);
	public static final int NO_GMT 					= ABRecord.filterBitForABRecType(8);
	public static final int NO_INFO 				= ABRecord.filterBitForABRecType(9);
	public static final int NO_CAL_STEP_HIST  		= ABRecord.filterBitForABRecType(10);
	
	public int dontSet;
	public final SyncFilter filter;

	public AbRequestSetRecFilter()
	{
		// The length is 25 = 1 dontSet byte + 2 x 4 filter words + 4 x 4 filter times.
		super(AbMessage.AB_SET_REC_FILTER, 25); 
		filter = new SyncFilter();
	}

	@Override
	protected void fillBytes(byte[] stream, int index)
	{
		int i = index;
		// Only the low byte of dontSet is sent, and readBytes sign-extends it on the way back.
		stream[i++] = (byte)(dontSet&0xFF);
		DataUtils.int32ToBytesBE(stream, i, this.filter.recordFilter);
		i+=DataUtils.INT32_BYTES;
		DataUtils.int32ToBytesBE(stream, i, this.filter.timeFilter);
		i+=DataUtils.INT32_BYTES;
		// Exactly four filter times are written, so filterTimes must hold at least four entries.
		for(int cnt=0; cnt < 4;cnt++)
		{
			DataUtils.int32ToBytesBE(stream, i, this.filter.filterTimes[cnt]);
			i+=DataUtils.INT32_BYTES;
		}
	}

	@Override
	protected void readBytes(byte[] stream, int index)
	{
		int i = index;
		this.dontSet = (int)stream[i++];
		this.filter.recordFilter = DataUtils.bytesToInt32BE(stream, i);
		i+=DataUtils.INT32_BYTES;
		this.filter.timeFilter = DataUtils.bytesToInt32BE(stream, i);
		i+=DataUtils.INT32_BYTES;
		for(int cnt=0; cnt < 4;cnt++)
		{
			this.filter.filterTimes[cnt] =  DataUtils.bytesToInt32BE(stream, i);
			i+=DataUtils.INT32_BYTES;
		}
	}

}
