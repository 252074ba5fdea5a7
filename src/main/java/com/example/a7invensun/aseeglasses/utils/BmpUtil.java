/*
 * Builds a complete 8-bit BMP in one pass: a little-endian header with a 256-entry grey palette is
 * filled into a ByteBuffer, then the pixel rows are written after it through a buffered stream
 * that the try block closes.
 */
package com.example.a7invensun.aseeglasses.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes 8-bit grey images as BMP files.
 */
public class BmpUtil {

    /**
     * A 14-byte file header, a 40-byte info header and 256 four-byte palette entries make 1078
     * bytes in all; pixel data starts right after them.
     */
    private static final int HEADER_SIZE = 14 + 40 + 256 * 4;

    /**
     * Saves width x height grey bytes (row by row, top row first) as an 8-bit BMP with a grey
     * palette. BMP rows are stored bottom-up and padded to 4 bytes.
     */
    public static void saveImage(byte[] data, int width, int height, File file) throws IOException {
        // Rounds width up to a multiple of 4: width 101 gives 104, so each row gets 3 zero bytes.
        int rowSize = (width + 3) & ~3;
        int imageSize = rowSize * height;
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // File header
        header.put((byte) 'B').put((byte) 'M').putInt(HEADER_SIZE + imageSize).putInt(0).putInt(HEADER_SIZE);
        // Info header: 1 plane, 8 bits, no compression, 256 palette colours
        header.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 8)
                .putInt(0).putInt(imageSize).putInt(2835).putInt(2835).putInt(256).putInt(0);
        // Grey palette, entries as B, G, R, 0
        for (int i = 0; i < 256; i++) {
            header.put((byte) i).put((byte) i).put((byte) i).put((byte) 0);
        }
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            out.write(header.array());
            byte[] padding = new byte[rowSize - width];
            // Runs from the last source row to the first because the header's height is positive;
            // data must hold at least width * height bytes or write throws.
            for (int y = height - 1; y >= 0; y--) {
                out.write(data, y * width, width);
                out.write(padding);
            }
        }
    }
}
