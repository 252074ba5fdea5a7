/*
 * Opens the record screen the way the project screen does and drives it through the Tracker the
 * activity created. Scene frames go in through imageCallback and detaches through cameraCallback.
 * Results are read from the activity's fields, toasts, logs and SurfaceDisplay. USB dongles are
 * added to the shadowed UsbManager with or without permission, and a broadcast delivers a later
 * permission answer. Each test starts from TestHost.reset and fresh grants, and tearDown destroys
 * the record activity if one was built.
 */
package com.example.a7invensun.aseeglasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.selreno.sdk.Tracker;
import com.selreno.sdk.tools.EncryptionCheckNative;

import invensun.surfacefill.SurfaceDisplay;

import java.io.IOException;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The record screen and the glasses through the tracker stand-in: the camera connects, scene
 * frames reach the renderer, a camera detach closes the screen, and the dongle licence check
 * refuses, so no motion data flows.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerLinkTest {

    /**
     * Registration is expected to return -1 everywhere this is passed; any motion data that still
     * arrived would fail the test.
     */
    private static final EncryptionCheckNative.OnMpuDataCallback NO_MPU = mpuData -> fail("MPU data flowed");

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<RecordActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        // Storage and audio permissions are granted and storage is mounted before any screen
        // opens.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Opens the record screen as "new test" on the project screen does. */
    private RecordActivity openRecordScreen() {
        ProjectActivity project = Robolectric.buildActivity(ProjectActivity.class).setup().get();
        ((EditText) project.findViewById(R.id.et_project_name)).setText("demo");
        ((EditText) project.findViewById(R.id.et_participant)).setText("alice");
        project.findViewById(R.id.btn_new_test).performClick();
        // The record screen receives exactly the intent the project screen started, extras
        // included.
        controller = Robolectric.buildActivity(RecordActivity.class, shadowOf(project).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static void pushSceneFrame(byte[] frame) {
        // Camera id 10 with a 4 by 2 image, so frames are 8 bytes long.
        Tracker.lastCreated.imageCallback.onImage(10, frame, 4, 2, 1L);
    }

    @Test
    public void cameraConnectsAndSceneFramesReachTheRendererOnlyWhileShown() throws Exception {
        RecordActivity activity = openRecordScreen();
        // 1 means the camera connected; the failure and detach tests expect 0.
        assertEquals(1, activity.cameraConnectState);

        FrameLayout frame = activity.findViewById(R.id.video_contain_surface);
        SurfaceView surfaceView = (SurfaceView) frame.getChildAt(0);
        assertNotNull("scene preview view added", surfaceView);
        // The host's part: the system creates the preview surface (the host's own holder has none).
        Surface surface = new Surface(new SurfaceTexture(0));
        ((SurfaceHolder.Callback) surfaceView).surfaceCreated((SurfaceHolder) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> "getSurface".equals(method.getName()) ? surface : null));
        // The renderer held in the activity's private field surfaceFilllib, read by reflection.
        SurfaceDisplay display = ReflectionHelpers.getField(activity, "surfaceFilllib");

        byte[] hidden = new byte[8];
        byte[] shown = new byte[8];
        // A frame pushed while paused must be dropped, so after resume only the second frame
        // counts.
        controller.pause();
        pushSceneFrame(hidden);
        controller.resume();
        pushSceneFrame(shown);
        // Polls for up to two seconds (200 waits of 10 ms).
        for (int i = 0; i < 200 && display.getFrameCount() == 0; i++) {
            Thread.sleep(10); // the renderer is fed on the preview thread
        }
        assertEquals(1, display.getFrameCount());
        // assertSame: the renderer gets the very array the tracker delivered.
        assertSame(shown, display.getLastFrame());
    }

    @Test
    public void aCameraDetachClosesTheScreenButAUsbDetachDoesNot() {
        RecordActivity activity = openRecordScreen();

        // onDetached(true) leaves the screen open.
        Tracker.lastCreated.cameraCallback.onDetached(true);
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());

        // onDetached(false) clears the connect state, toasts cameraBroken and finishes.
        Tracker.lastCreated.cameraCallback.onDetached(false);
        ShadowLooper.idleMainLooper();
        assertEquals(0, activity.cameraConnectState);
        assertEquals(activity.getString(R.string.cameraBroken), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /** Glasses whose tracker cannot be opened. */
    @Implements(Tracker.class)
    public static class FailingTracker {
        @Implementation
        protected void __constructor__(Context context) throws IOException {
            // Thrown from the constructor, so creating the activity's Tracker fails.
            throw new IOException("no tracker");
        }
    }

    /**
     * instrumentedPackages lets Robolectric apply the FailingTracker shadow to the SDK class,
     * which it otherwise loads uninstrumented.
     */
    @Test
    @Config(instrumentedPackages = "com.selreno.sdk", shadows = FailingTracker.class)
    public void aTrackerThatCannotBeOpenedFailsItsInit() {
        assertEquals(0, openRecordScreen().cameraConnectState);
        // The failure shows as the toast "init failed" and connect state 0.
        assertEquals("init failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutADongleNoMotionData() {
        // With no USB device attached, registration returns -1.
        assertEquals(-1, openRecordScreen().tracker.registerMpuData(NO_MPU));
    }

    @Test
    public void aGrantedDongleIsReadButItsCheckRefuses() {
        // Already permitted, so the dongle is read when the screen opens.
        attachDongle(true);
        assertRefused(openRecordScreen());
    }

    @Test
    public void aDongleIsReadOnlyAfterItsPermissionIsGranted() {
        UsbDevice dongle = attachDongle(false);
        RecordActivity activity = openRecordScreen();
        // A denial leaves the dongle unread; the later grant reads it, and its check refuses.
        sendPermissionAnswer(dongle, false);
        assertFalse(dongleRead());
        sendPermissionAnswer(dongle, true);
        assertRefused(activity);
    }

    private void sendPermissionAnswer(UsbDevice dongle, boolean granted) {
        // The SDK's permission action, limited to this package, carrying the device and the
        // answer.
        app.sendBroadcast(new Intent("com.selreno.sdk.tools.USB_PERMISSION").setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, dongle)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The dongle was read, its check refused, and motion data is refused. The check is asserted
     * first: a dongle that passed would stream into the host's USB pipe, which nobody drains.
     */
    private void assertRefused(RecordActivity activity) {
        assertTrue(dongleRead());
        // The refusal is seen as a log line under the tag asapp_EncryptionCheck.
        assertTrue(ShadowLog.getLogsForTag("asapp_EncryptionCheck").stream()
                .anyMatch(log -> log.msg.startsWith("permission hid fail: code=")));
        assertEquals(-1, activity.tracker.registerMpuData(NO_MPU));
    }

    /** True when the dongle's id was read (it is cached for later checks). */
    private boolean dongleRead() {
        // The id is cached under "uniqueid" in the "hidPermit" preferences, so its presence shows
        // the read.
        return app.getSharedPreferences("hidPermit", Context.MODE_PRIVATE).contains("uniqueid");
    }

    /** The host's part: a HID dongle with an in and an out endpoint is plugged in. */
    private UsbDevice attachDongle(boolean permitted) {
        // Interface class HID, with subclass and protocol 0.
        UsbInterface hid = new UsbInterface(0, 0, "hid", UsbConstants.USB_CLASS_HID, 0, 0);
        // 0x81 has the USB direction bit 0x80 set, so it is IN endpoint 1, while 0x01 is OUT
        // endpoint 1. Both are interrupt transfers with 64-byte packets and interval 1.
        hid.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{hid});
        // The builder needs a serial reader; this one always answers "s".
        UsbDevice dongle = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, "m", "dongle", "1",
                new UsbConfiguration[]{configuration}, "s", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "s";
                    }
                });
        // permitted decides whether the app already holds permission for the device when the
        // screen opens.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(dongle, permitted);
        return dongle;
    }
}
