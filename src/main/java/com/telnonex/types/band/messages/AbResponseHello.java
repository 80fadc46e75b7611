/*
 * Decodes and encodes the hello response, whose layout depends on deviceProtocolVersion. Versions
 * below 13 use a 35-byte block, and versions 13 and above append 35 more bytes, for 70 in total:
 * an 8-byte serial extension, capability bytes and further flags. unpackResponse reads the fields
 * in wire order, checks that the header length agrees with the version, and then joins the two
 * serial halves into serialNumber. fillBytes writes from that combined array. getSerialType takes
 * a serial kind from the top four bits of flags, and the two format methods render serial bytes as
 * upper-case hex text.
 */
package com.telnonex.types.band.messages;

import com.telnonex.support.DataUtils;
import com.telnonex.support.lang.EnumHelper;
import com.telnonex.support.lang.FPEnum;

public class AbResponseHello extends AbResponse {

	private static final int SERIAL_NUM_LEN_BASE = 8;
	private static final int SERIAL_NUM_LEN_EX = 8;
	private static final int PDU_CAPABILITIES_LEN = 16;

	/**
	 * Sums to 35 bytes; the terms follow the read order in unpackResponse.
	 */
	private static final int STATIC_SIZE_PROTOCOL_11
	= 1	// byte		deviceProtocolVersion
	+ 1	// byte		versionMajor
	+ 1	// byte		versionMinor
	+ 2	// short	buildNumber
	+ 4	// int		epochTimeInUTC
	+ SERIAL_NUM_LEN_BASE	// byte[8] serialNumberBase
	+ 1	// byte		batteryChargePercent
	+ 4	// int		flags
	+ 4	// int		offsetFromGmtSeconds
	+ 4	// int		recordFilter
	+ 4	// int		calibrationTimeStampUtc
	+ 1	// byte		bandHardwareVersion
	;

	/**
	 * 35 + 1 + 8 + 16 + 2 + 4 + 4 = 70 bytes.
	 */
	private static final int STATIC_SIZE_PROTOCOL_13 
	= STATIC_SIZE_PROTOCOL_11
	+ 1							// byte		serialNumberLen
	+ SERIAL_NUM_LEN_EX			// byte[8] serialNumberEx
	+ PDU_CAPABILITIES_LEN		// byte[16]	pduCapabilities
	+ 2							// short	hostPstoreHelloFlags
	+ 4							// uint32_t	flags2
	+ 4 						// uint32_t	reserved
	;

	/**
	 * Single-bit masks for flags; the top four bits of flags are read separately as the serial
	 * type by getSerialType.
	 */
	public  static final int FLAG_FILESYS_ERASED = 1<<0;
	public  static final int FLAG_STANDALONE_MON = 1<<1;
	public  static final int FLAG_LOW_BATTERY = 1<<16;
	public  static final int FLAG_SUPPORTS_OTA_DFU = 1<<17;
	public  static final int FLAG_TIME_NOT_SET = 1<<18;
	public  static final int FLAG_BETA_FIRMWARE = 1<<19;
	public  static final int FLAG_HAS_PROD_BRAND_MODEL_INFO = 1<<20;

	public  static final int FLAG_REQUIRES_HW_PERSONALITY = 1<<21;

	public byte deviceProtocolVersion;

	public byte serialNumberLen;
	/**
	 * Holds the first 8 serial bytes exactly as read; only unpackResponse fills it.
	 */
	private final byte[] serialNumberBase = new byte[ SERIAL_NUM_LEN_BASE ];
	// only filled if deviceProtocolVersion >= 13
	final private byte[] serialNumberEx = new byte[ SERIAL_NUM_LEN_EX ];

	public final byte[] pduCapabilities = new byte[ PDU_CAPABILITIES_LEN ];
	/**
	 * Base bytes sit at 0..7 and extension bytes at 8..15, rebuilt at the end of each
	 * unpackResponse; fillBytes and formattedSerial read this array rather than the two halves.
	 */
	public final byte[] serialNumber = new byte[ SERIAL_NUM_LEN_BASE+SERIAL_NUM_LEN_EX ];

	public short buildNumber;
	public int epochTime;
	public int offsetFromGmtSeconds;
	public byte versionMajor;
	public byte versionMinor;
	public byte batteryChargePercent;
	public int flags;
	public int recordFilter;
	public int calibrationTimeStampUtc;
	public byte bandHardwareVersion;

	public short hostPstoreHelloFlags;
	public int flags2;
	public int reserved;

	AbResponseHello(final AbHeader h) {
		super( h );
	}

	public AbResponseHello() {
		// Sized for the 70-byte layout, so fillBytes accepts this object only once
		// deviceProtocolVersion is 13 or more.
		super( (byte)0x81, STATIC_SIZE_PROTOCOL_13 );
	}

	@Override
	protected void unpackResponse(byte[] buffer, int startPos) {

		deviceProtocolVersion = buffer[startPos++];
		versionMajor = buffer[startPos++];
		versionMinor = buffer[startPos++];

		buildNumber = (short)DataUtils.bytesToInt16BE( buffer, startPos );
		startPos += Short.SIZE / Byte.SIZE;

		epochTime = DataUtils.bytesToInt32BE( buffer, startPos );
		startPos += Integer.SIZE / Byte.SIZE;

		System.arraycopy(buffer, startPos, serialNumberBase, 0, SERIAL_NUM_LEN_BASE);
		startPos += SERIAL_NUM_LEN_BASE;

		batteryChargePercent = buffer[startPos++];

		flags = DataUtils.bytesToInt32BE( buffer, startPos );
		startPos += Integer.SIZE / Byte.SIZE;

		offsetFromGmtSeconds = DataUtils.bytesToInt32BE( buffer, startPos );
		startPos += Integer.SIZE / Byte.SIZE;

		recordFilter = DataUtils.bytesToInt32BE( buffer, startPos );
		startPos += Integer.SIZE / Byte.SIZE;

		calibrationTimeStampUtc = DataUtils.bytesToInt32BE(buffer, startPos);
		startPos += Integer.SIZE / Byte.SIZE;

		bandHardwareVersion = buffer[ startPos++ ];

		// Length and version must agree, or an AssertionError is thrown. A payload of 70 or more
		// bytes needs version 13 or above, and a shorter one needs a lower version; for example
		// header.len 35 with version 13 fails.
		final boolean lenIs3 = header.len >= STATIC_SIZE_PROTOCOL_13;
		final boolean verIs3 = deviceProtocolVersion >= 13;
		if( lenIs3 ^ verIs3 )
			throw new AssertionError( "device protocol is " + deviceProtocolVersion + " but header.len is " + header.len );

		if( lenIs3 && verIs3 ) {
			// protocol version 13 or newer
			serialNumberLen = buffer[ startPos++ ];
			System.arraycopy( buffer, startPos, serialNumberEx, 0, SERIAL_NUM_LEN_EX );
			startPos += SERIAL_NUM_LEN_EX;
			System.arraycopy(buffer, startPos, pduCapabilities, 0, PDU_CAPABILITIES_LEN);
			startPos += PDU_CAPABILITIES_LEN;
			hostPstoreHelloFlags = (short)DataUtils.bytesToInt16BE(buffer, startPos);
			startPos += Short.SIZE / Byte.SIZE;
			flags2 = DataUtils.bytesToInt32BE( buffer, startPos );
			startPos += Integer.SIZE / Byte.SIZE;
			reserved = DataUtils.bytesToInt32BE( buffer, startPos );
			startPos += Integer.SIZE / Byte.SIZE;
		} else {
			// The older layout has no length byte, so the 8 base bytes are taken as the whole
			// serial.
			serialNumberLen = SERIAL_NUM_LEN_BASE;
		}

		// When the older layout was read, serialNumberEx keeps whatever it held before (zeros on a
		// new object), and that is copied into bytes 8..15.
		System.arraycopy(serialNumberBase, 0, serialNumber, 0, SERIAL_NUM_LEN_BASE);
		System.arraycopy(serialNumberEx, 0, serialNumber, SERIAL_NUM_LEN_BASE, SERIAL_NUM_LEN_EX);
	}

	@Override
	protected void fillBytes(byte[] buffer, int pos) {
		// Stricter than unpackResponse: the length must match exactly, 35 for versions below 13
		// and 70 otherwise.
		if( (deviceProtocolVersion < 13 && header.len != STATIC_SIZE_PROTOCOL_11)
				|| (deviceProtocolVersion >= 13 && header.len != STATIC_SIZE_PROTOCOL_13) )
			throw new AssertionError( "device protocol is " + deviceProtocolVersion + " but header.len is " + header.len );

		buffer[pos++] = deviceProtocolVersion;
		buffer[pos++] = versionMajor;
		buffer[pos++] = versionMinor;

		DataUtils.int16ToBytesBE( buffer, pos, buildNumber );
		pos += Short.SIZE / Byte.SIZE;

		DataUtils.int32ToBytesBE( buffer, pos, epochTime );
		pos += Integer.SIZE / Byte.SIZE;

		// Only the base half goes here; bytes 8..15 of serialNumber are written later, inside the
		// version-13 block.
		System.arraycopy( serialNumber, 0, buffer, pos, SERIAL_NUM_LEN_BASE );
		pos += SERIAL_NUM_LEN_BASE;

		buffer[pos++] = batteryChargePercent;

		DataUtils.int32ToBytesBE(buffer, pos, flags);
		pos += 4;

		DataUtils.int32ToBytesBE(buffer, pos, offsetFromGmtSeconds);
		pos += 4;

		DataUtils.int32ToBytesBE(buffer, pos, recordFilter);
		pos += 4;

		DataUtils.int32ToBytesBE(buffer, pos, calibrationTimeStampUtc);
		pos += 4;

		buffer[pos++] = bandHardwareVersion;

		if( deviceProtocolVersion >= 13 ) {
			// protocol version 13 or higher
			buffer[pos++] = serialNumberLen;
			System.arraycopy( serialNumber, SERIAL_NUM_LEN_BASE, buffer, pos, SERIAL_NUM_LEN_EX );
			pos += SERIAL_NUM_LEN_EX;
			System.arraycopy( pduCapabilities, 0, buffer, pos, PDU_CAPABILITIES_LEN );
			pos += PDU_CAPABILITIES_LEN;
			DataUtils.int16ToBytesBE(buffer, pos, hostPstoreHelloFlags);
			pos += Short.SIZE / Byte.SIZE;
			DataUtils.int32ToBytesBE( buffer, pos, flags2 );
			pos += Integer.SIZE / Byte.SIZE;
			DataUtils.int32ToBytesBE( buffer, pos, reserved );
			pos += Integer.SIZE / Byte.SIZE;
		}

	}

	public HelloSerialType getSerialType() {
		return getSerialType( flags );
	}

	public static HelloSerialType getSerialType( final int flags ) {
		// Shifts the top nibble down, and the mask drops the sign-extended bits; for example flags
		// 0x20000001 gives 2, HW_PLUS_MFG.
		return HelloSerialType.fromValue( (flags >> 28) & 0x0F );
	}

	public enum HelloSerialType implements FPEnum {
		UNSPEC(0x00),
		UUID(0x01),
		HW_PLUS_MFG(0x02);

		private final int value;

		private HelloSerialType(final int value) {
			this.value = value;
		}

		@Override public int value() { return value; }

		/**
		 * Filled on first lookup, so values() is not copied again on each call.
		 */
		private static HelloSerialType[]		values = null;

		public static HelloSerialType fromValue( int value ) {
			if( values == null )
				values = HelloSerialType.values();
			return EnumHelper.findValue( values, value );
		}
	};

	public String formattedSerial() {
		final HelloSerialType st;
		// Only devices below version 13 consult the flag bits, so version 13 and newer always
		// print plain hex without dashes.
		if( deviceProtocolVersion < 13 )
			st = getSerialType();
		else
			st = HelloSerialType.UNSPEC;

		final StringBuilder sb = new StringBuilder();

		// Writes two upper-case hex digits per byte, high nibble first; 48 is '0' and 65 is 'A',
		// so byte 0x3C yields "3C". serialNumberLen must be at most 16, the length of
		// serialNumber.
		for( int i=0; i<serialNumberLen; ++i ) {
			int digit = (serialNumber[i] >> 4) & 0x0F;
			sb.append( (char)(digit < 10 ? digit+48 : digit+65-10) );

			digit = serialNumber[i] & 0x0F;
			sb.append( (char)(digit < 10 ? digit+48 : digit+65-10) );
		}

		if( st == HelloSerialType.UUID ) {
			// dashes in 8-4-4-4-12 UUID layout
			if( serialNumberLen != 16 )
				throw new AssertionError();
			// Dashes go in from the right, so each insert leaves the earlier positions unshifted,
			// and 32 hex digits become groups of 8-4-4-4-12.
			sb.insert( 20, '-' );
			sb.insert( 16, '-' );
			sb.insert( 12, '-' );
			sb.insert( 8, '-' );
		}

		return sb.toString();
	}

	public String formattedSerialEx() {
		// Valid only when the flag bits give HW_PLUS_MFG. The output is 16 hex digits from the 8
		// extension bytes, which only a version-13 payload fills.
		if( getSerialType() != HelloSerialType.HW_PLUS_MFG )
			throw new AssertionError();

		final StringBuilder sb = new StringBuilder();

		for( int i=0; i<SERIAL_NUM_LEN_EX; ++i ) {
			int digit = (serialNumberEx[i] >> 4) & 0x0F;
			sb.append( (char)(digit < 10 ? digit+48 : digit+65-10) );

			digit = serialNumberEx[i] & 0x0F;
			sb.append( (char)(digit < 10 ? digit+48 : digit+65-10) );
		}

		return sb.toString();
	}
}
