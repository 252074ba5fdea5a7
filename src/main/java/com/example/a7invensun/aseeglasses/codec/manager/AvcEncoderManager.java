/*
 * Fans the output of the shared AvcEncoderBase out to any number of registered consumers, and
 * starts or ends encoding as the consumer list fills and empties. The first register() prepares
 * and starts the encoder if it is released. Removing the last consumer, or clearAll(), queues the
 * end-of-stream marker, so the encoder thread drains and releases itself. Every consumer receives
 * the cached codec-config buffer before any other data.
 */
package com.example.a7invensun.aseeglasses.codec.manager;

import android.media.MediaCodec;
import android.util.Log;

import com.example.a7invensun.aseeglasses.codec.base.AvcEncoderBase;
import com.example.a7invensun.aseeglasses.codec.impl.AvcBaseApiImpl;
import com.example.a7invensun.aseeglasses.codec.impl.AvcProxyApiImpl;
import com.example.a7invensun.aseeglasses.codec.impl.MuxerOperater;
import com.example.a7invensun.aseeglasses.codec.video.AvcToMP4Encoder;
import com.example.a7invensun.aseeglasses.utils.RGBTraslateYUVUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * H.264 (AVC) encoding settings
 */
//视频的一些实现
//RGB的变成YUV

public class AvcEncoderManager implements AvcProxyApiImpl {

    /**
     * Eager singleton that wraps the encoder singleton.
     */
    private static AvcEncoderManager INSTANCE = new AvcEncoderManager();
    private              List<AvcBaseApiImpl> apiList = new ArrayList<>();
    private final        String               TAG     = "Asapp_AvcManager";
    private AvcEncoderBase encoderFunction;
    /**
     * Copy of the latest codec-config (SPS/PPS) buffer, kept so that consumers registered later
     * still receive it first.
     */
    private byte[]                 ppsH264        = null;
    private MediaCodec.BufferInfo  ppsBufferInfo  = new MediaCodec.BufferInfo();
    private ByteBuffer             ppsByteBuffer;
    /**
     * Set when end-of-stream is sent; while it is true new frames are dropped, until prepare()
     * clears it.
     */
    private boolean                isEndStream;

    private AvcEncoderManager() {
        encoderFunction = AvcEncoderBase.getInstance();
    }

    public void setFormat(int width, int height, int frameRate) {
        encoderFunction.setParams(width, height, frameRate);
    }

    public static AvcEncoderManager getInstance() {
        return INSTANCE;
    }

    public synchronized void register(AvcBaseApiImpl avcApi) {
        //绑定
        if (avcApi instanceof AvcToMP4Encoder) {
            // An AvcToMP4Encoder also becomes the muxer that receives the output format.
            encoderFunction.setMuxerOperater((MuxerOperater) avcApi);
        }

        apiList.add(avcApi);

        // Only the first consumer wires this manager in as the encoder's sink and starts encoding;
        // start() does nothing unless the encoder is released.
        if (apiList.size() == 1) {
            encoderFunction.setAvcApiImpl(this);
            start();
        }
    }

    public synchronized void unRegister(AvcBaseApiImpl avcApiImpl) {
        // A consumer that was never registered returns here, and nothing is released.
        boolean success = apiList.remove(avcApiImpl);
        if (!success) {
            return;
        }

        // Resetting the config flag means that, if registered again, the consumer receives the
        // SPS/PPS first.
        avcApiImpl.releaseResource();
        avcApiImpl.containPPs(false);

        if (avcApiImpl instanceof AvcToMP4Encoder) {
            encoderFunction.setMuxerOperater(null);
        }
        Log.e(TAG, "unregister:" + success + ", size:" + apiList.size());

        if (apiList.size() == 0) {
            encoderFunction.setAvcApiImpl(null);
            // Queues the one-byte end-of-stream marker; the encoder thread then drains, releases
            // the codec and returns to RELEASED.
            sendEndStream();
        }
    }

    @Override
    public synchronized void dequeueH264Data(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo, long timeStamp) {
        //获取
        if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
            try {
                ppsH264 = new byte[bufferInfo.size];
                Log.e(TAG, "sps pps total len:" + outputBuffer.limit());
                outputBuffer.position(bufferInfo.offset);
                outputBuffer.get(ppsH264, 0, bufferInfo.size);
                ppsBufferInfo = cloneBufferInfo(bufferInfo);
            } catch (Exception e) {
                Log.e("buffertobyte", "avc manager exception:" + e.getMessage());
                return;
            }
        }

        // On this call, a consumer without the config buffer gets only the cached copy and misses
        // the current buffer; later buffers reach it normally. A null entry ends delivery to all
        // later entries.
        for (int i = 0; i < apiList.size(); i++) {
            if (apiList.get(i) == null) {
                return;
            }
            if (!apiList.get(i).isContainPPs()) {
                //不包含需要插入PPS        补上一个PPS SPS帧
                if (ppsH264 != null) {
                    apiList.get(i).containPPs(true);
                    // ByteBuffer.wrap gives each delivery its own position over the same cached
                    // array, so one consumer's reads don't move another's.
                    apiList.get(i).dequeueH264Data(cloneByteBuffer(ppsH264), ppsBufferInfo, timeStamp);
                }
            } else {
                apiList.get(i).dequeueH264Data(outputBuffer, bufferInfo, timeStamp);
            }
        }
    }

    private ByteBuffer cloneByteBuffer(byte[] ppsH264) {
        return ByteBuffer.wrap(ppsH264);
    }

    private MediaCodec.BufferInfo cloneBufferInfo(MediaCodec.BufferInfo bufferInfo) {
        MediaCodec.BufferInfo copy = new MediaCodec.BufferInfo();
        // The fields are copied because the encoder thread reuses the same BufferInfo object for
        // every dequeue in its drain loop.
        copy.set(bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
        return copy;
    }

    private void start() {
        if (isRelease()) {
            prepare();
            startRecording();
        }
    }

    private void prepare() {
        isEndStream = false;
        encoderFunction.prepare();
    }

    private void startRecording() {
        encoderFunction.startRecording();
    }


    public boolean isRelease() {
        return encoderFunction.isRelease();
    }

    public void enqueueYUVToBuffer(byte[] buffer, int width, int height, long timeStamp) {

        // After end-of-stream, frames are dropped so nothing is queued behind the marker.
        if (isEndStream) {
            return;
        }

        encoderFunction.putYuvFrameToEncoder(buffer, timeStamp);
    }


    /**
     * RGB24 转 YUV420
     */
    public byte[] javaRgbToYuv420(byte[] src, int mWidth, int mHeight) {
        int[] pix = RGBTraslateYUVUtils.rgb24ToPixel(src, mWidth, mHeight);
        return RGBTraslateYUVUtils.rgb2YCbCr420(pix, mWidth, mHeight);
    }

    public synchronized void clearAll() {
        if (apiList.size() == 0) {
            return;
        }

        // End-of-stream is queued before the consumers are released and removed.
        sendEndStream();
        clearResource();
    }

    private void sendEndStream() {
        isEndStream = true;
        encoderFunction.encode(null, 0, getPTSUs());
    }

    private void clearResource() {
        for (int i = 0; i < apiList.size(); i++) {
            apiList.get(i).releaseResource();
            apiList.get(i).containPPs(false);
        }
        apiList.clear();
        // With the sink detached, output the encoder thread still drains after the marker is
        // discarded there.
        encoderFunction.setAvcApiImpl(null);
        if (ppsBufferInfo != null && ppsByteBuffer != null) {
            ppsBufferInfo = null;
            ppsByteBuffer.clear();
            ppsByteBuffer = null;
            ppsH264 = null;
        }
    }

    private long getPTSUs() {
        return System.nanoTime() / 1000;
    }

    public int getJobCount() {
        return apiList.size();
    }
}
