/*
 * Records which PDU ids from 1 to 127 a device accepts at a protocol level, as a 128-bit set where
 * bit id-1 marks id as allowed. Protocols 11 to 13 have fixed default sets covering the first 34,
 * 37 and 39 ids. From protocol 13 up, each instance's own set is consulted instead; it is either a
 * clone of a default or unpacked from bytes the device sent. defaultBitsForProto packs a default
 * set into bytes, lowest bit first, which is the same layout the byte constructor reads.
 */
package com.telnonex.synchromesh;

import java.util.BitSet;

public class ProtoPDUCheck
{
    /**
     * Rounds up to whole bytes: 135 / 8 gives 16 bytes for 128 bits.
     */
    public static final int BYTES_IN_BITSET = (128 + 7) / 8;

    public static int MINIMUM_PROTOCOL = 11;
    public static int BITS_FROM_DEVICE_MINIMUM_PROTOCOL = 13;
    private static BitSet bits11 = new BitSet(128);
    private static BitSet bits12 = new BitSet(128);
    private static BitSet bits13 = new BitSet(128);
    private static BitSet[] defaultBits;

    static
    {
        // set(0, 34) covers bits 0 to 33, so protocol 11 allows ids 1 to 34.
        bits11.set(0, 34, true);
        bits12.set(0, 37, true);
        bits13.set(0, 39, true);

        defaultBits = new BitSet[] { bits11, bits12, bits13 };
    }

    private BitSet bits;
    private int protocol;

    public ProtoPDUCheck()
    {
        bits = (BitSet)bits11.clone();
        protocol = 11;
    }

    public ProtoPDUCheck(int proto)
    {
        if(proto < MINIMUM_PROTOCOL) throw new AssertionError();

        if(proto <= BITS_FROM_DEVICE_MINIMUM_PROTOCOL)
        {
            // Protocols 11, 12 and 13 map to indexes 0, 1 and 2. The clone keeps changes to this
            // instance out of the shared default.
            bits = (BitSet)defaultBits[proto - 11].clone();
        }else{
            bits = (BitSet)bits13.clone();
        }
        protocol = proto;
    }

    public ProtoPDUCheck(int proto, byte [] bytes)
    {
        bits = new BitSet(128);

        int i=0;
        // Each byte supplies eight bits, lowest first. A first byte of 0x05 sets bits 0 and 2,
        // which are ids 1 and 3.
        for(byte b : bytes) {
            for(int j=0; j<8; ++j) {
                if((b&1)!=0) bits.set(i);
                b>>>=1;
                ++i;
            }
        }

        protocol = proto;
    }

    public boolean ok(int id) { return ok(protocol, id); }

    public boolean ok(int proto, int id)
    {
        if(proto < MINIMUM_PROTOCOL) return false;

        // Ids outside 1 to 127 are refused, so bit 127 is never read.
        if(id <= 0 || id > 127) return false;

        // The instance's protocol, not the argument, picks the source. At 13 or above the instance
        // bits answer; below that, the default set for the argument's protocol does.
        return protocol >= BITS_FROM_DEVICE_MINIMUM_PROTOCOL ? bits.get(id - 1) : defaultBits[proto - MINIMUM_PROTOCOL].get(id - 1);
    }

    /**
     * All three of ids 35, 36 and 37 are needed, so a protocol 11 default set (ids 1 to 34)
     * returns false.
     */
    public boolean storeAndBurnOverTheAirDFU() { return ok(35) && ok(37) && ok(36); }
    public boolean restoreToday() { return ok(39); }
    public boolean sleepGoal() { return ok(38); }
    public boolean nextDstChange() { return ok(48); }
    public boolean setTimeV2() { return ok(42); }
    public boolean getNextRecordListV3() { return ok(41); }
    public boolean preferredTimezones() { return ok(43); }
    public boolean hardwarePersonalization() { return ok(49); }

    public static byte [] defaultBitsForProto(int proto)
    {
        // A protocol below the minimum falls back to the protocol 11 set, and one above 13 uses
        // the protocol 13 set.
        BitSet bits =
                proto < MINIMUM_PROTOCOL
                        ? bits11
                        : (proto <= BITS_FROM_DEVICE_MINIMUM_PROTOCOL
                                ? defaultBits[proto - 11]
                                : bits13);

        byte [] bytes = new byte[BYTES_IN_BITSET];

        int i=0;
        for(int x=0; x<BYTES_IN_BITSET; ++x)
        {
            for(int y=0; y<8; ++y)
            {
                // Bit i lands in byte i/8 at position i%8. For protocol 11, bytes 0 to 3 become
                // 0xFF and byte 4 becomes 0x03 (bits 32 and 33).
                if(bits.get(i++))
                {
                    bytes[x] |= 1 << y;
                }
            }
        }
        return bytes;
    }
}
