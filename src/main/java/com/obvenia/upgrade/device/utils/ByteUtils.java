/*
 * Static helpers that combine bytes into an int and format byte arrays as hex text for logs.
 */
package com.obvenia.upgrade.device.utils;

import java.nio.ByteBuffer;

public class ByteUtils {

    private ByteUtils() {

    }

    public static int combineByte(byte... data) {
        int result = 0;
        int len = data.length;
        for (int i = 0; i < len; i++) {
            // Combines big-endian, so the first byte lands highest: (0x12, 0x34) gives 0x1234. Up
            // to four bytes fit; with more, Java masks shift distances to 0–31, so the leading
            // bytes wrap into lower positions. An empty array gives 0.
            int offset = (len - i - 1) * 8;
            // Masking with 0xFF stops a negative byte from sign-extending across the whole int.
            result |= ((data[i] & 0xFF) << offset);
        }
        return result;
    }

    /**
     * Gives the same output as getStringFromByteArray: two hex digits per byte, upper-cased
     * including the prefix, for example "0X05 0XFF ".
     */
    public static String changeByteArrayToString(byte[] data) {
        StringBuilder strBuilder = new StringBuilder();
        for (byte b : data) {
            int v = b & 0XFF;
            String hx = Integer.toHexString(v);
            strBuilder.append("0x");
            if (hx.length() == 1) {
                strBuilder.append("0");
            }
            strBuilder.append(hx).append(" ");
        }
        return strBuilder.toString().toUpperCase();
    }

    public static String getStringFromByteBuffer(ByteBuffer buffer) {
        // Formats the whole backing array, not only the bytes between position and limit.
        return getStringFromByteArray(buffer.array());
    }

    public static String getStringFromByteArray(byte[] data) {
        StringBuilder strBuilder = new StringBuilder();
        for (byte b : data) {
            int v = b & 0XFF;
            String hx = Integer.toHexString(v);
            strBuilder.append("0x");
            if (hx.length() == 1) {
                strBuilder.append("0");
            }
            strBuilder.append(hx).append(" ");
        }
        return strBuilder.toString().toUpperCase();
    }

    public static String byteArrayToString(byte[] data) {
        if (null != data) {
            StringBuilder format = new StringBuilder();
            for (byte b : data) {
                // Unlike the other formatters, this one does not zero-pad digits and keeps the
                // prefix lower case. For example, 5 gives "0x5 ", and -1 gives "0xFF " because %X
                // prints a negative Byte as its unsigned value.
                format.append(String.format("0x%X ", b));
            }
            return format.toString();
        }
        return null;
    }
}
