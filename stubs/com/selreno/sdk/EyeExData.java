/*
 * Plain holder of one eye's blink, openness and eyelid values, each returned unchanged by its
 * getter.
 */
package com.selreno.sdk;

/**
 * Stand-in for the tracker SDK's extra per-eye data (blink, openness, eyelids).
 */
public class EyeExData {
    public int eyeDataExBitMask;
    public int blink;
    public float openness;
    public float eyelidUp;
    public float eyelidDown;

    public int getEyeDataExBitMask() {
        return eyeDataExBitMask;
    }

    public int getBlink() {
        return blink;
    }

    public float getOpenness() {
        return openness;
    }

    public float getEyelidUp() {
        return eyelidUp;
    }

    public float getEyelidDown() {
        return eyelidDown;
    }
}
