package com.example.a7invensun.aseeglasses.crash;

import com.example.a7invensun.aseeglasses.RecordActivity;

/**
 * Default uncaught-exception handler. A crash during a recording first lets the registered
 * OnCrashHandler close the JSON and save the record, then goes on to the previous handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler;
    private OnCrashHandler onCrashHandler;

    public CrashHandler() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public void setOnCrashHandler(OnCrashHandler onCrashHandler) {
        this.onCrashHandler = onCrashHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (onCrashHandler != null && RecordActivity.currentRecordStatus == RecordActivity.RECORD_RUNNING) {
            onCrashHandler.writeJsonUncompletedCrash();
            onCrashHandler.recordUncompletedCrash();
            onCrashHandler.saveSqlite();
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }

    /** Saves what a recording has written so far. */
    public interface OnCrashHandler {
        void writeJsonUncompletedCrash();

        void recordUncompletedCrash();

        void saveSqlite();
    }
}
