package com.selreno.sdk;

/**
 * Stand-in for the tracker SDK's gaze callback: one EyeData per gaze sample.
 */
public interface EyeDataCallback {
    void onEyeData(EyeData eyeData);
}
