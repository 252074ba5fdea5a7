/*
 * Builds one gaze sample through setters only, with no getters, and hands it to the JSON writer. A
 * caller fills the fields it has for a frame: the motion data, timestamp, gaze and pupil values,
 * and both eyes' extra data. Renaming a field renames its key in every recording written
 * afterwards.
 */
package com.example.a7invensun.aseeglasses.bean;

import com.selreno.sdk.entity.MpuData;

/**
 * One gaze sample of a recording's "EyeData" array. Gson writes the fields under these names.
 * Points, pupil centres and gaze vectors are the tracker's own objects, written as they are.
 */
public class EyeToJson {

    /**
     * The SDK's motion object is written as whatever fields its own class has, so a change to that
     * SDK changes this part of the output.
     */
    private MpuData mpuData;
    /**
     * Kept spelled this way, because the field name is the JSON key that readers of the recordings
     * expect.
     */
    private long timestmp;
    private boolean recomValid;
    /**
     * Declared as Object, so Gson writes the fields of the runtime class of whatever the caller
     * passes.
     */
    private Object recomPoint;
    private Object gazePoint0;
    private Object gazePoint1;
    /**
     * The two validity values are ints while recomValid is a boolean; they are copied as the
     * caller gives them and nothing here decodes them.
     */
    private int gazeValid;
    private Object pupilCenter0;
    private Object pupilCenter1;
    /**
     * Primitive fields default to 0 or false, so an unset value is still written, and a zero
     * cannot be told apart from a missing measurement.
     */
    private float pupilRadius0;
    private float pupilRadius1;
    private float lPupilDiameter;
    private float lPupilDiameterMM;
    private float rPupilDiameter;
    private float rPupilDiameterMM;
    private float lPupilCenterX;
    private float rPupilCenterX;
    private int eyeValid;
    /**
     * Object fields left unset stay null, and Gson by default leaves null fields out, so a sample
     * with no extra data has no leftExData key.
     */
    private EyeExDataPc leftExData;
    private EyeExDataPc rightExData;
    private Object gazeVectorLeft;
    private Object gazeVectorRight;

    public void setMpuData(MpuData mpuData) {
        this.mpuData = mpuData;
    }

    public void setTimestmp(long timestmp) {
        this.timestmp = timestmp;
    }

    public void setRecomValid(boolean recomValid) {
        this.recomValid = recomValid;
    }

    public void setRecomPoint(Object recomPoint) {
        this.recomPoint = recomPoint;
    }

    public void setGazePoint0(Object gazePoint0) {
        this.gazePoint0 = gazePoint0;
    }

    public void setGazePoint1(Object gazePoint1) {
        this.gazePoint1 = gazePoint1;
    }

    public void setGazeValid(int gazeValid) {
        this.gazeValid = gazeValid;
    }

    public void setPupilCenter0(Object pupilCenter0) {
        this.pupilCenter0 = pupilCenter0;
    }

    public void setPupilCenter1(Object pupilCenter1) {
        this.pupilCenter1 = pupilCenter1;
    }

    public void setPupilRadius0(float pupilRadius0) {
        this.pupilRadius0 = pupilRadius0;
    }

    public void setPupilRadius1(float pupilRadius1) {
        this.pupilRadius1 = pupilRadius1;
    }

    public void setlPupilDiameter(float lPupilDiameter) {
        this.lPupilDiameter = lPupilDiameter;
    }

    public void setlPupilDiameterMM(float lPupilDiameterMM) {
        this.lPupilDiameterMM = lPupilDiameterMM;
    }

    public void setrPupilDiameter(float rPupilDiameter) {
        this.rPupilDiameter = rPupilDiameter;
    }

    public void setrPupilDiameterMM(float rPupilDiameterMM) {
        this.rPupilDiameterMM = rPupilDiameterMM;
    }

    public void setlPupilCenterX(float lPupilCenterX) {
        this.lPupilCenterX = lPupilCenterX;
    }

    public void setrPupilCenterX(float rPupilCenterX) {
        this.rPupilCenterX = rPupilCenterX;
    }

    public void setEyeValid(int eyeValid) {
        this.eyeValid = eyeValid;
    }

    public void setLeftExData(EyeExDataPc leftExData) {
        this.leftExData = leftExData;
    }

    public void setRightExData(EyeExDataPc rightExData) {
        this.rightExData = rightExData;
    }

    public void setGazeVectorLeft(Object gazeVectorLeft) {
        this.gazeVectorLeft = gazeVectorLeft;
    }

    public void setGazeVectorRight(Object gazeVectorRight) {
        this.gazeVectorRight = gazeVectorRight;
    }
}
