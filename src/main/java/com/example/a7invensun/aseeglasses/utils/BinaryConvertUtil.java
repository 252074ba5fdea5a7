/*
 * Turns int, long and float values into little-endian byte arrays through a fresh ByteBuffer set
 * to that order, so each returned array belongs to the caller alone.
 */
package com.example.a7invensun.aseeglasses.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Numbers to bytes for the binary TCP frames. The frame layout does not state a byte order, so
 * little-endian is used, the native order of the PCs that read them.
 */
public class BinaryConvertUtil {

    /**
     * Four bytes, least significant first: 1 gives {1, 0, 0, 0}.
     */
    public static byte[] convertToByte(int value) {
        return buffer(4).putInt(value).array();
    }

    public static byte[] convertToByte(long value) {
        return buffer(8).putLong(value).array();
    }

    /** The IEEE 754 bits of value. */
    public static byte[] convertToByte(float value) {
        return buffer(4).putFloat(value).array();
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
