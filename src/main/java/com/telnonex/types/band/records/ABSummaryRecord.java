/*
 * Decodes and encodes a summary record body: one type/flags byte, four big-endian 16-bit counters
 * and a 32-bit tail. Distance and steps can exceed 16 bits, so their high bits travel in the tail
 * beside the 20-bit elapsed time. The constructor and toByteArray must pack these bits at the same
 * offsets.
 */
package com.telnonex.types.band.records;

import com.telnonex.support.DataUtils;

public class ABSummaryRecord extends ABRecord
{
    /**
     * The first body byte splits in two: the low nibble holds summaryType and the high nibble
     * holds flags. Only the 0x80 flag is decoded into a field.
     */
    public static final int STOP_WATCH_END_TYPE_VALUE_MASK     = 0x0F;
    public static final int STOP_WATCH_END_TYPE_FLAG_MASK      = 0xF0;
    public static final int STOP_WATCH_END_CAL_NONE            = 0x0003;
    public static final int STOP_WATCH_END_CAL_UNDEF           = 0x0002;
    public static final int STOP_WATCH_END_CAL_DEFAULT         = 0x0004;
    public static final int STOP_WATCH_END_CAL_ADJUSTED        = 0x0005;
    public static final int STOP_WATCH_END_AUTO_STOPPED_FLAG   = 0x0080;

	public int summaryType;
    public boolean autoStopped;
	public int cumulativeDistanceM;		// 18 bits: 16 in the body, 2 from bits 20-21 of the tail
	public int cumulativeActiveTimeS;
	public int cumulativeSteps;			// 22 bits: 16 in the body, 6 from bits 26-31 of the tail
	public int cumulativeKCalories;
	public int elapsedTimeSec;
    
	public ABSummaryRecord()
	{
		super(ABRecord.SUMMARY_REC);
	}

	/**
	 * Parses a body that starts at pos, which must point at the type/flags byte. It reads 13 bytes
	 * from there: 1 + 4×2 + 4.
	 */
	ABSummaryRecord(int streamType, int regSize, byte[] buf, int pos)
	{
		super(ABRecord.SUMMARY_REC, regSize);
		
		assert streamType == ABRecord.SUMMARY_REC;

        int elapsedTimeSec_andSomeOverFlowBits;

        int t = buf[pos++] & 0xFF;
        summaryType = t & STOP_WATCH_END_TYPE_VALUE_MASK;
        int flagBits = t & STOP_WATCH_END_TYPE_FLAG_MASK;
        autoStopped = (flagBits & STOP_WATCH_END_AUTO_STOPPED_FLAG) != 0;
		cumulativeDistanceM = DataUtils.bytesToInt16BE(buf, pos) & 0xFFFF;
		pos += 2;
		cumulativeActiveTimeS = DataUtils.bytesToInt16BE(buf, pos) & 0xFFFF;
		pos += 2;
		cumulativeSteps = DataUtils.bytesToInt16BE(buf, pos) & 0xFFFF;
		pos += 2;
		cumulativeKCalories = DataUtils.bytesToInt16BE(buf, pos) & 0xFFFF;
		pos += 2;

		// Tail example: 70000 steps (0x11170) leave 0x1170 in the body and put 1 at bit 26.
		// Distance bits go at 20-21, and bits 22-25 are ignored on read.
		elapsedTimeSec_andSomeOverFlowBits = DataUtils.bytesToInt32BE(buf, pos);

		// Steps and distance get some extra high bits
		cumulativeSteps |= ((elapsedTimeSec_andSomeOverFlowBits >> 26) & 0x3F) << 16;
		cumulativeDistanceM |= ((elapsedTimeSec_andSomeOverFlowBits >> 20) & 0x03) << 16;

		// The low 20 bits hold the elapsed time
		elapsedTimeSec = elapsedTimeSec_andSomeOverFlowBits & 0xFFFFF;
	}

    public int getSize()
    {
        return 15;
    }

    public int toByteArray(byte[] buf, int pos)
    {
        pos = super.toByteArray(buf, pos);

        // Only the auto-stopped flag is written back. summaryType is written unmasked, so it must
        // stay within 0..15 to leave the flag nibble intact.
        int t = summaryType;
        if (autoStopped) t |= STOP_WATCH_END_AUTO_STOPPED_FLAG;
        buf[pos++] = (byte)t;
        DataUtils.int16ToBytesBE(buf, pos, cumulativeDistanceM);
        pos += 2;
        DataUtils.int16ToBytesBE(buf, pos, cumulativeActiveTimeS);
        pos += 2;
        DataUtils.int16ToBytesBE(buf, pos, cumulativeSteps);
        pos += 2;
        DataUtils.int16ToBytesBE(buf, pos, cumulativeKCalories);
        pos += 2;
        // Elapsed time is cut to 20 bits, so values above 1048575 s lose their high bits. Bits
        // 22-25 are written as zero.
        DataUtils.int32ToBytesBE(buf, pos, ((((cumulativeSteps >> 16) & 0x3F) << 26) |
                                            (((cumulativeDistanceM >> 16) & 0x03) << 20) |
                                            (elapsedTimeSec & 0xFFFFF)));
        pos += 4;

        return pos;
    }

    public String toString()
    {
        return "SUMMARY: type: " + summaryType +
               " distM: " + cumulativeDistanceM +
               " timeS: " + cumulativeActiveTimeS +
               " steps: " + cumulativeSteps +
               " calories: " + cumulativeKCalories +
               " elapsed time: " + elapsedTimeSec;
    }
};
