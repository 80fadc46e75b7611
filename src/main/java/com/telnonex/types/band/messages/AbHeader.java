package com.telnonex.types.band.messages;

/**
 * Two-byte header of an AbMessage: the message id followed by the body length.
 *
 */

public class AbHeader
{
    /*---------------------------------------------------------------------
    *                             Constant Data Members
    *---------------------------------------------------------------------*/

    public static final int SIZE = 2;

    /*---------------------------------------------------------------------
    *                             Non-Constant Data Members
    *---------------------------------------------------------------------*/

    /*
    - constrain to 7 bits, highest bit indicates response
    */
    public byte id;
     
    /**
     * Held as an int but sent as one byte, so only 0 to 255 survive the trip.
     */
    public int len;

    /** Writes the header into the first two bytes of the given byte array:
     * [0] = id, [1] = len.
     * \param stream (input/output) Byte stream receiving the header. */
    void fillBytes(byte[] stream)
    {
        stream[0] = id;
        // Values above 255 lose their high bits in this cast.
        stream[1] = (byte) len;
    }
    
    void unpack(final byte[] data)
    {
        id = data[0];
        // Masking keeps lengths from 128 to 255 positive instead of sign-extending them.
        len = data[1] & 0xff; 
    }
}
