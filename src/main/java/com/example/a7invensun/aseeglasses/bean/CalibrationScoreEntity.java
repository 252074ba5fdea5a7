package com.example.a7invensun.aseeglasses.bean;

/**
 * One calibration point's score icon: state 0 not yet, 1 passed, -1 failed.
 */
public class CalibrationScoreEntity {

    private int index;
    private int calibrationState;

    public CalibrationScoreEntity(int index, int state) {
        this.index = index;
        this.calibrationState = state;
    }

    public int getIndex() {
        return index;
    }

    public int getCalibrationState() {
        return calibrationState;
    }

    public void setCalibrationState(int calibrationState) {
        this.calibrationState = calibrationState;
    }
}
