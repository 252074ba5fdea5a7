/*
 * Drives the record screen through Robolectric. Each test opens RecordActivity with a mode string
 * in the "data" extra. It then clicks views, answers through the Tracker the activity created, and
 * reads back views, popups, toasts and drawn output. Every user action goes through tap, which
 * drains the main looper so posted results land before the asserts. Static state survives from
 * test to test, so setUp resets the shared singletons first and tearDown puts the record status
 * back to stopped. The helpers calibrate, gaze and dot turn tracker callbacks and canvas draws
 * into plain values the tests compare.
 */
package com.example.a7invensun.aseeglasses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.a7invensun.aseeglasses.utils.GreenDaoUtil;
import com.selreno.sdk.EyeData;
import com.selreno.sdk.Tracker;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/** The record screen: modes, calibration, the gaze dot, participants and the eye preview. */
@RunWith(RobolectricTestRunner.class)
public class RecordScreenTest {

    /**
     * Resource ids of the three score icons. icons() compares against these because the shadow
     * reports the id each drawable was created from.
     */
    private static final int NOT_YET = R.drawable.score_not_yet;
    private static final int PASSED = R.drawable.score_passed;
    private static final int FAILED = R.drawable.score_failed;

    private ActivityController<RecordActivity> controller;
    private RecordActivity activity;
    /**
     * The Tracker the activity built during setup, taken from Tracker.lastCreated. Tests set its
     * pointCode and call its callbacks directly.
     */
    private Tracker tracker;

    @Before
    public void setUp() throws Exception {
        // Must run before any activity is built, or the singletons it clears would still hold the
        // previous test's application context.
        TestHost.reset();
        // The host's Wi-Fi has an address.
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A loopback address, so both modes can assert the exact text shown in tv_ip_address.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @After
    public void tearDown() {
        // currentRecordStatus is static, and one test sets it to running. Left that way, it would
        // refuse calibration in every later test.
        RecordActivity.currentRecordStatus = RecordActivity.RECORD_STOP;
        if (controller != null) {
            // opensInStandardModeAndInQuickStartMode destroys its first controller itself, so only
            // the latest controller is torn down here.
            controller.pause().stop().destroy();
        }
    }

    private void open(String data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordActivity.class).putExtra("data", data);
        // setup() runs create, start and resume with this intent, so the activity's Tracker exists
        // once it returns.
        controller = Robolectric.buildActivity(RecordActivity.class, intent).setup();
        activity = controller.get();
        // Read straight after setup, before anything else can build another Tracker.
        tracker = Tracker.lastCreated;
        ShadowLooper.idleMainLooper();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void tap(int id) {
        view(id).performClick();
        // Clicks often post their effect, so draining the looper here lets callers assert straight
        // after.
        ShadowLooper.idleMainLooper();
    }

    private PopupWindow popup() {
        // The shadowed application remembers the last PopupWindow shown; it is null when none was
        // shown in this test.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private void choosePoints(int button) {
        tap(R.id.tv_point);
        // Not idled: calibratesThreePointsThenOnePoint asserts the new label and the closed popup
        // right after this click.
        popup().getContentView().findViewById(button).performClick();
    }

    /** Starts calibration and taps the target once a point; each point finishes with its code. */
    private void calibrate(int... codes) {
        tap(R.id.tv_calibration);
        for (int code : codes) {
            // Set before each tap, this is the result the tracker reports for the point. In
            // failedPointsSetTheScoreAndTheDotColour, 0 gives a passed icon and 1 a failed one.
            tracker.pointCode = code;
            tap(R.id.drag_position_image);
        }
    }

    private int[] icons() {
        RecyclerView list = (RecyclerView) view(R.id.calibration_score);
        int[] icons = new int[list.getChildCount()];
        for (int i = 0; i < icons.length; i++) {
            // Only children the RecyclerView has laid out are read. With three points, these are
            // the three score icons in order.
            icons[i] = shadowOf(((ImageView) list.getChildAt(i)).getDrawable()).getCreatedFromResId();
        }
        return icons;
    }

    /** A gaze sample in the tracker's centre-origin pixels of the 1280x720 scene. */
    private void gaze(boolean valid, float x, float y) {
        EyeData sample = new EyeData();
        sample.recomGaze.gazePointValid = valid;
        sample.recomGaze.gazePoint.x = x;
        sample.recomGaze.gazePoint.y = y;
        // Delivered through the callback the activity registered, and dot() is read right after
        // without idling.
        tracker.eyeDataCallback.onEyeData(sample);
    }

    /** The dot the gaze view draws: x, y and colour; null when it draws none. */
    private int[] dot() {
        // A one-slot array, because the anonymous Canvas can only write to an effectively final
        // local.
        final int[][] drawn = new int[1][];
        // The gaze view draws onto this canvas. Every drawCircle call overwrites the record, so
        // only the last circle is kept; all other calls behave as on a plain Canvas.
        view(R.id.gaze_view).draw(new Canvas() {
            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                // Rounded, so positions compare as whole pixels.
                drawn[0] = new int[]{Math.round(x), Math.round(y), paint.getColor()};
            }
        });
        return drawn[0];
    }

    private int colour(int id) {
        // Resolves a colour resource so expected colours compare with paint.getColor().
        return activity.getResources().getColor(id);
    }

    @Test
    public void opensInStandardModeAndInQuickStartMode() {
        open("newTest");
        // newTest is the standard mode: the participants row and the eye-image checkbox show, and
        // the box starts checked.
        assertEquals(View.VISIBLE, view(R.id.ll_participants).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.cb_save_eye_image).getVisibility());
        assertTrue(((CheckBox) view(R.id.cb_save_eye_image)).isChecked());
        assertEquals("127.0.0.1", text(R.id.tv_ip_address));
        // Torn down here so the second open builds a fresh activity; tearDown only destroys the
        // latest controller.
        controller.pause().stop().destroy();

        // quickStart hides the participants row, the attribute grid and the eye-image checkbox,
        // but still shows the address.
        open("quickStart");
        assertEquals(View.GONE, view(R.id.ll_participants).getVisibility());
        assertEquals(View.GONE, view(R.id.rv_attr_list).getVisibility());
        assertEquals(View.GONE, view(R.id.cb_save_eye_image).getVisibility());
        assertEquals("127.0.0.1", text(R.id.tv_ip_address));
    }

    @Test
    public void calibratesThreePointsThenOnePoint() {
        open("newTest");
        // Three points is the default. Each tap on the target finishes one point with the
        // tracker's pointCode left unset.
        tap(R.id.tv_calibration);
        assertEquals(activity.getString(R.string.cancle), text(R.id.tv_calibration));
        assertEquals(View.VISIBLE, view(R.id.drag_position_image).getVisibility());
        // While calibrating, the record button is hidden and the calibration button reads cancel.
        assertEquals(View.GONE, view(R.id.video_record).getVisibility());
        tap(R.id.drag_position_image);
        assertArrayEquals(new int[]{PASSED, NOT_YET, NOT_YET}, icons());
        tap(R.id.drag_position_image);
        tap(R.id.drag_position_image);
        // After the third point: every icon passed, a success hint, the gaze view shown, and the
        // buttons restored.
        assertArrayEquals(new int[]{PASSED, PASSED, PASSED}, icons());
        assertEquals(activity.getString(R.string.calibrationSuccess), text(R.id.tv_hint));
        assertEquals(View.VISIBLE, view(R.id.gaze_view).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.video_record).getVisibility());
        assertEquals(activity.getString(R.string.calibration), text(R.id.tv_calibration));

        // Switching to one point shrinks the score row to a single icon.
        choosePoints(R.id.rb_one_point);
        assertEquals("1 point", text(R.id.tv_point));
        assertFalse(popup().isShowing());
        calibrate(0);
        assertArrayEquals(new int[]{PASSED}, icons());
        assertEquals(activity.getString(R.string.calibrationSuccess), text(R.id.tv_hint));
    }

    @Test
    public void aTargetDraggedWithTwoFingersKeepsItsSizeAndATapOnItSendsThePoint() {
        open("newTest");
        tap(R.id.tv_calibration);
        View target = view(R.id.drag_position_image);
        // Taken before the drag; the gesture must move the target without scaling it.
        int size = target.getWidth();
        View parent = view(R.id.video_content_frame_parent);
        // The first finger goes down at (50, 50) and the second 100 px to its left. Then both
        // move, putting the first at (250, 200) and the second at (150, 200).
        parent.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 50, 50));
        // Pointer index 1 is packed into the action's index bits, so this is the second finger
        // going down.
        parent.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 50, 50));
        parent.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2, 250, 200));
        ShadowLooper.idleMainLooper();
        // Guards against a zero-sized target, for which the size checks would pass trivially.
        assertTrue(size > 1);
        assertEquals(size, target.getWidth());
        assertEquals(size, target.getHeight());

        int[] at = new int[2];
        target.getLocationInWindow(at);
        // After the drag, the target's left edge sits at 200 in its parent.
        assertEquals(200, target.getLeft());
        View window = activity.getWindow().getDecorView();
        // A down and an up at the target's centre, in window coordinates through the decor view,
        // count as a tap and send the first point.
        window.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, at[0] + size / 2, at[1] + size / 2));
        window.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, at[0] + size / 2, at[1] + size / 2));
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new int[]{PASSED, NOT_YET, NOT_YET}, icons());
    }

    /** A touch of one or two fingers; the first at x, y and the second 100 px to its left. */
    private static MotionEvent touch(int action, int fingers, float x, float y) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger i sits 100 * i px left of the first, so the second of two is at x - 100.
            coords[i].x = x - 100 * i;
            coords[i].y = y;
        }
        // Down and event times are 0, meta and button state 0, precision 1 in x and y, and device,
        // edge flags, source and flags all 0.
        return MotionEvent.obtain(0, 0, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void gazeDotFollowsTheTrackerAndHidesAfterElevenInvalidSamples() {
        open("newTest");
        // A full passed calibration first, which makes the gaze view visible.
        calibrate(0, 0, 0);
        View gazeView = view(R.id.gaze_view);
        // Worked example: x -320 plus half of 1280 is 320, a quarter of 1280, so x is width / 4.
        // Likewise y 180 plus half of 720 is 540, three quarters of 720, so y is 0.75 of the
        // height, counted downward.
        gaze(true, -320, 180);
        assertArrayEquals(new int[]{gazeView.getWidth() / 4, Math.round(gazeView.getHeight() * 0.75f), colour(R.color.green)}, dot());
        // Ten invalid samples in a row keep the last dot; the eleventh removes it.
        for (int i = 0; i < 10; i++) {
            gaze(false, 0, 0);
        }
        assertNotNull(dot());
        gaze(false, 0, 0);
        assertNull(dot());
    }

    @Test
    public void createsAndSwitchesParticipants() {
        // An attribute named gender with the value female, written before the screen opens. After
        // alice is created, the grid's first cell shows them joined as "gender: female".
        GreenDaoUtil.getInstance().getWritableDatabase().execSQL("INSERT INTO attribute_name (id, attribute_name) VALUES (1, 'gender')");
        GreenDaoUtil.getInstance().getWritableDatabase().execSQL("INSERT INTO attribute_content (attribute_id, content) VALUES (1, 'female')");
        open("newTest");
        // The default participant "participant" is shown cut to six letters plus an ellipsis.
        assertEquals("partic...", text(R.id.tv_show_participants));
        tap(R.id.create_participants);
        // The create button shows a DialogFragment tagged "attributes"; its dialog holds the name
        // field and the confirm button.
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("attributes")).getDialog();
        ((EditText) dialog.findViewById(R.id.et_participant_name)).setText("alice");
        dialog.findViewById(R.id.btn_create_participant).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals("alice", text(R.id.tv_show_participants));
        // The new participant also becomes the tracker's trackingUser.
        assertEquals("alice", tracker.trackingUser);
        assertEquals("gender: female", gridCell(0));

        tap(R.id.tv_show_participants);
        ListView list = (ListView) popup().getContentView().findViewById(R.id.lv_participants);
        // Two entries, the default participant and alice, with the default at position 0.
        assertEquals(2, list.getCount());
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("partic...", text(R.id.tv_show_participants));
        assertEquals("participant", tracker.trackingUser);
        // The default participant has no attributes, so the grid empties.
        assertEquals(0, ((GridView) view(R.id.rv_attr_list)).getAdapter().getCount());
    }

    private String gridCell(int position) {
        GridView grid = (GridView) view(R.id.rv_attr_list);
        // Builds the cell through the adapter instead of reading laid-out children.
        return ((TextView) grid.getAdapter().getView(position, null, grid)).getText().toString();
    }

    @Test
    @Config(shadows = DrawnSurfaceView.class)
    public void leftDrawerShowsTheEyeImagesUntilClosed() throws Exception {
        open("newTest");
        ViewGroup left = (ViewGroup) view(R.id.video_previewContainerLeft);
        ViewGroup right = (ViewGroup) view(R.id.video_previewContainerRight);
        // Opening the drawer adds one surface view to each preview container. The DrawnSurfaceView
        // shadow reports each surface as created once it is attached.
        tap(R.id.menu_left_drawer);
        // Camera 1 feeds the left preview and camera 2 the right, each with a 2 by 1 image.
        tracker.imageCallback.onImage(1, new byte[]{10, 20}, 2, 1, 0);
        tracker.imageCallback.onImage(2, new byte[]{30, 40}, 2, 1, 0);
        // The second byte of each image, 20 and 40, shows as grey 0x14 and 0x28 in the pixel at
        // (1, 0).
        assertEquals(0xFF141414, shown(left).getPixel(1, 0));
        assertEquals(0xFF282828, shown(right).getPixel(1, 0));

        tap(R.id.menu_left_drawer);
        // Closing the drawer removes both surface views; opening it again adds only the left one
        // back.
        assertEquals(0, left.getChildCount() + right.getChildCount());
        tap(R.id.menu_left_drawer);
        assertEquals(1, left.getChildCount());
    }

    private static Bitmap shown(ViewGroup container) throws InterruptedException {
        DrawnSurfaceView surface = Shadow.extract(container.getChildAt(0));
        // Drawing happens off the test thread, so this polls for up to one second (200 waits of 5
        // ms). It returns null if nothing was drawn.
        for (int i = 0; i < 200 && surface.shown == null; i++) {
            Thread.sleep(5);
        }
        return surface.shown;
    }

    /** The host's surface: created once attached, and it keeps the last bitmap drawn on it. */
    @Implements(SurfaceView.class)
    public static class DrawnSurfaceView extends ShadowSurfaceView {
        /**
         * volatile because the drawing thread writes it while the test thread polls it.
         */
        volatile Bitmap shown;
        /**
         * Each lockCanvas hands out a new canvas that records the bitmap drawn into it and draws
         * nothing.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas() {
                    @Override
                    public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                        shown = bitmap;
                    }
                };
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        @Implementation
        protected void onAttachedToWindow() {
            // Reports the surface as created to every callback registered before attach, so
            // drawing code waiting for a surface gets one on attach.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        }
    }

    @Test
    public void failedPointsSetTheScoreAndTheDotColour() {
        open("newTest");
        // Each row holds the point count, each point's code, the expected icons, the expected
        // activity.score and the dot colour. One failed point of three gives 7 and orange, two
        // give 4 and red, and a single failed point also gives 4.
        Object[][] table = {
                {3, new int[]{0, 0, 0}, new int[]{PASSED, PASSED, PASSED}, 10, R.color.green},
                {3, new int[]{0, 1, 0}, new int[]{PASSED, FAILED, PASSED}, 7, R.color.orange},
                {3, new int[]{1, 0, 1}, new int[]{FAILED, PASSED, FAILED}, 4, R.color.colorRed},
                {1, new int[]{0}, new int[]{PASSED}, 10, R.color.green},
                {1, new int[]{1}, new int[]{FAILED}, 4, R.color.colorRed},
        };
        for (Object[] row : table) {
            // All rows run in one activity, so each also checks that re-choosing the count and
            // calibrating again replaces the previous result.
            choosePoints((Integer) row[0] == 1 ? R.id.rb_one_point : R.id.rb_three_points);
            calibrate((int[]) row[1]);
            assertArrayEquals((int[]) row[2], icons());
            assertEquals(row[3], activity.score);
            // A valid sample at the centre, so there is a dot whose colour can be read.
            gaze(true, 0, 0);
            assertEquals(colour((Integer) row[4]), dot()[2]);
        }
    }

    @Test
    public void invalidSamplesAreCountedFromTheLastValidOne() {
        open("newTest");
        calibrate(0, 0, 0);
        gaze(true, 0, 0);
        for (int i = 0; i < 10; i++) {
            gaze(false, 0, 0);
        }
        // A valid sample resets the count: after it, another ten invalid ones still leave the dot.
        gaze(true, 0, 0);
        for (int i = 0; i < 10; i++) {
            gaze(false, 0, 0);
        }
        assertNotNull(dot());
        // The eleventh invalid sample after the last valid one hides the dot; the remaining two
        // keep it hidden.
        for (int i = 0; i < 3; i++) {
            gaze(false, 0, 0);
        }
        assertNull(dot());
        // One valid sample brings the dot back at once.
        gaze(true, 0, 0);
        assertNotNull(dot());
    }

    @Test
    public void cancelResetsCalibrationWithOrWithoutAPointInProgress() {
        open("newTest");
        // Cancelling after one of three completed points clears every icon and the hint.
        calibrate(0);
        tap(R.id.tv_calibration);
        assertCancelled();

        tap(R.id.tv_calibration);
        // Clicked without draining the looper, so only the first posted task runs next.
        view(R.id.drag_position_image).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask(); // the point starts; its result is pending
        tap(R.id.tv_calibration);
        assertCancelled();
        // The tracker is back to camera-running, so no calibration stays active.
        assertEquals(Tracker.STATE_CAMERA_RUNNING, tracker.getCurrentState());
    }

    private void assertCancelled() {
        assertEquals(activity.getString(R.string.calibration), text(R.id.tv_calibration));
        assertEquals(View.GONE, view(R.id.drag_position_image).getVisibility());
        assertArrayEquals(new int[]{NOT_YET, NOT_YET, NOT_YET}, icons());
        // The hint is emptied rather than set to a message.
        assertEquals("", text(R.id.tv_hint));
        assertEquals(View.VISIBLE, view(R.id.video_record).getVisibility());
    }

    @Test
    public void calibrationAndParticipantsAreRefusedWhileRecordingOrCalibrating() {
        open("newTest");
        // A running recording refuses calibration with a toast and leaves the tracker
        // camera-running.
        RecordActivity.currentRecordStatus = RecordActivity.RECORD_RUNNING;
        tap(R.id.tv_calibration);
        assertEquals(activity.getString(R.string.runningNotAllow), ShadowToast.getTextOfLatestToast());
        assertEquals(Tracker.STATE_CAMERA_RUNNING, tracker.getCurrentState());
        tap(R.id.tv_point);
        // No point-count popup is created while recording.
        assertNull(popup());

        RecordActivity.currentRecordStatus = RecordActivity.RECORD_STOP;
        // Calibration now starts. While it runs, the create button refuses with its own toast and
        // no dialog fragment is added.
        tap(R.id.tv_calibration);
        tap(R.id.create_participants);
        assertEquals(activity.getString(R.string.calibrateNotAllow), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("attributes"));
    }

    @Test
    public void aParticipantWithoutNameIsRefused() {
        open("newTest");
        tap(R.id.create_participants);
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("attributes");
        // Confirmed with the name field left empty.
        fragment.getDialog().findViewById(R.id.btn_create_participant).performClick();
        assertEquals(activity.getString(R.string.participantNameEmpty), ShadowToast.getTextOfLatestToast());
        assertTrue(fragment.getDialog().isShowing());
        // Still one user row for "project", so nothing was stored.
        assertEquals(1, GreenDaoUtil.getInstance().queryFromUserTable("project").size());
    }
}
