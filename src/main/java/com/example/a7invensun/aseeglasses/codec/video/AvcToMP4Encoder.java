package com.example.a7invensun.aseeglasses.codec.video;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.example.a7invensun.aseeglasses.codec.MediaMuxerWrapper;
import com.example.a7invensun.aseeglasses.codec.impl.AvcBaseApiImpl;
import com.example.a7invensun.aseeglasses.codec.impl.MuxerOperater;

import java.nio.ByteBuffer;

/**
 * Writes the H.264 stream as the video track of a shared MediaMuxerWrapper.
 */
public class AvcToMP4Encoder implements AvcBaseApiImpl, MuxerOperater {

    /**
     * Told the presentation time of the first frame.
     */
    public interface OnFirstTimeCallBack {
        void onFirstTime(long currentPTime);
    }

    private final MediaMuxerWrapper muxer;
    private int trackIndex = -1;
    private boolean containPPs;

    public AvcToMP4Encoder(MediaMuxerWrapper muxer) {
        this.muxer = muxer;
    }

    @Override
    public void formatPrepare(MediaFormat format) {
        // The muxer starts only once the audio track has been added too.
        trackIndex = muxer.addTrack(format);
        muxer.start();
    }

    @Override
    public void dequeueH264Data(ByteBuffer buffer, MediaCodec.BufferInfo info, long timeStamp) {
        // SPS/PPS reach the muxer through the format, so config buffers are no samples.
        if (trackIndex < 0 || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return;
        }
        muxer.writeSampleData(trackIndex, buffer, info);
    }

    @Override
    public void releaseResource() {
        muxer.stop();
    }

    @Override
    public void containPPs(boolean contain) {
        containPPs = contain;
    }

    @Override
    public boolean isContainPPs() {
        return containPPs;
    }
}
