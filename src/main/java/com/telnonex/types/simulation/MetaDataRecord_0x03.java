/*
 * Keeps a key with either a text or a byte value as a timestamped record of type -5. writeData
 * lays out an 8-byte timestamp, a 32-byte zero-padded key, the value length, a zero word and the
 * value bytes. getSize counts those 48 bytes plus the value, and readData reads the same layout
 * back.
 */
package com.telnonex.types.simulation;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class MetaDataRecord_0x03 extends CannedRecordData implements ObjectData
{
	private String KEY;
	private String VALUE;
	private byte[] DATA;

	public MetaDataRecord_0x03(String key, String value)
	{
		super(-5, System.currentTimeMillis() * .001d);
		KEY = key;
		VALUE = value;
		DATA = null;
	}

	public MetaDataRecord_0x03(String key, byte[] value)
	{
		super(-5, System.currentTimeMillis() * .001d);
		KEY = key;
		int dataLen = value.length;
		DATA = new byte[dataLen];
		// The array is copied, so later changes to the caller's array don't reach the record.
		System.arraycopy(value, 0, DATA, 0, dataLen);
		VALUE = null;
	}

	public MetaDataRecord_0x03()
	{
		super(-5, System.currentTimeMillis() * .001d);
	}

	private byte[] getKeyBytes()
	{
		byte[] result = new byte[32];
		byte[] keyBytes = null;
		try
		{
			keyBytes = KEY.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			// UTF-8 is always supported
		}
		int keyEnd = Math.min(keyBytes.length, 32);
		System.arraycopy(keyBytes, 0, result, 0, keyEnd);
		// A 40-byte key keeps its first 31 bytes and byte 31 becomes zero, so readData always
		// meets a terminator within the 32 bytes.
		result[31] = 0;
		return result;
	}

	private byte[] getValueBytes()
	{
		byte[] result = null;
		// Raw bytes win over text; with neither set, the result is null.
		if (DATA != null)
			result = DATA;
		else if (VALUE != null)
		{
			try
			{
				result = VALUE.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e)
			{
				// UTF-8 is always supported
			}
		}
		return result;
	}

	private int getValueLength()
	{
		int result = 0;
		if (DATA != null)
			result = DATA.length;
		else if (VALUE != null)
			result = getValueBytes().length;
		return result;
	}

	public String getKey()
	{
		return KEY;
	}

	public void writeData(DataOutput dos)
	{
		try
		{
			dos.writeDouble(this.timestamp);
			dos.write(getKeyBytes());
			byte[] value = getValueBytes();
			// The length is written ahead of the value so readData can size its buffer; with
			// no value, a zero length follows the key.
			dos.writeInt(value != null ? value.length : 0);
			dos.writeInt(0); // second length word, always 0
			if (value != null)
			{
				dos.write(value);
			}
		} catch (IOException e)
		{
		}
	}

	public int getSize()
	{
		// A 5-byte value gives 53.
		return 32 + 8 + 4 + 4 + this.getValueLength();
	}

	public boolean readData(DataInput dis)
	{
		boolean result = false;
		// Any exception, such as the stream ending early or a negative length, yields false with
		// fields possibly half-read.
		try
		{
			this.timestamp = dis.readDouble();
			byte[] keyBytes = new byte[32];   // fixed-size, zero-padded key
			dis.readFully(keyBytes);
			// Decodes as UTF-8 up to the first zero byte, dropping the padding.
			int keyLen = 0;
			while (keyLen < 32 && keyBytes[keyLen] != 0)
				keyLen++;
			KEY = new String(keyBytes, 0, keyLen, "UTF-8");
			
			int valLength = dis.readInt();
			dis.readInt() ; // ignored
			// A text value comes back as its UTF-8 bytes in DATA; VALUE keeps whatever it held.
			DATA = new byte[valLength];
			dis.readFully(DATA);
			result = true;
		} catch (Exception e)
		{
		}
		return result;
	}

	
}
