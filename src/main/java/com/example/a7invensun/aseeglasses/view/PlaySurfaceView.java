/*
 * Registers itself as its own holder's callback in the constructor and forwards created, changed
 * and destroyed straight to one OnSurfaceCreated listener, adding no logic of its own.
 */
package com.example.a7invensun.aseeglasses.view;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The scene camera's surface. It hands its surface's life cycle to the listener, which feeds the
 * renderer.
 */
public class PlaySurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    /** Set right after construction, before the view is added. */
    private OnSurfaceCreated listener;

    public PlaySurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setSurfaceListener(OnSurfaceCreated listener) {
        this.listener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // No null check: a surface created before setSurfaceListener would throw
        // NullPointerException here.
        listener.surfaceCreated(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        listener.surfaceChanged(holder, format, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        listener.surfaceDestroyed(holder);
    }

    /**
     * The listener's three methods mirror SurfaceHolder.Callback, so the holder's calls pass
     * through unchanged.
     */
    public interface OnSurfaceCreated {
        void surfaceCreated(SurfaceHolder holder);

        void surfaceChanged(SurfaceHolder holder, int format, int width, int height);

        void surfaceDestroyed(SurfaceHolder holder);
    }
}
