package com.selreno.sdk;

/**
 * Stand-in for the tracker SDK's image callback. Types: 10 scene preview, 12 scene YUV for
 * recording, 1 left eye, 2 right eye.
 */
public interface ImageCallback {
    void onImage(int type, byte[] image, int width, int height, long timeStamp);
}
