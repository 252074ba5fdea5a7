/*
 * Encodes PCM chunks into AAC with a MediaCodec on its own thread. config sizes the chunk queue,
 * derives the duration of one chunk and configures the encoder, and it must run before start.
 * start launches a thread that calls encodePCM while chunks queued by putData are waiting.
 * encodePCM feeds one chunk with a timestamp computed from a start time and a chunk count. It then
 * drains encoded output to the EncodedDataCallback and reports the output format to the
 * MuxerOperater. stop and encodePCM share the object lock, and stop releases the encoder.
 */
package com.example.a7invensun.aseeglasses.codec.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.example.a7invensun.aseeglasses.codec.impl.EncodedDataCallback;
import com.example.a7invensun.aseeglasses.codec.impl.MuxerOperater;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * audio逻辑控制类
 * ClassName:AudioComponent
 *
 */
public class AudioComponent
{
	/**
	 * The first output dequeue in encodePCM waits up to this long; later dequeues in the drain
	 * loop do not wait.
	 */
	protected static final int TIMEOUT_USEC = 10000; // 10[msec]
	private final String TAG = "AudioComponent";
	private int mAudioSampleRate;// 采样率
	private int mAudioChannelCount;// 通道数量
	private int mAudioBufferSize;// 缓冲区大小
	public MediaCodec mAudioEncoder;
	/**
	 * Volatile so the encode thread sees stop clearing it.
	 */
	private volatile boolean isEncoding = false;
	private Thread mEncodeThread;// 编码线程
	private MediaCodec.BufferInfo mAudioEncodeBufferInfo;
	private ArrayBlockingQueue<byte[]> queue;
	private EncodedDataCallback mEncodedDataCallback;
	private boolean isFormatCallback = false;
	private final int BIT_RATE = 30000;
	private MuxerOperater muxerOperater;
	private long firstPresentationTimeUs = 0;
	private double buffer_duration_us;
	private long pts;
	int mCount = 0;
	private ByteBuffer[] encodeInputBuffers;
	private ByteBuffer[] encodeOutputBuffers;
	private MediaFormat outputFormat;

	public void config(AudioConfig audioConfig)
	{
		// Holds at most 10 chunks; putData blocks when full, so a slow encoder holds back the
		// producer.
		queue = new ArrayBlockingQueue<>(10);
		mAudioChannelCount = audioConfig.getChannelCount();
		mAudioSampleRate = audioConfig.getSampleRate();
		mAudioBufferSize = audioConfig.getBufferSize();
		// Assumes two bytes per sample. For example 4096 bytes, 2 channels and 44100 Hz give
		// 4096/2/2/44100*1e6 ≈ 23220 us per chunk.
		buffer_duration_us = (double) mAudioBufferSize / mAudioChannelCount / 2 / mAudioSampleRate * 1000000;// 缓冲区时间长度（us）
		initAudioEncoder();
	}

	public int getAudioSampleRate()
	{
		return mAudioSampleRate;
	}

	public int getAudioChannelCount()
	{
		return mAudioChannelCount;
	}

	public void setEncodedDataCallback(EncodedDataCallback mEncodedDataCallback)
	{
		this.mEncodedDataCallback = mEncodedDataCallback;
	}

	// 初始化音频编码器
	private void initAudioEncoder()
	{
		try
		{
			mAudioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		// 实例化音频格式对象
		MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
				mAudioSampleRate, mAudioChannelCount);

		// 设置字节缓存
		audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mAudioBufferSize);
		// 设置比特率
		audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
		// 配置
		mAudioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

		// Reset so the output format is reported to the muxer again for this encoder.
		isFormatCallback = false;
	}

	// 开始编码
	public void start()
	{
		// Zero means the next encodePCM takes the current clock as the start time.
		firstPresentationTimeUs = 0;
		isRelease = false;
		this.isEncoding = true;
		if (null != mAudioEncoder)
		{
			mAudioEncoder.start();
			// 缓存队列
			encodeInputBuffers = mAudioEncoder.getInputBuffers();
			encodeOutputBuffers = mAudioEncoder.getOutputBuffers();
			// 编码信息
			mAudioEncodeBufferInfo = new MediaCodec.BufferInfo();
			// 编码线程
			mEncodeThread = new Thread(new EncodeRunnable());
			mEncodeThread.start();
		}
	}

	// Takes the lock of encodePCM, so the encoder is not stopped or released in the middle of it.
	public synchronized void stop()
	{
		isEncoding = false;
		mAudioEncoder.stop();
		// The encode thread leaves its loop without reaching the release in encodePCM.
		release();
	}

	private synchronized void encodePCM()
	{
		// A chunk stays queued until the encoder has an input buffer for it.
		final byte[] input = queue.peek();
		// After release the encoder is null, so this return keeps encodePCM from dereferencing it.
		if (input == null || isRelease)
		{
			return;
		}

		// 获得音频输入队列的索引
		int inputBufferIndex = mAudioEncoder.dequeueInputBuffer(0);

		//1. 第一步准备PTS
		if (firstPresentationTimeUs == 0)
		{
			firstPresentationTimeUs = getPTSUs();
		}

		if (inputBufferIndex >= 0)
		{
			// Removes the head of the queue, which is the chunk peeked above, since encodePCM is
			// the only caller and is synchronized.
			getPCMData();
			ByteBuffer inputBuffer = encodeInputBuffers[inputBufferIndex];
			inputBuffer.clear();
			inputBuffer.limit(input.length);
			inputBuffer.put(input);

			// With start T, 23220 us per chunk and mCount 10, pts is T + 232200.
			pts = (long) (firstPresentationTimeUs + mCount * buffer_duration_us);
			// If the clock is 400000 us past pts, the start moves forward by 400000, so pts lands
			// on the current time and later chunks follow from there.
			if ((getPTSUs() - pts) > 300000)
			{// 落后超过300毫秒时修正起始时间
				firstPresentationTimeUs = firstPresentationTimeUs + (getPTSUs() - pts);
				pts = (long) (firstPresentationTimeUs + mCount * buffer_duration_us);
			}
			mCount++;
			mAudioEncoder.queueInputBuffer(inputBufferIndex, 0, input.length, pts, 0);
		}

		int outputBufferIdx = mAudioEncoder.dequeueOutputBuffer(mAudioEncodeBufferInfo, TIMEOUT_USEC);
		switch (outputBufferIdx)
		{
			case MediaCodec.INFO_TRY_AGAIN_LATER:
				break;
			// The muxer needs the track format before it can start. The format is also kept so an
			// operater set later can still receive it.
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				outputFormat = mAudioEncoder.getOutputFormat();
				if (null != muxerOperater)
				{
					muxerOperater.formatPrepare(outputFormat);
					isFormatCallback = true;
				}
				break;
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				Log.v(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
				encodeOutputBuffers = mAudioEncoder.getOutputBuffers();
				break;
		}

		// This covers a muxerOperater set after the format change, since setMuxerOperater clears
		// isFormatCallback.
		if (!isFormatCallback && null != muxerOperater && null != outputFormat)
		{
			muxerOperater.formatPrepare(outputFormat);
			isFormatCallback = true;
		}

		// Drains every ready output buffer; the zero-timeout dequeue ends the loop at the first
		// non-ready index.
		while (outputBufferIdx >= 0)
		{
			if (null == mAudioEncoder)
				break;
			// 获得缓存区, 这里面存放编码好的aac数据
			ByteBuffer outputBuffer = encodeOutputBuffers[outputBufferIdx];
			// Buffers with size 0 are released without being forwarded.
			if (null != mEncodedDataCallback && mAudioEncodeBufferInfo.size > 0)
				mEncodedDataCallback.onAudioEncodedCallback(outputBuffer, mAudioEncodeBufferInfo);
			// 通知该尺寸数据已处理完成
			mAudioEncoder.releaseOutputBuffer(outputBufferIdx, false);

			outputBufferIdx = mAudioEncoder.dequeueOutputBuffer(mAudioEncodeBufferInfo, 0);
		}

		// stop() clears isEncoding and releases the encoder under this lock, so after it this method
		// returns at the top and does not get here.
		if (!isEncoding && queue.size() == 0)
		{
			release();
			Log.e("Asapp_AioEncoder", "内部release编码器");
		}
	}


	// 音频编码的线程
	private class EncodeRunnable implements Runnable
	{

		@Override
		public void run()
		{
			mCount = 0;
			// Polls the queue size in a tight loop with no wait, until stop clears isEncoding.
			while (isEncoding)
			{
				if (queue.size() > 0)
					encodePCM();
			}
		}
	}

	/**
	 * Blocks while 10 chunks are queued; if interrupted, the chunk is dropped.
	 */
	public void putData(byte[] b)
	{
		try
		{
			queue.put(b);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	private byte[] getPCMData()
	{
		try
		{
			// Returns null on an empty queue instead of blocking in take.
			if (queue.size() == 0)
				return null;

			return queue.take();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	private boolean isRelease;

	public void release()
	{
		mAudioEncoder.release();
		mAudioEncoder = null;
		// Makes encodePCM return early; start clears it again.
		isRelease = true;
	}

	public void setMuxerOperater(MuxerOperater operater)
	{
		// Cleared so the new operater gets the format, either at the next format change or from
		// the stored outputFormat.
		isFormatCallback = false;
		muxerOperater = operater;
	}

	protected long getPTSUs()
	{
		// Monotonic clock in microseconds, the same unit as the pts values.
		return System.nanoTime() / 1000L;
	}

}
