package com.solnetro.utils.shortarray;

/**
 * Conversions between 16-bit samples and their little-endian bytes, and to samples from wider
 * values.
 */
public class ShortArrayUtil {

    /**
     * Returns the number of bytes written, twice length.
     */
    public static int convertShortToByte(short[] in, int offset, int length, byte[] out, int outOffset) {
        for (int i = 0; i < length; i++) {
            out[outOffset + 2 * i] = (byte) in[offset + i];
            out[outOffset + 2 * i + 1] = (byte) (in[offset + i] >> 8);
        }
        return 2 * length;
    }

    /**
     * Returns the number of shorts written, length / 2; an odd last byte is left out.
     */
    public static int convertByteToShort(byte[] in, int offset, int length, short[] out, int outOffset) {
        int shortLength = length / 2;
        for (int i = 0; i < shortLength; i++) {
            out[outOffset + i] = (short) ((in[offset + 2 * i] & 0xFF) | (in[offset + 2 * i + 1] << 8));
        }
        return shortLength;
    }

    /**
     * value truncated to a sample, clipped to the short range rather than wrapped.
     */
    public static short clipToShort(double value) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
    }
}
