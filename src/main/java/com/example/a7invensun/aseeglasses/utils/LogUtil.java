/*
 * Passes error messages straight to android.util.Log.e with the caller's tag.
 */
package com.example.a7invensun.aseeglasses.utils;

import android.util.Log;

/**
 * Logging helper.
 */
public class LogUtil {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
