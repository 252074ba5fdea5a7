package com.example.a7invensun.aseeglasses.codec.impl;

import android.media.MediaFormat;

/**
 * Receives an encoder's output format, so the track can be added to a muxer.
 */
public interface MuxerOperater {
    void formatPrepare(MediaFormat format);
}
