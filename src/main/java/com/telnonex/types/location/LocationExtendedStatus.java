/*
 * Packs several fields into one 32-bit status word and offers static helpers over it, with no
 * instance state. Bits 31:30 and 29:28 each hold a 2-bit bin, bits 17:16 hold two flags, and bits
 * 9:0 hold flags of which a valid word sets exactly one. Bins are read by shifting right and
 * masking. The sensor bin is written by clearing its two bits and then ORing in the new value.
 */
package com.telnonex.types.location;

public class LocationExtendedStatus {
	
	// Extended Status Bitfield
	// [31:30]	DT_MAX sensor bin
	// [29:28]	DT_MAX system bin
	// [17:16]	Autocalibration flags
	// [9:0]	Forced point / forced annotation flags (a valid descriptor has exactly one bit set)
	public static final int _FORCED_BIT_IDX		= 0;
	public static final int _FORCED_BITS			= 10;
	/**
	 * Evaluates to 0x3FF, covering bits 9..0. Every FORCED_ constant below falls inside it, from
	 * 0x001 up to 0x200 (bit 9).
	 */
	public static final int _FORCED_BIT_MASK		= (int)((0x1 << _FORCED_BITS) - 1);
	public static final int FORCED_POINT_ACTIVE_TO_NOSIGNAL = 0x00000001;
	public static final int FORCED_POINT_PROJECTED_START = 0x00000002;
	public static final int FORCED_POINT_END_POSITION = 0x00000004;
	public static final int FORCED_POINT_STEPS_IDLE = 0x00000008;
	public static final int FORCED_ANNOTATION_FOR_START_SPEED = 0x00000100;
	public static final int FORCED_ANNOTATION_LOW_ACC_AND_NEAR = 0x00000200;
	public static final int FORCED_ANNOTATION_STEPS_WALK_TO_RUN = 0x00000010;
	public static final int FORCED_ANNOTATION_STEPS_RUN_TO_WALK = 0x00000020;
	public static final int FORCED_ANNOTATION_STEPS_STOP_TO_WALK = 0x00000040;
	public static final int FORCED_ANNOTATION_STEPS_STOP_TO_RUN = 0x00000080;
	/**
	 * Bits 16 and 17 lie outside the forced mask, so setting them never makes a word count as
	 * forced.
	 */
	public static final int AUTOCAL_FAIL = 0x00010000;
	public static final int AUTOCAL_CREATE = 0x00020000;
	
	private static final int _DT_MAX_SYSTEM_BIT_IDX = 28;
	private static final int _DT_MAX_SYSTEM_BITS = 2;
	private static final int _DT_MAX_SYSTEM_BIT_MASK = ((0x1 << _DT_MAX_SYSTEM_BITS) - 1);
	
	/**
	 * These equal 0x10000000 and 0x20000000; GET_DT_MAX_SYSTEM_BIN returns 1 and 2 for them.
	 */
	public static final int _DT_MAX_SYSTEM_1_ = (0x1 << _DT_MAX_SYSTEM_BIT_IDX);
	public static final int _DT_MAX_SYSTEM_2_ = (0x2 << _DT_MAX_SYSTEM_BIT_IDX);

	private static final int _DT_MAX_SENSOR_BIT_IDX = 30;
	private static final int _DT_MAX_SENSOR_BITS = 2;
	private static final int _DT_MAX_SENSOR_BIT_MASK = ((0x1 << _DT_MAX_SENSOR_BITS) - 1);

	/**
	 * 0x2 << 30 sets bit 31, so _DT_MAX_SENSOR_2_ is Integer.MIN_VALUE and any word holding sensor
	 * bin 2 or 3 is negative.
	 */
	public static final int _DT_MAX_SENSOR_1_ = (0x1 << _DT_MAX_SENSOR_BIT_IDX);
	public static final int _DT_MAX_SENSOR_2_ = (0x2 << _DT_MAX_SENSOR_BIT_IDX);
	
	/**
	 * True only when every bit of the mask is set in bitSet; an empty mask (0) always yields true.
	 */
	public static boolean TEST_BITSET_WITH_BITMASK(int bitSet, int bitMask) { return (((bitSet) & (bitMask)) == (bitMask)); }; 
	public static int	SET_BITSET_WITH_BITMASK(int bitSet, int bitMask) { return ((bitSet) | (bitMask)); };
	public static int CLEAR_BITSET_WITH_BITMASK(int bitSet, int bitMask) { return ((bitSet) & (~(bitMask))); };
	/**
	 * Returns 0 whatever bitSet holds.
	 */
	public static int CLEAR_BITSET(int bitSet) { return 0; }; 
	/**
	 * The mask keeps two bits, so the result is 0..3. Example: 0x20000000 >> 28 = 2, and 2 & 3 =
	 * 2.
	 */
	public static int GET_DT_MAX_SYSTEM_BIN(int _s) { return (int)((_s >> _DT_MAX_SYSTEM_BIT_IDX)) & _DT_MAX_SYSTEM_BIT_MASK; }; 
	/**
	 * >> sign-extends, so a negative word shifts to -1 or -2. The mask of 3 restores 0..3.
	 * Example: 0x80000000 >> 30 = -2 (0xFFFFFFFE), and -2 & 3 = 2.
	 */
	private static int FPLOCATION_ESTATUS_GET_DT_MAX_SENSOR_BIN(int _s) { return (int)((_s >> _DT_MAX_SENSOR_BIT_IDX)) & _DT_MAX_SENSOR_BIT_MASK; };
	/**
	 * In int arithmetic, 0xFFFFFFFF - 0xC0000000 = 0x3FFFFFFF, which clears bits 31:30 and keeps
	 * all others. _v is masked to two bits, so 5 is stored as 1. Example: (0x00000001, 2) gives
	 * 0x80000001.
	 */
	public static int SET_DT_MAX_SENSOR_BIN(int _s, int _v) { return (_s & (0xFFFFFFFF - (_DT_MAX_SENSOR_BIT_MASK << _DT_MAX_SENSOR_BIT_IDX))) 
																	 | ((_v & _DT_MAX_SENSOR_BIT_MASK) << _DT_MAX_SENSOR_BIT_IDX); };
	public static int FPLOCATION_FORCED_BITS(int _s) { return (int)((_s >> _FORCED_BIT_IDX)) & _FORCED_BIT_MASK; };
	/**
	 * x & (x - 1) clears the lowest set bit, so a zero result with x nonzero means exactly one bit
	 * was set. 0x100 passes; 0x003 fails.
	 */
	public static boolean _IS_POWER_OF_2(int x) { return (x != 0) && ((x & (x - 1)) == 0); } ;
	public static boolean _IS_FORCED(int _s) { return (FPLOCATION_FORCED_BITS(_s) != 0); };
	/**
	 * Looks only at bits 9..0 and ignores the bin and autocal fields. 0x80010004 is valid;
	 * 0x00000003 is not.
	 */
	public static boolean FPLOCATION_IS_VALID_FORCED(int _s) { return (_IS_FORCED(_s) && _IS_POWER_OF_2(FPLOCATION_FORCED_BITS(_s))); };
	/**
	 * Unlike FPLOCATION_IS_VALID_FORCED, this first rejects any bit outside 0x3FF. 0x00010001
	 * fails that test, while 0x00000100 passes both tests.
	 */
	public static boolean FPLOCATION_IS_VALID_FORCED_DESCRIPTOR(int x) { return ((x & _FORCED_BIT_MASK) == x) && _IS_POWER_OF_2(x); };
}
