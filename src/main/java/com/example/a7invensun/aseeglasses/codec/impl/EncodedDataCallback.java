package com.example.a7invensun.aseeglasses.codec.impl;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * Takes encoded (AAC) audio buffers.
 */
public interface EncodedDataCallback {
    void onAudioEncodedCallback(ByteBuffer buffer, MediaCodec.BufferInfo info);
}
