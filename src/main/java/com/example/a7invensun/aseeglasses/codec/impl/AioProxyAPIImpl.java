package com.example.a7invensun.aseeglasses.codec.impl;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * Takes what AioEncoderBase passes on: raw PCM chunks and encoded audio buffers.
 */
public interface AioProxyAPIImpl {
    void onAudioSourceDataCallback(byte[] data, int length);

    void onAudioEncodedCallback(ByteBuffer buffer, MediaCodec.BufferInfo info);
}
