/*
 * Singleton that ties the audio recorder to the AAC encoding of AudioComponent and forwards raw
 * and encoded audio to an AioProxyAPIImpl. A state field requires prepare, startRecording,
 * stopRecording and releaseMedia in that order, and throws IllegalStateException on a call out of
 * order. Recorded PCM arrives through onAudioSourceDataCallback, is queued for encoding and passed
 * on raw. Encoded buffers come back through onAudioEncodedCallback.
 */
package com.example.a7invensun.aseeglasses.codec.base;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.example.a7invensun.aseeglasses.codec.audio.AudioComponent;
import com.example.a7invensun.aseeglasses.codec.audio.AudioRecordController;
import com.example.a7invensun.aseeglasses.codec.impl.AioProxyAPIImpl;
import com.example.a7invensun.aseeglasses.codec.impl.EncodedDataCallback;
import com.example.a7invensun.aseeglasses.codec.impl.MediaImpl;
import com.example.a7invensun.aseeglasses.codec.impl.SourceDataCallback;

import java.nio.ByteBuffer;

/**
 * 音频编码
 * ClassName:AioEncoderBase
 */
public class AioEncoderBase extends AudioComponent implements MediaImpl, EncodedDataCallback, SourceDataCallback
{
	private final String TAG = "Asapp_AioEncoder";
	private AioProxyAPIImpl apiImpl;
	private AudioRecordController audioRecord;
	private static AioEncoderBase INSTANCE = new AioEncoderBase();
	private final int STATE_INITIALIZATION = 11, STATE_START = 12, STATE_STOP = 13, STATE_RELEASED = 14;
	/**
	 * Starts as released, so the first call must be prepare.
	 */
	private int currentState = STATE_RELEASED;

	private AioEncoderBase()
	{
		audioRecord = AudioRecordController.getInstance();
	}

	public static AioEncoderBase getInstance()
	{
		return INSTANCE;
	}

	@Override
	public void prepare()
	{
		if (currentState != STATE_RELEASED)
			throwError();

		audioRecord.init();
		audioRecord.setCallback(this);
		// Creates and configures a new encoder from the recorder's settings; this is required on
		// every cycle because stop releases the encoder.
		config(audioRecord.getAudioConfig());
		setEncodedDataCallback(this);
		currentState = STATE_INITIALIZATION;
		Log.e(TAG, "audio prepare");
	}

	@Override
	public void startRecording()
	{
		if (currentState != STATE_INITIALIZATION)
			throwError();

		audioRecord.start();
		// The recorder starts before the encode thread; chunks arriving in between wait in the
		// queue.
		start();
		currentState = STATE_START;
		Log.e(TAG, "audio startRecoding");
	}

	@Override
	public void stopRecording()
	{
		if (currentState != STATE_START)
			throwError();

		audioRecord.stop();
		// Releases the encoder, so getFormat throws until the next prepare.
		stop();
		currentState = STATE_STOP;
		Log.e(TAG, "audio stopRecording");
	}

	@Override
	public void releaseMedia()
	{
		if (currentState != STATE_STOP)
			throwError();

		audioRecord.release();
		currentState = STATE_RELEASED;
		setEncodedDataCallback(null);
		Log.e(TAG, "audio releaseMedia");
	}

	@Override
	public void onAudioSourceDataCallback(byte[] data, int length)
	{
		// Queues first, so putData can block this callback when 10 chunks are pending.
		putData(data);
		if (null != apiImpl)
			apiImpl.onAudioSourceDataCallback(data, length);
	}

	@Override
	public synchronized void onAudioEncodedCallback(ByteBuffer buffer, MediaCodec.BufferInfo info)
	{
		if (null != apiImpl)
			apiImpl.onAudioEncodedCallback(buffer, info);
	}

	public MediaFormat getFormat()
	{
		// The encoder is null between stopRecording and the next prepare.
		if (null == mAudioEncoder)
			throw new NullPointerException("audioencoder getOutputFormat in a null reference");

		return mAudioEncoder.getOutputFormat();
	}

	private void throwError()
	{
		throw new IllegalStateException("audio operater state error");
	}

	public void setApiImpl(AioProxyAPIImpl impl)
	{
		apiImpl = impl;
	}

	public void terminal()
	{
		// Works only from the started state; otherwise stopRecording throws before anything is
		// released.
		stopRecording();
		releaseMedia();
	}

	public boolean isRelease()
	{
		// True before the first prepare and after each releaseMedia.
		return currentState == STATE_RELEASED;
	}
}
