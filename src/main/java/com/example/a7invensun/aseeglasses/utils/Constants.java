/*
 * Builds each frame tag once as 16 fixed bytes, so callers can copy them straight into a header.
 */
package com.example.a7invensun.aseeglasses.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Tags of the TCP frames sent to the PC: bytes 0 to 15 of each frame header hold one of them,
 * ASCII text padded with zero bytes to 16 bytes.
 */
public class Constants {
    public static final byte[] eye_info_tag = tag("EYE_INFO");
    public static final byte[] project_info_tag = tag("PROJECT_INFO");

    private static byte[] tag(String text) {
        // copyOf pads with zero bytes: PROJECT_INFO's 12 bytes get 4 zeros, and text over 16 bytes
        // would be cut.
        return Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), 16);
    }
}
