/*
 * Robolectric tests of LockScreenActivity. Settings are saved through SetUtil or GlobalField
 * before the screen is built. The tests then check the texts it shows and its handling of Back,
 * touch slides, home-key broadcasts and EventBus time posts. open builds and idles a fresh screen
 * into controller, and tearDown destroys that screen unless the test already did. The slide
 * helpers dispatch raw MotionEvents at the view's mid height.
 */
package com.example.a7invensun.aseeglasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.example.a7invensun.aseeglasses.bean.eventbusbean.TimeEntity;
import com.example.a7invensun.aseeglasses.utils.GlobalField;
import com.example.a7invensun.aseeglasses.utils.SetUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

/** The lock screen of later launches: its texts, slide to unlock, Back, Home and the recording time. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenActivityTest {

    private ActivityController<LockScreenActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
    }

    @After
    public void tearDown() {
        // Some tests destroy the screen themselves, so its state is checked before destroying
        // again. controller is only set by open, so every test must call open.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private LockScreenActivity open() {
        controller = Robolectric.buildActivity(LockScreenActivity.class).setup();
        // Lets work posted during setup run before views are read.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static String text(LockScreenActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void touch(View view, int action, float x) {
        // Event time equals down time for every event, so only the action and x differ between
        // calls.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    private static void slide(View view, float to) {
        // The slide starts at an x equal to half the view height, then moves to half the target
        // and to the target before lifting; for a view 100 pixels high it starts at x 50.
        touch(view, MotionEvent.ACTION_DOWN, view.getHeight() / 2f);
        touch(view, MotionEvent.ACTION_MOVE, to / 2);
        touch(view, MotionEvent.ACTION_MOVE, to);
        touch(view, MotionEvent.ACTION_UP, to);
    }

    @Test
    public void localModeShowsTheSavedTestAndSlidingToTheEndUnlocks() throws Exception {
        SetUtil settings = SetUtil.getInstance();
        settings.save("projectName", "demo");
        settings.save("username", "alice");
        // Together with the other saved values, these raw values become
        // 120Hz·Outdoor·800x600@30fps in the message asserted below.
        settings.save("hzMode", "120");
        settings.save("darkMode", "2");
        settings.save("resulotion", "3");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Gives the shadow Wi-Fi connection a fixed address, so tv_ip_address has a known value.
        shadowOf(wifi.getConnectionInfo()).setInetAddress(InetAddress.getByName("127.0.0.1"));
        LockScreenActivity activity = open();

        assertEquals("Test: demo", text(activity, R.id.lock_screen_testname));
        assertEquals("Participant: alice", text(activity, R.id.lock_screen_username));
        assertEquals("120Hz·Outdoor·800x600@30fps", text(activity, R.id.lock_screen_testmessage));
        assertEquals("IP:127.0.0.1", text(activity, R.id.tv_ip_address));
        assertEquals("Version:1.2.7.1", text(activity, R.id.tv_version));

        // Back does nothing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Both down and up are sent, so a whole key press reaches the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());

        View bar = activity.findViewById(R.id.lock_screen_sockview);
        // Half the bar's width is not enough to unlock: nothing is started.
        slide(bar, bar.getWidth() / 2f);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A slide to the full width starts ProjectActivity.
        slide(bar, bar.getWidth());
        assertEquals(ProjectActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void remoteModeShowsTheSavedSettingsUntilThePcSetsOthers() {
        SetUtil.getInstance().save("projectName", "remote");
        SetUtil.getInstance().save("username", "bob");
        SetUtil.getInstance().save("hzMode", "120");
        SetUtil.getInstance().save("resulotion", "3");
        // Building RemoteControlActivity switches the app to remote mode, and the lock screen then
        // uses the HZ and spaced format asserted below.
        Robolectric.buildActivity(RemoteControlActivity.class).setup();
        LockScreenActivity activity = open();
        assertEquals("Test: remote", text(activity, R.id.lock_screen_testname));
        assertEquals("Participant: bob", text(activity, R.id.lock_screen_username));
        assertEquals("120HZ · 800 * 600@30fps", text(activity, R.id.lock_screen_testmessage));
        // The message is built when the screen is built, so the first screen is closed and a new
        // one opened to see the changed GlobalField values.
        controller.pause().stop().destroy();

        // Values set here take the place of the saved ones: 60, 1280 * 720 and 30 give 60HZ · 1280
        // * 720@30fps.
        GlobalField.remoteHz = 60;
        GlobalField.remoteResolution = "1280 * 720";
        GlobalField.remoteFps = 30;
        activity = open();
        assertEquals("60HZ · 1280 * 720@30fps", text(activity, R.id.lock_screen_testmessage));
    }

    @Test
    public void homeKeyAsksToBecomeTheDefaultHomeWhileTheScreenLives() {
        LockScreenActivity activity = open();
        Intent homeKey = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");
        // Sent through the activity, so the receiver it registered while alive handles the
        // broadcast.
        activity.sendBroadcast(homeKey);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity()); // already the default home

        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName other = new ComponentName("other.launcher", "other.launcher.Home");
        PackageManager pm = activity.getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(other);
        shadowOf(pm).addIntentFilterForActivity(other, home);
        // A second home activity is registered and made preferred, so the app is no longer the
        // default and the same broadcast now starts a home intent.
        pm.addPreferredActivity(home, 0, new ComponentName[]{other}, other);
        activity.sendBroadcast(homeKey);
        ShadowLooper.idleMainLooper();
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, asked.getAction());
        assertTrue(asked.hasCategory(Intent.CATEGORY_HOME));

        controller.pause().stop().destroy();
        // After destroy the same broadcast starts nothing, so the receiver goes with the screen.
        activity.sendBroadcast(homeKey);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void screenKeptFromFirstLaunchShowsTheRecordingTime() {
        // With the first-launch flag on and all three permissions granted, the lock screen moves
        // on to ProjectActivity within two seconds of looper time.
        MyApplication.isFirstLauncher = true;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        LockScreenActivity activity = open();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(ProjectActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The screen goes off: the lock screen comes back through singleTask.
        controller.newIntent(new Intent(activity, LockScreenActivity.class));
        // After newIntent the same instance still shows posted times, so its subscription survives
        // the earlier move to ProjectActivity.
        TimeEntity time = new TimeEntity();
        time.setTime("00:01:05");
        EventBus.getDefault().post(time);
        assertEquals("00:01:05", text(activity, R.id.tv_time));
    }
}
