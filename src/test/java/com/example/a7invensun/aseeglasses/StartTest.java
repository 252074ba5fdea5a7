/*
 * Checks the first launch. Each test builds LockScreenActivity with the first-launch flag set and
 * answers its permission request by calling onRequestPermissionsResult directly. It then advances
 * the main looper's clock to see what the screen does with the answer. A grant starts
 * ProjectActivity two seconds later and clears the flag; a refusal toasts and finishes without
 * starting anything.
 */
package com.example.a7invensun.aseeglasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** First launch: the loading screen asks for the permissions, then opens the project screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void firstLaunch() {
        // Set before each test. The granted test checks that it is cleared once the project screen
        // opens.
        MyApplication.isFirstLauncher = true;
    }

    private LockScreenActivity launchAndAnswer(int answer) {
        LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.pc_progress));
        assertNotNull(activity.findViewById(R.id.glasses_progress).getAnimation());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Popped so the next getNextStartedActivity returns the screen opened after the answer,
        // not the permission dialog.
        shadowOf(activity).getNextStartedActivity(); // the system's permission dialog
        int[] results = new int[request.requestedPermissions.length];
        // The other results stay 0, which is PERMISSION_GRANTED, so only the last permission's
        // answer varies.
        results[results.length - 1] = answer;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return activity;
    }

    @Test
    public void grantedPermissionsOpenTheProjectScreenAfterTwoSeconds() {
        LockScreenActivity activity = launchAndAnswer(PackageManager.PERMISSION_GRANTED);
        // At 1900 ms nothing has started; the remaining 100 ms crosses the two-second delay.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(activity).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(!MyApplication.isFirstLauncher);
    }

    @Test
    public void aRefusedPermissionToastsAndFinishes() {
        LockScreenActivity activity = launchAndAnswer(PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.read_write_permission), ShadowToast.getTextOfLatestToast());
        // Two seconds later, the screen is finishing and has started nothing.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void md5HashesTheSaltedStringAsLowercaseHex() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", LockScreenActivity.md5("ab", "c"));
        // An empty string gives an empty result rather than a hash of the salt "c".
        assertEquals("", LockScreenActivity.md5("", "c"));
    }
}
