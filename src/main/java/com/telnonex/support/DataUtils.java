/*
 * Static helpers for byte arrays: fixed-width integers, booleans and doubles written and read at
 * an offset, plus hex, ASCII, checksum and CRC utilities. All integer helpers go through four
 * private loops, two per byte order, that move one byte per 8-bit step. No helper checks bounds,
 * so offsets past the array end throw ArrayIndexOutOfBoundsException.
 */
package com.telnonex.support;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

/**
 * Packs values into byte arrays and reads them back. The unsuffixed methods are little-endian
 * (the boot loader and the band's embedded record headers), the ...BE methods big-endian (the band
 * message protocol). The 16- and 32-bit readers sign-extend; callers mask where they want unsigned.
 */
public final class DataUtils {
    public static final int BYTE_BYTES = 1;
    public static final int SHORT_BYTES = 2;
    public static final int INT16_BYTES = 2;
    public static final int INT32_BYTES = 4;

    private DataUtils() {
    }

    /**
     * Byte i gets bits 8i to 8i+7 of v, lowest first: 0x12345678 over four bytes gives 78 56 34
     * 12. Bits above the n bytes are dropped.
     */
    private static void toBytes(byte[] dst, int off, long v, int n) {
        for (int i = 0; i < n; i++) {
            dst[off + i] = (byte) (v >> (8 * i));
        }
    }

    /**
     * Same bytes in reverse order: 0x12345678 gives 12 34 56 78.
     */
    private static void toBytesBE(byte[] dst, int off, long v, int n) {
        for (int i = 0; i < n; i++) {
            dst[off + n - 1 - i] = (byte) (v >> (8 * i));
        }
    }

    /**
     * Walks from the last byte down, shifting each one in, so the first byte ends up lowest. The &
     * 0xFF stops a byte such as 0xFF from sign-extending into the long.
     */
    private static long fromBytes(byte[] src, int off, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = (v << 8) | (src[off + i] & 0xFF);
        }
        return v;
    }

    private static long fromBytesBE(byte[] src, int off, int n) {
        long v = 0;
        for (int i = 0; i < n; i++) {
            v = (v << 8) | (src[off + i] & 0xFF);
        }
        return v;
    }

    public static void int16ToBytes(byte[] dst, int off, int v) {
        toBytes(dst, off, v, 2);
    }

    public static void int16ToBytesBE(byte[] dst, int off, int v) {
        toBytesBE(dst, off, v, 2);
    }

    public static void int24ToBytes(byte[] dst, int off, int v) {
        toBytes(dst, off, v, 3);
    }

    public static void int24ToBytesBE(byte[] dst, int off, int v) {
        toBytesBE(dst, off, v, 3);
    }

    public static void int32ToBytes(byte[] dst, int off, int v) {
        toBytes(dst, off, v, 4);
    }

    public static void int32ToBytesBE(byte[] dst, int off, int v) {
        toBytesBE(dst, off, v, 4);
    }

    public static void int64ToBytesBE(byte[] dst, int off, long v) {
        toBytesBE(dst, off, v, 8);
    }

    public static int bytesToInt16(byte[] src, int off) {
        // The short cast sign-extends: bytes FF 7F give 0x7FFF = 32767, and bytes 00 80 give
        // -32768.
        return (short) fromBytes(src, off, 2);
    }

    public static int bytesToInt16BE(byte[] src, int off) {
        return (short) fromBytesBE(src, off, 2);
    }

    public static int bytesToUnsignedInt24(byte[] src, int off) {
        // No sign extension here: FF FF FF gives 16777215.
        return (int) fromBytes(src, off, 3);
    }

    public static int bytesToUnsignedInt24BE(byte[] src, int off) {
        return (int) fromBytesBE(src, off, 3);
    }

    public static int bytesToInt32(byte[] src, int off) {
        // The int cast keeps the low 32 bits, so FF FF FF FF gives -1.
        return (int) fromBytes(src, off, 4);
    }

    public static int bytesToInt32BE(byte[] src, int off) {
        return (int) fromBytesBE(src, off, 4);
    }

    public static long bytesToInt64BE(byte[] src, int off) {
        // All 64 bits are used, so a set high bit in the first byte makes the result negative.
        return fromBytesBE(src, off, 8);
    }

    public static void booleanToBytes(byte[] dst, int off, boolean b) {
        // A boolean takes four bytes, 1 or 0; bytesToBoolean treats any non-zero int as true.
        int32ToBytes(dst, off, b ? 1 : 0);
    }

    public static boolean bytesToBoolean(byte[] src, int off) {
        return bytesToInt32(src, off) != 0;
    }

    public static void doubleToBytes(byte[] dst, int off, double d) {
        // Writes the double's IEEE 754 bits as eight little-endian bytes.
        toBytes(dst, off, Double.doubleToLongBits(d), 8);
    }

    public static double bytesToDouble(byte[] src, int off) {
        return Double.longBitsToDouble(fromBytes(src, off, 8));
    }

    public static byte getByte(int value, int index) {
        // Index 0 is the lowest byte: getByte(0x1234, 1) gives 0x12.
        return (byte) (value >> (8 * index));
    }

    public static byte[] unbox(Collection<Byte> v) {
        byte[] out = new byte[v.size()];
        int i = 0;
        for (Byte b : v) {
            // A null element in the collection throws NullPointerException on unboxing.
            out[i++] = b;
        }
        return out;
    }

    /** Upper-case hex, two characters a byte, no separators; "" for null. */
    public static String bytesToHexString(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            // Masked so that a negative byte prints as two digits, e.g. -1 as FF rather than
            // FFFFFFFF; {0x0A, -1} gives 0AFF.
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    /** Writes the string's ASCII bytes, as many as fit; returns how many were written. */
    public static int stringToBytes(byte[] dst, int off, String s) {
        // getBytes replaces characters outside ASCII with the charset's replacement byte '?'.
        byte[] bytes = s.getBytes(StandardCharsets.US_ASCII);
        int n = Math.min(bytes.length, dst.length - off);
        // No terminating NUL is written, and a string longer than the room left is cut.
        System.arraycopy(bytes, 0, dst, off, n);
        return n;
    }

    /** Reads from off up to a NUL or the end of the array. */
    public static String bytesToString(byte[] src, int off) {
        int end = off;
        while (end < src.length && src[end] != 0) {
            end++;
        }
        // An off equal to src.length, or a NUL at off, gives an empty string.
        return new String(src, off, end - off, StandardCharsets.US_ASCII);
    }

    /** Sets the last byte so that the whole stream sums to zero modulo 256. */
    public static void addChecksum(byte[] stream) {
        int sum = 0;
        for (int i = 0; i < stream.length - 1; i++) {
            // Signed bytes are summed; only the low 8 bits of the sum matter, so the signs don't
            // change the result.
            sum += stream[i];
        }
        // Example: for {1, 2, x} the sum is 3, so the last byte becomes (byte) -3 = 0xFD, and 1 +
        // 2 + 253 = 256, which is 0 modulo 256.
        stream[stream.length - 1] = (byte) -sum;
    }

    /** True if the n bytes before data[n] and the checksum byte data[n] sum to zero modulo 256. */
    public static boolean checkChecksum(byte[] data, int n) {
        int sum = 0;
        // n is the index of the checksum byte, so n + 1 bytes are read.
        for (int i = 0; i <= n; i++) {
            sum += data[i];
        }
        return (sum & 0xFF) == 0;
    }

    /** CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF), unsigned. */
    public static int crc(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            // Each byte is XORed into the high byte, then eight shifts apply the polynomial bit by
            // bit. An empty array returns the initial 0xFFFF.
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        // Bits shifted above bit 15 never feed back into the lower bits, so masking once at the
        // end is enough.
        return crc & 0xFFFF;
    }
}
