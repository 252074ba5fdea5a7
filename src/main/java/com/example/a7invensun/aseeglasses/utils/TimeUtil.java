/*
 * Turns a count of seconds into zero-padded clock text by integer division and remainders.
 */
package com.example.a7invensun.aseeglasses.utils;

import java.util.Locale;

/**
 * Formats durations.
 */
public class TimeUtil {

    /**
     * Seconds as HH:mm:ss, e.g. 3725 gives "01:02:05".
     */
    public static String secondToTime(long second) {
        // Hours are not wrapped: 360000 gives "100:00:00", since %02d only sets a minimum width.
        return String.format(Locale.US, "%02d:%02d:%02d", second / 3600, second / 60 % 60, second % 60);
    }
}
