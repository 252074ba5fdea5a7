package com.example.a7invensun.aseeglasses.codec.manager;

import android.media.MediaCodec;
import android.util.Log;

import com.example.a7invensun.aseeglasses.codec.audio.AioToMP4Encoder;
import com.example.a7invensun.aseeglasses.codec.base.AioEncoderBase;
import com.example.a7invensun.aseeglasses.codec.impl.AioProxyAPIImpl;
import com.example.a7invensun.aseeglasses.codec.impl.EncodedDataCallback;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The audio twin of AvcEncoderManager: one shared AAC encoder whose output goes to every
 * registered listener.
 */
public class AioEncoderManager implements AioProxyAPIImpl {

    private static final String TAG = "Asapp_AioManager";
    private static AioEncoderManager INSTANCE = new AioEncoderManager();
    /**
     * Copy on write, because the encoder thread walks the list while the UI thread changes it.
     */
    private final List<EncodedDataCallback> apiList = new CopyOnWriteArrayList<>();
    private final AioEncoderBase encoderFunction;

    private AioEncoderManager() {
        encoderFunction = AioEncoderBase.getInstance();
    }

    public static AioEncoderManager getInstance() {
        return INSTANCE;
    }

    public void register(EncodedDataCallback listener) {
        // An AioToMP4Encoder also becomes the encoder's muxer.
        if (listener instanceof AioToMP4Encoder) {
            encoderFunction.setMuxerOperater((AioToMP4Encoder) listener);
        }
        apiList.add(listener);

        // Only the first listener starts the encoder, and only if the encoder is released.
        if (apiList.size() == 1) {
            encoderFunction.setApiImpl(this);
            if (encoderFunction.isRelease()) {
                encoderFunction.prepare();
                encoderFunction.startRecording();
            }
        }
    }

    public void unRegister(EncodedDataCallback listener) {
        if (!apiList.remove(listener)) {
            return;
        }
        releaseListener(listener);
        Log.i(TAG, "unregister, size:" + apiList.size());

        // The last listener leaving stops the encoder and releases the recorder.
        if (apiList.isEmpty()) {
            stopEncoder();
        }
    }

    public void clearAll() {
        // No-op when no listener is registered.
        if (apiList.isEmpty()) {
            return;
        }
        for (EncodedDataCallback listener : apiList) {
            releaseListener(listener);
        }
        apiList.clear();
        stopEncoder();
    }

    public int getJobCount() {
        return apiList.size();
    }

    @Override
    public void onAudioSourceDataCallback(byte[] data, int length) {
        // Listeners take encoded audio only.
    }

    @Override
    public void onAudioEncodedCallback(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        for (EncodedDataCallback listener : apiList) {
            listener.onAudioEncodedCallback(buffer, info);
        }
    }

    private void releaseListener(EncodedDataCallback listener) {
        if (listener instanceof AioToMP4Encoder) {
            encoderFunction.setMuxerOperater(null);
            ((AioToMP4Encoder) listener).releaseResource();
        }
    }

    private void stopEncoder() {
        encoderFunction.setApiImpl(null);
        // Holds the encoder's lock, so the codec is not stopped in the middle of encodePCM.
        synchronized (encoderFunction) {
            encoderFunction.terminal();
        }
    }
}
