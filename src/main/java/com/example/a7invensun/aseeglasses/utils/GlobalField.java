/*
 * Plain public static fields with no synchronisation: one screen writes them and later screens
 * read them, and nothing here resets them, so they keep their values until overwritten or until
 * the process ends.
 */
package com.example.a7invensun.aseeglasses.utils;

/**
 * Values shared between screens.
 */
public class GlobalField {

    /** True while the PC drives the glasses (set by RemoteControlActivity). */
    public static boolean isRemoteMode;
    public static String remoteProjectName;
    public static String remoteActor;
    /** Gaze rate, resolution ("W * H") and frame rate the PC asked for. */
    public static int remoteHz;
    public static String remoteResolution;
    public static int remoteFps;
    /** The current participant. */
    public static String userName;
    /** Start time of the current local recording. */
    public static String localTestStartTs;
}
