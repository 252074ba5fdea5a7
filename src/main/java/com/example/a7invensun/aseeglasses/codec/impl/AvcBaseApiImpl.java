package com.example.a7invensun.aseeglasses.codec.impl;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * A listener of the H.264 encoder, registered with AvcEncoderManager.
 */
public interface AvcBaseApiImpl {
    /**
     * Called when the listener is unregistered or cleared.
     */
    void releaseResource();

    /**
     * Whether the listener has already been given SPS/PPS.
     */
    void containPPs(boolean contain);

    boolean isContainPPs();

    void dequeueH264Data(ByteBuffer buffer, MediaCodec.BufferInfo info, long timeStamp);
}
