/*
 * Expands each grey byte into equal red, green and blue channels with full alpha, then builds the
 * bitmap from the int array with Bitmap.createBitmap.
 */
package com.example.a7invensun.aseeglasses.utils;

import android.graphics.Bitmap;

/**
 * Turns raw camera frames into bitmaps.
 */
public class RawToBitMap {

    /**
     * 8-bit grey, one byte a pixel row by row, to an opaque ARGB_8888 bitmap.
     */
    public static Bitmap convert8bit(byte[] data, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // & 0xFF reads the byte as 0 to 255; without it, bytes of 128 and above would turn
            // negative and spill into the other channels.
            int grey = data[i] & 0xFF;
            pixels[i] = 0xFF000000 | (grey << 16) | (grey << 8) | grey;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
