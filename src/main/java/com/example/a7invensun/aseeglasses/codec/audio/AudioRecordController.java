package com.example.a7invensun.aseeglasses.codec.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.example.a7invensun.aseeglasses.codec.impl.SourceDataCallback;

import java.util.Arrays;

/**
 * Records the microphone as 16-bit mono PCM at 44100 Hz and hands each chunk, on its own thread,
 * to the callback.
 */
public class AudioRecordController {

    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_COUNT = 1;
    /**
     * Bytes per chunk: 1024 mono 16-bit samples, one AAC frame, about 23 ms.
     */
    private static final int CHUNK_SIZE = 2048;
    private static final AudioRecordController INSTANCE = new AudioRecordController();

    private AudioRecord audioRecord;
    private AudioConfig audioConfig;
    private SourceDataCallback callback;
    private Thread readThread;
    private volatile boolean isReading;

    private AudioRecordController() {
    }

    public static AudioRecordController getInstance() {
        return INSTANCE;
    }

    public void init() {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minSize, 2 * CHUNK_SIZE));
        audioConfig = new AudioConfig(SAMPLE_RATE, CHANNEL_COUNT, CHUNK_SIZE);
    }

    public void setCallback(SourceDataCallback callback) {
        this.callback = callback;
    }

    public AudioConfig getAudioConfig() {
        return audioConfig;
    }

    public void start() {
        audioRecord.startRecording();
        isReading = true;
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isReading) {
                    // A new array per chunk, because the encoder queues the arrays it is given.
                    byte[] chunk = new byte[CHUNK_SIZE];
                    int read = audioRecord.read(chunk, 0, CHUNK_SIZE);
                    if (read > 0 && callback != null) {
                        // The encoder takes the whole array, so a short read is cut to size.
                        callback.onAudioSourceDataCallback(
                                read == CHUNK_SIZE ? chunk : Arrays.copyOf(chunk, read), read);
                    }
                }
            }
        }, "AudioRecord");
        readThread.start();
    }

    public void stop() {
        isReading = false;
        // The interrupt frees the thread if it waits on the encoder's full queue.
        readThread.interrupt();
        try {
            readThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
    }

    public void release() {
        audioRecord.release();
        audioRecord = null;
    }
}
