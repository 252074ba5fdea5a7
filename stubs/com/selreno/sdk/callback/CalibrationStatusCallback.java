package com.selreno.sdk.callback;

/**
 * Stand-in for the tracker SDK's calibration point callback. In onFinishCalPoint code 0 is
 * success, -2 is cancel and anything else is failure.
 */
public interface CalibrationStatusCallback {
    void onCalProcess(int index, int count);

    void onFinishCalPoint(int index, int code);
}
