/*
 * Base of the RAM bootloader requests. A subclass overrides transmitLength to count its fields and
 * calls fillBytes here first, which puts the opcode byte at startPos before the subclass writes
 * its own fields from startPos + 1.
 */
package com.telnonex.firmware.ram_dfu_messages;

/** A request to the band's RAM bootloader ("FP BSL"): a one-byte opcode, then the opcode's
 * fields, little-endian.  The bare request carries the opcode alone.
 */
public class RamDfuRequest
{
    public static final int GET_HW_VERSION = 1;
    public static final int BOOT_APP       = 2;
    public static final int SET_MEM        = 3;
    public static final int CRC            = 4;

    public final int opcode;

    public RamDfuRequest(int opcode)
    {
        this.opcode = opcode;
    }

    /** Return total length of the request */
    public int transmitLength()
    {
        return 1;
    }

    public void fillBytes(byte[] stream, int startPos)
    {
        // Only the low 8 bits of opcode are written.
        stream[startPos] = (byte) opcode;
    }
}
