/*
 * Converts between byte arrays and ints for depth data: getInteger reads exactly four bytes as a
 * little-endian int, and getBytes copies a bounds-checked sub-range.
 */
package com.elletia.camera.util.depth;

public class ByteUtil {

    public static int getInteger(byte[] bytes) {

        if (bytes.length != 4) {
            throw new IllegalArgumentException("bytes can not covert to a integer value!");
        }

        int rel = 0;
        for (int i = 0; i < 4; i++) {
            // Byte 0 is the lowest, so {0x01,0,0,0} gives 1 and a last byte of 0x80 gives a
            // negative int; the 0xff mask stops sign extension.
            rel += (bytes[i] & 0xff) << (8 * i);
        }
        return rel;
    }

    public static byte[] getBytes(byte[] src, int from, int length) {
        // Comparing length with src.length - from avoids the int overflow that from + length could
        // hit.
        if (length <= 0 || from < 0 || length > src.length - from) {
            throw new IllegalArgumentException("WRONG ARGUMENT: from =" + from + ", length = " + length);
        }

        byte[] rel = new byte[length];
        System.arraycopy(src, from, rel, 0, length);
        return rel;
    }
}
