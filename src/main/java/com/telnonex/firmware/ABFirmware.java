/*
 * Holds one firmware image as a list of address-tagged chunks plus key=value settings taken from
 * its comment lines. setChunks stores the chunks, sums their data sizes and drops the cached flat
 * image. flatten then lays the chunks out as one buffer: a digest slot, a two-byte signature, then
 * for each chunk a big-endian length, an address, the data and a two-byte CRC, ending with a zero
 * length word. Finally the MD5 of everything after the slot is written into the slot. setComments
 * must run before isApplication, isRamBsl or the value getters can find any key.
 */
package com.telnonex.firmware;

import com.telnonex.support.DataUtils;
import com.telnonex.support.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class ABFirmware {
	private static final Logger log = Logger.getLogger(ABFirmware.class);

	public static final int FP_SS_FILENO_DFU_IMAGE	= 0;	// Image 0 is used for DFU

	/**
	 * Starts at 16 and is replaced by the provider's reported length in the static block below; if
	 * MD5 is unavailable it stays 16.
	 */
	public static int MD5_DIGEST_SIZE = 16;

	static {
		try {
			MessageDigest d = MessageDigest.getInstance("MD5");
			MD5_DIGEST_SIZE = d.getDigestLength();
		} catch (NoSuchAlgorithmException e) {
			log.error("No MD5 algorithm?!?", e);
		} finally {
			// assume 16 in fail case
		}
	}
	
	ArrayList<String>	vecComments;
	Map<String, String> mapKV;
	
	/**
	 * Sum of chunk data lengths only, without per-chunk or image overhead; set only by setChunks,
	 * and zero makes empty() true.
	 */
	int imageSize;
	ArrayList<FWChunk> chunks;

	/**
	 * Cache for flatten(); setChunks resets it to null so the next flatten() rebuilds from the new
	 * chunks.
	 */
	byte[] flattenedFirmware;
	byte[] flattenedMD5;
	
	public ABFirmware()
	{
		vecComments = new ArrayList<String>();
		mapKV = new HashMap<String, String>(10);
		chunks = new ArrayList<FWChunk>();
	}

	public boolean empty()
	{
		return (imageSize == 0);
	}
	
	public boolean notEmpty()
	{
		return !empty();
	}
	
	public boolean isApplication()
	{
		return mapKV.containsKey("APP_VER");
	}
	
	public boolean isRamBsl()
	{
		return mapKV.containsKey("BSL");
	}
	
	public int imageSize()
	{
		return imageSize;
	}
	
	public int chunkCount()
	{
		return chunks.size();
	}
	
	public void setChunks(ArrayList<FWChunk> inChunks)
	{
		// The list is kept by reference, so later changes to the caller's list change chunkCount
		// but not the imageSize computed here.
		chunks = inChunks;

		int size = 0;
		int len = inChunks.size();
		for (int i = 0; i < len; i++)
		{
			size += chunks.get(i).data.length;
		}
		imageSize = size;
		flattenedFirmware = null;
	}
	
	public ArrayList<FWChunk> getChunks()
	{
		return chunks;
	}
	
	public byte[] flatten()
	{
		if (flattenedFirmware == null)
		{
			// Do some local constants
			final byte[] signature = {'M', 'X'};
			// With a 16-byte digest: 16 + 2 + 4 = 22 bytes of fixed overhead per image.
			final int IMAGE_OVERHEAD	= MD5_DIGEST_SIZE
										+ signature.length
										+ 4;			// terminating zero length
			final int CHUNK_OVERHEAD		= 10;	// Length UInt32
													// StartingAddress UInt32
													// CRC UInt16

			try
			{
				// Allocate the buffer
				final int TOTAL_IMAGE_SIZE = IMAGE_OVERHEAD	+ (imageSize() + (chunkCount() * CHUNK_OVERHEAD));
				// Example: one chunk of 100 data bytes gives 22 + 100 + 10 = 132 bytes.
				byte vec[] = new byte[TOTAL_IMAGE_SIZE];
				
				// The first MD5_DIGEST_SIZE bytes stay zero until the digest is copied in at the
				// end.
				int nBufferIndex = MD5_DIGEST_SIZE;					// Where to place the raw signature
				
				System.arraycopy(signature, 0, vec, nBufferIndex, signature.length);
				nBufferIndex += signature.length;

				// Loop over all chunks
				for (FWChunk pChunk : chunks)
				{ 
					// Zero-length chunks are not allowed
					int nARMRemnantBytes = pChunk.data.length;
					if (nARMRemnantBytes == 0)
					{
						// AssertionError is an Error, not an Exception, so the catch below does
						// not take it and it reaches the caller.
						throw new AssertionError();
					}
					
					// Write the chunk length including its overhead
					int totalChunkBytes = (nARMRemnantBytes + CHUNK_OVERHEAD);
					
					// The length counts the chunk's own 10 overhead bytes, so a 100-byte chunk
					// writes 110.
					DataUtils.int32ToBytesBE(vec, nBufferIndex, totalChunkBytes);
					nBufferIndex += 4;

					// Write the chunk starting address
					DataUtils.int32ToBytesBE(vec, nBufferIndex, pChunk.address);
					nBufferIndex += 4;

					// Write the chunk data
                    System.arraycopy(pChunk.data, 
									 0,						// source offset (start of chunk)
									 vec,
									 nBufferIndex,
									 nARMRemnantBytes);
					
					nBufferIndex += nARMRemnantBytes;

					// And finally...the checksum
					vec[nBufferIndex] = (byte) (pChunk.crc >> 8);
					vec[nBufferIndex + 1] = (byte) pChunk.crc;
					nBufferIndex += 2;
				}
						
				// Terminate with a zero length
				DataUtils.int32ToBytesBE(vec, nBufferIndex, 0);
				nBufferIndex += 4;

				// Compute the MD5 digest on the full image
				MessageDigest d = MessageDigest.getInstance("MD5");
				d.reset();

				// Digest everything after the digest slot
				d.update(vec, MD5_DIGEST_SIZE, TOTAL_IMAGE_SIZE - MD5_DIGEST_SIZE);

				// Place the digest at the front of the image
				byte digest[] = d.digest();
				System.arraycopy(digest, 0, vec, 0, MD5_DIGEST_SIZE);

				// Cache the result
				flattenedFirmware = vec;
			}
			catch ( Exception e )
			{
				// On failure nothing is cached and null is returned, so the next call tries again.
				log.error("Exception in flatten()", e);
			}
		}
		return flattenedFirmware;
	}
	
	/**
	 * Clamps len so the range ends at the image end, then hands a copy of that range to
	 * DataUtils.crc. Example: a 132-byte image with startOfs 100 and len 64 gives len 32.
	 */
	public int flattenCrc(int startOfs, int len)
	{
		byte buffer[] = flatten();
		
		if ((startOfs + len) > flattenSize())
		{
			len = flattenSize() - startOfs;
		}
		
		byte data[] = new byte[len];
		System.arraycopy(buffer, startOfs, data, 0, len);
		
		return DataUtils.crc(data);
	}
	
	public int flattenSize()
	{
		byte[] f = flatten();
		return f.length;
	}
	
	public byte[] flattenMD5()
	{
		// The digest is the first 16 bytes of the flat image, so this copies them once and reuses
		// the copy; setChunks does not reset it.
		if (flattenedMD5 == null)
		{
			log.debug("BKC DEBUG MD5_DIGEST_SIZE = " + MD5_DIGEST_SIZE);
			if (MD5_DIGEST_SIZE != 16)
			{
				throw new AssertionError("MD5_DIGEST_SIZE = " + MD5_DIGEST_SIZE);
			}
			byte f[] = flatten();
			byte d[] = new byte[MD5_DIGEST_SIZE];

			System.arraycopy(f, 0, d, 0, MD5_DIGEST_SIZE);

			flattenedMD5 = d;
		}
		// Returns a clone so callers cannot change the cached digest.
		return flattenedMD5.clone();
	}
	
	public void setComments(ArrayList<String> comments)
	{
		vecComments = comments;
		// mapKV is never cleared, so a second call adds to or overwrites keys from the first.
		parse_comments();
	}
	
	public ArrayList<String> getComments()
	{
		return vecComments;
	}
	
	public String getStringValueForKey(String key)
	{
		return mapKV.get(key);
	}
	
	public int getNumericValueForKey(String key)
	{
		int ret = -1;
		String str = mapKV.get(key);
		if (str != null)
		{
			// Returns -1 when the key is absent; a non-numeric value makes Integer.parseInt throw
			// NumberFormatException.
			ret = Integer.parseInt(str);
		}
		return ret;
	}
	
	public boolean hasKey(String key)
	{
		return mapKV.containsKey(key);
	}
	
	
	private void parse_comments()
	{
		// pattern to match whitespace
		int count = vecComments.size();
		Pattern p = Pattern.compile("\\s+");
		for (int i = 0; i < count; i++)
		{
			String str = vecComments.get(i);

			// remove all whitespace
			{ 
				// Whitespace inside keys and values goes too, so "APP VER = 1 2" becomes key
				// "APPVER" with value "12".
				str = p.matcher(str).replaceAll("");
			}

			// skip lines without '=' or with nothing after it
			int pos = str.indexOf('=');
			// A line beginning with '=' stores an empty key; for duplicate keys the later line
			// wins.
			if ((pos != -1) && (pos != (str.length() -1)))
			{
				String key = str.substring(0, pos);
				String val = str.substring(pos+1);
				mapKV.put(key, val);
			}
		}
	}
}
