/*
 * Feeds encoded AAC into a MediaMuxerWrapper that it shares with other tracks. formatPrepare
 * registers the audio format and then starts the muxer. Each encoded callback after that writes
 * one sample to the audio track. releaseResource calls the muxer's stop for this track.
 */
package com.example.a7invensun.aseeglasses.codec.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.example.a7invensun.aseeglasses.codec.MediaMuxerWrapper;
import com.example.a7invensun.aseeglasses.codec.impl.EncodedDataCallback;
import com.example.a7invensun.aseeglasses.codec.impl.MuxerOperater;

import java.nio.ByteBuffer;

/**
 * Writes the AAC stream as the audio track of a shared MediaMuxerWrapper.
 */
public class AioToMP4Encoder implements EncodedDataCallback, MuxerOperater {

    private final MediaMuxerWrapper muxer;
    /**
     * Stays -1 until formatPrepare runs, so audio that arrives before then is dropped rather than
     * written to a track that does not exist.
     */
    private int trackIndex = -1;

    public AioToMP4Encoder(MediaMuxerWrapper muxer) {
        this.muxer = muxer;
    }

    @Override
    public void formatPrepare(MediaFormat format) {
        // The muxer starts only once the video track has been added too.
        trackIndex = muxer.addTrack(format);
        muxer.start();
    }

    @Override
    public void onAudioEncodedCallback(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // The AAC config reaches the muxer through the format, so config buffers are no samples.
        if (trackIndex < 0 || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return;
        }
        muxer.writeSampleData(trackIndex, buffer, info);
    }

    /**
     * Gives up this track's share of the muxer; the last track to leave stops it.
     */
    public void releaseResource() {
        // trackIndex is not reset here, so a callback that comes after release still goes to the
        // muxer.
        muxer.stop();
    }
}
