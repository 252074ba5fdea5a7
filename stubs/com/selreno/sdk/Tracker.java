package com.selreno.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selreno.sdk.callback.CalibrationStatusCallback;
import com.selreno.sdk.tools.EncryptionCheckNative;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the glasses' tracker SDK (the device is not here). It answers the app as a
 * connected device does: init passes after the dongle check has been started, startCamera
 * reports the eye cameras and the scene camera connected, and calibration succeeds. The
 * callbacks the app hands over are kept in public fields, and the last created tracker in
 * {@link #lastCreated}, so a test or a run can play the device: push scene frames (types 10
 * and 12), eye images (types 1 and 2) and EyeData.
 */
public class Tracker {
    private static final String TAG = "Asapp_TrackerStub";

    /** States as the app reads them: none, camera running, and the calibration states. */
    private static final int STATE_NONE = 0;
    public static final int STATE_CAMERA_RUNNING = 4;
    /** Calibration started, waiting for the next point. */
    private static final int STATE_CALI_WAIT_POINT = 6;
    /** A calibration point is in progress. */
    private static final int STATE_CALI_POINT = 7;
    /** All points done, waiting for completeCali. */
    private static final int STATE_CALI_POINTS_DONE = 8;

    private static final int CODE_OK = 0;
    private static final int CODE_CANCELLED = -2;

    /** The tracker created last, so a test or a run can reach the one the activity holds. */
    public static volatile Tracker lastCreated;

    public volatile CameraCallback cameraCallback;
    public volatile ImageCallback imageCallback;
    public volatile EyeDataCallback eyeDataCallback;

    /** Values the app last handed over. */
    public volatile int cameraWidth;
    public volatile int cameraHeight;
    public volatile int cameraFps;
    public volatile int environmentMode;
    public volatile String trackingUser;
    /** Code each calibration point finishes with: 0 passes; set another to play a failing point. */
    public volatile int pointCode = CODE_OK;

    private final EncryptionCheckNative encryptionCheck;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<String> calibratedUsers = new HashSet<>();
    private boolean permitStarted;
    private boolean cameraStarted;
    private int state = STATE_NONE;
    private int caliPoints;
    private String caliUser;
    private CalibrationStatusCallback pendingPoint;

    public Tracker(Context context) throws IOException {
        encryptionCheck = new EncryptionCheckNative(context);
        lastCreated = this;
    }

    /** Starts the dongle check, then reports init success. */
    public void init(OnInitCallBack callBack) {
        encryptionCheck.checkPermit(new EncryptionCheckNative.OnEncryptionDogVerify() {
            @Override
            public void onVerifyCompleted(int code) {
                Log.i(TAG, "dongle verify: " + code);
            }

            @Override
            public void onGainHidError(int code) {
                Log.w(TAG, "dongle read failed: " + code);
            }
        });
        synchronized (this) {
            permitStarted = true;
        }
        callBack.onInitSuccess();
    }

    public void currentUserKey(String key) {
    }

    /** Tracks with the user's profile; a calibration still open ends without saving. */
    public synchronized void startTracking(String user) {
        trackingUser = user;
        if (state >= STATE_CALI_WAIT_POINT) {
            endCalibration();
        }
    }

    /** Reports the eye cameras, then the scene camera, connected. */
    public void startCamera(CameraCallback callback, int width, int height, int mode, int fps, int gazeHz) {
        cameraCallback = callback;
        cameraWidth = width;
        cameraHeight = height;
        cameraFps = fps;
        synchronized (this) {
            cameraStarted = true;
            state = STATE_CAMERA_RUNNING;
        }
        callback.onConnectSuccess(true, false);
        callback.onConnectSuccess(true, true);
    }

    public void subscribeCameraImage(int image) {
    }

    public void setEyeGazeCallback(int width, int height, EyeDataCallback callback) {
        eyeDataCallback = callback;
    }

    public void setImageCallback(ImageCallback callback) {
        imageCallback = callback;
    }

    public void setEnviromentMode(int mode) {
        environmentMode = mode;
    }

    public synchronized int getCurrentState() {
        return state;
    }

    public synchronized int startCalibration(int points, String user) {
        caliPoints = points;
        caliUser = user;
        pendingPoint = null;
        state = STATE_CALI_WAIT_POINT;
        return CODE_OK;
    }

    public int setDefaultCalibration(int minX, int maxX, int minY, int maxY) {
        return CODE_OK;
    }

    /**
     * Starts one point (centre-origin pixels). As on the device, the result comes after this
     * returns, on the main thread: pointCode, or -2 when calibration was cancelled meanwhile.
     */
    public synchronized int calibrationPoint(final int index, float x, float y, final CalibrationStatusCallback callback) {
        pendingPoint = callback;
        state = STATE_CALI_POINT;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int code;
                synchronized (Tracker.this) {
                    if (pendingPoint == callback) {
                        pendingPoint = null;
                        state = index >= caliPoints ? STATE_CALI_POINTS_DONE : STATE_CALI_WAIT_POINT;
                        code = pointCode;
                    } else {
                        code = CODE_CANCELLED;
                    }
                }
                callback.onFinishCalPoint(index, code);
            }
        });
        return CODE_OK;
    }

    /** Ends calibration; the calibrated user is then known to userExist. */
    public synchronized int completeCali() {
        if (caliUser != null) {
            calibratedUsers.add(caliUser);
        }
        endCalibration();
        return CODE_OK;
    }

    public synchronized int cancelCalibration() {
        endCalibration();
        return CODE_OK;
    }

    private void endCalibration() {
        pendingPoint = null;
        caliUser = null;
        state = cameraStarted ? STATE_CAMERA_RUNNING : STATE_NONE;
    }

    public synchronized boolean userExist(String user) {
        return calibratedUsers.contains(user);
    }

    /** Hands on to the dongle, which refuses unless its check passed. */
    public int registerMpuData(EncryptionCheckNative.OnMpuDataCallback callback) {
        return encryptionCheck.registerMpuData(callback);
    }

    public void unregisterMpuData() {
        encryptionCheck.unregisterMpuData();
    }

    /** Stops motion data, releases the dongle and the cameras; no data comes afterwards. */
    public int release() {
        encryptionCheck.unregisterMpuData();
        synchronized (this) {
            if (permitStarted) {
                encryptionCheck.unregister();
                permitStarted = false;
            }
            cameraStarted = false;
            pendingPoint = null;
            state = STATE_NONE;
        }
        imageCallback = null;
        eyeDataCallback = null;
        return CODE_OK;
    }
}
