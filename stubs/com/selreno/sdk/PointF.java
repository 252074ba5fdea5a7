package com.selreno.sdk;

/**
 * Stand-in for the tracker SDK's 2D point, shaped like android.graphics.PointF.
 */
public class PointF {
    public float x;
    public float y;

    public PointF() {
    }

    public PointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
