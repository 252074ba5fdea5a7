/*
 * Collects the output of two encoders into one MPEG-4 file through a MediaMuxer. Each encoder
 * calls addTrack, which counts it. start only starts the muxer once two tracks are counted, and
 * writeSampleData drops samples until then. Each encoder later calls stop. The call that brings
 * the count back to zero on a started muxer stops and releases it, then hands the file path to the
 * release callback. The counting and muxer methods are synchronized on the wrapper.
 */
package com.example.a7invensun.aseeglasses.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 多个编码输出汇聚
 * ClassName:MediaMuxerWrapper
 *
 */
public class MediaMuxerWrapper
{
	private static final String TAG = "MediaMuxerWrapper";
	private static final boolean DEBUG = true;

	private String mOutputPath;
	private final MediaMuxer mMediaMuxer;
	private final int mEncoderCount;
	private int mStartedCount;
	private boolean mIsStarted;

	public MediaMuxerWrapper(File outputFile) throws IOException
	{
		// Fixed at two, so start succeeds only after exactly two addTrack calls.
		mEncoderCount = 2;
		mOutputPath = outputFile.getAbsolutePath();
		mMediaMuxer = new MediaMuxer(mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		mStartedCount = 0;
		mIsStarted = false;
	}

	public String getOutputPath()
	{
		return mOutputPath;
	}

	public synchronized boolean isStarted()
	{
		return mIsStarted;
	}


	/**
	 * 初始化音视频混合器
	 */
	public synchronized boolean start()
	{
		if (DEBUG) Log.v(TAG, "start:  ,mStartedCount:" + mStartedCount + " ,mEncoderCount:" + mEncoderCount);
		// With one track added (mStartedCount 1 of 2) the muxer stays unstarted and false is
		// returned, so the caller must call again after the second addTrack.
		if (mStartedCount == mEncoderCount)
		{
			mMediaMuxer.start();
			mIsStarted = true;
			// Wakes any thread waiting on this wrapper's monitor for the muxer to start.
			notifyAll();
			if (DEBUG) Log.v(TAG, "MediaMuxer started:");
		} else
		{
			Log.v(TAG, "start MediaMuxer befor start all MediaCodec. mEncoderCount:" + mEncoderCount + " ,mStartedCount:" + mStartedCount);
		}
		return mIsStarted;
	}

	public synchronized void stop()
	{
		// Each encoder's stop undoes its addTrack; with two tracks the second stop takes the count
		// from 1 to 0.
		mStartedCount--;
		if (DEBUG) Log.v(TAG, "stop:mStartedCount=" + mStartedCount);

		// MediaMuxer.stop requires a started muxer, so a muxer that never started is left
		// untouched here.
		if ((mStartedCount == 0) && mIsStarted)
		{
			mIsStarted = false;
			mMediaMuxer.stop();
			if (DEBUG) Log.v(TAG, "stop:");
			// mMediaMuxer is final and now released, so another recording needs a new wrapper.
			mMediaMuxer.release();
			if (DEBUG) Log.v(TAG, "release:");
			if (DEBUG) Log.v(TAG, "MediaMuxer stopped:");
			if (null != releaseCallBack)
				releaseCallBack.onRelease(mOutputPath);
		}
	}

	public synchronized int addTrack(final MediaFormat format)
	{

		// Counts this encoder toward mEncoderCount; the returned index is the trackIndex
		// writeSampleData expects.
		mStartedCount++;
		if ((mIsStarted))
		{
			throw new IllegalStateException("muxer already started");
		}

		final int trackIx = mMediaMuxer.addTrack(format);
		if (DEBUG)
			Log.i(TAG, "addTrack:trackNum=" + mEncoderCount + ",trackIx=" + trackIx + ",format=" + format);
		return trackIx;
	}

	public synchronized void writeSampleData(final int trackIndex, final ByteBuffer byteBuf, final MediaCodec.BufferInfo bufferInfo)
	{
		// Samples arriving before start, for example while only one track is added, are discarded,
		// not buffered.
		if (mIsStarted)
			mMediaMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
	}

	private ReleaseCallBack releaseCallBack;
	public interface ReleaseCallBack
	{
		void onRelease(String recordFile);
	}

	public void setReleaseCallBack(ReleaseCallBack callBack)
	{
		releaseCallBack = callBack;
	}
}
