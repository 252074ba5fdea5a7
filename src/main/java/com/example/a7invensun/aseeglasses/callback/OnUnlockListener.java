package com.example.a7invensun.aseeglasses.callback;

/**
 * Result of the slide-to-unlock bar.
 */
public interface OnUnlockListener {

    /** isUnlock is true when the thumb was slid to the end. */
    void setUnlock(boolean isUnlock);
}
