/*
 * Draws a rounded bar with centred text and a circular thumb whose diameter equals the view's
 * height, and moves the thumb with the finger during a drag. Touch handling keeps thumbX and
 * dragging between events; onDraw only reads thumbX, and every release or cancel resets both and
 * reports the result to the listener.
 */
package com.example.a7invensun.aseeglasses.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.example.a7invensun.aseeglasses.R;
import com.example.a7invensun.aseeglasses.callback.OnUnlockListener;

/**
 * Slide-to-unlock bar: a round thumb dragged along the bar. Released at the end it reports
 * setUnlock(true), otherwise setUnlock(false); either way it goes back to the start.
 */
public class MySockView extends View {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private OnUnlockListener listener;
    /** Left edge of the thumb, 0 to getWidth() - getHeight(). */
    private float thumbX;
    /**
     * Set on ACTION_DOWN and cleared on release; moves are ignored while it is false.
     */
    private boolean dragging;

    public MySockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(Color.LTGRAY);
        thumbPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        text = context.getString(R.string.slide_to_unlock);
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        canvas.drawRoundRect(0, 0, getWidth(), h, h / 2, h / 2, barPaint);
        textPaint.setTextSize(h / 3);
        canvas.drawText(text, getWidth() / 2f, h * 0.6f, textPaint);
        // The circle's centre is half a height right of thumbX, so at thumbX 0 it touches the
        // bar's left end.
        canvas.drawCircle(thumbX + h / 2, h / 2, h / 2, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Rightmost thumbX: width 600 and height 100 give 500.
        float end = getWidth() - getHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the thumb starts a slide.
                dragging = event.getX() <= thumbX + getHeight();
                // Returning false for a touch off the thumb means this view gets no more events of
                // that gesture.
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Centres the thumb on the finger, clamped: with end 500, a finger at x 560
                    // gives 510, held to 500.
                    thumbX = Math.max(0, Math.min(end, event.getX() - getHeight() / 2f));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Unlocking needs a drag that ended with ACTION_UP and the thumb clamped at end; a
                // cancel always reports false.
                boolean unlocked = dragging && event.getAction() == MotionEvent.ACTION_UP && thumbX >= end;
                dragging = false;
                thumbX = 0;
                invalidate();
                if (listener != null) {
                    listener.setUnlock(unlocked);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
