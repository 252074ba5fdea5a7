/*
 * Holds one calibration point's state for CalibrationScoreAdapter, which turns 1, -1 and anything
 * else into the passed, failed and not-yet icons.
 */
package com.example.a7invensun.aseeglasses.bean;

/**
 * One calibration point's score icon: state 0 not yet, 1 passed, -1 failed.
 */
public class CalibrationScoreEntity {

    private int calibrationState;

    /** index is the point's number; the icon's place in the list shows it. */
    public CalibrationScoreEntity(int index, int state) {
        // The index argument is dropped; the entry's position in the adapter's list is the only
        // place the point number lives.
        this.calibrationState = state;
    }

    public int getCalibrationState() {
        return calibrationState;
    }

    public void setCalibrationState(int calibrationState) {
        this.calibrationState = calibrationState;
    }
}
