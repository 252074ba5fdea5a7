package com.example.a7invensun.aseeglasses.codec.impl;

/**
 * Takes raw PCM chunks from the recorder.
 */
public interface SourceDataCallback {
    void onAudioSourceDataCallback(byte[] data, int length);
}
