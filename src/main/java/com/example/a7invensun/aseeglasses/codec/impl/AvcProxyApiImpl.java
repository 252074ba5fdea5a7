package com.example.a7invensun.aseeglasses.codec.impl;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * Takes every encoded H.264 buffer from AvcEncoderBase.
 */
public interface AvcProxyApiImpl {
    void dequeueH264Data(ByteBuffer buffer, MediaCodec.BufferInfo info, long timeStamp);
}
