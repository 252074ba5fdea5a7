/*
 * Robolectric tests of recording in RecordActivity. A fake Tracker feeds scene frames, eye images
 * and gaze samples. Shadow encoders keep the first SAMPLE bytes of each input, and a shadow
 * microphone returns SOUND bytes in real time, so the MP4 can be read back sample by sample. The
 * tests check the files under external storage, the gaze JSON, the eye BMPs, the record rows, the
 * lock-screen times and the refusals. The static RecordActivity flags, the AvcEncoderBase and
 * AioEncoderBase singletons and SetUtil are shared between tests, so setUp resets them and
 * tearDown waits until both encoders are released.
 */
package com.example.a7invensun.aseeglasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.BatteryManager;
import android.os.Environment;
import android.widget.TextView;

import com.example.a7invensun.aseeglasses.bean.eventbusbean.TimeEntity;
import com.example.a7invensun.aseeglasses.codec.base.AioEncoderBase;
import com.example.a7invensun.aseeglasses.codec.base.AvcEncoderBase;
import com.example.a7invensun.aseeglasses.utils.DatabaseFiletoJsonUtilTest;
import com.example.a7invensun.aseeglasses.utils.GreenDaoUtil;
import com.example.a7invensun.aseeglasses.utils.SetUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selreno.sdk.EyeData;
import com.selreno.sdk.Tracker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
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
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

/** Recording (RecordActivity.record): MP4 with sound, gaze JSON, eye BMPs, the record row; refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordActivityTest.ConfigFirstEncoder.class)
public class RecordActivityTest {

    /**
     * Size of the scene frames; one YUV420 frame is W*H*3/2 = 1,382,400 bytes.
     */
    private static final int W = 1280;
    private static final int H = 720;
    /**
     * Bytes each encoded sample keeps, and so also the stride used to walk the MP4.
     */
    private static final int SAMPLE = 16;
    /**
     * Fills every microphone sample and differs from every frame byte the tests push (0x10 to
     * 0x17, 0x20 to 0x24, 0x70), so audio and video samples can be told apart.
     */
    private static final byte SOUND = 0x5A;

    /** The host's encoders: as on a phone, the first output is the codec config (H.264 SPS/PPS). */
    @Implements(MediaCodec.class)
    public static class ConfigFirstEncoder extends ShadowMediaCodec {
        /**
         * Shadows exist per MediaCodec instance, so the video and audio encoders each flag only
         * their own first output.
         */
        private boolean configSent;

        @Implementation
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            int index = super.native_dequeueOutputBuffer(info, timeoutUs);
            // Only a real buffer index, which is non-negative, is flagged; negative status results
            // pass through unchanged.
            if (index >= 0 && !configSent) {
                info.flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                configSent = true;
            }
            return index;
        }
    }

    /** Takes the elapsed times posted while recording, as the lock screen does. */
    public static class LockScreen {
        /**
         * Times such as "00:00:01", kept in arrival order for comparison with the expected list.
         */
        final List<String> times = new ArrayList<>();

        @Subscribe
        public void onTime(TimeEntity entity) {
            times.add(entity.getTime());
        }
    }

    private ActivityController<RecordActivity> controller;
    private RecordActivity activity;
    private Tracker tracker;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        // The status is static, so a test that ended mid-recording would otherwise leave
        // RECORD_RUNNING for the next one.
        RecordActivity.currentRecordStatus = RecordActivity.RECORD_STOP;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The video input buffer fits one W×H YUV420 frame; the audio one takes 2048 bytes.
        addEncoder(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, W, H), W * H * 3 / 2);
        addEncoder(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), 2048);
        // The microphone: SOUND bytes in about real time (2048 bytes = 23 ms)
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, SOUND);
                // The real 20 ms sleep paces the reads, so audio samples keep arriving in the 70
                // ms gaps between frames; every read returns the full size asked.
                pause(20);
                return size;
            }
        });
        // Folder names follow these values: the project gives SiB_project/demo and the participant
        // the "alice_" prefix.
        SetUtil.getInstance().save("projectName", "demo");
        SetUtil.getInstance().save("username", "alice");
    }

    /** An encoder whose output is the first SAMPLE bytes of each input. */
    private static void addEncoder(MediaFormat format, int inputSize) {
        String mime = format.getString(MediaFormat.KEY_MIME);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(true);
        // Only the video codec gets a colour format, the flexible YUV420 one.
        if (mime.startsWith("video")) {
            caps.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host." + mime).setIsEncoder(true)
                .setCapabilities(caps.build()).build());
        // Each encoder takes inputSize-byte inputs and gives SAMPLE-byte outputs.
        ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(inputSize, SAMPLE, (in, out) -> {
            // Caps the input at SAMPLE bytes from its position; for example, a frame filled with
            // 0x13 yields sixteen 0x13 bytes.
            in.limit(Math.min(in.limit(), in.position() + SAMPLE));
            out.put(in);
        }));
    }

    @After
    public void tearDown() throws Exception {
        // Null when a test never opened the activity, as in the encoder test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // The encoders are process-wide: the next test records only once they are released.
        waitFor(() -> AvcEncoderBase.getInstance().isRelease() && AioEncoderBase.getInstance().isRelease());
    }

    private void open(String data) {
        controller = Robolectric.buildActivity(RecordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RecordActivity.class).putExtra("data", data)).setup();
        activity = controller.get();
        // Runs the work that setup posted to the main looper before the tracker is read;
        // Tracker.lastCreated is then the one this activity made.
        ShadowLooper.idleMainLooper();
        tracker = Tracker.lastCreated;
    }

    private void tapRecord() {
        // performClick returns true only when a click listener is set.
        assertTrue(activity.findViewById(R.id.video_record).performClick());
        // Runs the click's posted work, so the status can be checked right after.
        ShadowLooper.idleMainLooper();
    }

    private void pushFrames(int count, byte first) {
        for (int i = 0; i < count; i++) {
            // Every byte of frame i is first + i, so its encoded sample shows which frame it came
            // from.
            byte[] frame = new byte[W * H * 3 / 2];
            Arrays.fill(frame, (byte) (first + i));
            // Timestamps start at 1000, which the JSON later reports as first_frame_tsp.
            tracker.imageCallback.onImage(12, frame, W, H, 1000L + i);
            // The eye cameras' 6x4 grey images: left all 1, right all 2.
            for (int side = 1; side <= 2; side++) {
                byte[] eye = new byte[6 * 4];
                Arrays.fill(eye, (byte) side);
                tracker.imageCallback.onImage(side, eye, 6, 4, i);
            }
            // 70 ms between frames, so eight frames take about 560 ms.
            pause(70);
        }
    }

    /** A real pause (the host's SystemClock.sleep only moves its fake clock). */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Fails with "timed out" after 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idles the main looper each round, so UI updates posted from recording threads can
            // make the condition true.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private static File root(String dir) {
        return new File(Environment.getExternalStorageDirectory(), dir);
    }

    private static File only(File dir) {
        File[] files = dir.listFiles();
        // The failure message lists the files found when there is not exactly one.
        assertEquals(Arrays.toString(files), 1, files.length);
        return files[0];
    }

    /**
     * Builds a sample with a validity per gaze eye, one validity for both pupils and the given
     * recommend; only the right gaze point gets an x, 320.
     */
    private static EyeData gaze(long ts, boolean left, boolean right, boolean pupils, int recommend) {
        EyeData d = new EyeData();
        d.timestamp = ts;
        d.recommend = recommend;
        d.leftGaze.gazePointValid = left;
        d.rightGaze.gazePointValid = right;
        d.rightGaze.gazePoint.x = 320;
        d.leftPupil.pupilCenterValid = pupils;
        d.rightPupil.pupilCenterValid = pupils;
        return d;
    }

    @Test
    public void recordingWritesVideoWithSoundGazeJsonEyeImagesAndARow() throws Exception {
        LockScreen lockScreen = new LockScreen();
        EventBus.getDefault().register(lockScreen);
        open("newTest");
        tapRecord();
        assertEquals(RecordActivity.RECORD_RUNNING, RecordActivity.currentRecordStatus);
        // The button is disabled by the tap and is waited on until it is clickable again before
        // the stop.
        assertFalse(activity.findViewById(R.id.video_record).isClickable());
        pushFrames(8, (byte) 0x10);
        // The four samples cover both gazes valid, left only, right only and neither, with the
        // pupils valid only in the first.
        tracker.eyeDataCallback.onEyeData(gaze(1, true, true, true, 1));
        tracker.eyeDataCallback.onEyeData(gaze(2, true, false, false, 0));
        tracker.eyeDataCallback.onEyeData(gaze(3, false, true, false, 1));
        tracker.eyeDataCallback.onEyeData(gaze(4, false, false, false, 0));
        waitFor(() -> activity.findViewById(R.id.video_record).isClickable());
        // Waits for the hint to reach 00:00:03, so at least three seconds are recorded.
        waitFor(() -> "00:00:03".equals(text(R.id.tv_hint)));
        tapRecord();
        assertEquals(RecordActivity.RECORD_STOP, RecordActivity.currentRecordStatus);
        // Frames pushed after the stop must be dropped: a 0x70 sample in the MP4 would fail the
        // range check below.
        pushFrames(1, (byte) 0x70);
        ShadowLooper.idleMainLooper();

        // Exactly one recording folder in the project, prefixed with the participant's name.
        File folder = only(root("SiB_project/demo"));
        String name = folder.getName();
        assertTrue(name, name.startsWith("alice_"));
        File mp4 = new File(folder, name + ".mp4");
        // After the stop, the hint shows the MP4's save path.
        assertEquals(activity.getString(R.string.savePath) + "：" + mp4.getPath(), text(R.id.tv_hint));
        // The lock screen gets one time per second, then a fourth equal to the last.
        assertEquals(Arrays.asList("00:00:01", "00:00:02", "00:00:03", "00:00:03"), lockScreen.times);
        EventBus.getDefault().unregister(lockScreen);

        // The host's muxer writes the samples one after another, once both tracks are added. Video
        // samples come in order; the first frame's output, the codec config, is none.
        byte[] mp4Bytes = Files.readAllBytes(mp4.toPath());
        int sound = 0;
        int lastFrame = 0x10;
        // Each SAMPLE-byte step is one sample, told apart by its first byte.
        for (int i = 0; i < mp4Bytes.length; i += SAMPLE) {
            if (mp4Bytes[i] == SOUND) {
                sound++;
            } else {
                // Video samples must rise strictly and stay within 0x11 to 0x17; starting
                // lastFrame at 0x10 also rejects any 0x10 sample.
                assertTrue(mp4Bytes[i] + " after " + lastFrame, mp4Bytes[i] > lastFrame && mp4Bytes[i] <= 0x17);
                lastFrame = mp4Bytes[i];
            }
        }
        // More than ten audio samples and at least one video sample are required.
        assertTrue("sound samples: " + sound, sound > 10 && lastFrame > 0x10);

        // The JSON is written off the main thread, and this static flag drops when writing ends.
        waitFor(() -> !RecordActivity.writeJsonRunning);
        JsonArray json = DatabaseFiletoJsonUtilTest.readJsonArray(new File(folder, name + ".json"));
        // Four top-level objects, in order: Attribute, User, EyeData and Data.
        assertEquals(4, json.size());
        assertTrue(json.get(0).getAsJsonObject().has("Attribute"));
        assertEquals("alice", json.get(1).getAsJsonObject().getAsJsonArray("User").get(0).getAsJsonObject()
                .get("参试者").getAsString());
        JsonArray samples = json.get(2).getAsJsonObject().getAsJsonArray("EyeData");
        assertEquals(4, samples.size());
        int[][] codes = {{20, 4}, {1, 1}, {18, 2}, {18, 0}};
        for (int i = 0; i < 4; i++) {
            JsonObject s = samples.get(i).getAsJsonObject();
            // The key is spelled "timestmp" in the file; samples keep the order and timestamps
            // they were given in.
            assertEquals(i + 1, s.get("timestmp").getAsLong());
            assertEquals("gazeValid " + i, codes[i][0], s.get("gazeValid").getAsInt());
            assertEquals("eyeValid " + i, codes[i][1], s.get("eyeValid").getAsInt());
        }
        // The third sample, right gaze only with x = 320, is stored with gazePoint0.x equal to
        // 0.75.
        assertEquals(0.75, samples.get(2).getAsJsonObject().getAsJsonObject("gazePoint0").get("x").getAsDouble(), 1e-6);
        // Data holds the frame size, both rates, the first frame's timestamp 1000 and the final
        // duration.
        assertEquals("{\"Data\":{\"pixelList\":[{\"width\":1280,\"height\":720}],\"video_fps\":15,\"gaze_fps\":60,"
                + "\"first_frame_tsp\":1000,\"hint\":\"00:00:03\"}}", json.get(3).toString());

        String[] sides = {"left", "right"};
        for (int side = 1; side <= 2; side++) {
            byte[] bmp = Files.readAllBytes(only(new File(folder, "images/" + sides[side - 1])).toPath());
            // A 14-byte file header, a 40-byte info header, a 1024-byte palette of 256 four-byte
            // entries and four rows of 8 bytes, since each 6-pixel row is padded to a multiple of
            // 4.
            assertEquals(14 + 40 + 1024 + 8 * 4, bmp.length);
            assertEquals('B', bmp[0]);
            // Bytes 18 to 21 hold the width, little-endian.
            assertEquals(6, ByteBuffer.wrap(bmp, 18, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
            // length - 3 is the sixth pixel of the last row, just before its two padding bytes; it
            // holds the eye's grey value, 1 or 2.
            assertEquals(side, bmp[bmp.length - 3]);
        }

        try (Cursor row = GreenDaoUtil.getInstance().getReadableDatabase().rawQuery(
                "SELECT save_path, video_time, user_name, experiment_name FROM record", null)) {
            assertTrue(row.moveToFirst());
            // save_path is relative to external storage, and this is the only row.
            assertEquals("SiB_project/demo/" + name, row.getString(0));
            assertEquals("00:00:03", row.getString(1));
            assertEquals("alice", row.getString(2));
            assertEquals("demo", row.getString(3));
            assertFalse(row.moveToNext());
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void quickStartWritesTheVideoOnlyAndLowBatteryStopsIt() throws Exception {
        open("quickStart");
        tapRecord();
        // Quick start creates its folder under SiB_quick_start at the tap, before any frame
        // arrives.
        File folder = only(root("SiB_quick_start/demo"));
        File mp4 = only(folder);
        // The folder holds only the MP4, named after the folder, with no JSON or images.
        assertEquals(folder.getName() + ".mp4", mp4.getName());
        pushFrames(5, (byte) 0x20);
        // Waits until the muxer has written bytes.
        waitFor(() -> mp4.length() > 0);
        // Plugged in at 3% keeps recording, unplugged at 5% too, and unplugged at 4% stops it.
        battery(BatteryManager.BATTERY_PLUGGED_USB, 3);
        assertEquals(RecordActivity.RECORD_RUNNING, RecordActivity.currentRecordStatus);
        battery(0, 5);
        assertEquals(RecordActivity.RECORD_RUNNING, RecordActivity.currentRecordStatus);
        battery(0, 4);
        assertEquals(RecordActivity.RECORD_STOP, RecordActivity.currentRecordStatus);

        // Quick start never creates the project tree.
        assertFalse(root("SiB_project").exists());
    }

    @Test
    public void anEarlyAutomaticStopLeavesTheButtonClickableAndSavesItsOwnDuration() throws Exception {
        open("newTest");
        tapRecord();
        pushFrames(2, (byte) 0x10);
        waitFor(() -> "00:00:01".equals(text(R.id.tv_hint)));
        // This battery stop comes after one second, and the button must be clickable again without
        // a tap.
        battery(0, 4);
        assertTrue(activity.findViewById(R.id.video_record).isClickable());
        // The second recording can only start once both encoders are released.
        waitFor(() -> AvcEncoderBase.getInstance().isRelease() && AioEncoderBase.getInstance().isRelease());
        tapRecord();
        pushFrames(2, (byte) 0x10);
        // This stop comes before a second has passed, so the second row saves 00:00:00 rather than
        // the first recording's 00:00:01.
        battery(0, 4);
        try (Cursor rows = GreenDaoUtil.getInstance().getReadableDatabase().rawQuery("SELECT video_time FROM record ORDER BY id", null)) {
            assertTrue(rows.moveToFirst());
            assertEquals("00:00:01", rows.getString(0));
            assertTrue(rows.moveToNext());
            assertEquals("00:00:00", rows.getString(0));
        }
    }

    @Test
    public void aCameraDetachWhileRecordingStopsTheEyeImages() throws Exception {
        open("newTest");
        tapRecord();
        pushFrames(2, (byte) 0x10);
        File left = new File(only(root("SiB_project/demo")), "images/left");
        // Waits for the first left eye image to be saved before the camera detaches.
        waitFor(() -> left.exists() && left.list().length == 1);
        tracker.cameraCallback.onDetached(false);
        ShadowLooper.idleMainLooper();
        // The next eye images would be saved 4 s after the first.
        pause(4500);
        assertEquals(1, left.list().length);
    }

    @Test
    public void theEncodersEndAndReleaseTheirCodecsHoweverStopped() throws Exception {
        // Collects uncaught exceptions from the encoder threads in a synchronized Vector; the
        // previous handler is put back before the final check.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new Vector<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        // Drives the encoder singleton without an activity, so controller stays null.
        AvcEncoderBase video = AvcEncoderBase.getInstance();
        video.setParams(W, H, 15);
        video.prepare();
        video.startRecording();
        // The end marker while five frames wait
        for (int i = 0; i < 5; i++) {
            video.putYuvFrameToEncoder(new byte[W * H * 3 / 2], i);
        }
        video.encode(null, 0, 5);
        waitFor(video::isRelease);
        // A stop from outside, then also a release from outside
        for (int i = 0; i < 2; i++) {
            video.prepare();
            video.startRecording();
            video.stopRecording();
            if (i == 1) {
                video.releaseMedia();
            }
            waitFor(video::isRelease);
        }
        pause(300);
        AioEncoderBase audio = AioEncoderBase.getInstance();
        audio.prepare();
        audio.startRecording();
        pause(100);
        audio.terminal();
        // terminal leaves the audio codec field null.
        assertNull(audio.mAudioEncoder);
        Thread.setDefaultUncaughtExceptionHandler(before);
        // No encoder thread may have thrown.
        assertEquals(Arrays.asList(), crashes);
    }

    private void battery(int plugged, int level) {
        // Scale 100 makes the level a percentage.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Delivers the broadcast to the activity's receiver.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void recordingIsRefusedWithoutCameraOrStorageOrWithASlashInTheParticipant() throws Exception {
        open("newTest");
        // With no camera found, the tap only shows the connectCamera toast.
        tracker.cameraCallback.onConnectNotFound();
        tapRecord();
        assertEquals(activity.getString(R.string.connectCamera), ShadowToast.getTextOfLatestToast());
        assertEquals(RecordActivity.RECORD_STOP, RecordActivity.currentRecordStatus);
        // With the camera connected but storage unmounted, recording is still refused and the
        // button stays clickable.
        tracker.cameraCallback.onConnectSuccess(true, false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        tapRecord();
        assertEquals(RecordActivity.RECORD_STOP, RecordActivity.currentRecordStatus);
        assertTrue(activity.findViewById(R.id.video_record).isClickable());
        // Closes this activity before reopening it with the new participant.
        controller.pause().stop().destroy();

        // A slash in the participant makes the folder fail: a createFailure toast, and no project
        // tree.
        SetUtil.getInstance().save("username", "a/b");
        open("newTest");
        tapRecord();
        assertEquals(activity.getString(R.string.createFailure), ShadowToast.getTextOfLatestToast());
        assertEquals(RecordActivity.RECORD_STOP, RecordActivity.currentRecordStatus);
        assertFalse(root("SiB_project").exists());
    }
}
