/*
 * Robolectric tests of ChooseModeActivity. Each test builds the activity after granting storage
 * and audio permissions and clearing the remote save-record flag. The tests drive it by clicking
 * views and sending screen broadcasts, then check the intents it starts, the static flags in
 * MsgUtil and GlobalField, and the keyguard state. Started activities are read from the shadow's
 * queue, so every getNextStartedActivity consumes one intent and a null result means nothing more
 * was started.
 */
package com.example.a7invensun.aseeglasses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.example.a7invensun.aseeglasses.bean.eventbusbean.TimeEntity;
import com.example.a7invensun.aseeglasses.utils.GlobalField;
import com.example.a7invensun.aseeglasses.utils.MsgUtil;
import com.example.a7invensun.aseeglasses.utils.SetUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** The mode screen: its buttons, the save-record box, the screen-off lock screen and the keyguard. */
@RunWith(RobolectricTestRunner.class)
public class ChooseModeActivityTest {

    /**
     * Granted in setUp, and expected in exactly this order as the request made on a first launch.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    private ActivityController<ChooseModeActivity> controller;
    private ChooseModeActivity activity;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        // This is a static flag, so it is reset before every test; otherwise the checkbox test
        // would start from whatever an earlier test left.
        MsgUtil.IS_REMOTE_SAVE_RECORD = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        controller = Robolectric.buildActivity(ChooseModeActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void localOpensTheProjectScreenAndRemoteHandsThePcTheRecordScreen() {
        // Saved before the clicks because the remote path copies the project and participant from
        // SetUtil into GlobalField, as the last three asserts show.
        SetUtil.getInstance().save("projectName", "demo");
        SetUtil.getInstance().save("username", "alice");
        activity.findViewById(R.id.btn_local).performClick();
        assertEquals(ProjectActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.btn_remote).performClick();
        Intent remote = shadowOf(activity).getNextStartedActivity();
        assertEquals(RemoteControlActivity.class.getName(), remote.getComponent().getClassName());
        // The remote intent is replayed into a real RemoteControlActivity. Its setup must start
        // RecordActivity with data newTest and finish itself.
        RemoteControlActivity control = Robolectric.buildActivity(RemoteControlActivity.class, remote).setup().get();
        Intent record = shadowOf(control).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("newTest", record.getStringExtra("data"));
        assertTrue(control.isFinishing());
        assertTrue(GlobalField.isRemoteMode);
        assertEquals("demo", GlobalField.remoteProjectName);
        assertEquals("alice", GlobalField.remoteActor);
    }

    @Test
    public void asksThePermissionsAndTheLockScreensThatFollowShowTheRecordingTime() {
        // setUp granted everything, so the first build requests nothing.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        MyApplication.isFirstLauncher = true;
        // With one permission denied and the first-launch flag set, a rebuilt activity requests
        // the whole PERMISSIONS array, not just the missing permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        activity = Robolectric.buildActivity(ChooseModeActivity.class).setup().get();
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        ActivityController<LockScreenActivity> lock = Robolectric.buildActivity(LockScreenActivity.class).setup();
        TimeEntity time = new TimeEntity();
        time.setTime("00:00:07");
        // The assert right after the post shows that the lock screen's tv_time already holds the
        // posted time when post returns.
        EventBus.getDefault().post(time);
        assertEquals("00:00:07", ((TextView) lock.get().findViewById(R.id.tv_time)).getText().toString());
        lock.pause().stop().destroy();
    }

    @Test
    public void theSaveRecordBoxSetsTheFlag() {
        // Each click toggles the box and the flag follows it: true after the first click, false
        // after the second.
        activity.findViewById(R.id.cb_save_record).performClick();
        assertTrue(MsgUtil.IS_REMOTE_SAVE_RECORD);
        activity.findViewById(R.id.cb_save_record).performClick();
        assertFalse(MsgUtil.IS_REMOTE_SAVE_RECORD);
    }

    @Test
    public void screenOffBringsUpTheLockScreenAndTheKeyguardIsHiddenWhileTheScreenLives() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(activity.getApplication());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Receivers run on the main looper, so it is idled before checking what was started.
        ShadowLooper.idleMainLooper();
        assertNull(shadowApp.getNextStartedActivity());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        Intent lock = shadowApp.getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), lock.getComponent().getClassName());
        // The lock screen is started outside an activity task, so the intent carries
        // FLAG_ACTIVITY_NEW_TASK and is recorded on the application's shadow rather than the
        // activity's.
        assertTrue((lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        KeyguardManager.KeyguardLock keyguard =
                ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test");
        // The keyguard stays disabled while the activity lives. Destroying the activity re-enables
        // it, and a later screen-off starts nothing, so the receiver's lifetime is tied to the
        // activity.
        assertFalse(shadowOf(keyguard).isEnabled());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(keyguard).isEnabled());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertNull(shadowApp.getNextStartedActivity());
    }
}
