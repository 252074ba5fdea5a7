package com.example.a7invensun.aseeglasses.utils;

/**
 * Frame rates and flags shared between screens.
 */
public class MsgUtil {

    /** Scene camera and video frame rate in fps. */
    public static int FRAME = 15;
    /** Frame rate the PC asked for. */
    public static int REMOTE_FRAME;
    /** Gaze rate the PC asked for, in Hz. */
    public static int REMOTE_GAZE_FRAME;
    /** The save-record box of the choose-mode screen. */
    public static boolean IS_REMOTE_SAVE_RECORD;
}
