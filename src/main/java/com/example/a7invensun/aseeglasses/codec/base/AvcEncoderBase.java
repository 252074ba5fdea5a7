/*
 * Runs one hardware H.264 encoder as a process-wide singleton. Raw frames are pushed with their
 * timestamps into a five-slot queue, and a background thread feeds them to MediaCodec. Each
 * encoded buffer goes to the registered AvcProxyApiImpl, and the output format goes once to the
 * MuxerOperater. Calls must follow the order setParams, prepare, startRecording, stopRecording,
 * releaseMedia; any other order throws IllegalStateException. A one-byte frame queued by encode()
 * ends the stream: the thread drains the remaining output, releases the codec itself and returns
 * the state to RELEASED.
 */
package com.example.a7invensun.aseeglasses.codec.base;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import com.example.a7invensun.aseeglasses.codec.impl.AvcProxyApiImpl;
import com.example.a7invensun.aseeglasses.codec.impl.MediaImpl;
import com.example.a7invensun.aseeglasses.codec.impl.MuxerOperater;

import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * H.264 (AVC) encoding settings
 */
public class AvcEncoderBase implements MediaImpl {
    private static final String TAG = "Asapp_AvcEncoder";
    /**
     * Created eagerly, so every caller shares this one encoder with its queues and state.
     */
    private static AvcEncoderBase INSTANCE = new AvcEncoderBase();

    /**
     * Microseconds, as MediaCodec dequeue timeouts expect, so 10000 is 10 ms.
     */
    private int TIMEOUT_USEC = 10000;
    /**
     * Capacity of both queues; putYuvFrameToEncoder drops the oldest frame so that at most this
     * many wait.
     */
    private int mYuvQueueSize = 5;

    // encoder
    private MediaCodec mMediaCodec;

    public int width;
    public int height;
    private int frameRate;

    //是否是录制  整个推流过程
    public volatile boolean isRunning;
    /**
     * Frames and timestamps are added and polled in pairs, so entry n of this queue belongs to
     * entry n of mTimeStampQueue.
     */
    private ArrayBlockingQueue<byte[]> mYuvQueue;
    private ArrayBlockingQueue<Long> mTimeStampQueue;
    /**
     * Set once the output format has reached muxerOperater, so formatPrepare runs at most once per
     * session or per newly set muxer.
     */
    private boolean isFormatCallback;

    private Disposable encodeDisposable;
    private Thread encoderThread;
    private AvcProxyApiImpl avcApiImpl;
    private MuxerOperater muxerOperater;

    /**
     * Distinct state markers; currentState starts at RELEASED, which is the only state prepare()
     * accepts.
     */
    private  final int STATE_INITIALIZATION = 0x0b;
    private  final int STATE_START = 0x0c;
    private  final int STATE_STOP = 0x0d;
    private  final int STATE_RELEASED = 0x0e;

    private int currentState = STATE_RELEASED;

    private AvcEncoderBase() {
        mYuvQueue = new ArrayBlockingQueue<byte[]>(mYuvQueueSize);
        mTimeStampQueue = new ArrayBlockingQueue<Long>(mYuvQueueSize);
        isFormatCallback = false;
        isRunning = false;
    }

    public static AvcEncoderBase getInstance() {
        return INSTANCE;
    }

    /**
     * 设置录制参数
     *
     * @param width
     * @param height
     */
    public void setParams(int width, int height, int frameRate) {
        this.frameRate = frameRate;
        this.width = width;
        this.height = height;
    }

    @Override
    public void prepare() {
        if (currentState != STATE_RELEASED) {
            throwError();
        }

        // init() creates, configures and starts the codec, so it is already running before the
        // encoder thread exists.
        init();
        currentState = STATE_INITIALIZATION;
        isFormatCallback = false;
        Log.e(TAG, "video prepare");
    }

    @Override
    public void startRecording() {
        if (currentState != STATE_INITIALIZATION) {
            throwError();
        }

        startEncoderThread();
        currentState = STATE_START;
        Log.e(TAG, "video startRecording");
    }

    @Override
    public synchronized void stopRecording() {
        if (currentState != STATE_START) {
            throwError();
        }

        // Only clears the flag; the encoder thread leaves its loop at its next check and runs
        // terminal(), which releases the codec.
        isRunning = false;
        currentState = STATE_STOP;
        Log.e(TAG, "video stopRecording");
    }


    /**
     * 释放编码器的方法，销毁编码器并清空编码队列
     */
    @Override
    public void releaseMedia() {
        if (currentState != STATE_STOP) {
            throwError();
        }

        try {
            isRunning = false;
            // Called from outside, this first waits for the encoder thread to leave the codec; that
            // thread has then released it already.
            if (Thread.currentThread() != encoderThread) {
                encoderThread.join();
            }
            // When reached from terminal() on the encoder thread, this stops the codec; from
            // outside, the joined thread has already nulled mMediaCodec, so the null check makes
            // this do nothing.
            stopEncoder();
            // Drops leftover frames, including an unconsumed end-of-stream marker, so the next
            // session starts empty.
            mYuvQueue.clear();
            mTimeStampQueue.clear();
            currentState = STATE_RELEASED;
            Log.e(TAG, "video releaseMedia");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean isRelease() {
        return currentState == STATE_RELEASED;
    }

    private void init() {
        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo = null;
        // The loop condition ends the scan at the first codec that is an encoder and lists
        // video/avc.
        for (int i = 0; i < numCodecs && codecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            boolean isFound = false;
            for (String type : info.getSupportedTypes()) {
                if (type.equals("video/avc")) {
                    isFound = true;
                    Log.e(TAG, "找到 avc 编码器");
                    break;
                }
            }
            if (!isFound) {
                continue;
            }
            codecInfo = info;
        }

        // Capabilities are used only to log supported color formats; the codec created below is
        // chosen by MIME type, not taken from codecInfo.
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType("video/avc");

        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            Log.e(TAG, "支持的数据格式 " + Integer.toHexString(capabilities.colorFormats[i]));
        }

        MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", width, height);

        // With flexible YUV 4:2:0 the codec picks the layout; queued arrays are copied into input
        // buffers unchanged, with no conversion here.
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);

        // Integer division comes first: at 30 fps and 1280x720 the rate is 6 * 921600 = 5529600
        // bits per second, and 34 fps gives the same factor 6.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, (frameRate / 5) * width * height);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // Requests a key frame every second.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mediaFormat.setInteger(MediaFormat.KEY_INTRA_REFRESH_PERIOD, 30);
        mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        mediaFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
        mediaFormat.setInteger(MediaFormat.KEY_LEVEL, 4096);

        try {
            mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Configured with no surface and no crypto, so input arrives only through input buffers.
        mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
    }

    /**
     * 销毁编码器
     */
    private void stopEncoder() {
        // The null check lets this run more than once per session.
        if (mMediaCodec != null) {
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }
    }


    public void putYuvFrameToEncoder(byte[] data, long timeStamp) {
        // When the queue is full, the oldest frame and timestamp are dropped together to keep the
        // pairs aligned; with 5 queued, a sixth add removes the first.
        if (mYuvQueue.size() >= mYuvQueueSize) {
            mYuvQueue.poll();
            mTimeStampQueue.poll();
            Log.e(TAG, "uvc_mjpeg2rgb, mYuvQueue poll one");
        }
        mTimeStampQueue.add(timeStamp);
        mYuvQueue.add(data);
    }

    /**
     * The buffer and length arguments are ignored; only a one-byte end-of-stream marker is queued,
     * in the place of the oldest frame when the queue is full. Nothing is queued once the encoder is
     * no longer running.
     */
    public void encode(ByteBuffer yuvBuffer, int length, long timeStamp) {
        if (!isRunning) {
            return;
        }
        // 长度为1的帧作为end-of-stream标志
        putYuvFrameToEncoder(new byte[1], timeStamp);
    }

    private void startEncoderThread() {
        isRunning = true;

        encoderThread = new Thread(new Runnable() {
            private MediaFormat outputFormat;

            @Override
            public void run() {
                try {
                    // Delays the first poll by 200 ms; frames arriving meanwhile are held, up to
                    // five.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }



                while (isRunning) {
                    // Polls without blocking, so with both queues empty the loop spins.
                    if (mYuvQueue.size() > 0 && mTimeStampQueue.size() > 0) {
                        byte[] input     = mYuvQueue.poll();
                        long   timestamp = mTimeStampQueue.poll();
                        if (input != null) {
                            //从input缓冲区获取空闲的inputBuffer
                            int             inputIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
                            // A frame already polled is dropped if no input buffer frees up within
                            // TIMEOUT_USEC (10 ms); the end-of-stream marker is queued again instead.
                            if (inputIndex < 0 && input.length == 1) {
                                putYuvFrameToEncoder(input, timestamp);
                            }
                            if (inputIndex >= 0) {
                                // The codec's presentation time is the current clock in
                                // microseconds, not the queued timestamp; the queued value only
                                // travels to the consumer with each output buffer.
                                long       pts         = getPTSUs();
                                ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(inputIndex);
                                inputBuffer.clear();

                                if (input.length == 1) {
                                    mMediaCodec.queueInputBuffer(inputIndex, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

                                    // Ends the outer loop after this pass; the drain below still
                                    // runs with the full timeout, since input.length is 1.
                                    isRunning = false;
                                } else {
                                    inputBuffer.put(input);
                                    mMediaCodec.queueInputBuffer(inputIndex, 0, input.length, pts, 0);
                                }
                            }

                            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                            int                   outputIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);

                            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                outputFormat = mMediaCodec.getOutputFormat();//此处应该获取到PPS SPS
                                if (muxerOperater != null) {

                                    muxerOperater.formatPrepare(outputFormat);
                                    isFormatCallback = true;
                                }
                            }

                            // Covers a muxer set after the format change was seen: the saved
                            // outputFormat is passed on the next pass.
                            if (!isFormatCallback && muxerOperater != null && outputFormat != null) {
                                muxerOperater.formatPrepare(outputFormat);
                                isFormatCallback = true;
                            }

                            // Drains every buffer that is ready. Later dequeues use timeout 0, so
                            // the loop never waits, except after the marker.
                            while (outputIndex >= 0) {
                                if (bufferInfo.size != 0) {
                                    ByteBuffer outputBuffer = mMediaCodec.getOutputBuffer(outputIndex);
                                    if (avcApiImpl != null) {
                                        // Every buffer drained in this pass carries the timestamp
                                        // of the frame just polled, even if the codec produced it
                                        // from earlier input.
                                        avcApiImpl.dequeueH264Data(outputBuffer, bufferInfo, timestamp);
                                    }
                                }
                                // Released without rendering, as no surface is configured; output
                                // buffers must be returned or the codec runs out of them.
                                mMediaCodec.releaseOutputBuffer(outputIndex, false);

                                // Once the marker has been queued, draining waits up to TIMEOUT_USEC
                                // for each buffer and ends with the codec's end-of-stream buffer.
                                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    isRunning = false;
                                    break;
                                }
                                outputIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, input.length == 1 ? TIMEOUT_USEC : 0);
                            }
                        }
                    }
                }

                //这里end-of-stream时
                terminal();
            }
        });
        // The thread is started after isRunning is set above, so its loop sees true on entry.
        encoderThread.start();
    }

    /**
     * Runs on the encoder thread after its loop ends. It moves START (or STOP, after an outside
     * stopRecording) -> STOP -> RELEASED so that prepare() can be called again.
     */
    private synchronized void terminal() {
        Log.e(TAG, "video 内部release编码器具");
        // After an outside stopRecording the state is already STOP, and calling it again would
        // throw.
        if (currentState == STATE_START) {
            stopRecording();
        }
        // Runs on the encoder thread, so releaseMedia skips the join and stops the codec itself.
        releaseMedia();
        if (encodeDisposable != null) {
            encodeDisposable.dispose();
        }
    }

    public MediaFormat getFormat() {
        if (mMediaCodec == null) {
            // Throws when no codec exists, that is, before prepare or after release.
            throw new NullPointerException("videoEncoder getOutputFormat in a null reference");
        }
        return mMediaCodec.getOutputFormat();
    }

    public void setAvcApiImpl(AvcProxyApiImpl avcApiImpl) {
        this.avcApiImpl = avcApiImpl;
    }

    public void setMuxerOperater(MuxerOperater muxerOperater) {
        // Setting a new muxer, or null, resets the flag so the next muxer receives the format
        // once.
        isFormatCallback = false;
        this.muxerOperater = muxerOperater;
    }

    protected long getPTSUs() {
        // Microseconds from System.nanoTime, a monotonic clock, so values compare only within one
        // run.
        return System.nanoTime() / 1000L;
    }

    private void throwError() {
        throw new IllegalStateException("video operater state error");
    }


    public void flush(){
        if(mMediaCodec != null){
            // MediaCodec.flush discards pending input and output buffers without releasing the
            // codec.
            mMediaCodec.flush();
        }
    }
}
