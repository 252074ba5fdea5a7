/*
 * Adds to the support DrawerLayout only a switch that locks or unlocks swiping for both drawers at
 * once.
 */
package com.example.a7invensun.aseeglasses.utils;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

/**
 * The record screen's drawer layout: the eye previews on the left, the controls on the right.
 */
public class DrawerLayoutUtil extends DrawerLayout {

    public DrawerLayoutUtil(Context context) {
        super(context);
    }

    public DrawerLayoutUtil(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * False keeps both drawers from opening or closing by swipe; openDrawer and closeDrawer (the
     * menu bar buttons) still work.
     */
    public void setScanScroll(boolean scroll) {
        // No gravity is passed, so the lock mode applies to every drawer edge; LOCKED_CLOSED also
        // closes a drawer that is open.
        setDrawerLockMode(scroll ? LOCK_MODE_UNLOCKED : LOCK_MODE_LOCKED_CLOSED);
    }
}
