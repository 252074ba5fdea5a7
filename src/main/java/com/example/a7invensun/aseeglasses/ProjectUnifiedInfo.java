/*
 * Holds one project's capture settings: file name, frame size, frame rate with its index, and
 * creation time. Every field is set once in the constructor and no getter or setter exists, so the
 * values only leave the object when it is written as JSON.
 */
package com.example.a7invensun.aseeglasses;

/**
 * A project's capture settings, written as JSON to SiB_project/<fileName>/info.json.
 */
public class ProjectUnifiedInfo {

    private String fileName;
    private int width;
    private int height;
    private int fps;
    private int fpsIndex;
    /** Creation time in epoch milliseconds. */
    private long tsInit;

    public ProjectUnifiedInfo(String fileName, int width, int height, int fps, int fpsIndex, long tsInit) {
        this.fileName = fileName;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.fpsIndex = fpsIndex;
        this.tsInit = tsInit;
    }
}
