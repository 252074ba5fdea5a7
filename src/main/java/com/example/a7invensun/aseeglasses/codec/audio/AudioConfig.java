package com.example.a7invensun.aseeglasses.codec.audio;

/**
 * The recorder's PCM settings: 16-bit samples, and the byte size of each chunk it hands on.
 */
public class AudioConfig {

    private final int sampleRate;
    private final int channelCount;
    private final int bufferSize;

    public AudioConfig(int sampleRate, int channelCount, int bufferSize) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.bufferSize = bufferSize;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getBufferSize() {
        return bufferSize;
    }
}
