/*
 * Holds one eye's extra tracker values: a bit mask, a blink value, openness and the two eyelid
 * values. All are set in the constructor and have no getters, so they only reach the recording's
 * JSON as these field names.
 */
package com.example.a7invensun.aseeglasses.bean;

/**
 * One eye's extra data (blink, openness, eyelids) as written to the JSON.
 */
public class EyeExDataPc {

    private int eyeDataExBitMask;
    private int blink;
    private float openness;
    private float eyelidUp;
    private float eyelidDown;

    public EyeExDataPc(int eyeDataExBitMask, int blink, float openness, float eyelidUp, float eyelidDown) {
        this.eyeDataExBitMask = eyeDataExBitMask;
        this.blink = blink;
        this.openness = openness;
        this.eyelidUp = eyelidUp;
        this.eyelidDown = eyelidDown;
    }
}
