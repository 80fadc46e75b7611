/*
 * Builds a calibration-table request: a 4-byte big-endian timestamp followed by packed 5-byte
 * step-calibration entries kept in a 248-byte buffer. The header length starts at 4 and grows by 5
 * with each successful serializeCalEntry call. fillBytes and readBytes copy exactly header.len
 * minus 4 entry bytes, so entries must be appended before the message is serialised.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;
import com.telnonex.types.SupplyStepCalibrationData;
import com.telnonex.types.calibration.StepCalibrationData;

public class AbRequestSetCalTable extends AbRequest
{
	private static final int	MAX_CAL_TABLE_DATA_PAYLOAD = 248;
	public int timestamp;
	private final byte []data;

	public AbRequestSetCalTable()
	{
		// The initial length of 4 covers only the timestamp; entries are counted in later.
		super(AbMessage.AB_SET_CAL_TABLE, 4);
		data = new byte[MAX_CAL_TABLE_DATA_PAYLOAD];
	}

	@Override
	protected void fillBytes(byte[] stream, int index)
	{
		int i = index;
		DataUtils.int32ToBytesBE(stream, i, timestamp);
		i+= DataUtils.INT32_BYTES;
		System.arraycopy(data, 0, stream, i, header.len-DataUtils.INT32_BYTES);
	}

	@Override
	protected void readBytes(byte[] stream, int index)
	{
		int i = index;
		this.timestamp = DataUtils.bytesToInt32BE(stream, i);
		i+= DataUtils.INT32_BYTES;
		System.arraycopy(stream, i, data, 0, header.len-DataUtils.INT32_BYTES);
	}

	// Each entry: row number, min cadence, distance per step, calories per step
	public boolean serializeCalEntry(SupplyStepCalibrationData d)
	{
		boolean result = false;
		// Each entry is 5 bytes: one row byte, a 16-bit cadence, and one byte each for distance
		// and calories.
		int next = DataUtils.BYTE_BYTES + DataUtils.INT16_BYTES + 2;
		// Stored entries fill header.len minus the 4-byte timestamp, so this is the next write
		// offset. With 248 bytes, 49 entries fit (49 x 5 = 245), and a 50th call returns false
		// with nothing written.
		int i = header.len-4;
		if( i+next <= MAX_CAL_TABLE_DATA_PAYLOAD )
		{
			data[i++] = d.getRowNumber();
			DataUtils.int16ToBytes(data, i, d.getMinCadence());
			i+= DataUtils.INT16_BYTES;
			data[i++] = (byte)d.getDistancePerStep();
			data[i++] = (byte)d.getCaloriesPerStep();
			// Growing the header length is what makes fillBytes include the new entry.
			header.len += next;
			result = true;
		}
		return result;
	}
	
	public SupplyStepCalibrationData deserializeCalEntry(int row)
	{
		SupplyStepCalibrationData result = null;
		int next = DataUtils.BYTE_BYTES + DataUtils.INT16_BYTES + 2;
		// Row r starts at r x 5. For example, with two entries header.len is 14, so rows 0 and 1
		// are decoded and row 2 (offset 10) returns null.
		if( (row*next) < header.len-4 )
		{
			int i = row*next;
			byte rowNum = data[i++];
			short minCadence = (short)DataUtils.bytesToInt16(data, i);
			i+= DataUtils.INT16_BYTES;
			byte distPerStep = data[i++];
			byte calsPerStep = data[i++];
			result = new StepCalibrationData(rowNum, minCadence, distPerStep, calsPerStep);
		}
		return result;
	}

}
