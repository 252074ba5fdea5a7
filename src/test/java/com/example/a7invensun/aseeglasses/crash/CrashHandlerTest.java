/*
 * Calls CrashHandler.uncaughtException directly and logs, in order, which callbacks ran. Each
 * crash first installs a recording default handler and only then builds the CrashHandler. The
 * expected "previous" entry therefore shows that the handler passes the exception on to whatever
 * default was set before it was created. The recording status is a static field, and the expected
 * calls depend on its value when the crash comes.
 */
package com.example.a7invensun.aseeglasses.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.example.a7invensun.aseeglasses.MyApplication;
import com.example.a7invensun.aseeglasses.RecordActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A crash while recording saves what was recorded, then goes on to the previous handler. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    private final List<String> calls = new ArrayList<>();
    /**
     * Taken when JUnit creates the instance for a test, before the test body changes the default.
     */
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * The record status and the default handler are both JVM-wide statics, so without this reset
     * one test's crash setup would reach the next test.
     */
    @After
    public void tearDown() {
        RecordActivity.currentRecordStatus = RecordActivity.RECORD_STOP;
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    private void crash(int recordStatus) {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> calls.add("previous " + e.getMessage()));
        CrashHandler handler = new CrashHandler();
        handler.setOnCrashHandler(new CrashHandler.OnCrashHandler() {
            @Override
            public void writeJsonUncompletedCrash() {
                calls.add("json");
            }

            @Override
            public void recordUncompletedCrash() {
                calls.add("record");
            }

            @Override
            public void saveSqlite() {
                calls.add("sqlite");
            }
        });
        RecordActivity.currentRecordStatus = recordStatus;
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
    }

    @Test
    public void theApplicationInstallsIt() {
        assertSame(MyApplication.getCrashHandler(), Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void aCrashWhileRecordingSavesTheRecordThenGoesOn() {
        crash(RecordActivity.RECORD_RUNNING);
        assertEquals("[json, record, sqlite, previous boom]", calls.toString());
    }

    @Test
    public void aCrashWithoutRecordingOnlyGoesOn() {
        crash(RecordActivity.RECORD_STOP);
        assertEquals("[previous boom]", calls.toString());
    }
}
