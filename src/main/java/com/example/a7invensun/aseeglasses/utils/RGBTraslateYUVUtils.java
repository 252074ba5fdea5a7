/*
 * Converts RGB24 frames in two steps: rgb24ToPixel packs each three-byte pixel into an ARGB int,
 * and rgb2YCbCr420 turns those ints into one I420 byte array for the video encoder, using
 * fixed-point BT.601 integer formulas.
 */
package com.example.a7invensun.aseeglasses.utils;

/**
 * RGB24 to YUV 4:2:0 conversion for the video encoder.
 */
public class RGBTraslateYUVUtils {

    /**
     * RGB24 bytes (R, G, B per pixel) to opaque ARGB ints.
     */
    public static int[] rgb24ToPixel(byte[] rgb, int width, int height) {
        int[] pixels = new int[width * height];
        // j steps three bytes per pixel, so rgb must hold at least 3 * width * height bytes.
        for (int i = 0, j = 0; i < pixels.length; i++, j += 3) {
            pixels[i] = 0xFF000000 | (rgb[j] & 0xFF) << 16 | (rgb[j + 1] & 0xFF) << 8 | (rgb[j + 2] & 0xFF);
        }
        return pixels;
    }

    /**
     * ARGB pixels to planar YCbCr 4:2:0 (I420: the Y plane, then Cb, then Cr, each chroma plane a
     * quarter size), BT.601 video range. AvcEncoderBase configures COLOR_FormatYUV420Flexible,
     * which Android's software AVC encoder takes as this planar layout in byte buffers. Chroma
     * is taken from the top-left pixel of each 2x2 block.
     */
    public static byte[] rgb2YCbCr420(int[] pixels, int width, int height) {
        int frameSize = width * height;
        int chromaSize = (width / 2) * (height / 2);
        // For 1280x720 this is 921600 Y bytes plus two 230400-byte chroma planes, 1382400 in all.
        byte[] yuv = new byte[frameSize + 2 * chromaSize];
        int cb = frameSize;
        int cr = frameSize + chromaSize;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                int r = (p >> 16) & 0xFF;
                int g = (p >> 8) & 0xFF;
                int b = p & 0xFF;
                // Fixed point with a scale of 256 and rounding: white gives 235 and black 16.
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0 && x < width - 1 && y < height - 1) {
                    // Written in raster order of the 2x2 blocks, so cb and cr walk their planes
                    // row by row; white gives 128 in both.
                    yuv[cb++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[cr++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}
