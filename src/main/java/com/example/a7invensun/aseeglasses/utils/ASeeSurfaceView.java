/*
 * Shows 8-bit raw frames as bitmaps on a translucent surface placed above its window. Each frame
 * passed to onImage is converted and drawn on one background thread, in arrival order. Frames are
 * accepted only after the surface has been created and until close, which also stops that thread.
 * While a preview size is held, measuring fits the view to that size's aspect ratio.
 */
package com.example.a7invensun.aseeglasses.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ASeeSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private final String TAG = "Asapp_ASeeSurView";

    /**
     * Canvas of the frame being drawn; only tasks on the single drawing thread write it.
     */
    Canvas mCanvas;
    private SurfaceHolder mHolder;
    private ExecutorService mExecutor;
    /**
     * Gate checked by onImage: surfaceCreated sets it and close clears it. While it is false,
     * frames are dropped rather than queued.
     */
    private boolean mIsDrawing;

    private Paint mPaint;

    private Size mPreviewSize;

    public ASeeSurfaceView(Context context) {
        this(context, null);
    }

    public ASeeSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ASeeSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Keeping the surface above the window with a translucent pixel format lets transparent
        // pixels show what lies beneath.
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        mHolder = getHolder();
        mHolder.addCallback(this);

        // One thread draws frames one at a time in submission order; its queue is unbounded, so
        // frames that arrive faster than they are drawn pile up.
        mExecutor = Executors.newSingleThreadExecutor();

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.RED);
        mPaint.setStrokeWidth(2);
        mPaint.setTextSize(25);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Frames are accepted only from here on, once a surface exists to lock.
        mIsDrawing = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    public void onImage(byte[] image, int width, int height) {

        if (mIsDrawing) {
            mExecutor.execute(new Runnable() {
                private Bitmap bitmap;

                @Override
                public void run() {
                        if (image != null) {
                            bitmap=RawToBitMap.convert8bit(image, width, height);
                            try {
                                synchronized (mHolder) {
                                    mCanvas = mHolder.lockCanvas();

                                    // The bitmap is drawn at its own pixel size from the top-left
                                    // corner, without scaling to the view.
                                    mCanvas.drawBitmap(bitmap, 0, 0, mPaint);
                                }
                            }catch (Exception e) {
                                // drawing failures are ignored, the canvas is still released below
                            } finally {
                                // The canvas is posted even when drawing threw, so a locked
                                // surface is released.
                                if (mCanvas != null) {
                                    mHolder.unlockCanvasAndPost(mCanvas);
                                }
                            }

                    }
                }
            });
        }
    }

    /**
     * Stops drawing: later frames are dropped and the drawing thread ends.
     */
    public void close() {
        // The flag is cleared before the executor shuts down, so later onImage calls stop
        // submitting to it; a shut-down executor would reject them. shutdownNow also discards
        // queued frames.
        mIsDrawing = false;
        mHolder.removeCallback(this);
        mExecutor.shutdownNow();
    }

    private class Size {

        public int width;
        public int height;

        public Size(int width, int height){
            this.width = width;
            this.height = height;
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Without a preview size the measurement from super stands.
        if (mPreviewSize == null) {
            return;
        }

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // A fixed width is kept. Otherwise the width is the height times the preview ratio, capped
        // by the available width under AT_MOST. Example: preview 640x480 and height 600 give 800.
        if (widthMode == MeasureSpec.EXACTLY) {
            //  width not change, do nothing
        }else if (widthMode == MeasureSpec.AT_MOST) {
            int scaleWidth = (int)((float)height * mPreviewSize.width / mPreviewSize.height);
            width = Math.min(scaleWidth, width);
        }else if (widthMode == MeasureSpec.UNSPECIFIED){
            width = (int)((float)height * mPreviewSize.width / mPreviewSize.height);
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            //  height not change, do nothing
        }else if (heightMode == MeasureSpec.AT_MOST) {
            // Height is derived the same way, as width divided by the preview ratio.
            int scaleHeight = (int)(width / ((float)mPreviewSize.width / mPreviewSize.height));
            height = Math.min(scaleHeight, height);
        }else if (heightMode == MeasureSpec.UNSPECIFIED){
            height = (int)(width / ((float)mPreviewSize.width / mPreviewSize.height));
        }

        // Whichever side is too long for the ratio is shrunk. Example: exact 1080x600 with preview
        // 640x480 gives 1.8 >= 1.33, so width becomes 600*640/480 = 800, giving 800x600.
        if ((float)width / (float)height >= (float)mPreviewSize.width / (float)mPreviewSize.height){
            width = (int)((float)height * mPreviewSize.width / mPreviewSize.height);
        }else{
            height = (int)(width / ((float)mPreviewSize.width / mPreviewSize.height));
        }

        Log.i(TAG, width+"/"+height);
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
