/*
 * Starts the app: onCreate stores the application context, installs one CrashHandler as the
 * default handler for uncaught exceptions, and makes one keyguard lock. Other classes reach these
 * through static getters and hideGuardLock or showGuardLock. None of the statics exist before
 * onCreate has run.
 */
package com.example.a7invensun.aseeglasses;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;

import com.example.a7invensun.aseeglasses.crash.CrashHandler;

/**
 * The application: keeps the application context for the settings, installs the crash handler
 * and hides or shows the system keyguard.
 */
public class MyApplication extends Application {

    private static final String TAG = "Asapp_MyApplication";

    /** True until the first-launch loading screen has opened the project screen. */
    public static boolean isFirstLauncher = true;

    private static Context context;
    private static CrashHandler crashHandler;
    private static KeyguardManager.KeyguardLock keyguardLock;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        crashHandler = new CrashHandler();
        // As the process-wide default, the handler also gets exceptions from background threads
        // that have no handler of their own.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        // Made once and shared, so showGuardLock re-enables the same lock that hideGuardLock
        // disabled. Calling either before onCreate finds this field still null.
        keyguardLock = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).newKeyguardLock(TAG);
    }

    public static Context getContext() {
        return context;
    }

    public static CrashHandler getCrashHandler() {
        return crashHandler;
    }

    /** Disables the system keyguard, so the screen opens without it. */
    public static void hideGuardLock() {
        keyguardLock.disableKeyguard();
    }

    /** Re-enables the keyguard disabled by hideGuardLock. */
    public static void showGuardLock() {
        keyguardLock.reenableKeyguard();
    }
}
