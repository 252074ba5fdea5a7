package com.example.a7invensun.aseeglasses.codec.impl;

/**
 * Life cycle of an encoder: prepare, startRecording, stopRecording, releaseMedia.
 */
public interface MediaImpl {
    void prepare();

    void startRecording();

    void stopRecording();

    void releaseMedia();
}
