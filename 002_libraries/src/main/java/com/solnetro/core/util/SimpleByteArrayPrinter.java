package com.solnetro.core.util;

/**
 * Hex dumps of byte arrays for the debug logs.
 */
public class SimpleByteArrayPrinter {

    /**
     * Prints length bytes from offset as two hex digits each, at most maxBytes of them, and "..."
     * when there are more. spaced other than 0 puts a space between the bytes.
     */
    public static String printHexArray(byte[] data, int offset, int length, int spaced, int maxBytes) {
        StringBuilder sb = new StringBuilder();
        int count = Math.min(length, maxBytes);
        for (int i = 0; i < count; i++) {
            if (i > 0 && spaced != 0)
                sb.append(' ');
            sb.append(String.format("%02x", data[offset + i]));
        }
        if (length > count)
            sb.append("...");
        return sb.toString();
    }
}
