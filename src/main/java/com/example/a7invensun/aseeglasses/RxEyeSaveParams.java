/*
 * Holds one eye-image save job, a target file plus a left-or-right flag. setParams lets one object
 * be reused for the next job. After recycle, getFile returns null until setParams runs again.
 */
package com.example.a7invensun.aseeglasses;

import java.io.File;

/**
 * One eye-image save job: the BMP file to write and which eye it is for.
 */
public class RxEyeSaveParams {

    private File file;
    private boolean isLeft;

    public RxEyeSaveParams(File file, boolean isLeft) {
        setParams(file, isLeft);
    }

    public void setParams(File file, boolean isLeft) {
        this.file = file;
        this.isLeft = isLeft;
    }

    public boolean isLeft() {
        return isLeft;
    }

    public File getFile() {
        return file;
    }

    /**
     * Drops the file reference.
     */
    public void recycle() {
        // Only the file is cleared; isLeft keeps its last value.
        file = null;
    }
}
