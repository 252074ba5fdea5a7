package com.selreno.sdk;

/**
 * Stand-in for the tracker SDK's camera state callback. isExternalCam is true for the scene
 * camera and false for the eye cameras.
 */
public interface CameraCallback {
    void onConnectSuccess(boolean isUsb, boolean isExternalCam);

    void onConnectFail(boolean isUsb, int errorType, boolean isExternalCam);

    void onConnectNotFound();

    void onDisconnectSuccess(boolean isUsb);

    void onDisconnectFail(boolean isUsb, int errorType);

    void onDisconnectNotFound();

    void onCancel();

    void onPermitRefuse(int errorType);

    void onDetached(boolean isUsb);

    void onAttached();
}
