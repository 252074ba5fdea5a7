/*
 * Keeps the latest gaze point in two volatile fields that any thread may set, asks the UI thread
 * to redraw, and there scales the point by the view's size to place a fixed-size green dot.
 */
package com.example.a7invensun.aseeglasses.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.selreno.sdk.PointF;

/**
 * Draws the gaze dot over the scene view. The point is normalised (0..1 of the view's width and
 * height); a point outside that range draws nothing.
 */
public class GazeDisplayView extends View {

    private static final float RADIUS_DP = 10;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    /**
     * -1 keeps the dot hidden until the first point arrives.
     */
    private volatile float gazeX = -1;
    private volatile float gazeY = -1;

    public GazeDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        // 10 dp in pixels: with density 2 the radius is 20 px.
        radius = RADIUS_DP * getResources().getDisplayMetrics().density;
    }

    /**
     * Moves the dot. Callable from any thread.
     */
    public void setGazeLocal(PointF point) {
        gazeX = point.x;
        gazeY = point.y;
        postInvalidate();
    }

    public void setPaintColor(int color) {
        paint.setColor(color);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each field is read once, so the range test and the drawing use the same values.
        float x = gazeX;
        float y = gazeY;
        if (x < 0 || x > 1 || y < 0 || y > 1) {
            return;
        }
        canvas.drawCircle(x * getWidth(), y * getHeight(), radius, paint);
    }
}
