/*
 * Sets the given context's resources to the system's first locale, so the activity's strings
 * follow the device language rather than any earlier setting.
 */
package com.example.a7invensun.aseeglasses;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Applies the app's language to an activity. No screen picks another language, so it is the
 * system's.
 */
public class LanActivityLifeCycle {

    public static void setLocalLanguage(Context context) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // Only the head of the system locale list is used: with a list of French then English, the
        // activity gets French even where it lacks French strings.
        config.setLocale(Resources.getSystem().getConfiguration().getLocales().get(0));
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
