/*
 * Carries the band configuration payload under type 0x3C. Its low nibble gives a 12-byte value, or
 * 13 bytes in all with the type byte. serializeData writes the type through the base class, then
 * four single bytes, lastRecId and a reserved word, each int big-endian. deserializeData reads the
 * same layout, starting just after the type byte that getDataFromRaw has already consumed.
 */
package com.telnonex.types.commandstatus;

import com.telnonex.support.DataUtils;

public class CommandStatusBandConfigData extends CommandStatusData
{
	public int powerMode;
	public int flags;
	public int recordingMode;
	public int hardwarePlatformId;
	public int lastRecId;
	private int _reserved_32_;

	public CommandStatusBandConfigData() {
		super(CommandStatusData.TYPE_BAND_CONFIG);
	}

	@SuppressWarnings("unused")
	public CommandStatusBandConfigData(CommandStatusBandConfigData newData) {
		super(CommandStatusData.TYPE_BAND_CONFIG);
		this.powerMode = newData.powerMode;
		this.flags = newData.flags;
		this.recordingMode = newData.recordingMode;
		this.hardwarePlatformId = newData.hardwarePlatformId;
		this.lastRecId = newData.lastRecId;
		this._reserved_32_ = newData._reserved_32_;
	}

	public static final int FLAG_TIME_IS_SET = 0x0001;
	public static final int FLAG_LIVE_STEP_MODE = 0x0002;
	public static final int FLAG_VIBRATE_ON_LOSS = 0x0004;
	public static final int FLAG_NOW_IN_FP_BSL = 0x0008;

	@Override
	public int serializeData(byte[] outData, int startIndex)
	{
		int idx = startIndex;
		idx += super.serializeData(outData, idx);

		// Each of these four fields keeps only its low 8 bits on the wire.
		outData[idx++] = (byte)powerMode;
		outData[idx++] = (byte)flags;
		outData[idx++] = (byte)recordingMode;
		outData[idx++] = (byte)hardwarePlatformId;
		DataUtils.int32ToBytesBE(outData, idx, lastRecId);
		idx += 4;

		DataUtils.int32ToBytesBE(outData, idx, _reserved_32_);

		return getSerializedLengthFromType();
	}

	@Override
	public void deserializeData(byte[] data, int startIndex)
	{
		int idx = startIndex;

		powerMode = data[idx++];
		flags = data[idx++];
		recordingMode = data[idx++];
		hardwarePlatformId = data[idx++];
        lastRecId = DataUtils.bytesToInt32BE(data, idx);
        idx += 4;
		_reserved_32_ = DataUtils.bytesToInt32BE(data, idx);
	}
}
