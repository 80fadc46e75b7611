package com.telnonex.types.commandstatus;

import com.telnonex.support.DataUtils;

/**
 * This class optionally associates a header with a CommandStatusData object,
 * where id is the header value
 * <br><br>
 * Used for transmitting ID values and data to/from the band
 */
public class CommandStatus
{
    /**
     * 16-bit header written big-endian; only the low 16 bits of id reach the wire.
     */
    public int id; //CommandStatusID
	public CommandStatusData data;

    /**
     * The raw length must fit in the low nibble of the type byte, so 15 is the ceiling.
     */
    public static final int MAX_RAW = 0x0F; // largest raw size

    /**
     * The largest number of bytes that can be serialized by this class
     * (header + CommandStatusData type + max value size) = 18
     */
    public static final int MAX_SERIALIZE_LENGTH = 2 + 1 + MAX_RAW;

    /**
     * Static method for converting from a header which is unknown
     * to a {@link CommandStatusData#TYPE_RAW} header which relates to a
     * known length.
     * @param valueLength The data length
     */
    public static int getRawTypeWithLength(int valueLength)
    {
        // A length above 15 yields 0xFF, so such a length is never encoded as a
        // raw type here.
        return (valueLength <= MAX_RAW) ? (CommandStatusData.TYPE_RAW | valueLength) : 0xFF;
    }

    /**
     * Returns the length of the data that would be serialized for this class
     * @return The length of the data
     */
    public final int getSerializedLengthFromData()
    {
        // Example: int data gives 4 + 1 + 2 = 7 bytes. With no data the result is 0, so
        // serializeData() then allocates an empty array.
        return (data != null) ? data.getSerializedLengthFromType()+2 : 0;
    }

    /**
     * Returns a byte array value of this object with the header and data types
     * @return byte array of this object
     */
    public byte[] serializeData()
    {
        byte[] ret = new byte[getSerializedLengthFromData()];
        serializeData(ret, 0);
        return ret;
    }

    /**
     * Serializes the object into a buffer starting at startIndex;
     *
     * @param outData The buffer where the serialized data is stored
     * @param startIndex The start location in the buffer
     * @return the serialized length of the data from the buffer
     */
    public int serializeData(byte[] outData, int startIndex)
    {
        // The return value always counts the 2 header bytes, even when nothing was written because
        // the buffer was too short or null.
        int cnt = 0;
        //only write if buffer is big enough for the header
        if(outData != null && outData.length - startIndex >= 2)
        {
            DataUtils.int16ToBytesBE(outData, startIndex, id);
            if(data != null)
            {
                cnt = data.serializeData(outData, startIndex+2); //+2 for 16 bit header value
            }
        }

        return cnt+2; //+2 for the header value
    }

    /**
     * Gets data and header info from the byte array and sets the attributes
     * @param inData The byte array of data
     * @return true if the data was deserialized successfully, false otherwise
     */
    public boolean deserializeData(byte[] inData)
    {
        return deserializeData(inData, 0);
    }

    /**
     * Deserializes data and header information from a buffer, located at startpos
     * in the buffer
     * @param inData The buffer
     * @param startpos The start location of the buffer
     * @return true if the data was deserialized successfully, false otherwise
     */
    public boolean deserializeData(byte[] inData, int startpos)
    {
        boolean didSucceed = false;
        // This check tests the length remaining after startpos, which must hold the header
        // and the type byte.
        if(inData != null && inData.length - startpos > 2) //length must hold at least the header and type byte
        {
            id = DataUtils.bytesToInt16BE(inData, startpos);

            // Data is decoded from the byte after the 2-byte header. An unknown type byte leaves
            // data null, and the method then reports failure while id is already overwritten.
            data = CommandStatusData.getDataFromRaw(inData, startpos+2);
            if(data != null)
            {
                didSucceed = true;
            }
        }
        return didSucceed;
    }


}
